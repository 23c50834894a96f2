package app.stream;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Audio encoder that captures PCM from microphone and encodes to AAC-LATM.
 */
public final class AudioEncoder {

    public static final Companion Companion = new Companion(null);
    public AudioRecord recorder;
    /**
     * Volatile because stop() and the output thread write it while both worker threads read it as
     * their loop condition.
     */
    public volatile boolean running;
    public final int sampleRate;
    public final int channelCount;
    public final int bitrate;
    public final MediaCodec codec;

    /**
     * @param sampleRate Sample rate in Hz (e.g., 48000)
     * @param channelCount Number of channels (1=mono, 2=stereo)
     * @param bitrate Target bitrate in bits/second (e.g., 128000 for 128kbps)
     */
    public AudioEncoder(int sampleRate, int channelCount, int bitrate) throws IOException {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitrate = bitrate;
        // createEncoderByType throws IOException when no AAC encoder can be created, and that
        // propagates out of this constructor.
        this.codec = MediaCodec.createEncoderByType("audio/mp4a-latm");

        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
        format.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger("bitrate", bitrate);
        // feedInput copies each whole read into one input buffer, so the read size chosen in
        // start() has to fit in the buffer the codec hands out.
        format.setInteger("max-input-size", 16384);
        try {
            // Try to set output format to ADTS (Audio Data Transport Stream)
            format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
            Log.d("AudioEncoder", "Requested ADTS output format from encoder");
        } catch (Exception e) {
            // If ADTS is not supported, we'll handle LATM
            Log.w("AudioEncoder", "KEY_IS_ADTS not supported, will use LATM format");
        }
        // There is no surface or crypto because PCM arrives through input buffers.
        this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        
        // Check output format after configuration
        try {
            // This format is read before start() only so it can be logged. A failure here does not
            // stop construction.
            MediaFormat outputFormat = this.codec.getOutputFormat();
            Log.d("AudioEncoder", "Encoder output format: " + outputFormat);
        } catch (Exception e) {
            Log.w("AudioEncoder", "Could not get output format before start");
        }
    }

    /** Reads PCM from the recorder and queues it into the encoder until stopped. */
    public static final void feedInput(int bufferSize, AudioEncoder encoder) {
        byte[] buffer = new byte[bufferSize];
        while (encoder.running) {
            AudioRecord audioRecord = encoder.recorder;
            int read = audioRecord != null ? audioRecord.read(buffer, 0, bufferSize) : -1;
            if (read <= 0) {
                if (read < 0) {
                    Log.w("AudioEncoder", "AudioRecord read error: " + read);
                }
                continue;
            }
            int inputIndex;
            try {
                // The 10 ms timeout (10000 µs) bounds how long the loop waits before it rechecks
                // running when no input buffer is free.
                inputIndex = encoder.codec.dequeueInputBuffer(10000L);
            } catch (IllegalStateException e) {
                Log.w("AudioEncoder", "dequeueInputBuffer after codec stopped", e);
                break;
            }
            if (inputIndex < 0) {
                continue;
            }
            try {
                // stop() can stop the codec after the dequeue, and its buffers are then no longer
                // accessible.
                ByteBuffer inputBuffer = encoder.codec.getInputBuffer(inputIndex);
                if (inputBuffer == null) {
                    continue;
                }
                ((Buffer) inputBuffer).clear();
                inputBuffer.put(buffer, 0, read);
            } catch (IllegalStateException e) {
                Log.w("AudioEncoder", "getInputBuffer after codec stopped", e);
                break;
            }
            // The timestamp is taken at queue time on the same monotonic microsecond clock that
            // StreamManager uses for streamStartUs, so subtracting the two gives time since stream
            // start.
            long ptsUs = System.nanoTime() / 1000;
            try {
                // Flags are always 0 and no end-of-stream buffer is ever queued. Both loops end
                // only through running or a codec exception.
                encoder.codec.queueInputBuffer(inputIndex, 0, read, ptsUs, 0);
            } catch (IllegalStateException e) {
                Log.w("AudioEncoder", "queueInputBuffer after codec stopped", e);
                break;
            }
        }
        Log.d("AudioEncoder", "Audio input thread ended");
    }

