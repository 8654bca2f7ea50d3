/*
 * Overlay view added to the WindowManager elsewhere and removed by dismiss. Types 1 and 2 inflate
 * a layout with two texts and click targets, and type 3 picks one of two compact layouts from
 * OverlayState.useAlternateLayout. Whether a view is showing is kept in shared OverlayState flags,
 * noticeShowing for types 1 and 2 and busyShowing for type 3, which dismiss reads and clears under
 * OverlayState.lock.
 */
package com.cyrolia.facemix.base.baseUi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolia.facemix.R;
import com.cyrolia.facemix.base.util.OverlayState;

@SuppressLint("WrongConstant")
public class NoticeView extends LinearLayout {

    public NoticeView(Context context, int type, String text1, String text2, OnClickListener l) {
        super(context);

        this.type = type;

        this.primaryText = text1;
        this.secondaryText = text2;

        // Without a listener the click target simply dismisses the notice.
        if (l == null) {
            this.clickListener = new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dismiss();
                }
            };
        } else {
            this.clickListener = l;
        }
        setupViews();
    }


    public NoticeView(Context context) {
        super(context);

        // The one-argument form always builds a type 3 view; this assignment runs after the field
        // initializer, so the default of 1 is replaced before setupViews reads it.
        this.type = 3;
        setupViews();
    }


    // 1 and 2 show a dialog layout, 3 shows the compact layout
    private int type = 1;
    private OnClickListener clickListener = null;

    private String primaryText = "";
    private String secondaryText = "";

    public void dismiss() {
        // The flag check stops a second dismiss, or one for a view that was never shown, from
        // calling removeView, and the lock keeps the check and the clear together. Types other
        // than 1, 2 and 3 are never removed here.
        synchronized (OverlayState.lock) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

            switch (type) {
                case 1:
                case 2:
                    if (OverlayState.noticeShowing) {
                        wm.removeView(this);
                        OverlayState.noticeShowing = false;
                    }
                    break;
                case 3:
                    if (OverlayState.busyShowing) {
                        wm.removeView(this);
                        OverlayState.busyShowing = false;
                    }
                    break;
            }
        }
    }


    private void setupViews() {
        // Types other than 1, 2 and 3 inflate nothing and leave the view empty.
        switch (type) {
            case 1:
            case 2:
                inflateButtonLayout();
                break;
            case 3:
                inflateCompactLayout();
                break;
        }
    }

    private void inflateButtonLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(2131361838, this, true);

            TextView primaryLabelView = findViewById(R.drawable.abc_text_select_handle_right_mtrl_light);
            primaryLabelView.setText(primaryText);
            TextView secondaryLabelView = findViewById(R.drawable.abc_text_select_handle_right_mtrl_dark);
            secondaryLabelView.setText(secondaryText);

            // Both variant views are hidden first, then the type shows exactly one of them.
            findViewById(R.drawable.abc_text_select_handle_middle_mtrl_dark).setVisibility(View.GONE);
            findViewById(R.drawable.abc_text_select_handle_middle_mtrl_light).setVisibility(View.GONE);

            switch (type) {
                case 1:
                    findViewById(R.drawable.abc_text_select_handle_middle_mtrl_dark).setVisibility(View.VISIBLE);

                    // Type 1 wires only one view, to the constructor's listener.
                    findViewById(R.drawable.abc_tab_indicator_mtrl_alpha).setOnClickListener(clickListener);
                    break;
                case 2:
                    findViewById(R.drawable.abc_text_select_handle_middle_mtrl_light).setVisibility(View.VISIBLE);
                    findViewById(R.drawable.abc_text_select_handle_left_mtrl_dark).setOnClickListener(clickListener);

                    // Type 2 has two click targets: one runs the caller's listener and the other
                    // always dismisses.
                    OnClickListener localListener = new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dismiss();
                        }
                    };
                    findViewById(R.drawable.abc_text_cursor_material).setOnClickListener(localListener);
                    break;
            }
        }
    }

    private void inflateCompactLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;

        // The flag is read only while the view is built, so changing it later does not affect
        // views already created.
        if (OverlayState.useAlternateLayout) {
            inflater.inflate(2131361844, this, true);
        } else {
            inflater.inflate(2131361843, this, true);
        }
    }

}
