/*
 * Cuts a range of a decoded song, plays it and saves it as a WAV file in a public media folder.
 * onCreate reads the path, title and flag from the intent, builds the views, then starts LoadTask.
 * LoadTask decodes the song off the main thread and fills the length, start and end fields. Each
 * button click reads the range from the fields again. Save opens FileSaveDialog with a message
 * aimed at saveHandler, which calls saveClip. After a ringtone save, AfterSaveActionDialog reports
 * its choice through afterSaveHandler, which sets the default ringtone or opens the contact
 * picker; both use savedPath.
 */
package com.quavilor.music;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavilor.music.adapter.ContactAdapter;
import com.quavilor.music.dialog.AfterSaveActionDialog;
import com.quavilor.music.dialog.FileSaveDialog;
import com.quavilor.music.listener.SelectionListener;
import com.quavilor.music.model.ItemRef;
import com.quavilor.music.soundfile.SoundFile;
import com.quavilor.music.util.PlaybackController;
import com.quavilor.music.util.Toaster;
import com.quavilor.music.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Ringtone maker: cuts a range (in seconds) of a song, plays it and saves it as a WAV file of the
 * chosen type. Started by PlayQueue.openSongEditor with the song's file path as data.
 */
public class EditSoundActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Index of FileSaveDialog's types: Music, Alarm, Notification, Ringtone.
     */
    private static final String[] typeFolders = new String[] {Environment.DIRECTORY_MUSIC,
            Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_RINGTONES};
    /**
     * Index of the Ringtone entry in typeFolders. It also decides IS_RINGTONE and whether the
     * after-save dialog is offered.
     */
    private static final int TYPE_RINGTONE = 3;

    private String filePath;
    private String title;
    /**
     * When true, a successful save returns the clip's MediaStore uri as the result and closes the
     * screen instead of offering further actions.
     */
    private boolean wasGetContentIntent;
    /**
     * Null until LoadTask succeeds, so onClick returns early and ignores both buttons while
     * decoding runs.
     */
    private SoundFile soundFile;
    /**
     * Null when no clip has been started or after releasePlayer. play replaces it for each new
     * range.
     */
    private AudioPlayer player;
    /**
     * Absolute path of the last WAV written. It is set only after writeWAVFile succeeds, and
     * afterSaveHandler and chooseContact read it afterwards.
     */
    private String savedPath;

    private TextView lengthView;
    private EditText startView;
    private EditText endView;
    private Button playButton;
    private ProgressDialog progressDialog;

    /**
     * Expects obj to hold the file name (taken through toString) and arg1 a type index into
     * typeFolders, as passed to saveClip.
     */
    Handler saveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            saveClip(msg.obj.toString(), msg.arg1);
        }
    };

    /**
     * arg1 holds the id of the action picked in the dialog. Any other id does nothing.
     */
    Handler afterSaveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == R.id.myTextViewDefaultRingtone) {
                showResult(Utils.setDefaultRingtone(EditSoundActivity.this, savedPath));
            } else if (msg.arg1 == R.id.myTextViewAssignContact) {
                chooseContact();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //apply last selected theme
        applyTheme();
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sound);

        // The intent must carry data. Its string form is the path that LoadTask hands to
        // SoundFile.create.
        filePath = getIntent().getData().toString();
        title = getIntent().getStringExtra("FILETITLE");
        wasGetContentIntent = getIntent().getBooleanExtra("was_get_content_intent", false);

        // setupViews must run first, because LoadTask.onPreExecute shows the progressDialog that
        // setupViews creates.
        setupViews();
        new LoadTask().execute();
    }

    public void applyTheme() {
        int themeIndex = PlaybackController.getCurTheme(this);
        // A negative stored theme is replaced by 0 and written back, so later reads get a valid
        // index.
        if (themeIndex < 0) {
            themeIndex = 0;
            PlaybackController.setCurTheme(this, 0);
        }
        Utils.applyTheme(this, themeIndex);
    }

    protected void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) toolbar.findViewById(R.id.myTextViewTitle)).setText(title);

        lengthView = (TextView) findViewById(R.id.myTextViewLength);
        startView = (EditText) findViewById(R.id.myEditTextStart);
        endView = (EditText) findViewById(R.id.myEditTextEnd);
        playButton = (Button) findViewById(R.id.myButtonPlay);
        playButton.setOnClickListener(this);
        findViewById(R.id.myButtonSave).setOnClickListener(this);

        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage(getString(R.string.loading));
        // Not cancelable, so the user cannot dismiss it while decoding. Only onPostExecute
        // dismisses it.
        progressDialog.setCancelable(false);
    }

    /**
     * Runs SoundFile.create on a background thread. The result comes back on the main thread in
     * onPostExecute.
     */
    class LoadTask extends AsyncTask<Void, Void, SoundFile> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected SoundFile doInBackground(Void... params) {
            try {
                return SoundFile.create(filePath);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(SoundFile result) {
            progressDialog.dismiss();
            if (result == null) {
                Toaster.getInstance(EditSoundActivity.this).show(getString(R.string.error_file));
                finish();
                return;
            }
            soundFile = result;
            // Length in seconds. For example, 2,646,000 frames at 44100 Hz gives 60.0 s, so the
            // end field reads "60.00".
            double seconds = (double) soundFile.getNumFrames() / soundFile.getSampleRate();
            lengthView.setText(getString(R.string.edit_length, seconds));
            startView.setText("0");
            // Locale.US keeps '.' as the decimal mark, which Double.parseDouble in readFrame
            // requires whatever the device locale is.
            endView.setText(String.format(Locale.US, "%.2f", seconds));
        }
    }

    /**
     * Seconds in the field as a frame index, capped at the song's end; -1 if it is not a number.
     */
    private int readFrame(EditText view) {
        try {
            // Seconds times the rate, rounded. For example, "1.5" at 44100 Hz gives 66150. "100"
            // on a 60-second song is capped to 2,646,000. Negative input yields a negative frame.
            long frame = Math.round(Double.parseDouble(view.getText().toString()) * soundFile.getSampleRate());
            return (int) Math.min(frame, soundFile.getNumFrames());
        } catch (NumberFormatException e) {
            // An empty or non-numeric field lands here.
            return -1;
        }
    }

    /**
     * True when the range is usable, else shows the message.
     */
    private boolean checkRange(int startFrame, int endFrame) {
        // Rejects -1 from a bad field, negative starts, and empty or reversed ranges. For example,
        // start 0 with end -1 fails on endFrame <= startFrame.
        if (startFrame < 0 || endFrame <= startFrame) {
            Toaster.getInstance(this).show(getString(R.string.edit_bad_range));
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (soundFile == null)
            return;
        // Both frames are read on every click, although only a new playback or a save uses them.
        int startFrame = readFrame(startView);
        int endFrame = readFrame(endView);
        switch (v.getId()) {
            case R.id.myButtonPlay:
                // Three states: a playing clip pauses, a paused clip resumes, and otherwise a new
                // playback starts once the range passes checkRange.
                if (player != null && player.isPlaying()) {
                    player.pause();
                    playButton.setText(R.string.edit_play);
                } else if (player != null && player.isPaused()) {
                    // Resumes from the position the player reports, without reading the fields
                    // again.
                    player.seekTo(player.getPositionMs());
                    player.play();
                    playButton.setText(R.string.edit_pause);
                } else if (checkRange(startFrame, endFrame)) {
                    play(startFrame, endFrame);
                }
                break;
            case R.id.myButtonSave:
                if (checkRange(startFrame, endFrame)) {
                    // Stops any playback before the save dialog opens.
                    releasePlayer();
                    // The dialog gets a message whose target is saveHandler, so its reply reaches
                    // saveClip.
                    new FileSaveDialog(this, getResources(), title, Message.obtain(saveHandler)).show();
                }
                break;
        }
    }

    /**
     * A new player is built over the whole sample buffer with endFrame as its end, then it seeks
     * to the start.
     */
    private void play(int startFrame, int endFrame) {
        releasePlayer();
        player = new AudioPlayer(soundFile.getSamples(), soundFile.getSampleRate(),
                soundFile.getChannels(), endFrame);
        // Puts the button label back to play when the clip finishes on its own.
        player.setListener(new AudioPlayer.PlaybackListener() {
            @Override
            public void onPlaybackEnded() {
                playButton.setText(R.string.edit_play);
            }
        });
        // Frame to milliseconds in long arithmetic. For example, 66150 * 1000 / 44100 = 1500 ms.
        // Frame 3,000,000 times 1000 would overflow an int.
        player.seekTo((int) (startFrame * 1000L / soundFile.getSampleRate()));
        player.play();
        playButton.setText(R.string.edit_pause);
    }

    /**
     * Does nothing when there is no player. Otherwise it releases the player, clears the field and
     * resets the label.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            playButton.setText(R.string.edit_play);
        }
    }

    /**
     * Writes the range as name.wav into the type's public folder and adds it to MediaStore.
     */
    private void saveClip(String name, int type) {
        // The fields are read again here instead of reusing the range checked in onClick.
        int startFrame = readFrame(startView);
        int endFrame = readFrame(endView);
        Uri uri;
        try {
            // type picks the folder: 0 Music, 1 Alarms, 2 Notifications, 3 Ringtones. An index
            // outside 0–3 throws and is handled by the catch below.
            File folder = Environment.getExternalStoragePublicDirectory(typeFolders[type]);
            // The result of mkdirs is not checked. If the folder is missing, the write below
            // throws and ends in the catch.
            folder.mkdirs();
            // FileOutputStream in writeWAVFile truncates, so an existing file with this name is
            // overwritten.
            File outFile = new File(folder, name + ".wav");
            // The length in frames is end minus start. For example, 66150 to 132300 writes 66150
            // frames, which is 1.5 s at 44100 Hz.
            soundFile.writeWAVFile(outFile, startFrame, endFrame - startFrame);
            savedPath = outFile.getAbsolutePath();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, savedPath);
            values.put(MediaStore.MediaColumns.TITLE, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
            // For types 0 to 3, exactly one of these four flags is true.
            values.put(MediaStore.Audio.Media.IS_MUSIC, type == 0);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == 1);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == 2);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == TYPE_RINGTONE);
            // getContentUriForPath chooses the internal or external audio table according to the
            // file's path.
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(savedPath), values);
        } catch (Exception e) {
            // Any failure in writing or inserting ends here with a toast. savedPath keeps its
            // earlier value if the write itself failed.
            e.printStackTrace();
            Toaster.getInstance(this).show(getString(R.string.edit_save_failed));
            return;
        }
        Toaster.getInstance(this).show(getString(R.string.edit_saved));
        // A caller that asked for content gets the uri back and no further dialog.
        if (wasGetContentIntent) {
            setResult(RESULT_OK, new Intent().setData(uri));
            finish();
        } else if (type == TYPE_RINGTONE) {
            new AfterSaveActionDialog(this, Message.obtain(afterSaveHandler)).show();
        }
    }

    private void chooseContact() {
        // The dialog is created before the adapter so that the selection listener can dismiss it.
        // position indexes the same contacts list that the adapter shows.
        final ArrayList<ItemRef> contacts = Utils.getContacts(this);
        RecyclerView contactList = new RecyclerView(this);
        contactList.setLayoutManager(new LinearLayoutManager(this));
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.edit_choose_contact)
                .setView(contactList)
                .create();
        contactList.setAdapter(new ContactAdapter(this, contacts, new SelectionListener() {
            @Override
            public void onSelect(int position) {
                dialog.dismiss();
                // Gives the contact's itemId and the saved file's path to Utils, then toasts the
                // outcome.
                showResult(Utils.setContactRingtone(EditSoundActivity.this, savedPath,
                        contacts.get(position).itemId));
            }
        }));
        dialog.show();
    }

    private void showResult(boolean success) {
        Toaster.getInstance(this).show(getString(success ? R.string.success_set_ringtone : R.string.fail_set_ringtone));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes the screen the same way Back does.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases any player still held, so playback stops with the screen.
        if (player != null)
            player.release();
        super.onDestroy();
    }
}
