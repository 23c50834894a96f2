/*
 * Owns the capture-to-network pipeline as process-wide static state reached through INSTANCE.
 * start() claims the streaming flag, resets the shared timing and config fields, and builds a
 * 1280x720 video encoder whose input surface is fed by a YUV renderer. It then starts a 48 kHz
 * stereo AudioEncoder and opens the native stream on its own thread. Encoded output comes back
 * through onVideoFrame and onAudioFrame on the encoders' threads, which rebase each PTS on
 * streamStartUs, convert H.264 to Annex-B and push to NativeSrtBridge while streaming is true.
 * stop() clears the flag and releases everything in order; runStream calls it on failure.
 */
package app.stream;

import android.media.MediaCodec;
import android.util.Log;
import android.view.Surface;

import com.hodielive.app.broadcaster.NativeSrtBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;

/**
 * Every field is static, so the static encoder callbacks and the INSTANCE methods share one stream
 * at a time.
 */
public final class StreamManager {

    public static VideoEncoder videoEncoder;
    public static Surface surface;
    public static AudioEncoder audioEncoder;
    public static YuvFrameRenderer frameRenderer;
    /**
     * Annex-B SPS/PPS from the latest video config buffer; configSent is cleared whenever it
     * changes so it goes out ahead of the next frame.
     */
    public static volatile byte[] codecConfig;
    public static volatile boolean configSent;
    /**
     * Copy of the audio encoder's config buffer, reset to null on each start().
     */
    public static volatile byte[] audioConfig;
    public static final StreamManager INSTANCE = new StreamManager();
    /**
     * Gate for start() and stop(): each uses compareAndSet, so only one start succeeds until a
     * stop flips it back, and only one stop tears down.
     */
    public static final AtomicBoolean streaming = new AtomicBoolean(false);
    /**
     * Microsecond base from System.nanoTime()/1000 that is subtracted from every frame PTS; the
     * two first-PTS fields use -1 to mean no frame seen yet and only feed logging.
     */
    public static volatile long streamStartUs = -1;
    public static volatile long firstVideoPtsUs = -1;
    public static volatile long firstAudioPtsUs = -1;

