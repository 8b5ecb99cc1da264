// Stand-in for Mazel Match's web service, which can't be had (see README). It answers /wscalls.php?call=NAME and
// /images/NAME for every host the app names, over http on port 80 and https on port 443, from its own state in memory:
// seeded from stubs/data/mazelmatch-service.json and changed as the calls ask.
package com.calravo.mazelmatch.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class MazelMatchService {

    static final String SEED = "mazelmatch-service.json";
    static final String LIKE = "1", PASS = "0";
    static final int MIN_IMAGES = 3, MAX_IMAGES = 7, MIN_INSIGHTS = 3, MIN_TEXT_INSIGHTS = 2;

    private static final String HANDLER_KEY = "mazelmatch.service.handler";
    private static MazelMatchService instance;

    public static class City {
        public String name, state, country;
        public double lat, lng;

        String label() {
            return name + ", " + state + ", " + country;
        }
    }

    public static class Image {
        public int id;
        public String desc = "", url;
    }

    public static class Media {
        public int id;
        public String url, type;
    }

    public static class User {
        public int id, age, callSecondsLeft;
        public String username, password, email, gender, seeks, memberSince, prt;
        public City city, otherCity;
        public boolean searchAround, disabled, subscribed;
        public Map<String, String> details = new LinkedHashMap<>();
        public Map<String, String> filters = new HashMap<>();
        public List<Image> images = new ArrayList<>();
        public Map<Integer, String> answers = new HashMap<>();
        public Map<Integer, Media> media = new HashMap<>();
    }

    public static class Message {
        public int id, senderId, receiverId;
        public String text, dateSent, dateRead;
        public boolean wasRead;
        public Set<Integer> deletedFor = new HashSet<>();
    }

    private JSONObject seed;
    private final List<City> cities = new ArrayList<>();
    private final Map<String, JSONArray> picklists = new HashMap<>();
    public final Map<Integer, User> users = new LinkedHashMap<>();
    /** "user:target" to LIKE or PASS. */
    public final Map<String, String> likes = new HashMap<>();
    /** viewer, viewed, oldest first. */
    public final List<int[]> views = new ArrayList<>();
    public final Set<String> favourites = new LinkedHashSet<>();
    public final Set<String> blocks = new HashSet<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public final List<String> feedback = new ArrayList<>();
    public final List<String[]> reports = new ArrayList<>();
    public final List<Map<String, String>> callNotifications = new ArrayList<>();
    /** The push server's outbox: each push is the callee's prt, the NotifyCallee fields and the caller's username. */
    public final List<Map<String, String>> pushes = new ArrayList<>();
    /** The calls that came over plain http, not https. */
    public final List<String> plainCalls = new ArrayList<>();
    private int nextId;

    /**
     * Starts the stand-in, and puts its state back to the seed. The ports are bound once for the JVM; each
     * Robolectric sandbox (a class loader of its own) points them at its own instance.
     */
    @SuppressWarnings("unchecked")
    public static synchronized MazelMatchService start() throws Exception {
        if (instance == null) {
            instance = new MazelMatchService();
        }
        AtomicReference<HttpHandler> current = (AtomicReference<HttpHandler>) System.getProperties().get(HANDLER_KEY);
        if (current == null) {
            current = new AtomicReference<>();
            listen(current);
            System.getProperties().put(HANDLER_KEY, current);
        }
        current.set(instance::handle);
        instance.reset();
        return instance;
    }

    private static void listen(AtomicReference<HttpHandler> current) throws Exception {
        HttpHandler handler = exchange -> current.get().handle(exchange);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/", handler);
        http.start();
        String keystore = System.getProperty("test.server.keystore");
        if (keystore != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            // Robolectric puts Conscrypt first among the providers: the server's TLS must come from it too
            SSLContext ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", handler);
            https.start();
        }
    }

    public synchronized void reset() throws Exception {
        try (InputStream in = MazelMatchService.class.getClassLoader().getResourceAsStream(SEED)) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        cities.clear();
        picklists.clear();
        users.clear();
        likes.clear();
        views.clear();
        favourites.clear();
        blocks.clear();
        messages.clear();
        files.clear();
        feedback.clear();
        reports.clear();
        callNotifications.clear();
        pushes.clear();
        plainCalls.clear();
        nextId = 100;
        JSONArray jCities = seed.getJSONArray("cities");
        for (int i = 0; i < jCities.length(); i++) {
            JSONObject c = jCities.getJSONObject(i);
            City city = new City();
            city.name = c.getString("city");
            city.state = c.getString("state");
            city.country = c.getString("country");
            city.lat = c.getDouble("lat");
            city.lng = c.getDouble("long");
            cities.add(city);
        }
        JSONObject jPicklists = seed.getJSONObject("picklists");
        for (String column : jPicklists.keySet()) {
            JSONArray values = jPicklists.getJSONArray(column);
            JSONArray rows = new JSONArray();
            for (int i = 0; i < values.length(); i++) {
                rows.put(new JSONObject().put("Id", String.valueOf(i + 1)).put("Value", values.getString(i)));
            }
            picklists.put(column, rows);
        }
        files.put("noimageman.jpg", picture(Color.LIGHT_GRAY, 300, 400));
        files.put("noimagewoman.jpg", picture(Color.LIGHT_GRAY, 300, 400));
        JSONArray jUsers = seed.getJSONArray("users");
        for (int i = 0; i < jUsers.length(); i++) {
            JSONObject u = jUsers.getJSONObject(i);
            User user = new User();
            user.id = u.getInt("id");
            user.username = u.getString("username");
            user.password = u.getString("password");
            user.email = u.getString("email");
            user.gender = u.getString("gender");
            user.seeks = u.getString("seeks");
            user.age = u.getInt("age");
            user.city = findCity(u.getString("city"));
            user.memberSince = u.getString("member_since");
            user.callSecondsLeft = seed.getInt("call_minutes") * 60;
            JSONObject details = u.getJSONObject("details");
            for (String column : details.keySet()) {
                user.details.put(column, details.isNull(column) ? null : details.getString(column));
            }
            for (int p = 1; p <= u.getInt("pictures"); p++) {
                Image image = new Image();
                image.id = nextId++;
                image.url = "u" + user.id + "_" + image.id + ".jpg";
                files.put(image.url, picture(Color.getHSBColor((user.id * 7 + p) / 20f, 0.3f, 0.9f), 300, 400));
                user.images.add(image);
            }
            JSONObject answers = u.getJSONObject("answers");
            for (String question : answers.keySet()) {
                user.answers.put(Integer.parseInt(question), answers.getString(question));
            }
            JSONArray videos = u.getJSONArray("videos");
            for (int v = 0; v < videos.length(); v++) {
                Media media = new Media();
                media.id = nextId++;
                media.url = "m" + media.id + ".mp4";
                media.type = "20";
                files.put(media.url, ("blank video placeholder " + media.id).getBytes(StandardCharsets.US_ASCII));
                user.media.put(videos.getInt(v), media);
            }
            users.put(user.id, user);
        }
        JSONObject interactions = seed.getJSONObject("interactions");
        JSONArray jLikes = interactions.getJSONArray("likes");
        for (int i = 0; i < jLikes.length(); i++) {
            likes.put(jLikes.getJSONArray(i).getInt(0) + ":" + jLikes.getJSONArray(i).getInt(1), jLikes.getJSONArray(i).getString(2));
        }
        JSONArray jViews = interactions.getJSONArray("views");
        for (int i = 0; i < jViews.length(); i++) {
            views.add(new int[]{jViews.getJSONArray(i).getInt(0), jViews.getJSONArray(i).getInt(1)});
        }
        JSONArray jMessages = interactions.getJSONArray("messages");
        for (int i = 0; i < jMessages.length(); i++) {
            JSONObject jm = jMessages.getJSONObject(i);
            Message m = new Message();
            m.id = nextId++;
            m.senderId = jm.getInt("from");
            m.receiverId = jm.getInt("to");
            m.text = jm.getString("text");
            m.dateSent = jm.getString("date");
            messages.add(m);
        }
    }

    /** A test's own call: the paid subscription of a user (is_s). */
    public synchronized void setSubscribed(int userId, boolean subscribed) {
        users.get(userId).subscribed = subscribed;
    }

    public synchronized User user(String username) {
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(username)) {
                return user;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            byte[] reply;
            String type = "text/plain; charset=UTF-8";
            int status = 200;
            synchronized (this) {
                if (path.startsWith("/images/")) {
                    reply = files.get(path.substring("/images/".length()));
                    type = "image/png";
                    if (reply == null) {
                        status = 404;
                        reply = new byte[0];
                    }
                } else if (path.endsWith("/wscalls.php")) {
                    Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
                    if (!(exchange instanceof HttpsExchange)) {
                        plainCalls.add(params.get("call"));
                    }
                    Object result = call(params.getOrDefault("call", ""), params, body, exchange.getRequestHeaders().getFirst("Content-Type"));
                    if (result == null) {
                        status = 404;
                        result = "Unknown call";
                    }
                    reply = result.toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 404;
                    reply = new byte[0];
                }
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0) {
                exchange.getResponseBody().write(reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The file of a multipart/form-data body with one part. */
    static byte[] uploadedFile(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        return Arrays.copyOfRange(body, start, end < 0 ? body.length : end);
    }

    // ---------------------------------------------------------------------------------------------- calls

    Object call(String name, Map<String, String> p, byte[] body, String contentType) throws Exception {
        switch (name) {
            case "GetEULA": return seed.getString("eula");
            case "GetAppSettingsValues": return seed.getJSONArray("settings");
            case "Login": return login(p.get("username"), p.get("password"));
            case "RegisterUser": return register(p);
            case "GetUserLoginInfo": return loginInfo(userOf(p, "user_id"));
            case "UpdateUserLoginInfo": return updateLoginInfo(userOf(p, "user_id"), p);
            case "GetHomeStats": return homeStats(userOf(p, "user_id"));
            case "DisableUserAccount": userOf(p, "user_id").disabled = true; return "0";
            case "DeleteUserAccount": return deleteUser(userOf(p, "user_id"));
            case "UpdateSettingValue": feedback.add(p.get("record_value")); return "0";
            case "UpdateUserMediaQuestion": return answer(userOf(p, "user_id"), Integer.parseInt(p.get("record_id")), p.get("record_value"));
            case "UpdateUserReport":
                reports.add(new String[]{p.get("user_id"), p.get("viewed_id"), picklistValue("report_reason", p.get("record_id")), p.get("record_value")});
                return "0";
            case "GetPicklistValues": return picklists.getOrDefault(p.get("column_id"), new JSONArray());
            case "UpdateUserProperty": return updateProperty(userOf(p, "user_id"), p.get("column_name"), p.get("new_value"));
            case "UpdateUserFilter": return updateFilter(userOf(p, "user_id"), p.get("column_name"), p.get("new_value"));
            case "GetUserFiltersLayout": return filtersLayout(userOf(p, "user_id"));
            case "ClearAllUserFilters": userOf(p, "user_id").filters.clear(); return "0";
            case "GetUserLayoutValuesWithMedia": return profile(userOf(p, "user_id"), userOf(p, "current_user_id"));
            case "UpdateLikeNI": likes.put(p.get("user_id") + ":" + p.get("target_id"), p.get("row_type")); return "0";
            case "UndoLike": likes.remove(p.get("user_id") + ":" + p.get("target_id")); return "0";
            case "SetFavourite": return setFlag(favourites, p.get("user_id") + ":" + p.get("favourite_id"), "1".equals(p.get("set_as")));
            case "ToggleFavourite": return setFlag(favourites, p.get("user_id") + ":" + p.get("favourite_id"), !favourites.contains(p.get("user_id") + ":" + p.get("favourite_id")));
            case "ToggleBlock": return setFlag(blocks, p.get("user_id") + ":" + p.get("blocked_id"), !blocks.contains(p.get("user_id") + ":" + p.get("blocked_id")));
            case "PostImage": return postImage(userOf(p, "user_id"), uploadedFile(body, contentType));
            case "RotateUserImage": return rotateImage(userOf(p, "user_id"), Integer.parseInt(p.get("image_id")), Integer.parseInt(p.get("direction")));
            case "RemoveUserImage": return userOf(p, "user_id").images.removeIf(i -> i.id == Integer.parseInt(p.get("image_id"))) ? "0" : "No such picture";
            case "PostMedia": return postMedia(userOf(p, "user_id"), Integer.parseInt(p.get("qid")), p.get("mtype"), uploadedFile(body, contentType));
            case "RemoveUserMedia": userOf(p, "user_id").media.remove(Integer.parseInt(p.get("q_id"))); return "0";
            case "MatchesWithLikes": return rows(candidates(userOf(p, "user_id")));
            case "Matches":
            case "GetMatches": return rows(matches(userOf(p, "user_id")));
            case "GetLikes": return rows(likesOf(userOf(p, "user_id"), "1".equals(p.get("viewed_id")), p.getOrDefault("row_type", "")));
            case "GetGlances": return rows(glances(userOf(p, "user_id"), "1".equals(p.get("viewed_id"))));
            case "GetStarred": return rows(starred(userOf(p, "user_id"), "1".equals(p.get("viewed_id"))));
            case "GetUserLocSettings": return new JSONArray().put(locSettings(userOf(p, "user_id")));
            case "UpdateUserLocSettings": return updateLocSettings(userOf(p, "user_id"), p);
            case "ACListGPS": return citiesMatching(p.getOrDefault("subquery", ""));
            case "GetInbox": return inbox(userOf(p, "user_id"), "1".equals(p.get("received")));
            case "GetConversation": return conversation(userOf(p, "user_id"), userOf(p, "sender_id"), userOf(p, "receiver_id"));
            case "AddConversationAN": return addMessage(userOf(p, "sender_id"), userOf(p, "receiver_id"), p.get("message"), p.get("date_sent"));
            case "DeleteConversation": return deleteConversation(userOf(p, "user_id"), userOf(p, "sender_id"), userOf(p, "receiver_id"));
            case "GetMsgMeta": return msgMeta(userOf(p, "c1_id"), userOf(p, "c2_id"));
            case "GetCallMeta": return callMeta(userOf(p, "c1_id"), userOf(p, "c2_id"));
            case "UpdateUserPRT": userOf(p, "user_id").prt = p.get("prt"); return "0";
            case "NotifyCallee": return notifyCallee(p);
            case "UpdCallLog": return logCall(userOf(p, "c1"), p.get("t1"), p.get("t2"));
            default: return null;
        }
    }

    private JSONObject notifyCallee(Map<String, String> p) throws Exception {
        callNotifications.add(p);
        User callee = userOf(p, "c2_id");
        if (callee != null && callee.prt != null) {
            Map<String, String> push = new HashMap<>(p);
            push.remove("call");
            push.put("prt", callee.prt);
            push.put("username", userOf(p, "c1_id").username);
            pushes.add(push);
        }
        return status(0, "");
    }

    private User userOf(Map<String, String> p, String name) {
        try {
            return users.get(Integer.parseInt(p.get(name)));
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject status(int code, String message) throws Exception {
        return new JSONObject().put("error_code", String.valueOf(code)).put("error_message", message);
    }

    private static String setFlag(Set<String> set, String key, boolean on) {
        if (on) {
            set.add(key);
        } else {
            set.remove(key);
        }
        return "0";
    }

    // ---------------------------------------------------------------------------------------------- accounts

    private JSONObject login(String username, String password) throws Exception {
        User user = user(username == null ? "" : username.trim());
        if (user == null || !user.password.equals(password)) {
            return status(1, "The name or the password is wrong.");
        }
        boolean restored = user.disabled;
        user.disabled = false;
        return status(0, "").put("user_id", String.valueOf(user.id))
                .put("profile_complete", isComplete(user) ? "1" : "0")
                .put("was_restored", restored ? "1" : "0");
    }

    private JSONObject register(Map<String, String> p) throws Exception {
        String username = p.getOrDefault("username", "").trim();
        for (String field : new String[]{"username", "email", "password", "gender", "seeks"}) {
            if (p.getOrDefault(field, "").trim().isEmpty()) {
                return status(2, "Please fill in every field.");
            }
        }
        if (user(username) != null) {
            return status(1, "The name " + username + " is already taken.");
        }
        if (!p.get("email").contains("@")) {
            return status(3, "Please enter a valid e-mail address.");
        }
        User user = new User();
        user.id = nextId++;
        user.username = username;
        user.email = p.get("email").trim();
        user.password = p.get("password");
        user.gender = p.get("gender");
        user.seeks = p.get("seeks");
        user.age = 18;
        user.city = cities.get(0);
        user.memberSince = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
        user.callSecondsLeft = seed.getInt("call_minutes") * 60;
        for (String column : picklistColumns(seed.getJSONObject("profile_layout"))) {
            user.details.put(column, null);
        }
        users.put(user.id, user);
        return status(0, "").put("user_id", String.valueOf(user.id));
    }

    private JSONObject loginInfo(User user) throws Exception {
        return new JSONObject().put("username", user.username).put("email", user.email);
    }

    private String updateLoginInfo(User user, Map<String, String> p) {
        String username = p.get("username");
        if (username != null) {
            User other = user(username.trim());
            if (username.trim().isEmpty() || (other != null && other != user)) {
                return "The name " + username + " can't be used.";
            }
            user.username = username.trim();
        }
        String email = p.get("email");
        if (email != null) {
            if (!email.contains("@")) {
                return "Please enter a valid e-mail address.";
            }
            user.email = email.trim();
        }
        String password = p.get("password");
        if (password != null && !password.isEmpty()) {
            user.password = password;
        }
        return "0";
    }

    private String deleteUser(User user) {
        users.remove(user.id);
        String id = String.valueOf(user.id);
        likes.keySet().removeIf(k -> Arrays.asList(k.split(":")).contains(id));
        favourites.removeIf(k -> Arrays.asList(k.split(":")).contains(id));
        blocks.removeIf(k -> Arrays.asList(k.split(":")).contains(id));
        views.removeIf(v -> v[0] == user.id || v[1] == user.id);
        messages.removeIf(m -> m.senderId == user.id || m.receiverId == user.id);
        return "0";
    }

    private JSONObject homeStats(User user) throws Exception {
        int unread = 0;
        for (Message m : messages) {
            if (m.receiverId == user.id && !m.wasRead && !m.deletedFor.contains(user.id)) {
                unread++;
            }
        }
        return new JSONObject().put("unread_messages", String.valueOf(unread))
                .put("likes_received", String.valueOf(likesOf(user, true, LIKE).size()))
                .put("views_received", String.valueOf(glances(user, true).size()))
                .put("image_url", mainImage(user));
    }

    /** The rules of DetailViewController: enough pictures, every detail, and the insights with a video. */
    boolean isComplete(User user) {
        int text = Math.min(user.answers.size(), MIN_TEXT_INSIGHTS);
        return user.images.size() >= MIN_IMAGES && !user.details.containsValue(null) && user.city != null
                && !user.media.isEmpty() && text + user.media.size() >= MIN_INSIGHTS;
    }

    // ---------------------------------------------------------------------------------------------- profile

    private static List<String> picklistColumns(JSONObject layout) throws Exception {
        List<String> columns = new ArrayList<>();
        JSONArray rows = layout.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("type").equals("Picklist")) {
                columns.add(rows.getJSONObject(i).getString("col"));
            }
        }
        return columns;
    }

    private String picklistValue(String column, String id) throws Exception {
        JSONArray values = picklists.getOrDefault(column, new JSONArray());
        for (int i = 0; i < values.length(); i++) {
            if (values.getJSONObject(i).getString("Id").equals(id.trim())) {
                return values.getJSONObject(i).getString("Value");
            }
        }
        return null;
    }

    /** "3", "'1, 2'" or "''" to the Values shown, joined by ", "; null when none. */
    private String picklistValues(String column, String newValue) throws Exception {
        List<String> values = new ArrayList<>();
        for (String id : newValue.replace("'", "").split(",")) {
            if (!id.trim().isEmpty() && picklistValue(column, id) != null) {
                values.add(picklistValue(column, id));
            }
        }
        return values.isEmpty() ? null : String.join(", ", values);
    }

    private String updateProperty(User user, String column, String newValue) throws Exception {
        if (!user.details.containsKey(column)) {
            return "Unknown property " + column;
        }
        String value = picklistValues(column, newValue);
        if (value == null) {
            return "Please make a choice.";
        }
        user.details.put(column, value);
        return "0";
    }

    private String answer(User user, int question, String text) {
        user.answers.put(question, text);
        user.media.remove(question);
        return "0";
    }

    String mainImage(User user) {
        if (user.images.isEmpty()) {
            return user.gender.equals("Man") ? "noimageman.jpg" : "noimagewoman.jpg";
        }
        return user.images.get(0).url;
    }

    private JSONObject profile(User viewed, User current) throws Exception {
        if (viewed != current) {
            views.add(new int[]{current.id, viewed.id});
        }
        JSONObject json = new JSONObject();
        JSONObject images = new JSONObject();
        for (int i = 0; i < viewed.images.size(); i++) {
            Image image = viewed.images.get(i);
            images.put(String.valueOf(i), new JSONObject().put("image_id", String.valueOf(image.id))
                    .put("image_desc", image.desc).put("image_url", image.url));
        }
        json.put("images", images);
        String c = current.id + ":" + viewed.id, v = viewed.id + ":" + current.id;
        json.put("interactions", new JSONObject().put("0", new JSONObject()
                .put("id", String.valueOf(viewed.id)).put("username", viewed.username)
                .put("has_been_starred", flag(favourites.contains(c)))
                .put("has_conversed", flag(!conversationOf(current, viewed).isEmpty()))
                .put("has_been_liked", flag(LIKE.equals(likes.get(c))))
                .put("has_been_disliked", flag(PASS.equals(likes.get(c))))
                .put("has_been_blocked", flag(blocks.contains(c)))
                .put("is_s", flag(current.subscribed))
                .put("they_liked_you", flag(LIKE.equals(likes.get(v))))
                .put("they_msg_you", flag(hasWritten(viewed, current)))));
        JSONObject layout = seed.getJSONObject("profile_layout");
        json.put("layout_headings", headings(layout));
        JSONObject labels = new JSONObject();
        JSONObject details = new JSONObject().put("gender", viewed.gender);
        JSONArray rows = layout.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String column = row.getString("col");
            labels.put(String.valueOf(i), label(layout, row)
                    .put("is_read_only", flag(row.optBoolean("read_only")))
                    .put("has_source", flag(row.getString("type").equals("Picklist"))));
            details.put(column, nullable(detailValue(viewed, column)));
        }
        json.put("layout_labels", labels);
        json.put("user_details", new JSONObject().put("0", details));
        JSONObject questions = new JSONObject();
        JSONArray jQuestions = seed.getJSONArray("questions");
        for (int i = 0; i < jQuestions.length(); i++) {
            JSONObject q = jQuestions.getJSONObject(i);
            int id = q.getInt("id");
            Media media = viewed.media.get(id);
            questions.put(String.valueOf(i), new JSONObject().put("question_id", String.valueOf(id))
                    .put("question_desc", q.getString("text"))
                    .put("answer_desc", nullable(viewed.answers.get(id)))
                    .put("media_answer_id", media == null ? JSONObject.NULL : String.valueOf(media.id))
                    .put("answer_url", media == null ? JSONObject.NULL : media.url)
                    .put("media_type", media == null ? JSONObject.NULL : media.type)
                    .put("media_duration", String.valueOf(q.getInt("media_duration"))));
        }
        json.put("layout_questions", questions);
        return json;
    }

    private String detailValue(User user, String column) {
        switch (column) {
            case "lives_in": return user.city == null ? null : user.city.label();
            case "email": return user.email;
            case "member_since": return user.memberSince;
            default: return user.details.get(column);
        }
    }

    private static String flag(boolean on) {
        return on ? "1" : "0";
    }

    private static Object nullable(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static JSONObject headings(JSONObject layout) throws Exception {
        JSONObject headings = new JSONObject();
        JSONArray groups = layout.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            headings.put(String.valueOf(i), new JSONObject().put("filter_grouping_id", groups.getJSONObject(i).getInt("id")));
        }
        return headings;
    }

    private static JSONObject label(JSONObject layout, JSONObject row) throws Exception {
        String groupName = "";
        JSONArray groups = layout.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getInt("id") == row.getInt("group")) {
                groupName = groups.getJSONObject(i).getString("name");
            }
        }
        return new JSONObject().put("filter_col_name", row.getString("col")).put("filter_desc_name", row.getString("name"))
                .put("column_type", row.getString("type")).put("filter_column_type", row.optString("choice", ""))
                .put("filter_desc_grouping_id", String.valueOf(row.getInt("group"))).put("filter_grouping_name", groupName);
    }

    // ---------------------------------------------------------------------------------------------- pictures and media

    static byte[] picture(Color color, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String postImage(User user, byte[] picture) {
        if (user.images.size() >= MAX_IMAGES) {
            return "No more than " + MAX_IMAGES + " pictures";
        }
        Image image = new Image();
        image.id = nextId++;
        image.url = "u" + user.id + "_" + image.id + ".jpg";
        files.put(image.url, picture);
        user.images.add(image);
        return image.id + "|" + image.url;
    }

    /** Turns the stored picture a quarter: direction 1 to the right, -1 to the left. */
    private String rotateImage(User user, int imageId, int direction) throws Exception {
        for (Image image : user.images) {
            if (image.id == imageId) {
                BufferedImage source = ImageIO.read(new ByteArrayInputStream(files.get(image.url)));
                int w = source.getWidth(), h = source.getHeight();
                BufferedImage turned = new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < w; x++) {
                    for (int y = 0; y < h; y++) {
                        turned.setRGB(direction > 0 ? h - 1 - y : y, direction > 0 ? x : w - 1 - x, source.getRGB(x, y));
                    }
                }
                files.put(image.url, png(turned));
                return "0";
            }
        }
        return "No such picture";
    }

    private String postMedia(User user, int question, String type, byte[] file) {
        Media media = new Media();
        media.id = nextId++;
        media.url = "m" + media.id + ".mp4";
        media.type = type;
        files.put(media.url, file);
        user.media.put(question, media);
        user.answers.remove(question);
        return media.id + "|" + media.url;
    }

    // ---------------------------------------------------------------------------------------------- lists of users

    private boolean visible(User viewer, User user) {
        return user != null && user != viewer && !user.disabled
                && !blocks.contains(viewer.id + ":" + user.id) && !blocks.contains(user.id + ":" + viewer.id);
    }

    private JSONArray rows(List<User> list) throws Exception {
        JSONArray rows = new JSONArray();
        for (User user : list) {
            rows.put(new JSONObject().put("id", String.valueOf(user.id)).put("username", user.username)
                    .put("gender", user.gender).put("age", String.valueOf(user.age))
                    .put("city", user.city == null ? "" : user.city.name)
                    .put("marital_status", nullable(user.details.get("marital_status")))
                    .put("image_url", mainImage(user)));
        }
        return rows;
    }

    City searchPlace(User user) {
        return user.searchAround && user.otherCity != null ? user.otherCity : user.city;
    }

    static double distanceKm(City a, City b) {
        double dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private int sliderFilter(User user, String column) throws Exception {
        String value = user.filters.get(column);
        if (value != null) {
            return Integer.parseInt(value);
        }
        JSONArray rows = seed.getJSONObject("filter_layout").getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("col").equals(column)) {
                String params = rows.getJSONObject(i).getString("params");
                return Integer.parseInt(params.substring(params.indexOf("default=") + "default=".length()));
            }
        }
        throw new IllegalArgumentException(column);
    }

    /** Users to swipe: of the gender sought, within the filters and the search place, not yet liked or passed; nearest first. */
    List<User> candidates(User me) throws Exception {
        List<User> found = new ArrayList<>();
        int minAge = sliderFilter(me, "min_age"), maxAge = sliderFilter(me, "max_age"), distance = sliderFilter(me, "distance");
        City place = searchPlace(me);
        for (User user : users.values()) {
            if (visible(me, user) && user.gender.equals(me.seeks) && user.seeks.equals(me.gender)
                    && !likes.containsKey(me.id + ":" + user.id) && user.age >= minAge && user.age <= maxAge
                    && distanceKm(place, user.city) <= distance && matchesPicklistFilters(me, user)) {
                found.add(user);
            }
        }
        found.sort((a, b) -> Double.compare(distanceKm(place, a.city), distanceKm(place, b.city)));
        return found;
    }

    private boolean matchesPicklistFilters(User me, User user) {
        for (Map.Entry<String, String> filter : me.filters.entrySet()) {
            if (!picklists.containsKey(filter.getKey()) || filter.getValue() == null) {
                continue;
            }
            String value = user.details.get(filter.getKey());
            if (value == null) {
                return false;
            }
            List<String> wanted = Arrays.asList(filter.getValue().split(", "));
            boolean any = false;
            for (String v : value.split(", ")) {
                any |= wanted.contains(v);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    List<User> matches(User me) {
        List<User> found = new ArrayList<>();
        for (User user : users.values()) {
            if (visible(me, user) && LIKE.equals(likes.get(me.id + ":" + user.id)) && LIKE.equals(likes.get(user.id + ":" + me.id))) {
                found.add(user);
            }
        }
        return found;
    }

    /** Likes (row type 1), passes (0) or both (empty) the user made, or, actedOn, that were made on him. */
    List<User> likesOf(User me, boolean actedOn, String rowType) {
        List<User> found = new ArrayList<>();
        for (User user : users.values()) {
            String kind = likes.get(actedOn ? user.id + ":" + me.id : me.id + ":" + user.id);
            if (visible(me, user) && kind != null && (rowType.isEmpty() || rowType.equals(kind))) {
                found.add(user);
            }
        }
        return found;
    }

    /** Users the user viewed or, actedOn, who viewed him: the latest first. */
    List<User> glances(User me, boolean actedOn) {
        Set<User> found = new LinkedHashSet<>();
        for (int i = views.size() - 1; i >= 0; i--) {
            int[] view = views.get(i);
            User user = users.get(actedOn ? view[0] : view[1]);
            if ((actedOn ? view[1] : view[0]) == me.id && visible(me, user)) {
                found.add(user);
            }
        }
        return new ArrayList<>(found);
    }

    List<User> starred(User me, boolean actedOn) {
        List<User> found = new ArrayList<>();
        for (User user : users.values()) {
            if (visible(me, user) && favourites.contains(actedOn ? user.id + ":" + me.id : me.id + ":" + user.id)) {
                found.add(user);
            }
        }
        return found;
    }

    // ---------------------------------------------------------------------------------------------- filters and places

    private String updateFilter(User user, String column, String newValue) throws Exception {
        if (picklists.containsKey(column)) {
            user.filters.put(column, picklistValues(column, newValue));
        } else {
            user.filters.put(column, String.valueOf(Integer.parseInt(newValue.trim())));
        }
        return "0";
    }

    private JSONObject filtersLayout(User user) throws Exception {
        JSONObject layout = seed.getJSONObject("filter_layout");
        JSONObject labels = new JSONObject();
        JSONArray rows = layout.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String column = row.getString("col");
            Object value;
            if (row.getString("type").equals("MinMaxSlider")) {
                value = String.valueOf(sliderFilter(user, column));
            } else if (row.getString("type").equals("showLocation")) {
                value = searchPlace(user).label();
            } else {
                value = nullable(user.filters.get(column));
            }
            labels.put(String.valueOf(i), label(layout, row).put("filter_value", value).put("filter_parameters", row.optString("params", "")));
        }
        return new JSONObject().put("layout_headings", headings(layout)).put("layout_labels", labels);
    }

    private JSONObject locSettings(User user) throws Exception {
        City other = user.otherCity;
        return new JSONObject().put("search_mode", user.searchAround ? "1" : "0")
                .put("country_name", user.city.country).put("state", user.city.state).put("city", user.city.name)
                .put("latitude", String.valueOf(user.city.lat)).put("longitude", String.valueOf(user.city.lng))
                .put("other_country", other == null ? JSONObject.NULL : other.country)
                .put("other_state", other == null ? JSONObject.NULL : other.state)
                .put("other_city", other == null ? JSONObject.NULL : other.name)
                .put("other_lat", other == null ? JSONObject.NULL : String.valueOf(other.lat))
                .put("other_long", other == null ? JSONObject.NULL : String.valueOf(other.lng));
    }

    City nearestCity(double lat, double lng) {
        City point = new City();
        point.lat = lat;
        point.lng = lng;
        City nearest = null;
        for (City city : cities) {
            if (nearest == null || distanceKm(point, city) < distanceKm(point, nearest)) {
                nearest = city;
            }
        }
        return nearest;
    }

    private String updateLocSettings(User user, Map<String, String> p) {
        City city = nearestCity(Double.parseDouble(p.get("latitude")), Double.parseDouble(p.get("longitude")));
        user.searchAround = "1".equals(p.get("search_mode"));
        if (user.searchAround) {
            user.otherCity = city;
        } else {
            user.city = city;
        }
        return "0";
    }

    private City findCity(String name) {
        for (City city : cities) {
            if (city.name.equals(name)) {
                return city;
            }
        }
        return null;
    }

    private JSONArray citiesMatching(String text) throws Exception {
        JSONArray found = new JSONArray();
        String wanted = text.trim().toLowerCase(Locale.US);
        for (City city : cities) {
            if (!wanted.isEmpty() && city.label().toLowerCase(Locale.US).contains(wanted)) {
                found.put(new JSONObject().put("other_city", city.name).put("other_state", city.state)
                        .put("other_country", city.country).put("other_lat", String.valueOf(city.lat))
                        .put("other_long", String.valueOf(city.lng)));
            }
        }
        return found;
    }

    // ---------------------------------------------------------------------------------------------- messages and calls

    List<Message> conversationOf(User me, User other) {
        List<Message> found = new ArrayList<>();
        for (Message m : messages) {
            if (((m.senderId == me.id && m.receiverId == other.id) || (m.senderId == other.id && m.receiverId == me.id))
                    && !m.deletedFor.contains(me.id)) {
                found.add(m);
            }
        }
        return found;
    }

    /** The messages the user received or sent, the latest first, each with the other member's name and picture. */
    private JSONArray inbox(User me, boolean received) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            User other = users.get(received ? m.senderId : m.receiverId);
            if ((received ? m.receiverId : m.senderId) == me.id && !m.deletedFor.contains(me.id) && other != null) {
                rows.put(new JSONObject().put("sender_id", String.valueOf(m.senderId)).put("receiver_id", String.valueOf(m.receiverId))
                        .put("username", other.username).put("image_url", mainImage(other)).put("message", m.text)
                        .put("date_sent", m.dateSent).put("was_read", flag(m.wasRead)));
            }
        }
        return rows;
    }

    private boolean hasWritten(User from, User to) {
        for (Message m : messages) {
            if (m.senderId == from.id && m.receiverId == to.id) {
                return true;
            }
        }
        return false;
    }

    private JSONArray conversation(User me, User sender, User receiver) throws Exception {
        JSONArray rows = new JSONArray();
        for (Message m : conversationOf(me, sender == me ? receiver : sender)) {
            rows.put(new JSONObject().put("sender_id", String.valueOf(m.senderId)).put("message", m.text)
                    .put("date_sent", m.dateSent).put("image_url", mainImage(users.get(m.senderId)))
                    .put("was_read", flag(m.wasRead)).put("date_read", nullable(m.dateRead)));
            if (m.receiverId == me.id && !m.wasRead) {
                m.wasRead = true;
                m.dateRead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date());
            }
        }
        return rows;
    }

    private JSONObject addMessage(User sender, User receiver, String text, String dateSent) throws Exception {
        JSONObject meta = msgMeta(sender, receiver);
        if (!meta.getString("error_code").equals("0")) {
            return meta;
        }
        Message m = new Message();
        m.id = nextId++;
        m.senderId = sender.id;
        m.receiverId = receiver.id;
        m.text = text;
        m.dateSent = dateSent;
        messages.add(m);
        return status(0, "").put("message_id", String.valueOf(m.id));
    }

    private JSONObject deleteConversation(User me, User sender, User receiver) throws Exception {
        for (Message m : conversationOf(me, sender == me ? receiver : sender)) {
            m.deletedFor.add(me.id);
        }
        return status(0, "");
    }

    private JSONObject msgMeta(User c1, User c2) throws Exception {
        if (c2 == null || c2.disabled) {
            return status(2, "This member is no longer available.");
        }
        if (blocks.contains(c1.id + ":" + c2.id) || blocks.contains(c2.id + ":" + c1.id)) {
            return status(1, "You can't write to " + c2.username + ".");
        }
        return status(0, "");
    }

    private JSONObject callMeta(User c1, User c2) throws Exception {
        JSONObject meta = msgMeta(c1, c2);
        if (!meta.getString("error_code").equals("0")) {
            return meta;
        }
        if (c1.callSecondsLeft <= 0) {
            return status(3, "You have no call time left.");
        }
        return meta.put("time_left", String.valueOf(c1.callSecondsLeft / 60)).put("c1i", mainImage(c1)).put("c2i", mainImage(c2))
                .put("ok_exg", flag(hasWritten(c1, c2) && hasWritten(c2, c1)));
    }

    private JSONObject logCall(User caller, String start, String end) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long seconds = (format.parse(end).getTime() - format.parse(start).getTime()) / 1000;
        caller.callSecondsLeft -= Math.max(0, seconds);
        return status(0, "");
    }
}
