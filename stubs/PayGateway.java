// Stand-in for the payment gateway (not the real service), for tests and manual runs on loopback.
// It does the server's half of the SDK's protocol with its own RSA key pair and answers from
// gateway-data.properties beside it. Orders stay unpaid (status 1) until setStatus is called.
// Run: java stubs/PayGateway.java [port] [datafile]. Tests use it as stubs.PayGateway.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PayGateway {

    // PayOrderRequest.SEPARATOR, between the submitted id=value pairs
    static final String SEPARATOR = "&";

    private final HttpServer server;
    private final Properties data = new Properties();
    private final byte[] picture;
    private final KeyPair keys;
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // sessionid -> transid
    private final Map<String, String> orders = new ConcurrentHashMap<>();   // orderid -> paytype
    private final Map<String, String> statuses = new ConcurrentHashMap<>(); // orderid -> status fields
    private final List<Map<String, String>> submitted = new CopyOnWriteArrayList<>();
    private final AtomicInteger seq = new AtomicInteger();
    private volatile String lastOrderId;
    private volatile Map<String, String> lastBegin;
    private volatile boolean tamper;
    private volatile boolean queriesFail;

    public static void main(String[] args) throws IOException {
        PayGateway gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? args[1] : "stubs/gateway-data.properties");
        System.out.println("PayGateway stand-in at " + gateway.getBaseUrl());
        System.out.println("public key: " + gateway.getPublicKey());
    }

    /** Starts on 127.0.0.1 (port 0: a free port) with stubs/gateway-data.properties. */
    public static PayGateway start(int port) throws IOException {
        return start(port, "stubs/gateway-data.properties");
    }

    public static PayGateway start(int port, String dataFile) throws IOException {
        return new PayGateway(port, Paths.get(dataFile));
    }

    private PayGateway(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, UTF_8)) {
            data.load(reader);
        }
        picture = Files.readAllBytes(dataFile.resolveSibling("placeholder.png"));
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pay/v1/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pay/v1/";
    }

    /** Base64 X.509 DER, for ImageLoadHelper.gatewayPublicKey. */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** 2 success, 3 failure, 4 delay; errordesc may be null. */
    public void setStatus(String orderid, int status, String errordesc) {
        statuses.put(orderid, "\"status\":" + status + (errordesc == null ? ""
                : ",\"errordesc\":\"" + errordesc.replace("\\", "\\\\").replace("\"", "\\\"") + "\""));
    }

    public String getLastOrderId() {
        return lastOrderId;
    }

    /** The params of the last beginsession. */
    public Map<String, String> getLastBeginSession() {
        return lastBegin;
    }

    /** The decoded id=value fields of each payorder/submitpayinfo that sent some, in order. */
    public List<Map<String, String>> getSubmitted() {
        return submitted;
    }

    /** While true, every answer carries a wrong sign. */
    public void tamperSigns(boolean on) {
        tamper = on;
    }

    /** While true, every queryresult answers 101 (busy). */
    public void failQueries(boolean on) {
        queriesFail = on;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/pay/v1/".length());
        String type = "application/json";
        byte[] out;
        if (name.startsWith("static/")) {
            type = "image/png";
            out = picture;
        } else if (name.startsWith("web/")) {
            type = "text/html";
            out = fill(data.getProperty("page"), "").getBytes(UTF_8);
        } else {
            out = answer(name, form(new String(exchange.getRequestBody().readAllBytes(), UTF_8))).getBytes(UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // envelope read by EncryptedHttpClient: body = Base64(AES(data)), sign = sha256Hex(data + key)
    private String answer(String name, Map<String, String> params) {
        String key;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            key = new String(rsa.doFinal(Base64.getDecoder().decode(params.get("key"))), UTF_8);
        } catch (Exception e) {
            return "{\"retcode\":1,\"errmsg\":\"no readable key\"}";
        }
        String json;
        try {
            json = "{" + reply(name, params) + "}";
        } catch (Exception e) {
            json = "{" + error(500, String.valueOf(e.getMessage()).replace("\"", "'")) + "}";
        }
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
            String body = Base64.getEncoder().encodeToString(aes.doFinal(json.getBytes(UTF_8)));
            StringBuilder sign = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((json + key + (tamper ? "x" : "")).getBytes(UTF_8))) {
                sign.append(String.format("%02x", b));
            }
            return "{\"retcode\":0,\"errmsg\":\"\",\"body\":\"" + body + "\",\"sign\":\"" + sign + "\"}";
        } catch (GeneralSecurityException e) {
            return "{\"retcode\":1,\"errmsg\":\"" + e + "\"}";
        }
    }

    private String reply(String name, Map<String, String> p) {
        switch (name) {
            case "beginsession":
                return beginSession(p);
            case "payorder": {
                String paytype = p.get("paytype");
                if (!sessions.containsKey(String.valueOf(p.get("sessionid"))) || !data.containsKey("paytype." + paytype)) {
                    return error(102, "invalid session or pay type");
                }
                String orderid = "O" + seq.incrementAndGet();
                orders.put(orderid, paytype);
                statuses.put(orderid, "\"status\":1");
                record(p);
                lastOrderId = orderid;
                return order(orderid, "payorder.");
            }
            case "submitpayinfo": {
                String orderid = String.valueOf(p.get("orderid"));
                if (!orders.containsKey(orderid)) {
                    return error(304, "unknown order");
                }
                String status = statuses.get(orderid);
                if (!status.equals("\"status\":1")) { // settled by the test: failed (303) or to be queried (305)
                    return error(status.startsWith("\"status\":3") ? 303 : 305, "order settled") + ",\"orderid\":\"" + orderid + "\"";
                }
                record(p);
                return order(orderid, "submitpayinfo.");
            }
            case "queryresult": {
                String orderid = String.valueOf(p.get("orderid"));
                String status = statuses.get(orderid);
                if (queriesFail) {
                    return error(101, "busy");
                }
                return status == null ? error(304, "unknown order")
                        : "\"retcode\":0,\"orderid\":\"" + orderid + "\"," + status;
            }
            case "querycountry":
                return "\"retcode\":0,\"countries\":" + data.getProperty("countries")
                        + ",\"countryversion\":\"" + data.getProperty("countryversion") + "\"";
            default:
                return error(404, "unknown request " + name);
        }
    }

    private String beginSession(Map<String, String> p) {
        lastBegin = p;
        String transid = p.get("transid");
        String trans = data.getProperty("trans." + transid);
        if (trans == null) {
            return error(201, "unknown transid " + transid);
        }
        String country = p.getOrDefault("country", "");
        int paytype = Integer.parseInt(p.getOrDefault("paytype", "0"));
        List<String> types = new ArrayList<>();
        for (String t : data.getProperty("paytypes." + country, "").split(",")) {
            if (!t.isEmpty() && (paytype <= 0 || t.equals(String.valueOf(paytype)))) {
                types.add(data.getProperty("paytype." + t));
            }
        }
        if (types.isEmpty()) {
            return error(203, "no pay type for country " + country);
        }
        String[] defaults = data.getProperty("country." + country).split(",");
        String currency = p.getOrDefault("currency", "").isEmpty() ? defaults[0] : p.get("currency");
        String lang = p.getOrDefault("language", "").isEmpty() ? defaults[1] : p.get("language");
        String sessionid = UUID.randomUUID().toString();
        sessions.put(sessionid, transid);
        return "\"retcode\":0,\"transinfo\":" + trans + ",\"paytypelist\":[" + String.join(",", types) + "]"
                + ",\"sessionid\":\"" + sessionid + "\",\"paramlist\":" + fill(data.getProperty("paramlist"), "")
                + ",\"countryinfo\":{\"paycountry\":\"" + country + "\",\"paycurrency\":\"" + currency
                + "\",\"lang\":\"" + lang + "\",\"country_img\":\"" + defaults[2] + "\"}"
                + ",\"countryversion\":\"" + data.getProperty("countryversion") + "\"";
    }

    private String order(String orderid, String prefix) {
        String paytype = orders.get(orderid);
        String fields = fill(data.getProperty(prefix + paytype, "\"paychannelinfo\":{\"paychannel\":" + paytype + ",\"mode\":0}"), orderid);
        String param = data.getProperty("payparam." + paytype);
        if (param != null) {
            fields = fields.replace("${payparam}", Base64.getEncoder().encodeToString(fill(param, orderid).getBytes(UTF_8)));
        }
        return "\"retcode\":0,\"orderid\":\"" + orderid + "\"," + fields;
    }

    private void record(Map<String, String> p) {
        if (p.get("payinfo") == null) {
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : new String(Base64.getDecoder().decode(p.get("payinfo")), UTF_8).split(Pattern.quote(SEPARATOR))) {
            int i = pair.indexOf('=');
            if (i > 0) {
                fields.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        submitted.add(fields);
    }

    private String fill(String text, String orderid) {
        return text.replace("${base}", getBaseUrl()).replace("${orderid}", orderid);
    }

    private static String error(int retcode, String errmsg) {
        return "\"retcode\":" + retcode + ",\"errmsg\":\"" + errmsg + "\"";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                params.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return params;
    }
}
