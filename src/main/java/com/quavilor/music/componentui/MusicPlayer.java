/*
 * A compound view that inflates a mini-player layout into itself and shows one of two faces,
 * chosen by Mode through setState: a control panel with title, artist and an animated play/pause
 * toggle, or a header with a queue button and a close button. Clicks on the inner views first
 * update local state and then pass to the listener the host set, and each listener is checked for
 * null before use. The queue toggle keeps its flag in nowPlaying, while the play toggle's state
 * lives inside PlayPauseView. refreshTrack pulls the current entry from PlayQueue by the index
 * PlaybackController reports.
 */
package com.quavilor.music.componentui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavilor.music.R;
import com.quavilor.music.listener.ToggleListener;
import com.quavilor.music.model.Track;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.PlaybackController;

public class MusicPlayer extends LinearLayout {
    public enum Mode{
        MODE_CONTROL,
        MODE_INFOR
    }
    /**
     * Kept so refreshTrack can ask PlaybackController for the current index.
     */
    private Context context;
    private TextView title, artist;
    private PlayPauseView playPauseView;
    private View musicView;
    /**
     * Receives the toggle's new playing state after each click on the play toggle.
     */
    ToggleListener checkChangeListener;
    /**
     * Receives the new nowPlaying value after each click on the queue button.
     */
    private ToggleListener functionCheckListener;
    private View.OnClickListener panelClickListener;
    Mode mode;
    private Track currentTrack;
    private LinearLayout controlPanel;
    private RelativeLayout nowPlayingLayout;
    TextView nowPlayingTitle;
    private ImageButton queueButton, closeButton;
    private View.OnClickListener closeClickListener;
    /**
     * True means the header reads "My queue" and the button shows the now-playing icon. False
     * means "Now playing" with the queue icon.
     */
    boolean nowPlaying=false;
    public MusicPlayer(Context context) {
        super(context);
        // The layout is attached to this view before initViews runs, because every findViewById
        // there searches the inflated children.
        LayoutInflater.from(context).inflate(R.layout.layout_music, this, true);
        this.context = context;
        initViews();
    }

    public MusicPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_music, this, true);
        this.context = context;
        initViews();
    }

    public MusicPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_music, this, true);
        this.context = context;
        initViews();
    }

    private void initViews() {
        controlPanel = (LinearLayout) findViewById(R.id.myLayoutControlPanel);
        nowPlayingLayout=(RelativeLayout)findViewById(R.id.myLayoutNowplaying);
        nowPlayingTitle=(TextView)findViewById(R.id.myTextViewNowPlayingTitle);
        queueButton=(ImageButton)findViewById(R.id.myImageButtonQueue);
        closeButton=(ImageButton)findViewById(R.id.myImageButtonClose);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closeClickListener!=null)
                    closeClickListener.onClick(view);
            }
        });
        queueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag flips first so that the icon, the title and the listener all see the
                // new value.
                nowPlaying=!nowPlaying;
                if (nowPlaying)
                    queueButton.setImageResource(R.drawable.ic_now_playing_dark);
                else
                    queueButton.setImageResource(R.drawable.ic_queue_dark);
                updateTitle();
                if (functionCheckListener!=null){
                    functionCheckListener.onToggle(nowPlaying);
                }
            }
        });
        // Starts in control mode with the queue view off. The setState and updateTitle calls at
        // the end apply these values to the views.
        nowPlaying=false;
        mode=Mode.MODE_CONTROL;

        title = (TextView) findViewById(R.id.myTextViewTitle);
        artist = (TextView) findViewById(R.id.myTextViewArtist);
        playPauseView = (PlayPauseView) findViewById(R.id.myTogglePlay);
        // Puts the toggle in its paused state before any listener is set, so no callback fires.
        playPauseView.pause();
        playPauseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // PlayPauseView records its state at once in play() and pause(), so the listener
                // gets the state after the flip, not the one before it.
                if (playPauseView.isPlaying())
                    playPauseView.pause();
                else
                    playPauseView.play();
                if (checkChangeListener!=null)
                    checkChangeListener.onToggle(playPauseView.isPlaying());
            }
        });
        musicView = findViewById(R.id.myViewMusic);
        musicView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (panelClickListener !=null)
                    panelClickListener.onClick(view);
            }
        });
        setState(mode);
        updateTitle();
    }

    /**
     * The text depends only on nowPlaying, so every change to that flag must be followed by this
     * call.
     */
    private void updateTitle() {
        if (nowPlaying)
            nowPlayingTitle.setText("My queue");
        else
            nowPlayingTitle.setText("Now playing");
    }

    public void setTitleSelected(boolean selected){
        title.setSelected(selected);
    }

    /**
     * A null track is ignored, and the old text and currentTrack stay in place. Setting
     * currentTrack here also makes it the track that refreshTrack compares against.
     */
    public void bindTrack(Track track){
        if (track!=null){
            currentTrack=track;
            title.setText(track.getName());
            artist.setText(track.getArtist());
        }
    }

    /**
     * Calls play or pause only when the state differs, so a repeated call does not restart the
     * animation. Unlike a click, it never calls checkChangeListener.
     */
    public void setPlay(boolean isPlay){
        if (isPlay){
            if (!playPauseView.isPlaying())
                playPauseView.play();
        }
        else{
            if (playPauseView.isPlaying())
                playPauseView.pause();
        }
    }

    public void setOnPlayToggleListener(ToggleListener listener){
        this.checkChangeListener = listener;
    }

    /**
     * Reads the queue only when the current index is inside the list. Once a track is bound, it
     * rebinds only when the file path differs, so only the same file keeps the old title and
     * artist.
     */
    public void refreshTrack(){
        if (PlayQueue.songs!=null &&PlayQueue.songs.size()>PlaybackController.getCurrentIndex(context)){
            // With no track bound yet, there is nothing to compare against, so the entry is bound
            // directly.
            if (currentTrack==null){
                currentTrack=PlayQueue.songs.get(PlaybackController.getCurrentIndex(context));
                bindTrack(currentTrack);
            }
            else {
                if (!currentTrack.getPath().equals(PlayQueue.songs.get(PlaybackController.getCurrentIndex(context)).getPath())){
                    currentTrack=PlayQueue.songs.get(PlaybackController.getCurrentIndex(context));
                    bindTrack(currentTrack);
                }
            }
        }
    }

    public void setOnQueueToggleListener(ToggleListener listener){
        this.functionCheckListener=listener;
    }
    public void setPanelOnclickListener(OnClickListener listener){
        panelClickListener=listener;
    }

    /**
     * MODE_CONTROL shows the control panel and hides the now-playing header. Any other mode does
     * the reverse.
     */
    public void setState(Mode mode){
        this.mode=mode;
        if (mode==Mode.MODE_CONTROL){
            nowPlayingLayout.setVisibility(GONE);
            controlPanel.setVisibility(VISIBLE);
        }
        else {
            nowPlayingLayout.setVisibility(VISIBLE);
            controlPanel.setVisibility(GONE);
        }

    }
    /**
     * Gives the same icon and title update as a queue-button click, but functionCheckListener is
     * not called.
     */
    public void setNowPlaying(boolean nowPlaying) {
        this.nowPlaying = nowPlaying;
        if (nowPlaying)
            queueButton.setImageResource(R.drawable.ic_now_playing_dark);
        else
            queueButton.setImageResource(R.drawable.ic_queue_dark);
        updateTitle();
    }
    public void setOnClickListenerClose(OnClickListener listener){
        closeClickListener=listener;
    }
}
