package com.hodielive.app.broadcaster;

import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in for the bridge to the native SRT library, which cannot be had here. It sends the same
 * bytes over a plain TCP connection instead of SRT, so a TCP listener stands for the SRT server.
 * streamId, bitrate, passphrase and protocol are taken but not used.
 */
public final class NativeSrtBridge {
    public static final NativeSrtBridge INSTANCE = new NativeSrtBridge();

    private Socket socket;

    private NativeSrtBridge() {
    }

    /** Connects to host:port; false when nothing accepts the connection. */
    public synchronized boolean startStream(String host, int port, String streamId, int bitrateKbps, String passphrase, String protocol) {
        try {
            socket = new Socket(host, port);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void pushH264Frame(byte[] data, int size, long ptsUs) throws IOException {
        write(data, size);
    }

    public void pushLatmFrame(byte[] data, int size, long ptsUs) throws IOException {
        write(data, size);
    }

    // The video and audio threads push at the same time, so writes are whole and one at a time.
    // Frames pushed while no connection is open are dropped.
    private synchronized void write(byte[] data, int size) throws IOException {
        if (socket != null) {
            socket.getOutputStream().write(data, 0, size);
        }
    }

    public synchronized void stopStream() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
