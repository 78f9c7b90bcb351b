/*
 * Offers three choices after a save: default ringtone, assign to a contact, or close. The choice
 * goes back through a caller-supplied Message. Each option stores its own view id in the message's
 * arg1, sends the message to its target Handler and dismisses. The dialog is not cancelable, so
 * one of the three must be pressed.
 */
package com.quavilor.music.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.quavilor.music.R;

/**
 * Widget to show available actions after music saved
 */
public class AfterSaveActionDialog extends android.app.Dialog {

    private Message message;

    public AfterSaveActionDialog(Context context, Message msg) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_after_save_action);

        findViewById(R.id.myTextViewDefaultRingtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAction(R.id.myTextViewDefaultRingtone);
            }
        });

        findViewById(R.id.myTextViewAssignContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAction(R.id.myTextViewAssignContact);
            }
        });

        findViewById(R.id.myTextViewClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAction(R.id.myTextViewClose);
            }
        });

        setCancelable(false);
        message = msg;
    }

    /**
     * arg1 carries the clicked view id, so the receiving handler compares it with these R ids. A
     * Message in use can't be sent twice, so each dialog delivers a single choice.
     */
    private void sendAction(int action) {
        message.arg1 = action;
        message.sendToTarget();
        dismiss();
    }
}
