// Stand-in for the boom menu library's menu button: a small "three bars" view; a tap opens a
// dialog listing the added HamButton builders as rows; tapping row i closes it and calls that
// builder's listener with i. Back or a tap outside closes it.
package com.nightonke.boommenu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.nightonke.boommenu.BoomButtons.HamButton;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;

import java.util.ArrayList;
import java.util.List;

public class BoomMenuButton extends View {

    /** How many pieces (menu rows) the button is laid out for. */
    public enum PiecePlaceEnum {
        HAM_3(3);

        private final int pieces;

        PiecePlaceEnum(int pieces) {
            this.pieces = pieces;
        }

        public int pieceNumber() {
            return pieces;
        }
    }

    private final List<HamButton.Builder> builders = new ArrayList<HamButton.Builder>();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.GRAY);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });
    }

    /**
     * Always HAM_3 in this stub; the library returns the piece place enum that was set in XML or
     * code.
     */
    public PiecePlaceEnum getPiecePlaceEnum() {
        return PiecePlaceEnum.HAM_3;
    }

    public void addBuilder(HamButton.Builder builder) {
        builders.add(builder);
    }

    /**
     * Shows the rows in a plain dialog with no animation, unlike the library, which animates its
     * buttons out from this view.
     */
    private void openMenu() {
        if (builders.isEmpty()) {
            return;
        }
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < builders.size(); i++) {
            final int index = i;
            final OnBMClickListener listener = builders.get(i).getListener();
            View row = builders.get(i).buildRow(getContext());
            row.setClickable(true);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onBoomButtonClick(index);
                    }
                }
            });
            rows.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        dialog.setContentView(rows);
        dialog.show();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float bar = Math.min(w, h) / 12f;
        for (int i = -1; i <= 1; i++) {
            float cy = h / 2 + i * bar * 2.5f;
            canvas.drawRect(w * 0.3f, cy - bar / 2, w * 0.7f, cy + bar / 2, barPaint);
        }
    }
}
