// Stand-in for the boom menu library's click callback: called with the index of the tapped menu row.
package com.nightonke.boommenu.BoomButtons;

public interface OnBMClickListener {

    void onBoomButtonClick(int index);
}
