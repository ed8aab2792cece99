/*
 * Stand-in for the recorder HTTPS server and its gate, as the recorder client
 * (com.norvivex.recorder.network) calls them. It answers from a data folder: config.json (key,
 * version, own servers with the recorder's login, recording state, map tool GPS storing),
 * users.json, user_data.json, individual_calls.json, group_calls.json, messages.json,
 * emergencies.json, journal.json, positions.json, recordings/{callId}.{wav|proto|mp4} and
 * files/{name}. Recorder paths need ?key=, gate paths (api/...) a Bearer token from
 * POST api/auth/token; otherwise 401. Lists are narrowed by server_id, user_id, sender_id,
 * sender_or_user_id and time=from,to (recorder) or by the gate's filters JSON (eq, in, bt). Its
 * certificate (CN localhost, 127.0.0.1) is in recorder.p12, password "recorder", in the data folder.
 * It also stands in for the record server: call_records.json, records/{id}.opus (hex Opus
 * frames, one a line) and records/{id}.pcm (16-bit 8 kHz mono), and the conversion state each
 * record is set to; these paths need the header "Authorization: Internal <key>".
 *
 * usage: RecorderServer [dataFolder=stubs/recorder-data] [port=8082] [port=4000]; every port
 * serves both the recorder and the gate paths, on loopback only. Tiles go out over plain HTTP on
 * port 80 under /osm/, where the client's "local" tile source looks for them on the gate host: the
 * data folder's tiles/{z}/{x}/{y}.png, or tiles/plain.png for a tile not there.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecorderServer {
    private static final String[] TIME_FIELDS = {"begin", "sent_date", "created_at", "on_changed", "connected"};

    private final Path data;
    private final JSONObject config;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> recordingStates = new ConcurrentHashMap<>();
    private final Map<Integer, String> recordStates = new ConcurrentHashMap<>();
    private volatile boolean storeGps;
    private final List<HttpServer> servers = new ArrayList<>();

    public RecorderServer(Path data) throws IOException {
        this.data = data;
        config = new JSONObject(read("config.json"));
        storeGps = config.getBoolean("store_gps");
    }

    public static void main(String[] args) throws Exception {
        RecorderServer server = new RecorderServer(Paths.get(args.length > 0 ? args[0] : "stubs/recorder-data"));
        for (int i = 1; i < Math.max(args.length, 3); i++) {
            int port = server.start(i < args.length ? Integer.parseInt(args[i]) : (i == 1 ? 8082 : 4000));
            System.out.println("Recorder stand-in on https://127.0.0.1:" + port);
        }
        System.out.println("Map tiles on http://127.0.0.1:" + server.startTiles(80) + "/osm/");
    }

    /**
     * Listens on the loopback port (0 picks a free one) and returns the port.
     */
    public int start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolve("recorder.p12"))) {
            keyStore.load(in, "recorder".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "recorder".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    /**
     * Serves /osm/{z}/{x}/{y}.png over plain HTTP on the loopback port (0 picks a free one) and
     * returns the port.
     */
    public int startTiles(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/osm/", exchange -> {
            String tile = exchange.getRequestURI().getPath().substring("/osm/".length());
            if (!tile.matches("\\d+/\\d+/\\d+\\.png")) {
                send(exchange, 404, "no tile " + tile);
            } else {
                Path file = data.resolve("tiles").resolve(tile);
                sendFile(exchange, Files.isRegularFile(file) ? file : data.resolve("tiles").resolve("plain.png"));
            }
        });
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String[] parts = path.split("/");
            if (path.equals("api/auth/token")) {
                login(exchange);
            } else if (path.startsWith("api/call_records") || path.startsWith("actions/call_records/")) {
                if (!("Internal " + config.getString("key")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "no auth");
                } else {
                    records(exchange, parts, query);
                }
            } else if (path.startsWith("api/")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                    send(exchange, 401, "no auth");
                } else {
                    gate(exchange, path, query);
                }
            } else if (!config.getString("key").equals(query.get("key"))) {
                send(exchange, 401, "no auth");
            } else {
                recorder(exchange, path, parts, query);
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        JSONObject login = new JSONObject(body(exchange));
        for (Object entry : config.getJSONArray("servers")) {
            JSONObject server = (JSONObject) entry;
            JSONObject user = server.getJSONObject("user");
            if (server.getInt("id") == login.optInt("server_id") && user.getInt("id") == login.optInt("id")
                    && user.getString("password").equals(login.optString("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(exchange, 201, new JSONObject().put("token", token).toString());
                return;
            }
        }
        send(exchange, 401, "no auth");
    }

    private void gate(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.equals("api/config/maptool/store_gps")) {
            if (exchange.getRequestMethod().equals("PUT")) {
                storeGps = Boolean.parseBoolean(String.valueOf(new JSONObject(body(exchange)).get("value")));
            }
            send(exchange, 200, new JSONObject().put("value", storeGps).toString());
        } else if (path.startsWith("api/journal")) {
            send(exchange, 200, new JSONObject().put("entries", gateList("journal.json", query)).toString());
        } else if (path.startsWith("api/positions")) {
            send(exchange, 200, new JSONObject().put("positions", gateList("positions.json", query)).toString());
        } else {
            send(exchange, 404, "unknown " + path);
        }
    }

    /**
     * api/call_records[?filters=], api/call_records/{id}[?pcm], actions/call_records/convert/{id}/start|stop.
     */
    private void records(HttpExchange exchange, String[] parts, Map<String, String> query) throws IOException {
        if (parts[0].equals("actions")) {
            recordStates.put(Integer.parseInt(parts[3]), parts[4].equals("start") ? "converting" : "raw");
            send(exchange, 200, "{}");
        } else if (parts.length == 3) {
            sendFile(exchange, data.resolve("records").resolve(parts[2] + (query.containsKey("pcm") ? ".pcm" : ".opus")));
        } else {
            JSONArray records = gateList("call_records.json", query);
            records.forEach(item -> {
                JSONObject record = (JSONObject) item;
                record.put("status", recordStates.getOrDefault(record.getInt("id"), record.getString("status")));
            });
            send(exchange, 200, new JSONObject().put("call_records", records).toString());
        }
    }

    private void recorder(HttpExchange exchange, String path, String[] parts, Map<String, String> query)
            throws IOException {
        String id = parts[parts.length - 1].replace(".json", "");
        if (path.equals("own_servers.json")) {
            send(exchange, 200, new JSONObject().put("servers", config.getJSONArray("servers")).toString());
        } else if (path.equals("version.json")) {
            send(exchange, 200, new JSONObject().put("version", config.getString("version")).toString());
        } else if (path.equals("users.json")) {
            send(exchange, 200, new JSONObject().put("users", list("users.json", query)).toString());
        } else if (parts[0].equals("users") && parts.length == 3) {
            send(exchange, 200, userData(id, query).toString());
        } else if (path.equals("logger_state.json")) {
            String logger = exchange.getRequestHeaders().getFirst("Norvivex-Logger-Connection-Host") + ":"
                    + exchange.getRequestHeaders().getFirst("Norvivex-Logger-Connection-Port");
            int state = recordingStates.getOrDefault(logger, config.getInt("recording_state"));
            send(exchange, 200, new JSONObject().put("logger_state", new JSONObject().put("recording_state", state)).toString());
        } else if (path.equals("activate_logger.json") || path.equals("deactivate_logger.json")) {
            JSONObject connection = new JSONObject(body(exchange)).getJSONObject("connection_info");
            recordingStates.put(connection.get("host") + ":" + connection.get("port"), path.startsWith("activate") ? 2 : 0);
            send(exchange, 200, "{}");
        } else if (path.equals("calls/individual.json")) {
            send(exchange, 200, list("individual_calls.json", query).toString());
        } else if (path.equals("calls/group.json")) {
            send(exchange, 200, new JSONObject().put("group_calls", list("group_calls.json", query)).toString());
        } else if (path.equals("messages.json")) {
            send(exchange, 200, new JSONObject().put("messages", list("messages.json", query)).toString());
        } else if (path.equals("emergencies.json")) {
            send(exchange, 200, new JSONObject().put("emergencies", list("emergencies.json", query)).toString());
        } else if (path.equals("channels.json")) {
            Map<Object, JSONObject> channels = new HashMap<>();
            list("group_calls.json", query).forEach(call -> {
                JSONObject channel = ((JSONObject) call).getJSONObject("channel");
                channels.put(channel.get("id"), channel);
            });
            send(exchange, 200, new JSONObject().put("channels", channels.values()).toString());
        } else if (parts[0].equals("calls") && parts.length == 4 || parts[0].equals("messages") && parts.length == 3) {
            boolean call = parts[0].equals("calls");
            JSONObject item = find(call ? parts[1] + "_calls.json" : "messages.json", parts[parts.length - 2], id);
            send(exchange, item == null ? 404 : 200,
                    item == null ? "not found" : new JSONObject().put(call ? parts[1] + "_call" : "message", item).toString());
        } else if (path.startsWith("download/call/") && parts.length == 5) {
            sendFile(exchange, data.resolve("recordings").resolve(id + "." + parts[2]));
        } else if (path.startsWith("download/file/") && parts.length == 4) {
            JSONObject message = find("messages.json", parts[2], id);
            JSONObject file = message == null ? null : message.optJSONObject("file");
            if (file == null || file.optBoolean("canceled")) {
                send(exchange, 404, "no file");
            } else {
                sendFile(exchange, data.resolve("files").resolve(file.getString("name")));
            }
        } else {
            send(exchange, 404, "unknown " + path);
        }
    }

    /**
     * The user's history kinds named in include (all when absent), within time.
     */
    private JSONObject userData(String userId, Map<String, String> query) throws IOException {
        JSONObject user = new JSONObject(read("user_data.json")).optJSONObject(userId);
        JSONObject result = new JSONObject();
        if (user == null) {
            return result;
        }
        String include = query.getOrDefault("include", "gps,channel,name,connected,disconnected");
        for (String type : include.split(",")) {
            String key = type.equals("connected") || type.equals("disconnected") ? "connection" : type;
            if (user.has(key)) {
                result.put(key, filter(user.getJSONArray(key), inTime(query.get("time"))));
            }
        }
        return result;
    }

    private JSONObject find(String file, String serverId, String id) throws IOException {
        for (Object item : new JSONArray(read(file))) {
            JSONObject object = (JSONObject) item;
            String itemId = String.valueOf(object.has("message_id") ? object.get("message_id") : object.get("call_id"));
            if (itemId.equals(id) && String.valueOf(object.get("server_id")).equals(serverId)) {
                return object;
            }
        }
        return null;
    }

    /**
     * Items of a recorder list narrowed by the query's server, user and time.
     */
    private JSONArray list(String file, Map<String, String> query) throws IOException {
        Predicate<JSONObject> keep = inTime(query.get("time"));
        if (query.containsKey("server_id")) {
            keep = keep.and(item -> query.get("server_id").equals(String.valueOf(item.opt("server_id"))));
        }
        for (String name : new String[]{"user_id", "sender_id", "sender_or_user_id"}) {
            if (query.containsKey(name)) {
                keep = keep.and(item -> mentions(item, query.get(name)));
            }
        }
        return filter(new JSONArray(read(file)), keep);
    }

    /**
     * Items of a gate list narrowed by the filters JSON: {"field","eq"}, {"field","in"} and
     * {"field","bt":{"from","to"}}.
     */
    private JSONArray gateList(String file, Map<String, String> query) throws IOException {
        Predicate<JSONObject> keep = item -> true;
        for (Object entry : new JSONArray(query.getOrDefault("filters", "[]"))) {
            JSONObject clause = (JSONObject) entry;
            String field = clause.getString("field");
            if (clause.has("eq")) {
                keep = keep.and(item -> String.valueOf(clause.get("eq")).equals(String.valueOf(item.opt(field))));
            } else if (clause.has("in")) {
                keep = keep.and(item -> clause.getJSONArray("in").toList().stream()
                        .anyMatch(value -> String.valueOf(value).equals(String.valueOf(item.opt(field)))));
            } else if (clause.has("bt")) {
                JSONObject range = clause.getJSONObject("bt");
                keep = keep.and(item -> between(item.optString(field), range.getString("from"), range.getString("to")));
            }
        }
        return filter(new JSONArray(read(file)), keep);
    }

    private static JSONArray filter(JSONArray items, Predicate<JSONObject> keep) {
        JSONArray result = new JSONArray();
        items.forEach(item -> {
            if (keep.test((JSONObject) item)) {
                result.put(item);
            }
        });
        return result;
    }

    /**
     * "from,to" limits an item's first time field; no range keeps everything.
     */
    private static Predicate<JSONObject> inTime(String range) {
        if (range == null) {
            return item -> true;
        }
        String[] bounds = range.split(",");
        return item -> {
            for (String field : TIME_FIELDS) {
                if (item.has(field)) {
                    return between(item.getString(field), bounds[0], bounds[1]);
                }
            }
            return true;
        };
    }

    /**
     * An end at the epoch is open: the client sends it for an end date left unset.
     */
    private static boolean between(String time, String from, String to) {
        Instant moment = instant(time);
        return !moment.isBefore(instant(from)) && (instant(to).equals(Instant.EPOCH) || !moment.isAfter(instant(to)));
    }

    /**
     * A time without offset, as the record server's filters send it, is local time.
     */
    private static Instant instant(String time) {
        TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(time, OffsetDateTime::from, LocalDateTime::from);
        return parsed instanceof OffsetDateTime offsetTime ? offsetTime.toInstant()
                : ((LocalDateTime) parsed).atZone(ZoneId.systemDefault()).toInstant();
    }

    /**
     * Whether a sender or user object anywhere in the item has the id, or a user_id equals it.
     */
    private static boolean mentions(Object value, String userId) {
        if (value instanceof JSONObject object) {
            for (String key : object.keySet()) {
                Object child = object.get(key);
                if ((key.equals("sender") || key.equals("user")) && child instanceof JSONObject user
                        && userId.equals(String.valueOf(user.opt("id")))) {
                    return true;
                }
                if (key.equals("user_id") && userId.equals(String.valueOf(child)) || mentions(child, userId)) {
                    return true;
                }
            }
        } else if (value instanceof JSONArray array) {
            for (Object child : array) {
                if (mentions(child, userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                result.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private String read(String file) throws IOException {
        return Files.readString(data.resolve(file));
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "not found");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
