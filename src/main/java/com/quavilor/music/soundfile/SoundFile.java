/*
 * Decodes the first audio track of a file into 16-bit PCM and writes a frame range of it as a WAV
 * file. create runs readFile, which feeds compressed samples from MediaExtractor into a MediaCodec
 * decoder. It collects the output in a growing little-endian byte buffer and then views that
 * buffer as shorts. The getters and writeWAVFile all read that decoded buffer. The rate and
 * channel count may be updated by the decoder's output format.
 */
package com.quavilor.music.soundfile;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Decodes a sound file into 16-bit PCM through MediaExtractor and MediaCodec, and writes a range
 * of its frames as a WAV file. A frame is one sample per channel.
 */
public class SoundFile {
    private int mSampleRate;
    private int mChannels;
    private int mNumFrames;
    /**
     * Interleaved samples. Its limit is the total sample count, which is frames times channels.
     */
    private ShortBuffer mDecodedSamples;

    /**
     * Throws IOException when the file cannot be read or holds no audio track.
     */
    public static SoundFile create(String fileName) throws IOException {
        // Nothing is shared between instances. Every call decodes the file again.
        SoundFile soundFile = new SoundFile();
        soundFile.readFile(new File(fileName));
        return soundFile;
    }

    private void readFile(File inputFile) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(inputFile.getPath());
        MediaFormat format = null;
        // Only the first track whose MIME type starts with "audio/" is decoded.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat trackFormat = extractor.getTrackFormat(i);
            if (trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                format = trackFormat;
                break;
            }
        }
        if (format == null) {
            extractor.release();
            throw new IOException("No audio track in " + inputFile);
        }
        // Taken from the track format first. An output format change below may overwrite them.
        mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();

        // the decoder writes PCM in the device's byte order, little endian on Android
        ByteBuffer pcm = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        while (true) {
            if (!inputDone) {
                // Waits up to 10 ms for a free input buffer. A negative index means none was free,
                // and the loop tries again.
                int inIndex = codec.dequeueInputBuffer(10000);
                if (inIndex >= 0) {
                    int size = extractor.readSampleData(codec.getInputBuffers()[inIndex], 0);
                    // A negative size means the track has ended, so an empty buffer with the
                    // end-of-stream flag is queued once.
                    if (size < 0) {
                        codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int outIndex = codec.dequeueOutputBuffer(info, 10000);
            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outFormat = codec.getOutputFormat();
                if (outFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                    mSampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                if (outFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                    mChannels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } else if (outIndex >= 0) {
                ByteBuffer out = codec.getOutputBuffers()[outIndex];
                // The limit is set before the position, so the new position never lies beyond the
                // old limit.
                out.limit(info.offset + info.size);
                out.position(info.offset);
                // Grows to double the capacity or to the exact need, whichever is larger. For
                // example, with 1 MiB capacity, position 1,040,000 and a 16,384-byte output, the
                // buffer grows to 2,097,152 bytes.
                if (pcm.remaining() < info.size) {
                    ByteBuffer bigger = ByteBuffer.allocate(Math.max(pcm.capacity() * 2,
                            pcm.position() + info.size)).order(ByteOrder.LITTLE_ENDIAN);
                    // flip limits the copy to the bytes written so far, starting at 0.
                    pcm.flip();
                    bigger.put(pcm);
                    pcm = bigger;
                }
                pcm.put(out);
                codec.releaseOutputBuffer(outIndex, false);
                // The loop ends only when the decoder marks its last output. Other negative status
                // codes simply loop again.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    break;
            }
        }
        codec.stop();
        codec.release();
        extractor.release();

        // After flip, the limit is the number of PCM bytes. asShortBuffer halves that count and
        // keeps the little-endian order.
        pcm.flip();
        mDecodedSamples = pcm.asShortBuffer();
        // For example, 10,584,000 bytes is 5,292,000 shorts, which over 2 channels gives 2,646,000
        // frames, or 60 s at 44100 Hz.
        mNumFrames = mDecodedSamples.limit() / mChannels;
    }

    /**
     * Interleaved samples; each call returns a read-only view with its own position.
     */
    public ShortBuffer getSamples() {
        // Callers can move the view's position freely without affecting other readers or
        // writeWAVFile.
        return mDecodedSamples.asReadOnlyBuffer();
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getChannels() {
        return mChannels;
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    /**
     * Writes numFrames frames from startFrame as a 16-bit PCM WAV file.
     */
    public void writeWAVFile(File outputFile, int startFrame, int numFrames) throws IOException {
        // Two bytes per sample. For example, 66150 stereo frames give 264,600 bytes.
        int dataSize = numFrames * mChannels * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // A 16-byte fmt chunk follows: format 1 (PCM), channels, rate, byte rate, block align and
        // bits per sample.
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) mChannels)
                .putInt(mSampleRate).putInt(mSampleRate * mChannels * 2)
                .putShort((short) (mChannels * 2)).putShort((short) 16);
        wav.put("data".getBytes()).putInt(dataSize);
        // A duplicate is used so the shared buffer's position and limit stay unchanged. The limit
        // is set before the position for the same reason as in readFile.
        ShortBuffer range = mDecodedSamples.duplicate();
        range.limit((startFrame + numFrames) * mChannels);
        range.position(startFrame * mChannels);
        // The short view starts at byte 44, just after the header, and uses the buffer's
        // little-endian order.
        wav.asShortBuffer().put(range);
        FileOutputStream out = new FileOutputStream(outputFile);
        // The backing array holds the header and the data together, so one write covers the whole
        // file.
        out.write(wav.array());
        out.close();
    }
}
