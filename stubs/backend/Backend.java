// Stands in for the app's backend server (not served anywhere): the state it keeps and the answer of
// every /V2/ endpoint the app calls, in the JSON shape the calling code parses, computed from that state.
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Backend {
    static final int PAGE = 5; // page size of the endpoints that take no "num"
    static final String UNPAID = "4", PAID = "1";
    final String seed;
    final SecureRandom random = new SecureRandom();
    JSONObject st;

    Backend(String seed) throws JSONException {
        this.seed = seed;
        st = new JSONObject(seed);
    }

    /** A request as the handlers see it: query and form (urlencoded or multipart) fields together. */
    static final class Req {
        String path, base, remote;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();

        String p(String name) {
            List<String> v = params.get(name);
            return v == null ? null : v.get(0);
        }

        int num(String name, int fallback) {
            try {
                return Integer.parseInt(p(name));
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        /** Values of "name", "name[]" and "name[0]", "name[1]"... in order. */
        List<String> all(String name) {
            List<String> out = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                if (e.getKey().equals(name) || e.getKey().startsWith(name + "[")) out.addAll(e.getValue());
            }
            return out;
        }
    }

    // ------------------------------------------------------------------ state helpers

    List<JSONObject> list(String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = st.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    List<JSONObject> list(String key, Predicate<JSONObject> keep) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list(key)) if (keep.test(o)) out.add(o);
        return out;
    }

    JSONObject find(String key, String field, String value) {
        for (JSONObject o : list(key)) if (o.optString(field).equals(value)) return o;
        return null;
    }

    void add(String key, JSONObject o) {
        st.optJSONArray(key).put(o);
    }

    void remove(String key, JSONObject o) throws JSONException {
        JSONArray kept = new JSONArray();
        for (JSONObject x : list(key)) if (x != o) kept.put(x);
        st.put(key, kept);
    }

    String nextId(String key, String field) {
        int max = 0;
        for (JSONObject o : list(key)) max = Math.max(max, Integer.parseInt(o.optString(field, "0")));
        return String.valueOf(max + 1);
    }

    static JSONObject o(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return o;
    }

    static JSONObject answer(int code, String msg) throws JSONException {
        return o("code", code, "msg", msg);
    }

    static JSONArray strings(JSONArray a) {
        JSONArray out = new JSONArray();
        for (int i = 0; a != null && i < a.length(); i++) out.put(a.optString(i));
        return out;
    }

    static List<String> stringList(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    /** A path of the seed ("/img/x.png") as a full address on the host the app called. */
    static Object url(Req q, Object path) {
        if (path == null || path == JSONObject.NULL) return JSONObject.NULL;
        String s = path.toString();
        return s.startsWith("/") ? q.base + s : s;
    }

    static String money(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String time(long seconds, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }

    static <T> List<T> slice(List<T> items, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= items.size() ? new ArrayList<>() : items.subList(from, Math.min(items.size(), from + size));
    }

    static JSONObject pagination(int total, int page, int size) throws JSONException {
        return o("total", total, "current_page", page, "has_next_page", page * size < total);
    }

    JSONObject user(Req q) {
        return find("users", "user_id", String.valueOf(q.p("user_id")));
    }

    /** The user of a call that sends user_id and token; null when either does not match. */
    JSONObject tokenUser(Req q) {
        JSONObject u = user(q);
        return u != null && !u.optString("token").isEmpty() && u.optString("token").equals(q.p("token")) ? u : null;
    }

    JSONObject subject(String couId) {
        for (JSONObject c : list("courses")) {
            for (JSONObject s : listOf(c.optJSONArray("subjects"))) {
                if (s.optString("cou_id").equals(couId)) return s;
            }
        }
        return null;
    }

    JSONObject courseOf(String couId) {
        for (JSONObject c : list("courses")) {
            for (JSONObject s : listOf(c.optJSONArray("subjects"))) if (s.optString("cou_id").equals(couId)) return c;
        }
        return null;
    }

    static List<JSONObject> listOf(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    double price(JSONObject course, boolean max) {
        double v = max ? 0 : Double.MAX_VALUE;
        for (JSONObject s : listOf(course.optJSONArray("subjects"))) {
            v = max ? Math.max(v, s.optDouble("cou_money")) : Math.min(v, s.optDouble("cou_money"));
        }
        return v == Double.MAX_VALUE ? 0 : v;
    }

    /** Banks (txt_id) of the subjects in the user's completed orders. */
    Set<String> ownedBanks(String userId) {
        Set<String> out = new HashSet<>();
        for (JSONObject or : list("orders", x -> x.optString("user_id").equals(userId) && x.optString("or_state").equals(PAID))) {
            for (String couId : stringList(or.optJSONArray("items"))) {
                JSONObject s = subject(couId);
                if (s != null) out.add(s.optString("txt_id"));
            }
        }
        return out;
    }

    JSONObject paperOf(String qId) {
        for (JSONObject p : list("papers")) if (stringList(p.optJSONArray("questions")).contains(qId)) return p;
        return null;
    }

    List<JSONObject> attempts(String userId, String subId) {
        List<JSONObject> out = list("attempts", a -> a.optString("user_id").equals(userId) && a.optString("sub_id").equals(subId));
        out.sort(Comparator.comparingInt(a -> a.optInt("aid")));
        return out;
    }

    /** The attempt a paper opens on: the last one while it is not handed in, else a new one. */
    int currentAid(String userId, String subId) {
        List<JSONObject> a = attempts(userId, subId);
        if (a.isEmpty()) return 1;
        JSONObject last = a.get(a.size() - 1);
        return last.optBoolean("submitted") ? last.optInt("aid") + 1 : last.optInt("aid");
    }

    JSONObject attempt(String userId, String subId, int aid) {
        for (JSONObject a : attempts(userId, subId)) if (a.optInt("aid") == aid) return a;
        return null;
    }

    // ------------------------------------------------------------------ dispatch

    JSONObject api(Req q) throws Exception {
        switch (q.path.substring("/V2/".length())) {
            case "Index/index": return index(q);
            case "Index/moreClass": return moreClass();
            case "Index/getClass": return getClass(q);
            case "Article/articleList": return articleList(q);
            case "Product/detail": return productDetail(q);
            case "UcWy/login": return login(q);
            case "UcWy/send": return send(q);
            case "UcWy/verify": return verify(q);
            case "UcWy/saveInfo": return saveInfo(q);
            case "UcWy/logout": return logout(q);
            case "Video/videoList": return videoList(q);
            case "Video/videoNexts": return videoNexts(q);
            case "Video/videoNextss": return videoNextss(q);
            case "Test/testBank": return testBank(q);
            case "Test/testIndex": return testIndex(q);
            case "Test/testList": return testList(q, false);
            case "Test/testListSecret": return testList(q, true);
            case "Test/doAnswer":
            case "Test/doAnswerSecretParsing": return doAnswer(q);
            case "Test/answerSheet":
            case "Test/answerSheetSecret": return answerSheet(q);
            case "Test/inAnswerOne":
            case "Test/inAnswerOneSecret": return inAnswer(q, true);
            case "Test/inAnswerMore":
            case "Test/inAnswerMoreSecret": return inAnswer(q, false);
            case "Test/submitTest":
            case "Test/submitTests": return submitTest(q);
            case "Test/collection":
            case "Test/collectionSecret": return collection(q);
            case "Test/collectionList": return questionList(q, "favourites");
            case "Test/wrongTest": return questionList(q, "wrongs");
            case "Test/learningRecord": return learningRecord(q);
            case "Cart/add": return cartAdd(q);
            case "Cart/cart_total": return cartTotal(q);
            case "Cart/cart_list": return cartList(q);
            case "Cart/del": return cartDel(q);
            case "Order/pay": return orderPay(q);
            case "Order/store": return orderStore(q);
            case "Order/done": return orderDone(q);
            case "Order/result": return orderResult(q);
            case "User/address": return address(q);
            case "User/integral": return integral(q);
            case "User/order": return orders(q);
            case "User/promote": return promote(q);
            case "User/commission": return commission(q);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ home, catalogue, news

    JSONObject courseItem(Req q, JSONObject c) throws JSONException {
        return o("kc_id", c.optString("kc_id"), "kc_sortid", c.optString("kc_sortid"), "kc_name", c.optString("kc_name"),
                "kc_image", url(q, c.optString("kc_image")), "kc_money", money(price(c, false)),
                "kc_kdtotal", c.optString("kc_kdtotal"));
    }

    JSONObject index(Req q) throws JSONException {
        JSONArray banner = new JSONArray(), navigate = new JSONArray(), video = new JSONArray(), news = new JSONArray();
        for (JSONObject b : list("banners")) {
            banner.put(o("id", b.optString("id"), "image", url(q, b.optString("image")), "url", url(q, b.optString("url"))));
        }
        for (JSONObject c : list("categories")) {
            navigate.put(o("kc_id", c.optString("id"), "kc_p_logo", url(q, c.optString("logo")), "kc_englishi", c.optString("englishi")));
        }
        for (JSONObject c : list("courses")) video.put(courseItem(q, c));
        for (JSONObject a : list("articles")) {
            news.put(o("txt_id", a.optString("id"), "title", a.optString("title"), "article_url", url(q, "/article/" + a.optString("id") + ".html"),
                    "image", url(q, a.optString("image")), "time", a.optString("time")));
        }
        return answer(200, "请求成功").put("data", o("banner", banner, "navigate", navigate, "video", video, "news", news));
    }

    JSONObject moreClass() throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject c : list("categories")) data.put(o("id", c.optString("id"), "englishi", c.optString("englishi")));
        return answer(200, "请求成功").put("data", data);
    }

    JSONObject getClass(Req q) throws JSONException {
        List<JSONObject> courses = list("courses", c -> c.optString("kc_sortid").equals(q.p("sort_id")));
        int page = q.num("p", 1);
        JSONArray classes = new JSONArray();
        for (JSONObject c : slice(courses, page, PAGE)) classes.put(courseItem(q, c));
        return answer(200, "请求成功").put("data", o("classes", classes, "pagination", pagination(courses.size(), page, PAGE)));
    }

    JSONObject articleList(Req q) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject a : list("articles")) {
            data.put(o("article_id", a.optString("id"), "article_title", a.optString("title"), "article_time", a.optString("time"),
                    "article_url", url(q, "/article/" + a.optString("id") + ".html"), "article_img", url(q, a.optString("image"))));
        }
        return answer(200, "请求成功").put("data", data);
    }

    JSONObject productDetail(Req q) throws JSONException {
        JSONObject c = find("courses", "kc_id", String.valueOf(q.p("kc_id")));
        if (c == null) return answer(400, "课程不存在");
        JSONArray catalog = new JSONArray(), course = new JSONArray();
        for (JSONObject s : listOf(c.optJSONArray("subjects"))) {
            JSONObject bank = find("banks", "txt_id", s.optString("txt_id"));
            JSONArray chapters = new JSONArray();
            for (JSONObject p : list("papers", p -> p.optString("txt_id").equals(s.optString("txt_id")))) chapters.put(p.optString("sub_title"));
            catalog.put(o("txt_id", s.optString("txt_id"), "title", bank == null ? s.optString("abbreviation") : bank.optString("txt_title"), "sub_title", chapters));
            course.put(o("cou_id", s.optString("cou_id"), "abbreviation", s.optString("abbreviation"), "cou_money", s.optDouble("cou_money")));
        }
        double min = price(c, false), max = price(c, true);
        return answer(200, "请求成功").put("data", o("kc_id", c.optString("kc_id"), "kc_name", c.optString("kc_name"),
                "kc_image", url(q, c.optString("kc_image")), "kc_centen", url(q, "/course/" + c.optString("kc_id") + ".html"),
                "kc_sortid", c.optString("kc_sortid"), "price_range", "¥" + money(min) + (min == max ? "" : "-" + money(max)),
                "catalog", catalog, "course", course));
    }

    // ------------------------------------------------------------------ account

    JSONObject login(Req q) throws JSONException {
        JSONObject u = find("users", "phone", String.valueOf(q.p("mobile")));
        if (u == null) return answer(400, "该手机号未注册");
        if (!u.optString("pwd").equals(q.p("pwd"))) return answer(400, "密码错误");
        return answer(200, "登录成功").put("data", session(u, q.remote));
    }

    /** Gives the user a new token, as a login does; the answer is UcWy/login's data. */
    JSONObject session(JSONObject u, String ip) throws JSONException {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format(Locale.ROOT, "%02x", x));
        u.put("token", token.toString());
        u.put("m_time", time(now(), "yyyy-MM-dd HH:mm:ss"));
        u.put("ipaddress", ip);
        return o("user_id", u.optString("user_id"), "name", u.optString("name"), "phone", u.optString("phone"),
                "m_time", u.optString("m_time"), "ipaddress", ip, "token", token.toString(), "head_img", u.optString("head_img"));
    }

    JSONObject send(Req q) throws JSONException {
        String mobile = String.valueOf(q.p("mobile")), event = String.valueOf(q.p("event_type"));
        if (!mobile.matches("1\\d{10}")) return answer(400, "手机号格式不正确");
        JSONObject u = find("users", "phone", mobile);
        if (event.equals("register") && u != null) return answer(400, "该手机号已注册");
        if (!event.equals("register") && u == null) return answer(400, "该手机号未注册");
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        add("outbox", o("mobile", mobile, "code", code, "event_type", event, "time", now(), "used", false));
        System.out.println("[backend] SMS to " + mobile + ": " + code + " (" + event + ")");
        return answer(200, "验证码已发送");
    }

    /** Checks the last code sent to the mobile for the event, then changes the password or registers. */
    JSONObject verify(Req q) throws JSONException {
        String mobile = String.valueOf(q.p("mobile")), event = String.valueOf(q.p("event_type")), pwd = q.p("pwd");
        JSONObject sent = null;
        for (JSONObject s : list("outbox")) {
            if (s.optString("mobile").equals(mobile) && s.optString("event_type").equals(event)) sent = s;
        }
        if (sent == null || sent.optBoolean("used") || !sent.optString("code").equals(q.p("code"))) return answer(400, "验证码错误");
        if (pwd == null || pwd.isEmpty()) return answer(400, "请输入密码");
        JSONObject u = find("users", "phone", mobile);
        if (event.equals("register")) {
            if (u != null) return answer(400, "该手机号已注册");
            String id = nextId("users", "user_id");
            String pid = q.p("pid") != null && find("users", "user_id", q.p("pid")) != null ? q.p("pid") : "";
            add("users", o("user_id", id, "phone", mobile, "pwd", pwd, "name", "用户" + mobile.substring(7), "delivery", null,
                    "head_img", "/img/avatar" + id + ".png", "integral", 0, "pid", pid, "time", time(now(), "yyyy-MM-dd HH:mm:ss")));
        } else if (u == null) {
            return answer(400, "该手机号未注册");
        } else {
            u.put("pwd", pwd);
        }
        sent.put("used", true);
        return answer(200, event.equals("register") ? "注册成功" : "密码修改成功");
    }

    /** GET: the user's info; POST (multipart): nickname, delivery and avatar changes. */
    JSONObject saveInfo(Req q) throws JSONException {
        JSONObject u = tokenUser(q);
        if (u == null) return answer(401, "登录已失效，请重新登录");
        if (q.p("nickname") != null) u.put("name", q.p("nickname"));
        if (q.p("delivery") != null) u.put("delivery", q.p("delivery"));
        byte[] avatar = q.files.get("avatar");
        if (avatar != null) {
            String name = "/uploads/avatar" + u.optString("user_id") + "_" + now() + "_" + random.nextInt(1000) + ".jpg";
            Main.UPLOADS.put(name, avatar);
            st.optJSONObject("uploads").put(name, avatar.length);
            u.put("head_img", name);
        }
        boolean changed = q.p("nickname") != null || q.p("delivery") != null || avatar != null;
        return answer(200, changed ? "保存成功" : "请求成功").put("data", o("user_id", u.optString("user_id"), "phone", u.optString("phone"),
                "head_img", u.optString("head_img"), "name", u.optString("name"), "delivery", u.opt("delivery")));
    }

    JSONObject logout(Req q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return answer(400, "用户不存在");
        u.remove("token");
        return answer(200, "退出成功");
    }

    // ------------------------------------------------------------------ videos

    List<JSONObject> lessons(JSONObject sort) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject sub : listOf(sort.optJSONArray("subs"))) out.addAll(listOf(sub.optJSONArray("lessons")));
        return out;
    }

    boolean watched(String userId, String subId) {
        return !list("watched", w -> w.optString("user_id").equals(userId) && w.optString("sub_id").equals(subId)).isEmpty();
    }

    /** Marks a lesson watched (its video was fetched with the user's id and token). */
    void watch(Req q, String subId) throws JSONException {
        JSONObject u = tokenUser(q);
        if (u == null) return;
        for (JSONObject w : list("watched", w -> w.optString("user_id").equals(u.optString("user_id")) && w.optString("sub_id").equals(subId))) {
            remove("watched", w);
        }
        add("watched", o("user_id", u.optString("user_id"), "sub_id", subId, "time", now()));
    }

    JSONObject videoList(Req q) throws JSONException {
        JSONObject u = tokenUser(q);
        if (u == null) return answer(401, "登录已失效，请重新登录");
        String userId = u.optString("user_id");
        List<JSONObject> sorts = list("videos");
        JSONArray res = new JSONArray();
        for (JSONObject s : slice(sorts, q.num("p", 1), q.num("num", 10))) {
            int seen = 0;
            for (JSONObject l : lessons(s)) if (watched(userId, l.optString("sub_id"))) seen++;
            res.put(o("sort_id", s.optString("sort_id"), "sort_name", s.optString("sort_name"), "video_img", url(q, s.optString("video_img")),
                    "setnum", seen == 0 ? null : String.valueOf(seen), "v_count", String.valueOf(lessons(s).size()), "v_time", s.optString("v_time")));
        }
        JSONObject out = answer(200, "请求成功").put("count", sorts.size()).put("res", res);
        List<JSONObject> mine = list("watched", w -> w.optString("user_id").equals(userId));
        mine.sort(Comparator.comparingLong(w -> w.optLong("time")));
        if (!mine.isEmpty()) {
            String last = mine.get(mine.size() - 1).optString("sub_id");
            for (JSONObject s : sorts) {
                for (JSONObject sub : listOf(s.optJSONArray("subs"))) {
                    for (JSONObject l : listOf(sub.optJSONArray("lessons"))) {
                        if (l.optString("sub_id").equals(last)) {
                            out.put("record", o("k_id", last, "k_title", l.optString("sub_title"), "banner", url(q, sub.optString("v_img"))));
                        }
                    }
                }
            }
        }
        return out;
    }

    JSONObject videoNexts(Req q) throws JSONException {
        if (tokenUser(q) == null) return answer(401, "登录已失效，请重新登录");
        JSONObject sort = find("videos", "sort_id", String.valueOf(q.p("sort_id")));
        List<JSONObject> subs = sort == null ? new ArrayList<>() : listOf(sort.optJSONArray("subs"));
        JSONArray data = new JSONArray();
        for (JSONObject s : slice(subs, q.num("p", 1), q.num("num", 10))) {
            data.put(o("v_img", url(q, s.optString("v_img")), "sub_title", s.optString("sub_title"), "sort_id", s.optString("sort_id"), "time", s.optString("time")));
        }
        return answer(200, "请求成功").put("count", subs.size()).put("data", data);
    }

    JSONObject videoNextss(Req q) throws JSONException {
        JSONObject u = tokenUser(q);
        if (u == null) return answer(401, "登录已失效，请重新登录");
        JSONObject sub = null;
        String artId = "";
        for (JSONObject s : list("videos")) {
            for (JSONObject x : listOf(s.optJSONArray("subs"))) {
                if (x.optString("sort_id").equals(q.p("sort_id"))) {
                    sub = x;
                    artId = s.optString("sort_id");
                }
            }
        }
        List<JSONObject> lessons = sub == null ? new ArrayList<>() : listOf(sub.optJSONArray("lessons"));
        JSONArray data = new JSONArray();
        int page = q.num("p", 1), size = q.num("num", 10), order = (page - 1) * size;
        for (JSONObject l : slice(lessons, page, size)) {
            String id = l.optString("sub_id");
            data.put(o("sub_id", id, "sub_title", l.optString("sub_title"), "sub_img", url(q, sub.optString("v_img")),
                    "sub_cont", l.optString("sub_cont"), "art_id", artId, "sub_order", String.valueOf(++order),
                    "v_img", url(q, sub.optString("v_img")), "setnum", watched(u.optString("user_id"), id) ? "100%" : null,
                    "v_video", q.base + "/video/" + id + ".mp4?user_id=" + u.optString("user_id") + "&token=" + u.optString("token"),
                    "time", l.optString("time")));
        }
        return answer(200, "请求成功").put("count", lessons.size()).put("data", data);
    }

    // ------------------------------------------------------------------ question bank

    JSONObject testBank(Req q) throws JSONException {
        JSONObject u = tokenUser(q);
        if (u == null) return answer(401, "登录已失效，请重新登录");
        Set<String> owned = ownedBanks(u.optString("user_id"));
        JSONArray data = new JSONArray();
        for (JSONObject c : list("categories")) {
            JSONArray next = new JSONArray();
            for (JSONObject b : list("banks", b -> b.optString("sort_id").equals(c.optString("id")) && owned.contains(b.optString("txt_id")))) {
                next.put(o("txt_id", b.optString("txt_id"), "txt_title", b.optString("txt_title")));
            }
            if (next.length() > 0) data.put(o("sort_id", c.optString("id"), "sort_alias", c.optString("englishi"), "next", next));
        }
        if (data.length() == 0) return answer(404, "暂无题库，请先购买课程");
        return answer(200, "请求成功").put("data", data);
    }

    JSONObject testIndex(Req q) throws JSONException {
        JSONObject u = tokenUser(q);
        if (u == null) return answer(401, "登录已失效，请重新登录");
        int total = 0, right = 0, handedIn = 0;
        Set<String> secret = new HashSet<>(), test = new HashSet<>();
        for (JSONObject p : list("papers", p -> p.optString("txt_id").equals(q.p("txt_id")))) {
            for (JSONObject a : attempts(u.optString("user_id"), p.optString("sub_id"))) {
                if (a.optBoolean("submitted")) handedIn++;
                JSONObject answers = a.optJSONObject("answers");
                for (Iterator<String> it = answers.keys(); it.hasNext(); ) {
                    String qId = it.next();
                    total++;
                    if (answers.optJSONObject(qId).optBoolean("right")) right++;
                    (p.optBoolean("secret") ? secret : test).add(qId);
                }
            }
        }
        return answer(200, "请求成功").put("data", o("total", String.valueOf(total), "correct", percent(right, total),
                "testcount", String.valueOf(handedIn), "secret", String.valueOf(secret.size()), "test", String.valueOf(test.size())));
    }

    static String percent(int part, int whole) {
        return (whole == 0 ? 0 : Math.round(part * 100f / whole)) + "%";
    }

    JSONObject testList(Req q, boolean secret) throws JSONException {
        JSONObject u = tokenUser(q);
        if (u == null) return answer(401, "登录已失效，请重新登录");
        JSONArray data = new JSONArray();
        for (JSONObject p : list("papers", p -> p.optString("txt_id").equals(q.p("txt_id")) && p.optBoolean("secret") == secret)) {
            List<String> qs = stringList(p.optJSONArray("questions"));
            data.put(o("sub_id", p.optString("sub_id"), secret ? "title" : "sub_title", p.optString("sub_title"), "sub_cont", p.optString("sub_cont"),
                    "q_id", qs.isEmpty() ? "" : qs.get(0), "aid", String.valueOf(currentAid(u.optString("user_id"), p.optString("sub_id"))),
                    "form", secret ? "1" : "2"));
        }
        return answer(200, "请求成功").put("data", data);
    }

    /** The attempt a question is shown in: the aid asked for, else the last one that answered it. */
    int aidFor(Req q, String userId, JSONObject paper, String qId) {
        int aid = q.num("aid", 0);
        if (aid > 0) return aid;
        for (JSONObject a : attempts(userId, paper.optString("sub_id"))) {
            if (a.optJSONObject("answers").has(qId)) aid = a.optInt("aid");
        }
        return aid > 0 ? aid : currentAid(userId, paper.optString("sub_id"));
    }

    boolean collected(String key, String userId, String qId) {
        return !list(key, f -> f.optString("user_id").equals(userId) && f.optString("q_id").equals(qId)).isEmpty();
    }

    JSONObject doAnswer(Req q) throws JSONException {
        JSONObject u = tokenUser(q);
        if (u == null) return answer(401, "登录已失效，请重新登录");
        String qId = String.valueOf(q.p("q_id")), userId = u.optString("user_id");
        JSONObject question = find("questions", "id", qId), paper = paperOf(qId);
        if (question == null || paper == null) return answer(400, "题目不存在");
        List<String> qs = stringList(paper.optJSONArray("questions"));
        int at = qs.indexOf(qId);
        JSONObject a = attempt(userId, paper.optString("sub_id"), aidFor(q, userId, paper, qId));
        JSONObject given = a == null ? null : a.optJSONObject("answers").optJSONObject(qId);
        JSONObject res = o("q_id", qId, "id", qId, "title", question.optString("title"), "title_img", url(q, question.opt("title_img")),
                "pid", paper.optString("sub_id"), "choices", question.optString("choices"), "rightkey", strings(question.optJSONArray("rightkey")),
                "userAnswer", given == null ? new JSONArray() : strings(given.optJSONArray("answer")), "parsing", question.optString("parsing"),
                "time", given == null ? "" : String.valueOf(given.optLong("time")), "orders", String.valueOf(at + 1),
                "distinguish", question.optString("choices"), "pids", "", "content", "",
                "sub_title", paper.optString("sub_title"), "sub_id", paper.optString("sub_id"), "art_id", paper.optString("txt_id"),
                "testnum", at + 1, "userTrue", given == null ? "" : given.optBoolean("right") ? "1" : "0", "userState", given == null ? "0" : "1",
                "userCollection", collected("favourites", userId, qId) ? "1" : "0",
                "up_test", at > 0 ? qs.get(at - 1) : "", "down_test", at + 1 < qs.size() ? qs.get(at + 1) : "");
        JSONArray answers = question.optJSONArray("answers"), images = question.optJSONArray("imganswers");
        for (int i = 0; i < 5; i++) {
            res.put("answer" + (i + 1), answers != null && i < answers.length() ? answers.optString(i) : JSONObject.NULL);
            res.put("imganswer" + (i + 1), images != null && i < images.length() ? url(q, images.optString(i)) : JSONObject.NULL);
        }
        return answer(200, "请求成功").put("res", res);
    }

    JSONObject answerSheet(Req q) throws JSONException {
        JSONObject u = tokenUser(q);
        if (u == null) return answer(401, "登录已失效，请重新登录");
        String userId = u.optString("user_id");
        JSONObject paper = find("papers", "sub_id", String.valueOf(q.p("sub_id")));
        if (paper == null) paper = paperOf(String.valueOf(q.p("q_id")));
        if (paper == null) return answer(400, "试卷不存在");
        List<String> qs = stringList(paper.optJSONArray("questions"));
        JSONObject a = attempt(userId, paper.optString("sub_id"), aidFor(q, userId, paper, String.valueOf(q.p("q_id"))));
        JSONArray data = new JSONArray();
        for (String qId : qs) {
            JSONObject question = find("questions", "id", qId);
            JSONObject given = a == null ? null : a.optJSONObject("answers").optJSONObject(qId);
            data.put(o("q_id", qId, "sub_id", paper.optString("sub_id"), "rightkey", String.join(",", stringList(question.optJSONArray("rightkey"))),
                    "distinguish", question.optString("choices"), "choices", question.optString("choices"), "done", given == null ? "0" : "1",
                    "st_true", given == null ? "" : given.optBoolean("right") ? "1" : "0", "co_state", collected("favourites", userId, qId) ? "1" : "0",
                    "current", String.valueOf(qs.indexOf(String.valueOf(q.p("q_id"))) + 1), "count", String.valueOf(qs.size())));
        }
        return answer(200, "请求成功").put("data", data);
    }

    JSONObject inAnswer(Req q, boolean single) throws JSONException {
        JSONObject u = tokenUser(q);
        if (u == null) return answer(401, "登录已失效，请重新登录");
        String qId = String.valueOf(q.p("q_id")), userId = u.optString("user_id");
        JSONObject question = find("questions", "id", qId), paper = paperOf(qId);
        int aid = q.num("aid", 0);
        if (question == null || paper == null || aid <= 0) return answer(400, "参数错误");
        List<String> given = new ArrayList<>(Arrays.asList(String.valueOf(q.p("user_anwer")).split("/;/")));
        if (single) given = given.subList(0, 1);
        if (given.get(0).isEmpty()) return answer(400, "请选择答案");
        JSONObject a = attempt(userId, paper.optString("sub_id"), aid);
        if (a == null) {
            a = o("user_id", userId, "sub_id", paper.optString("sub_id"), "aid", aid, "submitted", false, "dotime", now(), "answers", new JSONObject());
            add("attempts", a);
        }
        if (a.optBoolean("submitted")) return answer(400, "本次练习已交卷");
        if (a.optJSONObject("answers").has(qId)) return answer(400, "本题已作答");
        List<String> right = stringList(question.optJSONArray("rightkey"));
        boolean ok = given.size() == right.size() && new HashSet<>(given).equals(new HashSet<>(right));
        a.optJSONObject("answers").put(qId, o("answer", new JSONArray(given), "right", ok, "time", now()));
        a.put("dotime", now());
        if (!ok && !collected("wrongs", userId, qId)) {
            add("wrongs", o("sct_id", nextId("wrongs", "sct_id"), "user_id", userId, "q_id", qId, "sub_id", paper.optString("sub_id"),
                    "form", paper.optBoolean("secret") ? "1" : "2", "aid", String.valueOf(aid), "time", now()));
        }
        return answer(200, ok ? "回答正确" : "回答错误");
    }

    JSONObject submitTest(Req q) throws JSONException {
        JSONObject u = tokenUser(q);
        if (u == null) return answer(401, "登录已失效，请重新登录");
        JSONObject paper = find("papers", "sub_id", String.valueOf(q.p("sub_id")));
        int aid = q.num("aid", 0);
        if (paper == null || aid <= 0) return answer(400, "参数错误");
        JSONObject a = attempt(u.optString("user_id"), paper.optString("sub_id"), aid);
        if (a == null) {
            a = o("user_id", u.optString("user_id"), "sub_id", paper.optString("sub_id"), "aid", aid, "answers", new JSONObject());
            add("attempts", a);
        }
        a.put("submitted", true).put("dotime", now());
        int right = 0, wrong = 0;
        JSONObject answers = a.optJSONObject("answers");
        for (Iterator<String> it = answers.keys(); it.hasNext(); ) {
            if (answers.optJSONObject(it.next()).optBoolean("right")) right++; else wrong++;
        }
        return answer(200, "交卷成功").put("data", o("trueTest", String.valueOf(right), "falseTest", String.valueOf(wrong),
                "allTest", percent(right, paper.optJSONArray("questions").length())));
    }

    /** Adds the question to the user's favourites, or takes it out when it is there. */
    JSONObject collection(Req q) throws JSONException {
        JSONObject u = tokenUser(q);
        if (u == null) return answer(401, "登录已失效，请重新登录");
        String qId = String.valueOf(q.p("q_id")), userId = u.optString("user_id");
        JSONObject paper = paperOf(qId);
        if (paper == null) return answer(400, "题目不存在");
        List<JSONObject> had = list("favourites", f -> f.optString("user_id").equals(userId) && f.optString("q_id").equals(qId));
        if (!had.isEmpty()) {
            remove("favourites", had.get(0));
            return answer(200, "已取消收藏");
        }
        add("favourites", o("sct_id", nextId("favourites", "sct_id"), "user_id", userId, "q_id", qId, "sub_id", paper.optString("sub_id"),
                "form", String.valueOf(q.p("form")), "aid", String.valueOf(aidFor(q, userId, paper, qId)), "time", now()));
        return answer(200, "收藏成功");
    }

    JSONObject questionList(Req q, String key) throws JSONException {
        JSONObject u = tokenUser(q);
        if (u == null) return answer(401, "登录已失效，请重新登录");
        List<JSONObject> items = list(key, f -> f.optString("user_id").equals(u.optString("user_id")));
        items.sort(Comparator.comparingLong((JSONObject f) -> f.optLong("time")).reversed());
        JSONArray data = new JSONArray();
        for (JSONObject f : slice(items, q.num("p", 1), q.num("num", 10))) {
            JSONObject question = find("questions", "id", f.optString("q_id")), paper = find("papers", "sub_id", f.optString("sub_id"));
            data.put(o("sct_id", f.optString("sct_id"), "user_id", f.optString("user_id"), "sct_from", paper.optBoolean("secret") ? "1" : "2",
                    "sub_cont", paper.optString("sub_title"), "q_id", f.optString("q_id"), "scs_from", f.optString("form"), "aid", f.optString("aid"),
                    "sub_title", question.optString("title"), "sub_id", f.optString("sub_id")));
        }
        return answer(200, "请求成功").put("count", items.size()).put("data", data);
    }

    JSONObject learningRecord(Req q) throws JSONException {
        JSONObject u = tokenUser(q);
        if (u == null) return answer(401, "登录已失效，请重新登录");
        List<JSONObject> items = list("attempts", a -> a.optString("user_id").equals(u.optString("user_id")));
        items.sort(Comparator.comparingLong((JSONObject a) -> a.optLong("dotime")).reversed());
        JSONArray data = new JSONArray();
        for (JSONObject a : slice(items, q.num("p", 1), q.num("num", 10))) {
            JSONObject paper = find("papers", "sub_id", a.optString("sub_id"));
            List<String> qs = stringList(paper.optJSONArray("questions"));
            int right = 0, wrong = 0;
            JSONObject answers = a.optJSONObject("answers");
            for (Iterator<String> it = answers.keys(); it.hasNext(); ) {
                if (answers.optJSONObject(it.next()).optBoolean("right")) right++; else wrong++;
            }
            data.put(o("user_id", a.optString("user_id"), "sub_id", a.optString("sub_id"), "dotime", String.valueOf(a.optLong("dotime")),
                    "aid", String.valueOf(a.optInt("aid")), "subs_from", paper.optBoolean("secret") ? "1" : "2", "sub_title", paper.optString("sub_title"),
                    "title", paper.optString("sub_cont"), "q_id", qs.isEmpty() ? "" : qs.get(0), "count", String.valueOf(qs.size()),
                    "testtrue", String.valueOf(right), "testfalse", String.valueOf(wrong), "notdo", String.valueOf(qs.size() - right - wrong)));
        }
        return answer(200, "请求成功").put("count", items.size()).put("data", data);
    }

    // ------------------------------------------------------------------ cart and orders

    List<JSONObject> cart(String userId) {
        return list("carts", c -> c.optString("user_id").equals(userId));
    }

    JSONObject cartAdd(Req q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return answer(1, "请先登录");
        List<String> ids = q.all("cou_id");
        if (ids.isEmpty()) return answer(1, "请选择科目");
        for (String id : ids) if (subject(id) == null) return answer(1, "科目不存在");
        for (String id : ids) {
            if (cart(u.optString("user_id")).stream().noneMatch(c -> c.optString("cou_id").equals(id))) {
                add("carts", o("sh_id", nextId("carts", "sh_id"), "user_id", u.optString("user_id"), "cou_id", id));
            }
        }
        return answer(0, "加入购物车成功").put("data", o("total", cart(u.optString("user_id")).size()));
    }

    JSONObject cartTotal(Req q) throws JSONException {
        return answer(200, "请求成功").put("data", o("total", cart(String.valueOf(q.p("user_id"))).size()));
    }

    JSONObject cartList(Req q) throws JSONException {
        if (user(q) == null) return answer(400, "请先登录");
        List<JSONObject> items = cart(q.p("user_id"));
        int page = q.num("p", 1);
        JSONArray list = new JSONArray();
        for (JSONObject c : slice(items, page, PAGE)) {
            JSONObject s = subject(c.optString("cou_id")), course = courseOf(c.optString("cou_id"));
            list.put(o("sh_id", c.optString("sh_id"), "cou_id", c.optString("cou_id"), "sh_total", s.optDouble("cou_money"), "is_selected", "0",
                    "title", course.optString("kc_name") + " " + s.optString("abbreviation"), "image", url(q, course.optString("kc_image"))));
        }
        return answer(200, "请求成功").put("data", o("cart_list", list, "pagination", pagination(items.size(), page, PAGE)));
    }

    JSONObject cartDel(Req q) throws JSONException {
        JSONObject c = find("carts", "sh_id", String.valueOf(q.p("sh_id")));
        if (c == null) return answer(1, "购物车中没有这门课程");
        remove("carts", c);
        return answer(0, "删除成功");
    }

    /** Checks the chosen subjects and prices them (the order confirmation's list). */
    JSONObject orderPay(Req q) throws JSONException {
        List<String> ids = q.all("cou_id");
        if (ids.isEmpty()) return answer(400, "请选择科目");
        JSONArray data = new JSONArray();
        for (String id : ids) {
            JSONObject s = subject(id), course = courseOf(id);
            if (s == null) return answer(400, "科目不存在");
            data.put(o("cou_id", id, "txt_id", s.optString("txt_id"), "abbreviation", s.optString("abbreviation"), "num", "1",
                    "title", course.optString("kc_name"), "cou_money", s.optDouble("cou_money"), "image_slt", url(q, course.optString("kc_image"))));
        }
        return answer(200, "请求成功").put("data", data);
    }

    double deduction(JSONObject u, double total) {
        return Math.min(total, u.optDouble("integral", 0) / 100);
    }

    JSONObject orderStore(Req q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return answer(1, "请先登录");
        List<String> ids = q.all("cou_id");
        if (ids.isEmpty()) return answer(1, "请选择科目");
        double total = 0;
        for (String id : ids) {
            if (subject(id) == null) return answer(1, "科目不存在");
            total += subject(id).optDouble("cou_money");
        }
        String id = nextId("orders", "or_id");
        String number = time(now(), "yyyyMMdd") + String.format(Locale.ROOT, "%04d", Integer.parseInt(id));
        add("orders", o("or_id", id, "or_number", number, "user_id", u.optString("user_id"), "items", new JSONArray(ids), "or_total", total,
                "or_jiftotal", 0, "or_sftotal", total, "or_state", UNPAID, "or_time", time(now(), "yyyy-MM-dd HH:mm:ss")));
        for (JSONObject c : cart(u.optString("user_id"))) if (ids.contains(c.optString("cou_id"))) remove("carts", c);
        JSONArray payTypes = new JSONArray().put(o("id", "1", "title", "支付宝")).put(o("id", "2", "title", "微信支付"));
        return answer(0, "下单成功").put("data", o("order_id", id, "or_number", number, "or_total", money(total),
                "or_jiftotal", money(deduction(u, total)), "use_dk", deduction(u, total) > 0 ? "1" : "0", "pay_type", payTypes));
    }

    /** Answers what the payment SDKs are handed; an order that points (or nothing) pay is paid here. */
    JSONObject orderDone(Req q) throws Exception {
        JSONObject u = user(q), or = find("orders", "or_id", String.valueOf(q.p("or_id")));
        if (u == null) return answer(1, "请先登录");
        if (or == null || !or.optString("user_id").equals(u.optString("user_id"))) return answer(1, "订单不存在");
        if (!or.optString("or_state").equals(UNPAID)) return answer(1, "订单已支付");
        String payType = String.valueOf(q.p("pay_type"));
        if (!payType.equals("1") && !payType.equals("2")) return answer(1, "请选择支付方式");
        double total = or.optDouble("or_total"), dk = "1".equals(q.p("use_dk")) ? deduction(u, total) : 0;
        double due = Math.round((total - dk) * 100) / 100.0;
        if (due <= 0) {
            or.put("or_jiftotal", dk).put("or_sftotal", due);
            u.put("integral", u.optDouble("integral", 0) - Math.round(dk * 100));
            or.put("or_state", PAID);
            paid(or);
            return answer(0, dk > 0 ? "积分支付成功" : "支付成功").put("data", o("pay_info", payType.equals("1") ? "" : null));
        }
        if (payType.equals("1")) {
            String biz = o("out_trade_no", or.optString("or_number"), "total_amount", String.format(Locale.ROOT, "%.2f", due), "subject", "课程订单" + or.optString("or_number"),
                    "product_code", "QUICK_MSECURITY_PAY").toString();
            String info = "app_id=2021000000000000&biz_content=" + java.net.URLEncoder.encode(biz, "UTF-8")
                    + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                    + java.net.URLEncoder.encode(time(now(), "yyyy-MM-dd HH:mm:ss"), "UTF-8") + "&version=1.0";
            // In Alipay, sign_type RSA2 means a SHA256withRSA signature made with the merchant's
            // private key; this stub puts a plain Base64 SHA-256 digest of the string there
            // instead.
            return answer(0, "请求成功").put("data", o("pay_info", info + "&sign=" + java.net.URLEncoder.encode(
                    java.util.Base64.getEncoder().encodeToString(digest("SHA-256", info)), "UTF-8")));
        }
        String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        JSONObject wx = o("appid", "wx0000000000000000", "partnerid", "1900000000", "prepayid", "wx" + time(now(), "yyyyMMddHHmmss") + or.optString("or_number"),
                "package", "Sign=WXPay", "noncestr", nonce, "timestamp", String.valueOf(now()));
        StringBuilder signed = new StringBuilder();
        for (String k : new String[] {"appid", "noncestr", "package", "partnerid", "prepayid", "timestamp"}) signed.append(k).append('=').append(wx.optString(k)).append('&');
        StringBuilder sign = new StringBuilder();
        for (byte b : digest("MD5", signed + "key=0")) sign.append(String.format(Locale.ROOT, "%02X", b));
        return answer(0, "请求成功").put("data", o("pay_info", wx.put("sign", sign.toString())));
    }

    static byte[] digest(String algorithm, String text) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A paid order: the inviter of its buyer earns a commission. */
    void paid(JSONObject or) throws JSONException {
        JSONObject buyer = find("users", "user_id", or.optString("user_id"));
        double amount = Math.round(or.optDouble("or_total") * st.optDouble("rate") * 100) / 100.0;
        if (buyer.optString("pid").isEmpty() || amount <= 0) return;
        add("commissions", o("user_id", buyer.optString("pid"), "tg_flows", "1", "tg_centent", "推广用户" + buyer.optString("name") + "购买课程",
                "tg_payment", amount, "tg_time", time(now(), "yyyy-MM-dd HH:mm:ss")));
    }

    JSONObject orderResult(Req q) throws JSONException {
        JSONObject or = find("orders", "or_id", String.valueOf(q.p("or_id")));
        if (or == null) return answer(10404, "订单不存在");
        String state = or.optString("or_state");
        return answer(0, "请求成功").put("data", o("or_id", or.optString("or_id"), "or_number", or.optString("or_number"), "or_state", state,
                "or_time", or.optString("or_time"), "pay_result", state.equals(UNPAID) ? "订单未支付" : "支付成功"));
    }

    JSONObject orders(Req q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return answer(400, "请先登录");
        String filter = String.valueOf(q.p("or_state"));
        List<JSONObject> items = list("orders", x -> x.optString("user_id").equals(u.optString("user_id"))
                && (filter.equals("1") ? x.optString("or_state").equals(PAID) : !filter.equals("2") || !x.optString("or_state").equals(PAID)));
        items.sort(Comparator.comparingInt((JSONObject x) -> Integer.parseInt(x.optString("or_id"))).reversed());
        int page = q.num("p", 1);
        JSONArray orders = new JSONArray();
        for (JSONObject or : slice(items, page, PAGE)) {
            List<String> ids = stringList(or.optJSONArray("items"));
            JSONArray itemList = new JSONArray();
            for (String id : ids) {
                JSONObject s = subject(id), course = courseOf(id);
                itemList.put(o("txt_id", s.optString("txt_id"), "kc_name", course.optString("kc_name") + " " + s.optString("abbreviation"),
                        "kc_image", url(q, course.optString("kc_image")), "tip", s.optString("abbreviation"), "cou_money", money(s.optDouble("cou_money"))));
            }
            JSONObject first = subject(ids.get(0)), firstCourse = courseOf(ids.get(0));
            String state = or.optString("or_state");
            orders.put(o("or_id", or.optString("or_id"), "or_number", or.optString("or_number"), "or_total", or.optDouble("or_total"),
                    "or_sftotal", money(or.optDouble("or_sftotal")), "or_jiftotal", money(or.optDouble("or_jiftotal")), "or_state", state,
                    "or_time", or.optString("or_time"), "or_kc_id", firstCourse.optString("kc_id"), "or_txt_id", first.optString("txt_id"),
                    "status_desc", state.equals(PAID) ? "已完成" : state.equals(UNPAID) ? "待付款" : state.equals("2") ? "已退款" : "处理中",
                    "abbreviation", first.optString("abbreviation"), "image_slt", url(q, firstCourse.optString("kc_image")), "item_list", itemList));
        }
        return answer(200, "请求成功").put("data", o("orders", orders, "pagination", pagination(items.size(), page, PAGE)));
    }

    // ------------------------------------------------------------------ user: address, points, promotion

    JSONObject address(Req q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return answer(1, "请先登录");
        if (q.p("name_zhens") != null || q.p("phone") != null || q.p("delivery") != null) {
            if (q.p("name_zhens") == null || q.p("name_zhens").isEmpty() || q.p("phone") == null || q.p("phone").isEmpty()
                    || q.p("delivery") == null || q.p("delivery").isEmpty()) {
                return answer(1, "请填写完整的收货信息");
            }
            u.put("name_zhens", q.p("name_zhens")).put("address_phone", q.p("phone")).put("delivery", q.p("delivery"));
            return answer(0, "保存成功").put("data", addressOf(u));
        }
        return answer(0, "请求成功").put("data", u.has("name_zhens") ? addressOf(u) : JSONObject.NULL);
    }

    static JSONObject addressOf(JSONObject u) throws JSONException {
        return o("name_zhens", u.optString("name_zhens"), "phone", u.optString("address_phone"), "delivery", u.opt("delivery"));
    }

    JSONObject integral(Req q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return answer(1, "请先登录");
        return answer(0, "请求成功").put("data", o("integral", money(u.optDouble("integral", 0))));
    }

    JSONObject promote(Req q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return answer(400, "请先登录");
        List<JSONObject> users = list("users", x -> x.optString("pid").equals(u.optString("user_id")));
        int page = q.num("p", 1);
        JSONArray data = new JSONArray();
        for (JSONObject x : slice(users, page, PAGE)) {
            int classes = 0;
            for (JSONObject or : list("orders", or -> or.optString("user_id").equals(x.optString("user_id")) && or.optString("or_state").equals(PAID))) {
                classes += or.optJSONArray("items").length();
            }
            String phone = x.optString("phone");
            data.put(o("id", x.optString("user_id"), "name_zhens", x.has("name_zhens") ? x.optString("name_zhens") : x.optString("name"),
                    "phone", phone.substring(0, 3) + "****" + phone.substring(7), "time", x.optString("time").split(" ")[0],
                    "total_class", String.valueOf(classes)));
        }
        return answer(200, "请求成功").put("data", o("users", data, "pagination", pagination(users.size(), page, PAGE)));
    }

    JSONObject commission(Req q) throws JSONException {
        JSONObject u = user(q);
        if (u == null) return answer(400, "请先登录");
        String flows = q.p("tg_flows") == null ? "0" : q.p("tg_flows");
        List<JSONObject> mine = list("commissions", c -> c.optString("user_id").equals(u.optString("user_id")));
        double income = 0;
        for (JSONObject c : mine) if (c.optString("tg_flows").equals("1")) income += c.optDouble("tg_payment");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject c : mine) if (flows.equals("0") || c.optString("tg_flows").equals(flows)) items.add(0, c);
        int page = q.num("p", 1);
        JSONArray data = new JSONArray();
        for (JSONObject c : slice(items, page, PAGE)) {
            boolean in = c.optString("tg_flows").equals("1");
            data.put(o("tg_flows", c.optString("tg_flows"), "tg_centent", c.optString("tg_centent"),
                    "tg_payment", (in ? "+" : "-") + String.format(Locale.ROOT, "%.2f", c.optDouble("tg_payment")), "tg_time", c.optString("tg_time"),
                    "tg_flows_desc", in ? "收入" : "支出"));
        }
        return answer(200, "请求成功").put("data", o("total_income", money(income), "income", data, "pagination", pagination(items.size(), page, PAGE)));
    }

    // ------------------------------------------------------------------ for tests and the person running it

    /** reset | state | sms MOBILE | login MOBILE | put KEY JSON */
    String admin(String command, String... args) throws JSONException {
        switch (command) {
            case "reset":
                st = new JSONObject(seed);
                Main.UPLOADS.clear();
                return "ok";
            case "state":
                return st.toString();
            case "sms": {
                String code = null;
                for (JSONObject s : list("outbox")) if (s.optString("mobile").equals(args[0])) code = s.optString("code");
                return code;
            }
            case "login": {
                JSONObject u = find("users", "phone", args[0]);
                return u == null ? null : session(u, "127.0.0.1").toString();
            }
            case "put":
                st.put(args[0], args[1].trim().startsWith("[") ? new JSONArray(args[1]) : new JSONObject(args[1]));
                return "ok";
            default:
                throw new IllegalArgumentException(command);
        }
    }
}
