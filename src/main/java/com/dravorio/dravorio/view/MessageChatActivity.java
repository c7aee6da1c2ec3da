/*
 * Runs a one-to-one chat screen with the user passed in the launching intent, showing its history,
 * sending text and voice messages, and playing voice clips. onCreate requests the newest history
 * page, and scrolling to the top while idle requests older pages through the shared page,
 * hasMoreHistory and loadingHistory fields. A voice message is recorded while the button is held
 * and uploaded with MediaUploader, which reports to the handler; a successful upload is then sent
 * as a message. Every HTTP callback checks chatAdapter, which onDestroy sets to null, so answers
 * arriving after the screen is gone do nothing.
 */
package com.dravorio.dravorio.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.ChatListAdapter;
import app.api.AutoLogin;
import app.api.ServiceApi;
import app.message.MessageTypes;
import app.model2.ChatMessage;
import app.model2.UserInfo;

import http.HttpCallback;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.recorder.AudioRecorder;
import com.dravorio.dravorio.util.DateUtil;
import com.dravorio.dravorio.util.MediaUploader;
import com.dravorio.dravorio.util.MiscUtils;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.video.common.view.LoadingDialog;
import com.dravorio.dravorio.widget.RecordingDialog;

import exception.HttpException;
import http.HttpProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageChatActivity extends DravorioBaseActivity implements
                                                          android.view.View.OnClickListener {
    ListView chatListView;
    ChatListAdapter chatAdapter;
    /**
     * List given to the adapter; onResume and the send callbacks use its size to scroll to the
     * last row.
     */
    List<ChatMessage> messages = new ArrayList<ChatMessage>();
    Button recordButton;
    EditText inputEditText;

    TextView sendButton;
    TextView backButton;
    TextView chaterNameView;

    ImageView voiceButton;
    ImageView textInputButton;
    AudioRecorder voiceRecorder;
    UserInfo currentUser;
    UserInfo chatUser;

    /**
     * The first onResume follows onCreate, which already requests the first history page, so only
     * later resumes look for a pushed message.
     */
    boolean firstResume = true;
    /**
     * Number of the history page last requested, where 1 is the newest; it is increased before
     * each older request and decreased again when that request fails.
     */
    private int page = 1;
    /**
     * A page that comes back with fewer than 8 messages means there is nothing older to load.
     */
    private int pageSize = 8;
    private boolean hasMoreHistory = true;
    /**
     * Set while a history page is requested (the first one from onCreate), so that scrolling to
     * the top again waits for its answer.
     */
    private boolean loadingHistory = true;
    /**
     * Stays -1 until the list reports its first scroll, so no older page can be requested before
     * then.
     */
    private int firstVisibleItem = -1;

    private MediaPlayer mediaPlayer;
    private LoadingDialog loadingDialog;
    private RecordingDialog recordingDialog;
    /**
     * Duration text of the last recording that was long enough; it is set before the upload starts
     * and read by sendMessage once the upload succeeds, which happens later.
     */
    private String audioTimeLong = "";

    /**
     * One MediaPlayer is shared by all clips: each play request resets it, and each stop request
     * or end of a clip returns it to the idle state.
     */
    ChatListAdapter.OnAudioListener voicePlayListener = new ChatListAdapter.OnAudioListener() {
        @Override
        public void onAudioPlay(final ChatMessage msg, final int position) {
            try {
                // reset puts the player back in the idle state, so setDataSource is accepted even
                // when another clip was playing or prepared.
                mediaPlayer.reset();
                // msgExtra holds the clip's URL, the same value sendMessage stores after an
                // upload.
                mediaPlayer.setDataSource(msg.getMsgExtra());
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        onAudioStop(position);
                        chatAdapter.stopPlayingAudio();
                    }
                });
                mediaPlayer.setLooping(false);
                // Playback starts in the prepared listener set in onCreate, not here, because
                // preparation finishes asynchronously.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e("DravorioLog", "音频播放失败：" + e.getMessage());
                chatAdapter.stopPlayingAudio();
                // If any step fails, the adapter's playing state is cleared and the screen is
                // closed.
                finish();
            }
        }

        @Override
        public void onAudioStop(int position) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // Runs even when nothing is playing, so a clip that is still preparing is dropped as
            // well.
            mediaPlayer.reset();
        }

    };
    /**
     * The upload result codes and the send callbacks post these two codes to the same handler, so
     * the loading dialog is always shown and dismissed in handleMessage.
     */
    private final int showLoadingMessage = 110;
    private final int hideLoadingMessage = 111;

    // 105: upload progress, 106: upload success, 109: upload failed
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // onDestroy nulls chatAdapter; an upload still running then reports to no screen.
            if (chatAdapter == null) {
                return;
            }
            switch (msg.what) {
                case 105:
                    Log.i("DravorioLog", "音频上传进度：" + msg.what);
                    // Each progress report only posts a request to show the dialog; no percentage
                    // is shown.
                    Message.obtain(handler,showLoadingMessage).sendToTarget();
                    break;
                case 106:
                    // obj carries the uploaded audio URL, which becomes the msgExtra of the
                    // message sent next.
                    String audioUrl = (String)msg.obj;
                    onVoiceUploaded(audioUrl);
                    Message.obtain(handler,hideLoadingMessage).sendToTarget();
                    break;
                case 109:
                    Message.obtain(handler, hideLoadingMessage).sendToTarget();
                    UiUtils.showToast(MessageChatActivity.this, "抱歉，音频发送失败~");
                    break;
                case showLoadingMessage:
                    loadingDialog.show();
                    break;
                case hideLoadingMessage:
                    loadingDialog.dismiss();
                    break;
            }
        };
    };

    ChatListAdapter.OnUserClickListener avatarClickListener = new ChatListAdapter.OnUserClickListener() {
        @Override
        public void onUserClick(UserInfo user) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // HisHomeActivity gets the user id as a string, inside a bundle under "user_bundle".
            bundle.putString("extra_userinfo_id", String.valueOf(user.getUserId()));
            intent.putExtra("user_bundle", bundle);
            intent.setClass(MessageChatActivity.this, HisHomeActivity.class);
            startActivity(intent);
        }
    };

    HttpCallback historyCallback = new HttpCallback() {

        @Override
        public void onError(HttpException t,int errorNo,Exception exception) {
            // The page that failed is requested again on the next scroll to the top.
            page--;
            if (chatAdapter != null) {
                // A 401 starts an automatic login; other errors are silent, and the next scroll to
                // the top retries.
                if(errorNo==401){
                    AutoLogin.autoLogin(MessageChatActivity.this);
                }
            }
        }

        @Override
        public void onSuccess(String t) {

            try {
                JSONObject object = new JSONObject(t);
                if (chatAdapter != null) {
                    // The current user's id is passed along with the "data" array, so currentUser
                    // must already be loaded when this answer arrives.
                    List<ChatMessage> msgs = ChatMessage.parseHistoryList(object.getJSONArray("data"),currentUser.getUserId());
                    // With pageSize 8, a page of 8 keeps paging enabled and a page of 5 turns it
                    // off.
                    if (msgs.size()>=pageSize) {
                        hasMoreHistory = true;
                    } else {
                        hasMoreHistory = false;
                    }

                    // Page 1 is the newest, so it is appended and the list scrolls to its end.
                    // Older pages are prepended, and setSelection(msgs.size()) keeps the row that
                    // was on top in view: if 8 older messages are added, the old top row is now at
                    // index 8.
                    if (page == 1) {
                        chatAdapter.appendMessages(msgs);
                        chatListView.setSelection(chatAdapter.getCount());
                    } else {
                        chatAdapter.prependMessages(msgs);
                        chatListView.setSelection(msgs.size());
                    }
                    // Only the messages in this page are marked, each one whose read time is null.
                    markUnreadAsRead(msgs);
                }
            } catch (JSONException e) {
                Log.e("DravorioLog", "对话历史返回数据异常：" + t);
            }
        }

        @Override
        public void onFinish() {
            // Clears the flag that blocks further page requests, so the next idle scroll to the
            // top can request again.
            loadingHistory = false;
        }
    };
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // An older page is requested only when scrolling stops with the first row at the top
            // and no page is being requested. page is advanced before the request.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && firstVisibleItem == 0 && !loadingHistory) {
                if (hasMoreHistory) {
                    Log.i("DravorioLog", "加载更多聊天记录");
                    page++;
                    loadingHistory = true;

                    ServiceApi.listConversation(MessageChatActivity.this,
                                              chatUser.getUserId(),
                                              page,
                                              pageSize,
                                              historyCallback);

                } else {
                    hasMoreHistory = false;
                    Log.i("DravorioLog", "没有更多聊天记录了");
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Stored because onScrollStateChanged is not given the first visible index.
            MessageChatActivity.this.firstVisibleItem = firstVisibleItem;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_chat);
        getWindow().setBackgroundDrawableResource(R.drawable.main_bg);
        setSystemUiVisibility(findViewById(R.id.root_view));

        initViews();
        voiceRecorder=new AudioRecorder();
        loadingDialog=new LoadingDialog(this, 0.5f);


        Intent intent = this.getIntent();
        Bundle bundle = intent.getBundleExtra("push_bundle");
        if (bundle != null) {
            // Set when the screen is opened from a push notification.
            chatUser = (UserInfo)bundle.getSerializable("extra_userinfo");
        }
        Bundle userBundle = intent.getBundleExtra("user_bundle");
        if (userBundle != null) {
            // Checked after push_bundle, so when both bundles carry a user, the one in user_bundle
            // wins.
            chatUser = (UserInfo)userBundle.getSerializable("extra_userinfo");
        }

        if (chatUser != null) {
            // Holds the open chat's user id while this screen is open; onBackPressed sets it back
            // to -1L.
            MessageTypes.INVALID_ID = chatUser.getUserId();
            chaterNameView.setText(chatUser.getNickName());

            // The first page request; loadingHistory starts out true, so scrolling cannot start a
            // second request before this one finishes.
            ServiceApi.listConversation(this, chatUser.getUserId(), page, pageSize, historyCallback);


            SharedPreferences pref = this.getSharedPreferences("dravorio_local_data",
                                                               Context.MODE_PRIVATE);
            // The unread cache is a set of user ids stored as strings; opening the chat removes
            // this user's id.
            Set<String> messagers = pref.getStringSet("new_message_unread_cache", null);
            if (messagers != null && messagers.contains(String.valueOf(chatUser.getUserId()))) {
                messagers.remove(String.valueOf(chatUser.getUserId()));
                SharedPreferences.Editor editor = pref.edit();
                // The set returned above has been edited in place, so the key is first cleared
                // with its own commit and only then is the edited set stored, making the second
                // write differ from what is stored.
                editor.putStringSet("new_message_unread_cache", null);
                editor.commit();

                // save back to sp
                editor.putStringSet("new_message_unread_cache", messagers);
                editor.commit();
            }

        } else {
            UiUtils.showToast(this, "用户信息获取失败");
            // finish() returns, so the rest of onCreate, including the adapter and the player,
            // still runs before the screen closes.
            finish();
        }
        // The history request started above answers asynchronously, and its callback reads
        // currentUser, which is loaded here.
        currentUser = (UserInfo)ObjectFileStore.readObjectFromFile(this, "login_userInfo.dat");
        chatAdapter = new ChatListAdapter(this, messages, currentUser, chatUser);
        chatAdapter.setUserClickListener(avatarClickListener);
        chatAdapter.setAudioListener(voicePlayListener);
        chatListView.setAdapter(chatAdapter);

        // Created once for the screen; the audio listener reuses it and onDestroy releases it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
            }
        });
    }

    /**
     * Runs on a plain background thread, with one markMessageRead request per message whose read
     * time is null. Responses go to markReadCallback, which only reacts to 401.
     */
    private void markUnreadAsRead(final List<ChatMessage> list) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ChatMessage chatMessage : list) {
                    if (chatMessage.getReadTime() == null) {
                        ServiceApi.markMessageRead(MessageChatActivity.this, String.valueOf(chatMessage.getJpushMsgId()), markReadCallback);
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so the next onResume reads the push_message extra of the new
        // intent instead of the old one.
        this.setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = this.getIntent();
        if (firstResume) {
            firstResume = false;
        } else {
            // Later resumes append the pushed message and mark it read if it has no read time. The
            // extra is removed, so the message is appended once.
            String pushMessage = intent.getStringExtra("push_message");
            if (pushMessage != null) {
                intent.removeExtra("push_message");
                ChatMessage msg = new ChatMessage();
                try {
                    msg.fromJsonWithMsgId(new JSONObject(pushMessage));
                    msg.updateSelfFlag(currentUser.getUserId());
                    chatAdapter.appendMessage(msg);
                    // Scrolls to the newly added last row.
                    chatListView.setSelection(messages.size() - 1);
                    if (msg.getReadTime() == null) {
                        ServiceApi.markMessageRead(this, String.valueOf(msg.getJpushMsgId()), markReadCallback);
                    }
                } catch (JSONException e) {
                    Log.e("DravorioLog", "MessageChatInfo 转换失败：" + e.getMessage());
                }
            }
        }
    }

    private void initViews(){
        chaterNameView = (TextView)findViewById(R.id.tv_chater_name);
        inputEditText = (EditText)findViewById(R.id.input_reply);
        sendButton = (TextView)findViewById(R.id.tv_message_send);
        backButton = (TextView)findViewById(R.id.tv_back);
        voiceButton = (ImageView)findViewById(R.id.btn_voice_record);
        textInputButton= (ImageView)findViewById(R.id.btn_text_input);
        recordButton= (Button)findViewById(R.id.btnRecordVoice);

        voiceButton.setOnClickListener(this);
        textInputButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        chatListView = (ListView)findViewById(R.id.lv_chat_content);
        chatListView.setDividerHeight(0);
        chatListView.setOnScrollListener(scrollListener);
        // The record button works by touch events rather than clicks, so the recording lasts
        // exactly as long as it is held.
        recordButton.setOnTouchListener(touchListener);
    }
    View.OnTouchListener touchListener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // The dialog is shown before recording starts, so the user sees it for the
                    // whole time the button is held.
                    showRecordingDialog();
                    voiceRecorder.startRecording();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    hideRecordingDialog();
                    // Returns the recorded file, which is uploaded only if the recording was long
                    // enough.
                    File recordFile = voiceRecorder.stopRecording();
                    // A recording that is too short shows a toast and nothing is uploaded; the
                    // event is still consumed.
                    if (!voiceRecorder.isLongRecording()) {
                        UiUtils.showToast(MessageChatActivity.this, "录音时间太短!");
                        return true;
                    }
                    // Kept in a field because the message is built only after the upload succeeds.
                    audioTimeLong = voiceRecorder.getDurationText();

                    uploadVoice(recordFile.getAbsolutePath());
                    break;
            }
            // Returning true consumes every event, so the button keeps receiving the moves and the
            // final up that end the recording.
            return true;
        }
    };
    /**
     * The dialog is created on first use and reused. Because it can be cancelled, the dismiss
     * listener stops the recorder when the dialog is closed some other way, for example with the
     * back key.
     */
    private void showRecordingDialog(){
        if (recordingDialog == null) {
            recordingDialog = new RecordingDialog(MessageChatActivity.this);
            recordingDialog.setCancelable(true);
            recordingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    voiceRecorder.stopRecording();
                }
            });
        }

        recordingDialog.show();
    }
    private void hideRecordingDialog(){
        if (recordingDialog != null && recordingDialog.isShowing()) {
            recordingDialog.dismiss();
        }
    }
    private void uploadVoice(String filePath) {
        // The loading dialog is shown before the upload starts; the handler dismisses it on result
        // code 106 or 109.
        Message.obtain(handler, showLoadingMessage).sendToTarget();
        MediaUploader uploader = new MediaUploader(handler,MediaUploader.MediaType.Audio);
        uploader.startUpload(filePath);
    }
    private void onVoiceUploaded(String audioUrl){
        // Voice messages are sent with type 2, text messages with type 1.
        sendMessage(2,audioUrl);
    }

    /**
     * Builds a message from the current user and the given URL, sends it, and adds it to the list
     * only after the server accepts it.
     */
    private void sendMessage(final int msgType,String msgUrl){
        final ChatMessage chatMessage=new ChatMessage();
        chatMessage.setMsgExtra(msgUrl);
        chatMessage.setMsgType(msgType);
        // Uses the duration kept from the last recording.
        chatMessage.setAudioTimeLong(audioTimeLong);
        chatMessage.setNickName(currentUser.getNickName());
        chatMessage.setProfileImgUrl(currentUser.getAvatarUrl());
        chatMessage.setSendTime(DateUtil.formatDateTime(new Date()));
        chatMessage.setUserId(currentUser.getUserId());
        chatMessage.updateSelfFlag(currentUser.getUserId());
        // The message text is derived from the built message by MiscUtils, so it is set only after
        // the type and URL are in place.
        String messageStr= MiscUtils.getMessageText(chatMessage);
        chatMessage.setMessage(messageStr);

        ServiceApi.sendMessage(this, chatUser.getUserId(), chatMessage.toJsonString(), 1, null, new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                if (chatAdapter != null) {
                    // The bubble is added only on success, so a failed send leaves the list
                    // unchanged.
                    chatAdapter.appendMessage(chatMessage);
                    chatAdapter.notifyDataSetChanged();
                    if (messages.size() > 0) {
                        chatListView.setSelection(messages.size() - 1);
                    }
                    inputEditText.setText(""); // 清空输入框
                }
            }
            @Override
            public void onError(HttpException t, int errorNo, Exception exception) {
                if (chatAdapter != null) {
                    if (errorNo == 401)
                        AutoLogin.autoLogin(MessageChatActivity.this);
                    else
                        UiUtils.showToast(MessageChatActivity.this, "发送失败");
                }
            }
            @Override
            public void onLoading(HttpProgress progress) {
                Message.obtain(handler, showLoadingMessage).sendToTarget();
            }
            @Override
            public void onFinish(){
                // Re-enables the send button and hides the dialog whether the request succeeded or
                // failed.
                sendButton.setEnabled(true);
                Message.obtain(handler, hideLoadingMessage).sendToTarget();

            }
        });
    }


    private void sendText() {

        String reply = inputEditText.getText().toString();

        // Input that is empty or only whitespace, such as "   ", shows a toast and sends nothing.
        if (reply == null || reply.trim().length() == 0) {
            UiUtils.showToast(MessageChatActivity.this, "您还没有输入任何文字哦");
            return;
        }
        // Stays disabled until sendCallback.onFinish, so a second tap cannot send the same text
        // while the request is running.
        sendButton.setEnabled(false);

        ChatMessage chatMessage=new ChatMessage();
        chatMessage.setMessage(reply);
        chatMessage.setNickName(currentUser.getNickName());
        chatMessage.setProfileImgUrl(currentUser.getAvatarUrl());
        chatMessage.setSendTime(DateUtil.formatDateTime(new Date()));
        chatMessage.setUserId(currentUser.getUserId());
        chatMessage.setMsgExtra("");
        chatMessage.setAudioTimeLong("");
        chatMessage.setMsgType(1);
        // Unlike sendMessage, the message sent here is not added to the list; sendCallback builds
        // the bubble after success.
        ServiceApi.sendMessage(this, chatUser.getUserId(), chatMessage.toJsonString(), 1, null, sendCallback);
    }

    private HttpCallback sendCallback = new HttpCallback() {
        @Override
        public void onLoading(HttpProgress progress) {
            Message.obtain(handler, showLoadingMessage).sendToTarget();
        }

        @Override
        public void onFinish(){
            sendButton.setEnabled(true);
            Message.obtain(handler, hideLoadingMessage).sendToTarget();
        }
        @Override
        public void onError(HttpException t, int errorNo, Exception exception) {
            if (chatAdapter != null) {
                if (errorNo == 401)
                    AutoLogin.autoLogin(MessageChatActivity.this);
                else
                    UiUtils.showToast(MessageChatActivity.this, "发送失败");
            }
        }

        @Override
        public void onSuccess(String t) {

            if (chatAdapter != null) {
                ChatMessage msg = new ChatMessage();
                // The bubble takes its text from the input field as it is when the answer arrives,
                // and the field is cleared afterwards.
                msg.setMessage(inputEditText.getText().toString());
                msg.setNickName(currentUser.getNickName());
                msg.setProfileImgUrl(currentUser.getAvatarUrl());
                msg.setSendTime(DateUtil.formatDateTime(new Date()));
                msg.setUserId(currentUser.getUserId());
                msg.updateSelfFlag(currentUser.getUserId());
                msg.setMsgExtra("");
                msg.setAudioTimeLong("");
                msg.setMsgType(1);
                chatAdapter.appendMessage(msg);
                chatAdapter.notifyDataSetChanged();
                if (messages.size() > 0) {
                    chatListView.setSelection(messages.size() - 1);
                }
                inputEditText.setText(""); // 清空输入框
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_back:
            onBackPressed();
            break;
            
        case R.id.btn_voice_record:
            // Switches to voice mode: the hold-to-record button and the keyboard toggle are shown,
            // and the text input row is hidden.
            recordButton.setVisibility(View.VISIBLE);
            textInputButton.setVisibility(View.VISIBLE);

            voiceButton.setVisibility(View.GONE);
            inputEditText.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            break;
        case R.id.btn_text_input:
            // Switches back to text mode, reversing the visibility changes of voice mode.
            recordButton.setVisibility(View.GONE);
            textInputButton.setVisibility(View.GONE);

            voiceButton.setVisibility(View.VISIBLE);
            inputEditText.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            break;
        case R.id.tv_message_send:
            // Falls through to default, which only breaks.
            sendText();
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        if (mediaPlayer != null) {
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
                // The player is reset only when a clip is playing; otherwise it is left as it is
                // and released in onDestroy.
                mediaPlayer.reset();
            }
        }
        // Clears the open-chat id set in onCreate before the screen closes.
        MessageTypes.INVALID_ID = -1L;
        this.closeInputMethod(inputEditText);
        this.finish();
    }

    private HttpCallback markReadCallback = new HttpCallback() {
        @Override
        public void onSuccess(String t) {

        }

        @Override
        public void onError(HttpException t, int errorNo, Exception exception) {
            // Only a 401 is handled, by starting an automatic login; success and other errors are
            // ignored.
            if (errorNo == 401) {
                AutoLogin.autoLogin(MessageChatActivity.this);
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Upload progress and success messages still queued are dropped. Other codes may still
        // arrive, but handleMessage returns early once chatAdapter is null.
        handler.removeMessages(105);
        handler.removeMessages(106);
        chatListView.setAdapter(null);

        // Every callback checks this field, so nulling it makes late HTTP answers and handler
        // messages do nothing.
        chatAdapter = null;
    }
}
