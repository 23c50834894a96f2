/*
 * Runs StreamManager end to end against a loopback ServerSocket that accepts the TCP connection
 * NativeSrtBridge opens, so the test reads exactly the bytes that were sent. Every status reaches
 * onStatus and is appended to statuses, which the tests compare as whole ordered lists. Before
 * each test the devices are installed and a server opens on a free port; after each test the
 * stream is stopped and the server closed. The tests cover the full lifecycle, a refused
 * connection, a stop during the connect, the order of video bytes, and rendering after stop.
 */
package app.stream;

import static app.stream.AnnexBTest.PPS;
import static app.stream.AnnexBTest.SPS;
import static app.stream.AnnexBTest.START;
import static app.stream.AnnexBTest.concat;
import static app.stream.AnnexBTest.filled;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import com.hodielive.app.broadcaster.NativeSrtBridge;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class StreamManagerTest {
    /**
     * onStatus joins status and message with ": ", so this is the entry recorded when the connect
     * fails.
     */
    static final String ERROR = "error: native startStream returned false";
    final InetAddress loopback = InetAddress.getLoopbackAddress();
    /**
     * Entries are added on whichever thread calls onStatus, the stopper thread in one test, while
     * the test thread polls the list.
     */
    final List<String> statuses = new CopyOnWriteArrayList<>();
    final Function2 onStatus = (status, message) -> {
        // A status without a message is recorded as is, otherwise as "status: message".
        statuses.add(message == null ? (String) status : status + ": " + message);
        return Unit.INSTANCE;
    };
    ServerSocket server;

    @Before
    public void setUp() throws IOException {
        StandInDevices.install();
        // Port 0 takes any free port, with a backlog of one, bound to loopback only.
        server = new ServerSocket(0, 1, loopback);
        // accept gives up after 10 s, so a stream that never connects fails the test instead of
        // hanging it.
        server.setSoTimeout(10000);
    }

    @After
    public void tearDown() throws IOException {
        // Stops whatever a test left running so that the next test starts idle; this callback
        // drops its statuses.
        StreamManager.INSTANCE.stop((status, message) -> Unit.INSTANCE);
        server.close();
    }

    void start(int port) {
        StreamManager.INSTANCE.start(loopback.getHostAddress(), port, "test", 1000, 128, null, "srt", onStatus);
    }

    void awaitStatus(String status) throws InterruptedException {
        // Polls every 10 ms for up to 10 s; on failure the message lists the statuses seen so far.
        long deadline = System.currentTimeMillis() + 10000;
        while (!statuses.contains(status)) {
            assertTrue("no " + status + " in " + statuses, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    Socket startAndAccept() throws Exception {
        start(server.getLocalPort());
        // Waits for the connection first, then for the "streaming" status.
        Socket peer = server.accept();
        peer.setSoTimeout(10000);
        awaitStatus("streaming");
        return peer;
    }

    void pushGreyFrame(int luma) {
        // Luma takes the given value and both chroma planes the neutral 128; chroma is 640 by 360,
        // a quarter of the 1280 by 720 luma.
        byte[] y = filled(1280 * 720, luma);
        byte[] chroma = filled(640 * 360, 128);
        StreamManager.INSTANCE.pushYuvFrame(y, chroma, chroma, 1280, 720, 1280, 640, 1, 1);
    }

    @Test
    public void streamsTheMicrophoneFromStartToStop() throws Exception {
        try (Socket peer = startAndAccept()) {
            InputStream in = peer.getInputStream();
            // At least some bytes arrive while streaming.
            assertTrue(in.read(new byte[4096]) > 0);

            AudioEncoder encoder = StreamManager.audioEncoder;
            start(server.getLocalPort());
            // A second start while streaming keeps the same audio encoder and, as the final list
            // shows, reports nothing.
            assertSame(encoder, StreamManager.audioEncoder);

            StreamManager.INSTANCE.stop(onStatus);
            // Reads until -1, meaning the connection was closed.
            while (in.read(new byte[65536]) >= 0) {
                // What was sent before stop; the bridge then closes the connection.
            }
            // A second stop adds no status, so the list ends with a single "idle".
            StreamManager.INSTANCE.stop(onStatus);
            assertEquals(Arrays.asList("connecting", "streaming", "idle"), statuses);
        }
    }

    @Test
    public void refusedConnectionReportsErrorAndAllowsAnotherStart() throws Exception {
        int closedPort;
        // Opening and closing a server yields a port that nothing listens on, so the connect is
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, loopback)) {
            closedPort = closed.getLocalPort();
        }
        start(closedPort);
        awaitStatus(ERROR);
        // A failed connect leaves the audio encoder, video encoder and renderer all null.
        assertNull(StreamManager.audioEncoder);
        assertNull(StreamManager.videoEncoder);
        assertNull(StreamManager.frameRenderer);
        try (Socket peer = startAndAccept()) {
            // The second start reports "connecting" again and then streams.
            assertEquals(Arrays.asList("connecting", ERROR, "connecting", "streaming"), statuses);
        }
    }

    @Test
    public void stopWhileConnectingClosesTheStreamAndReportsNoStreaming() throws Exception {
        // stop runs on its own thread because the test thread holds the bridge's lock below.
        Thread stopper = new Thread(() -> StreamManager.INSTANCE.stop(onStatus));
        // Holding the bridge's lock keeps startStream from connecting until stop() has begun.
        synchronized (NativeSrtBridge.INSTANCE) {
            start(server.getLocalPort());
            stopper.start();
            // The loop exits once streaming reads false, after stop() has begun; leaving the block
            // then lets startStream connect.
            while (StreamManager.streaming.get()) {
                Thread.sleep(1);
            }
        }
        stopper.join();
        // The connection still arrives because startStream was already waiting on the lock; the
        // stream is then closed, so the read loop ends.
        try (Socket peer = server.accept()) {
            peer.setSoTimeout(10000);
            while (peer.getInputStream().read(new byte[65536]) >= 0) {
                // Whatever was pushed before the stream was closed.
            }
        }
        // Neither "streaming" nor an error is reported, only "idle" after "connecting".
        assertEquals(Arrays.asList("connecting", "idle"), statuses);
    }

    static void queue(MediaCodec codec, byte[] data, int flags) {
        // Waits up to 1,000,000 µs, one second, for an input buffer, then queues the data with
        // presentation time 0.
        int index = codec.dequeueInputBuffer(1000000);
        codec.getInputBuffer(index).put(data);
        codec.queueInputBuffer(index, 0, data.length, 0, flags);
    }

    static byte[] lengthPrefixed(byte[] nal) {
        // Only the last of the four prefix bytes carries the length, which holds for units up to
        // 255 bytes.
        return concat(new byte[]{0, 0, 0, (byte) nal.length}, nal);
    }

    @Test
    public void videoGoesOutInAnnexBWithConfigBeforeFirstFrameAndKeyframes() throws Exception {
        // A microphone that records nothing, so that only video reaches the listener.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        });
        try (Socket peer = startAndAccept()) {
            MediaCodec codec = StreamManager.videoEncoder.codec;
            byte[] first = {0x41, 1, 2};
            byte[] second = {0x41, 3};
            byte[] key = {0x65, 4, 5};
            // The configuration record goes in first, flagged as codec config.
            queue(codec, AnnexBTest.avcc(), MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            queue(codec, lengthPrefixed(first), 0);
            queue(codec, lengthPrefixed(second), 0);
            queue(codec, lengthPrefixed(key), MediaCodec.BUFFER_FLAG_KEY_FRAME);

            byte[] config = concat(START, SPS, START, PPS);
            // The start-coded configuration is written before the first frame and again before the
            // keyframe, but not before the second frame.
            byte[] expected = concat(config, START, first, START, second, config, START, key);
            assertArrayEquals(expected, peer.getInputStream().readNBytes(expected.length));
        }
    }

    @Test
    public void pushedFramesAreRenderedOnlyWhileStreaming() throws Exception {
        try (Socket peer = startAndAccept()) {
            // Kept so that its pixels can still be checked after stop clears frameRenderer.
            YuvFrameRenderer renderer = StreamManager.frameRenderer;
            pushGreyFrame(235);
            // Luma 235 with neutral chroma gives 0xFFFEFEFE at both the first and the last pixel.
            assertEquals(0xFFFEFEFE, renderer.pixels[0]);
            assertEquals(0xFFFEFEFE, renderer.pixels[1280 * 720 - 1]);

            StreamManager.INSTANCE.stop(onStatus);
            pushGreyFrame(16);
            // After stop the frame is not drawn: frameRenderer is null and the kept pixels are
            // unchanged.
            assertNull(StreamManager.frameRenderer);
            assertEquals(0xFFFEFEFE, renderer.pixels[0]);
        }
    }
}
