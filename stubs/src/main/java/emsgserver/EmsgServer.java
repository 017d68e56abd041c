// Stand-in for the app's e-messaging server, which can't be had: a small working replacement on
// the JDK's HTTP server, in memory. It takes the forms the app posts, registers users under their
// handles, checks and logs them in, tells an install whether it knows its handle, links a user to another user's handle, relays texts to the
// linked user and answers the status calls; it pushes to a user's registration id through the
// Google Cloud Messaging stand-in. Started by tests and tries on loopback.
package emsgserver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EmsgServer {

    /** One registered user. */
    public static class User {
        public final String userId;
        public final String handle;
        public final String password;
        public volatile String regId;

        User(String userId, String handle, String password, String regId) {
            this.userId = userId;
            this.handle = handle;
            this.password = password;
            this.regId = regId;
        }
    }

    private final HttpServer http;
    private final Gson gson = new Gson();
    public final Map<String, User> users = new ConcurrentHashMap<String, User>();
    /** Relayed texts kept for users whose device could not be reached. */
    public final Map<String, Map<String, String>> undelivered = new ConcurrentHashMap<String, Map<String, String>>();
    private int nextUserId = 1;

    /** On a free loopback port. */
    public EmsgServer() throws IOException {
        this(0);
    }

    public EmsgServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/spatext/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The address the app's "emsg_server_url" setting takes. */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/spatext/";
    }

    private static Map<String, String> form(InputStream body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = body.read(buf)) > 0; ) bytes.write(buf, 0, n);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/spatext/".length());
        Map<String, String> form = form(exchange.getRequestBody());
        String reply;
        synchronized (this) {
            reply = answer(call, form);
        }
        byte[] out = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private User byHandle(String handle) {
        return handle == null ? null : users.get(handle);
    }

    private User byId(String userId) {
        for (User user : users.values()) if (user.userId.equals(userId)) return user;
        return null;
    }

    private static Map<String, String> json(String... pairs) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    private boolean push(User to, String type, String result, Object response) {
        Map<String, String> data = json("type", type, "result", result, "response", gson.toJson(response));
        return GoogleCloudMessaging.deliver(to.regId, data);
    }

    private String answer(String call, Map<String, String> form) {
        if (call.equals("register")) {
            String handle = form.get("handle");
            User user = byHandle(handle);
            // A handle that is registered already is refused; its owner logs in instead.
            if (handle == null || handle.isEmpty() || user != null) return "false";
            user = new User(Integer.toString(nextUserId++), handle, form.get("password"), form.get("regId"));
            users.put(handle, user);
            Map<String, String> registered = json("userid", user.userId, "regId", user.regId);
            push(user, "user_register", "true", registered);
            return gson.toJson(registered);
        }
        if (call.equals("check_user") || call.equals("login")) {
            User user = byHandle(form.get("handle"));
            if (user == null) return "false";
            if (call.equals("login") && !user.password.equals(form.get("password"))) {
                GoogleCloudMessaging.deliver(form.get("regId"), json("type", "authenticate", "result", "false", "response", "{}"));
                return "false";
            }
            user.regId = form.get("regId");
            Map<String, String> known = json("userid", user.userId, "regId", user.regId);
            push(user, "authenticate", "true", known);
            return gson.toJson(known);
        }
        if (call.equals("install")) {
            // data1 the install's handle, data2 its GCM id: "update" for a known handle, else "install".
            User user = byHandle(form.get("data1"));
            if (user == null) return "{\"Android\":[{\"status\":\"install\"}]}";
            user.regId = form.get("data2");
            return "{\"Android\":[" + gson.toJson(json("status", "update", "user_id", user.userId, "regid", user.regId, "handle", user.handle)) + "]}";
        }
        if (call.equals("link_request")) {
            User from = byHandle(form.get("handle"));
            User to = byHandle(form.get("link_handle"));
            if (from == null || !from.password.equals(form.get("password")) || to == null) return "false";
            push(from, "request", "true", json("userid", from.userId, "contactId", to.handle,
                    "linkUserId", to.userId, "linkNetworkId", "gcm"));
            push(to, "request_status", "true", json("sender_handle", from.handle, "sender_id", from.userId));
            return "true";
        }
        if (call.equals("send_message")) {
            User from = byHandle(form.get("sender_handle"));
            User to = byId(form.get("msg_link_id"));
            if (from == null || to == null) return gson.toJson(json("success", "0"));
            Map<String, String> text = json("sender_id", from.userId, "sender_handle", from.handle,
                    "msg_id", form.get("msg_id"), "msg_txt", form.get("msg_txt"), "msg_type", form.get("msg_type"));
            if (!push(to, "hmtmsg", "true", text)) undelivered.put(to.handle, text);
            return gson.toJson(json("success", "1"));
        }
        if (call.equals("check_status")) {
            User from = byHandle(form.get("sender_handle"));
            User to = byHandle(form.get("msg_link_handle"));
            if (from == null) return "false";
            if (to != null && to.regId != null && !to.regId.isEmpty()) {
                push(from, "update_status", "true", json("sender_handle", to.handle));
                return gson.toJson(json("status", "online"));
            }
            push(from, "check_status", "true", json("msg_link_handle", form.get("msg_link_handle")));
            return gson.toJson(json("status", "offline"));
        }
        if (call.equals("update_status")) {
            User from = byHandle(form.get("sender_handle"));
            User to = byHandle(form.get("msg_link_handle"));
            if (from == null || to == null) return "false";
            push(to, "update_status", "true", json("sender_handle", from.handle));
            return gson.toJson(json("status", "online"));
        }
        return "false";
    }
}
