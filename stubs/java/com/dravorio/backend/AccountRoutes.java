// Part of the stand-in backend (see Backend): accounts, captchas, logins, profiles, version.
package com.dravorio.backend;

import com.dravorio.backend.Backend.Fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AccountRoutes {

    private static final Random random = new Random();

    static void register(Backend b) {
        final Store s = b.store;
        b.route("sms/generCaptcha", c -> {
            String mobile = c.req("mobile");
            String code = String.format("%06d", random.nextInt(1000000));
            s.captchas.put(mobile, code);
            System.out.println("SMS to " + mobile + ": captcha " + code);
            return "验证码已发送";
        });
        b.route("auth/register", c -> {
            String mobile = c.req("mobile");
            String password = c.req("password");
            useCaptcha(s, mobile, c.req("captcha"));
            if (find(s, "mobile", mobile) != null)
                throw new Fail(400, "该手机号已注册");
            Map<String, Object> u = newUser(s, "mobile",
                    c.str("nickName") != null ? c.str("nickName") : "用户" + mobile.substring(mobile.length() - 4));
            u.put("mobile", mobile);
            u.put("password", password);
            if (c.str("gender") != null)
                u.put("gender", c.str("gender"));
            return "注册成功";
        });
        b.route("auth/login", c -> {
            Map<String, Object> u = find(s, "mobile", c.req("mobile"));
            if (u == null || !c.req("password").equals(u.get("password")))
                throw new Fail(400, "手机号或密码错误");
            c.login(Store.num(u.get("userId")));
            return "登录成功";
        });
        b.route("auth/qqlogin", c -> {
            c.req("token");
            return oauthLogin(s, c, "qqId", c.req("uid"), "qq", "QQ用户");
        });
        b.route("auth/weibologin", c -> oauthLogin(s, c, "weiboId", weiboUid(c.req("token")), "weibo", "微博用户"));
        b.route("auth/resetpwd", c -> {
            String mobile = c.req("mobile");
            String password = c.req("password");
            useCaptcha(s, mobile, c.req("captcha"));
            Map<String, Object> u = find(s, "mobile", mobile);
            if (u == null)
                throw new Fail(400, "该手机号未注册");
            u.put("password", password);
            return "密码已重置";
        });
        b.route("auth/getUserInfo", c -> {
            long me = c.me();
            s.get(s.users, c.lng("userId", me));
            return user(s, c.lng("userId", me), me);
        });
        b.route("auth/searchUser", c -> {
            long me = c.me();
            String text = c.req("text");
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> u : s.users.values()) {
                long id = Store.num(u.get("userId"));
                if (id != me && (text.equals(u.get("mobile")) || String.valueOf(u.get("nickName")).contains(text)))
                    found.add(user(s, id, me));
            }
            return found;
        });
        b.route("auth/bindMobile", c -> {
            long me = c.me();
            String mobile = c.req("mobile");
            useCaptcha(s, mobile, c.req("captcha"));
            return bind(s, me, "mobile", mobile);
        });
        b.route("auth/bindWeibo", c -> bind(s, c.me(), "weiboId", weiboUid(c.req("token"))));
        b.route("auth/bindQQ", c -> {
            long me = c.me();
            c.req("token");
            return bind(s, me, "qqId", c.req("uid"));
        });
        for (final String[] edit : new String[][]{{"settings/editSignature", "signature"},
                {"settings/editGender", "gender"}, {"settings/editProfileImg", "profileImgUrl"},
                {"settings/editNickName", "nickName"}}) {
            b.route(edit[0], c -> {
                s.users.get(c.me()).put(edit[1], c.req(edit[1]));
                return "修改成功";
            });
        }
        b.route("version/getLatestVersion", c -> s.latestVersion);
    }

    /** Checks the captcha texted to the number; a right one is used up. */
    private static void useCaptcha(Store s, String mobile, String captcha) throws Fail {
        if (!captcha.equals(s.captchas.get(mobile)))
            throw new Fail(400, "验证码错误");
        s.captchas.remove(mobile);
    }

    /** The user whose key has the value, or null. */
    static Map<String, Object> find(Store s, String key, String value) {
        for (Map<String, Object> u : s.users.values())
            if (value.equals(u.get(key)))
                return u;
        return null;
    }

    private static Map<String, Object> newUser(Store s, String loginFrom, String nickName) {
        Map<String, Object> u = s.add(s.users, "oauthId", "", "mobile", "", "nickName", nickName,
                "signature", "", "email", "", "gender", "未知", "profileImgUrl", "", "province", "", "city", "",
                "loginFrom", loginFrom, "qqId", "", "weiboId", "", "banFlag", 0, "vipEndDate", -1);
        u.put("userId", u.get("id"));
        return u;
    }

    /** Logs in the user with that QQ/Weibo id, making the account on its first login. */
    private static Object oauthLogin(Store s, Backend.Call c, String key, String uid, String from, String name) {
        Map<String, Object> u = find(s, key, uid);
        if (u == null) {
            u = newUser(s, from, name);
            u.put(key, uid);
            u.put("oauthId", uid);
        }
        c.login(Store.num(u.get("userId")));
        return "登录成功";
    }

    /** The Weibo sign-in stand-in's tokens are "uid:random". */
    private static String weiboUid(String token) throws Fail {
        int colon = token.indexOf(':');
        if (colon <= 0)
            throw new Fail(400, "微博授权无效");
        return token.substring(0, colon);
    }

    private static Object bind(Store s, long me, String key, String value) throws Fail {
        Map<String, Object> other = find(s, key, value);
        if (other != null && Store.num(other.get("userId")) != me)
            throw new Fail(400, "该账号已绑定其他用户");
        s.users.get(me).put(key, value);
        return "绑定成功";
    }

    /** The user as the app's UserInfo, with counts and flags as the viewer sees them. */
    public static Map<String, Object> user(Store s, long id, Long viewer) {
        Map<String, Object> u = s.users.get(id);
        if (u == null)
            return null;
        Map<String, Object> j = new LinkedHashMap<>(u);
        j.remove("password");
        int follows = 0, fans = 0;
        for (List<Long> f : s.follows) {
            if (f.get(0) == id)
                follows++;
            if (f.get(1) == id)
                fans++;
        }
        j.put("followSize", follows);
        j.put("fansSize", fans);
        long v = viewer == null ? -1 : viewer;
        boolean following = s.follows(v, id), fan = s.follows(id, v);
        j.put("followFlag", following ? 1 : 0);
        j.put("fansFlag", fan ? 1 : 0);
        j.put("friendFlag", following && fan ? 1 : 0);
        j.put("whiteFlag", s.whites.contains(Arrays.asList(v, id)) ? 1 : 0);
        return j;
    }
}
