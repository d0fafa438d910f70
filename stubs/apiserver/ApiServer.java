/*
 * Stand-in for the app's real backend (the JSON API under AppManager.BASE_URL), which can't be had
 * here. A small in-memory server on 127.0.0.1 built on the JDK's com.sun.net.httpserver and Gson:
 * categories, languages, cities, users and events come from /seed.json on the class path; users,
 * access tokens, events, accept/decline state, chat messages and push tokens live in memory.
 * Every endpoint is POST with a JSON object body, except GET category/list and GET image/<id>.jpg.
 * Status codes travel as "statusCode" in the body (HTTP stays 200), as in Helper:
 * 0 ok, 1 server error, 2 bad request, 100 invalid access token, 101 not found.
 * Run alone: java apiserver.ApiServer [port]; in a test: ApiServer.start(0).baseUrl().
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {
    static final int OK = 0, SERVER_ERROR = 1, BAD_REQUEST = 2, INVALID_AT = 100, NOT_FOUND = 101;
    static final double LIST_RADIUS_KM = 50, PLACE_NAME_RADIUS_KM = 30;
    static final long HOUR = 60 * 60 * 1000L, DAY = 24 * HOUR;
    static final String EMAIL_DOMAIN = "example.com";
    static final String PRICE_REGEX = "((\\d+[,.]\\d{1,2}|\\d+)-(\\d+[,.]\\d{1,2}|\\d+))|(\\d+[,.]\\d{1,2}|\\d+)";

    /** Answers a request with a status code only: {"statusCode": code}. */
    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    static class Lang {
        String id, name;
        boolean state;
    }

    static class City {
        String name;
        double lat, lng;
    }

    static class User {
        Long id;
        String name, email, imageThumb;
        transient String facebookToken;
    }

    /** Serialized as the app's Event (guide and attending are added when answering). */
    static class Event {
        Long id;
        String title, description, imageThumb, image, priceStr, category, lang;
        Map<String, String> titles = new LinkedHashMap<>(), descriptions = new LinkedHashMap<>();
        JsonObject pricesData;
        Double price, lat, lng;
        long date, endDate, created;
        List<String> categories = new ArrayList<>();
        transient long guideId;
    }

    static class Message {
        long senderId, recipientId, created;
        String text;
    }

    /** The shape of /seed.json. */
    static class Seed {
        List<Lang> categories = new ArrayList<>(), languages = new ArrayList<>();
        List<City> cities = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<SeedEvent> events = new ArrayList<>();
    }

    static class SeedEvent {
        String title, description, price, category, lang, guide;
        Map<String, String> titles, descriptions;
        double lat, lng;
        int createdHoursAgo, inDays, hour, durationDays;
        List<String> attendees = new ArrayList<>();
        JsonObject pricesData;
    }

    private final Gson gson = new Gson();
    private final Seed seed;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> usersByFacebookToken = new HashMap<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Map<Long, Event> events = new LinkedHashMap<>();
    private final Map<Long, LinkedHashSet<Long>> attendees = new HashMap<>();  // event id -> user ids
    private final Map<Long, LinkedHashSet<Long>> myLists = new HashMap<>();    // user id -> event ids
    private final Map<Long, Set<Long>> declined = new HashMap<>();            // user id -> event ids
    private final Map<Long, byte[]> images = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<Long, String> pushTokens = new HashMap<>();
    private long nextUserId = 1, nextEventId = 1;
    private String failNext;
    private HttpServer http;
    private ExecutorService executor;
    /** A route whose requests get no answer, the connection closed, as on a network failure. */
    public volatile String dropRoute;

    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server listening at " + server.baseUrl());
        Thread.currentThread().join();
    }

    /** Starts a server on 127.0.0.1 at port (0 picks a free one), loaded from /seed.json. */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.start();
        return server;
    }

    /** Like http://127.0.0.1:PORT/api/ (with the trailing slash the app's base URL has). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private ApiServer() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("seed.json is not on the class path");
            seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        }
        for (User u : seed.users) newUser(u.name);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        for (SeedEvent s : seed.events) {
            Calendar day = (Calendar) today.clone();
            day.add(Calendar.DATE, s.inDays);
            day.set(Calendar.HOUR_OF_DAY, s.hour);
            long date = day.getTimeInMillis();
            long id = addEvent(s.title, s.lat, s.lng, now - s.createdHoursAgo * HOUR, date, s.price,
                    s.category, s.lang, userIdByName(s.guide));
            Event e = events.get(id);
            e.description = s.description;
            if (s.titles != null) e.titles.putAll(s.titles);
            if (s.descriptions != null) e.descriptions.putAll(s.descriptions);
            if (s.durationDays > 0) e.endDate = date + s.durationDays * DAY;
            e.pricesData = s.pricesData;
            for (String name : s.attendees) accept(userIdByName(name), e);
        }
    }

    // ---- Test helpers ----

    /** The id of the user with that name (seeded or signed in), or -1. */
    public synchronized long userIdByName(String name) {
        for (User u : users.values()) if (u.name.equals(name)) return u.id;
        return -1;
    }

    /** The id of the first event with that title, or -1. */
    public synchronized long eventIdByTitle(String title) {
        for (Event e : events.values()) if (e.title.equals(title)) return e.id;
        return -1;
    }

    /** Adds an event as if guideId had created it (it joins the guide's list); returns its id. */
    public synchronized long addEvent(String title, double lat, double lng, long created, long date,
                                      String priceStr, String category, String lang, long guideId) {
        Event e = new Event();
        e.id = nextEventId++;
        e.title = title;
        e.description = title;
        e.lat = lat;
        e.lng = lng;
        e.created = created;
        e.date = date;
        e.priceStr = priceStr;
        e.price = parsePrice(priceStr);
        e.category = category;
        e.categories.add(category);
        e.lang = lang;
        e.guideId = guideId;
        events.put(e.id, e);
        attendees.put(e.id, new LinkedHashSet<>());
        if (users.containsKey(guideId)) myLists.get(guideId).add(e.id);
        return e.id;
    }

    /** Stores a chat message as if senderId had written it now. */
    public synchronized void addMessage(long senderId, long recipientId, String text) {
        Message m = new Message();
        m.senderId = senderId;
        m.recipientId = recipientId;
        m.created = System.currentTimeMillis();
        m.text = text;
        messages.add(m);
    }

    /** The ids of the users who accepted the event, in the order they accepted. */
    public synchronized List<Long> attendeeIds(long eventId) {
        return new ArrayList<>(attendees.getOrDefault(eventId, new LinkedHashSet<>()));
    }

    /** The last push token registered for the user, or null. */
    public synchronized String pushTokenOf(long userId) {
        return pushTokens.get(userId);
    }

    /** Makes the user's access token stale, as a sign-in on another device would. */
    public synchronized void invalidateTokens(long userId) {
        accessTokens.values().removeIf(id -> id == userId);
    }

    /** Answers the next request to route with HTTP 500 and no body, as a failing server would. */
    public synchronized void failNext(String route) {
        failNext = route;
    }

    private synchronized boolean failing(String route) {
        boolean failing = route.equals(failNext);
        if (failing) failNext = null;
        return failing;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String route = path.startsWith("/api/") ? path.substring(5) : null;
            if (route != null && route.equals(dropRoute)) return;
            if (route == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (failing(route)) {
                send(exchange, 500, "text/plain", new byte[0]);
            } else if (route.equals("category/list") && method.equals("GET")) {
                sendJson(exchange, categoryList());
            } else if (route.startsWith("image/") && method.equals("GET")) {
                byte[] image = image(route.substring(6));
                if (image == null) send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                else send(exchange, 200, "image/jpeg", image);
            } else if (isPostRoute(route) && method.equals("POST")) {
                JsonObject answer;
                try {
                    answer = post(route, readBody(exchange));
                } catch (Fail f) {
                    answer = status(f.code);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    answer = status(SERVER_ERROR);
                }
                sendJson(exchange, answer);
            } else if (isPostRoute(route) || route.equals("category/list")) {
                send(exchange, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static boolean isPostRoute(String route) {
        switch (route) {
            case "user/login": case "user/detail": case "user/logout": case "user/delete":
            case "event/list": case "event/my": case "event/detail": case "event/create": case "event/select":
            case "chat/list": case "chat/write": case "push/register": case "location/name":
                return true;
            default:
                return false;
        }
    }

    private synchronized JsonObject post(String route, JsonObject body) throws Fail {
        switch (route) {
            case "user/login": return login(body);
            case "user/detail": return userDetail(body);
            case "user/logout": return logout(body);
            case "user/delete": return deleteUser(body);
            case "event/list": return listEvents(body);
            case "event/my": return myEvents(body);
            case "event/detail": return eventDetail(body);
            case "event/create": return createEvent(body);
            case "event/select": return selectEvent(body);
            case "chat/list": return listChat(body);
            case "chat/write": return writeChat(body);
            case "push/register": return registerPush(body);
            case "location/name": return locationName(body);
            default: throw new Fail(NOT_FOUND);
        }
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException, Fail {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        try {
            JsonElement json = JsonParser.parseString(out.toString("UTF-8"));
            if (!json.isJsonObject()) throw new Fail(BAD_REQUEST);
            return json.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(BAD_REQUEST);
        }
    }

    private void sendJson(HttpExchange exchange, JsonObject answer) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- Endpoints ----

    private synchronized JsonObject categoryList() {
        JsonObject answer = new JsonObject();
        answer.add("categories", gson.toJsonTree(seed.categories));
        return answer;
    }

    private synchronized byte[] image(String file) {
        if (!file.matches("\\d{1,18}\\.jpg")) return null;
        return images.get(Long.parseLong(file.substring(0, file.length() - 4)));
    }

    /** {"token": "fb:<Name>"}: the user for that Facebook token (created on first sign-in). */
    private JsonObject login(JsonObject body) throws Fail {
        String token = required(body, "token");
        String name = token.startsWith("fb:") ? token.substring(3).trim() : token.trim();
        if (name.isEmpty()) throw new Fail(BAD_REQUEST);
        Long id = usersByFacebookToken.get(token);
        User user = id != null ? users.get(id) : newUser(name);
        usersByFacebookToken.put(token, user.id);
        invalidateTokens(user.id);
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, user.id);
        return userJson(user, accessToken);
    }

    /** {accessToken, id}: that user; its access token only when it is the caller. */
    private JsonObject userDetail(JsonObject body) throws Fail {
        User caller = caller(body);
        User user = users.get(requiredLong(body, "id"));
        if (user == null) throw new Fail(NOT_FOUND);
        return userJson(user, user == caller ? optional(body, "accessToken") : null);
    }

    private JsonObject logout(JsonObject body) throws Fail {
        caller(body);
        accessTokens.remove(optional(body, "accessToken"));
        return status(OK);
    }

    /** Removes the caller, its tokens and its accept/decline state. */
    private JsonObject deleteUser(JsonObject body) throws Fail {
        User user = caller(body);
        invalidateTokens(user.id);
        usersByFacebookToken.values().removeIf(id -> id.equals(user.id));
        for (Set<Long> ids : attendees.values()) ids.remove(user.id);
        myLists.remove(user.id);
        declined.remove(user.id);
        pushTokens.remove(user.id);
        users.remove(user.id);
        return status(OK);
    }

    /**
     * {count, page, lat, lng, [accessToken, userId]}: events within LIST_RADIUS_KM of the point,
     * without those the signed-in user accepted or declined, newest created first, one page.
     */
    private JsonObject listEvents(JsonObject body) throws Fail {
        User user = optional(body, "accessToken") != null ? caller(body) : null;
        double lat = requiredDouble(body, "lat"), lng = requiredDouble(body, "lng");
        long count = optional(body, "count") != null ? requiredLong(body, "count") : 100;
        long page = optional(body, "page") != null ? requiredLong(body, "page") : 0;
        if (count < 1 || page < 0) throw new Fail(BAD_REQUEST);
        List<Event> found = new ArrayList<>();
        for (Event e : events.values()) {
            if (user != null && (attendees.get(e.id).contains(user.id) || declined.get(user.id).contains(e.id))) continue;
            if (distanceKm(lat, lng, e.lat, e.lng) <= LIST_RADIUS_KM) found.add(e);
        }
        found.sort((a, b) -> a.created != b.created ? Long.compare(b.created, a.created) : Long.compare(b.id, a.id));
        JsonArray list = new JsonArray();
        for (long i = page * count; i < found.size() && i < (page + 1) * count; i++) list.add(eventJson(found.get((int) i)));
        JsonObject answer = new JsonObject();
        answer.add("events", list);
        answer.addProperty("location", nearestCity(lat, lng, LIST_RADIUS_KM));
        answer.addProperty("blurLimit", 1000);
        answer.addProperty("blurPercentage", 70);
        return answer;
    }

    /** {accessToken}: the events the caller created or accepted, in the order they joined. */
    private JsonObject myEvents(JsonObject body) throws Fail {
        User user = caller(body);
        JsonArray list = new JsonArray();
        for (long id : myLists.get(user.id)) list.add(eventJson(events.get(id)));
        JsonObject answer = new JsonObject();
        answer.add("events", list);
        return answer;
    }

    private JsonObject eventDetail(JsonObject body) throws Fail {
        if (optional(body, "accessToken") != null) caller(body);
        return eventJson(event(requiredLong(body, "id")));
    }

    private JsonObject createEvent(JsonObject body) throws Fail {
        User user = caller(body);
        String title = required(body, "title"), description = required(body, "description");
        String priceStr = required(body, "price"), category = required(body, "category"), lang = required(body, "lang");
        double lat = requiredDouble(body, "lat"), lng = requiredDouble(body, "lng");
        long date = requiredLong(body, "date");
        long endDate = optional(body, "endDate") != null ? requiredLong(body, "endDate") : 0;
        Double price = parsePrice(priceStr);
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(required(body, "image"));
        } catch (IllegalArgumentException e) {
            throw new Fail(BAD_REQUEST);
        }
        if (price == null || image.length == 0 || Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new Fail(BAD_REQUEST);
        long id = addEvent(title, lat, lng, System.currentTimeMillis(), date, priceStr, category, lang, user.id);
        Event e = events.get(id);
        e.description = description;
        e.endDate = endDate;
        e.image = baseUrl() + "image/" + id + ".jpg";
        images.put(id, image);
        return eventJson(e);
    }

    /** {accessToken, eventId, accept}: accept joins the event, decline leaves and hides it. */
    private JsonObject selectEvent(JsonObject body) throws Fail {
        User user = caller(body);
        Event e = event(requiredLong(body, "eventId"));
        String accept = required(body, "accept");
        if (accept.equals("true")) {
            accept(user.id, e);
        } else if (accept.equals("false")) {
            attendees.get(e.id).remove(user.id);
            myLists.get(user.id).remove(e.id);
            declined.get(user.id).add(e.id);
        } else {
            throw new Fail(BAD_REQUEST);
        }
        return eventJson(e);
    }

    /** {accessToken, userId}: messages between the caller and that user, newest first. */
    private JsonObject listChat(JsonObject body) throws Fail {
        User user = caller(body);
        User other = users.get(requiredLong(body, "userId"));
        if (other == null) throw new Fail(NOT_FOUND);
        JsonArray list = new JsonArray();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (m.senderId == user.id && m.recipientId == other.id || m.senderId == other.id && m.recipientId == user.id) {
                list.add(gson.toJsonTree(m));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("messages", list);
        return answer;
    }

    private JsonObject writeChat(JsonObject body) throws Fail {
        User user = caller(body);
        User other = users.get(requiredLong(body, "userId"));
        String text = required(body, "text");
        if (other == null) throw new Fail(NOT_FOUND);
        addMessage(user.id, other.id, text);
        return status(OK);
    }

    private JsonObject registerPush(JsonObject body) throws Fail {
        User user = caller(body);
        required(body, "platform");
        pushTokens.put(user.id, required(body, "pushToken"));
        return status(OK);
    }

    /**
     * {"lat": double, "lng": double}: the nearest known city within PLACE_NAME_RADIUS_KM; for any
     * other place an answer without a name, which the app shows as "location not found".
     */
    private JsonObject locationName(JsonObject body) throws Fail {
        String name = nearestCity(requiredDouble(body, "lat"), requiredDouble(body, "lng"), PLACE_NAME_RADIUS_KM);
        JsonObject answer = new JsonObject();
        answer.addProperty("name", name);
        return answer;
    }

    // ---- Model ----

    private User newUser(String name) {
        User u = new User();
        u.id = nextUserId++;
        u.name = name;
        String local = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase().replaceAll("[^a-z0-9]+", ".").replaceAll("^\\.|\\.$", "");
        u.email = (local.isEmpty() ? "user" + u.id : local) + "@" + EMAIL_DOMAIN;
        u.facebookToken = "fb:" + name;
        users.put(u.id, u);
        usersByFacebookToken.put(u.facebookToken, u.id);
        myLists.put(u.id, new LinkedHashSet<>());
        declined.put(u.id, new HashSet<>());
        return u;
    }

    private void accept(long userId, Event e) {
        attendees.get(e.id).add(userId);
        myLists.get(userId).add(e.id);
        declined.get(userId).remove(e.id);
    }

    private Event event(long id) throws Fail {
        Event e = events.get(id);
        if (e == null) throw new Fail(NOT_FOUND);
        return e;
    }

    /** The user owning the body's accessToken; a missing or stale token fails with 100. */
    private User caller(JsonObject body) throws Fail {
        Long id = accessTokens.get(optional(body, "accessToken"));
        User user = id == null ? null : users.get(id);
        if (user == null) throw new Fail(INVALID_AT);
        return user;
    }

    /** Everything but the access token, plus accessToken when given and the server's languages. */
    private JsonObject userJson(User user, String accessToken) {
        JsonObject json = gson.toJsonTree(user).getAsJsonObject();
        if (accessToken != null) json.addProperty("accessToken", accessToken);
        json.add("langs", gson.toJsonTree(seed.languages));
        return json;
    }

    /** The public fields of a user, as shown for a guide or an attendee. */
    private JsonObject publicUserJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("name", user.name);
        json.addProperty("imageThumb", user.imageThumb);
        return json;
    }

    private JsonObject eventJson(Event e) {
        JsonObject json = gson.toJsonTree(e).getAsJsonObject();
        User guide = users.get(e.guideId);
        if (guide != null) json.add("guide", publicUserJson(guide));
        JsonArray attending = new JsonArray();
        for (long id : attendees.get(e.id)) attending.add(publicUserJson(users.get(id)));
        json.add("attending", attending);
        return json;
    }

    private String nearestCity(double lat, double lng, double maxKm) {
        String name = null;
        double best = maxKm;
        for (City c : seed.cities) {
            double d = distanceKm(lat, lng, c.lat, c.lng);
            if (d <= best) {
                best = d;
                name = c.name;
            }
        }
        return name;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The number a price stands for ("9,90" is 9.9, a range "5-7,50" its lower bound), or null. */
    static Double parsePrice(String price) {
        if (price == null || !price.matches(PRICE_REGEX)) return null;
        return Double.valueOf(price.split("-")[0].replace(',', '.'));
    }

    // ---- Request values ----

    private static JsonObject status(int code) {
        JsonObject json = new JsonObject();
        json.addProperty("statusCode", code);
        return json;
    }

    private static String optional(JsonObject body, String key) {
        JsonElement value = body.get(key);
        if (value == null || value.isJsonNull()) return null;
        if (!value.isJsonPrimitive()) return value.toString();
        String s = value.getAsString();
        return s.trim().isEmpty() ? null : s;
    }

    private static String required(JsonObject body, String key) throws Fail {
        String value = optional(body, key);
        if (value == null) throw new Fail(BAD_REQUEST);
        return value;
    }

    private static long requiredLong(JsonObject body, String key) throws Fail {
        try {
            return Long.parseLong(required(body, key).trim());
        } catch (NumberFormatException e) {
            throw new Fail(BAD_REQUEST);
        }
    }

    private static double requiredDouble(JsonObject body, String key) throws Fail {
        try {
            double value = Double.parseDouble(required(body, key).trim());
            if (Double.isNaN(value) || Double.isInfinite(value)) throw new Fail(BAD_REQUEST);
            return value;
        } catch (NumberFormatException e) {
            throw new Fail(BAD_REQUEST);
        }
    }
}
