// Stand-in for the outside header-config server: a local JDK HTTP server answering
// POST /faceblender/header_v4.php with the JSON object in header_v4.json beside this file.
package com.cyrolia.facemix.headerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class HeaderConfigServer {

    public static final String PATH = "/faceblender/header_v4.php";

    /** Relative to the project directory, the working directory of the start command and tests. */
    public static final String DATA_FILE = "stubs/com/cyrolia/facemix/headerserver/header_v4.json";

    private final HttpServer server;

    /** Binds 127.0.0.1 on port (0 = a free port) and starts serving. */
    public HeaderConfigServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public static HeaderConfigServer start(int port) throws IOException {
        return new HeaderConfigServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        // The form fields (app_tag, device_locale) are read and not used: every client gets the file.
        InputStream body = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        while (body.read(buffer) != -1) {
            // drain
        }
        body.close();

        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Allow", "POST");
            exchange.sendResponseHeaders(405, -1);
        } else {
            byte[] json = Files.readAllBytes(Paths.get(DATA_FILE));
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, json.length);
            OutputStream out = exchange.getResponseBody();
            out.write(json);
            out.close();
        }
        exchange.close();
    }

    /** Arguments: [port] (default 0 = a free port). Prints the port it listens on. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HeaderConfigServer server = start(port);
        System.out.println(server.getPort());
        System.out.flush();
    }
}
