package com.htc.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers that the program calls by fixed host names: one local program
 * on 127.0.0.1, http on port 80 and https on port 443, answering each request by its Host header.
 * stubs/hosts maps those names to this machine; the certificate for them is made at build time
 * (stubs/target/server.jks, password "changeit").
 */
public class LocalServers {
    public static final String KEYSTORE = "target/server.jks";

    private final Map<String, HttpHandler> hosts = new HashMap<String, HttpHandler>();
    private HttpServer http;
    private HttpsServer https;

    /** Adds the server that answers for a host name. */
    public LocalServers host(String name, HttpHandler handler) {
        hosts.put(name, handler);
        return this;
    }

    /** Starts listening; stubsDir is the stubs folder, which holds the certificate. */
    public LocalServers start(String stubsDir) throws Exception {
        HttpHandler byHost = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
                HttpHandler handler = hosts.get(host);
                try {
                    if (handler == null) {
                        respond(exchange, 404, "text/plain", "no such host: " + host);
                    } else {
                        handler.handle(exchange);
                    }
                } finally {
                    exchange.close();
                }
            }
        };
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
        http.createContext("/", byHost);
        http.start();
        java.io.File keystore = new java.io.File(stubsDir, KEYSTORE);
        if (keystore.exists()) {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", byHost);
            https.start();
        }
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
    }

    /** Sends the whole answer, in the charset that contentType names (UTF-8 when it names none). */
    public static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        int at = contentType.indexOf("charset=");
        byte[] bytes = body.getBytes(Charset.forName(at < 0 ? "UTF-8" : contentType.substring(at + 8)));
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
