// A stand-in replacement for the MARS account server (the real one can't be had here), written from the
// app's callers. A JDK HttpServer on 127.0.0.1 (base URL http://127.0.0.1:<port>/mars/)
// with in-memory state seeded from stubs/mars-seed.json (on the test classpath); every answer is
// computed from the request and that state. Calls that need credentials check msisdn + email + password against the logins
// and answer HTTP 200 {"Error": "..."} when they don't match. Billing stand-ins (card gateway, 3-D Secure
// page, hosted payment page) answer unpaid unless approvePayments(true) was called.
// For tests and the start command: start(port), url(), stop(), setKillSwitch(..), approvePayments(..),
// lastSms(msisdn) (the PIN sent by the stand-in SMS outbox).
package marsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

public class MarsServer {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm", Locale.ENGLISH);
    private static final DateTimeFormatter GRAPH = DateTimeFormatter.ofPattern("MMM yy", Locale.ENGLISH);
    private static final DateTimeFormatter NUMERIC = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ENGLISH);
    private static final int V = 0, D = 1, S = 2;
    private static final String[] KIND = {"voice", "data", "sms"};
    // bolt-on states as BoltOnAlert names them: 1 add, 2 processing, 3 added, 5 removable, 9 cannot add, 10 not removable
    private static final String[] ACTION = {"", "Add", "Processing", "Added", "", "Remove", "", "", "", "Not available", "Added"};

    private final HttpServer http;
    private final JSONObject state;
    private final Random random = new Random();
    private final Map<String, String[]> pending = new HashMap<>();         // msisdn -> email, password, PIN
    private final Map<String, String> smsOutbox = new HashMap<>();         // msisdn -> the last PIN texted
    private final Map<String, JSONObject> cardPayments = new HashMap<>();  // merchant reference -> account, pence, paid
    private final Map<String, JSONObject> orders = new HashMap<>();        // hosted page order -> account, pence, returnUrl, paid
    private final Map<String, Long> links = new HashMap<>();               // chat link hash -> account id
    private JSONObject killSwitch = new JSONObject();
    private boolean approve;
    private int sequence = 1000;

    private MarsServer(int port) throws Exception {
        state = new JSONObject(readSeed());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server, freshly seeded, on the port (0 = a free one). */
    public static MarsServer start(int port) {
        try {
            return new MarsServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("MARS stand-in did not start", e);
        }
    }

    /**
     * The base URL, ending in '/', for MarsClient.server. Like the real server's it has a path ("/mars/"): the JDK
     * HttpServer turns away any request URI that starts with "//", and AccountActivity's "/userAccount/delete"
     * makes "/mars//userAccount/delete" of it instead.
     */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/mars/";
    }

    public void stop() {
        http.stop(0);
    }

    /** killSwitch/myAccount shows this message; a null message clears it. */
    public synchronized void setKillSwitch(String message, boolean killSwitchOn, String androidLink) {
        try {
            JSONObject k = new JSONObject();
            if (message != null) {
                k.put("message", message).put("killSwitchOn", killSwitchOn);
                if (androidLink != null) {
                    k.put("androidLink", androidLink);
                }
            }
            killSwitch = k;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the card gateway and the hosted payment page approve payments (they don't by default). */
    public synchronized void approvePayments(boolean approved) {
        approve = approved;
    }

    /** The PIN of the last SMS the stand-in sent to the number, or null. */
    public synchronized String lastSms(String msisdn) {
        return smsOutbox.get(msisdn);
    }

    private static String readSeed() throws IOException {
        try (InputStream in = MarsServer.class.getResourceAsStream("/mars-seed.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String raw = exchange.getRequestURI().toString();
            int mark = raw.indexOf('?');
            String path = (mark < 0 ? raw : raw.substring(0, mark)).replaceFirst("^/mars/", "/").replaceAll("^/+|/+$", "");
            Map<String, String> q = params(mark < 0 ? "" : raw.substring(mark + 1));
            if (exchange.getRequestMethod().equalsIgnoreCase("POST")) {   // form bodies (checkout/orders, checkout/result)
                q.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim()));
            }
            synchronized (this) {
                reply = route(path, q);
            }
        } catch (Fail f) {
            reply = new Reply(200, "application/json; charset=utf-8",
                ascii("{\"Error\":" + JSONObject.quote(f.getMessage()) + "}"), null);
        } catch (Exception e) {
            reply = text(500, e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String path, Map<String, String> q) throws Exception {
        if (path.startsWith("invoice/pdf/")) {
            return billPdf(path.substring("invoice/pdf/".length()));
        }
        switch (path) {
            case "killSwitch/myAccount": return json(killSwitch);
            case "message/list":
                if (q.containsKey("msisdn")) {
                    login(q);
                }
                return json(state.getJSONArray("messages"));
            case "account/list": return json(new JSONArray().put(accountJson(login(q))));
            case "invoice/list": return invoiceList(login(q));
            case "subscriber/list": return subscribers(q, false);
            case "subscriberCache/list": return subscribers(q, true);
            case "unbilledUsage/list": return unbilled(q);
            case "boltOn/list": case "boltOn/add": case "boltOn/remove": return boltOns(path.substring(7), q);
            case "userAccount/register": return register(q);
            case "userAccount/confirm": return confirm(q);
            case "userAccount/delete": return deleteLogin(q);
            case "sharedData/list": return shareList(q);
            case "sharedData/setup": return shareSetup(q);
            case "devicePurchase/list": return purchases(q);
            case "device/list": return devices(q);
            case "device/setup": return deviceSetup(q);
            case "usageCheck/settings": return alertSettings(q);
            case "usageCheck/setup": return alertSetup(q);
            case "home/hash": return chatHash(q);
            case "home/chatV2": return html(CHAT_PAGE);
            case "home/link": return accountPage(q);
            case "account/pay": return cardPayment(q);
            case "secure3d": return secure3dPage(q);
            case "secure3d/callback": return html("<h3>3-D Secure check complete</h3><p>Returning to JT My Account.</p>");
            case "checkout/orders": return checkoutOrder(q);
            case "checkout/hpp": return hostedPage(q);
            case "checkout/hpp/pay": return hostedReturn(q);
            case "checkout/result": return checkoutResult(q);
            default: return text(404, "No such call: " + path);
        }
    }

    /** The account of the login that the request's msisdn, email and password match. */
    private JSONObject login(Map<String, String> q) throws Exception {
        String msisdn = q.get("msisdn"), email = q.get("email"), password = q.get("password");
        if (blank(msisdn) || blank(email) || blank(password)) {
            throw new Fail("Please sign in with your mobile number, email address and password.");
        }
        JSONObject mobile = mobile(msisdn);
        if (mobile == null || where("logins", l -> l.optString("msisdn").equals(msisdn)
                && l.optString("email").equalsIgnoreCase(email.trim()) && l.optString("password").equals(password)).isEmpty()) {
            throw new Fail("The mobile number, email address or password is not correct.");
        }
        return account(mobile.getLong("account"));
    }

    // ---- account, bills ----

    private JSONObject accountJson(JSONObject a) throws Exception {
        long balance = balance(a);
        return new JSONObject().put("accountInternalId", a.getLong("id")).put("accountExternalId", a.getString("number"))
            .put("billFname", a.getString("fname")).put("billLname", a.getString("lname"))
            .put("balanceDue", BigDecimal.valueOf(balance, 2).toPlainString()).put("balanceDueText", money(balance))
            .put("accountCategory", a.getInt("category"));
    }

    private record Bill(JSONObject invoice, LocalDate date, long net, long gst, long forward, long paid, long due, long outstanding) {
    }

    /** The account's bills, oldest first, each with its ledger: brought forward, paid since the last, total due. */
    private List<Bill> bills(JSONObject a) throws Exception {
        List<Bill> bills = new ArrayList<>();
        long due = a.optLong("openingBalance");
        LocalDate previous = LocalDate.MIN;
        for (JSONObject invoice : mine("invoices", a)) {
            LocalDate date = LocalDate.parse(invoice.getString("date"));
            JSONArray lines = invoice.getJSONArray("lines");
            long net = 0;
            for (int i = 0; i < lines.length(); i++) {
                net += lines.getJSONArray(i).getLong(1);
            }
            long gst = Math.round(net * state.optDouble("gstPercent", 0) / 100);
            long forward = due, paid = paid(a, previous, date);
            due = forward - paid + net + gst;
            bills.add(new Bill(invoice, date, net, gst, forward, paid, due, Math.max(0, due - paid(a, date, LocalDate.MAX))));
            previous = date;
        }
        return bills;
    }

    private long paid(JSONObject a, LocalDate after, LocalDate upTo) {
        return where("payments", p -> p.optLong("account") == a.optLong("id") && LocalDate.parse(p.optString("date")).isAfter(after)
            && !LocalDate.parse(p.optString("date")).isAfter(upTo)).stream().mapToLong(p -> p.optLong("pence")).sum();
    }

    private long balance(JSONObject a) throws Exception {
        List<Bill> bills = bills(a);
        if (bills.isEmpty()) {
            return a.optLong("openingBalance") - paid(a, LocalDate.MIN, LocalDate.MAX);
        }
        Bill last = bills.get(bills.size() - 1);
        return last.due - paid(a, last.date, LocalDate.MAX);
    }

    private Reply invoiceList(JSONObject a) throws Exception {
        JSONArray out = new JSONArray();
        for (Bill b : bills(a)) {
            out.put(new JSONObject().put("billRefNo", b.invoice.getString("billRefNo"))
                .put("statementDate", DAY.format(b.date)).put("paymentDueDate", DAY.format(b.date.plusDays(14)))
                .put("graphDate", GRAPH.format(b.date)).put("payMethod", b.invoice.getInt("payMethod"))
                .put("netNewChargesLong", b.net).put("newChargesLong", b.net + b.gst)
                .put("totalDueText", money(b.due)).put("balanceDueText", money(b.outstanding)));
        }
        return json(out);
    }

    private Reply billPdf(String billRefNo) throws Exception {
        JSONObject invoice = first(where("invoices", i -> i.optString("billRefNo").equals(billRefNo)));
        JSONObject a = invoice == null ? null : account(invoice.getLong("account"));
        for (Bill b : a == null ? List.<Bill>of() : bills(a)) {
            if (b.invoice == invoice) {
                List<String> lines = new ArrayList<>();
                lines.add("Account " + a.getString("number") + "    " + a.getString("fname") + " " + a.getString("lname"));
                lines.add("Statement date " + DAY.format(b.date) + "    Payment due " + DAY.format(b.date.plusDays(14)));
                lines.add("");
                lines.add(row("Balance brought forward", money(b.forward)));
                lines.add(row("Payments received", money(-b.paid)));
                lines.add("");
                lines.add("Charges this period");
                JSONArray charges = invoice.getJSONArray("lines");
                for (int i = 0; i < charges.length(); i++) {
                    lines.add(row("    " + charges.getJSONArray(i).getString(0), money(charges.getJSONArray(i).getLong(1))));
                }
                lines.add(row("Net new charges", money(b.net)));
                lines.add(row("GST " + state.optInt("gstPercent") + "%", money(b.gst)));
                lines.add(row("New charges", money(b.net + b.gst)));
                lines.add("");
                lines.add(row("Total due", money(b.due)));
                lines.add(invoice.getInt("payMethod") == 1 ? "Pay by card in the JT My Account app." : "Paid by direct debit.");
                return new Reply(200, "application/pdf", Pdf.page("JT bill " + billRefNo, lines), null);
            }
        }
        return text(404, "No bill " + billRefNo);
    }

    // ---- services and usage ----

    private Reply subscribers(Map<String, String> q, boolean cache) throws Exception {
        JSONObject a = login(q);
        List<JSONObject> chosen;
        if (q.containsKey("serviceInternalId")) {
            chosen = List.of(service(a, q.get("serviceInternalId")));
        } else {
            if (q.containsKey("accountInternalId") && !q.get("accountInternalId").equals(a.getString("id"))) {
                throw new Fail("That account is not yours.");
            }
            chosen = services(a);
        }
        Map<Long, Use> uses = cache ? usage(a) : null;
        JSONArray out = new JSONArray();
        for (JSONObject s : chosen) {
            out.put(cache ? cacheJson(a, uses.get(s.getLong("id"))) : new JSONObject().put("serviceInternalId", s.getLong("id"))
                .put("serviceExternalId", s.getString("number")).put("serviceExternalIdType", s.getInt("type")));
        }
        return json(out);
    }

    private JSONObject cacheJson(JSONObject a, Use u) throws Exception {
        JSONObject s = u.service;
        LocalDateTime updated = u.last != null ? u.last : periodStart(a);
        JSONObject o = new JSONObject().put("serviceInternalId", s.getLong("id")).put("serviceExternalId", s.getString("number"))
            .put("serviceExternalIdType", s.getInt("type")).put("lastUpdated", NUMERIC.format(updated))
            .put("lastUpdatedText", STAMP.format(updated)).put("billPeriodEndText", DAY.format(periodEnd(a)));
        for (int k = V; k <= S; k++) {
            String n = KIND[k];
            o.put(n + "Cost", u.cost[k]).put(n + "CostText", money(u.cost[k]))
                .put(n + "RoamCost", u.roamCost[k]).put(n + "RoamText", money(u.roamCost[k]))
                .put(n + "RoamUnits", u.roamUnits[k]).put(n + "RoamUnitsText", amount(k, u.roamUnits[k]))
                .put(n + "Grant", u.grant[k]).put(n + "GrantText", amount(k, u.grant[k]))
                .put(n + "Usage", u.used[k]).put(n + "UsageText", amount(k, u.used[k]))
                .put(n + "Available", u.avail[k]).put(n + "AvailableText", amount(k, u.avail[k]));
        }
        for (int k = V; k <= D; k++) {
            String n = KIND[k] + "Shared";
            long grant = u.sharedGrant[k], left = u.sharedAvail[k];
            o.put(n + "Grant", grant).put(n + "GrantText", amount(k, grant)).put(n + "Usage", grant - left)
                .put(n + "UsageText", amount(k, grant - left)).put(n + "Available", left).put(n + "AvailableText", amount(k, left));
        }
        long voiceAll = u.grant[V] + u.sharedGrant[V], dataAll = u.grant[D] + u.sharedGrant[D];
        return o.put("voiceExcess", u.excess[V]).put("voiceExcessText", amount(V, u.excess[V]))
            .put("dataUsageShortText", shortBytes(u.used[D]))
            .put("voiceTotalUsageText", u.used[V] + (voiceAll > 0 ? " of " + voiceAll : "") + " mins")
            .put("dataTotalUsageText", bytes(u.used[D]) + (dataAll > 0 ? " of " + bytes(dataAll) : ""));
    }

    private Reply unbilled(Map<String, String> q) throws Exception {
        JSONObject a = login(q);
        JSONObject s = service(a, q.get("serviceInternalId"));
        List<JSONObject> lines = new ArrayList<>(usage(a).get(s.getLong("id")).lines);
        Collections.reverse(lines);
        JSONArray out = new JSONArray();
        lines.forEach(out::put);
        return json(out);
    }

    /** A service's allowances and charges for the bill period so far. */
    private static final class Use {
        final JSONObject service;
        final long[] grant = new long[3], used = new long[3], avail = new long[3], cost = new long[3];
        final long[] roamUnits = new long[3], roamCost = new long[3], excess = new long[3];
        final long[] sharedGrant = new long[2], sharedAvail = new long[2];
        final List<JSONObject> lines = new ArrayList<>();
        LocalDateTime last;

        Use(JSONObject service) {
            this.service = service;
        }
    }

    /**
     * Walks the account's unbilled usage in time order: each use comes out of the service's own allowance
     * (its grants plus added bolt-ons), then, for sharing mobiles, the shared pool of the account's shared data
     * plan, and the rest is charged at the rates of the service type; roaming is always charged.
     */
    private Map<Long, Use> usage(JSONObject a) throws Exception {
        Map<Long, Use> uses = new LinkedHashMap<>();
        for (JSONObject s : services(a)) {
            Use u = new Use(s);
            for (int k = V; k <= S; k++) {
                String kind = KIND[k];
                u.grant[k] = s.optLong(kind) + where("boltOns", b -> b.optLong("svc") == s.optLong("id")
                    && List.of(3, 5, 10).contains(b.optInt("state"))).stream().mapToLong(b -> b.optLong(kind)).sum();
                u.avail[k] = u.grant[k];
            }
            uses.put(s.getLong("id"), u);
        }
        JSONObject plan = sharePlan(a, null);
        long[] pool = {plan == null ? 0 : plan.optLong("minutes"), plan == null ? 0 : plan.optLong("bytes")};
        long[] poolGrant = pool.clone();
        LocalDateTime from = periodStart(a);
        List<JSONObject> records = where("usage", r -> uses.containsKey(r.optLong("svc"))
            && !LocalDateTime.parse(r.optString("at")).isBefore(from));
        records.sort(Comparator.comparing(r -> r.optString("at")));
        for (JSONObject r : records) {
            Use u = uses.get(r.getLong("svc"));
            String type = r.getString("type"), target = r.getString("target");
            int k = type.equals("2") || type.equals("120") ? V : type.equals("4") ? S : D;
            long units = r.getLong("units");
            long n = type.equals("2") ? (units + 59) / 60 : type.equals("201") ? units * 1000 : units;
            JSONObject rate = state.getJSONObject("rates").optJSONObject(u.service.getString("type"));
            boolean roam = r.optBoolean("roam");
            long charge;
            String balId;
            if (roam) {
                charge = price(rate, "roam" + Character.toUpperCase(KIND[k].charAt(0)) + KIND[k].substring(1), k, n);
                u.roamUnits[k] += n;
                u.roamCost[k] += charge;
                balId = "655";
            } else {
                u.used[k] += n;
                long own = Math.min(u.avail[k], n), shared = 0;
                u.avail[k] -= own;
                long left = n - own;
                if (k != S && u.service.optBoolean("shared")) {
                    shared = Math.min(pool[k], left);
                    pool[k] -= shared;
                    left -= shared;
                }
                charge = price(rate, KIND[k], k, left);
                u.excess[k] += left;
                u.cost[k] += charge;
                balId = left > 0 ? "655" : shared > 0 ? "2" : "1";   // 655 = charged; others come from allowances
            }
            LocalDateTime at = LocalDateTime.parse(r.getString("at"));
            if (u.last == null || at.isAfter(u.last)) {
                u.last = at;
            }
            String what = k == V ? "call to " : k == S ? "text to " : "data via ";
            String display = (roam ? "Roaming " + what : Character.toUpperCase(what.charAt(0)) + what.substring(1)) + target;
            u.lines.add(new JSONObject().put("type", type).put("transDt", STAMP.format(at)).put("display", display)
                .put("target", target).put("units", unitsText(type, units)).put("charge", money(charge)).put("balId", balId));
        }
        for (Use u : uses.values()) {
            if (plan != null && u.service.getInt("type") == 1 && u.service.optBoolean("shared")) {
                for (int k = V; k <= D; k++) {
                    u.sharedGrant[k] = poolGrant[k];
                    u.sharedAvail[k] = pool[k];
                }
            }
        }
        return uses;
    }

    private static long price(JSONObject rate, String key, int kind, long n) {
        return rate == null ? 0 : Math.round(rate.optDouble(key, 0) * (kind == D ? n / 1e6 : n));
    }

    private LocalDateTime periodStart(JSONObject a) throws Exception {
        List<JSONObject> invoices = mine("invoices", a);
        return invoices.isEmpty() ? LocalDateTime.of(2000, 1, 1, 0, 0)
            : LocalDate.parse(invoices.get(invoices.size() - 1).getString("date")).plusDays(1).atStartOfDay();
    }

    private LocalDate periodEnd(JSONObject a) throws Exception {
        List<JSONObject> invoices = mine("invoices", a);
        return invoices.isEmpty() ? YearMonth.now().atEndOfMonth()
            : LocalDate.parse(invoices.get(invoices.size() - 1).getString("date")).plusMonths(1).minusDays(1);
    }

    // ---- bolt-ons ----

    private Reply boltOns(String what, Map<String, String> q) throws Exception {
        JSONObject a = login(q);
        JSONObject s = service(a, q.get("serviceInternalId"));
        long id = s.getLong("id");
        if (!what.equals("list")) {
            JSONObject offer = first(where("boltOns", b -> b.optLong("svc") == id && b.optString("offerId").equals(q.get("offerId"))));
            if (offer == null) {
                throw new Fail("That bolt-on is not offered on " + s.getString("number") + ".");
            }
            boolean add = what.equals("add");
            if (offer.getInt("state") != (add ? 1 : 5)) {
                throw new Fail("The " + offer.getString("displayValue") + " bolt-on can't be " + (add ? "added" : "removed") + " now.");
            }
            offer.put("state", 2).put("pending", what).put("seen", false);
        }
        JSONArray out = new JSONArray();
        for (JSONObject b : where("boltOns", b -> b.optLong("svc") == id)) {
            if (b.getInt("state") == 2 && b.has("pending")) {   // processing: shown once, done on a later list
                if (b.optBoolean("seen")) {
                    b.put("state", b.getString("pending").equals("add") ? 5 : 1);
                    b.remove("pending");
                    b.remove("seen");
                } else {
                    b.put("seen", true);
                }
            }
            int st = b.getInt("state");
            out.put(new JSONObject().put("offerId", b.getString("offerId")).put("displayValue", b.getString("displayValue"))
                .put("price", b.getLong("price") / 100.0).put("narrative", b.getString("narrative"))
                .put("actionText", st < ACTION.length ? ACTION[st] : "").put("serviceInternalId", id)
                .put("serviceExternalId", s.getString("number")).put("state", st));
        }
        return json(out);
    }

    // ---- logins ----

    private Reply register(Map<String, String> q) throws Exception {
        String msisdn = international(q.get("msisdn")), email = q.get("email"), password = q.get("password");
        if (msisdn == null || mobile(msisdn) == null) {
            throw new Fail("The number " + q.get("msisdn") + " is not a JT mobile on an account.");
        }
        if (blank(email) || !email.contains("@") || blank(password)) {
            throw new Fail("Please give an email address and a password.");
        }
        String pin = String.format("%04d", random.nextInt(10000));
        pending.put(msisdn, new String[] {email.trim(), password, pin});
        smsOutbox.put(msisdn, pin);
        return json(new JSONObject().put("message",
            "We have sent a 4 digit PIN by text to " + msisdn + ". Enter it to confirm your details."));
    }

    private Reply confirm(Map<String, String> q) throws Exception {
        String msisdn = international(q.get("msisdn"));
        String[] details = msisdn == null ? null : pending.get(msisdn);
        if (details == null) {
            throw new Fail("There is no registration waiting for " + q.get("msisdn") + ". Please register again.");
        }
        if (!details[2].equals(q.get("pin"))) {
            throw new Fail("The PIN is not correct.");
        }
        pending.remove(msisdn);
        JSONArray logins = withoutLogin(msisdn);
        logins.put(new JSONObject().put("msisdn", msisdn).put("email", details[0]).put("password", details[1]));
        state.put("logins", logins);
        return json(new JSONObject().put("message", "Thank you. Your details for " + msisdn + " are confirmed."));
    }

    private Reply deleteLogin(Map<String, String> q) throws Exception {
        login(q);
        String msisdn = q.get("msisdn");
        state.put("logins", withoutLogin(msisdn));
        return json(new JSONObject().put("title", "Account deleted")
            .put("message", "Your My Account login for " + msisdn + " has been deleted. You can register again at any time."));
    }

    private JSONArray withoutLogin(String msisdn) {
        return new JSONArray(where("logins", l -> !l.optString("msisdn").equals(msisdn)));
    }

    // ---- shared data ----

    /** The account's shared data plan named by id (null: the current one), or null. */
    private static JSONObject sharePlan(JSONObject a, String id) {
        JSONObject share = a.optJSONObject("share");
        String wanted = id != null ? id : share == null ? "" : share.optString("offer");
        return share == null ? null : first(where(share.optJSONArray("offers"), o -> o.optString("id").equals(wanted)));
    }

    private Reply shareList(Map<String, String> q) throws Exception {
        JSONObject a = login(q);
        if (q.containsKey("accountInternalId") && !q.get("accountInternalId").equals(a.getString("id"))) {
            throw new Fail("That account is not yours.");
        }
        JSONArray offers = new JSONArray(), subscribers = new JSONArray();
        JSONObject share = a.optJSONObject("share");
        if (share != null) {
            for (JSONObject o : where(share.optJSONArray("offers"), o -> true)) {
                boolean current = o.getString("id").equals(share.getString("offer"));
                String price = money(o.getLong("price")) + " a month";
                offers.put(new JSONObject().put("name", o.getString("name")).put("price", price)
                    .put("action", current ? "Current plan" : "Choose").put("state", current ? 3 : 1)
                    .put("message", current ? "This is your shared data plan."
                        : "Change your shared data plan to " + o.getString("name") + " for " + price + "?")
                    .put("request", "offer=" + o.getString("id")));
            }
            String price = money(share.getLong("memberPrice")) + " a month";
            for (JSONObject s : where("services", s -> s.optLong("account") == a.optLong("id") && s.optInt("type") == 1)) {
                String n = s.getString("number");
                boolean owner = n.equals(share.getString("owner")), member = s.optBoolean("shared");
                subscribers.put(new JSONObject().put("msisdn", n).put("price", owner ? "Included" : price)
                    .put("action", owner ? "Owner" : member ? "Remove" : "Add").put("state", owner ? 3 : member ? 2 : 1)
                    .put("message", owner ? n + " owns the shared data plan." : member ? "Stop sharing data with " + n + "?"
                        : "Share your data with " + n + " for " + price + "?")
                    .put("request", "member=" + n + "&share=" + (member ? "off" : "on")));
            }
        }
        return json(new JSONObject().put("offers", offers).put("subscribers", subscribers));
    }

    private Reply shareSetup(Map<String, String> q) throws Exception {
        JSONObject a = login(q);
        JSONObject share = a.optJSONObject("share");
        if (share == null) {
            throw new Fail("There is no shared data plan on your account.");
        }
        String message;
        if (q.containsKey("offer")) {
            JSONObject chosen = sharePlan(a, q.get("offer"));
            if (chosen == null) {
                throw new Fail("That shared data plan is not offered.");
            }
            share.put("offer", chosen.getString("id"));
            message = "Your shared data plan is now " + chosen.getString("name") + ".";
        } else if (q.containsKey("member")) {
            String n = q.get("member");
            JSONObject s = mobile(n);
            if (s == null || s.getLong("account") != a.getLong("id")) {
                throw new Fail(n + " is not a mobile on your account.");
            }
            if (n.equals(share.getString("owner"))) {
                throw new Fail(n + " owns the shared data plan and always shares it.");
            }
            boolean on = "on".equals(q.get("share"));
            s.put("shared", on);
            message = on ? n + " now shares your data." : n + " no longer shares your data.";
        } else {
            throw new Fail("The shared data request is not understood.");
        }
        return json(new JSONObject().put("message", message));
    }

    // ---- handsets, broadband devices ----

    private Reply purchases(Map<String, String> q) throws Exception {
        JSONObject s = service(login(q), q.get("serviceInternalId"));
        JSONArray out = new JSONArray();
        for (JSONObject p : where("purchases", p -> p.optLong("svc") == s.optLong("id"))) {
            LocalDate start = LocalDate.parse(p.getString("start"));
            out.put(new JSONObject().put("model", p.getString("model")).put("startDate", DAY.format(start))
                .put("payment", money(p.getLong("monthly")) + " a month")
                .put("endDate", DAY.format(start.plusMonths(p.getInt("months")))));
        }
        return json(out);
    }

    private Reply devices(Map<String, String> q) throws Exception {
        JSONObject s = service(login(q), q.get("serviceInternalId"));
        if (s.getInt("type") != 20003) {
            return json(new JSONObject().put("status", 406).put("title", "Parental control")
                .put("message", s.getString("number") + " is not a broadband service."));
        }
        JSONArray out = new JSONArray();
        for (JSONObject d : where("devices", d -> d.optLong("svc") == s.optLong("id"))) {
            JSONObject copy = new JSONObject(d.toString());
            copy.remove("svc");
            out.put(copy);
        }
        return json(out);
    }

    private Reply deviceSetup(Map<String, String> q) throws Exception {
        JSONObject a = login(q);
        JSONObject device = first(where("devices", d -> d.optString("id").equals(q.get("id"))
            && services(a).stream().anyMatch(s -> s.optLong("id") == d.optLong("svc"))));
        if (device == null) {
            throw new Fail("That device is not on your broadband.");
        }
        if (q.containsKey("mac") && !q.get("mac").equalsIgnoreCase(device.getString("macAddress"))) {
            throw new Fail("The device's MAC address does not match.");
        }
        for (String t : new String[] {"startTime1", "endTime1", "startTime2", "endTime2"}) {
            if (q.containsKey(t) && !q.get(t).matches("([01]\\d|2[0-3]):[0-5]\\d")) {
                throw new Fail("The time " + q.get(t) + " is not valid.");
            }
        }
        for (String w : new String[] {"weekdays1", "weekdays2"}) {
            if (q.containsKey(w) && !q.get(w).matches("[01]{7}")) {
                throw new Fail("The days " + q.get(w) + " are not valid.");
            }
        }
        if (q.containsKey("name")) {
            if (blank(q.get("name"))) {
                throw new Fail("Please give the device a name.");
            }
            device.put("deviceName", q.get("name").trim());
        }
        if (q.containsKey("enabled")) {
            device.put("enabled", Boolean.parseBoolean(q.get("enabled")));
        }
        for (String f : new String[] {"startTime1", "endTime1", "weekdays1", "startTime2", "endTime2", "weekdays2"}) {
            if (q.containsKey(f)) {
                device.put(f, q.get(f));
            }
        }
        return json(new JSONObject().put("message", "The settings for " + device.getString("deviceName") + " have been saved."));
    }

    // ---- usage alerts ----

    private JSONObject alerts(JSONObject a) throws Exception {
        if (a.optJSONObject("alerts") == null) {
            a.put("alerts", new JSONObject());
        }
        return a.getJSONObject("alerts");
    }

    private Reply alertSettings(Map<String, String> q) throws Exception {
        JSONObject a = login(q);
        JSONObject set = alerts(a).optJSONObject("1".equals(q.get("extIdType")) ? "1" : "20003");
        return json(new JSONObject().put("sms", set == null ? "" : set.optString("sms"))
            .put("email", set == null ? "" : set.optString("email")));
    }

    private Reply alertSetup(Map<String, String> q) throws Exception {
        JSONObject a = login(q);
        String sms = q.getOrDefault("smsTo", "").trim(), email = q.getOrDefault("emailTo", "").trim(), type = null;
        if (sms.equalsIgnoreCase("None")) {
            sms = "";
        }
        JSONArray targets = new JSONArray();
        List<String> numbers = new ArrayList<>();
        for (String t : new String[] {q.getOrDefault("target1", "").trim(), q.getOrDefault("target2", "").trim()}) {
            if (t.isEmpty() || t.equals("null") || numbers.contains(t)) {
                continue;
            }
            String found = null;
            for (JSONObject s : services(a)) {
                if (s.getString("number").equals(t) && (found == null || s.getInt("type") == 1)) {
                    found = s.getInt("type") == 1 ? "1" : "20003";
                }
            }
            if (found == null) {
                throw new Fail(t + " is not a number on your account.");
            }
            type = type == null ? found : type;
            numbers.add(t);
            targets.put(t);
        }
        if (type == null) {
            throw new Fail("Please choose a number to send alerts for.");
        }
        JSONObject copyTo = sms.isEmpty() ? null : mobile(sms);
        if (!sms.isEmpty() && (copyTo == null || copyTo.getLong("account") != a.getLong("id"))) {
            throw new Fail("Alerts can only be copied to a mobile on your account.");
        }
        if (!email.isEmpty() && !email.contains("@")) {
            throw new Fail("The email address " + email + " is not valid.");
        }
        String how = (sms.isEmpty() ? "" : " by text to " + sms) + (!sms.isEmpty() && !email.isEmpty() ? " and" : "")
            + (email.isEmpty() ? "" : " by email to " + email);
        if (how.isEmpty() && !type.equals("1")) {
            throw new Fail("Please give a mobile or an email address to send the alerts to.");
        }
        alerts(a).put(type, new JSONObject().put("targets", targets).put("sms", sms).put("email", email));
        return json(new JSONObject().put("title", "Usage alerts").put("message", "Alerts for " + String.join(" and ", numbers)
            + (type.equals("1") ? " will be sent to " + (numbers.size() > 1 ? "each of them" : "it")
                + (how.isEmpty() ? "" : ", with a copy" + how)
            : " will be sent" + how) + "."));
    }

    // ---- live chat ----

    private static final String CHAT_PAGE = "<h3>JT live chat</h3><p id='who'>Connecting to an adviser...</p>"
        + "<p><a id='account' href='#'>Your account</a> | <a href='https://www.jtglobal.com/'>jtglobal.com</a></p>"
        + "<script>if (window.Android) { document.getElementById('who').textContent = 'Chatting as ' + Android.getAccountName()"
        + " + ' (' + Android.getPhoneNumber() + ', ' + Android.getEmail() + ')'; document.getElementById('account').href ="
        + " Android.getAccountNumber(); Android.startedChat(); }</script>";

    private Reply chatHash(Map<String, String> q) throws Exception {
        JSONObject a = login(q);
        String hash = String.format("%016x", random.nextLong());
        links.put(hash, a.getLong("id"));
        return json(new JSONObject().put("link", hash));
    }

    private Reply accountPage(Map<String, String> q) throws Exception {
        Long id = links.get(q.get("h"));
        if (id == null) {
            return new Reply(404, "text/html; charset=utf-8", page("<p>This link is not valid.</p>"), null);
        }
        JSONObject a = account(id);
        StringBuilder b = new StringBuilder("<h3>Account " + a.getString("number") + "</h3><p>" + a.getString("fname") + " "
            + a.getString("lname") + "</p><p>Balance due " + money(balance(a)) + "</p><ul>");
        for (JSONObject s : services(a)) {
            int t = s.optInt("type");
            b.append("<li>").append(t == 1 ? "Mobile " : t == 10000 ? "Home phone " : "Broadband ")
                .append(s.getString("number")).append("</li>");
        }
        return html(b.append("</ul>").toString());
    }

    // ---- payments ----

    private Reply cardPayment(Map<String, String> q) throws Exception {
        JSONObject a = login(q);
        String ref = q.containsKey("merchantReferance") ? q.get("merchantReferance") : q.get("merchantReference");
        if ("2".equals(q.get("s3d")) || ref != null) {   // phase 2, back from the 3-D Secure page
            JSONObject p = ref == null ? null : cardPayments.get(ref);
            if (p == null || p.getLong("account") != a.getLong("id")) {
                throw new Fail("The payment reference " + ref + " is not known.");
            }
            return json(settle(a, p, ref));
        }
        long pence = pence(q.get("payment"));
        String digits = q.getOrDefault("number", "").replaceAll("\\D", ""), date = q.getOrDefault("date", "");
        String problem = pence < 500 ? "The minimum payment is " + money(500) + "."
            : blank(q.get("name")) ? "Please give the name on the card."
            : digits.length() != 16 ? "The card number must have 16 digits."
            : !q.getOrDefault("cvv", "").matches("\\d{3}") ? "The CVV must be the 3 digits on the back of the card."
            : !date.matches("(0[1-9]|1[0-2])/\\d\\d") || YearMonth.of(2000 + Integer.parseInt(date.substring(3)),
                Integer.parseInt(date.substring(0, 2))).isBefore(YearMonth.now()) ? "The card's expiry date is not valid." : null;
        if (problem != null) {
            return json(new JSONObject().put("title", "Payment not made").put("message", problem));
        }
        String reference = "MR" + (++sequence);
        JSONObject p = new JSONObject().put("account", a.getLong("id")).put("pence", pence).put("paid", false);
        cardPayments.put(reference, p);
        if ("1".equals(q.get("s3d"))) {
            return json(new JSONObject().put("url", url() + "secure3d?ref=" + reference).put("merchantReference", reference));
        }
        return json(settle(a, p, reference));
    }

    /** Takes the payment when payments are approved (once); answers its title and message. */
    private JSONObject settle(JSONObject a, JSONObject p, String ref) throws Exception {
        long pence = p.getLong("pence");
        if (approve && !p.optBoolean("paid")) {
            state.getJSONArray("payments").put(new JSONObject().put("account", a.getLong("id"))
                .put("date", LocalDate.now().toString()).put("pence", pence).put("ref", ref));
            p.put("paid", true);
        }
        if (p.optBoolean("paid")) {
            return new JSONObject().put("title", "Payment received").put("message", "Thank you. Your payment of "
                + money(pence) + " was received (reference " + ref + "). Your balance is now " + money(balance(a)) + ".");
        }
        return new JSONObject().put("title", "Payment not made").put("message", "Your payment of "
            + money(pence) + " was not authorised by your card issuer (reference " + ref + "). Nothing has been taken.");
    }

    private Reply secure3dPage(Map<String, String> q) throws Exception {
        JSONObject p = cardPayments.get(q.get("ref"));
        if (p == null) {
            return new Reply(404, "text/html; charset=utf-8", page("<p>Unknown payment.</p>"), null);
        }
        return html("<h3>3-D Secure check</h3><p>Your card issuer asks you to confirm the payment of " + money(p.getLong("pence"))
            + " to JT (reference " + q.get("ref") + ").</p><p><a href='" + url() + "secure3d/callback?ref=" + q.get("ref")
            + "'>Confirm and return to JT</a></p>");
    }

    private Reply checkoutOrder(Map<String, String> q) throws Exception {
        JSONObject a = login(q);
        if (!a.getString("number").equals(q.get("accountNumber"))) {
            throw new Fail("The account number " + q.get("accountNumber") + " is not yours.");
        }
        long pence = pence(q.get("amount"));
        if (pence <= 0) {
            throw new Fail("The amount " + q.get("amount") + " is not valid.");
        }
        if (blank(q.get("returnUrl"))) {
            throw new Fail("The payment needs a return address.");
        }
        String id = "ORD" + (++sequence);
        orders.put(id, new JSONObject().put("account", a.getLong("id")).put("pence", pence)
            .put("returnUrl", q.get("returnUrl")).put("origin", q.getOrDefault("origin", "")).put("paid", false));
        return json(new JSONObject().put("orderId", id).put("hpp.v1", url() + "checkout/hpp?orderId=" + id));
    }

    private Reply hostedPage(Map<String, String> q) throws Exception {
        JSONObject order = orders.get(q.get("orderId"));
        if (order == null) {
            return new Reply(404, "text/html; charset=utf-8", page("<p>Unknown order.</p>"), null);
        }
        String id = q.get("orderId");
        return html("<h3>Pay JT " + money(order.getLong("pence")) + "</h3><form method='post' action='" + url() + "checkout/hpp/pay'>"
            + "<input type='hidden' name='orderId' value='" + id + "'><p>Name on card <input name='name'></p>"
            + "<p>Card number <input name='number'></p><p>Expiry <input name='expiry'> CVV <input name='cvv'></p>"
            + "<p><button type='submit'>Pay " + money(order.getLong("pence")) + "</button></p></form>"
            + "<p><a href='" + returnUrl(order, id) + "'>Cancel and return to JT</a></p>");
    }

    private Reply hostedReturn(Map<String, String> q) throws Exception {
        JSONObject order = orders.get(q.get("orderId"));
        if (order == null) {
            return new Reply(404, "text/html; charset=utf-8", page("<p>Unknown order.</p>"), null);
        }
        String to = returnUrl(order, q.get("orderId"));
        return new Reply(303, "text/html; charset=utf-8", page("<a href='" + to + "'>Return to JT</a>"), to);
    }

    private static String returnUrl(JSONObject order, String id) throws Exception {
        String url = order.getString("returnUrl");
        return url + (url.contains("?") ? "&" : "?") + "orderId=" + id;
    }

    private Reply checkoutResult(Map<String, String> q) throws Exception {
        JSONObject a = login(q);
        JSONObject order = orders.get(q.get("orderId"));
        if (order == null || order.getLong("account") != a.getLong("id")) {
            throw new Fail("The payment order " + q.get("orderId") + " is not known.");
        }
        JSONObject result = settle(a, order, q.get("orderId"));
        return json(result.put("status", order.optBoolean("paid") ? 200 : 402));
    }

    // ---- state ----

    /** The objects of the array (null: none) that pass the test. */
    private static List<JSONObject> where(JSONArray array, Predicate<JSONObject> test) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null && test.test(array.optJSONObject(i))) {
                out.add(array.optJSONObject(i));
            }
        }
        return out;
    }

    private List<JSONObject> where(String name, Predicate<JSONObject> test) {
        return where(state.optJSONArray(name), test);
    }

    private static JSONObject first(List<JSONObject> found) {
        return found.isEmpty() ? null : found.get(0);
    }

    /** The account's items of a list (invoices, payments), by date. */
    private List<JSONObject> mine(String name, JSONObject a) {
        List<JSONObject> out = where(name, o -> o.optLong("account") == a.optLong("id"));
        out.sort(Comparator.comparing(o -> o.optString("date")));
        return out;
    }

    private JSONObject account(long id) {
        return first(where("accounts", a -> a.optLong("id") == id));
    }

    private List<JSONObject> services(JSONObject a) {
        return where("services", s -> s.optLong("account") == a.optLong("id"));
    }

    private JSONObject service(JSONObject a, String id) throws Fail {
        JSONObject s = first(where("services", o -> o.optLong("account") == a.optLong("id") && o.optString("id").equals(id)));
        if (s == null) {
            throw new Fail("The service " + id + " is not on your account.");
        }
        return s;
    }

    private JSONObject mobile(String msisdn) {
        return first(where("services", s -> s.optInt("type") == 1 && s.optString("number").equals(msisdn)));
    }

    // ---- formats and helpers ----

    private static String money(long pence) {
        long p = Math.abs(pence);
        return (pence < 0 ? "-" : "") + "\u00a3" + String.format("%d.%02d", p / 100, p % 100);
    }

    private static long pence(String amount) {
        try {
            return new BigDecimal(amount.trim()).movePointRight(2).longValueExact();
        } catch (Exception e) {
            return -1;
        }
    }

    private static String bytes(long b) {
        return b >= 1_000_000_000 ? String.format(Locale.ENGLISH, "%.2f GB", b / 1e9)
            : b >= 1_000_000 ? b / 1_000_000 + " MB" : b > 0 ? (b + 999) / 1000 + " KB" : "0 MB";
    }

    private static String shortBytes(long b) {
        return b >= 1_000_000_000 ? String.format(Locale.ENGLISH, "%.1fGB", b / 1e9) : b / 1_000_000 + "MB";
    }

    private static String amount(int kind, long n) {
        return kind == D ? bytes(n) : String.valueOf(n);
    }

    private static String unitsText(String type, long units) {
        switch (type) {
            case "2": return units / 60 + ":" + String.format("%02d", units % 60);
            case "120": return units + " min";
            case "201": return bytes(units * 1000);
            case "3": return bytes(units);
            default: return units + (units == 1 ? " text" : " texts");
        }
    }

    private static String row(String label, String value) {
        return String.format("%-44s %s", label, value);
    }

    private static String international(String msisdn) {
        if (msisdn == null) {
            return null;
        }
        String m = msisdn.replace(" ", "");
        return m.startsWith("0") ? "44" + m.substring(1) : m;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty() || s.equals("null");
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;   // e.g. a raw '%' in a password the app did not encode
        }
    }

    /** JSON text with every non-ASCII character escaped, so any reader charset gets the same text. */
    private static byte[] ascii(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static Reply json(Object jsonValue) {
        return new Reply(200, "application/json; charset=utf-8", ascii(jsonValue.toString()), null);
    }

    private static Reply text(int code, String text) {
        return new Reply(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply html(String body) {
        return new Reply(200, "text/html; charset=utf-8", page(body), null);
    }

    private static byte[] page(String body) {
        return ("<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
            + "<title>JT</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private record Reply(int code, String type, byte[] body, String location) {
    }

    /** A request that can't be done: answered HTTP 200 {"Error": message}. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message);
        }
    }
}
