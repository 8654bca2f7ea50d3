// Stand-in for an ad SDK's base activity: a plain AppCompatActivity that shows no ads.
package com.quad.himsquad.myads;

import androidx.appcompat.app.AppCompatActivity;

public class AdsClass extends AppCompatActivity {

    /** Subclasses clear it to ask for no full-screen ad on start; nothing reads it, as no ads are shown. */
    public boolean full_screen_ad_flag = true;
}