    /**
     * Reads an AVCDecoderConfigurationRecord and re-emits each SPS then PPS behind a 00 00 00 01
     * start code. Example: 01 64 00 1F FF E1 00 04 [4-byte SPS] 01 00 02 [2-byte PPS] gives 1 SPS
     * and 1 PPS, 14 output bytes. It returns null for empty input, and returns the input unchanged
     * if it already starts with a start code or is not version 1.
     */
    public final byte[] avccToAnnexB(byte[] avcc) {
        try {
            // A null result makes onVideoFrame log a failure and keep the previous codecConfig.
            if (avcc.length == 0) return null;
            // Check if already Annex-B (starts with 0x000000 01)
            if (hasStartCode(avcc, 0)) return avcc;

            // Parse AVCC AVCDecoderConfigurationRecord
            if (avcc.length < 7 || avcc[0] != 0x01) { // configurationVersion
                Log.w("SrtStreamerManager", "Config buffer does not look like AVCC; size=" + avcc.length);
                return avcc; // Return as is, might be something else
            }

            int offset = 5; // skip to numOfSequenceParameterSets at index 5
            if (offset >= avcc.length) return null;
            
            // Only the low 5 bits hold the SPS count; the top 3 are reserved, so 0xE1 means 1.
            int numSps = avcc[offset] & 0x1F; offset++;
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // SPS Parsing
            for (int i = 0; i < numSps; i++) {
                // Truncated entries stop the loop; units already copied are kept.
                if (offset + 2 > avcc.length) break;
                int spsLen = ((avcc[offset] & 0xFF) << 8) | (avcc[offset + 1] & 0xFF); offset += 2;
                if (offset + spsLen > avcc.length) break;
                out.write(new byte[]{0x00,0x00,0x00,0x01});
                out.write(avcc, offset, spsLen); offset += spsLen;
            }

            // A record that ends after its SPS list yields the SPS units alone.
            if (offset >= avcc.length) return out.toByteArray();
            int numPps = avcc[offset] & 0xFF; offset++;

            // PPS Parsing
            for (int i = 0; i < numPps; i++) {
                if (offset + 2 > avcc.length) break;
                int ppsLen = ((avcc[offset] & 0xFF) << 8) | (avcc[offset + 1] & 0xFF); offset += 2;
                if (offset + ppsLen > avcc.length) break;
                out.write(new byte[]{0x00,0x00,0x00,0x01});
                out.write(avcc, offset, ppsLen); offset += ppsLen;
            }
            return out.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream.write(byte[]) is inherited from OutputStream and declares
            // IOException, so it is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Replaces each 4-byte big-endian length prefix with a 00 00 00 01 start code, keeping the
     * size the same: 00 00 00 05 + 5 bytes becomes 00 00 00 01 + those 5 bytes. A buffer whose
     * first length is exactly 1 has the start-code bytes and is returned as is.
     */
    public final byte[] lengthPrefixedToAnnexB(byte[] data) throws IOException {
        if (data.length == 0) return data;

        // If already Annex-B, return as is
        if (hasStartCode(data, 0)) return data;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int pos = 0;
        int len = data.length;

        // AVCC uses 4-byte length prefix (can be 1, 2, or 4 bytes, we assume 4)
        while (pos + 4 <= len) {
            // A top byte of 0x80 or more makes nalLen negative, which the check below rejects.
            int nalLen = ((data[pos] & 0xFF) << 24) 
                    | ((data[pos + 1] & 0xFF) << 16) 
                    | ((data[pos + 2] & 0xFF) << 8) 
                    | (data[pos + 3] & 0xFF);
            pos += 4;

            // Parsing stops at the first zero, negative or overrunning length, and any bytes after
            // it are dropped.
            if (nalLen <= 0 || pos + nalLen > len) {
                // Invalid length, break
                break;
            }

            // Write Annex-B start code
            output.write(new byte[]{0, 0, 0, 1});
            output.write(data, pos, nalLen);
            pos += nalLen;
        }

        byte[] result = output.toByteArray();
        // If not even the first unit parsed, the caller gets the original bytes back.
        return result.length > 0 ? result : data; // fallback to original if parsing failed
    }

    /**
     * Matches only the 4-byte start code, and returns false when fewer than 4 bytes remain after
     * offset.
     */
    public final boolean hasStartCode(byte[] data, int offset) {
        if (data.length - offset < 4) return false;
        return (data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 0 && data[offset + 3] == 1);
    }

    /**
     * Push a YUV420 frame from Flutter to the frame renderer for native encoding.
     */
    public final void pushYuvFrame(byte[] yPlane, byte[] uPlane, 
                                   byte[] vPlane, int width, int height, 
                                   int yRowStride, int uvRowStride, int uvPixelStride, int vPixelStride) {
        // Reads the static once, so a concurrent stop() nulling it cannot cause a null dereference
        // between check and call.
        YuvFrameRenderer renderer = frameRenderer;
        if (renderer != null) {
            renderer.render(yPlane, uPlane, vPlane, yRowStride, uvRowStride, uvPixelStride, vPixelStride);
        }
    }

    public final void start(String host, int port, String streamId, int videoBitrateKbps, int audioBitrateKbps, String passphrase, String protocol, Function2 onStatus) {
        // A second start while streaming returns without invoking onStatus.
        if (!streaming.compareAndSet(false, true)) {
            Log.w("SrtStreamerManager", "Already streaming");
            return;
        }

        // Reset before any encoder starts, so a config buffer delivered by the new encoder is not
        // wiped afterwards.
        codecConfig = null;
        configSent = false;
        streamStartUs = System.nanoTime() / 1000; // Microseconds
        Log.d("SrtStreamerManager", "Stream start time (common base PTS): " + streamStartUs);
        firstVideoPtsUs = -1;
        firstAudioPtsUs = -1;
        audioConfig = null;
        // "connecting" is reported on the caller's thread; "streaming" and "error" come later from
        // the runStream thread.
        onStatus.invoke("connecting", null);

        try {
            int width = 1280;
            int height = 720;
            Log.d("SrtStreamerManager", "Encoder config: dimensions=" + width + "x" + height);

            // Initialize video encoder
            videoEncoder = new VideoEncoder(width, height, videoBitrateKbps * 1000, 30, 1, 0);
            surface = videoEncoder.getInputSurface();  // Get the surface for YUV renderer
            // Adapts the boxed Function3 arguments to the static callback, which runs on the video
            // encoder's output path.
            videoEncoder.start((data, ptsUs, flags) -> onVideoFrame((byte[]) data, (Long) ptsUs, (Integer) flags));
            
            // Create YUV frame renderer to receive frames from Flutter
            Surface inputSurface = surface;
            if (inputSurface != null) {
                Log.d("SrtStreamerManager", "Creating YUV frame renderer for Flutter camera frames");
                frameRenderer = new YuvFrameRenderer(inputSurface, width, height);
            }
        } catch (Exception e) {
            // A video failure is only logged: audio and the network stream still start and
            // streaming stays true.
            Log.e("SrtStreamerManager", "Error initializing video encoder", e);
        }

        // Initialize audio encoder (48kHz, stereo, at the requested bitrate)
        try {
            // Bitrate arrives in kbps, so 128 becomes 128000 bits/s.
            AudioEncoder ae = new AudioEncoder(48000, 2, audioBitrateKbps * 1000);
            audioEncoder = ae;
            // AudioEncoder.start() logs and returns without throwing when the recorder cannot be
            // created, so a missing microphone leaves audio silent rather than reaching this
            // catch.
            ae.start((data, ptsUs, flags) -> onAudioFrame((byte[]) data, (Long) ptsUs, (Integer) flags));
        } catch (Exception e) {
            Log.e("SrtStreamerManager", "Error initializing audio encoder", e);
        }

        // The native connect runs off the caller's thread so start() returns at once.
        new Thread(() -> {
            runStream(protocol, host, port, streamId, passphrase, videoBitrateKbps, onStatus);
        }).start();
    }

    /**
     * Config buffers only replace codecConfig; other buffers are rebased, converted to Annex-B and
     * pushed, preceded by the config when needed.
     */
    public static final Unit onVideoFrame(byte[] data, long ptsUs, int flags) {
        boolean isConfig = (flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        boolean isKeyFrame = (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        if (isConfig) {
            byte[] annex = INSTANCE.avccToAnnexB(data);
            if (annex != null) {
                codecConfig = annex;
                configSent = false;
                String hex = CollectionsKt.joinToString(ArraysKt.take(annex, 32), " ", "", "", -1, "...", b -> videoConfigByteHex(b));
                Log.d("SrtStreamerManager", "Received codec config (converted to Annex-B), size=" + annex.length);
                Log.d("SrtStreamerManager", "SPS/PPS hex (first 32 bytes): " + hex);
                // After the 4-byte start code and the NAL header byte, annex[5] is profile_idc and
                // annex[7] level_idc of the first SPS; level 31 means 3.1.
                if (annex.length >= 8) {
                    int profile = annex[5] & 0xFF;
                    int level = annex[7] & 0xFF;
                    Log.d("SrtStreamerManager", "Detected H.264 Profile: " + profile + " (66=Baseline, 77=Main, 100=High), Level: " + level);
                }
            } else {
                Log.w("SrtStreamerManager", "Received codec config but failed to parse/convert");
            }
        } else {
            // Apply common base PTS (subtract stream start time)
            // Update first video PTS for debugging
            if (firstVideoPtsUs == -1) {
                firstVideoPtsUs = ptsUs;
                Log.d("SrtStreamerManager", "First video frame PTS: " + ptsUs + ", delay from stream start: " + (ptsUs - streamStartUs) + " µs");
            }
            
            // With streamStartUs 5000000 and ptsUs 5033333, the pushed PTS is 33333.
            long adjustedPts = ptsUs - streamStartUs;

            // Debug: log every frame
            Log.d("SrtStreamerManager", "Encoded frame: size=" + data.length + ", ptsUs=" + ptsUs + ", adjustedPts=" + adjustedPts + ", flags=" + flags + ", isKeyFrame=" + isKeyFrame);

            try {
                // Check if still streaming before pushing
                if (!streaming.get()) {
                    // Frames arriving after stop() are dropped here instead of going to a closed
                    // native stream.
                    return Unit.INSTANCE;
                }
                
                byte[] payload = INSTANCE.lengthPrefixedToAnnexB(data);

                // Send config if not sent yet and again on every keyframe
                byte[] cfg = codecConfig;
                // The config goes ahead of the first frame and every keyframe, so a decoder
                // starting at any keyframe has SPS/PPS just before it.
                if (cfg != null && (!configSent || isKeyFrame)) {
                    Log.d("SrtStreamerManager", "Sending codec config (first=" + (!configSent) + ", keyframe=" + isKeyFrame + "), cfgSize=" + cfg.length + ", frameSize=" + payload.length);
                    // The config is its own push with the frame's PTS.
                    NativeSrtBridge.INSTANCE.pushH264Frame(cfg, cfg.length, adjustedPts);
                    configSent = true;
                } else if (isKeyFrame && cfg == null) {
                    Log.w("SrtStreamerManager", "Keyframe but no codec config available");
                }

                // Push video frame
                NativeSrtBridge.INSTANCE.pushH264Frame(payload, payload.length, adjustedPts);
            } catch (Exception e) {
                // Errors are logged and swallowed, so the encoder thread that delivered the frame
                // keeps running.
                Log.e("SrtStreamerManager", "Error in pushH264Frame", e);
            }
        }
        return Unit.INSTANCE;
    }

    public static final CharSequence videoConfigByteHex(byte b) {
        // Negative bytes print as their unsigned value, so (byte) -1 becomes FF.
        return String.format("%02X", b);
    }

    /**
     * Called from AudioEncoder.drainOutput; input PTS there come from System.nanoTime()/1000, the
     * same clock as streamStartUs.
     */
    public static final Unit onAudioFrame(byte[] data, long ptsUs, int flags) {
        boolean isConfig = (flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        if (isConfig) {
            // Audio config (AudioSpecificConfig)
            audioConfig = Arrays.copyOf(data, data.length);
            String hex = CollectionsKt.joinToString(ArraysKt.take(data, 4), " ", "", "", -1, "...", b -> audioConfigByteHex(b));
            Log.d("SrtStreamerManager", "Received audio codec config (AudioSpecificConfig), size=" + data.length + ", bytes: " + hex);
        } else {
            // Audio frame already in LATM format from encoder
            // Subtract stream start time from PTS and send directly
            if (firstAudioPtsUs == -1) {
                firstAudioPtsUs = ptsUs;
                Log.d("SrtStreamerManager", "First audio frame PTS: " + ptsUs + ", delay from stream start: " + (ptsUs - streamStartUs) + " µs, size: " + data.length);
            }

            long adjustedPts = ptsUs - streamStartUs;

            try {
                // Check if still streaming before pushing
                if (!streaming.get()) {
                    return Unit.INSTANCE;
                }
                Log.d("SrtStreamerManager", "Sending LATM frame directly, size=" + data.length + ", pts=" + adjustedPts);
                // The encoder's bytes are pushed without any added framing.
                NativeSrtBridge.INSTANCE.pushLatmFrame(data, data.length, adjustedPts);
            } catch (Exception e) {
                Log.e("SrtStreamerManager", "Error processing audio frame", e);
            }
        }
        return Unit.INSTANCE;
    }

    public static final CharSequence audioConfigByteHex(byte b) {
        return String.format("%02X", b);
    }

    /**
     * On failure, the stream is torn down as stop() does, without reporting idle, so the encoders
     * are released, later frames are not pushed and start() can be accepted again.
     */
    public static final void runStream(String protocol,
            String host,
            int port,
            String streamId,
            String passphrase,
            int bitrateKbps,
            Function2 onStatus) {
        try {
            Log.d("SrtStreamerManager", "Starting native stream (" + protocol + ") to " + host + ":" + port + " id=" + streamId
                    + ", passphrase=" + (passphrase != null ? "***provided***" : "(none)"));
            // Blocks this thread until the native side connects or fails.
            boolean ok = NativeSrtBridge.INSTANCE.startStream(host, port, streamId, bitrateKbps, passphrase, protocol);
            if (!ok) {
                // If stop() already ran, this call finds streaming false and does nothing, but
                // "error" is still reported.
                INSTANCE.stop((status, message) -> Unit.INSTANCE);
                onStatus.invoke("error", "native startStream returned false");
                return;
            }
            // stop() may have run while startStream was connecting; the stream opened since then
            // is closed here and streaming is not reported.
            if (!streaming.get()) {
                NativeSrtBridge.INSTANCE.stopStream();
                return;
            }
            onStatus.invoke("streaming", null);
            
            Log.d("SrtStreamerManager", "Stream thread setup complete (no busy-wait needed)");
        } catch (Exception e) {
            Log.e("SrtStreamerManager", "Error starting stream", e);
            INSTANCE.stop((status, message) -> Unit.INSTANCE);
            // The message may be null for exceptions that carry none.
            onStatus.invoke("error", e.getMessage());
        }
    }

    /**
     * Teardown order: the native stream closes first so no more pushes go out, then the renderer
     * stops drawing into the encoder surface before the video encoder stops, then audio.
     */
    public final void stop(Function2 onStatus) {
        if (!streaming.compareAndSet(true, false)) {
            return;
        }
        Log.d("SrtStreamerManager", "Stopping stream (manager)");

        try {
            NativeSrtBridge.INSTANCE.stopStream();
        } catch (Exception e) {
            Log.e("SrtStreamerManager", "Error calling native stopStream", e);
        }

        // Stop YUV frame renderer
        try {
            YuvFrameRenderer renderer = frameRenderer;
            if (renderer != null) {
                renderer.release();
            }
        } catch (Exception e) {
            Log.e("SrtStreamerManager", "Error releasing frame renderer", e);
        } finally {
            // Cleared even if release throws, so later pushYuvFrame calls do nothing.
            frameRenderer = null;
        }

        // Stop video encoder
        try {
            VideoEncoder ve = videoEncoder;
            if (ve != null) {
                ve.stop();
            }
        } catch (Exception e) {
            Log.e("SrtStreamerManager", "Error stopping video encoder", e);
        } finally {
            videoEncoder = null;
            surface = null;
        }

        // Stop audio encoder
        try {
            AudioEncoder ae = audioEncoder;
            if (ae != null) {
                ae.stop();
            }
        } catch (Exception e) {
            Log.e("SrtStreamerManager", "Error stopping audio encoder", e);
        } finally {
            audioEncoder = null;
        }

        // Only the video config is cleared here; the audio config and PTS fields are reset by the
        // next start().
        codecConfig = null;
        configSent = false;
        // Called from runStream with a no-op callback, so a failed stream reports "error" without
        // "idle".
        onStatus.invoke("idle", null);
    }
}
