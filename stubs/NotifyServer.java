// Stand-in for the app's notification server, which can't be had here: not that server, only
// what clax_service asks of it, kept in memory. GET /php/notification.php?type=all&me=USER answers
// the Gad text of the notifications queued for USER ([clax], [chat] and [invite] groups with
// title, message and action) and forgets them, or an empty body; a POST to the same path with
// me=USER queues the Gad text of its body for USER.
// Run: java stubs/NotifyServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class NotifyServer {
    public static void main(String[] args) throws IOException {
        Map<String, String> queued = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/php/notification.php", exchange -> {
            String me = "";
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                if (pair.startsWith("me=")) {
                    me = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
                }
            }
            String answer = "";
            synchronized (queued) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    queued.merge(me, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), String::concat);
                } else if (queued.containsKey(me)) {
                    answer = queued.remove(me);
                }
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("NotifyServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}
