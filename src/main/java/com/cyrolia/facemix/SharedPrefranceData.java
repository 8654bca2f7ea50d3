/*
 * Wraps one private SharedPreferences file that holds a single string and a single int, and each
 * setter writes synchronously with commit. When nothing is stored yet, reads return the text
 * "null" for the string and 0 for the int.
 */
package com.cyrolia.facemix;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefranceData {
    SharedPreferences mshared;

    public SharedPrefranceData(Context context) {
        mshared = context.getSharedPreferences("filename", Context.MODE_PRIVATE);

    }

    public void setStringData(String stringData) {
        SharedPreferences.Editor edit = mshared.edit();
        edit.putString("StringData", stringData);
        edit.commit();
    }

    public String loadStringData() {
        return mshared.getString("StringData", "null");
    }

    public void setIntSize(int size) {
        SharedPreferences.Editor edit = mshared.edit();
        edit.putInt("intPosition", size);
        edit.commit();
    }

    public int loadIntSize() {
        return mshared.getInt("intPosition", 0);
    }
}
