package com.cyrolia.facemix.base.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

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

    public static void showAlert(Context context, int titleId, int messageId) {
        showMessageDialog(context, titleId, messageId);
    }

    public static void showMessage(Context context, int iconId, int titleId, int messageId) {
        showAlert(context, iconId, titleId, messageId, null);
    }

    /** An iconId of 0 shows no icon; OK runs onOk. */
    public static void showAlert(Context context, int iconId, int titleId, int messageId, DialogInterface.OnClickListener onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(titleId).setMessage(messageId).setPositiveButton("OK", onOk);
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        builder.show();
    }
}
