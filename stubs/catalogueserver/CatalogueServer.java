package catalogueserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the catalogue server that CheckDataBaseUpdate asks for the newest database: it
 * serves the data file beside it (catalogue.json: version, date, sheeks, lectures) to every GET.
 * Start it with: java stubs/catalogueserver/CatalogueServer.java [port] (default 8089).
 */
public class CatalogueServer {

    public static HttpServer start(int port, File catalogue) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(catalogue.toPath());
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, new File("stubs/catalogueserver/catalogue.json"));
        System.out.println("Catalogue server on http://localhost:" + port + "/catalogue");
    }
}
