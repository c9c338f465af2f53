// Stand-in for the vendor's server (not served by any registry here): a small HTTP server on 127.0.0.1
// serving the API the app calls from /vendor.json, and keeping what the app changes while it runs.
//
// For tests (and the start):
//   VendorServer server = new VendorServer(); server.start();  // two free ports on 127.0.0.1
//   server.apiUrl()    "<base>/api.json"; point AppController.apiParametersUrl at it
//   server.baseUrl()   the API base (api.json's "service")
//   server.mediaUrl()  the second base: tracks' playable urls and redirects, .pls/.m3u playlists, the ICY radio
//                      stream (/live/...), media files, the firmware file; everything under it is media, not JSON
//   server.subscriptions(uid)  that member's subscriptions as GET /subscriptions.json answers them, null if no member
//   server.membership(id)      {"uid", "token", "expires_at"} the server holds for subscription id, or null
//   server.requests()          every request seen on both bases, oldest first: "METHOD /path" plus "?k=v&..." with the
//                              decoded query and form parameters
//   server.stop()
// In vendor.json "{api}" and "{media}" stand for the two base urls. Members sign in with a session cookie; lists and
// tracks marked "credentials"/"uid" need a live credentials[token] or the uid of a membership of their provider
// (label = first path segment); tokens live for the provider's "token_ttl" seconds (default 3600).
package com.selnobex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class VendorServer {
    private static final Pattern SUBSCRIPTION = Pattern.compile("/subscriptions/(\\d+)\\.json");
    private static final Pattern MEMBERSHIP = Pattern.compile("/memberships/(\\d+)/(refresh|client_id)\\.json");
    private static final Pattern PROVIDER_AUTH = Pattern.compile("/members/auth/(\\w+)");

    private HttpServer mApi, mMedia;
    private ExecutorService mExecutor;
    private String mBase, mMediaBase;
    private JSONObject mData;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> mMembers = new HashSet<>();
    private final Map<String, String> mSessions = new HashMap<>();            // cookie -> member uid
    private final Map<Integer, JSONObject> mSubscriptions = new LinkedHashMap<>(); // id -> {"id", "provider"}
    private final Map<Integer, String> mOwners = new HashMap<>();             // subscription id -> member uid
    private final Map<Integer, JSONObject> mMemberships = new HashMap<>();    // subscription id -> uid, token, expires_at
    private final Map<String, Integer> mCodes = new HashMap<>();              // sign-in page code -> subscription id
    private int mNextId;

    public void start() throws Exception {
        mApi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mMedia = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBase = "http://127.0.0.1:" + mApi.getAddress().getPort();
        mMediaBase = "http://127.0.0.1:" + mMedia.getAddress().getPort();
        String text = new String(readAll(VendorServer.class.getResourceAsStream("/vendor.json")), StandardCharsets.UTF_8);
        mData = new JSONObject(text.replace("{api}", mBase).replace("{media}", mMediaBase));

        JSONArray members = mData.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            mMembers.add(member.getString("uid"));
            JSONArray subscriptions = member.getJSONArray("subscriptions");
            for (int j = 0; j < subscriptions.length(); j++) {
                JSONObject s = subscriptions.getJSONObject(j);
                subscribe(member.getString("uid"), s.getInt("id"), provider("id", s.getInt("provider_id")));
            }
        }

        mExecutor = Executors.newCachedThreadPool();
        mApi.createContext("/", exchange -> handle(exchange, true));
        mMedia.createContext("/", exchange -> handle(exchange, false));
        mApi.setExecutor(mExecutor);
        mMedia.setExecutor(mExecutor);
        mApi.start();
        mMedia.start();
    }

    public void stop() {
        mApi.stop(0);
        mMedia.stop(0);
        mExecutor.shutdownNow();
    }

    public String baseUrl() {
        return mBase;
    }

    public String mediaUrl() {
        return mMediaBase;
    }

    public String apiUrl() {
        return mBase + "/api.json";
    }

    public synchronized JSONArray subscriptions(String uid) {
        if (!mMembers.contains(uid)) {
            return null;
        }
        JSONArray result = new JSONArray();
        for (JSONObject s : mSubscriptions.values()) {
            if (uid.equals(mOwners.get(s.optInt("id")))) {
                result.put(s);
            }
        }
        return result;
    }

    public synchronized JSONObject membership(int subscriptionId) {
        return mMemberships.get(subscriptionId);
    }

    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    private void handle(HttpExchange ex, boolean api) {
        try {
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            params.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            String path = ex.getRequestURI().getPath();
            StringBuilder line = new StringBuilder(ex.getRequestMethod() + " " + path);
            String separator = "?";
            for (Map.Entry<String, String> e : params.entrySet()) {
                line.append(separator).append(e.getKey()).append('=').append(e.getValue());
                separator = "&";
            }
            mRequests.add(line.toString());
            if (api) {
                synchronized (this) {
                    api(ex, ex.getRequestMethod(), path, params);
                }
            } else {
                media(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method, String path, Map<String, String> params) throws Exception {
        String member = mSessions.get(cookie(ex));
        Matcher subscription = SUBSCRIPTION.matcher(path);
        Matcher membership = MEMBERSHIP.matcher(path);
        Matcher providerAuth = PROVIDER_AUTH.matcher(path);

        if (path.equals("/api.json")) {
            json(ex, 200, new JSONObject().put("service", mBase));
        } else if (path.equals("/members/sign_in.json") || path.equals("/members.json")) {
            boolean register = path.equals("/members.json");
            String uid = params.get("member[uid]");
            if (uid == null || mMembers.contains(uid) == register) {
                json(ex, register ? 422 : 401, error(register ? "uid taken" : "unknown member"));
                return;
            }
            mMembers.add(uid);
            String session = UUID.randomUUID().toString();
            mSessions.put(session, uid);
            ex.getResponseHeaders().add("Set-Cookie", "_vendor_session=" + session + "; Path=/");
            json(ex, register ? 201 : 200, new JSONObject().put("uid", uid));
        } else if (path.equals("/providers.json")) {
            JSONArray result = new JSONArray();
            JSONArray providers = mData.getJSONArray("providers");
            for (int i = 0; i < providers.length(); i++) {
                result.put(publicProvider(providers.getJSONObject(i)));
            }
            json(ex, 200, result);
        } else if (path.equals("/systems/enclave.json")) {
            json(ex, 200, new JSONObject().put("current_firmware", mData.getJSONObject("firmware")));
        } else if (path.equals("/members/auth/identity")) {
            Integer id = mCodes.get(params.get("code"));
            if (id == null) {
                send(ex, 404, "text/html", "<html><body>Unknown sign-in</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String title = mSubscriptions.get(id).getJSONObject("provider").getString("title");
            String page = "<html><body><h1>Sign in to " + title + "</h1><a href=\"" + mBase
                    + "/members/auth/identity/callback?code=" + params.get("code") + "\">Allow</a></body></html>";
            send(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/members/auth/identity/callback")) {
            Integer id = mCodes.remove(params.get("code"));
            if (id == null || !mSubscriptions.containsKey(id)) {
                json(ex, 401, new JSONObject().put("message", "Sign-in failed"));
                return;
            }
            JSONObject provider = provider("id", mSubscriptions.get(id).getJSONObject("provider").getInt("id"));
            JSONObject held = new JSONObject().put("uid", provider.getString("account"));
            mMemberships.put(id, held);
            issueToken(held, provider);
            JSONObject credentials = new JSONObject().put("token", held.getString("token"))
                    .put("expires", true).put("expires_at", held.getLong("expires_at"));
            json(ex, 200, new JSONObject().put("uid", held.getString("uid")).put("credentials", credentials)
                    .put("message", "Connected to " + provider.getString("title")));
        } else if (providerAuth.matches()) {
            // a provider's sign-in start: on to the identity page with a fresh code
            int id = Integer.parseInt(params.containsKey("subscription") ? params.get("subscription") : "0");
            if (member == null || !member.equals(mOwners.get(id))) {
                json(ex, 401, error("not signed in"));
                return;
            }
            String code = UUID.randomUUID().toString();
            mCodes.put(code, id);
            redirect(ex, mBase + "/members/auth/identity?code=" + code);
        } else if (path.equals("/subscriptions.json") || subscription.matches()) {
            if (member == null) {
                json(ex, 401, error("not signed in"));
            } else if (subscription.matches()) {
                int id = Integer.parseInt(subscription.group(1));
                if (!member.equals(mOwners.get(id))) {
                    json(ex, 404, error("no such subscription"));
                } else if (method.equals("DELETE")) {
                    mSubscriptions.remove(id);
                    mOwners.remove(id);
                    mMemberships.remove(id);
                    json(ex, 200, new JSONObject());
                } else if (method.equals("PUT")) {
                    String label = mSubscriptions.get(id).getJSONObject("provider").getString("label");
                    redirect(ex, mBase + "/members/auth/" + label + "?subscription=" + id);
                } else {
                    json(ex, 200, mSubscriptions.get(id));
                }
            } else if (method.equals("POST")) {
                JSONObject provider = provider("id", Integer.parseInt(params.get("subscription[provider_id]")));
                JSONArray mine = subscriptions(member);
                for (int i = 0; i < mine.length(); i++) {
                    if (mine.getJSONObject(i).getJSONObject("provider").getInt("id") == provider.getInt("id")) {
                        json(ex, 422, error("already subscribed"));
                        return;
                    }
                }
                json(ex, 201, subscribe(member, mNextId, provider));
            } else {
                json(ex, 200, subscriptions(member));
            }
        } else if (membership.matches()) {
            int id = Integer.parseInt(membership.group(1));
            JSONObject held = mMemberships.get(id);
            JSONObject provider = mSubscriptions.containsKey(id)
                    ? provider("id", mSubscriptions.get(id).getJSONObject("provider").getInt("id")) : null;
            if (provider == null) {
                json(ex, 404, error("no such membership"));
            } else if (membership.group(2).equals("client_id")) {
                json(ex, 200, new JSONObject().put("client_id", provider.getString("client_id")));
            } else if (held == null || !held.getString("token").equals(params.get("credentials[token]"))) {
                json(ex, 401, error("unknown token"));
            } else {
                issueToken(held, provider);
                json(ex, 200, new JSONObject().put("access_token", held.getString("token"))
                        .put("expires_at", held.getLong("expires_at")));
            }
        } else {
            content(ex, path, params);
        }
    }

    /** Lists ({label}[/dir].json, paged), searches ({label}/search.json?query=) and tracks ({label}/tracks/{n}.json). */
    private void content(HttpExchange ex, String path, Map<String, String> params) throws Exception {
        String key = path.endsWith(".json") ? path.substring(1, path.length() - 5) : "";
        String label = key.split("/")[0];
        JSONObject lists = mData.getJSONObject("lists");
        JSONObject track = mData.getJSONObject("tracks").optJSONObject(key);
        JSONObject list = lists.optJSONObject(key);

        if (key.endsWith("/search") && lists.has(label)) {
            String query = params.containsKey("query") ? params.get("query").toLowerCase() : "";
            Map<String, JSONObject> hits = new LinkedHashMap<>();
            for (Iterator<String> keys = lists.keys(); keys.hasNext(); ) {
                String k = keys.next();
                JSONObject l = lists.getJSONObject(k);
                if ((k.equals(label) || k.startsWith(label + "/")) && !l.has("credentials") && !l.has("uid")) {
                    JSONArray items = l.getJSONArray("data");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        String text = (item.getString("title") + " " + item.optString("artist")).toLowerCase();
                        if (!query.isEmpty() && text.contains(query)) {
                            hits.put(item.getString("url"), item);
                        }
                    }
                }
            }
            json(ex, 200, new JSONObject().put("data", new JSONArray(hits.values()))
                    .put("info", new JSONObject().put("total", hits.size())));
        } else if (list == null && track == null) {
            json(ex, 404, error("not found"));
        } else if (!allowed(list != null ? list : track, label, params)) {
            json(ex, 401, error("sign-in needed"));
        } else if (track != null) {
            if (track.has("redirect")) {
                redirect(ex, track.getString("redirect"));
            } else {
                JSONObject answer = new JSONObject(track.toString());
                answer.remove("credentials");
                answer.remove("uid");
                json(ex, 200, answer);
            }
        } else {
            JSONArray items = list.getJSONArray("data");
            int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
            int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : list.optInt("page", 20);
            JSONArray page = new JSONArray();
            for (int i = offset; i < Math.min(items.length(), offset + count); i++) {
                page.put(items.get(i));
            }
            JSONObject info = new JSONObject().put("total", items.length())
                    .put("incomplete", offset + count < items.length());
            if (list.optBoolean("search")) {
                info.put("search_url", mBase + "/" + label + "/search.json");
            }
            if (list.has("view_type")) {
                info.put("view_type", list.getString("view_type"));
            }
            json(ex, 200, new JSONObject().put("data", page).put("info", info));
        }
    }

    /** Whether a list or track marked "credentials"/"uid" is asked with a live token/uid of its provider's membership. */
    private boolean allowed(JSONObject resource, String label, Map<String, String> params) throws Exception {
        boolean needsToken = resource.optBoolean("credentials"), needsUid = resource.optBoolean("uid");
        if (!needsToken && !needsUid) {
            return true;
        }
        for (Map.Entry<Integer, JSONObject> e : mMemberships.entrySet()) {
            JSONObject held = e.getValue();
            if (!mSubscriptions.get(e.getKey()).getJSONObject("provider").getString("label").equals(label)) {
                continue;
            }
            if (needsToken && held.getString("token").equals(params.get("credentials[token]"))
                    && System.currentTimeMillis() < held.getLong("expires_at") * 1000) {
                return true;
            }
            if (needsUid && !needsToken && held.getString("uid").equals(params.get("uid"))) {
                return true;
            }
        }
        return false;
    }

    private void media(HttpExchange ex, String path) throws Exception {
        JSONObject stream = mData.getJSONObject("streams").optJSONObject(path);
        JSONObject file = mData.getJSONObject("media").optJSONObject(path);
        if (stream != null) {
            // ICY radio: "metaint" audio bytes, then (if asked for) a StreamTitle block, "blocks" times
            boolean meta = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
            int metaint = stream.getInt("metaint");
            JSONArray titles = stream.getJSONArray("titles");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int block = 0; block < stream.getInt("blocks"); block++) {
                body.write(audio(metaint));
                if (meta) {
                    byte[] text = ("StreamTitle='" + titles.getString(block % titles.length()) + "';")
                            .getBytes(StandardCharsets.UTF_8);
                    int units = (text.length + 15) / 16;
                    body.write(units);
                    body.write(text);
                    body.write(new byte[units * 16 - text.length]);
                }
            }
            ex.getResponseHeaders().add("icy-name", stream.optString("name"));
            if (meta) {
                ex.getResponseHeaders().add("icy-metaint", Integer.toString(metaint));
            }
            send(ex, 200, "audio/mpeg", body.toByteArray());
        } else if (file != null) {
            byte[] body;
            if (file.has("lines")) {
                StringBuilder text = new StringBuilder();
                JSONArray lines = file.getJSONArray("lines");
                for (int i = 0; i < lines.length(); i++) {
                    text.append(lines.getString(i)).append('\n');
                }
                body = text.toString().getBytes(StandardCharsets.UTF_8);
            } else if (file.has("base64")) {
                body = Base64.getDecoder().decode(file.getString("base64"));
            } else {
                body = audio(file.getInt("size"));
            }
            send(ex, 200, file.getString("type"), body);
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject subscribe(String uid, int id, JSONObject provider) throws Exception {
        JSONObject s = new JSONObject().put("id", id).put("provider", publicProvider(provider));
        mSubscriptions.put(id, s);
        mOwners.put(id, uid);
        mNextId = Math.max(mNextId, id + 1);
        return s;
    }

    private void issueToken(JSONObject held, JSONObject provider) throws Exception {
        held.put("token", UUID.randomUUID().toString());
        held.put("expires_at", System.currentTimeMillis() / 1000 + provider.optInt("token_ttl", 3600));
    }

    private JSONObject provider(String key, int value) throws Exception {
        JSONArray providers = mData.getJSONArray("providers");
        for (int i = 0; i < providers.length(); i++) {
            if (providers.getJSONObject(i).getInt(key) == value) {
                return providers.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject publicProvider(JSONObject p) throws Exception {
        return new JSONObject().put("id", p.getInt("id")).put("title", p.getString("title"))
                .put("label", p.getString("label")).put("icon", p.getString("icon"));
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", message);
    }

    private static byte[] audio(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    private static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("_vendor_session=([^;\\s]+)").matcher(header == null ? "" : header);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> form(String encoded) throws Exception {
        Map<String, String> result = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "text/plain", new byte[0]);
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
