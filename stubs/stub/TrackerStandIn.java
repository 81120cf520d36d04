/*
 * STAND-IN, not the real sites. It stands in, on this machine, for what the app reaches over the
 * network and can't here: the tracker's forum (tracker.php, viewtopic.php, a session cookie), the
 * bypass server, the two lists that the settings sheet downloads, the rating site's XML and the
 * images of the topics. Every answer is computed from the request and the data file. It serves on
 * 127.0.0.1 only.
 *
 *   java stubs/stub/TrackerStandIn.java PORT stubs/topics.tsv
 *
 * Its addresses: forum http://127.0.0.1:PORT/forum/ (a mirror; localhost:PORT is the second one),
 * bypass server /bypass?u=ADDRESS, lists /lists/, rating /rating/ID.xml, images /img/.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class TrackerStandIn {
    /** Rows on one page of tracker.php. */
    public static final int PAGE_SIZE = 10;
    public static final String SESSION_COOKIE = "phpbb2mysql_4_sid";

    static class Topic {
        int id, forum, daysAgo, sizeMb, seeders, peers, screens;
        String title, filmId;
        String[] rating;
        List<String[]> info = new ArrayList<>();
        List<String> comments = new ArrayList<>();
    }

    final Map<Integer, String[]> forums = new HashMap<>();
    final Map<Integer, Topic> topics = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Stand-in serving on http://127.0.0.1:" + args[0] + "/");
    }

    /** Starts serving; port 0 takes a free one (server.getAddress().getPort()). */
    public static HttpServer start(int port, String dataFile) throws IOException {
        TrackerStandIn standIn = new TrackerStandIn();
        standIn.read(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    void read(String dataFile) throws IOException {
        Topic topic = null;
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            switch (f[0]) {
                case "forum":
                    forums.put(Integer.valueOf(f[1]), new String[]{f[2], f[3]});
                    break;
                case "topic":
                    topic = new Topic();
                    topic.id = Integer.parseInt(f[1]);
                    topic.forum = Integer.parseInt(f[2]);
                    topic.daysAgo = Integer.parseInt(f[3]);
                    topic.sizeMb = Integer.parseInt(f[4]);
                    topic.seeders = Integer.parseInt(f[5]);
                    topic.peers = Integer.parseInt(f[6]);
                    topic.screens = Integer.parseInt(f[7]);
                    topic.title = f[8];
                    topics.put(topic.id, topic);
                    break;
                case "rating":
                    topic.filmId = f[1];
                    topic.rating = f;
                    break;
                case "info":
                    topic.info.add(new String[]{f[1], f[2]});
                    break;
                case "comment":
                    topic.comments.add(f[1]);
                    break;
                default:
            }
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            String host = exchange.getRequestHeaders().getFirst("Host");
            String port = host.substring(host.lastIndexOf(':') + 1);
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            Topic topic = path.equals("/forum/viewtopic.php") ? topics.get(toInt(query.get("t"), -1)) : null;
            String rating = path.matches("/rating/\\w+\\.xml") ? rating(path.substring(8, path.length() - 4)) : null;
            if (path.startsWith("/forum/") && (cookie == null || !cookie.contains(SESSION_COOKIE + "="))) {
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + UUID.randomUUID() + "; path=/");
            }
            if (path.equals("/forum/tracker.php")) {
                send(exchange, 200, "text/html; charset=utf-8", tracker(query).getBytes(StandardCharsets.UTF_8));
            } else if (topic != null) {
                send(exchange, 200, "text/html; charset=utf-8", topic(topic, "http://" + host).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/bypass") && query.containsKey("u")) {
                bypass(exchange, query.get("u"), "http://" + host + "/bypass?u=");
            } else if (path.equals("/lists/server_nnm.json")) {
                send(exchange, 200, "application/json", ("[" + server("127.0.0.1:" + port) + ","
                        + server("localhost:" + port) + "]").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/lists/mirror_nnm.json")) {
                send(exchange, 200, "application/json", ("[{\"link\":\"http://127.0.0.1:" + port + "/forum/\"},"
                        + "{\"link\":\"http://localhost:" + port + "/forum/\"}]").getBytes(StandardCharsets.UTF_8));
            } else if (rating != null) {
                send(exchange, 200, "text/xml; charset=utf-8", rating.getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/img/(poster|thumb|screen)/[\\w-]+\\.png")) {
                send(exchange, 200, "image/png", image(path));
            } else {
                send(exchange, 404, "text/plain", ("Not found: " + uri).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The search page: nm words in the title, f forum, c category, tm days, o and s order, start offset. */
    String tracker(Map<String, String> q) {
        String[] words = q.getOrDefault("nm", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        int f = toInt(q.get("f"), 0), c = toInt(q.get("c"), 0), tm = toInt(q.get("tm"), -1);
        Stream<Topic> found = topics.values().stream()
                .filter(t -> f == 0 || t.forum == f)
                .filter(t -> c == 0 || forums.get(t.forum)[0].equals(String.valueOf(c)))
                .filter(t -> tm <= 0 || t.daysAgo < tm)
                .filter(t -> Stream.of(words).allMatch(w -> t.title.toLowerCase(Locale.ROOT).contains(w)));
        Comparator<Topic> order;
        switch (toInt(q.get("o"), 1)) {
            case 2: order = Comparator.comparing(t -> t.title); break;
            case 7: order = Comparator.comparingInt(t -> t.sizeMb); break;
            case 10: order = Comparator.comparingInt(t -> t.seeders); break;
            case 11: order = Comparator.comparingInt(t -> t.peers); break;
            default: order = Comparator.comparingInt(t -> -t.daysAgo);
        }
        order = order.thenComparingInt(t -> t.id);
        if (toInt(q.get("s"), 2) == 2) order = order.reversed();
        List<Topic> page = found.sorted(order).skip(toInt(q.get("start"), 0)).limit(PAGE_SIZE).collect(Collectors.toList());
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Трекер</title></head><body>\n"
                + "<table class=\"forumline tablesorter\">\n<tbody>\n");
        for (int i = 0; i < page.size(); i++) {
            Topic t = page.get(i);
            LocalDate date = LocalDate.now(ZoneOffset.UTC).minusDays(t.daysAgo);
            html.append("<tr class=\"prow").append(i % 2 + 1).append("\">\n")
                    .append("<td class=\"gen\"><a href=\"tracker.php?f=").append(t.forum).append("\">")
                    .append(forums.get(t.forum)[1]).append("</a></td>\n")
                    .append("<td class=\"genmed\"><a class=\"genmed topictitle\" href=\"viewtopic.php?t=").append(t.id)
                    .append("\"><b>").append(t.title).append("</b></a></td>\n")
                    .append("<td class=\"gensmall\"><a href=\"download.php?id=").append(t.id).append("\" rel=\"nofollow\">DL</a></td>\n")
                    .append("<td class=\"gensmall\"><u>").append((long) t.sizeMb << 20).append("</u> ")
                    .append(t.sizeMb >= 1024 ? String.format(Locale.ROOT, "%.2f GB", t.sizeMb / 1024.0) : t.sizeMb + " MB")
                    .append("</td>\n<td class=\"seedmed\"><b>").append(t.seeders).append("</b></td>\n")
                    .append("<td class=\"leechmed\"><b>").append(t.peers).append("</b></td>\n")
                    .append("<td class=\"gensmall\">").append(t.seeders * 3 + t.id).append("</td>\n")
                    .append("<td title=\"Добавлено\" class=\"gensmall\"><u>").append(date.toEpochDay() * 86400)
                    .append("</u> ").append(String.format("%02d.%02d.%d", date.getDayOfMonth(), date.getMonthValue(), date.getYear()))
                    .append("<br>").append(String.format("%02d:%02d", 8 + t.id % 12, t.id * 7 % 60)).append("</td>\n</tr>\n");
        }
        return html.append("</tbody>\n</table>\n</body></html>\n").toString();
    }

    /** The topic page: the first post on one line (title, poster, info, rating-site link, screenshots), the magnet link, the comments. */
    String topic(Topic t, String site) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(t.title)
                .append("</title></head><body>\n<table class=\"forumline\">\n<tr><td class=\"row1\">")
                .append("<div class=\"postbody\"><span style=\"font-weight: bold\">").append(t.title).append("</span><br />")
                .append("<var class=\"postImg postImgAligned img-right\" title=\"").append(site).append("/img/poster/")
                .append(t.id).append(".png\">&#160;</var>");
        for (String[] info : t.info) {
            html.append("<span style=\"font-weight: bold\">").append(info[0]).append("</span> ").append(info[1]).append("<br/>");
        }
        if (t.filmId != null) {
            html.append("<a href=\"https://www.kinopoisk.ru/film/").append(t.filmId).append("/\" class=\"postLink\">Кинопоиск</a><br />");
        }
        if (t.screens > 0) {
            html.append("<span style=\"font-weight: bold\">Скриншоты:</span><br />");
            for (int i = 1; i <= t.screens; i++) {
                html.append("<a href=\"").append(site).append("/img/screen/").append(t.id).append('-').append(i)
                        .append(".png\" class=\"postLink\"><var class=\"postImg\" title=\"").append(site).append("/img/thumb/")
                        .append(t.id).append('-').append(i).append(".png\">&#160;</var></a> ");
            }
        }
        // The btih value here is the topic id written as 40 hex digits, so topic 1 gives
        // thirty-nine zeros and a 1; a real BitTorrent magnet link carries the SHA-1 hash of the
        // torrent's info section instead.
        html.append("</div></td></tr>\n<tr><td class=\"gensmall\"><a href=\"magnet:?xt=urn:btih:")
                .append(String.format("%040X", t.id)).append("\" title=\"magnet\">magnet</a></td></tr>\n");
        for (String comment : t.comments) {
            html.append("<tr><td class=\"row2\"><div class=\"postbody\">").append(comment).append("</div></td></tr>\n");
        }
        return html.append("</table>\n</body></html>\n").toString();
    }

    /** The bypass server: fetches an address on this machine, passes the cookies, and points the page's links back at itself. */
    void bypass(HttpExchange exchange, String address, String prefix) throws Exception {
        URL url = new URL(address);
        if (!url.getHost().equals("127.0.0.1") && !url.getHost().equals("localhost")) {
            send(exchange, 403, "text/plain", "Only this machine".getBytes(StandardCharsets.UTF_8));
            return;
        }
        URI target = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null);
        HttpURLConnection connection = (HttpURLConnection) new URL(target.toASCIIString()).openConnection();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        int code = connection.getResponseCode();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) exchange.getResponseHeaders().put("Set-Cookie", header.getValue());
        }
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] body = in == null ? new byte[0] : in.readAllBytes();
        String type = String.valueOf(connection.getContentType());
        if (type.startsWith("text/html")) {
            Matcher m = Pattern.compile("(href|src)=\"((?:https?:|[\\w./]+\\.php)[^\"]*)\"").matcher(new String(body, StandardCharsets.UTF_8));
            StringBuffer page = new StringBuffer();
            while (m.find()) {
                String link = URLEncoder.encode(target.resolve(m.group(2)).toString(), StandardCharsets.UTF_8);
                m.appendReplacement(page, Matcher.quoteReplacement(m.group(1) + "=\"" + prefix + link + "\""));
            }
            body = m.appendTail(page).toString().getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, code, type, body);
    }

    static String server(String host) {
        return "{\"prefixHttps\":\"http://\",\"hostWebLink\":\"" + host + "\",\"action\":\"/bypass\",\"actionPrefix\":\"?u=\","
                + "\"actionLink\":\"/bypass\",\"openLink\":\"?u=\",\"endLink\":\"\",\"proxyType\":\"web\"}";
    }

    /** The rating site's XML for a film id, or null for a film the data has no rating for. */
    String rating(String filmId) {
        for (Topic t : topics.values()) {
            if (filmId.equals(t.filmId)) {
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?><rating><kp_rating num_vote=\"" + t.rating[3] + "\">" + t.rating[2]
                        + "</kp_rating><imdb_rating num_vote=\"" + t.rating[5] + "\">" + t.rating[4] + "</imdb_rating></rating>";
            }
        }
        return null;
    }

    /** A plain image in one colour, which follows from its name; its size from its kind. */
    static byte[] image(String path) throws IOException {
        int w = path.startsWith("/img/poster") ? 200 : path.startsWith("/img/thumb") ? 80 : 640;
        int h = path.startsWith("/img/poster") ? 300 : path.startsWith("/img/thumb") ? 60 : 360;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.substring(path.lastIndexOf('/')).hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static int toInt(String value, int otherwise) {
        try {
            return value == null ? otherwise : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
