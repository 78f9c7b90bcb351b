package com.quavilor.music.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.quavilor.music.R;

public class FileSaveDialog extends Dialog {
    private String[] typeNames = new String[]{
            "Music", "Alarm", "Notification", "Ringtone"};

    private EditText fileNameView;
    private Spinner typeSpinner;

    private String baseName;
    private int selectedType;

    /**
     * Sent at most once, on Save. A Message cannot be sent again after sendToTarget.
     */
    private Message replyMessage;

    //send the chosen file name and type back through the reply message, then close
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // obj carries the live Editable, not a String copy. arg1 is an index into typeNames,
            // from 0 to 3.
            replyMessage.obj = fileNameView.getText();
            replyMessage.arg1 = typeSpinner.getSelectedItemPosition();
            replyMessage.sendToTarget();
            FileSaveDialog.this.dismiss();
        }
    };

    //when dialog cancel, close
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            FileSaveDialog.this.dismiss();
        }
    };


    public FileSaveDialog(Context context, Resources resources,
                          String baseName, Message replyMessage) {
        super(context);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_file_save);

        fileNameView = (EditText) findViewById(R.id.filename);
        this.baseName = baseName;

        //drop menu to display all file types
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context,
                R.layout.simple_text_adapter, R.id.myTextViewTitle, typeNames);

        typeSpinner = (Spinner) findViewById(R.id.ringtone_type);
        typeSpinner.setAdapter(adapter);
        //by default, select Ringtone type
        typeSpinner.setSelection(3, true);
        // selectedType records which type the current default name was built from. updateFileName
        // uses it to tell whether the user has edited the name.
        selectedType = 3;
        //current file name set to "<base name> Ringtone"
        updateFileName(false);
        typeSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    //when item selected, file name would change
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        updateFileName(true);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });

        //save sends the reply message and closes, cancel only closes
        findViewById(R.id.myButtonSave).setOnClickListener(saveClickListener);
        findViewById(R.id.myButtonCancel).setOnClickListener(cancelClickListener);

        // Clicks can only arrive after the dialog is shown, so assigning the message after the
        // listeners are set is enough.
        this.replyMessage = replyMessage;

        setCancelable(false);

    }

    //set the current file name
    private void updateFileName(boolean ifDefault) {
        if (ifDefault) {
            //get the current file name
            Editable fileName = fileNameView.getText();
            // Example: with base "Song" and type Alarm, only the exact text "Song Alarm" counts as
            // the default. Any other text stops a type change from replacing the name.
            if (!(baseName + " " + typeNames[selectedType]).contentEquals(fileName)) {
                //if file name is not identical to the default value, do nothing to keep current name
                return;
            }
        }

        //getSelectedItemPosition to get value from ringtone file type menu
        int position = typeSpinner.getSelectedItemPosition();
        String extension = typeNames[position];
        fileNameView.setText(baseName + " " + extension);
        // Update selectedType after writing the name so the next comparison uses the new default.
        selectedType = typeSpinner.getSelectedItemPosition();
    }
}
