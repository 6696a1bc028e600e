// Stand-in for the web hosts of the app's content, which cannot be had here: a small HTTP server
// on this machine that serves the feeds and remote tones from files (stubs/content), plays the
// files of stubs/content/stream in rotation at /stream as a live stream, and answers /7.html with
// that stream's status line, computed from what it is serving.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Start it with: java -cp target/classes standin.ContentServer [content folder] [port]
 */
public final class ContentServer {
    /** The port that the app's content names (http://localhost:8642/...). */
    public static final int PORT = 8642;
    static final int MAX_LISTENERS = 32;
    private static final int WAV_HEADER = 44;

    private static ContentServer started;

    private final File root;
    private final ServerSocket serverSocket;
    private final List<byte[]> streamTones = new ArrayList<>();
    private final List<String> streamTitles = new ArrayList<>();
    private final long startMillis = System.currentTimeMillis();
    private final List<Socket> listeners = new ArrayList<>();
    private int peakListeners;

    ContentServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        File[] tones = new File(root, "stream").listFiles();
        if (tones != null) {
            Arrays.sort(tones);
            for (File tone : tones) {
                streamTones.add(Files.readAllBytes(tone.toPath()));
                streamTitles.add(tone.getName().replaceFirst("\\.wav$", ""));
            }
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        // Binds to the loopback address only, so unlike the web hosts it stands in for, it answers
        // only clients on this same machine, and the app's content must name localhost.
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/content");
        ContentServer server = new ContentServer(root, args.length > 1 ? Integer.parseInt(args[1]) : PORT);
        System.out.println("Serving " + server.root + " at http://localhost:" + server.serverSocket.getLocalPort() + "/");
        server.serve();
    }

    /**
     * Starts the server from stubs/content in the background, once; a server already listening
     * on the port (one started by hand) is used as it is.
     */
    public static synchronized void ensureRunning() throws IOException {
        if (started != null) {
            return;
        }
        try {
            final ContentServer server = new ContentServer(new File("stubs/content"), PORT);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    server.serve();
                }
            }, "ContentServer");
            thread.setDaemon(true);
            thread.start();
            started = server;
        } catch (BindException alreadyServing) {
            started = null;
        }
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                }, "ContentServer client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
                // headers are not needed
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            OutputStream out = socket.getOutputStream();
            if (parts.length < 2 || !"GET".equals(parts[0])) {
                respond(out, "405 Method Not Allowed", "text/plain", "GET only\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = URLDecoder.decode(parts[1].replaceFirst("\\?.*$", ""), "UTF-8");
            if ("/7.html".equals(path)) {
                respond(out, "200 OK", "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if ("/stream".equals(path)) {
                stream(socket, out);
            } else {
                File file = new File(root, path).getCanonicalFile();
                if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                    respond(out, "404 Not Found", "text/plain", ("No " + path + "\n").getBytes(StandardCharsets.UTF_8));
                } else {
                    respond(out, "200 OK", contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * The stream server's status line: current listeners, stream status, peak listeners, max
     * listeners, unique listeners, bitrate (kbit/s) and the title of the tone on air.
     */
    String statusPage() {
        int current, unique;
        synchronized (listeners) {
            current = listeners.size();
            Set<InetAddress> addresses = new HashSet<>();
            for (Socket listener : listeners) {
                addresses.add(listener.getInetAddress());
            }
            unique = addresses.size();
        }
        boolean onAir = !streamTones.isEmpty();
        return "<html><body>" + current + "," + (onAir ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + unique + "," + (onAir ? byteRate(streamTones.get(0)) * 8 / 1000 : 0) + ","
                + (onAir ? streamTitles.get(toneOnAir()[0]) : "") + "</body></html>";
    }

    /**
     * The rotation runs on the clock from the server's start: {tone index, byte offset in its data}.
     */
    private int[] toneOnAir() {
        long total = 0;
        for (byte[] tone : streamTones) {
            total += (tone.length - WAV_HEADER) * 1000L / byteRate(tone);
        }
        long millis = (System.currentTimeMillis() - startMillis) % total;
        for (int i = 0; ; i++) {
            byte[] tone = streamTones.get(i);
            long length = (tone.length - WAV_HEADER) * 1000L / byteRate(tone);
            if (millis < length) {
                return new int[]{i, (int) (millis * byteRate(tone) / 1000)};
            }
            millis -= length;
        }
    }

    private static int byteRate(byte[] wav) {
        return (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
    }

    /**
     * Sends the tone on air from where the rotation is, then the next ones, in real time, until
     * the listener goes away.
     */
    private void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (listeners) {
            if (streamTones.isEmpty() || listeners.size() >= MAX_LISTENERS) {
                respond(out, "503 Service Unavailable", "text/plain", "Stream unavailable\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(socket);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\nicy-name: Nokia Tones Live\r\n"
                    + "icy-br: " + byteRate(streamTones.get(0)) * 8 / 1000 + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] header = Arrays.copyOf(streamTones.get(0), WAV_HEADER);
            Arrays.fill(header, 40, 44, (byte) 0x7f);
            out.write(header);
            int[] onAir = toneOnAir();
            for (int tone = onAir[0], offset = WAV_HEADER + onAir[1]; ; tone = (tone + 1) % streamTones.size(), offset = WAV_HEADER) {
                byte[] data = streamTones.get(tone);
                int chunk = byteRate(data) / 4;
                for (; offset < data.length; offset += chunk) {
                    out.write(data, offset, Math.min(chunk, data.length - offset));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (listeners) {
                listeners.remove(socket);
            }
        }
    }
}
