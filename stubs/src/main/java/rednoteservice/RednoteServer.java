// Stand-in for the Rednote web service, which can't be had: a small server on the JDK's HTTP
// server with songs and their moods in memory. It serves the picker page, whose links the app
// intercepts, each song's clip, and each song's mood as the XML the app reads. Started by tests
// and the start on loopback, at the port of the app's picker address (rednoteSPC) and
// rednoteMoodURL; a test may point the "rednote_mood_url" setting at another port.
package rednoteservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RednoteServer {

    /** A song's mood: its id, list and text. */
    public static class Mood {
        final String moodId, listId, code, text;

        public Mood(String moodId, String listId, String code, String text) {
            this.moodId = moodId;
            this.listId = listId;
            this.code = code;
            this.text = text;
        }
    }

    private final HttpServer http;
    public final Map<String, Mood> moods = new ConcurrentHashMap<String, Mood>();

    /** On a free loopback port. */
    public RednoteServer() throws IOException {
        this(0);
    }

    public RednoteServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/rednote/mood", this::mood);
        http.createContext("/rednote/spc", this::picker);
        http.createContext("/rednote/clip", this::clip);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The value of the app's "rednote_mood_url" setting. */
    public String moodUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/rednote/mood?songId=";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    private void mood(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String songId = query == null ? "" : query.replaceFirst("^songId=", "");
        Mood mood = moods.get(songId);
        if (mood == null) {
            reply(exchange, 404, "<Response/>");
            return;
        }
        reply(exchange, 200, "<Response><SongId>" + escape(songId) + "</SongId><MoodId>" + escape(mood.moodId)
                + "</MoodId><ListMoodId>" + escape(mood.listId) + "</ListMoodId><Mood>" + escape(mood.code)
                + "</Mood><MoodText>" + escape(mood.text) + "</MoodText></Response>");
    }

    /**
     * Each song's links: its clip, its share page over http and https (the song id follows
     * "magentic/" and one separator), the link to it by its share page's text, and the spc: link
     * that picks it at once.
     */
    private void picker(HttpExchange exchange) throws IOException {
        StringBuilder page = new StringBuilder("<html><body>");
        for (Map.Entry<String, Mood> song : moods.entrySet()) {
            String id = escape(song.getKey());
            page.append("<p>").append(escape(song.getValue().text))
                    .append(" <a href=\"http://localhost:").append(http.getAddress().getPort()).append("/rednote/clip/magnetic/").append(id).append("\">clip</a>")
                    .append(" <a href=\"http://localhost/rednote/share/magentic/-").append(id).append("\">share</a>")
                    .append(" <a href=\"https://localhost/rednote/share/magentic/-").append(id).append("\">share</a>")
                    .append(" <a href=\"sms:?body=Rednote%20http://localhost/rednote/share/").append(id).append("\">text it</a>")
                    .append(" <a href=\"spc:share://localhost/rednote/share/").append(id)
                    .append("?rn=").append(escape(song.getValue().listId)).append("\">pick</a></p>");
        }
        reply(exchange, 200, page.append("</body></html>").toString());
    }

    private void clip(HttpExchange exchange) throws IOException {
        Mood mood = moods.get(exchange.getRequestURI().getPath().replaceFirst(".*/", ""));
        reply(exchange, mood == null ? 404 : 200, "<html><body>" + (mood == null ? "" : escape(mood.text)) + "</body></html>");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] out = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }
}
