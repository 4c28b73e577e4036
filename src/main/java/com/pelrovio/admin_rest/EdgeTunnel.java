/*
 * Runs a loopback HTTP CONNECT proxy that forwards each allowed tunnel to one edge host over TLS
 * pinned to that host's key. An accept thread hands each loopback connection to a bounded worker
 * pool; handle reads the CONNECT line, checks the target against the host, opens a pinned
 * connection to the current endpoint, repeats the CONNECT there and then relays bytes both ways on
 * two threads. Live client and edge sockets sit in a shared set so close can tear down open
 * tunnels. identity uses the same pinned connection to fetch and check a host's self-description.
 */
package com.pelrovio.admin_rest;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class EdgeTunnel implements Closeable {
    /**
     * Constructing one fails unless EdgeHost.lanAddress accepts the address and the port is in
     * 1024–65535.
     */
    static final class Endpoint {
        final InetAddress address;
        final int port;

        Endpoint(InetAddress address, int port) {
            if (!EdgeHost.lanAddress(address) || port < 1024 || port > 65535)
                throw new IllegalArgumentException("Not a LAN endpoint");
            this.address = address;
            this.port = port;
        }
    }

    private final EdgeHost host;
    private final ServerSocket listener;
    /**
     * Volatile so update takes effect for the next connection without locking; tunnels already
     * open keep the endpoint they dialed.
     */
    private volatile Endpoint endpoint;
    private volatile boolean closed;
    /**
     * Holds client and edge sockets of open tunnels so close can break their blocking reads.
     */
    private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    /**
     * No core threads and a SynchronousQueue mean nothing waits in a queue: idle threads end after
     * 30 seconds, and once 48 are busy execute throws. An established tunnel holds two threads,
     * one per direction.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(0, 48, 30, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable run) {
                    Thread thread = new Thread(run, "edge-tunnel");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    EdgeTunnel(EdgeHost host, Endpoint endpoint) throws IOException {
        this.host = host;
        this.endpoint = endpoint;
        // Port 0 takes a free ephemeral port, bound to loopback only; port() reports it.
        listener = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!closed) {
                    try {
                        final Socket socket = listener.accept();
                        sockets.add(socket);
                        try {
                            workers.execute(new Runnable() {
                                @Override
                                public void run() {
                                    handle(socket);
                                }
                            });
                        } catch (RejectedExecutionException e) {
                            sockets.remove(socket);
                            closeSocket(socket);
                        }
                    } catch (IOException e) {
                        // Any accept failure while still open shuts the whole tunnel down, which
                        // also ends this loop.
                        if (!closed) close();
                    }
                }
            }
        }, "edge-loopback");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return listener.getLocalPort();
    }

    void update(Endpoint next) {
        endpoint = next;
    }

    /**
     * Opens TLS 1.2 and accepts the server only if the leaf certificate is within its validity
     * dates and the fingerprint of its encoded public key equals hostKey; no issuer chain is
     * consulted. The handshake runs here, with a 2.5-second connect and 4-second read timeout, so
     * a pin mismatch fails before any request is sent.
     */
    static SSLSocket connect(Endpoint endpoint, String hostKey) throws Exception {
        if (!EdgeHost.validKey(hostKey))
            throw new CertificateException("Missing host pin");
        X509TrustManager pinned = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                throw new CertificateException("server only");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                try {
                    if (chain == null || chain.length == 0)
                        throw new CertificateException("No host certificate");
                    chain[0].checkValidity();
                    if (!hostKey.equals(EdgeHost.fingerprint(chain[0].getPublicKey().getEncoded())))
                        throw new CertificateException("Host identity changed");
                } catch (CertificateException e) {
                    throw e;
                } catch (Exception e) {
                    throw new CertificateException(e);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{pinned}, null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
        try {
            socket.connect(new InetSocketAddress(endpoint.address, endpoint.port), 2500);
            socket.setSoTimeout(4000);
            socket.setEnabledProtocols(new String[]{"TLSv1.2"});
            socket.startHandshake();
            return socket;
        } catch (Exception e) {
            closeSocket(socket);
            throw e;
        }
    }

    /**
     * Reads one byte at a time up to the blank line that ends an HTTP header block, so no body or
     * tunnel bytes are taken from the stream; more than 8192 bytes or end of stream throws.
     */
    static String headers(InputStream input) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] end = {13, 10, 13, 10};
        int match = 0;
        while (raw.size() < 8192) {
            int value = input.read();
            if (value < 0) throw new EOFException();
            raw.write(value);
            if (value == end[match]) match++;
            else match = value == 13 ? 1 : 0;
            if (match == end.length) return raw.toString("US-ASCII");
        }
        throw new IOException("Headers too large");
    }

    static EdgeHost identity(Endpoint endpoint, String hostKey) throws Exception {
        try (SSLSocket ssl = connect(endpoint, hostKey)) {
            ssl.getOutputStream().write(("GET /identity HTTP/1.1\r\n"
                    + "Host: edge\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String headers = headers(ssl.getInputStream());
            if (!headers.startsWith("HTTP/1.1 200 ")) throw new IOException("Identity unavailable");
            int length = -1;
            // The last Content-Length line wins; 15 is the length of the name with its colon, and
            // a missing header leaves -1, which fails the size check below.
            for (String line : headers.split("\r\n"))
                if (line.toLowerCase(Locale.ROOT).startsWith("content-length:"))
                    length = Integer.parseInt(line.substring(15).trim());
            if (length < 1 || length > 8192) throw new IOException("Invalid identity size");
            byte[] body = new byte[length];
            new DataInputStream(ssl.getInputStream()).readFully(body);
            EdgeHost remote = EdgeHost.parse(new String(body, StandardCharsets.UTF_8));
            // The reported key must equal the pin, tying the parsed identity to the certificate
            // just checked.
            if (!remote.key.equals(hostKey)) throw new IOException("Host key mismatch");
            return remote;
        }
    }

    /**
     * Serves one loopback client: anything but a CONNECT for a target the host allows, or an edge
     * that does not answer 200, ends in a 502 and both sockets closed.
     */
    private void handle(Socket client) {
        SSLSocket edge = null;
        try {
            client.setSoTimeout(5000);
            String first = headers(client.getInputStream());
            // headers always ends with CR LF CR LF, so indexOf always finds the end of the first
            // line.
            String line = first.substring(0, first.indexOf("\r\n"));
            String[] parts = line.split(" ");
            if (parts.length != 3 || !"CONNECT".equals(parts[0])
                    || !"HTTP/1.1".equals(parts[2]) || !host.allows(parts[1]))
                throw new IOException("Not an allowed CONNECT");
            // The endpoint is read once here; a later update does not move this tunnel.
            edge = connect(endpoint, host.key);
            final SSLSocket remote = edge;
            sockets.add(remote);
            remote.getOutputStream().write(("CONNECT " + parts[1]
                    + " HTTP/1.1\r\nHost: " + parts[1] + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (!headers(remote.getInputStream()).startsWith("HTTP/1.1 200 "))
                throw new IOException("Edge unavailable");
            // Handshake timeouts are short; once the tunnel is up, idle reads from the edge may wait
            // up to two minutes, and the client side waits as long as the edge side stays open.
            client.setSoTimeout(0);
            remote.setSoTimeout(120000);
            // Client-to-edge direction; when either side ends it closes both sockets, which stops
            // the other copy loop too. If the pool is full this throws and the client gets a 502.
            workers.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        copy(client.getInputStream(), remote.getOutputStream());
                    } catch (IOException e) {
                    } finally {
                        closeSocket(client);
                        closeSocket(remote);
                    }
                }
            });
            // Sent only after the edge accepted the CONNECT; this thread then relays
            // edge-to-client until the edge closes or stays idle for two minutes.
            client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            copy(remote.getInputStream(), client.getOutputStream());
        } catch (Exception e) {
            // Best effort; a write to a client that has already gone is ignored.
            try {
                client.getOutputStream().write(("HTTP/1.1 502 Bad Gateway\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
            } catch (IOException ignored) {
            }
        } finally {
            // Runs on every path, so each socket this call handled leaves the shared set and is
            // closed.
            sockets.remove(client);
            if (edge != null) sockets.remove(edge);
            closeSocket(client);
            closeSocket(edge);
        }
    }

    /**
     * Flushes after each chunk so interactive traffic is not held in buffers.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[16384];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            output.flush();
        }
    }

    private static void closeSocket(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void close() {
        closed = true;
        try {
            listener.close();
        } catch (IOException e) {
        }
        for (Socket socket : sockets) closeSocket(socket);
        workers.shutdownNow();
    }
}
