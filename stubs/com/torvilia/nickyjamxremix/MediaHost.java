// Stand-in for the remote media hosts the track arrays name: a web server with a remote audio file,
// an m3u playlist and an RSS podcast feed, and a SHOUTcast v1 server with a live stream (/live) and
// its status page (/7.html). A small HTTP server on 127.0.0.1 only, serving the files of a folder
// (stubs/media/ by default); res/values/media_host.xml points the app at it (port 8642).
// Run it with: java -cp <classes> com.torvilia.nickyjamxremix.MediaHost [port] [folder]
package com.torvilia.nickyjamxremix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaHost {
    /** How long /live streams before it ends the response. */
    private static final long LIVE_MILLIS = 60000;
    /** The audio that /live plays in a loop. */
    private static final String LIVE_AUDIO = "remote.ogg";

    private final int port;
    private final File folder;
    private HttpServer server;
    private ExecutorService executor;

    public MediaHost(int port) {
        this(port, new File("stubs/media"));
    }

    public MediaHost(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        // A thread per request, so a listener on /live does not hold up the other requests
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        MediaHost host = args.length > 1 ? new MediaHost(port, new File(args[1])) : new MediaHost(port);
        host.start();
        System.out.println("Media host on http://127.0.0.1:" + port + "/ serving " + host.folder.getAbsolutePath());
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("/live".equals(path)) {
                live(exchange);
                return;
            }
            File file = new File(folder, path);
            if (path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName(), body));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head)
                exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    /** Sends the live audio over and over, about a copy a second, until LIVE_MILLIS have passed. */
    private void live(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, LIVE_AUDIO).toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(LIVE_AUDIO, audio));
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        long end = System.currentTimeMillis() + LIVE_MILLIS;
        try {
            while (System.currentTimeMillis() < end) {
                out.write(audio);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away or the host is stopping
        }
    }

    /** Audio gets the type its bytes show: the shipped tones are Ogg Vorbis, whatever their name. */
    private static String contentType(String name, byte[] body) {
        if (name.endsWith(".html"))
            return "text/html";
        if (name.endsWith(".m3u"))
            return "audio/x-mpegurl";
        if (name.endsWith(".xml"))
            return "application/rss+xml";
        boolean ogg = body.length > 3 && body[0] == 'O' && body[1] == 'g' && body[2] == 'g' && body[3] == 'S';
        return ogg ? "audio/ogg" : "audio/mpeg";
    }
}
