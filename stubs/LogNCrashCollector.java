// Stand-in for the LogNCrash HTTP collector service, for trying the appenders here; it is not the
// real service and keeps nothing. Start it with: java stubs/LogNCrashCollector.java PORT
// POST /v2/log: the body is read as UTF-8, printed as one line on stdout, and answered with 200.
// Any other path gets 404, any other method on /v2/log gets 405.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LogNCrashCollector {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            if (!"/v2/log".equals(exchange.getRequestURI().getPath())) {
                status = 404;
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                String record = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(record.replaceAll("\\R", " "));
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("LogNCrash stand-in collector on http://localhost:" + port + "/v2/log");
    }
}
