package com.dravorio.dravorio.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import app.message.MessageTypes;

import app.model2.ChatMessage;
import app.model2.UserInfo;

import http.HttpCallback;

import cn.jpush.android.api.JPushInterface;

import com.dravorio.dravorio.BootActivity;
import com.dravorio.dravorio.DravorioApplication;
import com.dravorio.dravorio.util.ActivityStack;
import com.dravorio.dravorio.util.NotificationUtils;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.view.AlbumCommentActivity;
import com.dravorio.dravorio.view.AudioPlayActivity;
import com.dravorio.dravorio.view.HisHomeActivity;
import com.dravorio.dravorio.view.HomeActivity;
import com.dravorio.dravorio.view.MessageChatActivity;
import com.dravorio.dravorio.view.SceneChartAnswerActivity;
import com.dravorio.dravorio.view.TopicCommentsActivity;
import com.dravorio.dravorio.view.VideoPlayActivity;

import app.api.ServiceApi;
import app.model3.KeyValue;
import app.model3.PageCursor;
import app.model3.SessionToken;

import de.greenrobot.event.EventBus;

import exception.HttpException;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d("JPush", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + formatExtras(bundle));

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 接收Registration Id : " + bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID));
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            final String contentType = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
            String notificationString = bundle.getString(JPushInterface.EXTRA_EXTRA);

            String customBodyString = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            String messageIdString = bundle.getString(JPushInterface.EXTRA_MSG_ID);
            String messageTitle = bundle.getString(JPushInterface.EXTRA_TITLE);

            JSONObject customBody = null;
            JSONObject notificationContent = null;

            try {
                customBody = new JSONObject(customBodyString);
                notificationContent = new JSONObject(notificationString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (contentType.equals("2")) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
                boolean switchOn = sharedPreferences.getBoolean("undisturb_open", false);
                try {
                    String videoPath = "";
                    if (!customBody.isNull("videoUrl")) {
                        videoPath = customBody.getString("videoUrl");
                    }
                    if (switchOn) { // 免打扰时弹窗缓存
                        cacheUnreadId(context, "annoy_undisturb_cache", videoPath);
                    } else {
                        String videoFirstImagePath = "";
                        if (!customBody.isNull("imageUrl")) {
                            videoFirstImagePath = customBody.getString("imageUrl");

                        }
                        String clockId = customBody.optString("clockId", "");
                        String id = customBody.optString("userVideoId", "");
                        String subtitlePath = "";
                        if (!customBody.isNull("videoSubtitles")) {
                            subtitlePath = customBody.getString("videoSubtitles");
                        }
                        Intent videoIntent = new Intent(context, VideoPlayActivity.class);  //自定义打开的界面
                        bundle.putBoolean("auto_play", true);
                        bundle.putBoolean("auto_finish", false);
                        bundle.putString("video_path", videoPath);
                        bundle.putString("first_frame_image_path", videoFirstImagePath);
                        bundle.putString("video_id", id);
                        bundle.putBoolean("isAnnoy", true);
                        bundle.putString("clockId", clockId);
                        bundle.putString("subtitle", subtitlePath);
                        videoIntent.putExtras(bundle);
                        videoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(videoIntent);
                    }
                } catch (JSONException e) {
                    Log.e("DravorioLog", e.getMessage());
                }

            } else if (contentType.equals("3")) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
                boolean switchOn = sharedPreferences.getBoolean("undisturb_open", false);
                try {
                    String voicePath = "";
                    if (!customBody.isNull("voiceUrl")) {
                        voicePath = customBody.getString("voiceUrl");
                    }
                    if (switchOn) {// 免打扰时弹窗缓存
                        cacheUnreadId(context, "annoy_undisturb_cache", voicePath);
                    } else {
                        String clockId = customBody.optString("clockId", "");
                        String imagePath = "";
                        if (!customBody.isNull("imageUrl")) {
                            imagePath = customBody.getString("imageUrl");
                        }
                        Intent intent_voice = new Intent();
                        intent_voice.setClass(context, AudioPlayActivity.class);
                        intent_voice.putExtra("audio_path", voicePath);
                        intent_voice.putExtra("image_path", imagePath);
                        intent_voice.putExtra("isAnnoy", true);
                        intent_voice.putExtra("clockId", clockId);
                        intent_voice.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent_voice);
                    }
                } catch (Exception e) {
                    Log.e("DravorioLog", e.getMessage());
                }

            } else if (contentType.equals("1")) {//收到一条新消息

                ServiceApi.markMessageReceived(context, messageIdString, new HttpCallback() {
                    @Override
                    public void onSuccess(String s) {

                    }

                    @Override
                    public void onFailure(HttpException error, int status, Exception exception) {

                    }
                });

                ChatMessage chatMessage = new ChatMessage();
                chatMessage.fromJsonString(customBodyString);
                chatMessage.setJpushMsgId(Long.valueOf(messageIdString));

                EventBus.getDefault().post(chatMessage);

                if (ActivityStack.isAppForeground(context)) {//程序在前台
                    if (ActivityStack.isChatActivityTop(context) && MessageTypes.INVALID_ID == chatMessage.getUserId()) {
                        Intent intent_message = buildChatIntent(context, chatMessage, false);
                        context.startActivity(intent_message);
                        Intent intent_fragment = new Intent();
                        intent_fragment.putExtra("new_message_flag", "new_message_from_push");
                        intent_fragment.setAction("com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast");
                        context.sendBroadcast(intent_fragment);
                    } else {
                        if (!ActivityStack.isHomeActivityTop(context)) {
                            vibrate(context);
                        }
                        Intent intent_fragment = new Intent();
                        intent_fragment.putExtra("new_message_flag", "new_message_from_push");
                        intent_fragment.setAction("com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast");
                        context.sendBroadcast(intent_fragment);
                        cacheUnreadId(context, "new_message_unread_cache", String.valueOf(chatMessage.getUserId()));

                    }
                } else {//程序在后台
                    UserInfo userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(context, "login_userInfo.dat");
                    cacheUnreadId(context, "new_message_unread_cache", String.valueOf(chatMessage.getUserId()));
                    if (userInfo == null) {
                        PendingIntent pendingIntent = createChatPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT, 101, context, chatMessage, notificationString, true);
                        NotificationUtils.showNotification(context, chatMessage.getNickName(), chatMessage.getMessage(), notificationString, pendingIntent);
                    } else {
                        PendingIntent pendingIntent = createChatPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT, 101, context, chatMessage, notificationString, false);
                        NotificationUtils.showNotification(context, chatMessage.getNickName(), chatMessage.getMessage(), notificationString, pendingIntent);
                    }
                }
            } else if (contentType.equals("4")) {
                try {
                    JSONObject fromUser = new JSONObject(notificationContent.getString("fromUser"));
                    String userId = fromUser.getString("userId");
                    if (messageTitle != null) {
                        notifyNewVideo(context, messageTitle, userId);
                    } else {
                        notifyNewVideo(context, customBody.getString("title"), userId);
                    }
                } catch (Exception e) {
                    Log.e("DravorioLog", e.getMessage());
                }
            } else if (contentType.equals("5")) {
                try {
                    if (!customBody.isNull("userVideoId")) {  //albumId
                        String userVideoId = customBody.getString("userVideoId");
                        notifyAlbumComment(context, customBody.getString("title"), userVideoId);
                    }
                } catch (Exception e) {
                }
            } else if (contentType.equals("6")) {
                // 收到新主题提示
                try {
                    JSONObject fromUser = new JSONObject(notificationContent.getString("fromUser"));
                    String userId = fromUser.getString("userId");
                    if (messageTitle != null) {
                        notifyNewTopic(context, messageTitle, userId);
                    } else {
                        notifyNewTopic(context, customBody.getString("title"), userId);
                    }
                } catch (Exception e) {
                    Log.e("DravorioLog", e.getMessage());
                }
            } else if (contentType.equals("7")) {
                // 收到新主题评论
                try {
                    if (!customBody.isNull("topicId")) {  // topicId
                        String topicId = customBody.getString("topicId");
                        if (messageTitle != null) {
                            notifyTopicComment(context, messageTitle, topicId);
                        } else {
                            notifyTopicComment(context, customBody.getString("title"), topicId);
                        }
                    }
                } catch (Exception e) {

                }
            } else if (contentType.equals("8")) {
                // 收到新粉丝提示
                String content;
                String userId = null;
                try {
                    if (!customBody.isNull("fromUserId")) {
                        userId = customBody.getString("fromUserId");

                    }
                    if (!customBody.isNull("title")) {
                        content = customBody.getString("title");
                        notifyNewFans(context, content, userId);
                    } else {
                        notifyNewFans(context, "您有新的粉丝哦~", userId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (contentType.equals("9")) {
                // 弹幕消息
                try {
                    JSONObject jsonObject = new JSONObject(customBodyString);
                    String content = null;
                    String videoId = null;
                    if (!jsonObject.isNull("title")) {
                        content = jsonObject.getString("title");
                    }
                    if (!jsonObject.isNull("videoId")) {
                        videoId = jsonObject.getString("videoId");

                    }
                    if (videoId != null && content != null) {
                        EventBus.getDefault().post(new KeyValue(content, videoId));
                        Intent danmuIntent = new Intent();
                        danmuIntent.putExtra("danmu_content", content);
                        danmuIntent.putExtra("danmu_video_id", videoId);
                        danmuIntent.setAction("com.dravorio.dravorio.view.fragments.mPublicFragmentBroadCast");
                        context.sendBroadcast(danmuIntent);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (contentType.equals("10")) {
                // 收到相册回复提示
                try {
                    if (!customBody.isNull("userVideoId")) {  //albumId
                        String userVideoId = customBody.getString("userVideoId");
                        notifyAlbumCommentReply(context, customBody.getString("title"), userVideoId);
                    }
                } catch (Exception e) {
                }

            } else if (contentType.equals("11")) {
                // 收到主题回复提示
                try {
                    if (!customBody.isNull("topicId")) {  // topicId
                        String topicId = customBody.getString("topicId");
                        if (messageTitle != null) {
                            notifyTopicCommentReply(context, messageTitle, topicId);
                        } else {
                            notifyTopicCommentReply(context, customBody.getString("title"), topicId);
                        }
                    }
                } catch (Exception e) {

                }

            } else if (contentType.equals("12")) {
                String callTime = customBody.optString("callTime");
                try {
                    long sceneTalkId = customBody.optLong("sceneTalkId"); // 场景来电id
                    boolean isStart = DravorioApplication.getInstance().getExtra("sceneTalkOn", false);
                    //时间判断，如果打电话时间与现在时间相差1分钟以上，不跳转
                    if (isStart) {
                        ServiceApi.answerCall(context, sceneTalkId, String.valueOf(15), null);
                    }
                    boolean isClickable = System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(callTime).getTime() < 1 * 60 * 1000;
                    if (isClickable && !isStart) {
                            long fromUserId = customBody.optLong("fromUserId"); // 场景对方的id
                            String fromNickName = customBody.optString("fromNickName");
                            int sceneId = customBody.optInt("sceneId");
                            Intent sceneIntent = new Intent(context, SceneChartAnswerActivity.class);
                            sceneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            sceneIntent.putExtra("sceneTalkId", sceneTalkId);
                            sceneIntent.putExtra("fromUserId", fromUserId);
                            sceneIntent.putExtra("fromNickName", fromNickName);
                            sceneIntent.putExtra("sceneId", sceneId);
                            String fromProfileImgUrl = customBody.optString("profileImgUrl");
                            UserInfo sceneUser = new UserInfo();
                            sceneUser.setUserId(fromUserId);
                            sceneUser.setNickName(fromNickName);
                            sceneUser.setProfileImgUrl(fromProfileImgUrl);
                            sceneIntent.putExtra("user", sceneUser);
                            context.startActivity(sceneIntent);
                    }

                } catch (Exception e) {
                }
            } else if (contentType.equals("13")) {
                int answerContent = customBody.optInt("answerContent");//接听和拒绝标示
                long sceneTalkId = customBody.optLong("sceneTalkId");
                EventBus.getDefault().post(new PageCursor(answerContent).setOffset(sceneTalkId));
            } else if (contentType.equals("14")) {//通话结束
                DravorioApplication.getInstance().putExtra("sceneTalkOn", false);
                EventBus.getDefault().post(new PageCursor(21));
            } else if (contentType.equals("16")) {
                String content = (String) customBody.opt("content");
                String userId = customBody.optString("userId");
                String nickName = customBody.optString("userName");
                String profileImgUrl = customBody.optString("profileImgUrl");
                UserInfo userInfo = new UserInfo();
                userInfo.setUserId(Long.valueOf(userId));
                userInfo.setNickName(nickName);
                userInfo.setProfileImgUrl(profileImgUrl);
                notifyChatMessage(context, content, userInfo);

            }

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {

        }
    }

    /**
     * 缓存未读消息的id
     */
    private void cacheUnreadId(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("dravorio_local_data", Context.MODE_PRIVATE);
        if (value != null && value.length() > 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // 复制一份，直接修改getStringSet返回的集合不会被保存
            Set<String> unreadIds = new HashSet<>(sharedPreferences.getStringSet(key, new HashSet<>()));
            unreadIds.add(value);
            editor.putStringSet(key, unreadIds);
            editor.commit();
            EventBus.getDefault().post(new SessionToken(value));
        }
    }

    private void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, 300, 500, 700};   // 停止 开启 停止 开启
        vibrator.vibrate(pattern, -1);           // -1 表示不重复震动
    }

    public PendingIntent createActivityPendingIntent(Context context, int flags) {
        int requestCode = 0x1;
        Intent intent = new Intent();
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    // 打印所有的 intent extra 数据
    private static String formatExtras(Bundle bundle) {
        StringBuilder builder = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                builder.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                builder.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else {
                builder.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return builder.toString();
    }

    /**
     * 创建打开聊天界面的PendingIntent
     */
    public PendingIntent createChatPendingIntent(int flags, int requestCode, Context context, ChatMessage chatMessage, String title, boolean isOpen) {
        Intent intent = buildChatIntent(context, chatMessage, isOpen);
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    private Intent buildChatIntent(Context context, ChatMessage chatMessage, boolean isOpen) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("push_message", chatMessage.toJsonString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(chatMessage.getUserId());
        userInfo.setNickName(chatMessage.getNickName());
        userInfo.setProfileImgUrl(chatMessage.getProfileImgUrl());
        bundle.putSerializable("extra_userinfo", userInfo);
        bundle.putSerializable("extra_message_chat", chatMessage);
        intent.putExtra("push_bundle", bundle);
        if (isOpen) {
            intent.putExtra("to_page", MessageTypes.MessageType.CHAT.name());
            intent.setClass(context, BootActivity.class);
        } else {
            intent.setClass(context, MessageChatActivity.class);
        }
        return intent;
    }

    /**
     * 收到新粉丝推送
     */
    private void notifyNewFans(Context context, String title, String userId) {
        UserInfo userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(context, "login_userInfo.dat");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (userInfo == null) {
            //用户没登陆，点击通知跳转到启动界面
            intent.putExtra("to_page", MessageTypes.MessageType.NEW_FANS.name());
            intent.setClass(context, BootActivity.class);

        } else {
            intent.putExtra("new_fans_flag", true);
            intent.setClass(context, HomeActivity.class);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationUtils.showNotification(context, "闹你TV", title, "", pendingIntent);
        cacheUnreadId(context, "new_fans_id_set", userId);
        Intent mineBroadcast = new Intent();
        mineBroadcast.putExtra("new_fans_flag", true);
        mineBroadcast.setAction("com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast");
        context.sendBroadcast(mineBroadcast);
    }

    /**
     * 发布新视频提示
     */
    private void notifyNewVideo(Context context, String title, String userId) {
        UserInfo userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(context, "login_userInfo.dat");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("extra_userinfo_id", userId);
        intent.putExtra("user_bundle", bundle);
        if (userInfo == null) {
            //用户没登陆，点击通知跳转到启动界面
            intent.putExtra("to_page", MessageTypes.MessageType.NEW_VIDEO.name());
            intent.setClass(context, BootActivity.class);
        } else {
            intent.putExtra("to_page", MessageTypes.MessageType.NEW_VIDEO.name());
            intent.setClass(context, HisHomeActivity.class);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationUtils.showNotification(context, "闹你TV", title, "", pendingIntent);
    }


    /**
     * 收到新主题推送
     */
    private void notifyNewTopic(Context context, String title, String userId) {
        UserInfo userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(context, "login_userInfo.dat");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("extra_userinfo_id", userId);
        intent.putExtra("user_bundle", bundle);
        if (userInfo == null) {
            intent.putExtra("to_page", MessageTypes.MessageType.NEW_TOPIC.name());
            intent.setClass(context, BootActivity.class);
        } else {
            intent.putExtra("to_page", MessageTypes.MessageType.NEW_TOPIC.name());  // 目的页面
            intent.setClass(context, HisHomeActivity.class);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationUtils.showNotification(context, "闹你TV", title, "", pendingIntent);
    }

    /**
     * 收到相册评论消息
     */
    private void notifyAlbumComment(Context context, String title, String albumId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("dravorio_local_data", Context.MODE_PRIVATE);
        Set<String> comented_album_ids = sharedPreferences.getStringSet("get_new_album_comment", null);
        if (comented_album_ids == null) {
            comented_album_ids = new HashSet<>();
        }
        comented_album_ids.add(albumId);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("get_new_album_comment");
        editor.commit();
        editor.putStringSet("get_new_album_comment", comented_album_ids);
        editor.commit();
        EventBus.getDefault().post(new SessionToken(albumId));
        UserInfo userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(context, "login_userInfo.dat");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (userInfo == null) {
            intent.putExtra("to_page", MessageTypes.MessageType.NEW_ALBUM_COMMENT.name());
            intent.setClass(context, BootActivity.class);
        } else {
            intent.putExtra("new_album_comment_flag", true);
            intent.setClass(context, HomeActivity.class);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationUtils.showNotification(context, "闹你TV", title, "", pendingIntent);
        Intent mineBroadcast = new Intent();
        mineBroadcast.putExtra("new_album_comment_flag", true);
        mineBroadcast.setAction("com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast");
        mineBroadcast.putExtra("new_commented_album_id", albumId);
        context.sendBroadcast(mineBroadcast);
    }


    /**
     * 收到相册回复消息
     */
    private void notifyAlbumCommentReply(Context context, String title, String albumId) {
        UserInfo userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(context, "login_userInfo.dat");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_album_id",albumId);
        if (userInfo == null) {
            intent.putExtra("to_page", MessageTypes.MessageType.ALBUM_COMMENT_REPLY.name());
            intent.setClass(context, BootActivity.class);
        } else {
            intent.setClass(context, AlbumCommentActivity.class);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationUtils.showNotification(context, "闹你TV", title, "", pendingIntent);
    }
    /**
     * 收到主题评论消息
     */
    private void notifyTopicComment(Context context, String title, String topicId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("dravorio_local_data", Context.MODE_PRIVATE);
        Set<String> comented_topic_ids = sharedPreferences.getStringSet("get_new_topic_comment", null);
        if (comented_topic_ids == null) {
            comented_topic_ids = new HashSet<>();
        }
        comented_topic_ids.add(topicId);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("get_new_topic_comment");
        editor.commit();
        editor.putStringSet("get_new_topic_comment", comented_topic_ids);
        editor.commit();
        EventBus.getDefault().post(new SessionToken(topicId));
        UserInfo userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(context, "login_userInfo.dat");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (userInfo == null) {
            intent.putExtra("to_page", MessageTypes.MessageType.NEW_TOPIC_COMMENT.name());
            intent.setClass(context, BootActivity.class);
        } else {
            intent.putExtra("new_topic_comment_flag", true);
            intent.setClass(context, HomeActivity.class);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationUtils.showNotification(context, "闹你TV", title, "", pendingIntent);
        Intent mineBroadcast = new Intent();
        mineBroadcast.putExtra("new_topic_comment_flag", true);
        mineBroadcast.setAction("com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast");
        mineBroadcast.putExtra("new_commented_topic_id", topicId);
        context.sendBroadcast(mineBroadcast);
    }

    /**
     * 收到主题回复消息
     */
    private void notifyTopicCommentReply(Context context, String title, String topicId) {
        UserInfo userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(context, "login_userInfo.dat");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_topic_id",topicId);
        if (userInfo == null) {
            intent.putExtra("to_page", MessageTypes.MessageType.TOPIC_COMMENT_REPLY.name());
            intent.setClass(context, BootActivity.class);
        } else {
            intent.setClass(context, TopicCommentsActivity.class);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationUtils.showNotification(context, "闹你TV", title, "", pendingIntent);
    }


    /**
     * 有乱聊推流提示
     */
    private void notifyChatMessage(Context context, String title, UserInfo userInfo) {
        if (ActivityStack.isAppForeground(context) && ActivityStack.isChatActivityTop(context) && MessageTypes.INVALID_ID == userInfo.getUserId()) {// 如果程序在前台并且已经进入聊天界面后不跳转到聊天界面
            NotificationUtils.showNotification(context, "闹你TV", title, "", createActivityPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            UserInfo user = (UserInfo) ObjectFileStore.readObjectFromFile(context, "login_userInfo.dat");
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra_userinfo", userInfo);
            intent.putExtra("user_bundle", bundle);
            if (user == null) { // 用户没有登录时先跳转至启动界面
                intent.putExtra("to_page", MessageTypes.MessageType.CHAT.name());  // 目的页面 同时携带参数
                intent.setClass(context, BootActivity.class);
            } else {
                intent.setClass(context, MessageChatActivity.class);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationUtils.showNotification(context, "闹你TV", title, "", pendingIntent);
        }
    }


}
