/*
 * Answers each request from fixed data: both feed paths build the same channel from ITEMS, with
 * links on the request's Host header, and /agenda/rss only reformats dates through date(), which
 * parses and prints in the JVM's default time zone. One page and one PNG are served; any other
 * path gets 404 with no body.
 */
package host;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the event sites the agenda (pt.jalsavo.jitt.agenda) crawls. Under /agenda it serves
 * one small RSS feed, newest item first, in the two date styles the parsers read: /agenda/rss with
 * RFC 822 dates (XmlPullFeedParser, EventParser) and /agenda/bt with "yyyy-MM-dd HH:mm:ss"
 * (FeedParser, BarcelonaturismeParser); the event page the Crowler reads and its image. The second
 * item's page is gone (404).
 */
final class FeedServer implements HttpHandler {

    static final String BUILD = "2014-05-13 12:00:00";
    /** title, page, published, and the description's start date, end date and type */
    static final String[][] ITEMS = {
        {"Fado night", "/agenda/event/1", "2014-05-13 10:00:00", "2014-05-12 21:30", "2014-05-14", "Music"},
        {"Street market", "/agenda/event/2", "2014-05-12 09:00:00", "2014-05-20", "22:00", "Fair"},
    };
    private static final String PAGE = "<html><body><h1>Fado night</h1>\n"
            + "<p>From <span class=\"start\">12/05/2014</span> to <span class=\"until\">14/05/2014</span></p>\n"
            + "<p><span class=\"place\">Alfama</span>, <span class=\"hour\">21:30</span></p>\n"
            + "<img class=\"event\" src=\"/agenda/img/fado.png\">\n"
            + "<a hreflang=\"en\" href=\"/agenda/event/1?lang=en\">English</a>\n</body></html>\n";
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mM446IERAwQCgAkLgTJuqGdjwAAAABJRU5ErkJggg==");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        if (path.equals("/agenda/rss") || path.equals("/agenda/bt")) {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            body = feed(base, path.endsWith("rss")).getBytes(UTF_8);
            type = "application/rss+xml; charset=utf-8";
        } else if (path.equals("/agenda/event/1")) {
            body = PAGE.getBytes(UTF_8);
        } else if (path.equals("/agenda/img/fado.png")) {
            body = PNG;
            type = "image/png";
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String feed(String base, boolean rfc822) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Agenda</title><link>" + base + "/agenda</link><lastBuildDate>" + date(BUILD, rfc822)
                + "</lastBuildDate>\n");
        for (String[] i : ITEMS) {
            s.append("<item><title>").append(i[0]).append("</title><link>").append(base).append(i[1])
                    .append("</link><description><![CDATA[<font>Start date:</font>").append(i[3])
                    .append("<br><font>End date:</font>").append(i[4]).append("<br><font>Type:</font>")
                    .append(i[5]).append("<br>]]></description><pubDate>").append(date(i[2], rfc822))
                    .append("</pubDate><category>").append(i[5]).append("</category></item>\n");
        }
        return s.append("</channel></rss>\n").toString();
    }

    private static String date(String plain, boolean rfc822) {
        if (!rfc822) return plain;
        try {
            DateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(in.parse(plain));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
