/*
 * Builds the Mine tab from the user cached in login_userInfo.dat and swaps one of three child
 * fragments into fl_mine_content. On each resume it shows red dots read from the
 * dravorio_local_data prefs. A receiver registered in onCreate and unregistered in onDestroy
 * serves ACTION. An update_user_info extra reloads the user from the server and rewrites the
 * cache. Message, album and topic flags are forwarded under the matching sub-page action, and then
 * the dots are refreshed. The receiver can fire before the view exists, hence the rootView checks.
 */
package com.dravorio.dravorio.view.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.AutoLogin;
import app.api.ServiceApi;
import app.model2.UserInfo;

import http.HttpCallback;

import exception.HttpException;

import com.dravorio.dravorio.BaseFragment;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.customview.RoundedBitmapDisplayer;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.view.FansActivity;
import com.dravorio.dravorio.view.FollowsActivity;
import com.dravorio.dravorio.view.SettingActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.Set;

import org.json.JSONObject;

/**
 * The Mine tab: the signed-in user's header (from login_userInfo.dat), the follows, fans and
 * settings buttons, and the sub-pages of own videos, own topics and conversations. Push and
 * profile changes reach it as broadcasts on mMineFragmentBroadCast, which it hands on to the
 * sub-page they concern.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The action this fragment listens on; the receiver only gets intents with it.
     */
    static final String ACTION = "com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast";

    /**
     * Set in onAttach; used for the receiver, the prefs, the cache file and starting other
     * screens.
     */
    Activity activity;
    View rootView;
    UserInfo userInfo;
    /**
     * The selected tab view. showPage compares against it to skip reopening the same page.
     */
    View currentTab;
    MineBroadCastReceiver receiver;

    /**
     * The default icon stands in while loading, for an empty URL and on failure. Avatars are
     * cached on disk and drawn rounded.
     */
    DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_user_icon)
            .showImageForEmptyUri(R.drawable.default_user_icon)
            .showImageOnFail(R.drawable.default_user_icon)
            .cacheOnDisk(true).displayer(new RoundedBitmapDisplayer()).build();

    @Override
    public int getPageType() {
        return 6;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so it outlives view recreation.
        receiver = new MineBroadCastReceiver();
        activity.registerReceiver(receiver, new IntentFilter(ACTION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mine, container, false);
        int[] buttons = {R.id.tv_mine_follows, R.id.tv_mine_fans, R.id.imv_mine_setting,
                R.id.tv_mine_album, R.id.tv_mine_topic, R.id.tv_mine_message};
        for (int id : buttons) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        // The cached user shows at once. If nothing is stored, showUser leaves the header as laid
        // out.
        showUser((UserInfo) ObjectFileStore.readObjectFromFile(activity, "login_userInfo.dat"));

        Bundle args = getArguments();
        // An "init_page" argument of "mine_topic" opens topics. Anything else, or no arguments,
        // opens own videos.
        if (args != null && "mine_topic".equals(args.getString("init_page"))) {
            showPage(R.id.tv_mine_topic);
        } else {
            showPage(R.id.tv_mine_album);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dots are re-read on every resume, so changes written to the prefs while away show on
        // return.
        refreshRedFlags();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(receiver);
    }

    private void showUser(UserInfo user) {
        // Stored even when null, so userInfo always matches the last user read or shown.
        userInfo = user;
        if (user == null) {
            return;
        }
        ((TextView) rootView.findViewById(R.id.tv_mine_nickname)).setText(user.getNickName());
        ((TextView) rootView.findViewById(R.id.tv_mine_signature)).setText(user.getDisplaySignature());
        ((TextView) rootView.findViewById(R.id.tv_mine_follows)).setText(user.getFollowText());
        ((TextView) rootView.findViewById(R.id.tv_mine_fans)).setText(user.getFansText());
        ImageLoader.getInstance().displayImage(user.getAvatarUrl(),
                (ImageView) rootView.findViewById(R.id.imv_mine_head), avatarOptions);
    }

    /**
     * Shows one sub-page: own videos, own topics or conversations. Tapping the open one does nothing.
     */
    private void showPage(int tabId) {
        View tab = rootView.findViewById(tabId);
        // Without this check, re-tapping the selected tab would replace the page with a fresh
        // copy.
        if (tab == currentTab) {
            return;
        }
        Fragment page;
        if (tabId == R.id.tv_mine_topic) {
            page = new MineTopicFragment();
        } else if (tabId == R.id.tv_mine_message) {
            page = new MessageListFragment();
        } else {
            page = new MineAlbumFragment();
        }
        if (currentTab != null) {
            currentTab.setSelected(false);
        }
        tab.setSelected(true);
        currentTab = tab;
        // replace drops the previous child page, so the container holds one sub-page at a time.
        getChildFragmentManager().beginTransaction().replace(R.id.fl_mine_content, page).commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_mine_follows:
                startActivity(new Intent(activity, FollowsActivity.class));
                break;
            case R.id.tv_mine_fans:
                startActivity(new Intent(activity, FansActivity.class));
                break;
            case R.id.imv_mine_setting:
                startActivity(new Intent(activity, SettingActivity.class));
                break;
            // The remaining three buttons (videos, topics, conversations) are all tabs.
            default:
                showPage(v.getId());
                break;
        }
    }

    /**
     * The section dots follow the same prefs as HomeActivity's Mine badge.
     */
    private void refreshRedFlags() {
        SharedPreferences prefs = activity.getSharedPreferences("dravorio_local_data", Context.MODE_PRIVATE);
        // A dot shows when its string set exists and holds at least one entry.
        showFlag(R.id.imv_red_flag_fans, notEmpty(prefs.getStringSet("new_fans_id_set", null)));
        showFlag(R.id.imv_red_flag_message, notEmpty(prefs.getStringSet("new_message_unread_cache", null)));
        showFlag(R.id.imv_red_flag_album, notEmpty(prefs.getStringSet("get_new_album_comment", null)));
        showFlag(R.id.imv_red_flag_topic, notEmpty(prefs.getStringSet("get_new_topic_comment", null)));
        // The settings dot is a plain boolean flag rather than a set.
        showFlag(R.id.imv_red_flag_setting, prefs.getBoolean("new_remote_app_ver", false));
    }

    private static boolean notEmpty(Set<String> set) {
        return set != null && set.size() > 0;
    }

    private void showFlag(int id, boolean show) {
        rootView.findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Reloads the user from the server after follows, fans or the profile changed.
     */
    private void reloadUser(final boolean withHead) {
        ServiceApi.getUserInfo(activity, new HttpCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    UserInfo user = new UserInfo();
                    user.fillFromJson(new JSONObject(body));
                    // The avatar URL is removed from the memory and disk caches, so displayImage
                    // loads the image afresh.
                    if (withHead) {
                        ImageLoader loader = ImageLoader.getInstance();
                        MemoryCacheUtils.removeFromCache(user.getAvatarUrl(), loader.getMemoryCache());
                        DiskCacheUtils.removeFromCache(user.getAvatarUrl(), loader.getDiskCache());
                    }
                    // The cache file is rewritten before display, so the next onCreateView shows
                    // the fresh user.
                    ObjectFileStore.writeObjectToFile(activity, "login_userInfo.dat", user);
                    // rootView is null until the first onCreateView; the cache is still updated in
                    // that case.
                    if (rootView != null) {
                        showUser(user);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(HttpException error, int status, Exception e) {
                // A 401 triggers AutoLogin. Other failures leave the shown user as it was.
                if (status == 401) {
                    AutoLogin.autoLogin(activity);
                }
            }
        });
    }

    public class MineBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String update = intent.getStringExtra("update_user_info");
            if (update != null) {
                // Only the value "update_user_info_with_head" also evicts the avatar; any other
                // value reloads the user without doing so.
                reloadUser("update_user_info_with_head".equals(update));
                return;
            }
            // The sub-pages listen on their own actions; the extras are handed on unchanged.
            Intent forward = new Intent(intent);
            // Checked in this order, so an intent carrying several flags goes to the message page
            // only.
            if (intent.getStringExtra("new_message_flag") != null) {
                forward.setAction("com.dravorio.dravorio.view.fragments.mUpdateMessageBroadCast");
            } else if (intent.getBooleanExtra("new_album_comment_flag", false)) {
                forward.setAction("com.dravorio.dravorio.view.fragments.mMineAlbumBroadCastReceiver");
            } else if (intent.getBooleanExtra("new_topic_comment_flag", false)) {
                forward.setAction("com.dravorio.dravorio.view.fragments.mMineTopicBroadCastReceiver");
            } else {
                // An intent with none of these flags is not forwarded, but it still refreshes the
                // dots.
                forward = null;
            }
            if (forward != null) {
                activity.sendBroadcast(forward);
            }
            if (rootView != null) {
                refreshRedFlags();
            }
        }
    }
}
