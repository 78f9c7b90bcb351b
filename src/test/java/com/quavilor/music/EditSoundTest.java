package com.quavilor.music;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewParent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.quavilor.music.model.Track;
import com.quavilor.music.util.PlayQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Ringtone maker: EditSoundActivity as PlayQueue.openSongEditor starts it. */
@RunWith(RobolectricTestRunner.class)
public class EditSoundTest {
    /** The media store, with the mime type RingtoneManager asks for before it keeps a default. */
    public static class Media extends FakeMediaStore {
        @Override
        public String getType(Uri uri) {
            // Every uri reports audio/x-wav, whatever row it names.
            return "audio/x-wav";
        }
    }

    /** Contacts: Ann (7) and Bob (9), both with a phone; keeps the last update. */
    public static class Contacts extends ContentProvider {
        /**
         * The fields are static because Robolectric creates the provider instance; setUp clears
         * updated, while values keeps whatever the last update wrote.
         */
        static Uri updated;
        static ContentValues values;
        public boolean onCreate() { return true; }
        /**
         * Projection, selection and order are ignored, so every query returns Ann (id 7), then Bob
         * (id 9).
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
            c.addRow(new Object[]{7, "Ann", "1"});
            c.addRow(new Object[]{9, "Bob", "1"});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        /**
         * Records the uri and values of the last update and reports one changed row.
         */
        public int update(Uri u, ContentValues v, String s, String[] a) { updated = u; values = v; return 1; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Media media;

    @Before
    public void setUp() {
        // Registering these authorities routes the app's resolver calls for media and contacts to
        // the providers above.
        media = Robolectric.setupContentProvider(Media.class, "media");
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Contacts.updated = null;
    }

    /** A 10 s stereo 8 kHz song whose i-th interleaved sample is (short) i, decoded by a pass-through codec. */
    private String song() throws Exception {
        File song = File.createTempFile("song", ".mp3");
        // 80000 frames × 2 channels × 2 bytes gives 320000 bytes; 80000 frames at 8000 Hz is 10 s.
        // Interleaved sample i holds (short) i in little-endian order.
        ByteBuffer pcm = ByteBuffer.allocate(80000 * 2 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 80000 * 2; i++) pcm.putShort((short) i);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getPath()),
                MediaFormat.createAudioFormat("audio/test", 8000, 2), pcm.array());
        // The decoder copies each input buffer to its output unchanged, so the decoded PCM equals
        // the bytes written above.
        ShadowMediaCodec.addDecoder("audio/test", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        return song.getPath();
    }

