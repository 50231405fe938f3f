/*
 * Stand-in for the YourFeeds directory server (http://www.feeds.example:20009/servlet/FeedServ),
 * which can't be had here. It answers FeedLoader's three requests from what it is sent: it fetches
 * and reads the feeds and OPML files it is given, remembers each feed added, and searches those.
 * Adverts come from an ad service that is not rebuilt: one label and URL given on the command line
 * head every results page.
 *
 * Run: java stubs/FeedServ.java [advert-label advert-url]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeedServ {

    static final int PORT = 20009;
    static final int PAGE_SIZE = 10;

    /** Feeds told about through Add Feed and Add OPML: name by URL, in the order added. */
    static final Map<String, String> feeds = new LinkedHashMap<>();
    static String advert = null;

    public static void main(String[] args) throws Exception {
        if (args.length >= 2) advert = "iADVERTi\0" + args[0] + "\1" + args[1] + "\n";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/servlet/FeedServ", FeedServ::handle);
        server.start();
        System.out.println("FeedServ listening on port " + PORT);
    }

    static void handle(HttpExchange exchange) {
        String answer;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String type = query.getOrDefault("type", "");
            if (type.equals("addclientpod")) answer = addFeed(query.getOrDefault("podurl", ""));
            else if (type.equals("addclientOPML")) answer = addOpml(query.getOrDefault("OPMLurl", ""));
            else if (type.equals("searchfeeds")) answer = search(query.getOrDefault("q", ""), query.getOrDefault("p", "1"));
            else answer = "!Unknown request type: " + type;
        } catch (Exception e) {
            answer = "!Server error: " + e;
        }
        try {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        exchange.close();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Answers "<url> <title>" for an RSS or Atom feed; anything else gets "!Not a feed: <url>". */
    static String addFeed(String url) {
        String title;
        try {
            Element root = read(url);
            String kind = root.getLocalName();
            Element holder = kind.equals("feed") ? root : kind.equals("rss") || kind.equals("RDF") ? child(root, "channel") : null;
            title = holder == null ? null : text(child(holder, "title"));
        } catch (Exception e) {
            title = null;
        }
        if (title == null) return "!Not a feed: " + url;
        if (title.isEmpty()) title = url;
        remember(url, title);
        return url + " " + title;
    }

    /** Answers a line "<xmlUrl> <text>" for each outline of the OPML that has an xmlUrl. */
    static String addOpml(String url) {
        Element root;
        try {
            root = read(url);
        } catch (Exception e) {
            root = null;
        }
        if (root == null || !root.getLocalName().equals("opml")) return "!Could not read OPML from " + url;
        StringBuilder answer = new StringBuilder();
        NodeList outlines = root.getElementsByTagNameNS("*", "outline");
        for (int i = 0; i < outlines.getLength(); i++) {
            Element outline = (Element) outlines.item(i);
            String feedUrl = outline.getAttribute("xmlUrl").trim();
            if (feedUrl.isEmpty()) continue;
            String name = outline.getAttribute("text");
            if (name.isBlank()) name = outline.getAttribute("title");
            name = name.isBlank() ? feedUrl : name.trim().replaceAll("\\s+", " ");
            remember(feedUrl, name);
            answer.append(feedUrl).append(' ').append(name).append('\n');
        }
        return answer.toString();
    }

    /** One page of the feeds whose name or URL holds the term; page 1 is the first. */
    static String search(String term, String page) {
        int first = (Math.max(1, Integer.parseInt(page.trim())) - 1) * PAGE_SIZE;
        String wanted = term.toLowerCase(Locale.ROOT);
        List<String> lines = new ArrayList<>();
        synchronized (feeds) {
            for (Map.Entry<String, String> feed : feeds.entrySet()) {
                if (feed.getKey().toLowerCase(Locale.ROOT).contains(wanted) || feed.getValue().toLowerCase(Locale.ROOT).contains(wanted)) {
                    lines.add(feed.getValue() + "\36" + feed.getKey() + "\n");
                }
            }
        }
        if (first >= lines.size()) return "!No feeds found for " + term + "\n";
        StringBuilder answer = new StringBuilder("Results:" + term + "\n");
        if (advert != null) answer.append(advert);
        for (String line : lines.subList(first, Math.min(lines.size(), first + PAGE_SIZE))) answer.append(line);
        return answer.append(".\n").toString();
    }

    static void remember(String url, String name) {
        synchronized (feeds) {
            feeds.put(url, name);
        }
    }

    static Element read(String url) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try (InputStream in = connection.getInputStream()) {
            return factory.newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    static String text(Element element) {
        return element == null ? "" : element.getTextContent().trim().replaceAll("\\s+", " ");
    }
}
