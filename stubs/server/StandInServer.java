/*
 * Serves HTTPS on the loopback address using a PKCS12 keystore, which the JDK's keytool generates
 * on first start, and routes each path to a fixed handler. The version path answers latestVersion,
 * and the three report paths record their urlencoded form fields and answer OK. The payment path
 * records the request and answers a not-approved JSON, and the upload path splits the multipart
 * body by its boundary, saving file parts under target/uploads. Tests read received to see what
 * the app sent.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the maker's servers, which can't be had here: the portal (portal.example), the push
 * reports (app.service.example) and billing (billing.example, staging.example for company TEST99).
 * An HTTPS server on this machine; the JVM setting jdk.net.hosts.file (stubs/hosts) points those names
 * here, and javax.net.ssl.trustStore names its keystore, whose self-signed certificate keytool makes when missing.
 * It prints each request's path, host and fields, and keeps them in {@link #received}. Billing always answers unpaid.
 */
public class StandInServer {
    public static final String KEYSTORE = System.getProperty("javax.net.ssl.trustStore", "target/standin.p12");
    public static final String UPLOAD_PATH = "/uploadImage.do";
    public static final File UPLOADS = new File("target/uploads");
    private static final String PASSWORD = "changeit";
    private static final String NAMES = "dns:portal.example,dns:app.service.example,dns:billing.example,dns:staging.example,dns:localhost";

    /** The newest version code of the app, which /page/advcheckapp.jsp answers. */
    public static volatile int latestVersion = Integer.getInteger("standin.latestVersion", 1);
    public static final List<Map<String, String>> received = new CopyOnWriteArrayList<Map<String, String>>();

    public static void main(String[] args) throws Exception {
        start(443);
        System.out.println("Stand-in server on https://127.0.0.1:443");
    }

    public static HttpsServer start(int port) throws Exception {
        if (!new File(KEYSTORE).exists()) makeKeyStore();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/page/advcheckapp.jsp", exchange -> answer(exchange, String.valueOf(latestVersion)));
        HttpHandler report = exchange -> {
            record(exchange, form(exchange));
            answer(exchange, "OK");
        };
        server.createContext("/getDeviceInfo.do", report);
        server.createContext("/getDeviceInfo_ver.do", report);
        server.createContext("/pushResult.do", report);
        server.createContext("/nice/callPayProc.do", exchange -> {
            record(exchange, form(exchange));
            answer(exchange, "{\"result\":false,\"resultMsg\":\"결제가 승인되지 않았습니다.\",\"resultMsgYn\":\"Y\"}");
        });
        server.createContext(UPLOAD_PATH, StandInServer::upload);
        server.start();
        return server;
    }

    private static void makeKeyStore() throws Exception {
        new File(KEYSTORE).getAbsoluteFile().getParentFile().mkdirs();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=portal.example", "-ext", "SAN=" + NAMES,
                "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool failed");
    }

    public static void record(HttpExchange exchange, Map<String, String> fields) {
        fields.put("path", exchange.getRequestURI().getPath());
        fields.put("host", exchange.getRequestHeaders().getFirst("Host"));
        System.out.println("stand-in server: " + fields);
        received.add(fields);
    }

    public static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int split = pair.indexOf('=');
            String name = split < 0 ? pair : pair.substring(0, split);
            fields.put(URLDecoder.decode(name, "UTF-8"), split < 0 ? "" : URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
        }
        return fields;
    }

    /** Takes a multipart/form-data upload: prints its fields and keeps each file under target/uploads. */
    private static void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String kept = "";
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String name = between(headers, "name=\"");
            if (headers.contains("filename=\"")) {
                UPLOADS.mkdirs();
                File file = new File(UPLOADS, System.currentTimeMillis() + "_" + new File(between(headers, "filename=\"")).getName());
                Files.write(file.toPath(), content);
                kept = file.getName();
                fields.put(name, file.getPath());
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
        record(exchange, fields);
        answer(exchange, "{\"result\":true,\"file\":\"" + kept + "\"}");
    }

    private static String between(String text, String start) {
        int from = text.indexOf(start) + start.length();
        return text.substring(from, text.indexOf('"', from));
    }
}
