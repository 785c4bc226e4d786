// Stand-in for the game's download host: serves /downloads/NAME from a folder on 127.0.0.1, and the MD5s of client.jar and plugins.zip.
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

public class DownloadServer {

    private static final Map<String, String> MD5_OF = Map.of("client.md5", "client.jar", "plugins.md5", "plugins.zip");

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/downloads/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/downloads/".length());
            File file = new File(folder, MD5_OF.getOrDefault(name, name));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            if (MD5_OF.containsKey(name)) body = md5(body).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Download host stand-in serving " + folder + " on http://127.0.0.1:" + args[1]);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
