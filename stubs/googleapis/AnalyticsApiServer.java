// Stand-in for the Google Analytics API (www.googleapis.com), which can't be reached from here.
// Not the real service: a small HTTP server on 127.0.0.1 that answers the two calls the app makes,
// computed from a JSON data file (see sample-data.json beside this file). The app reaches it when
// the system property googleapis.url holds getUrl() (see VolleySingleton).
package googleapis;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data file holds "accounts": Google accounts by "email", each with "items" (Analytics
 * accounts, then "webProperties", then "profiles", the views, each with "id" and "name"), and
 * "visits": one record a visit, with "view", "date", "visitor", "new" and "pageviews". A date is
 * yyyy-MM-dd or a relative form that the API takes: today, yesterday or NdaysAgo.
 */
public class AnalyticsApiServer {

    private static final Pattern DAYS_AGO = Pattern.compile("(\\d+)daysAgo");

    private final JSONObject data;
    private final HttpServer server;

    public AnalyticsApiServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        // Binding port 0 lets the system pick a free loopback port, and the server speaks plain
        // HTTP, unlike the real service's HTTPS on a fixed host.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/analytics/v3/management/accountSummaries", exchange -> answer(exchange, true));
        server.createContext("/analytics/v3/data/ga", exchange -> answer(exchange, false));
        server.start();
    }

    /** The address that stands for https://www.googleapis.com. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The email of the data file's first Google account. */
    public String firstAccount() throws JSONException {
        return data.getJSONArray("accounts").getJSONObject(0).getString("email");
    }

    private void answer(HttpExchange exchange, boolean summaries) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String owner = authorization == null ? null
                    : GoogleAuthUtil.getAccountOfToken(authorization.replaceFirst("^Bearer ", ""));
            if (owner == null) {
                status = 401;
                body = error(status, "Invalid Credentials");
            } else if (summaries) {
                body = new JSONObject().put("kind", "analytics#accountSummaries").put("items", itemsOf(owner));
            } else {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String view = query.get("ids").replaceFirst("^ga:", "");
                String viewName = viewsOf(owner).get(view);
                if (viewName == null) {
                    status = 403;
                    body = error(status, "User does not have permission to access view " + view);
                } else {
                    String metric = query.get("metrics");
                    String total = total(view, metric, date(query.get("start-date")), date(query.get("end-date")));
                    if (total == null) {
                        status = 400;
                        body = error(status, "Unknown metric: " + metric);
                    } else {
                        // The body carries only totalsForAllResults and profileInfo, while the
                        // real API's gaData response also has fields such as kind, columnHeaders
                        // and rows, so code that reads those finds nothing here.
                        body = new JSONObject()
                                .put("totalsForAllResults", new JSONObject().put(metric, total))
                                .put("profileInfo", new JSONObject().put("profileId", view).put("profileName", viewName));
                    }
                }
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = error(status, String.valueOf(e.getMessage()));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONArray itemsOf(String email) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("email").equals(email)) {
                return accounts.getJSONObject(i).getJSONArray("items");
            }
        }
        return new JSONArray();
    }

    /** The views that the account can see: id to name. */
    private Map<String, String> viewsOf(String email) throws JSONException {
        Map<String, String> views = new HashMap<>();
        JSONArray items = itemsOf(email);
        for (int i = 0; i < items.length(); i++) {
            JSONArray webProperties = items.getJSONObject(i).getJSONArray("webProperties");
            for (int j = 0; j < webProperties.length(); j++) {
                JSONArray profiles = webProperties.getJSONObject(j).getJSONArray("profiles");
                for (int k = 0; k < profiles.length(); k++) {
                    views.put(profiles.getJSONObject(k).getString("id"), profiles.getJSONObject(k).getString("name"));
                }
            }
        }
        return views;
    }

    /** The metric's total over the view's visits from start to end, or null for an unknown metric. */
    private String total(String view, String metric, LocalDate start, LocalDate end) throws JSONException {
        Set<String> users = new HashSet<>();
        int newUsers = 0, sessions = 0, bounces = 0;
        JSONArray visits = data.getJSONArray("visits");
        for (int i = 0; i < visits.length(); i++) {
            JSONObject visit = visits.getJSONObject(i);
            LocalDate day = date(visit.getString("date"));
            if (visit.getString("view").equals(view) && !day.isBefore(start) && !day.isAfter(end)) {
                users.add(visit.getString("visitor"));
                if (visit.getBoolean("new")) newUsers++;
                sessions++;
                if (visit.getInt("pageviews") == 1) bounces++;
            }
        }
        // Only a single metric name matches a case here. A comma-separated list such as
        // ga:users,ga:sessions, which the real API accepts, falls to default and gets the 400
        // unknown-metric answer.
        switch (metric) {
            case "ga:users":
                return String.valueOf(users.size());
            case "ga:newUsers":
                return String.valueOf(newUsers);
            case "ga:sessions":
                return String.valueOf(sessions);
            case "ga:bounces":
                return String.valueOf(bounces);
            case "ga:bounceRate":
                return String.valueOf(sessions == 0 ? 0.0 : 100.0 * bounces / sessions);
            default:
                return null;
        }
    }

    private static LocalDate date(String value) {
        Matcher daysAgo = DAYS_AGO.matcher(value);
        // Relative dates resolve against this machine's current local date, whereas the real API
        // uses the view's time zone.
        if (value.equals("today")) return LocalDate.now();
        if (value.equals("yesterday")) return LocalDate.now().minusDays(1);
        if (daysAgo.matches()) return LocalDate.now().minusDays(Long.parseLong(daysAgo.group(1)));
        return LocalDate.parse(value);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
