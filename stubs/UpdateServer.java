// Stand-in for the app's update server, which can't be had here: a single-file program on the
// JDK's own HTTP server. `java stubs/UpdateServer.java PORT FILE` listens on 127.0.0.1:PORT and
// answers GET /app/version with FILE as it stands at each request (UTF-8, application/json);
// anything else gets 404.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())
                    && "/app/version".equals(exchange.getRequestURI().getPath())) {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Update server on http://127.0.0.1:" + port + "/app/version, answering " + file);
    }
}
