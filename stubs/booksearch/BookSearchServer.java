/*
 * Stand-in for the Naver book search API (GET https://openapi.naver.com/v1/search/book.xml), which
 * can't be reached here. A plain JDK HTTP server on 127.0.0.1 that answers
 * /v1/search/book.xml?query=..&start=..(&display=..) in the API's RSS form (channel, total, start,
 * display, item with title, author and image), searching catalogue.tsv of this folder (one book a
 * line: title, author, cover file or nothing; tab-separated) by title and author. Matches are
 * marked with <b> tags, as the API marks them; start (1-based) and display (10 unless given) page
 * the hits, total counts them all. The covers named there are served under /covers/. Files are
 * read from stubs/booksearch under the working folder (the project root). NaverBookSearchClient
 * asks it when the system property book_search.address is "http://127.0.0.1:" + start().
 */
package booksearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BookSearchServer {
    private static final File DIRECTORY = new File("stubs/booksearch");

    private BookSearchServer() {
    }

    /**
     * Starts a server on a free port of 127.0.0.1 and returns the port.
     */
    public static int start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/search/book.xml", BookSearchServer::search);
        server.createContext("/covers/", BookSearchServer::cover);
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * Unlike the Naver API, which refuses requests without X-Naver-Client-Id and
     * X-Naver-Client-Secret headers and caps display at 100, this stub reads no headers and takes
     * any display.
     */
    private static void search(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] nameAndValue = parameter.split("=", 2);
            parameters.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], "UTF-8"));
        }
        String query = parameters.get("query");
        int start = Integer.parseInt(parameters.getOrDefault("start", "1"));
        int display = Integer.parseInt(parameters.getOrDefault("display", "10"));

        List<String[]> hits = new ArrayList<>();
        for (String line : Files.readAllLines(new File(DIRECTORY, "catalogue.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] book = line.split("\t", -1);
            if (book[0].contains(query) || book[1].contains(query)) {
                hits.add(book);
            }
        }

        String coverAddress = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/covers/";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n");
        xml.append("<total>").append(hits.size()).append("</total><start>").append(start)
                .append("</start><display>").append(display).append("</display>\n");
        for (int i = start - 1; i < Math.min(hits.size(), start - 1 + display); i++) {
            String[] book = hits.get(i);
            xml.append("<item><title>").append(mark(book[0], query))
                    .append("</title><author>").append(mark(book[1], query))
                    .append("</author><image>").append(book[2].isEmpty() ? "" : coverAddress + book[2])
                    .append("</image></item>\n");
        }
        xml.append("</channel></rss>\n");

        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        send(exchange, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void cover(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, Files.readAllBytes(new File(DIRECTORY, name).toPath()));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The text escaped for XML, with each match of the query between <b> and </b>.
     */
    private static String mark(String text, String query) {
        String escapedQuery = escape(query);
        return escape(text).replace(escapedQuery, "&lt;b&gt;" + escapedQuery + "&lt;/b&gt;");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
