// Stands in for the Google Drive v3, Google Calendar v3 and Nexmo SMS REST servers: one loopback HTTP server, data in memory.
package com.dordarel.nata.stubs;

import com.google.api.client.util.DateTime;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class ReplacementServers {
    /**
     * Every SMS part costs this one fixed amount in this stub. Nexmo's price depends on the
     * destination.
     */
    private static final double SMS_PRICE = 0.05;
    private static final Pattern Q_TOKEN = Pattern.compile("'((?:\\\\.|[^'\\\\])*)'|!=|=|\\w+");
    private static HttpServer server;
    private static String base;
    private static long lastMillis;
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, Map<String, JsonObject>> drives = new HashMap<>();
    private static final Map<String, JsonObject> uploads = new HashMap<>();
    private static final Map<String, byte[]> media = new HashMap<>();
    private static final Map<String, Map<String, JsonObject>> calendarLists = new HashMap<>();
    private static final Map<String, Map<String, JsonObject>> events = new HashMap<>();
    private static final List<JsonObject> sms = new ArrayList<>();
    private static String smsKey, smsSecret;
    private static double smsBalance;

    public static synchronized String start() throws IOException, InterruptedException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ReplacementServers::serve);
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("nata.google.root", base + "/");
            System.setProperty("nata.sms.url", base + "/sms/json?type=unicode");
        }
        return base;
    }

    public static synchronized void reset() {
        drives.clear();
        uploads.clear();
        media.clear();
        calendarLists.clear();
        events.clear();
        sms.clear();
    }

    /** The access token that the auth server hands for this account (one per account). */
    public static synchronized String token(String account) {
        for (Map.Entry<String, String> t : tokens.entrySet()) {
            if (t.getValue().equals(account)) return t.getKey();
        }
        String token = "ya29." + newId();
        tokens.put(token, account);
        return token;
    }

    public static synchronized void smsAccount(String apiKey, String apiSecret, double balance) {
        smsKey = apiKey;
        smsSecret = apiSecret;
        smsBalance = balance;
    }

    /** Messages accepted by the SMS provider, as sent (from, to, text, api_key, api_secret). */
    public static synchronized List<JsonObject> sms() {
        return new ArrayList<>(sms);
    }

    /** The account's Drive files by id. */
    public static synchronized Map<String, JsonObject> drive(String account) {
        return drives.computeIfAbsent(account, a -> new LinkedHashMap<>());
    }

    public static synchronized byte[] media(String fileId) {
        return media.get(fileId);
    }

    /** Stores a file (content null for a folder) and returns its resource. */
    public static synchronized JsonObject addFile(String account, JsonObject file, byte[] content) {
        newFile(file, null);
        drive(account).put(file.get("id").getAsString(), file);
        if (content != null) {
            media.put(file.get("id").getAsString(), content);
            file.addProperty("size", String.valueOf(content.length));
        }
        return file;
    }

    /** The account's calendar list by calendar id; the primary calendar (id = account) comes with it. */
    public static synchronized Map<String, JsonObject> calendarList(String account) {
        Map<String, JsonObject> list = calendarLists.get(account);
        if (list == null) {
            calendarLists.put(account, list = new LinkedHashMap<>());
            addCalendar(list, account, account, TimeZone.getDefault().getID()).addProperty("primary", true);
        }
        return list;
    }

    public static synchronized JsonObject addCalendar(String account, String summary, String timeZone) {
        return addCalendar(calendarList(account), newId() + "@group.calendar.google.com", summary, timeZone);
    }

    private static JsonObject addCalendar(Map<String, JsonObject> list, String id, String summary, String timeZone) {
        JsonObject calendar = new JsonObject();
        calendar.addProperty("kind", "calendar#calendarListEntry");
        calendar.addProperty("etag", "\"" + now() + "\"");
        calendar.addProperty("id", id);
        calendar.addProperty("summary", summary);
        calendar.addProperty("timeZone", timeZone);
        calendar.addProperty("accessRole", "owner");
        list.put(id, calendar);
        events.put(id, new LinkedHashMap<>());
        return calendar;
    }

    /** The calendar's events by id, cancelled ones too. */
    public static synchronized Map<String, JsonObject> events(String calendarId) {
        return events.get(calendarId);
    }

    /** Adds or replaces an event (a new id when it has none) and stamps it as changed now. */
    public static synchronized JsonObject putEvent(String calendarId, JsonObject event) {
        if (!event.has("id")) event.addProperty("id", newId());
        if (!event.has("status")) event.addProperty("status", "confirmed");
        JsonObject old = events.get(calendarId).put(event.get("id").getAsString(), event);
        long millis = now();
        String stamp = new DateTime(false, millis, 0).toStringRfc3339();
        event.addProperty("kind", "calendar#event");
        event.addProperty("etag", "\"" + millis + "\"");
        event.addProperty("created", old == null ? stamp : old.get("created").getAsString());
        event.addProperty("updated", stamp);
        return event;
    }

    public static synchronized JsonObject deleteEvent(String calendarId, String eventId) {
        JsonObject event = events.get(calendarId).get(eventId);
        event.addProperty("status", "cancelled");
        return putEvent(calendarId, event);
    }

    private static synchronized void serve(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (RuntimeException e) {
            error(ex, 500, String.valueOf(e));
        }
        ex.close();
    }

    private static void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String[] p = path.split("/");
        Map<String, String> q = new HashMap<>();
        if (ex.getRequestURI().getRawQuery() != null) {
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        byte[] body = ByteStreams.toByteArray("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody());
        if (path.equals("/sms/json")) {
            sendSms(ex, json(body), "unicode".equals(q.get("type")));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String account = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (account == null) {
            error(ex, 401, "Invalid Credentials");
        } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
            JsonObject file = newFile(json(body), ex.getRequestHeaders().getFirst("X-Upload-Content-Type"));
            String id = file.get("id").getAsString();
            uploads.put(id, file);
            media.put(id, new byte[0]);
            ex.getResponseHeaders().set("Location", base + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            send(ex, 200, new byte[0]);
        } else if (path.equals("/upload/drive/v3/files") && uploads.containsKey(q.get("upload_id"))) {
            String id = q.get("upload_id");
            byte[] content = Bytes.concat(media.get(id), body);
            media.put(id, content);
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            if (range != null && range.endsWith("/" + content.length)) {
                JsonObject file = uploads.remove(id);
                file.addProperty("size", String.valueOf(content.length));
                drive(account).put(id, file);
                send(ex, 200, file);
            } else {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (content.length - 1));
                send(ex, 308, new byte[0]);
            }
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            send(ex, 200, addFile(account, json(body), null));
        } else if (path.equals("/drive/v3/files")) {
            JsonArray files = new JsonArray();
            for (JsonObject file : drive(account).values()) {
                if (!q.containsKey("q") || matches(file, q.get("q"))) files.add(file);
            }
            JsonObject list = new JsonObject();
            list.addProperty("kind", "drive#fileList");
            list.add("files", files);
            send(ex, 200, list);
        } else if (path.startsWith("/drive/v3/files/")) {
            JsonObject file = drive(account).get(p[4]);
            if (file == null) {
                error(ex, 404, "File not found: " + p[4]);
            } else if (method.equals("DELETE")) {
                drive(account).remove(p[4]);
                media.remove(p[4]);
                send(ex, 204, new byte[0]);
            } else if ("media".equals(q.get("alt"))) {
                sendMedia(ex, file, media.get(p[4]));
            } else {
                send(ex, 200, file);
            }
        } else if (path.equals("/calendar/v3/users/me/calendarList")) {
            JsonObject list = new JsonObject();
            list.addProperty("kind", "calendar#calendarList");
            list.add("items", array(calendarList(account).values()));
            // The whole calendar list comes back in one response, with no paging.
            send(ex, 200, list);
        } else if (path.equals("/calendar/v3/calendars") && method.equals("POST")) {
            JsonObject calendar = json(body);
            send(ex, 200, addCalendar(account, calendar.get("summary").getAsString(),
                    calendar.has("timeZone") ? calendar.get("timeZone").getAsString() : null));
        } else if (path.startsWith("/calendar/v3/calendars/") && p.length > 5 && p[5].equals("events")
                && calendarList(account).containsKey(p[4])) {
            calendarEvents(ex, method, p, q, body);
        } else {
            error(ex, 404, "Not Found");
        }
    }

    private static void calendarEvents(HttpExchange ex, String method, String[] p, Map<String, String> q, byte[] body)
            throws IOException {
        Map<String, JsonObject> calendarEvents = events.get(p[4]);
        JsonObject event = p.length > 6 ? calendarEvents.get(p[6]) : null;
        if (p.length == 6 && method.equals("GET")) {
            // Only the time window, showDeleted, orderBy, maxResults and pageToken are read here.
            // syncToken, updatedMin, singleEvents and other list parameters have no effect.
            long timeMin = q.containsKey("timeMin") ? DateTime.parseRfc3339(q.get("timeMin")).getValue() : Long.MIN_VALUE;
            long timeMax = q.containsKey("timeMax") ? DateTime.parseRfc3339(q.get("timeMax")).getValue() : Long.MAX_VALUE;
            long etag = 0;
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject e : calendarEvents.values()) {
                etag = Math.max(etag, DateTime.parseRfc3339(e.get("updated").getAsString()).getValue());
                if ((!e.get("status").getAsString().equals("cancelled") || "true".equals(q.get("showDeleted")))
                        && millis(e, "end") > timeMin && millis(e, "start") < timeMax) {
                    found.add(e);
                }
            }
            if ("startTime".equals(q.get("orderBy"))) found.sort(Comparator.comparingLong(e -> millis(e, "start")));
            // The page token here is just the start index as a number. Calendar's tokens are
            // opaque strings.
            int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
            int to = Math.min(found.size(), from + (q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 250));
            JsonObject list = new JsonObject();
            list.addProperty("kind", "calendar#events");
            list.addProperty("etag", "\"" + etag + "\"");
            list.add("items", array(found.subList(from, to)));
            if (to < found.size()) list.addProperty("nextPageToken", String.valueOf(to));
            send(ex, 200, list);
        } else if (p.length == 6 && method.equals("POST")) {
            JsonObject e = json(body);
            if (e.has("id") && calendarEvents.containsKey(e.get("id").getAsString())) {
                error(ex, 409, "The requested identifier already exists.");
            } else {
                send(ex, 200, putEvent(p[4], e));
            }
        } else if (event != null && method.equals("PUT")) {
            JsonObject e = json(body);
            e.addProperty("id", p[6]);
            send(ex, 200, putEvent(p[4], e));
        } else if (event != null && method.equals("DELETE")) {
            if (event.get("status").getAsString().equals("cancelled")) {
                error(ex, 410, "Resource has been deleted");
            } else {
                deleteEvent(p[4], p[6]);
                send(ex, 204, new byte[0]);
            }
        } else {
            error(ex, 404, "Not Found");
        }
    }

    private static void sendSms(HttpExchange ex, JsonObject request, boolean unicode) throws IOException {
        int length = request.get("text").getAsString().length();
        int parts = length <= (unicode ? 70 : 160) ? 1 : (length + (unicode ? 66 : 152)) / (unicode ? 67 : 153);
        JsonArray messages = new JsonArray();
        JsonObject response = new JsonObject();
        if (smsKey == null || !smsKey.equals(str(request, "api_key")) || !smsSecret.equals(str(request, "api_secret"))) {
            messages.add(smsStatus("4", "Bad Credentials"));
        } else if (smsBalance < parts * SMS_PRICE) {
            messages.add(smsStatus("9", "Partner quota exceeded"));
        } else {
            sms.add(request);
            for (int i = 0; i < parts; i++) {
                smsBalance -= SMS_PRICE;
                JsonObject message = smsStatus("0", null);
                message.addProperty("to", request.get("to").getAsString());
                message.addProperty("message-id", newId());
                message.addProperty("remaining-balance", String.format(Locale.ROOT, "%.8f", smsBalance));
                message.addProperty("message-price", String.format(Locale.ROOT, "%.8f", SMS_PRICE));
                messages.add(message);
            }
        }
        response.addProperty("message-count", String.valueOf(messages.size()));
        response.add("messages", messages);
        send(ex, 200, response);
    }

    private static JsonObject smsStatus(String status, String errorText) {
        JsonObject message = new JsonObject();
        message.addProperty("status", status);
        message.addProperty("error-text", errorText);
        return message;
    }

    private static JsonObject newFile(JsonObject file, String mimeType) {
        String now = new DateTime(false, now(), 0).toStringRfc3339();
        file.addProperty("kind", "drive#file");
        // Any id sent with the new file is replaced by a fresh one. Drive accepts an id generated
        // by the client.
        file.addProperty("id", newId());
        if (!file.has("mimeType")) file.addProperty("mimeType", mimeType != null ? mimeType : "application/octet-stream");
        if (!file.has("parents")) file.add("parents", array(Arrays.asList(new JsonPrimitive("root"))));
        file.addProperty("trashed", false);
        file.addProperty("createdTime", now);
        file.addProperty("modifiedTime", now);
        return file;
    }

    /** Drive's q: clauses "field = 'v'", "field != 'v'", "field = false", "'v' in parents", joined by and / or. */
    private static boolean matches(JsonObject file, String query) {
        List<String> t = new ArrayList<>();
        Matcher m = Q_TOKEN.matcher(query);
        while (m.find()) t.add(m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group());
        boolean any = false, all = true;
        // Parentheses, not, and operators such as contains are not handled here, though Drive's
        // query language has them. And binds tighter than or, because each or closes the group of
        // clauses before it.
        for (int i = 0; i + 2 < t.size(); i += 4) {
            if (t.get(i + 1).equals("in")) {
                all &= file.getAsJsonArray(t.get(i + 2)).contains(new JsonPrimitive(t.get(i)));
            } else {
                all &= file.has(t.get(i)) && file.get(t.get(i)).getAsString().equals(t.get(i + 2)) == t.get(i + 1).equals("=");
            }
            if (i + 3 >= t.size() || t.get(i + 3).equals("or")) {
                any |= all;
                all = true;
            }
        }
        return any;
    }

    private static void sendMedia(HttpExchange ex, JsonObject file, byte[] content) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", file.get("mimeType").getAsString());
        if (range == null || content.length == 0) {
            send(ex, 200, content);
        } else {
            String[] r = range.substring("bytes=".length()).split("-", -1);
            int first = Integer.parseInt(r[0]);
            int last = r[1].isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(r[1]), content.length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
            send(ex, 206, Arrays.copyOfRange(content, first, last + 1));
        }
    }

    private static long millis(JsonObject event, String key) {
        JsonObject time = event.getAsJsonObject(key);
        return DateTime.parseRfc3339(time.get(time.has("dateTime") ? "dateTime" : "date").getAsString()).getValue();
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonArray array(Iterable<? extends JsonElement> elements) {
        JsonArray array = new JsonArray();
        for (JsonElement e : elements) array.add(e);
        return array;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : null;
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject response = new JsonObject();
        response.add("error", error);
        send(ex, code, response);
    }

    private static void send(HttpExchange ex, int code, JsonObject json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, code, new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static long now() {
        return lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
