/*
 * Stand-in for the BeltaZa gateway (the checkout API, the public API beside it and the monitoring
 * service), which cannot be reached here. It runs in-process on 127.0.0.1 on a free port, with the
 * JDK's HTTP server, and answers every path that CheckoutApi, PublicApi and MonitorApi build, in
 * the ret_code / ret_msg / data envelope. The merchant's server side is its Java API: createSession
 * and the calls that play the wallets' networks. Its rules are in stubs/README.md.
 */
package com.beltaza.stubs.gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StubGateway implements AutoCloseable {
    public static final String OK = "000000";
    public static final String ERR_BAD_REQUEST = "400001";
    public static final String ERR_BAD_SIGNATURE = "401001";
    public static final String ERR_SESSION_NOT_FOUND = "404001";
    public static final String ERR_ORDER_NOT_FOUND = "404002";
    public static final String REPORT_PATH = "/fe/report/v1";

    /** A session as the merchant's server describes it when creating it. */
    public static final class SessionSpec {
        public String merchantId = "M-1001";
        public String merchantName = "Demo Shop";
        public double amount = 25.0;
        public String currency = "USD";
        public String symbol = "$";
        public int fractionDigits = 2;
        public List<String> methods = new ArrayList<>(Collections.singletonList("BANKCARD"));
        public List<String> cardNetworks = new ArrayList<>(Arrays.asList("VISA", "MASTER_CARD", "AMEX", "JCB", "DISCOVER", "DINERS_CLUB", "CHINA_UNION_PAY"));
        public String paymentType = "PURCHASE";
        public String country = "DE";
        /** The customer's email the merchant already knows, put into the form. */
        public String customerEmail;
        public String logoUrl;
        public String payButtonColor;
        public String payButtonTextColor;
        public Boolean showBrand = true;
        public boolean holderNameDisplay = true;
        public boolean holderNameRequired = true;
        public boolean emailDisplay = true;
        public boolean emailRequired = true;
        public boolean billAddressDisplay = false;
        public boolean billAddressRequired = false;
        public String weChatAppId = "wx-demo-app";
        /** Seconds until the session expires; zero or less creates an expired session. */
        public long expiresInSeconds = 1800;
    }

    private static final class Session {
        final String id;
        final SessionSpec spec;
        final KeyPair keys;
        final long expiresAt;
        volatile boolean paid;
        volatile boolean expired;
        volatile Order lastOrder;

        Session(String id, SessionSpec spec, KeyPair keys) {
            this.id = id;
            this.spec = spec;
            this.keys = keys;
            this.expiresAt = System.currentTimeMillis() + spec.expiresInSeconds * 1000;
        }

        String status() {
            if (paid) return "SUCCESS";
            return expired || System.currentTimeMillis() >= expiresAt ? "EXPIRED" : "PROCESSING";
        }
    }

    private static final class Order {
        final String id = "ord_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        final Session session;
        final String method;
        volatile String status;
        volatile String errorCode;
        volatile String errorDescription;
        volatile String authenticationUrl;
        volatile int queriesUntilDone;
        volatile String worldPayTransactionId;
        JsonObject cardInfo;
        JsonObject paymentData;

        Order(Session session, String method) {
            this.session = session;
            this.method = method;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    /** Writes JSON as the SDK's Json class does, for checking report signatures. */
    private final Gson compactGson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    private final JsonObject data;
    private final byte[] jwtSecret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final String stripePublicKey = "pk_test_" + UUID.randomUUID().toString().replace("-", "");
    /**
     * Where the 3DS pages live. The SDK's WebView bridge answers only pages of the gateway's own
     * domain, so the pages are named there; the page's work is played through complete3DS.
     */
    public volatile String pagesBaseUrl = "https://3ds.checkout.example";

    private StubGateway() throws IOException {
        try (InputStream in = StubGateway.class.getResourceAsStream("address-data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-gateway");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubGateway start() throws IOException {
        return new StubGateway();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ---- the merchant's server side ----

    public String createSession(SessionSpec spec) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String id = "cs_" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, new Session(id, spec, generator.generateKeyPair()));
        return id;
    }

    /** Plays WeChat Pay's server: the order of the session's WeChat payment is paid. */
    public boolean completeWeChatPayment(String sessionId) {
        Session s = sessions.get(sessionId);
        Order o = s == null ? null : s.lastOrder;
        if (o == null || !"WECHAT_PAY_GLOBAL".equals(o.method) || !"PROCESSING".equals(o.status)) return false;
        succeed(o);
        return true;
    }

    /** The merchant expires the session. */
    public void expireSession(String sessionId) {
        sessions.get(sessionId).expired = true;
    }

    /** What the 3DS challenge page records when the payer passes it (also POST /3ds/complete). */
    public boolean complete3DS(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || !"IN_THREED".equals(o.status) || o.worldPayTransactionId != null) return false;
        succeed(o);
        return true;
    }

    /** The monitoring reports that arrived, each with a valid signature. */
    public List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        JsonObject reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject req = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            URI uri = ex.getRequestURI();
            reply = route(uri.getPath(), query(uri.getRawQuery()), req);
        } catch (Exception e) {
            reply = error(ERR_BAD_REQUEST, String.valueOf(e.getMessage()));
        }
        byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("X-Trace-Id", UUID.randomUUID().toString());
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject route(String path, Map<String, String> query, JsonObject req) throws Exception {
        String[] parts = path.split("/");
        String last = parts[parts.length - 1];
        if (path.equals("/app/v1/info")) return sessionInfo(req);
        if (path.equals("/app/v1/payments")) return createPayment(req);
        if (path.equals("/app/v1/payments/query")) return queryPayment(req);
        if (path.equals("/app/v1/3ds/callback")) return threeDsCallback(req);
        if (path.equals("/session/three-ds-params/query")) return threeDsParams(req);
        if (path.equals("/3ds/complete")) return complete3DS(query.get("order_id")) ? ok(new JsonObject()) : error(ERR_ORDER_NOT_FOUND, "No 3DS challenge for this order");
        if (path.equals("/alipayplus/confirm")) return confirmAlipayPlus(query.get("order_id"));
        if (path.startsWith("/pub/datadict/get/")) return dataDict(last);
        if (path.startsWith("/address/style/")) return addressStyle(last);
        if (path.startsWith("/address/province-dict/")) return ok(listOrEmpty("provinces", last));
        if (path.startsWith("/address/city-dict/")) return ok(listOrEmpty("cities", last));
        if (path.equals("/pub/channel/sdk/config")) return channelConfig(req);
        if (path.equals(REPORT_PATH)) return report(req);
        return error(ERR_BAD_REQUEST, "Unknown path " + path);
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> map = new TreeMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private JsonObject ok(JsonElement payload) {
        JsonObject r = new JsonObject();
        r.addProperty("ret_code", OK);
        r.addProperty("ret_msg", "success");
        r.add("data", payload);
        return r;
    }

    private static JsonObject error(String code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("ret_code", code);
        r.addProperty("ret_msg", message);
        return r;
    }

    private Session session(JsonObject req) {
        return req.has("session_id") && !req.get("session_id").isJsonNull() ? sessions.get(req.get("session_id").getAsString()) : null;
    }

    private JsonObject money(SessionSpec spec) {
        JsonObject m = new JsonObject();
        m.addProperty("amount", spec.amount);
        m.addProperty("currency", spec.currency);
        m.addProperty("symbol", spec.symbol);
        m.addProperty("default_fraction_digits", spec.fractionDigits);
        return m;
    }

    private JsonObject sessionInfo(JsonObject req) {
        Session s = session(req);
        if (s == null) return error(ERR_SESSION_NOT_FOUND, "Checkout session not found");
        SessionSpec spec = s.spec;
        JsonObject d = new JsonObject();
        d.addProperty("session_id", s.id);
        d.addProperty("merchant_id", spec.merchantId);
        d.addProperty("payment_type", spec.paymentType);
        d.addProperty("country", spec.country);
        d.addProperty("status", s.status());
        d.add("trans_amount", money(spec));
        d.addProperty("pub_key", Base64.getEncoder().encodeToString(s.keys.getPublic().getEncoded()));
        JsonObject field = new JsonObject();
        field.addProperty("holder_name_display", spec.holderNameDisplay);
        field.addProperty("holder_name_required", spec.holderNameRequired);
        field.addProperty("bill_email_display", spec.emailDisplay);
        field.addProperty("bill_email_required", spec.emailRequired);
        field.addProperty("bill_email_disabled", false);
        field.addProperty("bill_address_display", spec.billAddressDisplay);
        field.addProperty("bill_address_required", spec.billAddressRequired);
        d.add("field", field);
        JsonObject theme = new JsonObject();
        theme.addProperty("merchant_name", spec.merchantName);
        theme.addProperty("logo", spec.logoUrl);
        theme.addProperty("pay_btn_background_color", spec.payButtonColor);
        theme.addProperty("pay_btn_text_color", spec.payButtonTextColor);
        theme.addProperty("show_beltaza", spec.showBrand);
        d.add("theme", theme);
        if (!spec.methods.isEmpty()) {
            JsonArray methods = new JsonArray();
            for (String m : spec.methods) {
                JsonObject method = new JsonObject();
                method.addProperty("name", m);
                method.addProperty("value", m);
                JsonObject conf = new JsonObject();
                conf.add("allowed_card_networks", gson.toJsonTree(m.equals("GOOGLE_PAY") ? googleNetworks(spec.cardNetworks) : spec.cardNetworks));
                if (m.equals("GOOGLE_PAY")) {
                    conf.add("allowed_auth_methods", gson.toJsonTree(Arrays.asList("PAN_ONLY", "CRYPTOGRAM_3DS")));
                    conf.addProperty("country_code", "DE");
                    conf.addProperty("merchant_gateway_id", spec.merchantId);
                }
                method.add("configuration", conf);
                methods.add(method);
            }
            JsonObject support = new JsonObject();
            support.addProperty("merchant_name", spec.merchantName);
            support.addProperty("merchant_id", spec.merchantId);
            support.add("payment_methods", methods);
            JsonObject bill = new JsonObject();
            bill.addProperty("email", spec.customerEmail);
            support.add("bill", bill);
            d.add("support_methods", support);
        }
        return ok(d);
    }

    private static List<String> googleNetworks(List<String> networks) {
        List<String> out = new ArrayList<>();
        for (String n : networks) {
            if (n.equals("MASTER_CARD")) out.add("MASTERCARD");
            else if (Arrays.asList("VISA", "MASTERCARD", "AMEX", "JCB", "DISCOVER").contains(n)) out.add(n);
        }
        return out;
    }

    private JsonObject createPayment(JsonObject req) throws Exception {
        Session s = session(req);
        if (s == null) return error(ERR_SESSION_NOT_FOUND, "Checkout session not found");
        JsonObject payment = req.has("payment") ? req.getAsJsonObject("payment") : new JsonObject();
        String method = str(payment, "payment_method");
        if (!s.status().equals("PROCESSING")) {
            return ok(orderJson(s, null));
        }
        Order o;
        if ("GOOGLE_PAY".equals(method)) {
            o = new Order(s, method);
            googlePay(o, str(payment, "token_data"));
        } else if ("ALIPAY_PLUS".equals(method)) {
            o = new Order(s, method);
            o.status = "PROCESSING";
            o.queriesUntilDone = -1;
            o.paymentData = new JsonObject();
            o.paymentData.addProperty("payment_data", "{\"confirm_url\":\"" + baseUrl() + "/alipayplus/confirm?order_id=" + o.id + "\"}");
        } else if ("WECHAT_PAY_GLOBAL".equals(method)) {
            o = new Order(s, method);
            o.status = "PROCESSING";
            o.queriesUntilDone = -1;
            o.paymentData = weChatPayData(s, o);
        } else {
            o = new Order(s, "BANKCARD");
            card(o, req, payment);
        }
        orders.put(o.id, o);
        s.lastOrder = o;
        return ok(orderJson(s, o));
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private void googlePay(Order o, String tokenData) {
        try {
            JsonObject token = JsonParser.parseString(new String(Base64.getDecoder().decode(tokenData), StandardCharsets.UTF_8)).getAsJsonObject();
            String expected = new java.math.BigDecimal(o.session.spec.amount).setScale(o.session.spec.fractionDigits, java.math.RoundingMode.HALF_UP).toPlainString();
            if (expected.equals(str(token, "amount")) && o.session.spec.currency.equals(str(token, "currency"))) {
                succeed(o);
            } else {
                fail(o, "amount_mismatch", "The token does not match the session amount.");
            }
        } catch (RuntimeException e) {
            fail(o, "invalid_token", "The Google Pay token cannot be read.");
        }
    }

    private JsonObject weChatPayData(Session s, Order o) throws Exception {
        JsonObject p = new JsonObject();
        p.addProperty("appId", s.spec.weChatAppId);
        p.addProperty("partnerid", s.spec.merchantId);
        p.addProperty("prepayid", "wx" + o.id);
        p.addProperty("package", "Sign=WXPay");
        p.addProperty("nonceStr", UUID.randomUUID().toString().replace("-", ""));
        p.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder signed = new StringBuilder();
        // The paySign here is HMAC-SHA256, under the stub's own random secret, over the sorted
        // key=value pairs, each followed by '&', written as lowercase hex. WeChat Pay's v2 signing
        // differs in two ways. It appends "key=" and the merchant's API key after the last '&'. It
        // also gives the digest as uppercase hex. So this value only has to look like a signature,
        // and the stub itself never reads it back.
        for (String k : new TreeMap<>(p.asMap()).keySet()) signed.append(k).append('=').append(p.get(k).getAsString()).append('&');
        p.addProperty("paySign", hex(hmac(signed.toString())));
        return p;
    }

    /**
     * The card rules: a number failing Luhn or an expiry in the past fails; otherwise the last four
     * digits decide: 0002 declined, 0010 processing until the next query, 3220 3DS in the web page,
     * 1091 WorldPay 3DS, anything else paid.
     */
    private void card(Order o, JsonObject req, JsonObject payment) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, o.session.keys.getPrivate());
        byte[] aesKey = Base64.getDecoder().decode(new String(rsa.doFinal(Base64.getDecoder().decode(str(req, "encrypt_aes_key"))), StandardCharsets.UTF_8));
        String number = decrypt(aesKey, str(payment, "card_no")).replaceAll("\\D", "");
        int month = Integer.parseInt(decrypt(aesKey, str(payment, "exp_month")));
        int year = Integer.parseInt(decrypt(aesKey, str(payment, "exp_year")));
        String cvv = decrypt(aesKey, str(payment, "cvv"));
        o.cardInfo = new JsonObject();
        o.cardInfo.addProperty("bin", number.substring(0, Math.min(6, number.length())));
        o.cardInfo.addProperty("card_brand", str(payment, "payment_method"));
        o.cardInfo.addProperty("last4", number.substring(Math.max(0, number.length() - 4)));
        if (!luhn(number)) {
            fail(o, "invalid_number", "The card number is invalid.");
        } else if (YearMonth.of(year, month).isBefore(YearMonth.now())) {
            fail(o, "expired_card", "The card has expired.");
        } else if (!cvv.matches("\\d{3,4}")) {
            fail(o, "invalid_cvc", "The security code is invalid.");
        } else if (number.endsWith("0002")) {
            fail(o, "card_declined", "Your card was declined.");
        } else if (number.endsWith("0010")) {
            o.status = "PROCESSING";
            o.queriesUntilDone = 1;
        } else if (number.endsWith("3220")) {
            o.status = "IN_THREED";
            o.authenticationUrl = pagesBaseUrl + "/challenge?order_id=" + o.id + "&c=" + b64("STRIPE");
        } else if (number.endsWith("1091")) {
            o.status = "IN_THREED";
            o.worldPayTransactionId = "wp_" + o.id;
            o.authenticationUrl = pagesBaseUrl + "/challenge?order_id=" + o.id + "&c=" + b64("WORLD_PAY");
        } else {
            succeed(o);
        }
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String decrypt(byte[] aesKey, String sealedBase64) throws Exception {
        byte[] sealed = Base64.getDecoder().decode(sealedBase64);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, Arrays.copyOf(sealed, 12)));
        return new String(aes.doFinal(Arrays.copyOfRange(sealed, 12, sealed.length)), StandardCharsets.UTF_8);
    }

    static boolean luhn(String digits) {
        if (digits.length() < 12) return false;
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static void fail(Order o, String code, String description) {
        o.status = "FAILURE";
        o.errorCode = code;
        o.errorDescription = description;
    }

    private static void succeed(Order o) {
        o.status = "SUCCESS";
        o.session.paid = true;
    }

    private JsonObject orderJson(Session s, Order o) {
        JsonObject d = new JsonObject();
        d.addProperty("merchant_id", s.spec.merchantId);
        d.addProperty("session_id", s.id);
        d.add("trans_amount", money(s.spec));
        d.addProperty("status", s.status());
        if (o == null) return d;
        d.addProperty("order_id", o.id);
        d.addProperty("order_status", o.status);
        d.addProperty("error_code", o.errorCode);
        d.addProperty("error_description", o.errorDescription);
        d.addProperty("payment_method", o.method);
        if (o.authenticationUrl != null) {
            JsonObject auth = new JsonObject();
            auth.addProperty("authentication_url", o.authenticationUrl);
            d.add("authentication_result", auth);
        }
        if (o.cardInfo != null) d.add("card_info", o.cardInfo);
        if (o.paymentData != null) {
            JsonObject payment = new JsonObject();
            payment.addProperty("payment_method", o.method);
            payment.add("payment_data", o.paymentData);
            d.add("payment", payment);
        }
        return d;
    }

    private JsonObject queryPayment(JsonObject req) {
        Session s = session(req);
        if (s == null) return error(ERR_SESSION_NOT_FOUND, "Checkout session not found");
        Order o = s.lastOrder;
        if (o != null && "PROCESSING".equals(o.status) && o.queriesUntilDone > 0 && --o.queriesUntilDone == 0) {
            succeed(o);
        }
        return ok(orderJson(s, o));
    }

    private JsonObject confirmAlipayPlus(String orderId) {
        Order o = orderId == null ? null : orders.get(orderId);
        if (o == null || !"ALIPAY_PLUS".equals(o.method) || !"PROCESSING".equals(o.status)) {
            return error(ERR_ORDER_NOT_FOUND, "No Alipay+ payment waits for this order");
        }
        succeed(o);
        return ok(new JsonObject());
    }

    private JsonObject threeDsParams(JsonObject req) throws Exception {
        Order o = orders.get(String.valueOf(str(req, "gateway_order_id")));
        if (o == null || o.worldPayTransactionId == null || !"IN_THREED".equals(o.status)) {
            return error(ERR_ORDER_NOT_FOUND, "No WorldPay 3DS for this order");
        }
        JsonObject inner = new JsonObject();
        inner.addProperty("ACSUrl", pagesBaseUrl + "/worldpay/acs");
        inner.addProperty("Payload", b64("{\"messageType\":\"CReq\",\"threeDSServerTransID\":\"" + o.worldPayTransactionId + "\"}"));
        inner.addProperty("TransactionId", o.worldPayTransactionId);
        JsonObject claims = new JsonObject();
        long now = System.currentTimeMillis() / 1000;
        claims.addProperty("jti", UUID.randomUUID().toString());
        claims.addProperty("iat", String.valueOf(now));
        claims.addProperty("exp", String.valueOf(now + 600));
        claims.addProperty("iss", "stub-gateway");
        claims.addProperty("OrgUnitId", o.session.spec.merchantId);
        claims.addProperty("ObjectifyPayload", true);
        claims.add("Payload", inner);
        claims.addProperty("ReturnUrl", baseUrl() + "/app/v1/3ds/callback");
        JsonObject params = new JsonObject();
        params.addProperty("signature", jwt(claims));
        JsonObject d = new JsonObject();
        d.addProperty("action_url", pagesBaseUrl + "/worldpay/challenge");
        d.add("url_parameters", params);
        return ok(d);
    }

    private JsonObject threeDsCallback(JsonObject req) {
        Session s = session(req);
        Order o = orders.get(String.valueOf(str(req, "order_id")));
        if (s == null || o == null || o.session != s) return error(ERR_ORDER_NOT_FOUND, "Order not found");
        if ("IN_THREED".equals(o.status) && o.worldPayTransactionId != null) succeed(o);
        return ok(new JsonObject());
    }

    private JsonObject dataDict(String name) {
        if (!"COUNTRY".equals(name)) return error(ERR_BAD_REQUEST, "Unknown dictionary " + name);
        JsonObject d = new JsonObject();
        d.add("values", data.get("countries"));
        return ok(d);
    }

    private JsonObject addressStyle(String region) {
        JsonObject styles = data.getAsJsonObject("styles");
        JsonObject d = new JsonObject();
        d.addProperty("country", region);
        d.addProperty("default_style", !styles.has(region));
        d.add("address_style_list", styles.has(region) ? styles.get(region) : data.get("default_style"));
        return ok(d);
    }

    private JsonArray listOrEmpty(String table, String key) {
        JsonObject t = data.getAsJsonObject(table);
        return t.has(key) ? t.getAsJsonArray(key) : new JsonArray();
    }

    private JsonObject channelConfig(JsonObject req) throws Exception {
        JsonObject d = new JsonObject();
        for (JsonElement e : req.getAsJsonArray("channel_code_list")) {
            String code = str(e.getAsJsonObject(), "channel_code");
            if ("STRIPE".equals(code)) {
                JsonObject stripe = new JsonObject();
                stripe.addProperty("public_key", stripePublicKey);
                d.add("stripe", stripe);
            } else if ("WORLD_PAY".equals(code)) {
                JsonObject claims = new JsonObject();
                claims.addProperty("jti", UUID.randomUUID().toString());
                claims.addProperty("iat", System.currentTimeMillis() / 1000);
                claims.addProperty("iss", "stub-gateway");
                JsonObject worldPay = new JsonObject();
                worldPay.addProperty("channel", "WORLD_PAY");
                worldPay.addProperty("auth_code", jwt(claims));
                worldPay.addProperty("expire_time", String.valueOf(System.currentTimeMillis() / 1000 + 600));
                worldPay.addProperty("channel_collect_url", pagesBaseUrl + "/worldpay/ddc");
                d.add("world_pay", worldPay);
            }
        }
        return ok(d);
    }

    /** Keeps a report whose signature is the SHA-256 hex of its key-sorted JSON without it. */
    private JsonObject report(JsonObject req) throws Exception {
        String signature = str(req, "signature");
        JsonObject unsigned = req.deepCopy();
        unsigned.remove("signature");
        String digest = hex(MessageDigest.getInstance("SHA-256").digest(compactGson.toJson(sorted(unsigned)).getBytes(StandardCharsets.UTF_8)));
        if (!digest.equals(signature)) return error(ERR_BAD_SIGNATURE, "Bad report signature");
        reports.add(req);
        return ok(new JsonObject());
    }

    private static JsonElement sorted(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (String k : new TreeMap<>(e.getAsJsonObject().asMap()).keySet()) out.add(k, sorted(e.getAsJsonObject().get(k)));
            return out;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement c : e.getAsJsonArray()) out.add(sorted(c));
            return out;
        }
        return e;
    }

    private String jwt(JsonObject claims) throws Exception {
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String head = url.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = url.encodeToString(gson.toJson(claims).getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + url.encodeToString(hmac(head + "." + body));
    }

    private byte[] hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(jwtSecret, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
