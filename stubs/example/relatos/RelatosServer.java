/*
 * Stand-in for the story server at https://relatos.example, which can't be had here. An HTTPS
 * server on this machine's port 443 (the JVM's hosts file points relatos.example here), with the
 * key pair in javax.net.ssl.keyStore. It answers the app's report endpoints with the JSON the app
 * reads ("success", "message"), keeps per user (email) the totals of what each report grants, and
 * refuses, with success "0" and the reason, what it can't serve.
 */
package example.relatos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class RelatosServer {
    private final HttpsServer server;
    private final Map<String, Map<String, Integer>> totals = new HashMap<>();
    private final Map<String, Map<String, String>> received = new HashMap<>();

    private RelatosServer(HttpsServer server) {
        this.server = server;
    }

    public static RelatosServer start() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        RelatosServer relatos = new RelatosServer(https);
        https.createContext("/", relatos::handle);
        https.start();
        return relatos;
    }

    public void stop() {
        server.stop(0);
    }

    /** The fields of the last report to an endpoint ("user/pistas"), or null. */
    public synchronized Map<String, String> received(String endpoint) {
        return received.get(endpoint);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> fields = new LinkedHashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.putIfAbsent(pair.substring(0, equals),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String answer = answer(endpoint, fields).toString();
        System.out.println("relatos.example: " + endpoint + " " + fields + " -> " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String endpoint, Map<String, String> fields) {
        received.put(endpoint, fields);
        int tipo;
        try {
            tipo = Integer.parseInt(fields.getOrDefault("tipo_id", ""));
        } catch (NumberFormatException e) {
            return reply("0", "Falta el tipo de pago (tipo_id) para " + endpoint);
        }
        String grant;
        int first = tipo;
        int last = tipo;
        switch (endpoint) {
            case "user/monedasextra":
                grant = "Monedas extra para el personaje " + fields.get("personaje_id");
                first = last = 1;
                break;
            case "user/resucitar":
                grant = "Resurrecciones del personaje " + fields.get("personaje_id");
                first = last = 2;
                break;
            case "user/comprarcapitulo":
                grant = "Capítulo " + fields.get("capitulo_id") + " del cuento " + fields.get("cuento_id");
                first = 11;
                last = 15;
                break;
            case "user/comprarobjeto":
                grant = "Objeto " + fields.get("objeto_id") + " del cuento " + fields.get("cuento_id");
                first = 21;
                last = 25;
                break;
            case "user/vidasgratis":
                grant = "Vidas gratis";
                break;
            case "user/pistas":
                grant = "Pistas";
                break;
            case "user/interstitial":
                grant = "Anuncios vistos";
                break;
            case "user/nuevatransaccion":
                grant = "Transacciones del cuento " + fields.get("cuento_id");
                break;
            default:
                return reply("0", "No existe el servicio " + endpoint);
        }
        if (tipo < first || tipo > last) {
            return reply("0", "El tipo_id " + tipo + " no vale para " + endpoint);
        }
        Map<String, Integer> user = totals.computeIfAbsent(fields.getOrDefault("email", ""), email -> new HashMap<>());
        return reply("1", grant + ": " + user.merge(grant, 1, Integer::sum) + " en total");
    }

    private static JSONObject reply(String success, String message) {
        return new JSONObject(Map.of("success", success, "message", message));
    }
}
