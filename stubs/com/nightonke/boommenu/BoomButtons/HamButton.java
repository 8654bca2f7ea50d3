// Stand-in for the boom menu library's "ham" (full-width row) button: its Builder holds one menu
// row's image, text, colours and listener; BoomMenuButton shows the rows.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class HamButton {

    private HamButton() {
    }

    public static class Builder {
        private int normalImageRes = 0;
        private String normalText = "";
        private int normalTextColorRes = 0;
        private int normalColorRes = 0;
        private int highlightedColorRes = 0;
        private int textSize = 0;
        private OnBMClickListener listener = null;

        public Builder() {
        }

        public Builder normalImageRes(int res) {
            this.normalImageRes = res;
            return this;
        }

        public Builder normalText(String text) {
            this.normalText = text;
            return this;
        }

        /** The menu rows are not animated: accepted and ignored. */
        public Builder rotateImage(boolean rotate) {
            return this;
        }

        public Builder normalTextColorRes(int res) {
            this.normalTextColorRes = res;
            return this;
        }

        /** Rows have no sub-text: accepted and ignored. */
        public Builder subNormalTextColorRes(int res) {
            return this;
        }

        public Builder normalColorRes(int res) {
            this.normalColorRes = res;
            return this;
        }

        /** Rows show a pressed colour instead of a ripple: accepted and ignored. */
        public Builder rippleEffect(boolean ripple) {
            return this;
        }

        /** Rows centre their text vertically: accepted and ignored. */
        public Builder textGravity(int gravity) {
            return this;
        }

        /** Text size in sp. */
        public Builder textSize(int size) {
            this.textSize = size;
            return this;
        }

        /** Background colour while the row is pressed. */
        public Builder highlightedColorRes(int res) {
            this.highlightedColorRes = res;
            return this;
        }

        /** Placement of the image in the animated button; rows use a fixed image size: ignored. */
        public Builder imageRect(Rect rect) {
            return this;
        }

        public Builder listener(OnBMClickListener listener) {
            this.listener = listener;
            return this;
        }

        public OnBMClickListener getListener() {
            return listener;
        }

        /** One menu row: image and text on the button colour. */
        public View buildRow(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            int pad = (int) (12 * density);

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);

            StateListDrawable background = new StateListDrawable();
            if (highlightedColorRes != 0) {
                background.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(ContextCompat.getColor(context, highlightedColorRes)));
            }
            int normalColor = normalColorRes != 0 ? ContextCompat.getColor(context, normalColorRes) : Color.WHITE;
            background.addState(new int[0], new ColorDrawable(normalColor));
            row.setBackgroundDrawable(background);

            if (normalImageRes != 0) {
                ImageView image = new ImageView(context);
                image.setImageResource(normalImageRes);
                int size = (int) (40 * density);
                row.addView(image, new LinearLayout.LayoutParams(size, size));
            }

            TextView text = new TextView(context);
            text.setText(normalText);
            if (textSize > 0) {
                text.setTextSize(textSize);
            }
            if (normalTextColorRes != 0) {
                text.setTextColor(ContextCompat.getColor(context, normalTextColorRes));
            }
            text.setPadding(pad, 0, pad, 0);
            row.addView(text, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return row;
        }
    }
}
