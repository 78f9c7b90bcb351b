/*
 * Handles media-button intents by mapping key codes to playback broadcasts through PlayQueue, with
 * PlaybackController supplying the current index and playing flag. Before acting, each key checks
 * that the static song list exists and that the current index lies inside it. If not,
 * MediaPlayService is stopped instead. Only key-down events trigger commands, so one press acts
 * once.
 */
package com.quavilor.music.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.PlaybackController;
import com.quavilor.music.service.MediaPlayService;

public class NotificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String intentAction = intent.getAction();

        // Any other action is ignored; the key event is read from the EXTRA_KEY_EVENT extra.
        if (intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {

            Bundle b = intent.getExtras();
            KeyEvent ke = (KeyEvent) b.get(Intent.EXTRA_KEY_EVENT);
            int keyAction = ke.getAction();

            // Key-up and other non-down events send no command but still stop the service when the
            // queue is invalid.
            if (keyAction != KeyEvent.ACTION_DOWN) {

                // Valid means songs is non-null and index < size; with 3 songs, index 3 fails and
                // stops the service.
                if (PlayQueue.songs == null || PlayQueue.songs.size() <= PlaybackController.getCurrentIndex(context)) {
                    context.stopService(new Intent(context, MediaPlayService.class));
                }

                return;

            } else {
                // Key codes not listed here match no case and do nothing.
                switch (ke.getKeyCode()) {

                    // headset hook or play/pause button
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    // Only this case updates the stored playing flag before broadcasting; the
                    // dedicated play and pause keys leave it unchanged.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (PlayQueue.songs != null && PlayQueue.songs.size() > PlaybackController.getCurrentIndex(context)) {
                            if (PlaybackController.isPlaying(context)) {
                                PlaybackController.setPlaying(context, false);
                                PlayQueue.sendPauseBroadcast(context);
                            } else {
                                PlaybackController.setPlaying(context, true);
                                PlayQueue.sendPlayBroadcast(context);
                            }
                            break;
                        } else {
                            context.stopService(new Intent(context, MediaPlayService.class));
                            break;
                        }

                    // Play sends the play broadcast without checking whether playback is already
                    // running.
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (PlayQueue.songs != null && PlayQueue.songs.size() > PlaybackController.getCurrentIndex(context)) {
                            PlayQueue.sendPlayBroadcast(context);
                            break;
                        } else {
                            context.stopService(new Intent(context, MediaPlayService.class));
                            break;
                        }

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if (PlayQueue.songs != null && PlayQueue.songs.size() > PlaybackController.getCurrentIndex(context)) {
                            PlayQueue.sendPauseBroadcast(context);
                            break;
                        } else {
                            context.stopService(new Intent(context, MediaPlayService.class));
                            break;
                        }

                    // Previous and next send broadcasts only; the current index is not changed in
                    // this receiver.
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (PlayQueue.songs != null && PlayQueue.songs.size() > PlaybackController.getCurrentIndex(context)) {
                            PlayQueue.sendPreviousBroadcast(context);
                            break;
                        } else {
                            context.stopService(new Intent(context, MediaPlayService.class));
                            break;
                        }

                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        if (PlayQueue.songs != null && PlayQueue.songs.size() > PlaybackController.getCurrentIndex(context)) {
                            PlayQueue.sendNextBroadcast(context);
                            break;
                        } else {
                            context.stopService(new Intent(context, MediaPlayService.class));
                            break;
                        }

                    // The stop key maps to the delete broadcast rather than a pause.
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        if (PlayQueue.songs != null && PlayQueue.songs.size() > PlaybackController.getCurrentIndex(context)) {
                            PlayQueue.sendDeleteBroadcast(context);
                            break;
                        } else {
                            context.stopService(new Intent(context, MediaPlayService.class));
                            break;
                        }

                }
            }
        }
    }

    /**
     * Returns the runtime class's fully qualified name, so a subclass reports its own name.
     */
    public String getClassName() {
        return getClass().getName();
    }
}
