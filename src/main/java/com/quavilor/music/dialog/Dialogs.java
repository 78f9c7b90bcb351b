/*
 * Builds and shows a themed, non-cancelable confirmation alert with up to two buttons. A button is
 * added only when its listener is non-null, so with both listeners null the alert shows no
 * buttons. When dismissOnClick is true, the alert is cancelled before the listener's action runs.
 */
package com.quavilor.music.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.quavilor.music.R;
import com.quavilor.music.listener.ActionListener;

public final class Dialogs {

    public static void showConfirmDialog(Context context, String message, String title, String positiveLabel, final String negativeLabel, final ActionListener listener1, final ActionListener listener2, final boolean dismissOnClick) {
        // Wrapping the context applies DialogTheme to the alert built from it.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.DialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        if (listener1 != null) {
            builder.setPositiveButton(positiveLabel,
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (dismissOnClick) {
                                // cancel, unlike dismiss, also fires any cancel listener attached
                                // to the dialog.
                                dialog.cancel();
                            }
                            listener1.onAction();
                        }
                    });
        }
        if (listener2 != null) {
            builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dismissOnClick) {
                        dialog.cancel();
                    }
                    listener2.onAction();
                }
            });
        }
        builder.show();
    }
}
