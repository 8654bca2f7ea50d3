package com.cyrolia.facemix.base.util;

import android.app.AlertDialog;
import android.content.Context;

public final class DialogUtils {
    /**
     * Creates and display message dialog.
     * @param context Context to use.
     * @param titleId Title resource Id.
     * @param messageId Message resource Id
     */
    public static void showMessageDialog(Context context, int titleId, int messageId) {
        // With a null listener, the OK button only dismisses the dialog.
        new AlertDialog.Builder(context).setTitle(titleId).setMessage(messageId).setPositiveButton("OK", null).show();
    }
}
