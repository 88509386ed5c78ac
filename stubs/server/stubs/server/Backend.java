/*
 * Serves the app's HTTP API over HTTPS from one shared, in-memory JSON tree. start() runs only
 * once: it reloads that tree through reset(), then opens the HTTPS listener and starts the claw
 * socket, the chat relay and the OSS server. Each request goes through handle(), which answers a
 * GET directly from a few fixed routes or with 404. For any other method, handle() merges the
 * query string and the form, multipart or raw body into one Call, records it in requests and
 * passes it to answer() while holding the class lock, so handlers change the tree one at a time.
 * answer() takes the user from a "tk"-prefixed token or from a memberId, userId or createdBy
 * parameter, switches on the path after "/api/" and wraps each result in the ok/fail envelope. A
 * NullPointerException in that work becomes a 401 failure reply, and any other exception becomes a
 * 500.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the app's game backend (every placeholder host, mapped to 127.0.0.1 by stubs/hosts):
 * the HTTPS API on 127.0.0.1:8080 (the key of {@link OssServer#ssl()}), the claw WebSocket ({@link ClawSocket}), the chat relay ({@link ChatRelay})
 * and the OSS upload stand-in ({@link OssServer}). State lives in memory, seeded from stubs/server/data.json.
 */
public class Backend {

    public static final int HTTP_PORT = 8080;
    public static final int WS_PORT = 8081;
    public static final int CHAT_PORT = 8082;
    public static final String BASE = "https://127.0.0.1:" + HTTP_PORT;

    /** One received request: its path and its parameters (query string and body; a raw body under ""). */
    public static class Call {
        public final String path;
        public final Map<String, List<String>> params;

        Call(String path, Map<String, List<String>> params) {
            this.path = path;
            this.params = params;
        }

        public String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        @Override
        public String toString() {
            return path + " " + params;
        }
    }

    /** Every request received since the last reset, oldest first. */
    public static final List<Call> requests = Collections.synchronizedList(new ArrayList<Call>());
    /** SMS codes sent, by mobile. */
    public static final Map<String, String> smsCodes = Collections.synchronizedMap(new HashMap<String, String>());
    /** Whether the next claw rounds win; seeded from data.json "gotToy". */
    public static volatile boolean gotToy;
    static JsonObject data;
    private static HttpsServer http;
    private static final Map<String, byte[]> avatars = new HashMap<>();
    private static final Random random = new Random();