    /** Opens the editor as the song menu does and waits for the background load. */
    private EditSoundActivity open(String path, boolean getContent) throws Exception {
        Track track = new Track();
        track.setName("My Song");
        track.setPath(path);
        // A plain activity stands in for the menu host; the intent openSongEditor starts from it
        // is used to build the editor.
        Activity menuHost = Robolectric.buildActivity(Activity.class).create().get();
        PlayQueue.openSongEditor(menuHost, getContent, track);
        EditSoundActivity a = Robolectric.buildActivity(EditSoundActivity.class,
                shadowOf(menuHost).getNextStartedActivity()).setup().get();
        TextView length = a.findViewById(R.id.myTextViewLength);
        // Polls up to 500 times 20 ms, about 10 s, idling the main looper each time so posted load
        // results apply. It stops once the length text appears or the activity finishes, which is
        // how a failed load shows.
        for (int i = 0; i < 500 && length.length() == 0 && !a.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return a;
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String toast() {
        // The message is read from the toast's own view, not from a plain toast text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.myTextViewMessage)).getText().toString();
    }

    /** Saves through FileSaveDialog with its default name and type (Ringtone); returns the next dialog. */
    private Dialog save(Activity a) {
        click(a, R.id.myButtonSave);
        Dialog d = ShadowDialog.getLatestDialog();
        // The default file name is the track name followed by Ringtone.
        assertEquals("My Song Ringtone", ((TextView) d.findViewById(R.id.filename)).getText().toString());
        d.findViewById(R.id.myButtonSave).performClick();
        shadowOf(getMainLooper()).idle();
        // Returns the dialog shown after saving, whose default ringtone and assign contact actions
        // the tests click.
        return ShadowDialog.getLatestDialog();
    }

    /** The file path in the media store row the uri names, or the first row matching where. */
    private String pathOf(Uri uri, String where) {
        // With no where clause, the row is chosen by the uri's last segment as its _id. The
        // assertion fails if no row matches.
        try (Cursor c = media.query(uri, new String[]{"_data"}, where != null ? where : "_id = " + uri.getLastPathSegment(), null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    @Test
    public void cutsPlaysSavesAndSetsRingtone() throws Exception {
        EditSoundActivity a = open(song(), false);
        // The length is shown with two decimals, and the end field defaults to the full 10 s.
        assertEquals("Length: 10.00 s", ((TextView) a.findViewById(R.id.myTextViewLength)).getText().toString());
        TextView start = a.findViewById(R.id.myEditTextStart), end = a.findViewById(R.id.myEditTextEnd);
        assertEquals("10.00", end.getText().toString());

        // A start equal to the end is refused: no new dialog opens and a toast explains why.
        start.setText("2");
        end.setText("2");
        Dialog before = ShadowDialog.getLatestDialog();
        click(a, R.id.myButtonSave);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals("The end must be after the start", toast());

        start.setText("1");
        end.setText("1.5");
        TextView play = a.findViewById(R.id.myButtonPlay);
        // Play switches its label to Pause, and a second click switches it back.
        click(a, R.id.myButtonPlay);
        assertEquals("Pause", play.getText().toString());
        click(a, R.id.myButtonPlay);
        assertEquals("Play", play.getText().toString());

        Dialog after = save(a);
        File wav = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "My Song Ringtone.wav");
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // Trace: 1 s to 1.5 s is 0.5 s × 8000 = 4000 frames; × 2 channels × 2 bytes gives 16000
        // data bytes after a 44-byte WAV header.
        assertEquals(44 + 4000 * 2 * 2, bytes.length);
        ShortBuffer data = ByteBuffer.wrap(bytes, 44, bytes.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // The cut starts at frame 8000, or interleaved index 16000, so the i-th saved short is
        // (short) (16000 + i) for all 8000 shorts.
        for (int i = 0; i < 8000; i++) assertEquals((short) (16000 + i), data.get(i));
        // The saved file is expected as a media row flagged ringtone, not music, with the WAV mime
        // type.
        assertEquals(wav.getAbsolutePath(), pathOf(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                "is_ringtone = 1 AND is_music = 0 AND mime_type = 'audio/x-wav'"));

        after.findViewById(R.id.myTextViewDefaultRingtone).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Ringtone set", toast());
        // The system default ringtone uri must resolve to the media row of the saved file.
        Uri def = RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE);
        assertEquals(wav.getAbsolutePath(), pathOf(def, null));

        // Saving again gives a fresh after-save dialog; assign contact opens a contact list.
        save(a).findViewById(R.id.myTextViewAssignContact).performClick();
        shadowOf(getMainLooper()).idle();
        // Walks up from the first row's card to its RecyclerView, so no id is needed for the list
        // itself.
        ViewParent list = ShadowDialog.getLatestDialog().findViewById(R.id.cardView).getParent();
        while (!(list instanceof RecyclerView)) list = list.getParent();
        // Child 1 is Bob because the contacts query always returns Ann, then Bob.
        View bob = ((RecyclerView) list).getChildAt(1);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.myTextViewTitle)).getText().toString());
        bob.findViewById(R.id.cardView).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("content://com.android.contacts/contacts/9", Contacts.updated.toString());
        // custom_ringtone holds a media uri, and pathOf resolves it to the saved file.
        assertEquals(wav.getAbsolutePath(), pathOf(Uri.parse(Contacts.values.getAsString("custom_ringtone")), null));
    }

    @Test
    public void getContentReturnsClipUriAndUnreadableFileIsRefused() throws Exception {
        // In get-content mode, saving finishes the editor with RESULT_OK and the new media row's
        // uri.
        EditSoundActivity a = open(song(), true);
        save(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(pathOf(shadowOf(a).getResultIntent().getData(), null).endsWith("/Ringtones/My Song Ringtone.wav"));

        // The path names no file and no extractor track, so loading fails; the editor finishes and
        // shows a toast.
        EditSoundActivity bad = open(new File(app.getCacheDir(), "missing.mp3").getPath(), false);
        assertTrue(bad.isFinishing());
        assertEquals("Cannot open this file", toast());
    }
}
