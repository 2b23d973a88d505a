/*
 * A small stand-in for the repair platform's API, written for this project's tests and runs.
 * It serves https://api.lamprepair.example/api/<command> and /images/<id> from a JDK HttpsServer
 * on port 443, with users, vendors, regions, poles, cases and images held in memory and seeded
 * from seed.json next to this class.
 */
package stubs.api;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API stand-in. Tests call {@link #start()} once (it is idempotent) and {@link #reset()} before
 * each test; {@link #main} starts it on its own. Key: the PKCS12 keystore named by the system
 * properties api.keystore / api.storepass (defaults target/api.p12 / lamprepair).
 */
public final class ApiServer {
    public static final String HOST = "api.lamprepair.example";
    public static final String IMAGE_URL_PREFIX = "https://" + HOST + "/images/";
    public static final int PORT = 443;

    private static final List<String> COMMANDS = Arrays.asList("login", "forget_password", "update_user",
            "update_token", "change_token_state", "get_vendor_list", "get_region", "list_repair_record",
            "add_repair_record", "update_repair_record", "get_repair_image_url");
    /** Key in the JVM-wide system properties under which the running HttpsServer is kept. */
    private static final String RUNNING_SERVER_KEY = "stubs.api.ApiServer.running";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
    private static final Pattern DATE = Pattern.compile(
            "\\s*(\\d{4})[/-](\\d{1,2})[/-](\\d{1,2})(?:\\s+(\\d{1,2})(?::(\\d{1,2}))?)?\\s*");
    private static final Map<String, byte[]> GENERATED_IMAGES = new HashMap<>();

    private static ApiServer instance;

    private final Map<String, JSONObject> users = new LinkedHashMap<>();      // lower-case email -> user
    private final Map<String, String> tokens = new HashMap<>();               // bearer token -> email
    private final Map<String, JSONObject> cases = new LinkedHashMap<>();      // id -> case
    private final Map<String, JSONObject> poles = new LinkedHashMap<>();      // pole id -> {area, lat, lng}
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();    // boat device id -> {area, lat, lng}
    private final Map<String, byte[]> images = new HashMap<>();               // image id -> bytes
    private final List<String> received = new ArrayList<>();                 // commands in arrival order
    private final Map<String, JSONObject> lastRequests = new HashMap<>();     // command -> last body
    private final List<String> passwordResets = new ArrayList<>();
    private JSONArray vendors = new JSONArray();
    private JSONArray regions = new JSONArray();
    private volatile long replyDelayMillis;

    private ApiServer() {
    }

    /** Starts serving, then blocks for good. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("API stand-in serving https://" + HOST + "/ on port " + PORT);
        Thread.currentThread().join();
    }

    /**
     * Starts the server once and returns the running instance with its seed state. A copy of this
     * class loaded by another class loader (a second Robolectric sandbox) takes over the one
     * HttpsServer on the port instead of binding it again.
     */
    public static synchronized ApiServer start() {
        if (instance != null) {
            return instance;
        }
        ApiServer server = new ApiServer();
        server.reset();
        Map<Object, Object> jvm = System.getProperties();
        synchronized (jvm) {
            Object running = jvm.get(RUNNING_SERVER_KEY);
            HttpsServer https;
            if (running instanceof HttpsServer) {
                https = (HttpsServer) running;
                https.removeContext("/");
            } else {
                try {
                    https = HttpsServer.create(new InetSocketAddress(PORT), 0);
                    https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                } catch (Exception e) {
                    throw new IllegalStateException("API stand-in cannot start on port " + PORT, e);
                }
                https.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "api-stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                https.start();
                jvm.put(RUNNING_SERVER_KEY, https);
            }
            https.createContext("/", server::handle);
        }
        instance = server;
        return server;
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("api.keystore", "target/api.p12");
        char[] pass = System.getProperty("api.storepass", "lamprepair").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Drops all changes, tokens, logs and the reply delay, and loads the seed state again. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        cases.clear();
        poles.clear();
        devices.clear();
        images.clear();
        received.clear();
        lastRequests.clear();
        passwordResets.clear();
        replyDelayMillis = 0;
        JSONObject seed;
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException | NullPointerException e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
        try {
            JSONArray list = seed.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                JSONObject user = list.getJSONObject(i);
                users.put(user.getString("email").toLowerCase(Locale.ROOT), user);
            }
            vendors = seed.getJSONArray("vendors");
            regions = new JSONArray();
            String city = seed.getString("city");
            list = seed.getJSONArray("regions");
            for (int i = 0; i < list.length(); i++) {
                JSONObject region = list.getJSONObject(i);
                String area = region.getString("area");
                regions.put(new JSONObject().put("id", region.getInt("id")).put("region_name", city + "_" + area));
                putPlaces(poles, region.getJSONArray("poles"), area);
                putPlaces(devices, region.getJSONArray("devices"), area);
            }
            list = seed.getJSONArray("cases");
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                JSONObject place = "lamp".equals(c.getString("class"))
                        ? poles.get(c.getString("pole_id")) : devices.get(c.getString("device_id"));
                c.put("latitude", place.getString("latitude"));
                c.put("longtitude", place.getString("longtitude"));
                List<String> full = split(c.getString("img_url"));
                List<String> thumbs = split(c.getString("thumb_url"));
                for (int k = 0; k < full.size(); k++) {
                    images.put(full.get(k), seedImage(full.get(k), 320, 240));
                    images.put(thumbs.get(k), seedImage(full.get(k), 96, 72));
                }
                cases.put(c.getString("id"), c);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed.json", e);
        }
    }

    private static void putPlaces(Map<String, JSONObject> into, JSONArray places, String area) throws JSONException {
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            into.put(place.getString("id"), new JSONObject().put("area", area)
                    .put("latitude", place.getString("latitude")).put("longtitude", place.getString("longtitude")));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Read accessors and knobs for tests
    // ------------------------------------------------------------------------------------------

    /** A copy of the case with this id, or null. */
    public synchronized JSONObject getCase(String id) {
        JSONObject c = cases.get(id);
        return c == null ? null : copy(c);
    }

    /** All case ids in seed/creation order. */
    public synchronized List<String> getCaseIds() {
        return new ArrayList<>(cases.keySet());
    }

    public synchronized String getPassword(String email) {
        JSONObject user = users.get(lower(email));
        return user == null ? null : user.optString("password", null);
    }

    /** The channel id last sent by update_token or change_token_state, or null. */
    public synchronized String getChannelId(String email) {
        JSONObject user = users.get(lower(email));
        return user == null ? null : user.optString("channel_id", null);
    }

    /** "enable" or "disable" as last sent by change_token_state, or null if never sent. */
    public synchronized String getTokenState(String email) {
        JSONObject user = users.get(lower(email));
        return user == null ? null : user.optString("token_state", null);
    }

    /** Whether some bearer token issued by login belongs to this user. */
    public synchronized boolean isLoggedIn(String email) {
        JSONObject user = users.get(lower(email));
        return user != null && tokens.containsValue(user.optString("email"));
    }

    /** Issues a bearer token for this user as login would (for tests that skip the login screen). */
    public synchronized String issueToken(String email) {
        JSONObject user = users.get(lower(email));
        if (user == null) {
            throw new IllegalArgumentException("no such user " + email);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.optString("email"));
        return token;
    }

    /** Stored bytes of an image or thumbnail id, or null. */
    public synchronized byte[] getImage(String id) {
        byte[] bytes = images.get(id);
        return bytes == null ? null : bytes.clone();
    }

    /** The get_region list: [{id, region_name: "<city>_<area>"}]. */
    public synchronized JSONArray getRegions() {
        return copy(regions);
    }

    /** The area of a lamp pole or boat device id, or null. */
    public synchronized String getAreaOfPole(String id) {
        JSONObject place = poles.containsKey(id) ? poles.get(id) : devices.get(id);
        return place == null ? null : place.optString("area");
    }

    /** Command names received since the last reset, in order (including refused ones). */
    public synchronized List<String> getReceivedCommands() {
        return new ArrayList<>(received);
    }

    /** The JSON body of the last request for this command, or null. */
    public synchronized JSONObject getLastRequest(String command) {
        JSONObject body = lastRequests.get(command);
        return body == null ? null : copy(body);
    }

    /** Emails for which forget_password was accepted. */
    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(passwordResets);
    }

    /** Holds every API reply back this long (0 = answer at once); reset() sets it to 0. */
    public void setReplyDelayMillis(long millis) {
        replyDelayMillis = millis;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------

    /** A refused request: HTTP code and the error text. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code, String error) {
            super(error);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/") && "GET".equals(exchange.getRequestMethod())) {
                byte[] bytes;
                synchronized (this) {
                    bytes = images.get(path.substring("/images/".length()));
                }
                if (bytes == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(bytes), bytes);
                }
                return;
            }
            String command = path.startsWith("/api/") ? path.substring("/api/".length()) : "";
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject reply;
            int code = 200;
            try {
                if (!COMMANDS.contains(command)) {
                    throw new Failure(404, "Unknown command");
                }
                synchronized (this) {
                    reply = dispatch(command, exchange.getRequestHeaders(), raw);
                }
            } catch (Failure f) {
                code = f.code;
                reply = new JSONObject();
                try {
                    reply.put("command", command).put("status", "Failed").put("error", f.getMessage());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            long delay = replyDelayMillis;
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            send(exchange, code, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", "Server error".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(byte[] bytes) {
        if (bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "image/png";
        }
        if (bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    /** Reads the body (plain JSON, or multipart with a json_data part and file parts), checks the token, runs the command. */
    private JSONObject dispatch(String command, Headers headers, byte[] raw) throws Failure {
        received.add(command);
        String type = headers.getFirst("Content-Type");
        Map<String, byte[]> files = new LinkedHashMap<>();
        JSONObject body;
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            files = parseMultipart(raw, type);
            byte[] json = files.remove("json_data");
            if (json == null) {
                throw new Failure(400, "Missing json_data");
            }
            body = parseJson(json);
        } else {
            body = parseJson(raw);
        }
        lastRequests.put(command, body);
        if (command.equals("login")) {
            return login(body);
        }
        if (command.equals("forget_password")) {
            return forgetPassword(body);
        }
        String auth = headers.getFirst("Authorization");
        String email = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (email == null) {
            throw new Failure(401, "Unauthorized");
        }
        JSONObject user = users.get(lower(email));
        try {
            switch (command) {
                case "update_user":
                    return updateUser(body, user);
                case "update_token":
                    return updateToken(body, user);
                case "change_token_state":
                    return changeTokenState(body, user);
                case "get_vendor_list":
                    return ok("get_vendor_list").put("data", copy(vendors));
                case "get_region":
                    return getRegion(body);
                case "list_repair_record":
                    return listRepairRecord(body, user);
                case "add_repair_record":
                    return addRepairRecord(body, user);
                case "update_repair_record":
                    return updateRepairRecord(body, user, files);
                default:
                    return getRepairImageUrl(body);
            }
        } catch (JSONException e) {
            throw new Failure(400, "Bad request: " + e.getMessage());
        }
    }

    private static JSONObject parseJson(byte[] raw) throws Failure {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new Failure(400, "Invalid JSON");
        }
    }

    /** Parts by form name; the boundary comes from the Content-Type header. Bytes stay binary. */
    private static Map<String, byte[]> parseMultipart(byte[] raw, String contentType) throws Failure {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) {
            throw new Failure(400, "Missing multipart boundary");
        }
        byte[] delimiter = ("--" + m.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = {'\r', '\n', '\r', '\n'};
        Pattern name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int at = indexOf(raw, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') {
                break;                                    // closing delimiter
            }
            int next = indexOf(raw, delimiter, start);
            if (next < 0) {
                throw new Failure(400, "Unterminated multipart body");
            }
            int headerEnd = indexOf(raw, crlf2, start);
            if (headerEnd < 0 || headerEnd > next) {
                throw new Failure(400, "Bad multipart part");
            }
            String partHeaders = new String(raw, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next;
            if (contentEnd >= 2 && raw[contentEnd - 2] == '\r' && raw[contentEnd - 1] == '\n') {
                contentEnd -= 2;
            }
            int contentStart = headerEnd + crlf2.length;
            for (String line : partHeaders.split("\r\n")) {
                Matcher n = name.matcher(line);
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition") && n.find()) {
                    parts.put(n.group(1), Arrays.copyOfRange(raw, contentStart, Math.max(contentStart, contentEnd)));
                }
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[i + k] != pattern[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------------------------------
    // Commands
    // ------------------------------------------------------------------------------------------

    private static JSONObject ok(String command) {
        try {
            return new JSONObject().put("command", command).put("status", "success");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject login(JSONObject body) throws Failure {
        JSONObject user = users.get(lower(body.optString("email")));
        if (user == null) {
            throw new Failure(404, "Email not exist");
        }
        if (!user.optString("password").equals(body.optString("password"))) {
            throw new Failure(401, "Log in Failed");
        }
        try {
            JSONObject repair = new JSONObject()
                    .put("vendor_id", user.getInt("vendor_id"))
                    .put("event_type", copy(user.getJSONArray("event_type")))
                    .put("role", new JSONArray().put(user.getInt("role")));
            return ok("login").put("token", issueToken(user.getString("email")))
                    .put("permission", user.getString("permission")).put("repair", repair);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject forgetPassword(JSONObject body) throws Failure {
        JSONObject user = users.get(lower(body.optString("email")));
        if (user == null) {
            throw new Failure(404, "Email not exist");
        }
        passwordResets.add(user.optString("email"));
        try {
            return ok("forget_password").put("message", "A reset mail was sent");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject updateUser(JSONObject body, JSONObject tokenUser) throws Failure, JSONException {
        JSONObject user = users.get(lower(body.optString("email")));
        if (user == null) {
            throw new Failure(404, "Email not exist");
        }
        if (user != tokenUser) {
            throw new Failure(401, "Unauthorized");
        }
        if (!user.getString("password").equals(body.optString("old_password"))) {
            throw new Failure(400, "Old password is wrong");
        }
        String password = body.optString("new_password");
        if (!password.matches("[A-Za-z0-9]+")) {
            throw new Failure(400, "New password must be letters and digits");
        }
        user.put("password", password);
        return ok("update_user");
    }

    private JSONObject updateToken(JSONObject body, JSONObject user) throws Failure, JSONException {
        String channel = body.optString("token");
        if (channel.isEmpty()) {
            throw new Failure(400, "Missing channel id");
        }
        user.put("channel_id", channel);
        return ok("update_token");
    }

    private JSONObject changeTokenState(JSONObject body, JSONObject user) throws Failure, JSONException {
        String action = body.optString("action");
        if (!body.optString("token").isEmpty()) {
            user.put("channel_id", body.optString("token"));
        }
        user.put("token_state", action);
        return ok("change_token_state").put("action", action);
    }

    private JSONObject getRegion(JSONObject body) throws Failure, JSONException {
        String poleId = null;
        JSONArray filter = body.optJSONArray("filter");
        for (int i = 0; filter != null && i < filter.length(); i++) {
            String entry = filter.optString(i);
            if (entry.startsWith("pole_id:")) {
                poleId = entry.substring("pole_id:".length()).trim();
            }
        }
        if (poleId == null) {
            return ok("get_region").put("data", copy(regions));
        }
        String area = getAreaOfPole(poleId);
        if (area == null) {
            throw new Failure(404, "Pole not exist");
        }
        return ok("get_region").put("region_name", area);
    }

    /** Statuses a role may see: officer 0-5, contact window 1-4, repairman 2-4. */
    private static Set<String> visibleStatuses(int role) {
        switch (role) {
            case 1:
                return new HashSet<>(Arrays.asList("0", "1", "2", "3", "4", "5"));
            case 2:
                return new HashSet<>(Arrays.asList("1", "2", "3", "4"));
            case 3:
                return new HashSet<>(Arrays.asList("2", "3", "4"));
            default:
                return new HashSet<>();
        }
    }

    private JSONObject listRepairRecord(JSONObject body, JSONObject user) throws Failure, JSONException {
        int perPage = body.optInt("per_page", 10);
        int page = body.optInt("current_page", 1);
        Set<String> classes = null;
        Set<String> statuses = visibleStatuses(user.getInt("role"));
        String text = null;
        JSONArray filter = body.optJSONArray("filter");
        for (int i = 0; filter != null && i < filter.length(); i++) {
            String entry = filter.getString(i);
            int colon = entry.indexOf(':');
            String key = colon < 0 ? entry : entry.substring(0, colon).trim();
            String value = colon < 0 ? "" : entry.substring(colon + 1).trim();
            Set<String> values = new HashSet<>(split(value));
            if (key.equals("class")) {
                classes = values;
            } else if (key.equals("status")) {
                statuses.retainAll(values);
            } else if (key.equals("device_id")) {
                text = value.toLowerCase(Locale.ROOT);
            }
        }
        LocalDateTime from = body.has("start_date") ? parseTime(body.getString("start_date"), false) : null;
        LocalDateTime to = body.has("end_date") ? parseTime(body.getString("end_date"), true) : null;

        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : cases.values()) {
            LocalDateTime created = parseTime(c.getString("created_at"), false);
            if ((classes == null || classes.contains(c.getString("class")))
                    && statuses.contains(c.getString("status"))
                    && (text == null || c.getString("id").toLowerCase(Locale.ROOT).contains(text)
                        || c.getString("device_id").toLowerCase(Locale.ROOT).contains(text)
                        || c.getString("pole_id").toLowerCase(Locale.ROOT).contains(text))
                    && (from == null || !created.isBefore(from))
                    && (to == null || !created.isAfter(to))) {
                found.add(c);
            }
        }
        found.sort(sorting(body.optJSONArray("sort")));

        JSONArray data = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
            data.put(copy(found.get(i)));
        }
        return ok("list_repair_record").put("total", found.size()).put("per_page", perPage)
                .put("current_page", page).put("data", data);
    }

    /** Sort keys in order of precedence, "-" first for descending; default "-created_at"; ties by id. */
    private static Comparator<JSONObject> sorting(JSONArray sort) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; sort != null && i < sort.length(); i++) {
            keys.add(sort.optString(i));
        }
        if (keys.isEmpty()) {
            keys.add("-created_at");
        }
        keys.add("id");
        Comparator<JSONObject> result = null;
        for (String key : keys) {
            boolean descending = key.startsWith("-");
            String field = descending ? key.substring(1) : key;
            Comparator<JSONObject> one = field.equals("id")
                    ? Comparator.comparingLong(c -> Long.parseLong(c.optString("id")))
                    : Comparator.comparing(c -> c.optString(field));
            one = descending ? one.reversed() : one;
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    /** "yyyy/MM/dd HH:mm" (also without minutes or time); a missing time is the start or end of the day/hour. */
    private static LocalDateTime parseTime(String text, boolean end) throws Failure {
        Matcher m = DATE.matcher(text);
        if (!m.matches()) {
            throw new Failure(400, "Invalid date " + text);
        }
        try {
            int hour = m.group(4) != null ? Integer.parseInt(m.group(4)) : (end ? 23 : 0);
            int minute = m.group(5) != null ? Integer.parseInt(m.group(5)) : (end ? 59 : 0);
            return LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), hour, minute);
        } catch (RuntimeException e) {
            throw new Failure(400, "Invalid date " + text);
        }
    }

    /** The lamp pole or boat device named by the body for this class, or a 404 "Pole not exist". */
    private JSONObject placeOf(JSONObject body, String cls) throws Failure {
        JSONObject place = cls.equals("lamp") ? poles.get(body.optString("pole_id").trim())
                : devices.get(body.optString("device_id").trim());
        if (place == null) {
            throw new Failure(404, "Pole not exist");
        }
        return place;
    }

    private static String checkClass(String cls) throws Failure {
        if (!cls.equals("lamp") && !cls.equals("boat")) {
            throw new Failure(400, "Class must be lamp or boat");
        }
        return cls;
    }

    /** Sets class, pole and device id, coordinates and region (the body's, else the pole's area). */
    private static void applyPlace(JSONObject c, JSONObject body, String cls, JSONObject place) throws JSONException {
        c.put("class", cls);
        // A lamp's device is its pole, so its device id is the pole id.
        c.put("pole_id", cls.equals("lamp") ? body.optString("pole_id").trim() : "");
        c.put("device_id", body.optString(cls.equals("lamp") ? "pole_id" : "device_id").trim());
        c.put("latitude", place.getString("latitude"));
        c.put("longtitude", place.getString("longtitude"));
        String region = body.optString("region").trim();
        c.put("region", region.isEmpty() ? place.getString("area") : region);
    }

    private JSONObject addRepairRecord(JSONObject body, JSONObject user) throws Failure, JSONException {
        String cls = checkClass(body.optString("class"));
        JSONObject place = placeOf(body, cls);
        long id = 0;
        for (String key : cases.keySet()) {
            id = Math.max(id, Long.parseLong(key));
        }
        String now = LocalDateTime.now().format(TIME);
        JSONObject c = new JSONObject().put("id", String.valueOf(id + 1)).put("status", "1").put("created_at", now);
        applyPlace(c, body, cls, place);
        c.put("working_days", 0).put("vendor", "").put("error_code", body.optString("error_code"))
                .put("note", body.optString("note")).put("root_cause", "").put("fix_note", "")
                .put("sender", user.getString("email")).put("updated_at", now)
                .put("state", body.optString("state")).put("img_url", "").put("thumb_url", "")
                .put("repair_note", "").put("report_time", now).put("updater", "").put("material", "")
                .put("repairman", "");
        cases.put(c.getString("id"), c);
        return ok("add_repair_record").put("id", c.getString("id"));
    }

    /**
     * Status form (status, root_cause, material, fix_note), details form (region, pole_id |
     * device_id, error_code, note) and photos (img_action "add" with file parts named by img_id, or
     * "remove"); a body may mix them. Everything is checked before anything changes.
     */
    private JSONObject updateRepairRecord(JSONObject body, JSONObject user, Map<String, byte[]> files)
            throws Failure, JSONException {
        JSONObject c = cases.get(body.optString("repair_id"));
        if (c == null) {
            throw new Failure(404, "Repair record not exist");
        }
        String cls = body.has("class") ? checkClass(body.getString("class")) : c.getString("class");
        String status = body.has("status") ? body.getString("status") : null;
        boolean details = body.has("region") || body.has("pole_id") || body.has("device_id")
                || body.has("error_code") || body.has("note");
        JSONObject place = details ? placeOf(body, cls) : null;
        String action = body.optString("img_action");
        List<String> ids = new ArrayList<>();
        JSONArray imgIds = body.optJSONArray("img_id");
        for (int i = 0; imgIds != null && i < imgIds.length(); i++) {
            ids.add(imgIds.getString(i));
        }
        if (action.equals("add")) {
            if (imgIds == null) {
                ids.addAll(files.keySet());
            }
            for (String id : ids) {
                if (!files.containsKey(id) && !images.containsKey(id)) {
                    throw new Failure(400, "Missing image file " + id);
                }
            }
        }

        List<String> full = split(c.getString("img_url"));
        List<String> thumbs = split(c.getString("thumb_url"));
        if (action.equals("remove")) {
            for (String id : ids) {
                int index = full.indexOf(id);
                if (index >= 0) {
                    full.remove(index);
                    images.remove(id);
                    if (index < thumbs.size()) {
                        images.remove(thumbs.remove(index));
                    }
                }
            }
        } else if (action.equals("add")) {
            for (String id : ids) {
                byte[] bytes = files.containsKey(id) ? files.get(id) : images.get(id);
                images.put(id, bytes);
                images.put("thumb_" + id, thumbnail(bytes));
                if (!full.contains(id)) {
                    full.add(id);
                    thumbs.add("thumb_" + id);
                }
            }
        }
        c.put("img_url", String.join(",", full)).put("thumb_url", String.join(",", thumbs));
        if (details) {
            applyPlace(c, body, cls, place);
            c.put("error_code", body.optString("error_code", c.getString("error_code")));
            c.put("note", body.optString("note", c.getString("note")));
        } else {
            c.put("class", cls);
        }
        if (status != null) {
            c.put("status", status);
            for (String key : new String[] {"root_cause", "material", "fix_note"}) {
                if (body.has(key)) {
                    c.put(key, body.getString(key));
                }
            }
            if (user.getInt("role") == 3 && (status.equals("3") || status.equals("4"))) {
                c.put("repairman", user.getString("email"));
            }
        }
        c.put("updated_at", LocalDateTime.now().format(TIME)).put("updater", user.getString("email"));
        return ok("update_repair_record").put("id", c.getString("id"));
    }

    private JSONObject getRepairImageUrl(JSONObject body) throws Failure, JSONException {
        JSONArray ids = body.optJSONArray("img_id");
        if (ids == null) {
            throw new Failure(400, "Missing img_id");
        }
        JSONObject data = new JSONObject();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            if (images.containsKey(id)) {
                String url = IMAGE_URL_PREFIX + URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20");
                data.put(id, new JSONObject().put("url", url));
            }
        }
        return ok("get_repair_image_url").put("data", data);
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    private static String lower(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    /** Comma-separated values, blanks dropped. */
    private static List<String> split(String list) {
        List<String> result = new ArrayList<>();
        for (String item : list.split(",")) {
            if (!item.trim().isEmpty()) {
                result.add(item.trim());
            }
        }
        return result;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray copy(JSONArray a) {
        try {
            return new JSONArray(a.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small real picture for a seeded image id: PNG for ".png" ids, else JPEG; colours follow the id. */
    private static byte[] seedImage(String id, int width, int height) {
        String key = id + "@" + width;
        synchronized (GENERATED_IMAGES) {
            byte[] bytes = GENERATED_IMAGES.get(key);
            if (bytes == null) {
                int hash = id.hashCode();
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int r = (hash >> 16 & 0xff) * x / width;
                        int g = (hash >> 8 & 0xff) * y / height;
                        int b = (x / 16 + y / 16) % 2 == 0 ? hash & 0xff : 255 - (hash & 0xff);
                        image.setRGB(x, y, r << 16 | g << 8 | b);
                    }
                }
                bytes = encode(image, id.endsWith(".png") ? "png" : "jpg");
                GENERATED_IMAGES.put(key, bytes);
            }
            return bytes;
        }
    }

    /** An uploaded picture scaled to at most 160 px wide (same format); bytes it cannot decode stay as they are. */
    private static byte[] thumbnail(byte[] bytes) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null || image.getWidth() <= 160) {
                return bytes;
            }
            int width = 160;
            int height = Math.max(1, image.getHeight() * width / image.getWidth());
            BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    small.setRGB(x, y, image.getRGB(x * image.getWidth() / width, y * image.getHeight() / height));
                }
            }
            return encode(small, contentType(bytes).equals("image/png") ? "png" : "jpg");
        } catch (IOException | RuntimeException e) {
            return bytes;
        }
    }

    private static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