    /** Pulls encoded AAC from the encoder and hands each frame to the callback until stopped. */
    public static final void drainOutput(AudioEncoder encoder, Function3 onFrame) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (encoder.running) {
            int outputIndex;
            try {
                outputIndex = encoder.codec.dequeueOutputBuffer(info, 10000L);
            } catch (IllegalStateException e) {
                Log.w("AudioEncoder", "dequeueOutputBuffer after codec stopped", e);
                break;
            } catch (Exception e) {
                Log.e("AudioEncoder", "Error in dequeueOutputBuffer", e);
                break;
            }
            try {
                // stop() can stop the codec after the dequeue, and its buffers and format can then
                // no longer be read.
                if (outputIndex < 0) {
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat outputFormat = encoder.codec.getOutputFormat();
                        Log.d("AudioEncoder", "Audio encoder output format changed: " + outputFormat);
                    }
                    continue;
                }
                ByteBuffer outputBuffer = encoder.codec.getOutputBuffer(outputIndex);
                if (outputBuffer != null) {
                    int size = info.size;
                    if (size > 0) {
                        // The bytes are copied out because the buffer goes back to the codec
                        // at release. Position and limit restrict the read to the valid range:
                        // offset 0 with size 371 copies bytes 0 to 370.
                        byte[] data = new byte[size];
                        ((Buffer) outputBuffer).position(info.offset);
                        ((Buffer) outputBuffer).limit(info.offset + info.size);
                        outputBuffer.get(data);
                        long presentationTimeUs = info.presentationTimeUs;
                        // Flags are passed through unchanged. StreamManager treats bit 2 (codec
                        // config) separately from frame data.
                        int flags = info.flags;
                        try {
                            onFrame.invoke(data, presentationTimeUs, flags);
                        } catch (Exception e) {
                            Log.e("AudioEncoder", "Error in onFrame callback", e);
                        }
                    }
                }
            } catch (IllegalStateException e) {
                Log.w("AudioEncoder", "Output read after codec stopped", e);
                break;
            }
            try {
                encoder.codec.releaseOutputBuffer(outputIndex, false);
            } catch (IllegalStateException e) {
                Log.w("AudioEncoder", "releaseOutputBuffer after codec stopped", e);
                break;
            }
        }
        Log.d("AudioEncoder", "Audio output thread ended");
        // Clearing running here also ends feedInput after the output side stops for any reason.
        encoder.running = false;
    }

    /**
     * Starts audio capture and encoding.
     * @param onFrame Callback for each encoded AAC data
     */
    public final void start(Function3 onFrame) {
        // Create AudioRecord for microphone capture
        int channelConfig = this.channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        // One channel is recorded as mono and any other count as stereo. The read size is twice the
        // minimum: if the minimum were 3840 bytes, each read would be 7680 bytes, which is 40 ms
        // at 48 kHz, stereo, 16-bit (192000 bytes/s).
        int bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 2;

        try {
            this.recorder = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    this.sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize
            );

            // An AudioRecord can be constructed without throwing and still be unusable, so its
            // state is checked. Every early return leaves the codec configured but not started,
            // running false, and no threads.
            if (this.recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e("AudioEncoder", "AudioRecord initialization failed");
                return;
            }
        } catch (SecurityException e) {
            Log.e("AudioEncoder", "No RECORD_AUDIO permission", e);
            return;
        } catch (Exception e) {
            Log.e("AudioEncoder", "Error creating AudioRecord", e);
            return;
        }

        this.codec.start();
        AudioRecord audioRecord = this.recorder;
        if (audioRecord != null) {
            audioRecord.startRecording();
        }
        // running must be true before the threads start, because both loops test it first and
        // would exit at once otherwise.
        this.running = true;

        // Input thread: feed PCM to encoder
        new Thread(() -> {
            feedInput(bufferSize, this);
        }).start();

        // Output thread: pull encoded AAC from encoder
        new Thread(() -> {
            drainOutput(this, onFrame);
        }).start();
    }

    /**
     * running is cleared first so the loops stop making new codec calls. Calls already in flight
     * can still hit the stopped codec, which is why the loops catch IllegalStateException. Each
     * step has its own try so that one failure does not skip the later releases. The codec is
     * final and released here, so an instance cannot be started again.
     */
    public final void stop() {
        this.running = false;

        try {
            AudioRecord audioRecord = this.recorder;
            if (audioRecord != null) {
                audioRecord.stop();
            }
        } catch (IllegalStateException e) {
            Log.w("AudioEncoder", "AudioRecord already stopped", e);
        } catch (Exception e) {
            Log.e("AudioEncoder", "Error stopping AudioRecord", e);
        }

        try {
            AudioRecord audioRecord = this.recorder;
            if (audioRecord != null) {
                audioRecord.release();
            }
            this.recorder = null;
        } catch (Exception e) {
            Log.e("AudioEncoder", "Error releasing AudioRecord", e);
        }

        try {
            this.codec.stop();
        } catch (IllegalStateException e) {
            Log.w("AudioEncoder", "Codec already stopped", e);
        } catch (Exception e) {
            Log.e("AudioEncoder", "Error stopping codec", e);
        }

        try {
            this.codec.release();
        } catch (IllegalStateException e) {
            Log.w("AudioEncoder", "Codec already released", e);
        } catch (Exception e) {
            Log.e("AudioEncoder", "Error releasing codec", e);
        }
    }

    /**
     * The marker argument is ignored. Both constructors produce the same empty object.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
