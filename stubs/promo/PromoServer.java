// Stand-in for the promoted-apps server, which can't be had here: serves the files of a folder
// (by default stubs/promo/data: apps.json, its icons and privacy.html) on a port of this machine.
// "{base}" in a served .json or .html file becomes this server's own address.
//   mvn -q exec:exec@promo      (port 8765; the app's default CommonUtils.serverBase)
package promo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PromoServer {

    /** Starts serving folder on port (0 picks a free one); returns the server. */
    public static HttpServer start(int port, final File folder) throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final String base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body;
            int status = 200;
            if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                body = Files.readAllBytes(file.toPath());
                if (file.getName().matches(".*\\.(json|html)")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
                }
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/promo/data");
        HttpServer server = start(port, folder);
        System.out.println("Serving " + folder + " at http://localhost:" + server.getAddress().getPort());
    }
}
