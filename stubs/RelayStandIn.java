package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Stand-in for the servers the companion talks to, which can't be had here: the control relay
 * (wss://relay.example/pos-ws), the tunnel relay (wss://relay.example/device), the diagnostic
 * sheets (POST https://reports.example/companion/diagnostic) and the two APK downloads
 * (https://relay.example/apk/...). It listens on 127.0.0.1:443 with a certificate made at start
 * and trusted by this JVM; stubs/hosts points the names at this machine. Every event is printed
 * and kept in {@link #events}.
 */
public final class RelayStandIn {

    private static RelayStandIn instance;

    /** Events not yet taken by {@link #await}; guarded by itself. */
    public final List<String> events = new ArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private final AtomicInteger commandIds = new AtomicInteger();
    private volatile WebSocket control;
    private volatile WebSocket tunnel;
    private volatile String refusePath;

    /** The one stand-in of this JVM, started on first use. */
    public static synchronized RelayStandIn get() throws Exception {
        if (instance == null) {
            instance = new RelayStandIn();
        }
        return instance;
    }

    private RelayStandIn() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("relay.example")
                .addSubjectAlternativeName("reports.example")
                .build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("relay-standin", certificate.certificate());
        File file = File.createTempFile("relay-standin", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "standin".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /** Sends a JSON frame on the control channel; false when no device is connected. */
    public boolean sendControl(String json) {
        WebSocket ws = control;
        return ws != null && ws.send(json);
    }

    /** Sends a command on the open tunnel session; false when none is open. */
    public boolean sendTunnel(String command) {
        WebSocket ws = tunnel;
        return ws != null && ws.send("{\"id\":" + commandIds.incrementAndGet() + ",\"command\":"
                + org.json.JSONObject.quote(command) + "}");
    }

    /** The next request (sheet, download or WebSocket) whose path starts with {@code pathPrefix} is refused with 404. */
    public void refuseNext(String pathPrefix) {
        refusePath = pathPrefix;
    }

    /** Takes the first event starting with {@code prefix}, waiting for it; null on timeout. */
    public String await(String prefix, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        synchronized (events) {
            while (true) {
                for (String e : events) {
                    if (e.startsWith(prefix)) {
                        events.remove(e);
                        return e;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                events.wait(left);
            }
        }
    }

    private void event(String text) {
        System.out.println("[relay] " + text);
        synchronized (events) {
            events.add(text);
            events.notifyAll();
        }
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String auth = request.getHeader("Authorization");
        String token = auth == null ? request.getRequestUrl().queryParameter("token") : auth.replaceFirst("^Bearer ", "");
        String who = "deviceCode=" + deviceCode(token);
        String refuse = refusePath;
        if (refuse != null && path.startsWith(refuse)) {
            refusePath = null;
            event("refused " + request.getMethod() + " " + path + " " + who);
            return new MockResponse().setResponseCode(404);
        }
        if (path.equals("/pos-ws") || path.equals("/device")) {
            boolean isControl = path.equals("/pos-ws");
            String name = isControl ? "control" : "tunnel";
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket ws, Response response) {
                    if (isControl) control = ws; else tunnel = ws;
                    event(name + "-open " + who);
                }

                @Override
                public void onMessage(WebSocket ws, String text) {
                    event(name + "-frame " + text);
                }

                @Override
                public void onClosing(WebSocket ws, int code, String reason) {
                    ws.close(code, reason);
                    event(name + "-closed " + code + " " + reason);
                }
            });
        }
        if (path.equals("/companion/diagnostic")) {
            event("sheet " + who + " " + request.getBody().readUtf8());
            return new MockResponse().setBody("{}");
        }
        if (path.startsWith("/apk/")) {
            byte[] apk = ("stand-in APK " + path).getBytes(StandardCharsets.UTF_8);
            event("apk " + path + " " + who + " " + apk.length + " bytes");
            return new MockResponse().setBody(new Buffer().write(apk));
        }
        event("unknown " + request.getMethod() + " " + path);
        return new MockResponse().setResponseCode(404);
    }

    /** The deviceCode carried by a token (its first part, base64url), or "?". */
    private static String deviceCode(String token) {
        try {
            return new String(Base64.getUrlDecoder().decode(token.split("\\.")[0]), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "?";
        }
    }
}
