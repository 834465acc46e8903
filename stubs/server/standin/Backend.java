package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain stand-in for the game's server, for running the app under Robolectric on a machine
 * with no real backend. It keeps everything in memory (see {@link State}) and computes every
 * answer from the requests it gets.
 *
 * <p>One HTTPS server on 127.0.0.1:443 answers for every host of {@code stubs/hosts} (the JVM
 * resolves them through {@code -Djdk.net.hosts.file}); the host of a request is ignored. Routes
 * are registered by area classes ({@link Auth}, {@link Games}, ...), each with a static
 * {@code register()} called from {@link #registerAreas()}. A handler may answer with JSON or with
 * any MockResponse ({@link Reply#raw}), e.g. a WebSocket upgrade or an event stream.
 *
 * <p>Paths under {@code /_standin/} are a control plane for tests and the start command; the app
 * never calls them. Tests may run in another Robolectric sandbox class loader than the one that
 * started the server, so they reach it over HTTPS through {@link #control}.
 */
public final class Backend {

    /** Answers one request. Runs while holding the State lock, so handlers need no locking. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** JVM-wide "already up" mark: Robolectric may load this class again in another sandbox. */
    private static final String UP = "standin.up";
    /** String literals are interned JVM-wide, so every class loader's copy locks the same object. */
    private static final String JVM_LOCK = "standin.Backend.start";
    private static final String TRUST_PASSWORD = "standin";
    private static final String ADDRESS = "127.0.0.1";
    private static final int PORT = 443;

    private static final List<Route> ROUTES = new CopyOnWriteArrayList<>();
    /** Set only in the class loader that started the server. */
    private static volatile State state;
    private static MockWebServer server;

    private Backend() {
    }

    /** The areas of the stand-in; each registers its routes and seeds its data. */
    private static void registerAreas() {
        registerControl();
        Auth.register();
        Games.register();
        Account.register();
        Wallet.register();
        Invites.register(); // before Referee: it seeds the purses of the stand-in's players
        Referee.register();
        BlitzLobby.register();
        Tournaments.register();
    }

    /** Starts the stand-in once per JVM; later calls, from any class loader, do nothing. */
    public static synchronized void start() {
        synchronized (JVM_LOCK) {
            if (System.getProperty(UP) != null) {
                return;
            }
            try {
                File hosts = new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).getAbsoluteFile();
                HeldCertificate.Builder cert = new HeldCertificate.Builder()
                        .commonName("Dorlara stand-in")
                        .duration(365, TimeUnit.DAYS)
                        .addSubjectAlternativeName(ADDRESS);
                for (String host : hostNames(hosts)) {
                    cert.addSubjectAlternativeName(host);
                }
                HeldCertificate held = cert.build();
                trust(held, new File(hosts.getParentFile().getParentFile(), "target"));

                state = new State();
                ROUTES.clear();
                registerAreas();

                HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(held).build();
                server = new MockWebServer();
                server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
                server.useHttps(tls.sslSocketFactory(), false);
                server.setDispatcher(new Router());
                server.start(InetAddress.getByName(ADDRESS), PORT);
                System.setProperty(UP, ADDRESS + ":" + PORT);
                System.out.println("[stand-in] listening on https://" + ADDRESS + ":" + PORT
                        + " for " + hostNames(hosts));
            } catch (Exception e) {
                state = null;
                throw new IllegalStateException("The backend stand-in could not start: " + e, e);
            }
        }
    }

    /** Adds a route. Pattern segments in braces ("/v1/games/{uuid}") capture path parameters. */
    public static void route(String method, String pattern, Handler handler) {
        ROUTES.add(new Route(method, pattern, handler));
    }

    /**
     * The live state. Only usable in the class loader that started the server (handlers always
     * are); anything else talks to the server through {@link #control}.
     */
    public static State state() {
        State s = state;
        if (s == null) {
            throw new IllegalStateException("The stand-in runs in another class loader (or not at all);"
                    + " use Backend.control(...) instead.");
        }
        return s;
    }

    /**
     * Calls the running stand-in over HTTPS (starting it first if nothing has) and returns the
     * JSON answer as a string, e.g. {@code control("GET", "/_standin/sms?phone=+254712345678", null)}.
     */
    public static String control(String method, String path, String jsonBody) {
        start();
        try {
            int q = path.indexOf('?');
            String target = q < 0 ? path : path.substring(0, q) + path.substring(q).replace("+", "%2B");
            HttpURLConnection c = (HttpURLConnection) new URL("https://" + ADDRESS + target).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            if (jsonBody != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                return in == null ? "" : readAll(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Control call " + method + " " + path + " failed: " + e, e);
        }
    }

    /** Builds a JSON object from alternating keys and values. */
    public static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    // ---- control plane -------------------------------------------------------------------

    private static void registerControl() {
        State s = state();
        s.config.maintenance = Boolean.getBoolean("standin.maintenance");
        s.config.forceUpdate = Boolean.getBoolean("standin.forceUpdate");
        route("GET", "/_standin/config", r -> Reply.ok(obj("success", true, "config", r.state.config.toJson())));
        route("POST", "/_standin/config", r -> {
            r.state.config.update(r.body);
            return Reply.ok(obj("success", true, "config", r.state.config.toJson()));
        });
        route("GET", "/_standin/sms", r -> {
            String phone = r.query("phone").isEmpty() ? "anyone" : State.phone(r.query("phone"));
            State.Sms sms = r.query("phone").isEmpty() ? r.state.latestSms : r.state.lastSms.get(phone);
            if (sms == null) {
                return Reply.fail(404, "No text message was sent to " + phone);
            }
            return Reply.ok(obj("success", true, "phone", sms.phone, "code", sms.code,
                    "type", sms.type, "text", sms.text));
        });
    }

    // ---- requests and replies ------------------------------------------------------------

    /** What a handler sees of a request. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        /** Captured "{name}" segments of the route pattern. */
        public final Map<String, String> params;
        /** The JSON body, or an empty object. */
        public final JSONObject body;
        /** The bearer token, or null. */
        public final String bearer;
        public final State state;
        public final RecordedRequest raw;
        /** The body as sent (a multipart upload is not JSON). */
        public byte[] bytes = new byte[0];

        Request(String method, String path, Map<String, String> query, Map<String, String> params,
                JSONObject body, String bearer, State state, RecordedRequest raw) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.params = params;
            this.body = body;
            this.bearer = bearer;
            this.state = state;
            this.raw = raw;
        }

        /** A query parameter, or "". */
        public String query(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        /** A body field as trimmed text, or "". */
        public String str(String key) {
            return body.isNull(key) ? "" : body.optString(key, "").trim();
        }

        /** The signed-in user; without a valid bearer token the request ends with 401. */
        public State.User user() {
            State.User u = userOrNull();
            if (u == null) {
                throw new Unauthenticated();
            }
            return u;
        }

        public State.User userOrNull() {
            return bearer == null ? null : state.userByToken(bearer);
        }
    }

    /** A status and the response to send. */
    public static final class Reply {
        public final int status;
        public final MockResponse response;

        private Reply(int status, MockResponse response) {
            this.status = status;
            this.response = response;
        }

        public static Reply json(int status, JSONObject body) {
            return new Reply(status, new MockResponse().setResponseCode(status)
                    .setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody(body.toString()));
        }

        public static Reply ok(JSONObject body) {
            return json(200, body);
        }

        /** {success:true, message}. */
        public static Reply done(String message) {
            return ok(obj("success", true, "message", message));
        }

        /** {success:false, message} with the given status. */
        public static Reply fail(int status, String message) {
            return json(status, obj("success", false, "message", message));
        }

        /**
         * Any response, e.g. {@code new MockResponse().withWebSocketUpgrade(listener)} or an
         * event stream body. A socket listener's callbacks run later, outside the State lock, so
         * they must synchronize on the State themselves.
         */
        public static Reply raw(MockResponse response) {
            String[] line = response.getStatus().split(" ");
            return new Reply(line.length > 1 ? Integer.parseInt(line[1]) : 200, response);
        }
    }

    private static final class Unauthenticated extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    // ---- routing -------------------------------------------------------------------------

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = split(pattern);
            this.handler = handler;
        }

        /** The captured parameters, or null when the path does not match. */
        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || parts.length != path.length) {
                return null;
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{") && parts[i].endsWith("}")) {
                    params.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
                } else if (!parts[i].equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private static final class Router extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest rr) {
            try {
                server.takeRequest(0, TimeUnit.MILLISECONDS); // keep MockWebServer's log from growing
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String method = rr.getMethod();
            HttpUrl url = rr.getRequestUrl();
            String path = url == null ? "/" : url.encodedPath();
            Reply reply;
            try {
                reply = answer(method, path, url, rr);
            } catch (Unauthenticated e) {
                reply = Reply.fail(401, "Unauthenticated.");
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.fail(500, "Server error: " + e);
            }
            System.out.println("[stand-in] " + method + " " + path + " -> " + reply.status);
            return reply.response;
        }

        private Reply answer(String method, String path, HttpUrl url, RecordedRequest rr) throws Exception {
            String[] segments = split(path);
            for (int i = 0; i < segments.length; i++) {
                segments[i] = decode(segments[i]);
            }
            Route best = null;
            Map<String, String> params = null;
            for (Route route : ROUTES) {
                Map<String, String> p = route.match(method, segments);
                if (p != null && (best == null || p.size() < params.size())) {
                    best = route;
                    params = p;
                }
            }
            if (best == null) {
                return Reply.fail(404, "No route for " + method + " " + path);
            }
            byte[] bytes = rr.getBody().readByteArray();
            String text = new String(bytes, StandardCharsets.UTF_8).trim();
            JSONObject body;
            try {
                body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            } catch (JSONException e) {
                return Reply.fail(400, "The request body is not valid JSON.");
            }
            String auth = rr.getHeader("Authorization");
            String bearer = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)
                    ? auth.substring(7).trim() : null;
            State s = state();
            Request request = new Request(method, path, query(url), params, body, bearer, s, rr);
            request.bytes = bytes;
            synchronized (s) {
                return best.handler.handle(request);
            }
        }
    }

    private static Map<String, String> query(HttpUrl url) throws Exception {
        Map<String, String> query = new LinkedHashMap<>();
        String q = url == null ? null : url.encodedQuery();
        if (q == null || q.isEmpty()) {
            return query;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            query.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return query;
    }

    /** Percent-decodes, keeping a literal '+' (phone numbers arrive as "+254..."). */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String p : path.split("/")) {
            if (!p.isEmpty()) {
                parts.add(p);
            }
        }
        return parts.toArray(new String[0]);
    }

    // ---- TLS -----------------------------------------------------------------------------

    /** Every name of the hosts file ("127.0.0.1 backend.example" lines). */
    private static List<String> hostNames(File hosts) throws Exception {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(hosts.toPath(), StandardCharsets.UTF_8)) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++) {
                if (!names.contains(words[i])) {
                    names.add(words[i]);
                }
            }
        }
        return names;
    }

    /** Writes a PKCS12 trust store holding the certificate and makes it the JVM's default. */
    private static void trust(HeldCertificate held, File dir) throws Exception {
        dir.mkdirs();
        File file = new File(dir, "standin-truststore.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("standin", held.certificate());
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, TRUST_PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
