package app.stream;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-ins for the audio devices that Robolectric lacks: an AAC encoder whose buffers hold one
 * microphone read and that passes the bytes through unencoded, and a microphone that delivers
 * silence at the rate a real one does. Robolectric clears both after each test, so install() is
 * called where each run starts.
 */
public final class StandInDevices {
    // 48 kHz, stereo, 16-bit.
    static final int MICROPHONE_BYTES_PER_SECOND = 192000;
    // AudioEncoder reads twice AudioRecord's minimum, which Robolectric gives as 24000 bytes at 48 kHz.
    static final int AUDIO_BUFFER_BYTES = 65536;

    private StandInDevices() {
    }

    public static void install() {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(AUDIO_BUFFER_BYTES, AUDIO_BUFFER_BYTES, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSourceProvider((AudioRecord record) -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // A read returns once the microphone has had time to record the bytes it gives.
                try {
                    Thread.sleep(sizeInBytes * 1000L / MICROPHONE_BYTES_PER_SECOND);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }
}
