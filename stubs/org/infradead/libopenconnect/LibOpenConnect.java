/*
 * Unlike OpenConnect, there is no TLS and no tunnel device: mainloop only counts what arrives, so
 * getTxBytes never grows while it runs.
 */
package org.infradead.libopenconnect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the OpenConnect client library, which is native code that no registry serves for
 * Java. It speaks a plain line protocol over TCP to the stand-in VPN server (standin.StandInBackend):
 * "LOGIN user pass" is answered "OK" or "REFUSED message", "TUNNEL" is answered "ADDRESS ip", and
 * then every byte the server sends counts as tunnel traffic until the connection ends.
 */
public class LibOpenConnect {
    private static final int DEFAULT_PORT = 443;
    private volatile Socket socket;
    private volatile boolean cancelled;
    private BufferedReader in;
    private volatile long txBytes;
    private volatile long rxBytes;

    /**
     * Connects to "host" or "host:port" and logs in. Answers null when the server accepts the
     * credentials, or the server's message when it refuses them.
     */
    public String connect(String address, String user, String pass) throws IOException {
        close();
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(address.substring(colon + 1));
        Socket s = new Socket();
        socket = s;
        if (cancelled) {
            throw new IOException("Cancelled");
        }
        s.connect(new InetSocketAddress(host, port), 10000);
        in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        String reply = request("LOGIN " + user + " " + pass);
        if (reply.equals("OK")) {
            return null;
        }
        return reply.startsWith("REFUSED ") ? reply.substring(8) : reply;
    }

    /**
     * Asks the server for the tunnel and answers the client's address in it.
     */
    public String setupTunnel() throws IOException {
        String reply = request("TUNNEL");
        if (!reply.startsWith("ADDRESS ")) {
            throw new IOException(reply);
        }
        return reply.substring(8);
    }

    /**
     * Carries the tunnel until the server ends it or cancel() is called.
     */
    public void mainloop() throws IOException {
        char[] buffer = new char[4096];
        int n;
        while (!cancelled && (n = in.read(buffer)) > 0) {
            rxBytes += n;
        }
    }

    public void cancel() {
        cancelled = true;
        close();
    }

    public long getTxBytes() {
        return txBytes;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    private String request(String line) throws IOException {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(bytes);
        out.flush();
        txBytes += bytes.length;
        String reply = in.readLine();
        if (reply == null) {
            throw new IOException("The server closed the connection");
        }
        rxBytes += reply.length() + 1;
        return reply;
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
