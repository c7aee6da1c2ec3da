/*
 * Wraps each server endpoint as a static method that packs its arguments into a string-keyed
 * parameter map. Each method hands that map and a relative path to one of two private senders.
 * Both senders check the context and the network first, then build the full address from baseUrl()
 * plus the path. They execute the request with the caller's HttpCallback, which receives the
 * outcome. Each endpoint is tied to one sender: sendRequest uses the factory's get() builder and
 * sendRequestWithDefaults its post() builder. The class keeps no fields, so methods can be called
 * in any order.
 */
package app.api;

import android.content.Context;

import com.sina.weibo.sdk.utils.NetworkHelper;

import httpclient.HttpClientFactory;
import http.HttpCallback;
import exception.HttpException;

import java.util.HashMap;
import java.util.Map;

public class ServiceApi {

    /** Address every path is under; the system property dravorio.api.base points it at another server. */
    private static String baseUrl() {
        // Read on every request, so a changed property affects the next call. The default ends
        // with a slash, which is why every path below is relative with no leading slash; for
        // example "auth/login" is appended straight after it.
        return System.getProperty("dravorio.api.base", "https://service.example/app-service/api/");
    }

    /**
     * Builds with the factory's get() builder. With a null context it returns without sending and
     * without calling the callback at all. params may be null and is passed on unchanged.
     */
    private static void sendRequest(String path,
                                    Map<String, String> params, Context context, HttpCallback callback) {
        if (context != null) {
            if (!NetworkHelper.isNetworkAvailable(context)) {
                // The handler gets a null HttpException and code 0 here, so onError
                // implementations must cope with a null first argument. onAfter follows so
                // end-of-request handling still runs; a null callback would fail at this point.
                callback.onError(null, 0, new Exception("当前无网络可用"));
                callback.onAfter();
            } else {
                HttpClientFactory.get()
                        .url(baseUrl() + path)
                        .params(params).build().execute(callback);
            }
        }
    }

    /**
     * Same context and network checks and the same offline outcome as sendRequest, but built with
     * the factory's post() builder. Only a null map triggers the replacement below; an empty
     * non-null map is sent empty.
     */
    private static void sendRequestWithDefaults(String path,
                                                Map<String, String> params, Context context, HttpCallback callback) {
        if (context != null) {
            if (!NetworkHelper.isNetworkAvailable(context)) {
                callback.onError(null, 0, new Exception("当前无网络可用"));
                callback.onAfter();
            } else {
                // send a placeholder parameter when none are given
                if (params == null) {
                    params = new HashMap<String, String>();
                    params.put("param", "fill");
                }
                HttpClientFactory.post()
                        .url(baseUrl() + path)
                        .params(params).build().execute(callback);
            }
        }
    }


    /**
     * Sends no parameters; the map handed on is null.
     */
    public static void getLatestVersion(Context context, HttpCallback callback) {
        sendRequest("version/getLatestVersion", null, context, callback);
    }

    /**
     * nickName and gender are left out of the request when null. mobile, password and captcha are
     * always put, even when null.
     */
    public static void register(Context context, String mobile, String password,
                                String captcha, String nickName, String gender,
                                HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("mobile", mobile);
        params.put("password", password);
        params.put("captcha", captcha);
        if (nickName != null)
            params.put("nickName", nickName);
        if (gender != null)
            params.put("gender", gender);
        sendRequestWithDefaults("auth/register", params, context, callback);
    }

    /**
     * Only the mobile number is sent, through the post builder.
     */
    public static void sendCaptcha(Context context, String mobile, HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);

