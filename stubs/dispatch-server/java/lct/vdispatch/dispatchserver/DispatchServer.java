// Stand-in for the dispatch server that the app talks to (PlexussService): a small HTTP server on
// 127.0.0.1 and a free port, run in-process by the tests and the README's start. It answers the
// endpoints that the app calls from its input and its own data file (dispatch-data.json: settings
// with vehicle types and their rates, users by phone with tokens, drivers with positions); trips,
// customers and feedback live in memory. Codes: 1 on success, else the app's ResponseCodes values.
package lct.vdispatch.dispatchserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServer {
    public static final int OK = 1, UNAUTHORIZED = 1000, NOT_FOUND = 1002, INVALID_FIELDS = 1003,
            FAILED = 999, PAYMENT_ERROR_UNACCEPTED = 2001, PROFILE_UNIQUE_PHONE_NUMBER = 2001,
            PROFILE_INVALID_PHONE = 2003;
    // trip statuses
    static final int PENDING = 1, SCHEDULED = 2, ASSIGNED = 4, CANCELED = 6;
    static final double NEAR_KM = 10;

    private static DispatchServer sShared;

    private final Gson mGson = new Gson();
    private final HttpServer mHttp;
    private final JsonObject mSettings;
    private final JsonArray mDrivers;
    /** users by id */
    final Map<Long, JsonObject> users = new ConcurrentHashMap<>();
    /** trips by id, each with "user_id" and "vehicle_type_id" beside the fields the app reads */
    final Map<String, JsonObject> trips = new ConcurrentHashMap<>();
    /** customer token to user id */
    final Map<String, Long> customers = new ConcurrentHashMap<>();
    final List<JsonObject> feedbacks = new ArrayList<>();
    /** push tokens that the push service refused; app/update tells the device to renew its own */
    final Set<String> expiredPushTokens = ConcurrentHashMap.newKeySet();

    private DispatchServer() throws IOException {
        JsonObject data = JsonParser.parseReader(new InputStreamReader(
                DispatchServer.class.getResourceAsStream("/dispatch-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        mSettings = data.getAsJsonObject("settings");
        mDrivers = data.getAsJsonArray("drivers");
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("id").getAsLong(), user.getAsJsonObject());
        }
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mHttp.createContext("/api/v2/psg/", this::handle);
        mHttp.start();
    }

    /** The one server of this process, started on first use. */
    public static synchronized DispatchServer shared() throws IOException {
        if (sShared == null) sShared = new DispatchServer();
        return sShared;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
    }

    public JsonObject user(long id) {
        return users.get(id);
    }

    public synchronized List<JsonObject> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    public void expirePushToken(String token) {
        expiredPushTokens.add(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            String endpoint = exchange.getRequestURI().getPath().substring("/api/v2/psg/".length());
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            answer = answer(endpoint, body, exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (RuntimeException e) {
            answer = failure(INVALID_FIELDS, "Bad request: " + e.getMessage());
        }
        byte[] bytes = mGson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    JsonObject answer(String endpoint, JsonObject body, String authorization) {
        switch (endpoint) {
            case "app/start":
                return success("settings", settings());
            case "profile/login":
                return login(body);
        }
        JsonObject user = userByToken(authorization);
        if (user == null) return failure(UNAUTHORIZED, "Please sign in again.");
        synchronized (this) {
            rememberPushToken(user, body);
            switch (endpoint) {
                case "app/update": return appUpdate(user, body);
                case "profile/update": return profileUpdate(user, body);
                case "trip/estimate": return estimate(body);
                case "trip/create": return createTrip(user, body);
                case "trip/details": return tripDetails(user, body);
                case "trip/cancel": return cancelTrip(user, body);
                case "payment/createCustomer": return createCustomer(user, body);
                case "payment/deleteCustomer": return deleteCustomer(user, body);
                case "feedback/create": return createFeedback(user, body);
                default: return failure(NOT_FOUND, "Unknown endpoint " + endpoint);
            }
        }
    }

    private JsonObject settings() {
        JsonObject settings = mSettings.deepCopy();
        settings.addProperty("is_all", true);
        return settings;
    }

    private JsonObject login(JsonObject body) {
        String phone = normalizePhone(string(body, "phone"));
        if (phone == null) return failure(PROFILE_INVALID_PHONE, "That is not a phone number.");
        JsonObject user = userByPhone(phone);
        synchronized (this) {
            if (user == null) {
                long id = users.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
                user = new JsonObject();
                user.addProperty("id", id);
                user.addProperty("phone", phone);
                user.addProperty("access_token", "token-" + UUID.randomUUID());
                users.put(id, user);
            }
            rememberPushToken(user, body);
        }
        return success("user", user.deepCopy());
    }

    private JsonObject appUpdate(JsonObject user, JsonObject body) {
        JsonObject settings = settings();
        String pushToken = string(user, "push_token");
        if (pushToken != null && expiredPushTokens.contains(pushToken)) {
            settings.addProperty("device_push_token_expired", pushToken);
        }
        JsonArray near = new JsonArray();
        if (body.has("device_lat") && body.has("device_lon")) {
            double lat = body.get("device_lat").getAsDouble(), lon = body.get("device_lon").getAsDouble();
            Integer vehicleTypeId = body.has("vehicle_type_id") ? body.get("vehicle_type_id").getAsInt() : null;
            for (JsonObject driver : driversByDistance(lat, lon)) {
                boolean typeMatches = vehicleTypeId == null || vehicleTypeId == driver.get("vehicle_type_id").getAsInt();
                if (typeMatches && km(lat, lon, driver) <= NEAR_KM) near.add(driver.deepCopy());
            }
        }
        JsonObject answer = success("settings", settings);
        answer.add("drivers", near);
        return answer;
    }

    private JsonObject profileUpdate(JsonObject user, JsonObject body) {
        if (body.has("phone")) {
            String phone = normalizePhone(string(body, "phone"));
            if (phone == null) return failure(PROFILE_INVALID_PHONE, "That is not a phone number.");
            JsonObject other = userByPhone(phone);
            if (other != null && other != user) {
                return failure(PROFILE_UNIQUE_PHONE_NUMBER, "Another account has that phone number.");
            }
            user.addProperty("phone", phone);
        }
        if (body.has("name")) user.addProperty("name", string(body, "name"));
        if (body.has("email")) user.addProperty("email", string(body, "email"));
        JsonObject copy = user.deepCopy();
        copy.remove("access_token");
        return success("user", copy);
    }

    private JsonObject estimate(JsonObject body) {
        for (String field : new String[]{"from_lat", "from_lon", "to_lat", "to_lon", "vehicle_type_ids"}) {
            if (!body.has(field)) return failure(INVALID_FIELDS, field + " is missing");
        }
        double km = km(body.get("from_lat").getAsDouble(), body.get("from_lon").getAsDouble(),
                body.get("to_lat").getAsDouble(), body.get("to_lon").getAsDouble());
        JsonArray results = new JsonArray();
        for (JsonElement id : body.getAsJsonArray("vehicle_type_ids")) {
            JsonObject type = vehicleType(id.getAsInt());
            if (type == null || type.get("disabled").getAsBoolean()) continue;
            JsonObject result = new JsonObject();
            result.addProperty("vehicle_type_id", id.getAsInt());
            result.addProperty("price", price(type, km));
            results.add(result);
        }
        return success("results", results);
    }

    private JsonObject createTrip(JsonObject user, JsonObject body) {
        JsonObject from = body.getAsJsonObject("from");
        if (from == null || !from.has("lat") || !from.has("lon")) return failure(INVALID_FIELDS, "from is missing");
        JsonObject trip = new JsonObject();
        trip.addProperty("id", "T" + (1000 + trips.size() + 1));
        trip.addProperty("call_no", 1000 + trips.size() + 1);
        trip.addProperty("status", body.has("departure_at") ? SCHEDULED : PENDING);
        trip.addProperty("cancelable", true);
        if (body.has("estimate_price")) trip.add("estimate_price", body.get("estimate_price"));
        trip.addProperty("user_id", user.get("id").getAsLong());
        trip.add("from", from);
        if (body.has("vehicle_type_id")) trip.add("vehicle_type_id", body.get("vehicle_type_id"));
        trips.put(trip.get("id").getAsString(), trip);
        return success("trip", trip.deepCopy());
    }

    /** A trip waiting for a driver gets the nearest one (of its vehicle type) on a details call. */
    private JsonObject tripDetails(JsonObject user, JsonObject body) {
        JsonObject trip = usersTrip(user, body);
        if (trip == null) return failure(NOT_FOUND, "No such trip.");
        if (trip.get("status").getAsInt() == PENDING) {
            JsonObject from = trip.getAsJsonObject("from");
            for (JsonObject driver : driversByDistance(from.get("lat").getAsDouble(), from.get("lon").getAsDouble())) {
                if (!trip.has("vehicle_type_id") || trip.get("vehicle_type_id").getAsInt() == driver.get("vehicle_type_id").getAsInt()) {
                    trip.addProperty("status", ASSIGNED);
                    trip.addProperty("driver_id", driver.get("id").getAsString());
                    break;
                }
            }
        }
        JsonObject answer = success("trip", trip.deepCopy());
        JsonArray drivers = new JsonArray();
        if (trip.get("status").getAsInt() == ASSIGNED) drivers.add(driver(trip.get("driver_id").getAsString()).deepCopy());
        answer.add("drivers", drivers);
        answer.addProperty("server_time", Instant.now().toString());
        return answer;
    }

    private JsonObject cancelTrip(JsonObject user, JsonObject body) {
        JsonObject trip = usersTrip(user, body);
        if (trip == null) return failure(NOT_FOUND, "No such trip.");
        if (!trip.get("cancelable").getAsBoolean()) return failure(FAILED, "The trip can no longer be cancelled.");
        trip.addProperty("status", CANCELED);
        trip.addProperty("cancelable", false);
        return success("trip", trip.deepCopy());
    }

    private JsonObject createCustomer(JsonObject user, JsonObject body) {
        String cardToken = string(body, "card_token");
        if (cardToken == null || !cardToken.startsWith("tok_")) {
            return failure(PAYMENT_ERROR_UNACCEPTED, "The card was not accepted.");
        }
        String customerToken = "cus_" + cardToken.substring(4);
        customers.put(customerToken, user.get("id").getAsLong());
        return success("customer_token", customerToken);
    }

    private JsonObject deleteCustomer(JsonObject user, JsonObject body) {
        String customerToken = string(body, "customer_token");
        Long owner = customerToken != null ? customers.get(customerToken) : null;
        if (owner == null || owner != user.get("id").getAsLong()) return failure(NOT_FOUND, "No such card.");
        customers.remove(customerToken);
        return success(null, null);
    }

    private JsonObject createFeedback(JsonObject user, JsonObject body) {
        String message = string(body, "message");
        if (message == null || message.trim().isEmpty()) return failure(INVALID_FIELDS, "Please write a message.");
        JsonObject feedback = new JsonObject();
        feedback.addProperty("user_id", user.get("id").getAsLong());
        feedback.addProperty("message", message);
        if (body.has("trip_id")) feedback.add("trip_id", body.get("trip_id"));
        feedbacks.add(feedback);
        return success(null, null);
    }

    private void rememberPushToken(JsonObject user, JsonObject body) {
        String token = string(body, "device_push_token");
        if (token != null) user.addProperty("push_token", token);
    }

    private JsonObject userByToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String token = authorization.substring("Bearer ".length());
        for (JsonObject user : users.values()) {
            if (token.equals(string(user, "access_token"))) return user;
        }
        return null;
    }

    private JsonObject userByPhone(String phone) {
        for (JsonObject user : users.values()) {
            if (phone.equals(string(user, "phone"))) return user;
        }
        return null;
    }

    private JsonObject usersTrip(JsonObject user, JsonObject body) {
        String id = string(body, "trip_id");
        JsonObject trip = id != null ? trips.get(id) : null;
        return trip != null && trip.get("user_id").getAsLong() == user.get("id").getAsLong() ? trip : null;
    }

    private JsonObject vehicleType(int id) {
        for (JsonElement type : mSettings.getAsJsonArray("vehicle_types")) {
            if (type.getAsJsonObject().get("id").getAsInt() == id) return type.getAsJsonObject();
        }
        return null;
    }

    private JsonObject driver(String id) {
        for (JsonElement driver : mDrivers) {
            if (driver.getAsJsonObject().get("id").getAsString().equals(id)) return driver.getAsJsonObject();
        }
        return null;
    }

    private List<JsonObject> driversByDistance(double lat, double lon) {
        List<JsonObject> drivers = new ArrayList<>();
        for (JsonElement driver : mDrivers) drivers.add(driver.getAsJsonObject());
        drivers.sort(Comparator.comparingDouble(d -> km(lat, lon, d)));
        return drivers;
    }

    /** base fare + rate per km × distance, in cents. */
    static double price(JsonObject vehicleType, double km) {
        double price = vehicleType.get("base_fare").getAsDouble() + vehicleType.get("rate_per_km").getAsDouble() * km;
        return Math.round(price * 100) / 100.0;
    }

    private static double km(double lat, double lon, JsonObject driver) {
        return km(lat, lon, driver.get("lat").getAsDouble(), driver.get("lon").getAsDouble());
    }

    /** Great-circle distance (haversine) in kilometres. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** "+1 (202) 555-0101" to "+12025550101"; null unless it has 10 to 15 digits. */
    static String normalizePhone(String phone) {
        if (phone == null || !phone.matches("[+0-9 ()\\-.]+")) return null;
        String digits = phone.replaceAll("[^0-9]", "");
        return digits.length() >= 10 && digits.length() <= 15 ? "+" + digits : null;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    private static JsonObject success(String name, Object value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", OK);
        if (value instanceof JsonElement) answer.add(name, (JsonElement) value);
        else if (value instanceof String) answer.addProperty(name, (String) value);
        return answer;
    }

    private static JsonObject failure(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }
}
