// Stand-in for the usage-statistics collector (not the real service), for tests and manual runs on
// loopback. It keeps each uploaded body in memory and, when run, prints it. setFail makes it
// answer 500 (the body is still kept). Run: java stubs/StatsCollector.java [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StatsCollector {
    private final HttpServer server;
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private final boolean print;
    private volatile boolean fail;

    public static void main(String[] args) throws IOException {
        StatsCollector collector = new StatsCollector(args.length > 0 ? Integer.parseInt(args[0]) : 8091, true);
        System.out.println("StatsCollector stand-in at " + collector.getBaseUrl());
    }

    /** Starts on 127.0.0.1 (port 0: a free port). */
    public static StatsCollector start(int port) throws IOException {
        return new StatsCollector(port, false);
    }

    private StatsCollector(int port, boolean print) throws IOException {
        this.print = print;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The upload URL, for ImageLoadHelper.statsUrl. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/useractive";
    }

    /** Each POST body received, in order. */
    public List<String> getBodies() {
        return bodies;
    }

    /** While true, uploads are answered with 500. */
    public void setFail(boolean fail) {
        this.fail = fail;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        if ("POST".equals(exchange.getRequestMethod())) {
            bodies.add(body);
            if (print) {
                System.out.println(body);
            }
        }
        byte[] answer = (fail ? "fail" : "ok").getBytes(UTF_8);
        exchange.sendResponseHeaders(fail ? 500 : 200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
