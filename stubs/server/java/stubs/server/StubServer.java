// Stand-in for the app's servers (Consul, the S3 token file, papi, cloud content and its file host, the LRS, Auth0, avatars, postcodes), on loopback.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One process answers every host name the app calls. start() writes the hosts file and the trust
 * store that the app's JVM is pointed at, then listens on 127.0.0.1:443 (TLS) and :80.
 */
public final class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String S3 = "s3-eu-west-1.amazonaws.com", AVATARS = "avatars.example", POSTCODES = "api.postcodes.io";
    static final List<String> CONSUL = List.of("consul.backbone.example", "consul.registry.example");
    static final String PASSWORD = "changeit";
    private static final Object LOCK = new Object();
    private static boolean started;

    static JsonObject services, content;
    static String consulToken;
    static Platform platform;
    static Blobs blobs;
    /** access token of a DownloadRequest reply → the path prefix it opens */
    static final Map<String, String> fileTokens = new HashMap<>();
    /** Auth0 access token → user */
    static final Map<String, JsonObject> ssoTokens = new HashMap<>();

    /** The loopback address it listens on (another one lets several test runs share the machine). */
    static final String ADDRESS = System.getProperty("stubs.address", "127.0.0.1");

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server listening on " + ADDRESS + ":443 and :80; hosts file " + System.getProperty("stubnet.dir") + "/hosts");
        Thread.currentThread().join();
    }

    /** Back to the seeded state (the tests start each from it). */
    public static synchronized void reset() throws Exception {
        Path data = Path.of(System.getProperty("stubs.data"));
        services = read(data.resolve("services.json"));
        settings(System.getProperty("stubs.settings", "{}"));
        content = read(data.resolve("content.json"));
        platform = new Platform(read(data.resolve("people.json")), read(data.resolve("catalogue.json")));
        blobs = new Blobs(platform, content, scopes());
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        Path dir = Path.of(System.getProperty("stubnet.dir"));
        Files.createDirectories(dir);
        consulToken = UUID.randomUUID().toString();
        reset();

        Set<String> names = hostNames();
        StringBuilder hosts = new StringBuilder();
        for (String n : names) hosts.append(n.equals("localhost") ? "127.0.0.1" : ADDRESS).append(' ').append(n).append('\n');
        Files.writeString(dir.resolve("hosts"), hosts);
        SSLContext tls = tls(dir, names);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 0);
        for (HttpServer s : List.of(https, http)) {
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
            s.start();
        }
        started = true;
    }

    // ---- network setup

    /** The machine's name comes from the kernel: resolving it here would be a lookup before the hosts file exists. */
    static Set<String> hostNames() throws IOException {
        Set<String> names = new LinkedHashSet<>(List.of("localhost", Files.readString(Path.of("/proc/sys/kernel/hostname")).trim(), S3));
        names.addAll(CONSUL);
        names.addAll(serviceHosts("papi"));
        names.addAll(serviceHosts("ccr"));
        for (JsonElement h : services.getAsJsonArray("content-hosts")) names.add(h.getAsString());
        names.add(URI.create(str(services, "lrs-endpoint")).getHost());
        for (JsonObject s : scopes().values()) names.add(str(s, "sso-tenant").split("!")[0] + ".auth0.com");
        names.add(AVATARS);
        names.add(POSTCODES);
        return names;
    }

    /** Makes the certificate with the JDK's keytool unless one for the same names is there. */
    static SSLContext tls(Path dir, Set<String> names) throws Exception {
        Path p12 = dir.resolve("server.p12"), trust = dir.resolve("truststore.p12"), pem = dir.resolve("server.pem"), made = dir.resolve("server.names");
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1,dns:*.auth0.com");
        for (String n : names) san.append(",dns:").append(n);
        if (!(Files.exists(p12) && Files.exists(trust) && Files.exists(made) && Files.readString(made).equals(san.toString()))) {
            for (Path f : List.of(p12, trust, pem)) Files.deleteIfExists(f);
            keytool("-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stubs.example",
                    "-ext", san.toString(), "-keystore", p12.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "stubs", "-keystore", p12.toString(), "-storepass", PASSWORD, "-file", pem.toString());
            keytool("-importcert", "-noprompt", "-alias", "stubs", "-file", pem.toString(), "-keystore", trust.toString(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD);
            Files.writeString(made, san);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    // ---- requests and replies

    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    static final class Req {
        final HttpExchange ex;
        final String method, host, path, rawQuery, body;
        final Map<String, String> query = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getPath();
            rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                int i = pair.indexOf('=');
                query.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        JsonObject json() { return body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject(); }

        /** The papi/content "params" object, or the body itself when it has none. */
        JsonObject params() { JsonObject b = json(); return b.has("params") ? b.getAsJsonObject("params") : b; }
    }

    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        Reply header(String k, String v) { headers.put(k, v); return this; }
    }

    static Reply json(JsonElement e) { return new Reply(200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8)); }
    static Reply text(int code, String s) { return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    static Reply empty(int code) { return new Reply(code, null, new byte[0]); }

    static void handle(HttpExchange ex) {
        try {
            Reply out;
            try {
                Req r = new Req(ex);
                synchronized (LOCK) { out = route(r); }
            } catch (Fail f) {
                out = text(f.code, f.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                out = text(500, e.toString());
            }
            out.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            if (out.type != null) ex.getResponseHeaders().set("Content-Type", out.type);
            boolean none = out.body.length == 0 || ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(out.code, none ? -1 : out.body.length);
            if (!none) ex.getResponseBody().write(out.body);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static Reply route(Req r) throws Exception {
        String h = r.host;
        if (h.equals(S3)) return awsToken(r);
        if (CONSUL.contains(h)) return consul(r);
        if (serviceHosts("papi").contains(h)) { scopeHost(r); return platform.papi(r); }
        if (serviceHosts("ccr").contains(h)) return downloadRequest(r);
        if (hosts(services.getAsJsonArray("content-hosts")).contains(h)) return file(r);
        if (h.equals(URI.create(str(services, "lrs-endpoint")).getHost())) return platform.lrs(r);
        if (h.endsWith(".auth0.com")) return auth0(r);
        if (h.equals(AVATARS) && r.path.startsWith("/avatar/")) return avatar(r);
        if (h.equals(POSTCODES)) return postcodes(r);
        throw new Fail(404, "No such host here: " + h);
    }

    // ---- config service

    static Reply awsToken(Req r) {
        // The stub never checks AWS request signing, so any caller can read the token object. It
        // answers a wrong path with plain text "NoSuchKey". S3, unlike this, rejects unsigned
        // requests for private objects and sends its errors as an XML document.
        if (!r.path.equals("/app-tokens/" + str(services, "token-name"))) throw new Fail(404, "NoSuchKey");
        return new Reply(200, "application/octet-stream", consulToken.getBytes(StandardCharsets.UTF_8));
    }

    static Reply consul(Req r) {
        if (!consulToken.equals(r.header("X-Consul-Token"))) throw new Fail(403, "Permission denied");
        JsonObject kv = services.getAsJsonObject("kv");
        // A KV read answers the stored JSON value itself and ignores the query string. Consul,
        // unlike this, answers an array of entries with a base64-encoded Value unless the raw
        // parameter is given.
        if (r.path.startsWith("/v1/kv/") && kv.has(r.path.substring(7))) return json(kv.get(r.path.substring(7)));
        if (r.path.startsWith("/v1/catalog/service/")) {
            JsonArray out = new JsonArray();
            String tag = r.query.get("tag");
            for (JsonElement e : catalog(r.path.substring(20)))
                if (tag == null || e.getAsJsonObject().getAsJsonArray("ServiceTags").contains(new JsonPrimitive(tag))) out.add(e);
            return json(out);
        }
        throw new Fail(404, "");
    }

    /** Sets these keys (a JSON object; null clears one) in every app's settings; answers their values before, in the same form. */
    public static synchronized String settings(String json) {
        JsonObject before = new JsonObject();
        for (Map.Entry<String, JsonElement> app : services.getAsJsonObject("kv").entrySet()) {
            if (!app.getKey().endsWith("/settings")) continue;
            JsonObject settings = app.getValue().getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
                before.add(e.getKey(), settings.has(e.getKey()) ? settings.get(e.getKey()) : JsonNull.INSTANCE);
                if (e.getValue().isJsonNull()) settings.remove(e.getKey()); else settings.add(e.getKey(), e.getValue());
            }
        }
        return new GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(before);
    }

    static JsonArray catalog(String service) {
        JsonArray a = services.getAsJsonObject("catalog").getAsJsonArray(service);
        return a == null ? new JsonArray() : a;
    }

    static Set<String> serviceHosts(String service) {
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement e : catalog(service)) out.add(str(e, "ServiceAddress").replaceFirst(":\\d+$", ""));
        return out;
    }

    /** Scopes in the KV store, by their host. */
    static Map<String, JsonObject> scopes() {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : services.getAsJsonObject("kv").entrySet())
            if (e.getKey().endsWith("/scope")) out.put(str(e.getValue(), "host"), e.getValue().getAsJsonObject());
        return out;
    }

    /** Checks Basic base64("host:api-key") against the scopes and answers the host. */
    static String scopeHost(Req r) {
        String auth = r.header("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] hk = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            JsonObject scope = scopes().get(hk[0]);
            if (scope != null && hk.length == 2 && hk[1].equals(str(scope, "api-key"))) return hk[0];
        }
        throw new Fail(401, "Unauthorized");
    }

    // ---- cloud content

    static Reply downloadRequest(Req r) {
        String host = scopeHost(r);
        if (!r.path.equals("/DownloadRequest") && !r.path.equals("/content-request")) throw new Fail(404, "");
        JsonObject p = r.params();
        String ref = str(p, "ref"), prefix = "/" + host + "/" + ref, token = UUID.randomUUID().toString();
        if (blobs.files.keySet().stream().noneMatch(k -> k.startsWith(prefix + "/"))) throw new Fail(404, "NoSuchKey");
        fileTokens.put(token, prefix);
        JsonObject out = new JsonObject();
        out.addProperty("ref", ref);
        out.addProperty("region", str(services, "region"));
        out.add("hosts", services.getAsJsonArray("content-hosts"));
        out.addProperty("launch", prefix + "/" + str(p, "launch").replaceFirst("^/", ""));
        out.addProperty("token", token);
        return json(out);
    }

    private static final Pattern TOKEN = Pattern.compile("(?:^|[&?;\\s])access_token=([^&;]*)");

    /** The content host: files under the path a DownloadRequest token opens (thumbnails are public). */
    static Reply file(Req r) {
        if (r.path.startsWith("/thumbs/")) return new Reply(200, "image/png", Blobs.png(240, 160, r.path));
        Matcher m = TOKEN.matcher((r.rawQuery == null ? "" : r.rawQuery) + ";" + (r.header("Cookie") == null ? "" : r.header("Cookie")));
        String token = m.find() ? m.group(1) : "", prefix = fileTokens.get(token);
        if (prefix == null || !r.path.startsWith(prefix)) throw new Fail(403, "AccessDenied");
        byte[] f = blobs.files.get(r.path);
        if (f == null) throw new Fail(404, "NoSuchKey");
        return new Reply(200, Blobs.mime(r.path), f).header("Set-Cookie", "access_token=" + token + "; Path=" + prefix + "; Secure");
    }

    // ---- sign-in, avatars, postcodes

    static Reply auth0(Req r) {
        // This redirects at once, with no login page, and ignores client_id, response_type, nonce
        // and state, so no state comes back in the fragment and the id_token is a random hex
        // string. Auth0, unlike this, checks the client, returns the state it was given and issues
        // a signed JWT as the id_token.
        if (r.path.equals("/authorize")) {
            String back = r.query.getOrDefault("redirect_uri", "https://" + r.host + "/sso-callback");
            JsonObject u = platform.ssoUser(r.query.getOrDefault("connection", ""));
            if (u == null) return empty(302).header("Location", back + "#error=access_denied&error_description=no%20such%20connection");
            String token = UUID.randomUUID().toString().replace("-", ""), id = UUID.randomUUID().toString().replace("-", "");
            ssoTokens.put(token, u);
            return empty(302).header("Location", back + "#access_token=" + token + "&id_token=" + id + "&token_type=Bearer&expires_in=7200");
        }
        if (r.path.equals("/userinfo/") || r.path.equals("/userinfo")) {
            String auth = r.header("Authorization");
            JsonObject u = auth == null ? null : ssoTokens.get(auth.replaceFirst("^Bearer ", ""));
            if (u == null) throw new Fail(401, "Unauthorized");
            JsonObject profile = u.getAsJsonObject("profile"), out = new JsonObject();
            String mail = str(profile, "mail");
            out.addProperty("upn", mail);
            out.addProperty("nickname", str(u, "username"));
            out.addProperty("name", str(profile, "forename") + " " + str(profile, "surname"));
            out.addProperty("given_name", str(profile, "forename"));
            out.addProperty("family_name", str(profile, "surname"));
            out.addProperty("email", mail);
            out.addProperty("sub", "waad|" + str(u, "userId"));
            out.addProperty("user_id", "waad|" + str(u, "userId"));
            out.addProperty("picture", "https://" + AVATARS + "/avatar/" + mail);
            return json(out);
        }
        throw new Fail(404, "");
    }

    static Reply avatar(Req r) {
        // sizes from 1 up; any other gives the default 80, as the avatar service does
        int size = Integer.parseInt(r.query.getOrDefault("size", "80"));
        if (size < 1) size = 80; // the service's default size for a missing or zero size
        return new Reply(200, "image/png", Blobs.png(size, size, r.path.substring(8)));
    }

    static Reply postcodes(Req r) {
        JsonObject out = new JsonObject();
        out.addProperty("status", 200);
        if (r.path.equals("/postcodes/") || r.path.equals("/postcodes")) {
            // A missing or non-numeric lat or lon throws here and ends as a 500. postcodes.io,
            // unlike this, answers such a request with a 400 error.
            double lat = Double.parseDouble(r.query.get("lat")), lon = Double.parseDouble(r.query.get("lon"));
            List<JsonObject> near = new ArrayList<>();
            // This returns every postcode within 2000 metres, nearest first, and ignores any
            // radius or limit parameter. The postcodes.io reverse lookup, unlike this, defaults to
            // 100 metres and at most 10 results.
            for (JsonElement e : content.getAsJsonArray("postcodes")) if (metres(e.getAsJsonObject(), lat, lon) <= 2000) near.add(e.getAsJsonObject());
            near.sort((a, b) -> Double.compare(metres(a, lat, lon), metres(b, lat, lon)));
            // When nothing is near, the null result goes through GSON, which has no
            // serializeNulls, so the "result" key is dropped from the reply. postcodes.io, unlike
            // this, sends "result": null.
            out.add("result", near.isEmpty() ? null : GSON.toJsonTree(near));
            return json(out);
        }
        String wanted = r.path.replaceFirst("^/postcodes/", "").replace(" ", "").toUpperCase();
        for (JsonElement e : content.getAsJsonArray("postcodes"))
            if (str(e, "postcode").replace(" ", "").equals(wanted)) { out.add("result", e); return json(out); }
        out.addProperty("status", 404);
        out.addProperty("error", "Postcode not found");
        return new Reply(404, "application/json", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    static double metres(JsonObject pc, double lat, double lon) {
        double dLat = Math.toRadians(pc.get("latitude").getAsDouble() - lat), dLon = Math.toRadians(pc.get("longitude").getAsDouble() - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(pc.get("latitude").getAsDouble())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ---- JSON helpers

    static JsonObject read(Path p) throws IOException { return JsonParser.parseString(Files.readString(p)).getAsJsonObject(); }

    static String str(JsonElement o, String key) {
        JsonElement e = o == null || !o.isJsonObject() ? null : o.getAsJsonObject().get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static Set<String> hosts(JsonArray a) {
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
}