    public static synchronized void start() {
        if (http != null) return;
        try {
            reset();
            http = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 50);
            http.setHttpsConfigurator(new HttpsConfigurator(OssServer.ssl()));
            http.createContext("/", Backend::handle);
            http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            http.start();
            ClawSocket.begin(WS_PORT);
            ChatRelay.begin(CHAT_PORT);
            OssServer.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Back to the seed state of data.json; forgets the recorded requests and SMS codes. */
    public static synchronized void reset() throws IOException {
        data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        gotToy = data.get("gotToy").getAsBoolean();
        requests.clear();
        smsCodes.clear();
        avatars.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        byte[] body = readAll(ex.getRequestBody());
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                if (path.equals("/sts")) {
                    send(ex, 200, "application/json", "{\"AccessKeyId\":\"STS.standin\",\"AccessKeySecret\":\"standin-secret\",\"SecurityToken\":\"standin-token\",\"Expiration\":\"2030-01-01T00:00:00Z\"}".getBytes(StandardCharsets.UTF_8));
                } else if (path.endsWith(".apk")) {
                    send(ex, 200, "application/vnd.android.package-archive", "stand-in apk".getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/avatar/") && avatars.containsKey(path)) {
                    send(ex, 200, "image/jpeg", avatars.get(path));
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
                return;
            }
            Map<String, List<String>> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> files = new HashMap<>();
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            } else if (type.startsWith("multipart/")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), params, files);
            } else if (body.length > 0) {
                add(params, "", new String(body, StandardCharsets.UTF_8));
            }
            Call call = new Call(path, params);
            requests.add(call);
            JsonObject answer;
            synchronized (Backend.class) {
                answer = answer(call, files);
            }
            send(ex, 200, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (NullPointerException e) {
            e.printStackTrace(); // a call without a known user (or naming no known room / order)
            send(ex, 200, "application/json;charset=UTF-8", fail("401", "用户不存在").toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject answer(Call c, Map<String, byte[]> files) {
        String p = c.path;
        String op = p.substring(p.indexOf("/api/") + 5);
        String token = c.param("token");
        JsonObject user = token == null || token.isEmpty() ? null : userByToken(token);
        if (token != null && !token.isEmpty() && user == null) {
            boolean forbidden = op.equals("signedSheet/hassign") || op.equals("share/shareImgUrl") || op.equals("member/info/sendLinkMobileSMS");
            return fail(forbidden ? "403" : "401", "登录已失效，请重新登录");
        }
        if (user == null) user = userById(first(c, "memberId", "userId", "createdBy"));
        switch (op) {
            case "banner/startPage":
                return ok(data.get("startPage"));
            case "member/info/getUserInfo":
                return user == null ? fail("401", "用户不存在") : ok(user);
            case "banner/scrollingBanner":
                return ok(data.get("scrollingBanner"));
            case "banner/popUpAd":
                return ok(data.get("popUpAd"));
            case "signedSheet/hassign": {
                JsonArray a = new JsonArray();
                a.add(data.get("sign"));
                return ok(a);
            }
            case "signedSheet/sign": {
                JsonObject sign = data.getAsJsonObject("sign");
                int days = sign.get("signdays").getAsInt();
                if (user != null) addCoins(user, days == 0 ? 5 : days < 6 ? 10 : 30);
                sign.addProperty("signstatus", 1);
                sign.addProperty("signdays", days + 1);
                return message(ok(null), "签到成功");
            }
            case "ChargeCombo/weeks":
            case "ChargeCombo/month": {
                String kind = op.endsWith("weeks") ? "weeks" : "month";
                JsonObject sign = data.getAsJsonObject("sign");
                if (user == null || sign.get(kind + "days").getAsInt() <= 0 || sign.get(kind + "status").getAsBoolean())
                    return fail("400", "暂无可领取的奖励");
                sign.addProperty(kind + "status", true);
                addCoins(user, sign.get(kind + "dayscoins").getAsInt());
                return message(ok(coins(user, "coins", "superTicket")), "领取成功");
            }
            case "banner/getBanner": {
                JsonObject o = ok(null);
                o.add("list", data.get("banners"));
                return o;
            }
            case "doll/topic":
                return ok(data.get("topics"));
            case "doll/getDollListPage": {
                int pageNo = Integer.parseInt(first(c, "pageNo")), pageSize = Integer.parseInt(first(c, "pageSize"));
                JsonArray all = new JsonArray(), page = new JsonArray();
                for (JsonElement r : data.getAsJsonArray("rooms"))
                    if (c.param("dollTopic") == null || c.param("dollTopic").equals(r.getAsJsonObject().get("dollTopic").getAsString())) all.add(r);
                for (int i = (pageNo - 1) * pageSize; i < Math.min(all.size(), pageNo * pageSize); i++) page.add(all.get(i));
                return ok(page);
            }
            case "doll/getDollStatus": {
                JsonArray a = new JsonArray();
                for (String id : first(c, "dollIds").split(",")) {
                    JsonObject room = find("rooms", "id", id.trim()), s = new JsonObject();
                    if (room == null) continue;
                    s.addProperty("roomId", room.get("id").getAsInt());
                    s.addProperty("status", room.get("machineStatus").getAsString());
                    s.addProperty("activeMembers", 0);
                    s.addProperty("hostInfo", "");
                    a.add(s);
                }
                return ok(a);
            }
            case "dollRoom/dollParticulars":
                return ok(find("rooms", "id", first(c, "dollId")).get("particulars"));
            case "dollRoom/getCatchSuccuss": {
                JsonObject o = ok(null);
                o.add("catchDollList", data.get("catchDollList"));
                return o;
            }
            case "dollRoom/enterDoll": {
                JsonObject o = ok(null);
                o.addProperty("memberCoins", String.valueOf(user.get("coins").getAsInt()));
                return o;
            }
            case "game/start": {
                JsonObject room = find("rooms", "id", first(c, "dollId"));
                if (user.get("coins").getAsInt() < room.get("price").getAsInt()) return fail("400", "金币不足");
                JsonObject r = new JsonObject();
                r.addProperty("socketUrl", "ws://127.0.0.1:" + WS_PORT);
                return ok(r);
            }
            case "game/claw":
                addCoins(user, -find("rooms", "id", first(c, "dollId")).get("price").getAsInt());
                return ok(coins(user, "memberCoins", "memberSuperTicket"));
            case "game/endRound":
                return endRound(c, user);
            case "game/refreshMembers": {
                JsonArray a = new JsonArray();
                JsonObject m = new JsonObject();
                m.addProperty("iconRealPath", user == null ? "" : user.get("iconRealPath").getAsString());
                a.add(m);
                return ok(a);
            }
            case "game/share": {
                int reward = data.get("shareReward").getAsInt();
                addCoins(user, reward);
                JsonObject r = new JsonObject();
                r.addProperty("coins", String.valueOf(user.get("coins").getAsInt()));
                r.addProperty("shareCoins", String.valueOf(reward));
                return ok(r);
            }
            case "share/shareImgUrl": {
                JsonObject o = ok(new com.google.gson.JsonPrimitive(BASE + "/img/share.png"));
                o.addProperty("url", BASE + "/img/share.png");
                return o;
            }
            case "chargeRules/getChargeRules":
                return ok(data.get("chargeRules"));
            case "charge/successfulRechargeRecords": {
                // Coins only for an order the payment side has confirmed (none unless a test seeds paidOrders).
                JsonElement paid = data.getAsJsonObject("paidOrders").remove(String.valueOf(c.param("")).trim());
                if (paid == null || user == null) return fail("400", "订单未支付");
                addCoins(user, paid.getAsInt());
                return ok(coins(user, "coins", "superTicket"));
            }
            case "member/getSmsCode":
            case "member/info/sendLinkMobileSMS": {
                String mobile = first(c, "mobile");
                if (userBy("mobile", mobile) != null) return fail("403", op.startsWith("member/getSmsCode") ? "该手机号已注册" : "该手机号已被绑定");
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(mobile, code);
                System.out.println("[backend stand-in] SMS code for " + mobile + ": " + code);
                return ok(null);
            }
            case "member/register": {
                String mobile = first(c, "mobile");
                if (userBy("mobile", mobile) != null) return fail("403", "该手机号已注册");
                if (!first(c, "smsCode").equals(smsCodes.get(mobile))) return fail("403", "验证码错误");
                JsonObject u = data.getAsJsonArray("users").get(0).getAsJsonObject().deepCopy();
                int id = 10001;
                for (JsonElement e : data.getAsJsonArray("users")) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt() + 1);
                u.addProperty("id", id);
                u.addProperty("memberID", String.valueOf(id * 1000 + id % 1000));
                u.addProperty("mobile", mobile);
                u.addProperty("password", first(c, "password"));
                u.addProperty("coins", data.get("newUserCoins").getAsInt());
                u.addProperty("name", "玩家" + id);
                u.addProperty("iconRealPath", "");
                u.addProperty("catchNumber", 0);
                u.addProperty("rReward", String.valueOf(data.get("newUserCoins").getAsInt()));
                u.addProperty("inviteFlgWeb", false);
                u.getAsJsonObject("account").addProperty("superTicket", "0");
                u.getAsJsonObject("account").addProperty("coinFirstCharge", true);
                u.remove("invitedBy");
                data.getAsJsonArray("users").add(u);
                smsCodes.remove(mobile);
                return ok(null);
            }
            case "member/login": {
                JsonObject u = userBy("mobile", first(c, "mobile"));
                if (u == null || !u.get("password").getAsString().equals(first(c, "password"))) return fail("403", "手机号或密码错误");
                JsonObject o = ok(u);
                o.addProperty("token", "tk" + u.get("id").getAsInt());
                return o;
            }
            case "member/info/updateMember":
                for (String k : new String[]{"name", "gender", "birthday"})
                    if (c.param(k) != null) user.addProperty(k, c.param(k));
                return ok(null);
            case "member/info/uploadPortrait": {
                String url = "/avatar/" + user.get("id").getAsInt() + "-" + System.nanoTime() + ".jpg";
                avatars.put(url, files.get("file"));
                user.addProperty("iconRealPath", BASE + url);
                JsonObject o = ok(null);
                o.addProperty("fileUrl", BASE + url);
                return o;
            }
            case "member/info/linkMobile": {
                String mobile = first(c, "mobile");
                if (!String.valueOf(c.param("code")).equals(smsCodes.get(mobile))) return fail("401", "验证码错误");
                user.addProperty("mobile", mobile);
                smsCodes.remove(mobile);
                return ok(null);
            }
            case "aboutUs/getAboutUs": {
                JsonObject r = new JsonObject();
                r.add("value", data.getAsJsonObject("about").get(first(c, "code")));
                return ok(r);
            }
            case "aboutUs/getVersion":
                return ok(data.get("version"));
            case "addr/findAddr":
                return ok(mine("addresses", user));
            case "addr/insertAddr":
            case "addr/updateAddr": {
                JsonObject a = op.endsWith("insertAddr") ? new JsonObject() : find("addresses", "id", first(c, "id"));
                if (op.endsWith("insertAddr")) {
                    a.addProperty("id", nextId("addresses", null, "id"));
                    a.addProperty("memberId", user.get("id").getAsInt());
                    a.addProperty("defaultFlg", mine("addresses", user).size() == 0);
                    data.getAsJsonArray("addresses").add(a);
                }
                for (String k : new String[]{"receiverName", "receiverPhone", "province", "city", "county", "street"})
                    a.addProperty(k, c.param(k));
                return ok(null);
            }
            case "addr/deleteAddr":
                data.getAsJsonArray("addresses").remove(find("addresses", "id", first(c, "id")));
                return ok(null);
            case "addr/setDafultAddr":
                for (JsonElement e : mine("addresses", user))
                    e.getAsJsonObject().addProperty("defaultFlg", e.getAsJsonObject().get("id").getAsString().equals(first(c, "id")));
                return ok(null);
            case "charge/chargeHistory":
                return ok(mine("chargeHistory", user));
            case "charge/whoInvite": {
                JsonObject r = new JsonObject();
                r.add("invite", user.get("invitedBy"));
                return ok(r);
            }
            case "charge/invite": {
                String code = String.valueOf(c.param("inviteCode"));
                JsonObject inviter = userBy("memberID", code);
                if (user.get("inviteFlgWeb").getAsBoolean()) return message(fail("400", ""), "您已填写过邀请码");
                if (inviter == null || inviter == user) return message(fail("400", ""), "邀请码无效");
                user.addProperty("inviteFlgWeb", true);
                user.addProperty("invitedBy", code);
                addCoins(user, data.get("inviteReward").getAsInt());
                return message(ok(null), "填写成功");
            }
            case "charge/howInvite": {
                int n = 0;
                for (JsonElement e : data.getAsJsonArray("users"))
                    if (e.getAsJsonObject().has("invitedBy") && e.getAsJsonObject().get("invitedBy").getAsString().equals(user.get("memberID").getAsString())) n++;
                JsonObject r = new JsonObject();
                r.addProperty("inviteNumber", String.valueOf(n));
                return ok(r);
            }
            case "charge/redeemCoins": {
                int sum = 0;
                for (JsonObject o : orders(c, user)) {
                    o.addProperty("status", "已兑换");
                    sum += o.get("dollRedeemCoins").getAsInt();
                }
                addCoins(user, sum);
                return ok(new com.google.gson.JsonPrimitive(sum));
            }
            case "doll/order/deliver":
                for (JsonObject o : orders(c, user)) o.addProperty("status", "申请发货");
                return ok(null);
            case "doll/getDollHistory":
                return ok(mine("history", user));
            case "doll/order/getList": {
                JsonArray a = new JsonArray();
                for (JsonElement e : mine("orders", user))
                    if (c.param("orderStatus") == null || c.param("orderStatus").equals(e.getAsJsonObject().getAsJsonObject("dollOrder").get("status").getAsString())) a.add(e);
                return ok(a);
            }
            case "catch/catchDetail":
            case "catch/catchDetailByGameNum": {
                JsonObject h = op.endsWith("GameNum") ? find("history", "gameNum", first(c, "gameNum")) : find("history", "historyId", first(c, "historyId"));
                return h == null ? fail("400", "记录不存在") : ok(h);
            }
            case "catch/uploadVideo": {
                JsonObject h = find("history", "gameNum", first(c, "gameNum"));
                if (h == null) return fail("400", "记录不存在");
                h.addProperty("videoUrl", first(c, "videoUrl"));
                return ok(null);
            }
            case "complain/problems":
                return ok(data.get("appealProblems"));
            case "complain/commitProblem": {
                JsonObject h = find("history", "gameNum", first(c, "gameNum"));
                if (h == null) return fail("400", "记录不存在");
                h.addProperty("checkState", "待审核");
                h.addProperty("complaintReason", c.param("complaintReason"));
                return ok(null);
            }
            case "dollRepairs/repairsProblem":
                return ok(data.get("repairProblems"));
            case "dollRepairs/giveAlarm":
            case "dollRoom/exitDoll":
            case "game/end":
            case "member/logoff":
                return ok(null);
            default:
                return fail("404", "no such path: " + p);
        }
    }

    private static JsonObject endRound(Call c, JsonObject user) {
        JsonObject room = find("rooms", "id", first(c, "dollId"));
        boolean won = "1".equals(c.param("gotDoll"));
        int historyId = nextId("history", null, "historyId");
        String gameNum = "G" + historyId, now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JsonObject h = new JsonObject();
        h.addProperty("memberId", user.get("id").getAsInt());
        h.addProperty("historyId", String.valueOf(historyId));
        h.addProperty("dollId", room.get("id").getAsString());
        h.addProperty("gameNum", gameNum);
        h.addProperty("name", room.get("name").getAsString());
        h.addProperty("tbimgRealPath", room.get("tbimgRealPath").getAsString());
        h.addProperty("catchDate", now);
        h.addProperty("expenseCoin", room.get("price").getAsString());
        h.addProperty("catchStatus", won ? "抓取成功" : "抓取失败");
        h.addProperty("checkState", "未申诉");
        h.addProperty("videoUrl", "");
        h.addProperty("stsTokenUrl", BASE + "/sts");
        data.getAsJsonArray("history").add(h);
        if (won) {
            JsonObject order = new JsonObject(), doll = new JsonObject(), dollOrder = new JsonObject();
            doll.addProperty("name", room.get("name").getAsString());
            doll.addProperty("tbimgRealPath", room.get("tbimgRealPath").getAsString());
            dollOrder.addProperty("id", nextId("orders", "dollOrder", "id"));
            dollOrder.addProperty("status", "寄存中");
            dollOrder.addProperty("deliverMethod", "");
            dollOrder.addProperty("deliverNumber", "");
            dollOrder.addProperty("stockValidDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 30L * 86400000)));
            dollOrder.addProperty("dollRedeemCoins", room.get("price").getAsInt() * 3);
            order.addProperty("memberId", user.get("id").getAsInt());
            order.add("doll", doll);
            order.add("dollOrder", dollOrder);
            data.getAsJsonArray("orders").add(order);
            user.addProperty("catchNumber", user.get("catchNumber").getAsInt() + 1);
        }
        JsonObject r = new JsonObject();
        r.addProperty("gameNum", gameNum);
        r.addProperty("stsTokenUrl", BASE + "/sts");
        if ("3".equals(room.get("machineType").getAsString())) {
            r.addProperty("shareUrl", BASE + "/img/share.png");
            r.addProperty("divinationUrl", BASE + "/img/divination.png");
        }
        return ok(r);
    }

    // ---- state helpers ----

    private static JsonObject userByToken(String token) {
        return token.startsWith("tk") ? userBy("id", token.substring(2)) : null;
    }

    private static JsonObject userById(String id) {
        return id == null ? null : userBy("id", id);
    }

    private static JsonObject userBy(String key, String value) {
        return find("users", key, value);
    }

    private static JsonObject find(String list, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(list))
            if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        return null;
    }

    private static JsonArray mine(String list, JsonObject user) {
        JsonArray a = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(list))
            if (user != null && e.getAsJsonObject().get("memberId").getAsInt() == user.get("id").getAsInt()) a.add(e);
        return a;
    }

    /** The user's orders named by the repeated orderIds parameter. */
    private static List<JsonObject> orders(Call c, JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        List<String> ids = c.params.getOrDefault("orderIds", Collections.<String>emptyList());
        for (JsonElement e : mine("orders", user)) {
            JsonObject o = e.getAsJsonObject().getAsJsonObject("dollOrder");
            if (ids.contains(o.get("id").getAsString())) list.add(o);
        }
        return list;
    }

    private static int nextId(String list, String inner, String key) {
        int max = 0;
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonObject o = inner == null ? e.getAsJsonObject() : e.getAsJsonObject().getAsJsonObject(inner);
            max = Math.max(max, o.get(key).getAsInt());
        }
        return max + 1;
    }

