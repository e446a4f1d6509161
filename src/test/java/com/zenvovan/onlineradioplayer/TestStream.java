/*
 * Each connection accepted by the background loop in run is served on its own thread. serve skips
 * the request headers up to the blank line, replies with an HTTP/1.0 header carrying icy-metaint,
 * then writes frames and inserts a metadata block after every METAINT audio bytes. Tests may
 * change contentType, streamTitle and frames from their own thread. contentType is read once per
 * reply, frames on each loop pass and streamTitle at each metadata block. close ends the accept
 * loop and closes every tracked client.
 */
package com.zenvovan.onlineradioplayer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A radio station on 127.0.0.1 for the tests: HTTP/1.0 with ICY metadata every METAINT audio
 * bytes, sending mono MPEG-1 Layer III frames (128 kbps, 44.1 kHz, 417 bytes) for at most ten seconds.
 */
class TestStream implements Runnable {
    static final byte[] HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC0};
    static final int METAINT = 4000;
    final ServerSocket server;
    /**
     * Accept threads add to this list while close may iterate it from the test thread, so it is a
     * copy-on-write list.
     */
    final List<Socket> clients = new CopyOnWriteArrayList<>();
    volatile String contentType = "audio/mpeg";
    volatile String streamTitle = "Some Artist - Some Title";
    /** Frames sent on each connection before the server closes it. */
    volatile int frames = 20000;

    TestStream(int port) throws IOException {
        // Bound to loopback with a backlog of 50. url reads the bound port, so it stays right when
        // the system picks the port.
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this).start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    public void run() {
        try {
            while (true) {
                // accept throws once close shuts the server socket, which ends this loop silently.
                Socket client = server.accept();
                clients.add(client);
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            // A client that never sends the blank line times out after three seconds. The
            // exception is swallowed below, and the socket is closed.
            c.setSoTimeout(3000);
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            }
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\nicy-metaint: " + METAINT + "\r\n\r\n").getBytes("UTF-8"));
            // Each frame is the four header bytes padded with zeros to 417 bytes.
            byte[] frame = Arrays.copyOf(HEADER, 417);
            int audioBytes = 0;
            for (int i = 0; i < frames; i++) {
                for (byte b : frame) {
                    out.write(b);
                    // The counter runs across frame boundaries. 4000 bytes is 9 full frames (3753)
                    // plus 247 bytes, so the first block lands inside the tenth frame.
                    if (++audioBytes == METAINT) {
                        byte[] meta = ("StreamTitle='" + streamTitle + "';").getBytes("UTF-8");
                        // The length byte counts 16-byte blocks, rounded up, and the text is
                        // zero-padded to fill them. The default title gives 39 bytes, so 3 blocks
                        // and 48 bytes are written.
                        int blocks = (meta.length + 15) / 16;
                        out.write(blocks);
                        out.write(Arrays.copyOf(meta, blocks * 16));
                        audioBytes = 0;
                    }
                }
                // Every 20 frames (8340 bytes) the output is flushed and the thread sleeps 10 ms,
                // which paces the audio.
                if (i % 20 == 19) {
                    out.flush();
                    Thread.sleep(10);
                }
            }
            out.flush();
        } catch (Exception dropped) {
        }
    }

    /**
     * The server socket is closed first so no new client is added, then each open client is
     * closed, so its write fails and its thread ends in the catch.
     */
    void close() throws IOException {
        server.close();
        for (Socket c : clients) {
            c.close();
        }
    }
}
