/*
 * Shows an untitled dialog with three buttons. Pressing any of them passes that button's view id
 * (R.id.cancel, R.id.exit or R.id.rateMe) to the listener and then closes the dialog, so the
 * caller decides what each choice does by comparing the id.
 */
package com.quavilor.music.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.quavilor.music.R;

/**
 * Exit dialog offering to cancel, exit or rate the app
 */

public class RatingExitDialog extends Dialog {
    private ItemSelectListener listener;

    public RatingExitDialog(Context context, ItemSelectListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background leaves only the layout's own drawing visible, without
        // the default dialog frame.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        setContentView(R.layout.dialog_rating_exit);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChoice(R.id.cancel);
            }
        });
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChoice(R.id.exit);
            }
        });
        findViewById(R.id.rateMe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChoice(R.id.rateMe);
            }
        });

        this.listener = listener;
    }

    /**
     * The listener is called before dismiss, so it must not be null.
     */
    private void handleChoice(int id) {
        listener.onSelected(id);
        dismiss();
    }


}
