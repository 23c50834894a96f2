package app.stream;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host app's part: starts a stream, pushes two seconds of camera frames and stops.
 * Run it with mvn -q test -Dtest=StreamExample -Dstream.port=9000 (also stream.host, stream.id).
 */
@RunWith(RobolectricTestRunner.class)
public class StreamExample {
    @Test
    public void stream() throws InterruptedException {
        ShadowLog.stream = System.out;
        StandInDevices.install();
        String host = System.getProperty("stream.host", "127.0.0.1");
        int port = Integer.getInteger("stream.port", 9000);
        String streamId = System.getProperty("stream.id", "example");
        Function2 onStatus = (status, message) -> {
            System.out.println("status: " + status + (message != null ? " (" + message + ")" : ""));
            return Unit.INSTANCE;
        };

        StreamManager.INSTANCE.start(host, port, streamId, 2500, 128, null, "srt", onStatus);
        int width = 1280;
        int height = 720;
        byte[] y = new byte[width * height];
        byte[] u = new byte[width * height / 4];
        byte[] v = new byte[width * height / 4];
        Arrays.fill(u, (byte) 128);
        Arrays.fill(v, (byte) 128);
        // 60 frames at 30 fps, a grey that brightens frame by frame.
        for (int frame = 0; frame < 60; frame++) {
            Arrays.fill(y, (byte) (16 + frame * 3));
            StreamManager.INSTANCE.pushYuvFrame(y, u, v, width, height, width, width / 2, 1, 1);
            Thread.sleep(33);
        }
        StreamManager.INSTANCE.stop(onStatus);
    }
}
