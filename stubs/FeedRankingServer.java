/*
 * Stand-in for the feed ranking server, which can't be had here. PodcastHelper.raiseSite posts
 * the form field "site" to http://feed-ranking.example/raise; with stubs/hosts naming 127.0.0.1
 * for that host, this answers on 127.0.0.1 port 80. Each post adds one to that site's count,
 * prints the site and its count, and answers 200 with the new count.
 *
 * Run: java stubs/FeedRankingServer.java   (port 80 needs root)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FeedRankingServer {
    public static void main(String[] args) throws Exception {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/raise", exchange -> {
            String site = null;
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                if (pair.startsWith("site=")) {
                    site = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
            if (!"POST".equals(exchange.getRequestMethod()) || site == null) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            int count;
            synchronized (counts) {
                count = counts.merge(site, 1, Integer::sum);
            }
            System.out.println(site + " " + count);
            byte[] body = Integer.toString(count).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Feed ranking stand-in on http://127.0.0.1:80/raise");
    }
}
