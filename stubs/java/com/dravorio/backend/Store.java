// Part of the stand-in backend (see Backend): all its data, in memory. Records are maps whose
// keys are the wire keys the app reads; ids come from one counter.
package com.dravorio.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    private long lastId;

    /** Users (AccountRoutes.USER_KEYS plus "password"). */
    public final Map<Long, Map<String, Object>> users = new LinkedHashMap<>();
    /** Mobile number → the last captcha texted to it. */
    public final Map<String, String> captchas = new HashMap<>();
    /** Session cookie → user id. */
    public final Map<String, Long> sessions = new HashMap<>();
    /** [follower, followed] pairs. */
    public final Set<List<Long>> follows = new HashSet<>();
    /** [owner, white-listed friend] pairs. */
    public final Set<List<Long>> whites = new HashSet<>();

    public final Map<Long, Map<String, Object>> videos = new LinkedHashMap<>();
    /** A user's post of a video (own upload or forward): the app's AlbumVideo. */
    public final Map<Long, Map<String, Object>> userVideos = new LinkedHashMap<>();
    public final Map<Long, Map<String, Object>> videoComments = new LinkedHashMap<>();
    public final Map<Long, Map<String, Object>> complaints = new LinkedHashMap<>();
    public final Map<Long, Map<String, Object>> topics = new LinkedHashMap<>();
    public final Map<Long, Map<String, Object>> topicComments = new LinkedHashMap<>();
    public final Map<Long, Map<String, Object>> messages = new LinkedHashMap<>();
    /** Alarm clips sent to users (clockYou) and their voices. */
    public final Map<Long, Map<String, Object>> clocks = new LinkedHashMap<>();
    public final Map<Long, Map<String, Object>> voices = new LinkedHashMap<>();
    public final Map<Long, Map<String, Object>> sceneTalks = new LinkedHashMap<>();
    /** What the server handed the push service, not yet delivered (see Pushes). */
    public final List<Map<String, Object>> pushes = new ArrayList<>();
    /** Products on sale: productType, productId, productPrice, productName (all text). */
    public final List<Map<String, Object>> products = new ArrayList<>();
    /** Orders; "paid" stays false: the stand-in takes no payment. */
    public final Map<Long, Map<String, Object>> orders = new LinkedHashMap<>();
    /** The latest app version: createTime (ms), description, code, linkUrl. */
    public final Map<String, Object> latestVersion = rec("createTime", 1420070400000L,
            "description", "", "code", "1.0", "linkUrl", "");

    public Store() {
        products.add(rec("productType", "1", "productId", "1", "productPrice", "6", "productName", "主播"));
        products.add(rec("productType", "2", "productId", "1", "productPrice", "6", "productName", "场景"));
        products.add(rec("productType", "3", "productId", "1", "productPrice", "6", "productName", "字幕轮播"));
    }

    /** A record of the given keys and values, in that order. */
    public static Map<String, Object> rec(Object... keyValues) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            r.put((String) keyValues[i], keyValues[i + 1]);
        return r;
    }

    /** Stores a new record under a fresh "id" (put first), followed by the given keys. */
    public Map<String, Object> add(Map<Long, Map<String, Object>> table, Object... keyValues) {
        long id = ++lastId;
        Map<String, Object> r = rec("id", id);
        r.putAll(rec(keyValues));
        table.put(id, r);
        return r;
    }

    /** The record, or 400 when there is none. */
    public Map<String, Object> get(Map<Long, Map<String, Object>> table, long id) throws Backend.Fail {
        Map<String, Object> r = table.get(id);
        if (r == null)
            throw new Backend.Fail(400, "记录不存在");
        return r;
    }

    public boolean follows(long follower, long followed) {
        return follows.contains(Arrays.asList(follower, followed));
    }

    public static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o));
    }
}
