package com.quavilor.music.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.quavilor.music.R;
import com.quavilor.music.database.PlaylistDao;
import com.quavilor.music.listener.ResultListener;
import com.quavilor.music.model.DownloadTask;
import com.quavilor.music.util.Toaster;
import com.quavilor.music.util.Utils;

/**
 * A dialog for editing playlist name
 */

public class EditPlaylistDialog extends Dialog implements
		View.OnClickListener {
	private EditText nameEditText;
	private String pendingName;
    /**
     * The playlist's name is held in its name field, which savePlaylist overwrites.
     */
    private DownloadTask playlist;
	private Context context;

	private ResultListener listener;

	private PlaylistDao playlistStore;

    //listener notified after the playlist has been renamed
	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	public EditPlaylistDialog(Context context) {
		super(context);
        this.context = context;
		playlistStore = PlaylistDao.getInstance(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_edit_playlist);
		setCancelable(false);
        this.context = context;
		initViews();
	}

    /**
     * Must be called before Save is pressed, because savePlaylist writes into this object. setText
     * fires afterTextChanged, so pendingName starts as the current name.
     */
    public void setPlaylist(DownloadTask playlist) {
        this.playlist = playlist;
        nameEditText.setText(playlist.name);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		dismiss();
	}

	private void initViews() {
		nameEditText = (EditText) findViewById(R.id.myEditTextPlaylistName);
		findViewById(R.id.myButtonCancel).setOnClickListener(this);
		findViewById(R.id.myButtonSave).setOnClickListener(this);
        //keep the validated name from the input field, null when it is empty
		nameEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
			}

			public void afterTextChanged(Editable s) {
                // If the call throws NumberFormatException, pendingName keeps its previous value.
                try {
                    pendingName = Utils.getNonEmptyText(context, nameEditText);
                } catch (NumberFormatException e) {
                }
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.myButtonCancel:
				dismiss();
				break;
			case R.id.myButtonSave:
				savePlaylist();
				break;
		}
	}

	private void savePlaylist() {
        //check if input text is null
		if (pendingName == null) {
			Utils.showError(nameEditText,
                    context.getString(R.string.can_not_be_null));
		} else {
            //check if database have the same playlist-name yet
			DownloadTask trackList = playlistStore
                    .findPlaylistByName(pendingName);
			// Any match rejects the save, including the playlist's own unchanged name.
			if (trackList != null) {
                //display playlist-name exists
    			Toaster.getInstance(context).show(context.getString(R.string.existed_playlist));
			} else {
				playlist.name = pendingName;
				playlistStore.updatePlaylist(playlist);
                //notify the listener of the new name
                if (listener !=null)
                    listener.onResult(pendingName);
                //database saved playlist successful
				dismiss();
    			// The toast uses the dialog's context, so it still shows after dismiss.
    			Toaster.getInstance(context).show(context.getString(R.string.successful));
			}
		}
	}
}
