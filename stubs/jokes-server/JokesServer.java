// Stand-in for the anecdote server (http://jokes-server.example/v1/), which can't be had here.
// A small working replacement on the JDK's own HTTP server: it answers the three requests the
// app's fetchers make, from a data file, in the XML they parse. The app reaches it as an HTTP
// proxy (http.proxyHost/http.proxyPort), so requests arrive in proxy form and are answered by
// their path.
//
// Start: java stubs/jokes-server/JokesServer.java <port> stubs/jokes-server/anecdotes.xml
package jokesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class JokesServer {
    private final List<Element> categories = new ArrayList<>();
    private final List<Element> anecdotes = new ArrayList<>();

    private JokesServer(File dataFile) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
        NodeList nodes = doc.getElementsByTagName("category");
        for (int i = 0; i < nodes.getLength(); i++) categories.add((Element) nodes.item(i));
        nodes = doc.getElementsByTagName("anecdote");
        for (int i = 0; i < nodes.getLength(); i++) anecdotes.add((Element) nodes.item(i));
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, File dataFile) throws Exception {
        JokesServer data = new JokesServer(dataFile);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/get_categories.php", ex -> data.reply(ex, data.categoriesXml()));
        server.createContext("/v1/get_anecdote_categories.php",
                ex -> data.reply(ex, data.linksXml(idParameter(ex))));
        server.createContext("/v1/get_anecdotes.php",
                ex -> data.reply(ex, data.anecdotesXml(idParameter(ex))));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: JokesServer <port> <data file>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Anecdote server stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Every category with its name and slug. */
    private String categoriesXml() {
        StringBuilder xml = new StringBuilder();
        for (Element c : categories) {
            xml.append("<item id=\"").append(c.getAttribute("id")).append("\"><name>")
               .append(escape(c.getTextContent().trim())).append("</name><slug>")
               .append(escape(c.getAttribute("slug"))).append("</slug></item>");
        }
        return xml.toString();
    }

    /** The category links of the anecdotes up to the given id. */
    private String linksXml(long maxId) {
        StringBuilder xml = new StringBuilder();
        for (Element a : anecdotes) {
            if (Long.parseLong(a.getAttribute("id")) <= maxId) {
                xml.append("<item id=\"").append(a.getAttribute("id")).append("\" category=\"")
                   .append(a.getAttribute("category")).append("\"/>");
            }
        }
        return xml.toString();
    }

    /** The anecdotes newer than the given id. */
    private String anecdotesXml(long lastId) {
        StringBuilder xml = new StringBuilder();
        for (Element a : anecdotes) {
            if (Long.parseLong(a.getAttribute("id")) > lastId) {
                xml.append("<item id=\"").append(a.getAttribute("id")).append("\"><entry>")
                   .append(escape(a.getTextContent().trim())).append("</entry><author>")
                   .append(escape(a.getAttribute("author"))).append("</author><category>")
                   .append(a.getAttribute("category")).append("</category></item>");
            }
        }
        return xml.toString();
    }

    private static long idParameter(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        try {
            return Long.parseLong(params.getOrDefault("id", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void reply(HttpExchange exchange, String items) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><items>" + items + "</items>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
