/*
 * Callback contract for taps and long presses on a list item.
 */
package com.cyrolia.facemix;

import android.view.View;

public interface CustomItemClickListener {
    public void onItemClick(View v, int position);
    public void onLongClick(View view, int position);
}
