/*
 * BackOfficeServer: a stand-in for the merchant's back-office server, for running and testing the
 * app on this machine (the real server can't be had). It speaks the protocol the app's code reads
 * (see "The back office's protocol" in PROJECT.md), keeps one merchant's state in memory and
 * listens on 127.0.0.1 only:
 *   HTTP  GET  /Merchant/PosDevices[?password=none]   a new device and its pairing code and link
 *         GET  /Login/Register                         a tiny sign-up page
 *         PUT  /API/REST/SendRequest                   the encrypted commands (XML in, XML out)
 *         GET  /API/REST/GetSellExchangeRate/{currency}?deviceId=
 *         GET  /API/REST/FindTransaction/{receipt or reference}?deviceId=
 *         GET  /API/REST/CheckRequest/{RequestID}
 *         POST /pay/{RequestID}?amount=<BTC>[&from=<address>]   the customer's coins arriving,
 *              as the blockchain would bring them (the stand-in's own control)
 *   WebSocket (any path, e.g. /Notification): a client sends { Value:"<RequestID>" } and is told
 *         {"Message":"Bundled","Data":<accepted BTC>} whenever coins arrive for that request.
 *
 * Run: java -cp <classes>:Java-WebSocket-1.3.0.jar:gson-2.11.0.jar com.zenrazo.backoffice.BackOfficeServer
 *      [--http-port 18080] [--ws-port 18181] [--currency USD] [--rate 500] [--total-btc 1]
 *      [--merchant "Demo Merchant"]
 * Tests call BackOfficeServer.Start(httpPort, wsPort); all its threads are daemon threads.
 */
