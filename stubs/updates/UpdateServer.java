/*
 * Stand-in for the update server updates.example, which can't be had here. It serves the files of
 * a folder (stubs/updates.example by default) over HTTP on this machine's loopback address, and
 * installs a URL handler for https that sends https://updates.example/… to it, so that the app's
 * AppUpdater reads them through its own connection code, its URL unchanged. Other https hosts are
 * refused in a JVM that uses it.
 */
package updates;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

public final class UpdateServer {
    private static final String HOST = "updates.example";

    private UpdateServer() {
    }

    /** Serves root until the returned server is stopped; the newest server started is the one used. */
    public static HttpServer start(File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // A system property, not a field: the handler outlives the class loader that installed it.
        System.setProperty(HOST, "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
        } catch (Error alreadyInstalled) {
            // one factory a JVM: the one installed earlier reads the same property
        }
        return server;
    }

    private static class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!HOST.equals(url.getHost())) {
                throw new IOException("only " + HOST + " is served here");
            }
            return new URL(System.getProperty(HOST) + url.getFile()).openConnection();
        }
    }
}