        sendRequestWithDefaults("sms/generCaptcha", params, context, callback);
    }

    /**
     * 手机号登录
     *
     * @param context 调用者
     * @param mobile  手机号码
     * @param pwd     密码
     * @param handler 事件回调
     */
    public static void login(Context context,
                             String mobile, String pwd,
                             HttpCallback handler) {
        // AutoLogin's mobile branch calls this with the number and password read from its
        // preference cache.
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("password", pwd);
        sendRequestWithDefaults("auth/login", params, context, handler);
    }


    /**
     * AutoLogin supplies a fixed appid together with the cached uid and access_token; all three go
     * under these exact keys.
     */
    public static void qqLogin(Context context, String appid, String uid, String token, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("appid", appid);
        params.put("uid", uid);
        params.put("token", token);

        sendRequest("auth/qqlogin", params, context, callback);
    }

    /**
     * Only the token is sent; AutoLogin passes the one restored from LoginCache.
     */
    public static void weiboLogin(Context context, String token, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        sendRequest("auth/weibologin", params, context, callback);
    }

    /**
     * Uses the same three keys as register's required ones, and all three are put even when null.
     */
    public static void resetPassword(Context context, String mobile, String password, String captcha,
                                     HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("captcha", captcha);
        sendRequestWithDefaults("auth/resetpwd", params, context, callback);
    }

    /**
     * Same path as getUserInfoById but with a null map, so no userId is sent.
     */
    public static void getUserInfo(Context context, HttpCallback callback) {
        sendRequest("auth/getUserInfo", null, context, callback);

    }

    /**
     * A Long goes through String.valueOf(Object), so a null hisId is sent as the text "null"
     * rather than left out, unlike getUserVideoList.
     */
    public static void getUserInfoById(Context context, Long hisId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(hisId));
        sendRequest("auth/getUserInfo", params, context, callback);

    }

    /**
     * userId is added only when hisId is non-null. Paging values pass through unchanged, e.g.
     * pageNo 2 and pageSize 20 send page=2 and pageSize=20.
     */
    public static void getUserVideoList(Context context, Long hisId, int pageNo, int pageSize, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        if (hisId != null) {
            params.put("userId", String.valueOf(hisId));
        }
        params.put("page", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        sendRequest("video/getUserVideoList", params, context, callback);
    }

    /**
     * Same optional userId and paging rules as getUserVideoList, sent to the clock video list
     * path.
     */
    public static void getClockVideoList(Context context, Long userId, int pageNo, int pageSize, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        if (userId != null) {
            params.put("userId", String.valueOf(userId));
        }
        params.put("page", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        sendRequest("video/getClockVideoList", params, context, callback);
    }

    /**
     * toUserVideoCommentId is omitted when null, and the text goes under the key comment.
     */
    public static void addVideoComment(Context context, long userVideoId, String content, Long toUserVideoCommentId,
                                       HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userVideoId", String.valueOf(userVideoId));
        params.put("comment", content);
        if (toUserVideoCommentId != null)
            params.put("toUserVideoCommentId", String.valueOf(toUserVideoCommentId));
        sendRequestWithDefaults("video/addVideoComment", params, context, callback);
    }

    /**
     * Both ids are primitives, so both keys are always present as decimal strings.
     */
    public static void deleteVideoComment(Context context, long userVideoId, long videoCommentId,
                                          HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userVideoId", String.valueOf(userVideoId));
        params.put("videoCommentId", String.valueOf(videoCommentId));
        sendRequest("video/deleteVideoComment", params, context, callback);
    }

    public static void forwardUserVideo(Context context, long userVideoId, String title, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userVideoId", String.valueOf(userVideoId));
        params.put("forwardTitle", title);
        sendRequestWithDefaults("video/forwardUserVideo", params, context, callback);
    }

    /**
     * The id is a primitive, so userVideoId is always a number, e.g. 42 becomes "42".
     */
    public static void getUserVideoCommentList(Context context, long userVideoId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userVideoId", String.valueOf(userVideoId));
        sendRequest("video/getUserVideoCommentList", params, context, callback);
    }

    public static void deleteUserVideo(Context context, long userVideoId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userVideoId", String.valueOf(userVideoId));
        sendRequest("video/deleteUserVideo", params, context, callback);
    }

    /**
     * A null videoId is sent as "null", as in getUserInfoById.
     */
    public static void getVideoCommentTimes(Context context, Long videoId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("videoId", String.valueOf(videoId));
        sendRequest("video/getVideoCommentTimes", params, context, callback);

    }

    /**
     * Always asks for page 1 with pageSize 100000, so any list up to that size fits in one
     * response. userId is added only when hisUserId is non-null.
     */
    public static void getFans(Context context, Long hisUserId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        if (hisUserId != null)
            params.put("userId", String.valueOf(hisUserId));
        params.put("page", String.valueOf(1));
        params.put("pageSize", String.valueOf(100000));
        sendRequest("follow/getFans", params, context, callback);
    }

    public static void addFollow(Context context, long toUserId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(toUserId));
        sendRequest("follow/addFollow", params, context, callback);
    }

    public static void cancelFollow(Context context, long toUserId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(toUserId));
        sendRequest("follow/cancelFollow", params, context, callback);
    }

    /**
     * Unlike getFans, no map is created when hisUserId is null, so a null params reaches
     * sendRequest; no paging keys are sent.
     */
    public static void getFollows(Context context, Long hisUserId, HttpCallback callback) {
        Map<String, String> params = null;
        if (hisUserId != null) {
            params = new HashMap<>();
            params.put("userId", String.valueOf(hisUserId));
        }
        sendRequest("follow/getFollows", params, context, callback);
    }

    /**
     * mimeType is fixed to video/mp4 and duration goes under timeLong. For example, videoSize
     * 1048576 and duration 15 become "1048576" and "15".
     */
    public static void uploadVideo(Context context, String title, String videoSubtitles, boolean isPrivate,
                                   String videoUrl,
                                   String imageUrl, String audioUrl, long videoSize, int duration, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("title", title);
        // isPrivate true sends privateFlag=0 and false sends privateFlag=1.
        if (isPrivate)
            params.put("privateFlag", "0");
        else
            params.put("privateFlag", "1");

        params.put("videoUrl", videoUrl);
        params.put("imageUrl", imageUrl);
        params.put("audioUrl", audioUrl);
        params.put("mimeType", "video/mp4");
        params.put("videoSize", String.valueOf(videoSize));
        params.put("timeLong", String.valueOf(duration));
        params.put("videoSubtitles", videoSubtitles);
        sendRequestWithDefaults("video/uploadVideo", params, context, callback);
    }

    /**
     * urls is left out when null, while title and content are always put.
     */
    public static void addTopic(Context context, String title, String content, String urls, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("content", content);
        if (urls != null)
            params.put("urls", urls);
        sendRequestWithDefaults("topic/addTopic", params, context, callback);
    }

    /**
     * Same optional userId and paging rules as getUserVideoList.
     */
    public static void getTopicList(Context context, Long userId, int pageNo, int pageSize, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        if (userId != null)
            params.put("userId", String.valueOf(userId));
        params.put("page", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        sendRequest("topic/topicList", params, context, callback);
    }

    /**
     * A null topicId is sent as "null".
     */
    public static void getTopicCommentTimes(Context context, Long topicId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("topicId", String.valueOf(topicId));
        sendRequest("topic/getTopicCommentTimes", params, context, callback);
    }

    public static void getTopicCommentList(Context context, long topicId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("topicId", String.valueOf(topicId));
        sendRequest("topic/topicCommentList", params, context, callback);
    }

    public static void addTopicComment(Context context, long topicId, String content, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("topicId", String.valueOf(topicId));
        params.put("content", content);
        sendRequestWithDefaults("topic/addTopicComment", params, context, callback);
    }

    /**
     * The id goes under the key commendId, and a null id is sent as "null".
     */
    public static void replyTopicComment(Context context, Long commentId, String content, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("content", content);
        params.put("commendId", String.valueOf(commentId));
        sendRequestWithDefaults("topic/replyTopicComment", params, context, callback);
    }

    public static void removeTopic(Context context, long topicId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("topicId", String.valueOf(topicId));
        sendRequest("topic/removeTopic", params, context, callback);
    }

    public static void removeTopicComment(Context context, long topicId, long topicCommentId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("topicId", String.valueOf(topicId));
        params.put("topicCommentId", String.valueOf(topicCommentId));
        sendRequest("topic/removeTopicComment", params, context, callback);
    }

    /**
     * No parameters; passes a null map.
     */
    public static void getFriends(Context context, HttpCallback callback) {
        sendRequest("follow/getFriends", null, context, callback);
    }

    /**
     * The argument is sent under the key text.
     */
    public static void searchUser(Context context, String mobile, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("text", mobile);
        sendRequest("auth/searchUser", params, context, callback);
    }

    /**
     * Sends its captcha through sendRequest, not the post builder that register and resetPassword
     * use.
     */
    public static void bindMobile(Context context, String mobile, String captcha, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("captcha", captcha);
        sendRequest("auth/bindMobile", params, context, callback);
    }

    public static void bindWeibo(Context context, String token, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        sendRequest("auth/bindWeibo", params, context, callback);
    }

    /**
     * Same three keys as qqLogin, sent to the binding path instead.
     */
    public static void bindQq(Context context, String appid, String uid, String token, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("appid", appid);
        params.put("uid", uid);
        params.put("token", token);
        sendRequest("auth/bindQQ", params, context, callback);
    }


    /**
     * A null userId is sent as "null". type is sent in decimal and time is passed through as
     * given.
     */
    public static void sendMessage(Context context, Long userId, String text, int type, String time, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(userId));
        params.put("text", text);
        params.put("type", String.valueOf(type));
        params.put("time", time);
        sendRequestWithDefaults("msg/send", params, context, callback);
    }

    /**
     * Only paging keys are sent; no user id is included.
     */
    public static void listMessageGroups(Context context, int pageNo, int pageSize, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        sendRequest("msg/listMeGroupByUser", params, context, callback);
    }

    /**
     * The id goes under hisUserId, and the paging keys match listMessageGroups.
     */
    public static void listConversation(Context context, long userId, int pageNo, int pageSize, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("hisUserId", String.valueOf(userId));
        params.put("page", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        sendRequest("msg/listMeAndHim", params, context, callback);
    }

    public static void markMessageReceived(Context context, String msgId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("msgId", msgId);
        sendRequest("msg/received", params, context, callback);
    }

    public static void markMessageRead(Context context, String msgId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("msgId", msgId);
        sendRequest("msg/read", params, context, callback);
    }

    /**
     * Here and in the three edit methods below, userId is optional. The edited value is always
     * put, even when null.
     */
    public static void editSignature(Context context, Long userId, String content, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        if (userId != null)
            params.put("userId", String.valueOf(userId));
        params.put("signature", content);
        sendRequest("settings/editSignature", params, context, callback);
    }

    public static void editGender(Context context, Long userId, String gender, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        if (userId != null)
            params.put("userId", String.valueOf(userId));
        params.put("gender", gender);
        sendRequest("settings/editGender", params, context, callback);
    }

    public static void editProfileImage(Context context, Long userId, String profileImageUrl, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        if (userId != null)
            params.put("userId", String.valueOf(userId));
        params.put("profileImgUrl", profileImageUrl);
        sendRequest("settings/editProfileImg", params, context, callback);

    }

    public static void editNickName(Context context, Long userId, String nickName, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        if (userId != null)
            params.put("userId", String.valueOf(userId));
        params.put("nickName", nickName);
        sendRequest("settings/editNickName", params, context, callback);
    }

    /**
     * userIds is one string passed through as is. The video id goes under userVideoId and the
     * alarm time under time.
     */
    public static void addClockOfVideo(Context context,
                                       String userIds,
                                       long videoId,
                                       String alarmTime,
                                       HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("clockedUserIds", userIds);
        params.put("userVideoId", String.valueOf(videoId));
        params.put("time", alarmTime);
        sendRequest("clockYou/addClockYouOfVideo", params, context, callback);
    }

    /**
     * Same clockedUserIds and time keys as addClockOfVideo, plus the voice file details. mimeType
     * is fixed to audio/x-wav and duration goes under timeLong.
     */
    public static void addClockOfVoice(Context context,
                                       String userIds,
                                       String soundUrl,
                                       long soundSize,
                                       String imageUrl,
                                       int duration,
                                       String alarmTime,
                                       HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("clockedUserIds", userIds);
        params.put("voiceUrl", soundUrl);
        params.put("voiceSize", String.valueOf(soundSize));
        params.put("imageUrl", imageUrl);
        params.put("timeLong", String.valueOf(duration));
        params.put("time", alarmTime);
        params.put("mimeType", "audio/x-wav");
        sendRequest("clockYou/addClockYouOfVoice", params, context, callback);
    }

    /**
     * Paging only, like listMessageGroups; getCircleList and getSquareVideoList below take the
     * same two keys.
     */
    public static void getMyClock(Context context, int pageNo, int pageSize,
                                  HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        sendRequest("clockYou/getMyClock", params, context, callback);
    }

    public static void cancelClock(Context context, long clockId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("clockYouId", String.valueOf(clockId));
        sendRequest("clockYou/cancelClock", params, context, callback);
    }

    public static void getCircleList(Context context, int pageNo, int pageSize,
                                     HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        sendRequest("square/getCircleList", params, context, callback);
    }

    public static void getSquareVideoList(Context context, int pageNo, int pageSize,
                                          HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        sendRequest("square/getVideoList", params, context, callback);

    }

    /**
     * Both ids are Long, so either one being null is sent as "null".
     */
    public static void addVideoPlayTimes(Context context, Long videoId, Long playUserId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userVideoId", String.valueOf(videoId));
        params.put("playUserId", String.valueOf(playUserId));
        sendRequest("video/addVideoPlayTimes", params, context, callback);

    }

    /**
     * addWhite and cancelWhite are private and reached only through setWhite.
     */
    private static void addWhite(Context context, long userId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(userId));
        sendRequest("follow/addWhite", params, context, callback);
    }

    private static void cancelWhite(Context context, long userId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(userId));
        sendRequest("follow/cancelWhite", params, context, callback);

    }

    /**
     * isChecked true calls cancelWhite and false calls addWhite. For example, setWhite(ctx, true,
     * 7, cb) sends userId=7 to follow/cancelWhite.
     */
    public static void setWhite(Context context, boolean isChecked, long userId, HttpCallback callback) {
        if (isChecked)
            cancelWhite(context, userId, callback);
        else
            addWhite(context, userId, callback);
    }

    /**
     * userId is a string here, unlike the numeric ids elsewhere, and is sent unchanged.
     */
    public static void deleteMsgWithUser(Context context, String userId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        sendRequest("msg/deleteMsgWithUser", params, context, callback);
    }

    /**
     * The id arrives as a string and is sent unchanged, as in getTopic.
     */
    public static void getUserVideo(Context context, String userVideoId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userVideoId", userVideoId);
        sendRequest("video/getUserVideo", params, context, callback);
    }

    public static void getTopic(Context context, String topicId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("topicId", topicId);
        sendRequest("topic/getTopic", params, context, callback);
    }

    /**
     * The reason goes under the key renson, and videoOrVoice is always "1".
     */
    public static void addComplaint(Context context, String userVideoIdOrVoiceId, String reason, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userVideoIdOrVoiceId", userVideoIdOrVoiceId);
        params.put("renson", reason);
        params.put("videoOrVoice", "1");
        sendRequestWithDefaults("complaint/addComplaint", params, context, callback);
    }

    /** The scene catalogue: the scenes' products with their package version, package URL and icon. */
    public static void getSceneList(Context context, HttpCallback callback) {
        sendRequest("scene/getSceneList", null, context, callback);
    }

    /**
     * sceneId is sent in decimal alongside userId.
     */
    public static void callUser(Context context, long userId, int sceneId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(userId));
        params.put("sceneId", String.valueOf(sceneId));
        sendRequestWithDefaults("talk/call", params, context, callback);
    }

    /**
     * String.valueOf leaves a non-null answer unchanged and turns null into "null". A null
     * callback is replaced by one whose handlers do nothing, because the sender calls onError
     * directly when offline.
     */
    public static void answerCall(Context context, long sceneTalkId, String answer, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("sceneTalkId", String.valueOf(sceneTalkId));
        params.put("answerContent", String.valueOf(answer));
        if (callback == null)
            callback = new HttpCallback() {
                @Override
                public void onResponse(String s) {

                }

                @Override
                public void onError(HttpException e, int code, Exception exception) {

                }
            };
        sendRequestWithDefaults("talk/answer", params, context, callback);
    }

    public static void endCall(Context context, long sceneTalkId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("sceneTalkId", String.valueOf(sceneTalkId));
        sendRequestWithDefaults("talk/over", params, context, callback);
    }

    /**
     * Both order submissions send the same four keys and differ only in path. The two user ids are
     * primitives and always present.
     */
    public static void submitAlipayOrder(Context context, long payUserId, long buyUserId,
                                         String proType, String proId,
                                         HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("payUserId", String.valueOf(payUserId));
        params.put("buyUserId",String.valueOf(buyUserId));
        params.put("productType", proType);
        params.put("productId", proId);
        sendRequestWithDefaults("order/submitOrderOfAlipay", params, context, callback);
    }

    public static void submitWeixinOrder(Context context, long payUserId, long buyUserId,
                                         String proType, String proId,
                                         HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("payUserId", String.valueOf(payUserId));
        params.put("buyUserId",String.valueOf(buyUserId));
        params.put("productType", proType);
        params.put("productId", proId);
        sendRequestWithDefaults("order/submitOrderOfWeixinpay", params, context, callback);
    }

    public static void getMyPurchases(Context context, long userId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(userId));
        sendRequest("order/myAllPayProduct", params, context, callback);
    }

    /**
     * productType and productId use the same keys as the order submissions.
     */
    public static void getProductById(Context context, String proType, String proId,
                                      HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("productType", proType);
        params.put("productId", proId);
        sendRequest("order/getProductById", params, context, callback);
    }

    /**
     * clockId is sent as given; this path uses clockId, while cancelClock uses clockYouId.
     */
    public static void noticeGetClock(Context context, String clockId, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("clockId", clockId);
        sendRequest("clockYou/noticeGetClock", params, context, callback);
    }

    /**
     * Passes an empty map, not null, unlike getFriends and getSceneList.
     */
    public static void getDownMessage(Context context, HttpCallback callback) {
        Map<String, String> params = new HashMap<>();
        sendRequest("talk/getDownMessage", params, context, callback);
    }
}