package com.zenrazo.backoffice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackOfficeServer {
    // The pairing code's fixed key and vector, as in SettingsActivity.decryptJson.
    static final byte[] PAIRING_KEY = Base64.getDecoder().decode("uf4NE+oSfmXh9PiP9MsNXKL9QiT2Tmn8");
    static final byte[] PAIRING_IV = Base64.getDecoder().decode("2q4W5FPBCvXAHZimee4C7g==");
    static final long MINERS_FEE = 10_000; // satoshis: 0.0001 BTC
    static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    static final String ALPHANUMERIC = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final String GATEWAY = "+1 5550100";
    static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    static final String JSON = "application/json; charset=UTF-8";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final Pattern REQUEST = Pattern.compile("<Request\\s+deviceId\\s*=\\s*\"([^\"]*)\"\\s*>([^<]*)</Request>");
    static final Pattern VALUE = Pattern.compile("['\"]?Value['\"]?\\s*:\\s*['\"]([^'\"]*)['\"]");

    private static boolean started;

    static class Device {
        String id, password, token;
        byte[] key, iv;
        boolean paired;
    }

    static class Payment {
        String id, address, reference;
        long btc, accepted; // satoshis
        double local;
        boolean paid;
        List<String> payers = new ArrayList<>();
    }

    static class Tx {
        boolean income, refunded;
        String receipt, reference, date, transactionId, txId;
        long amount, fee; // satoshis
        double local;
        List<String> payers;
        final long time = System.currentTimeMillis();

        /** A block every ten minutes, as the blockchain would bring them. */
        int confirmations() {
            return (int) ((System.currentTimeMillis() - time) / 600_000);
        }
    }

    record Answer(int code, String type, String body) {
    }

    final String currency, merchant;
    final double rate;
    final long totalBtc; // satoshis
    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final SecureRandom random = new SecureRandom();
    final Map<String, Device> devices = new HashMap<>();
    final Map<String, Payment> payments = new HashMap<>();
    final List<Tx> transactions = new ArrayList<>(); // oldest first
    final Map<WebSocket, String> listeners = new ConcurrentHashMap<>();
    int nextReceipt = 100001;

    BackOfficeServer(String currency, double rate, double totalBtc, String merchant) {
        this.currency = currency;
        this.rate = rate;
        this.totalBtc = Math.round(totalBtc * 1e8);
        this.merchant = merchant;
    }

    public static void main(String[] args) throws Exception {
        int httpPort = 18080, wsPort = 18181;
        String currency = "USD", merchant = "Demo Merchant";
        double rate = 500, totalBtc = 1;
        if (args.length % 2 != 0)
            usage("an option without its value");
        for (int i = 0; i < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--http-port" -> httpPort = Integer.parseInt(value);
                case "--ws-port" -> wsPort = Integer.parseInt(value);
                case "--currency" -> currency = value;
                case "--rate" -> rate = Double.parseDouble(value);
                case "--total-btc" -> totalBtc = Double.parseDouble(value);
                case "--merchant" -> merchant = value;
                default -> usage("unknown option " + args[i]);
            }
        }
        if (!launch(httpPort, wsPort, currency, rate, totalBtc, merchant)) {
            System.err.println("Port " + httpPort + " is already in use");
            System.exit(1);
        }
        System.out.println("Back office stand-in: http://127.0.0.1:" + httpPort + "/ and ws://127.0.0.1:"
                + wsPort + "/Notification (" + merchant + ", 1 BTC = " + rate + " " + currency + ")");
        Thread.currentThread().join();
    }

    static void usage(String problem) {
        System.err.println("BackOfficeServer: " + problem + "\nOptions: [--http-port 18080] [--ws-port 18181]"
                + " [--currency USD] [--rate 500] [--total-btc 1] [--merchant \"Demo Merchant\"]");
        System.exit(2);
    }

    /** Starts the servers with the default merchant; does nothing if they already run in this JVM. */
    public static void Start(int httpPort, int wsPort) {
        launch(httpPort, wsPort, "USD", 500, 1, "Demo Merchant");
    }

    /** Returns false if the HTTP port is already bound (e.g. by another class loader's copy). */
    private static synchronized boolean launch(int httpPort, int wsPort, String currency, double rate,
            double totalBtc, String merchant) {
        if (started)
            return true;
        BackOfficeServer server = new BackOfficeServer(currency, rate, totalBtc, merchant);
        // Threads take the daemon flag of the thread that creates them, so the servers are
        // created from a daemon thread: none of their threads keeps the JVM alive.
        Object[] result = new Object[1];
        Thread starter = new Thread(() -> {
            try {
                server.open(httpPort, wsPort);
                result[0] = Boolean.TRUE;
            } catch (BindException e) {
                result[0] = Boolean.FALSE;
            } catch (IOException e) {
                result[0] = e;
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (result[0] instanceof IOException e)
            throw new UncheckedIOException(e);
        started = Boolean.TRUE.equals(result[0]);
        return started;
    }

    private void open(int httpPort, int wsPort) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "back-office-http");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        WebSocketServer ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", wsPort)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                if (conn != null)
                    listeners.remove(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                Matcher m = VALUE.matcher(message);
                if (m.find())
                    listeners.put(conn, m.group(1));
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                if (conn == null)
                    System.err.println("Back office WebSocket server: " + ex);
            }
        };
        Thread wsThread = new Thread(ws, "back-office-websocket");
        wsThread.setDaemon(true);
        wsThread.start();
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                        query(exchange.getRequestURI().getRawQuery()), body);
            }
        } catch (IllegalArgumentException e) {
            answer = new Answer(400, JSON, gson.toJson(object("Error", String.valueOf(e.getMessage()))));
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Answer(500, JSON, gson.toJson(object("Error", String.valueOf(e))));
        }
        byte[] bytes = answer.body().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.type());
        exchange.sendResponseHeaders(answer.code(), bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Answer route(String method, String path, Map<String, String> query, String body) throws Exception {
        String tail;
        if (path.equals("/Merchant/PosDevices"))
            return json(newDevice(!"none".equals(query.get("password"))));
        if (path.equals("/Login/Register"))
            return new Answer(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><title>Sign up</title>"
                    + "</head><body><h1>Sign up</h1><p>This back-office stand-in has one merchant: "
                    + escape(merchant) + ".</p><p><a href=\"/Merchant/PosDevices\">Add a POS device</a>"
                    + "</p></body></html>");
        if (path.equals("/API/REST/SendRequest"))
            return new Answer(200, "text/xml; charset=UTF-8", sendRequest(body));
        if ((tail = after(path, "/API/REST/GetSellExchangeRate/")) != null)
            return json(object("Currency", currency, "LocalRate", rate, "TotalBTC", btc(totalBtc)));
        if ((tail = after(path, "/API/REST/FindTransaction/")) != null)
            return json(findTransaction(tail));
        if ((tail = after(path, "/API/REST/CheckRequest/")) != null) {
            Payment p = payments.get(tail);
            if (p == null)
                return new Answer(404, JSON, "{\"Error\":\"Unknown request\"}");
            return json(object("Status", p.paid ? "Paid" : "Waiting", "AcceptedAmount", btc(p.accepted)));
        }
        if ((tail = after(path, "/pay/")) != null && method.equals("POST"))
            return pay(tail, query);
        return new Answer(404, "text/plain; charset=UTF-8", "Not found");
    }

    private Answer json(Map<String, Object> value) {
        return new Answer(200, JSON, gson.toJson(value));
    }

    private Map<String, Object> newDevice(boolean withPassword) throws GeneralSecurityException {
        Device d = new Device();
        d.id = UUID.randomUUID().toString();
        d.key = randomBytes(16);
        d.iv = randomBytes(16);
        d.password = withPassword ? randomText(ALPHANUMERIC, 12) : "";
        devices.put(d.id, d);
        // Gson writes byte[] as signed numbers, which is what the app's Gson reads back.
        String pairing = gson.toJson(object("DeviceID", d.id, "Key", d.key, "Vector", d.iv, "Password", d.password));
        String code = encrypt(pairing, PAIRING_KEY, PAIRING_IV);
        return object("DeviceID", d.id, "Code", code,
                "Link", "coinpippos://pair?callback=" + URLEncoder.encode(code, UTF_8));
    }

    private Map<String, Object> findTransaction(String query) {
        // newest first; a reference finds sales only (a refund carries its sale's reference)
        for (int i = transactions.size() - 1; i >= 0; i--) {
            Tx t = transactions.get(i);
            if (t.receipt.equals(query) || (t.income && !query.isEmpty() && t.reference.equals(query)))
                return object("TxId", t.txId, "TransactionId", t.transactionId);
        }
        return object("Error", "Not found");
    }

    private Answer pay(String id, Map<String, String> query) {
        Payment p = payments.get(id);
        if (p == null)
            return new Answer(404, JSON, "{\"Error\":\"Unknown request\"}");
        long amount = satoshis(Double.parseDouble(query.getOrDefault("amount", "")));
        if (amount <= 0)
            throw new IllegalArgumentException("The amount must be positive");
        String from = query.get("from");
        if (from == null || from.isBlank())
            from = newAddress();
        p.accepted += amount;
        if (!p.payers.contains(from))
            p.payers.add(from);
        if (!p.paid && p.accepted >= p.btc) {
            p.paid = true;
            newTransaction(true, p.reference, p.btc, p.local, p.payers);
        }
        String message = gson.toJson(object("Message", "Bundled", "Data", btc(p.accepted)));
        listeners.forEach((conn, requestId) -> {
            if (requestId.equals(id) && conn.isOpen())
                conn.send(message);
        });
        return json(object("AcceptedAmount", btc(p.accepted), "Status", p.paid ? "Paid" : "Waiting"));
    }

    // ---- SendRequest commands ----

    private String sendRequest(String body) {
        Matcher m = REQUEST.matcher(body);
        if (!m.find())
            return error("Malformed request");
        Device d = devices.get(unescape(m.group(1)));
        if (d == null)
            return error("Unknown device");
        JsonObject o;
        try {
            o = JsonParser.parseString(decrypt(m.group(2), d.key, d.iv)).getAsJsonObject();
        } catch (Exception e) {
            return error("The request could not be decrypted");
        }
        try {
            String command = String.valueOf(text(o, "Command"));
            Map<String, Object> answer;
            if (command.equals("Pairing")) {
                d.paired = flag(o, "Pair");
                d.token = d.paired ? text(o, "Token") : null;
                answer = object("Paired", d.paired, "Currency", currency);
            } else {
                if (!d.paired)
                    return error("The device is not paired");
                if (!Objects.equals(d.token, text(o, "Token")))
                    return error("Wrong token");
                answer = switch (command) {
                    case "RequestPayment" -> requestPayment(o);
                    case "RequestTransactions" -> requestTransactions(o);
                    case "RequestTransactionDetails" -> transactionDetails(o);
                    case "PrepareRefund" -> refund(d, o, false);
                    case "MakeRefund" -> refund(d, o, true);
                    default -> throw new IllegalArgumentException("Unknown command " + command);
                };
            }
            return XML_HEAD + "<Response><Status>OK</Status><Feedback>" + encrypt(gson.toJson(answer), d.key, d.iv)
                    + "</Feedback></Response>";
        } catch (Exception e) {
            return error(e.getMessage() == null ? "Bad request" : e.getMessage());
        }
    }

    private static String error(String reason) {
        return XML_HEAD + "<Response><Status>Error</Status><Feedback>" + escape(reason) + "</Feedback></Response>";
    }

    private Map<String, Object> requestPayment(JsonObject o) {
        Double local = number(o, "LocalAmount"), btc = number(o, "BTCAmount");
        Payment p = new Payment();
        if (local != null) {
            p.btc = satoshis(local / rate);
            p.local = round2(local);
        } else if (btc != null) {
            p.btc = satoshis(btc);
            p.local = round2(btc * rate);
        } else {
            throw new IllegalArgumentException("No amount");
        }
        if (p.btc <= 0)
            throw new IllegalArgumentException("The amount must be positive");
        if (p.btc > totalBtc)
            throw new IllegalArgumentException("The amount is over the limit");
        p.id = UUID.randomUUID().toString();
        p.address = newAddress();
        p.reference = Objects.requireNonNullElse(text(o, "Reference"), "");
        payments.put(p.id, p);
        Map<String, Object> answer = object("Address", p.address, "BTCAmount", btc(p.btc), "LocalAmount", p.local,
                "Rate", rate, "ReverseRate", round8(1 / rate), "Payee", merchant, "RequestID", p.id);
        if (flag(o, "_37Coins")) {
            answer.put("_37Token", randomText(ALPHANUMERIC, 6));
            answer.put("_37Gayeway", GATEWAY); // spelt as the app reads it
        }
        return answer;
    }

    private Map<String, Object> requestTransactions(JsonObject o) {
        Double page = number(o, "Page");
        int first = page == null ? 0 : Math.max(0, page.intValue()) * 10;
        List<Object> list = new ArrayList<>();
        for (int i = transactions.size() - 1 - first; i >= 0 && list.size() < 10; i--) {
            Tx t = transactions.get(i);
            list.add(object("IsIncome", t.income, "Receipt", t.receipt, "Reference", t.reference, "Date", t.date,
                    "TransactionId", t.transactionId, "TxId", t.txId, "LocalAmount", fiatText(t.local),
                    "Amount", btc(t.amount), "Confirmations", t.confirmations()));
        }
        return object("NextPage", transactions.size() > first + 10, "Transactions", list);
    }

    private Map<String, Object> transactionDetails(JsonObject o) {
        String txId = text(o, "TxId"), transactionId = text(o, "TransactionId");
        for (Tx t : transactions) {
            if (t.txId.equals(txId) || t.transactionId.equals(transactionId))
                return object("TxId", t.txId, "TransactionId", t.transactionId, "Confirmations", t.confirmations(),
                        "Receipt", t.receipt, "Reference", t.reference, "Date", t.date, "Refundable", t.income,
                        "Refunded", t.refunded, "ExchangeRate", rate, "ReverseRate", round8(1 / rate),
                        "FiatAmount", t.local, "RefundAddresses", t.payers, "AvailableBalance", btc(balance()),
                        "BTCAmount", btc(t.amount));
        }
        throw new IllegalArgumentException("No such transaction");
    }

    private Map<String, Object> refund(Device d, JsonObject o, boolean make) {
        String transactionId = text(o, "TransactionId"), address = text(o, "Address");
        Tx sale = null;
        for (Tx t : transactions)
            if (t.income && t.transactionId.equals(transactionId))
                sale = t;
        if (sale == null)
            throw new IllegalArgumentException("No such sale");
        if (sale.refunded)
            throw new IllegalArgumentException("The sale is refunded already");
        if (!d.password.equals(Objects.requireNonNullElse(text(o, "Password"), "")))
            throw new IllegalArgumentException("Wrong password");
        if (address == null || address.isBlank())
            throw new IllegalArgumentException("No refund address");
        Double requested = number(o, "BTCAmount");
        long amount = requested == null ? 0 : satoshis(requested);
        if (amount <= 0)
            throw new IllegalArgumentException("The amount must be positive");
        if (amount + MINERS_FEE > balance())
            throw new IllegalArgumentException("Insufficient funds");
        if (!make)
            return object("AvailableBalance", btc(balance()), "Amount", btc(amount), "ExchangeRate", rate,
                    "MinersFee", btc(MINERS_FEE));
        String reference = Objects.requireNonNullElse(text(o, "Reference"), sale.reference);
        Tx refund = newTransaction(false, reference, amount, round2(btc(amount) * rate), List.of());
        refund.fee = MINERS_FEE;
        sale.refunded = true;
        return object("Refunded", true, "Receipt", refund.receipt, "TransactionId", refund.transactionId,
                "TxId", refund.txId, "AvailableBalance", btc(balance()));
    }

    private Tx newTransaction(boolean income, String reference, long amount, double local, List<String> payers) {
        Tx t = new Tx();
        t.income = income;
        t.receipt = String.valueOf(nextReceipt++);
        t.reference = reference;
        t.date = LocalDateTime.now().format(DATE);
        t.transactionId = UUID.randomUUID().toString();
        t.txId = randomText("0123456789abcdef", 64);
        t.amount = amount;
        t.local = local;
        t.payers = payers;
        transactions.add(t);
        return t;
    }

    /** Sales less refunds and their miner's fees, in satoshis. */
    private long balance() {
        long sum = 0;
        for (Tx t : transactions)
            sum += t.income ? t.amount : -(t.amount + t.fee);
        return sum;
    }

    // ---- helpers ----

    static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Double number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsDouble();
    }

    static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static long satoshis(double btc) {
        return Math.round(btc * 1e8);
    }

    static double btc(long satoshis) {
        return satoshis / 1e8;
    }

    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static double round8(double value) {
        return Math.round(value * 1e8) / 1e8;
    }

    private String fiatText(double amount) {
        return String.format(java.util.Locale.US, "%.2f %s", amount, currency);
    }

    private String newAddress() {
        return "1" + randomText(BASE58, 33);
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private String randomText(String alphabet, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++)
            s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }

    static String encrypt(String text, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(UTF_8)));
    }

    static String decrypt(String base64, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // the app's Base64 (android.util.Base64.DEFAULT) may hold line breaks
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), UTF_8);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&");
    }

    static String after(String rawPath, String prefix) {
        return rawPath.startsWith(prefix) ? URLDecoder.decode(rawPath.substring(prefix.length()), UTF_8) : null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    map.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
                else if (!pair.isEmpty())
                    map.put(URLDecoder.decode(pair, UTF_8), "");
            }
        return map;
    }
}
