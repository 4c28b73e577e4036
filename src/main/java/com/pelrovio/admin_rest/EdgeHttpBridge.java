/*
 * Runs a loopback-only HTTP proxy that lets a local browser reach the POS app on an edge host
 * through an EdgeTunnel TLS connection. A listener thread accepts connections and hands each one
 * to a bounded worker pool. Each worker runs handle(), which checks the request line, the
 * Host/Origin headers and the session cookie, rewrites the headers for the host, and streams the
 * body upstream. It then rewrites the host's response headers and streams the response back,
 * including a two-way relay for WebSocket upgrades. Every open socket is kept in a shared set so
 * close() can tear everything down, and update() can swap the endpoint while the bridge is
 * running.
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
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

final class EdgeHttpBridge implements Closeable {
    static final String COOKIE = "openpos_edge_client";
    /**
     * 32 << 20 is 33,554,432 bytes; this caps both a request's Content-Length and the running
     * total of chunk sizes in copyChunks.
     */
    private static final int MAX_BODY = 32 << 20;

    private final EdgeHost host;
    /**
     * Volatile so an endpoint set by update() on another thread is seen by the next handle() or
     * probe().
     */
    private volatile EdgeTunnel.Endpoint endpoint;
    private final String token;
    private final String authority;
    private final ServerSocket listener;
    /**
     * There are no core threads and at most 48 workers, and idle workers exit after 30 s. The
     * SynchronousQueue holds nothing, so once 48 workers are busy execute() throws
     * RejectedExecutionException instead of queueing. A WebSocket session holds two workers.
     * Daemon threads do not keep the JVM alive.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(
            0, 48, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
            Thread worker = new Thread(runnable, "edge-http");
            worker.setDaemon(true);
            return worker;
        });
    /**
     * Holds every open client socket and tunnel socket so close() can interrupt them. It is a
     * concurrent set because the listener thread, the workers and close() all change it.
     */
    private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile boolean closed;

    EdgeHttpBridge(EdgeHost host, EdgeTunnel.Endpoint endpoint, int port, String token) throws IOException {
        // The token must be exactly 64 lowercase hex characters and the port must be between 1024
        // and 65535; otherwise construction fails before anything is bound.
        if (!host.http() || !token.matches("[0-9a-f]{64}") || port < 1024 || port > 65535) {
            throw new IOException("Invalid private route");
        }
        this.host = host;
        this.endpoint = endpoint;
        this.token = token;
        authority = "127.0.0.1:" + port;
        listener = new ServerSocket(port, 32, InetAddress.getByName("127.0.0.1"));
        // Each accepted socket is registered before it is handed off. If the pool is saturated,
        // the socket is unregistered and closed without any reply.
        Thread accept = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = listener.accept();
                    sockets.add(socket);
                    try {
                        workers.execute(() -> handle(socket));
                    } catch (RejectedExecutionException busy) {
                        sockets.remove(socket);
                        closeSocket(socket);
                    }
                } catch (IOException ex) {
                    // An accept failure that is not caused by shutdown closes the whole bridge.
                    // That sets closed, so the loop exits.
                    if (!closed) close();
                }
            }
        }, "edge-http-listener");
        accept.setDaemon(true);
        accept.start();
    }

    String origin() {
        return "http://" + authority;
    }

    String cookie() {
        // HttpOnly keeps the token away from page scripts and SameSite=Strict keeps it off
        // cross-site requests; authorized() requires exactly one such cookie.
        return COOKIE + "=" + token + "; Path=/; HttpOnly; SameSite=Strict";
    }

    void update(EdgeTunnel.Endpoint value) {
        endpoint = value;
    }

    boolean owns(String url) {
        return owns(origin(), url);
    }

    static boolean owns(String origin, String url) {
        try {
            URI expected = URI.create(origin);
            URI actual = URI.create(url);
            return expected.getScheme().equals(actual.getScheme())
                && expected.getHost().equals(actual.getHost())
                && expected.getPort() == actual.getPort()
                && actual.getRawUserInfo() == null;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sends a single GET /status over a fresh tunnel connection and requires a 200 reply with a
     * Content-Length from 1 to 16384 and no Transfer-Encoding. It reads exactly that many bytes
     * and parses them as JSON; all errors propagate to the caller.
     */
    static JSONObject status(EdgeTunnel.Endpoint endpoint, String key) throws Exception {
        try (SSLSocket socket = EdgeTunnel.connect(endpoint, key)) {
            socket.getOutputStream().write((
                "GET /status HTTP/1.1\r\nHost: edge\r\nConnection: close\r\n\r\n"
            ).getBytes(StandardCharsets.US_ASCII));
            Header header = Header.read(socket.getInputStream());
            if (!header.first.startsWith("HTTP/1.1 200 ")) throw new IOException("Host status unavailable");
            long length = header.length();
            if (length < 1 || length > 16384 || header.value("transfer-encoding") != null)
                throw new IOException("Invalid status framing");
            byte[] body = new byte[(int) length];
            new DataInputStream(socket.getInputStream()).readFully(body);
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    boolean probe() throws Exception {
        // Returns true only when "ready" is the JSON boolean true; a string "true" gives false.
        return Boolean.TRUE.equals(status(endpoint, host.key).opt("ready"));
    }

    private void handle(Socket client) {
        SSLSocket origin = null;
        // Set once the response head has been written. After that point a 502 would corrupt the
        // stream, so the catch block only closes the sockets.
        boolean responded = false;
        try {
            client.setSoTimeout(10000);
            Header request = Header.read(client.getInputStream());
            // The -1 limit keeps trailing empty parts, so a request line with an extra trailing
            // space splits into four parts and is denied.
            String[] line = request.first.split(" ", -1);
            if (line.length != 3 || !"HTTP/1.1".equals(line[2])
                || !line[0].matches("GET|HEAD|POST|PUT|PATCH|DELETE|OPTIONS")
                || !validTarget(line[1]) || !authorized(request, authority, token)) {
                reply(client, 403, "Local route denied");
                return;
            }
            // Any Expect header gets a 417, because the bridge never sends a 100 Continue.
            if (request.value("expect") != null) {
                reply(client, 417, "Expectation not supported");
                return;
            }
            long contentLength = request.length();
            boolean chunked = request.chunked();
            // Having both chunked encoding and a Content-Length is rejected as ambiguous. The
            // IOException ends in the catch block as a 502, not a 403.
            if ((chunked && contentLength >= 0) || contentLength > MAX_BODY)
                throw new IOException("Invalid request framing");
            boolean websocket = "websocket".equalsIgnoreCase(request.value("upgrade"));
            // The only upgrade allowed is a WebSocket GET with no body.
            if (request.value("upgrade") != null && (!websocket || !"GET".equals(line[0])
                || contentLength > 0 || chunked))
                throw new IOException("Unsupported upgrade");

            // The tunnel is opened only after the request passes every check. It is registered so
            // close() can break a blocked read, and it gets a 30 s read timeout.
            origin = EdgeTunnel.connect(endpoint, host.key);
            sockets.add(origin);
            origin.setSoTimeout(30000);
            // Rewrite the request for the host, dropping hop-by-hop, identity and forwarding headers.
            StringBuilder upstream = new StringBuilder();
            // The target is placed under /app/pos, so GET /orders?id=3 becomes GET
            // /app/pos/orders?id=3 with Host pos.<domain>.
            upstream.append(line[0]).append(" ").append("/app/pos").append(line[1]).append(" HTTP/1.1\r\n")
                .append("Host: pos.").append(host.domain).append("\r\n");
            for (String[] field : request.fields) {
                String name = field[0].toLowerCase(Locale.ROOT);
                String value = field[1];
                // The Cookie header is dropped, so the bridge token is never sent upstream. Any
                // client-supplied X-OpenPOS-Local-Mode is dropped too, so the only copy the host
                // sees is the one appended below.
                if (hop(name) || name.equals("host") || name.equals("cookie") || name.equals("origin")
                    || name.equals("referer") || name.startsWith("x-forwarded-")
                    || name.equals("forwarded") || name.startsWith("x-openpos-host-")
                    || name.equals("x-openpos-local-mode")) continue;
                upstream.append(field[0]).append(": ").append(value).append("\r\n");
            }
            // A browser Origin or Referer is replaced with the host's own https origin, and only
            // when the browser sent one.
            if (request.value("origin") != null)
                upstream.append("Origin: https://pos.").append(host.domain).append("\r\n");
            if (request.value("referer") != null)
                upstream.append("Referer: https://pos.").append(host.domain).append("/\r\n");
            upstream.append("X-OpenPOS-Local-Mode: local\r\n")
                .append("Connection: ").append(websocket ? "Upgrade\r\nUpgrade: websocket" : "close").append("\r\n\r\n");
            // ISO-8859-1 writes each header character as one byte.
            origin.getOutputStream().write(upstream.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (chunked) copyChunks(client.getInputStream(), origin.getOutputStream());
            else if (contentLength > 0) copyLength(client.getInputStream(), origin.getOutputStream(), contentLength);

            Header response = Header.read(origin.getInputStream());
            // The status line must be HTTP/1.0 or 1.1 with a three-digit code. substring(9, 12)
            // takes that code, so "HTTP/1.1 302 Found" gives 302.
            if (!response.first.matches("HTTP/1\\.[01] [1-5][0-9][0-9]( .*)?"))
                throw new IOException("Invalid host response");
            int status = Integer.parseInt(response.first.substring(9, 12));
            // 1xx replies are refused, except a 101 when this request asked for a WebSocket.
            if (status < 200 && !(status == 101 && websocket)) throw new IOException("Unexpected interim response");
            StringBuilder down = new StringBuilder(response.first).append("\r\n");
            for (String[] field : response.fields) {
                String name = field[0].toLowerCase(Locale.ROOT);
                String value = field[1];
                // Alt-Svc is dropped. Location is passed through localLocation, which throws for
                // any target off the host, and that ends in a 502.
                if (hop(name) || name.equals("alt-svc")) continue;
                if (name.equals("location")) value = localLocation(value, host.domain, origin());
                // Cookies set by the host never reach the browser on the local origin.
                if (name.equals("set-cookie")) continue;
                down.append(field[0]).append(": ").append(value).append("\r\n");
            }
            down.append("Connection: ").append(status == 101 ? "Upgrade\r\nUpgrade: websocket" : "close").append("\r\n\r\n");
            long responseLength = response.length();
            boolean responseChunked = response.chunked();
            // This is checked before the head is written, so the client still gets a 502.
            if (responseLength >= 0 && responseChunked) throw new IOException("Ambiguous response framing");
            client.getOutputStream().write(down.toString().getBytes(StandardCharsets.ISO_8859_1));
            responded = true;
            // The WebSocket relay turns off both timeouts. A worker pumps client to host while
            // this thread pumps host to client, and when either side ends, closing both sockets
            // unblocks the other. If the pool rejects the worker, the exception arrives after
            // responded is set, so the sockets are simply closed.
            if (status == 101) {
                client.setSoTimeout(0);
                origin.setSoTimeout(0);
                SSLSocket upstreamSocket = origin;
                workers.execute(() -> {
                    try {
                        copy(client.getInputStream(), upstreamSocket.getOutputStream());
                    } catch (IOException ignored) {
                    } finally {
                        closeSocket(client);
                        closeSocket(upstreamSocket);
                    }
                });
                copy(origin.getInputStream(), client.getOutputStream());
            } else if (!"HEAD".equals(line[0]) && status != 204 && status != 304) {
                if (responseChunked) copyChunks(origin.getInputStream(), client.getOutputStream());
                else if (responseLength >= 0) copyLength(origin.getInputStream(), client.getOutputStream(), responseLength);
                else copy(origin.getInputStream(), client.getOutputStream());
            }
        } catch (Exception ex) {
            try {
                if (!responded) reply(client, 502, "Local host unavailable");
            } catch (IOException ignored) {
            }
        } finally {
            // This runs on every path, including denials, so no socket stays registered after
            // handle() returns.
            sockets.remove(client);
            closeSocket(client);
            if (origin != null) {
                sockets.remove(origin);
                closeSocket(origin);
            }
        }
    }

    /**
     * Accepts only an origin-form target: one leading slash, no backslash, fragment, scheme or
     * authority, and no dot segments or control characters in the decoded path. The raw value may
     * not contain spaces or controls. Because getPath decodes escapes, /a/%2e%2e/b becomes /a/../b
     * and is rejected.
     */
    static boolean validTarget(String value) {
        try {
            if (!value.startsWith("/") || value.startsWith("//") || value.contains("\\") || value.contains("#"))
                return false;
            URI parsed = new URI(value);
            String path = parsed.getPath();
            if (parsed.isAbsolute() || parsed.getRawAuthority() != null || path == null
                || path.startsWith("//") || path.matches(".*[\\x00-\\x1f\\x7f].*")
                || path.contains("\\")) return false;
            for (String part : path.split("/"))
                if (part.equals(".") || part.equals("..")) return false;
            return !value.matches(".*[\\x00-\\x20\\x7f].*");
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Host must equal the local authority exactly. Origin, if present, must be the local origin,
     * and Sec-Fetch-Site may only be same-origin or none. There must be exactly one bridge cookie.
     * A repeated Host, Origin, Sec-Fetch-Site or Cookie header makes value() throw, which handle()
     * turns into a 502.
     */
    static boolean authorized(Header header, String authority, String token) throws IOException {
        if (!authority.equals(header.value("host"))) return false;
        String origin = header.value("origin");
        if (origin != null && !("http://" + authority).equals(origin)) return false;
        String site = header.value("sec-fetch-site");
        if (site != null && !site.equals("same-origin") && !site.equals("none")) return false;
        String cookie = header.value("cookie");
        if (cookie == null) return false;
        int matches = 0;
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (!part.startsWith(COOKIE + "=")) continue;
            matches++;
            String value = part.substring(COOKIE.length() + 1);
            // MessageDigest.isEqual takes the same time no matter where the bytes first differ.
            if (!MessageDigest.isEqual(
                value.getBytes(StandardCharsets.US_ASCII), token.getBytes(StandardCharsets.US_ASCII)))
                return false;
        }
        return matches == 1;
    }

    static String localLocation(String value, String domain, String origin) throws IOException {
        try {
            URI parsed = new URI(value);
            if (!parsed.isAbsolute()) {
                if (parsed.getRawAuthority() != null || !validTarget(value))
                    throw new IOException("External redirect denied");
                return value;
            }
            if (!"https".equals(parsed.getScheme()) || !("pos." + domain).equals(parsed.getHost())
                || (parsed.getPort() != -1 && parsed.getPort() != 443) || parsed.getRawUserInfo() != null)
                throw new IOException("External redirect denied");
            String path = parsed.getRawPath().isEmpty() ? "/" : parsed.getRawPath();
            String query = parsed.getRawQuery() == null ? "" : "?" + parsed.getRawQuery();
            String fragment = parsed.getRawFragment() == null ? "" : "#" + parsed.getRawFragment();
            return origin + path + query + fragment;
        } catch (URISyntaxException ex) {
            throw new IOException("Invalid redirect", ex);
        }
    }

    // Hop-by-hop headers that are never forwarded.
    private static boolean hop(String name) {
        return name.equals("connection") || name.equals("proxy-connection") || name.equals("keep-alive")
            || name.equals("proxy-authenticate") || name.equals("proxy-authorization")
            || name.equals("upgrade") || name.equals("te") || name.equals("trailer");
    }

    /**
     * Re-emits each chunk with its size line but without chunk extensions; sizes are limited to 8
     * hex digits. The running total is checked against MAX_BODY. Up to 32 trailer lines are read
     * and discarded before the final empty line is written. For example, "1a;x=y" forwards
     * "1a\r\n", then 26 bytes, then CRLF.
     */
    private static void copyChunks(InputStream input, OutputStream output) throws IOException {
        long total = 0;
        while (true) {
            String size = readLine(input).split(";", 2)[0];
            if (!size.matches("[0-9a-fA-F]{1,8}")) throw new IOException("Invalid chunk");
            long count = Long.parseLong(size, 16);
            total += count;
            if (total > MAX_BODY) throw new IOException("Body limit exceeded");
            output.write((size + "\r\n").getBytes(StandardCharsets.US_ASCII));
            if (count == 0) {
                for (int lines = 0; !readLine(input).isEmpty();)
                    if (++lines > 32) throw new IOException("Too many trailers");
                output.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            copyLength(input, output, count);
            if (input.read() != 13 || input.read() != 10) throw new IOException("Invalid chunk terminator");
            output.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
    }

    /**
     * Reads one line of at most 4096 bytes. A CR must be followed by LF, and end of stream raises
     * EOFException.
     */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (bytes.size() < 4096) {
            int value = input.read();
            if (value < 0) throw new EOFException();
            if (value == 13) {
                if (input.read() != 10) throw new IOException("Malformed line");
                return bytes.toString("US-ASCII");
            }
            bytes.write(value);
        }
        throw new IOException("Line too long");
    }

    private static void copyLength(InputStream in, OutputStream out, long remaining) throws IOException {
        byte[] buffer = new byte[16384];
        while (remaining > 0) {
            // Each read is limited to what remains, so bytes beyond the body stay unread.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) throw new EOFException();
            out.write(buffer, 0, read);
            remaining -= read;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        // Flushing after every read keeps WebSocket frames and streamed responses from waiting in
        // a buffer.
        for (int read; (read = in.read(buffer)) != -1;) {
            out.write(buffer, 0, read);
            out.flush();
        }
    }

    private static void reply(Socket socket, int status, String message) throws IOException {
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        // The message serves as both the reason phrase and the plain-text body.
        socket.getOutputStream().write((
            "HTTP/1.1 " + status + " " + message + "\r\nContent-Type: text/plain\r\n"
                + "Cache-Control: no-store\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n"
        ).getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().write(body);
    }

    private static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        // closed is set first so the accept loop treats the exception from listener.close() as
        // shutdown. Closing the sockets unblocks workers stuck in I/O, and shutdownNow also
        // interrupts them.
        closed = true;
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : sockets) closeSocket(socket);
        sockets.clear();
        workers.shutdownNow();
    }

    /**
     * Stores the request or status line plus header fields in arrival order, with names kept as
     * sent.
     */
    static final class Header {
        final String first;
        final List<String[]> fields;

        Header(String first, List<String[]> fields) {
            this.first = first;
            this.fields = fields;
        }

        static Header read(InputStream input) throws IOException {
            String[] lines = EdgeTunnel.headers(input).split("\r\n");
            List<String[]> list = new ArrayList<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon < 1 || !lines[i].substring(0, colon)
                    .matches("[A-Za-z0-9!#$%&'*+.^_`|~-]+")) throw new IOException("Malformed header");
                String value = lines[i].substring(colon + 1).trim();
                if (value.matches(".*[\\x00-\\x08\\x0a-\\x1f\\x7f].*"))
                    throw new IOException("Malformed header value");
                list.add(new String[]{lines[i].substring(0, colon), value});
            }
            return new Header(lines[0], list);
        }

        /**
         * Case-insensitive lookup that throws on repeats, so a duplicated Host, Cookie,
         * Content-Length or other looked-up header fails the whole message.
         */
        String value(String wanted) throws IOException {
            String out = null;
            for (String[] field : fields) {
                if (field[0].equalsIgnoreCase(wanted)) {
                    if (out != null) throw new IOException("Repeated security/framing header");
                    out = field[1];
                }
            }
            return out;
        }

        /**
         * Returns -1 when absent. Up to 10 digits are allowed, so the largest value is
         * 9,999,999,999, which still fits a long and is compared against the caller's limits.
         */
        long length() throws IOException {
            String raw = value("content-length");
            if (raw == null) return -1;
            try {
                if (!raw.matches("[0-9]{1,10}")) throw new NumberFormatException();
                return Long.parseLong(raw);
            } catch (NumberFormatException ex) {
                throw new IOException("Invalid content length");
            }
        }

        /**
         * chunked is the only transfer encoding accepted; any other value throws.
         */
        boolean chunked() throws IOException {
            String raw = value("transfer-encoding");
            if (raw == null) return false;
            if ("chunked".equalsIgnoreCase(raw)) return true;
            throw new IOException("Unsupported transfer encoding");
        }
    }
}
