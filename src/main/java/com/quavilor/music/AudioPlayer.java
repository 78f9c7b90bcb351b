package com.quavilor.music;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.quavilor.music.soundfile.SoundFile;

import java.nio.ShortBuffer;

/**
 * AudioPlayer just wraps android.media.AudioTrack so it's easier to
 * use for our purposes. It lets us pass in a buffer of shorts,
 * and it will play the entire sound, or just a range of the buffer.
 * It lets us start playback, pause it, seek it, etc.
 *
 */
class AudioPlayer {
	public interface PlaybackListener {
		void onPlaybackEnded();
	}
	
	public AudioPlayer(ShortBuffer samples, int sampleRate, int channels,
					   int endFrame) {
		mSamples = samples;
		mSampleRate = sampleRate;
		mChannels = channels;
		mEndFrame = endFrame;
		mStartFrame = 0;
		
		// Get channel config
		int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		if (channels != 1) {
			channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		}
		
		// Get buffer size
		int minBufferSizeInBytes =
			AudioTrack.getMinBufferSize(mSampleRate,
										channelConfig,
										AudioFormat.ENCODING_PCM_16BIT);
		int desiredBufferSizeInBytes = mSampleRate * mChannels * 2;
		int bufferSizeInBytes = Math.max(minBufferSizeInBytes,
										 desiredBufferSizeInBytes);
		
		// Create the AudioTrack object
		mChunk = new short[bufferSizeInBytes / 2];
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				mSampleRate,
				(mChannels == 1 ?
				AudioFormat.CHANNEL_OUT_MONO :
				AudioFormat.CHANNEL_OUT_STEREO),
						AudioFormat.ENCODING_PCM_16BIT,
						mChunk.length * 2,
						AudioTrack.MODE_STREAM);
		
		// Set the marker on the Audiotrack for the end so that we are
		// notified when playback finished.
		mTrack.setNotificationMarkerPosition(mEndFrame - 1);
		mTrack.setPlaybackPositionUpdateListener(
			new AudioTrack.OnPlaybackPositionUpdateListener() {
				public void onMarkerReached(AudioTrack track) {
					stop();
					if (mListener != null)
						mListener.onPlaybackEnded();
				}
				
				public void onPeriodicNotification(AudioTrack track) {
				}
			});

		mPlayThread = null;
		mPlaying = true;
		mListener = null;
	}
	
	public AudioPlayer(SoundFile soundFile) {
		this(soundFile.getSamples(),
			 soundFile.getSampleRate(),
			 soundFile.getChannels(),
			 soundFile.getNumFrames());
	}
	
	public void setListener(PlaybackListener listener) {
		mListener = listener;
	}
	
	public boolean isPlaying() {
		return mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
	}
	
	public boolean isPaused() {
		return mTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED;
	}
	
	/**
	 * Plays the range of audio from the current start frame to the end frame
	 * on a separate thread.
	 */
	public void play() {
		if (isPlaying())
			return;
		stop();
		mPlaying = true;
		mTrack.flush();
		mTrack.play();
		
		mPlayThread = new Thread() {
			public void run() {
				int start = mStartFrame * mChannels;
				mSamples.position(start);
				int end = mEndFrame * mChannels;
				while (mSamples.position() < end && mPlaying) {
					int numSamplesLeft = end - mSamples.position();
					if (numSamplesLeft >= mChunk.length) {
						mSamples.get(mChunk);
					} else {
						for (int i = numSamplesLeft; i < mChunk.length; i++) {
							mChunk[i] = 0;
						}
						mSamples.get(mChunk, 0, numSamplesLeft);
					}
					mTrack.write(mChunk, 0, mChunk.length);
				}
			}
		};
		mPlayThread.start();
	}
	
	/**
	 * Pauses playback.
	 */
	public void pause() {
		if (isPlaying()) {
			mTrack.pause();
		}
	}
	
	/**
	 * Stops playback, and resets the player to the beginning
	 * of the range.
	 */
	public void stop() {
		if (isPlaying() || isPaused()) {
			mPlaying = false;
			mTrack.pause();
			mTrack.stop();
			if (mPlayThread != null) {
				try {
					mPlayThread.join();
				} catch (InterruptedException e) {
				}
				mPlayThread = null;
			}
			mTrack.flush();
		}
	}
	
	/** Should be called when done with object. */
	public void release() {
		stop();
		mTrack.release();
	}
	
	/** Seeks to a position (milliseconds) within the range start-end,
	 *  resuming playback if it was playing.
	 */
	public void seekTo(int posMs) {
		boolean wasPlaying = isPlaying();
		stop();
		mStartFrame = (int)(posMs * (mSampleRate / 1000.0));
		if (mStartFrame > mEndFrame)
			mStartFrame = mEndFrame;
		mTrack.setNotificationMarkerPosition(mEndFrame - 1 - mStartFrame);
		if (wasPlaying) {
			play();
		}
	}
	
	/** Returns the current playback position in milliseconds. */
	public int getPositionMs() {
		return (int)((mStartFrame + mTrack.getPlaybackHeadPosition()) *
				(1000.0 / mSampleRate));
	}
	
	private int mStartFrame;
	private int mEndFrame;
	private short[] mChunk;
	
	private ShortBuffer mSamples;
	private AudioTrack mTrack;
	private int mSampleRate;
	private int mChannels;
	private volatile boolean mPlaying;
	private Thread mPlayThread;
	private PlaybackListener mListener;
}