    private static void addCoins(JsonObject user, int n) {
        user.addProperty("coins", user.get("coins").getAsInt() + n);
    }

    private static JsonObject coins(JsonObject user, String coinsKey, String ticketKey) {
        JsonObject r = new JsonObject();
        r.addProperty(coinsKey, user.get("coins").getAsInt());
        r.addProperty(ticketKey, user.getAsJsonObject("account").get("superTicket").getAsString());
        return r;
    }

    private static String first(Call c, String... names) {
        for (String n : names) if (c.param(n) != null && !c.param(n).isEmpty()) return c.param(n);
        return null;
    }

    // ---- envelope ----

    private static JsonObject ok(JsonElement resultData) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("statusCode", "200");
        o.addProperty("message", "");
        if (resultData != null) o.add("resultData", resultData);
        return o;
    }

    private static JsonObject fail(String statusCode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("statusCode", statusCode);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject message(JsonObject o, String message) {
        o.addProperty("message", message);
        return o;
    }

    // ---- HTTP plumbing ----

    private static void add(Map<String, List<String>> params, String k, String v) {
        params.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
    }

    private static void parseForm(String s, Map<String, List<String>> params) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            add(params, URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, List<String>> params, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!m.find()) continue;
            String content = part.substring(end + 4, part.length() - 2);
            if (head.contains("filename=")) {
                files.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                add(params, m.group(1), "<file>");
            } else {
                add(params, m.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
