/*
 * Lets the user pick an owned scene and start a scene call with another user. onCreate binds the
 * views and sets up two horizontal lists. loadScenes then gets the scene list, either from
 * ScenceResHelper's cache or by fetching it, and buildAnchorLists fills the public list from it.
 * loadPurchasedScenes then fetches the logged-in user's purchases to fill the private list and
 * preselect its first entry. Submitting rechecks the purchases of the user from the intent extras,
 * then either offers to buy the scene or makes sure its resources are downloaded before calling.
 * EventBus events update selection and purchases and drive the call dialog, while Handler messages
 * time out the wait.
 */
package com.dravorio.dravorio.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.AnchorAdapter;

import app.model2.UserInfo;
import app.model2.VersionInfo;

import app.model3.AnchorSegment;
import app.model3.PageCursor;
import app.model3.PlaybackOptions;

import app.api.ServiceApi;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import http.HttpCallback;

import com.dravorio.dravorio.DravorioApplication;
import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.util.ScenceResHelper;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.view.ChooseAnchorActivity.AnchorItem;

import de.greenrobot.event.EventBus;

import exception.HttpException;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 场景选择
 */

public class ChooseScenceActivity extends DravorioBaseActivity implements Handler.Callback {

    @Bind(R.id.listPublicAnchor)
    RecyclerView listPublicAnchor;
    @Bind(R.id.listPrivateAnchor)
    RecyclerView listPrivateAnchor;
    @Bind(R.id.tv_back)
    TextView btnBack;
    @Bind(R.id.btnSubmit)
    Button btnSubmit;

    /**
     * Backed by purchasedAnchors, so positions in events for this list index into that list.
     */
    AnchorAdapter privateAdapter;

    /**
     * Backed by allAnchors, which holds one item per scene.
     */
    AnchorAdapter publicAdapter;

    ProgressDialog connectingDialog;

    /**
     * Kept for the whole screen so openSceneChart can forward the incoming extras.
     */
    Bundle extras;

    /**
     * Id from the intent's user extra. Purchases are rechecked and calls are placed for this id,
     * not for the logged-in user.
     */
    long userId = -1;
    /**
     * Created during construction with no Looper argument, so the delayed timeout messages come
     * back to handleMessage on the main thread.
     */
    Handler handler = new Handler(this);
    /**
     * Logged-in user from the stored login file, used as payer when opening the purchase screen.
     */
    UserInfo userInfo = null;
    /**
     * Filled from the purchase fetch and from PlaybackOptions events, and may hold the same id
     * more than once.
     */
    List<Integer> purchasedProductIds = new ArrayList<>();
    ArrayList<ChooseAnchorActivity.AnchorItem> purchasedAnchors = new ArrayList<>();
    /**
     * Target of the submit button. Null until an owned anchor is preselected or picked in the
     * private list.
     */
    private ChooseAnchorActivity.AnchorItem selectedAnchor = null;
    ArrayList<ChooseAnchorActivity.AnchorItem> allAnchors = new ArrayList<>();
    private ProgressDialog loadingDialog;
    /**
     * Stays null until loadScenes finds or fetches the scene list; findScene searches it.
     */
    List<VersionInfo> scenes;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_scene);
        // The user extra is required. userId comes from it, while userInfo comes from the login
        // file, so the two are kept apart.
        extras = getIntent().getExtras();
        UserInfo userinfo  = (UserInfo) extras.getSerializable("user");
        userId= userinfo.getUserId();

        userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(this, "login_userInfo.dat");
        EventBus.getDefault().register(this);
        // Must come before initViews, which sets adapters on the bound RecyclerViews.
        ButterKnife.bind(this);
        initViews();
        // Must follow initViews: with cached scenes, buildAnchorLists runs at once and uses
        // publicAdapter.
        loadScenes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops delivery to the three onEventMainThread handlers registered in onCreate.
        EventBus.getDefault().unregister(this);
    }

    private void loadPurchasedScenes() {
        // This local shadows the userInfo field.
        UserInfo userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(this, "login_userInfo.dat");
        ServiceApi.getMyPurchases(getApplicationContext(), userInfo.getUserId(), new HttpCallback() {
            @Override
            public void onSuccess(String arg0) {
                if (arg0 != null) {
                    JSONArray object;
                    try {
                        object = new JSONArray(arg0);
                        if (object != null) {
                            for (int i = 0; i < object.length(); i++) {
                                JSONObject jsonObject1 = (JSONObject) object.get(i);
                                String productType = jsonObject1.optString("productType");
                                String productId = jsonObject1.optString("productId");
                                // Only entries whose productType is the string 2 are kept;
                                // openExhibition requests the same type.
                                if (productType.equals("2")) {
                                    purchasedProductIds.add(Integer.valueOf(productId));
                                }
                            }

                            // Runs once, after the whole array is read.
                            showOwnedAnchors(purchasedProductIds);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    UiUtils.showToast(ChooseScenceActivity.this, "加载失败请重试");
                    finish();
                }
            }

            @Override
            public void onFailure(HttpException arg0, int arg1, Exception arg2) {
                UiUtils.showToast(ChooseScenceActivity.this, "加载失败请重试");
                finish();
            }
        });
    }

    private void showLoading() {
        showProgress("加载中");
    }

    /**
     * Each call makes a new dialog and stores it in loadingDialog, so dismissLoading closes the
     * most recent one.
     */
    private void showProgress(String desc) {
        loadingDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        loadingDialog.setMessage(desc);
        loadingDialog.show();
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Linear scan; an id counts as owned if it appears at least once.
     */
    private boolean isPurchased(int productId) {
        for (Integer pId : purchasedProductIds) {
            if (pId == productId) return true;
        }
        return false;
    }

    private void initViews() {

        TextView txtLabelBuy = (TextView)findViewById(R.id.txtLabelBuy);
        txtLabelBuy.setText("光聊干嘛，直接上动作"+ URLDecoder.decode("%F0%9F%98%8F"));

        // The two adapters differ only in the third constructor argument: 0 here and 1 for the
        // private list.
        publicAdapter = new AnchorAdapter(this, 1, 0, null);
        LinearLayoutManager publicLayoutManager = new LinearLayoutManager(getApplicationContext());
        publicLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        listPublicAnchor.setLayoutManager(publicLayoutManager);
        listPublicAnchor.setAdapter(publicAdapter);

        LinearLayoutManager privateLayoutManager = new LinearLayoutManager(getApplicationContext());
        privateLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        privateAdapter = new AnchorAdapter(this, 1, 1, null);
        listPrivateAnchor.setLayoutManager(privateLayoutManager);
        listPrivateAnchor.setAdapter(privateAdapter);
    }

    /**
     * Only events with startSecond 1 act. With endSecond 0 the index is a public-list position: an
     * unowned anchor opens the purchase screen with the logged-in user as both payer and buyer,
     * and an owned one is highlighted in both lists. With endSecond 1 the index is a private-list
     * position, and that anchor becomes the submit target.
     */
    public void onEventMainThread(AnchorSegment event) {
        if (event.getStartSecond() == 1) {
            if (event.getEndSecond() == 0) {

                if (!isPurchased(event.getAnchor().anchorId)) {
                    Toast.makeText(this, "还没有购买此场景", Toast.LENGTH_LONG).show();
                    openExhibition(event.getAnchor(), userInfo.getUserId(), userInfo.getUserId());

                } else {
                    publicAdapter.setSelectedPosition(event.getIndex());
                    // Public and private positions differ, so the id is looked up instead: id 9 at
                    // public index 4 may be private position 1. selectedAnchor is not changed
                    // here.
                    int position = indexOfAnchor(purchasedAnchors, event.getAnchor().anchorId);
                    if (position >= 0)
                        privateAdapter.setSelectedPosition(position);
                }
            } else if (event.getEndSecond() == 1) {
                selectedAnchor = event.getAnchor();
                privateAdapter.setSelectedPosition(event.getIndex());
                publicAdapter.setSelectedPosition(-1);
            }
        }
    }

    public void onEventMainThread(PlaybackOptions event) {
        // Counts as a purchase only when autoPlay is set and the title is the string 2; the
        // subtitle must parse as an int product id.
        if (event.isAutoPlay() && event.getTitle().equals(String.valueOf(2))) {
            int productId = Integer.valueOf(event.getSubtitle());
            // Added even if no anchor matches, so isPurchased accepts the id at once.
            purchasedProductIds.add(productId);

            AnchorItem anchor = findAnchorById(productId);
            if (anchor != null) {
                // The anchor joins the private list only when endPosition equals startPosition;
                // the selection stays as it was.
                if (event.getEndPosition() == event.getStartPosition()) {
                    purchasedAnchors.add(anchor);
                    privateAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    public ChooseAnchorActivity.AnchorItem findAnchorById(int productId) {
        for (ChooseAnchorActivity.AnchorItem item : allAnchors) {
            if (productId == item.anchorId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the position of the first anchor with the id, or -1; it maps ids onto private-list
     * positions.
     */
    public int indexOfAnchor(ArrayList<ChooseAnchorActivity.AnchorItem> anchors, int anchorId) {
        for (int i = 0; i < anchors.size(); i++) {
            if (anchors.get(i).anchorId == anchorId) return i;
        }
        return -1;
    }

    /**
     * Gives the anonymous callbacks the activity as a Context.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Fetches the price of the type 2 product with the anchor's id, then opens ExhibitionActivity
     * with the anchor's details; payUser and buyUser are passed through unchanged. The loading
     * dialog closes on every outcome. An empty body or a failure only shows a toast, and the
     * screen stays open.
     */
    private void openExhibition(final AnchorItem anchor, final long payUser, final long buyUser) {
        showLoading();
        String productType = "2";
        String productId = anchor.anchorId + "";
        ServiceApi.getProductById(this, productType, productId, new HttpCallback() {
            @Override
            public void onSuccess(String arg0) {
                dismissLoading();
                if (!TextUtils.isEmpty(arg0)) {
                    try {
                        JSONObject object = new JSONObject(arg0);
                        String productPrice = object.optString("productPrice");
                        Intent intent = new Intent();
                        intent.setClass(getContext(), ExhibitionActivity.class);
                        intent.putExtra("type", 2);
                        intent.putExtra("productId", anchor.anchorId+"");
                        intent.putExtra("imgProduct", anchor.imageUrl);
                        intent.putExtra("imgProductTag", "drawable://2130837856");

                        Bundle bundle = new Bundle();
                        bundle.putString("title", anchor.name);
                        bundle.putString("price", productPrice);
                        bundle.putLong("payUser", payUser);
                        bundle.putLong("buyUser", buyUser);
                        bundle.putString("anchorFolder", anchor.folder);
                        intent.putExtras(bundle);
                        startActivity(intent);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    UiUtils.showToast(getContext(), "加载失败请重试");
                }

            }

            @Override
            public void onFailure(HttpException arg0, int arg1, Exception arg2) {
                dismissLoading();
                UiUtils.showToast(getContext(), "加载失败请重试");
            }
        });
    }

    @OnClick(R.id.tv_back)
    public void onBackClick(){
        finish();
    }

    @OnClick(R.id.btnSubmit)
    public void onBtnSubmitClick() {
        if (selectedAnchor == null) {
            Toast.makeText(ChooseScenceActivity.this, "还没有购买情调聊天", Toast.LENGTH_LONG).show();
        } else {
            showLoading();
            ServiceApi.getMyPurchases(this, userId, new HttpCallback() {
                @Override
                public void onSuccess(String arg0) {
                    dismissLoading();
                    if (arg0 != null) {
                        JSONArray object;
                        try {
                            object = new JSONArray(arg0);
                            if (object != null) {
                                // Starts true and flips on a match. With selected id 7, an entry
                                // with type 2 and id 7 leads to enterScene.
                                boolean notPurchased = true;
                                for (int i = 0; i < object.length(); i++) {
                                    JSONObject jsonObject1 = (JSONObject) object.get(i);
                                    String productType = jsonObject1.optString("productType");
                                    String productId = jsonObject1.optString("productId");
                                    if (productType.equals("2")) {
                                        // Ids are compared as text, so 7 matches only the string
                                        // 7.
                                        if (productId.equals(selectedAnchor.anchorId + "")) {
                                            notPurchased = false;
                                        }
                                    }
                                }
                                if (notPurchased) {
                                    showPurchaseDialog();
                                } else {
                                    enterScene();
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        UiUtils.showToast(ChooseScenceActivity.this, "加载失败请重试");
                    }
                }

                @Override
                public void onFailure(HttpException arg0, int arg1, Exception arg2) {
                    dismissLoading();
                    UiUtils.showToast(ChooseScenceActivity.this, "加载失败请重试");
                }
            });
        }
    }

    private void showPurchaseDialog() {
        new AlertDialog.Builder(this)
                .setMessage("该好友尚未购买此场景哟~")
                .setPositiveButton("帮TA购买", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The logged-in user pays and userId is the buyer.
                        openExhibition(selectedAnchor, userInfo.getUserId(), userId);
                    }

                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    private VersionInfo findScene(int productId) {
        for (VersionInfo scene: scenes) {
            if (scene.getProductId() == productId) return scene;
        }
        return null;
    }

    /**
     * Chooses by resource state. If the scene is already downloaded, the call starts at once. If
     * it is downloading, only the callback is attached, and its completion starts the call.
     * Otherwise updateScene is called with the scene and true, and then the callback is attached.
     */
    private void enterScene() {
        int productId = selectedAnchor.anchorId;
        VersionInfo version = findScene(productId);
        if (ScenceResHelper.getInstance().checkDownloadState(version.getProductKey())) {
            requestPeerTalk();
        } else if (ScenceResHelper.getInstance().isSceneDownloading(productId)) {
            downloadResource(productId);
        } else {
            ScenceResHelper.getInstance().updateScene(version, true);
            downloadResource(productId);
        }
    }

    /**
     * onDownloading opens a progress dialog through loadingDialog. onUpdate closes that same dialog,
     * then starts the call. Neither does anything once the screen is finishing.
     */
    private void downloadResource(int productId) {
        ScenceResHelper.getInstance().bindCallback(productId, new ScenceResHelper.ResourceCallback() {
            @Override
            public void onDownloading() {
                if (isFinishing()) return;
                showProgress("正在下载该资源包，请稍等...");
            }

            @Override
            public void onUpdate() {
                if (isFinishing()) return;
                dismissLoading();
                UiUtils.showToast(ChooseScenceActivity.this, "资源准备完毕");
                requestPeerTalk();
            }
        });
    }

    /**
     * Shows the dialog and arms the first 45 second timeout before the request goes out. Success
     * does nothing here, because the result arrives later as PageCursor events.
     */
    private void requestPeerTalk() {
        showConnectingDialog();
        ServiceApi.callUser(this, userId, selectedAnchor.anchorId, new HttpCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onFailure(HttpException error, int errorNo, Exception e) {
                dismissConnectingDialog();
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                UiUtils.showToast(this, "无法接通对方，对方不在线或者网络不好");
                dismissConnectingDialog();
                break;
            case 2:
                UiUtils.showToast(this, "对方无应答");
                dismissConnectingDialog();
                break;
        }
        return false;
    }

    private void showConnectingDialog() {
        connectingDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        connectingDialog.setCanceledOnTouchOutside(false);
        connectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        connectingDialog.setMessage("正在接通对方,请稍后...");
        connectingDialog.show();
        Message msg = Message.obtain();
        msg.what = 1;
        // 45 * 1000 ms is 45 seconds. Any PageCursor page from 11 to 15 removes this message.
        handler.sendMessageDelayed(msg, 45 * 1000);
    }

    public void onEventMainThread(PageCursor event) {
        // Page 11 updates the dialog text and swaps timeout 1 for a fresh timeout 2. Page 12
        // cancels both timeouts and opens the scene chart. Pages 13 to 15 cancel both timeouts and
        // close the dialog with different toasts. Other pages are ignored.
        switch (event.getPage()) {
            case 11:
                if (connectingDialog != null) {
                    connectingDialog.setMessage("已经接通对方，\n正在等待对方回应...");
                }
                handler.removeMessages(1);
                Message msg = Message.obtain();
                msg.what = 2;
                handler.sendMessageDelayed(msg, 45 * 1000);
                break;
            case 12:
                handler.removeMessages(1);
                handler.removeMessages(2);
                UiUtils.showToast(this, "对方已同意");
                dismissConnectingDialog();
                openSceneChart(event);
                break;
            case 13:
                handler.removeMessages(1);
                handler.removeMessages(2);
                UiUtils.showToast(this, "对方已拒绝");
                dismissConnectingDialog();
                break;
            case 14:
                handler.removeMessages(1);
                handler.removeMessages(2);
                UiUtils.showToast(this, "对方未响应");
                dismissConnectingDialog();
                break;
            case 15:
                handler.removeMessages(1);
                handler.removeMessages(2);
                UiUtils.showToast(this, "对方正忙，请稍候重试");
                dismissConnectingDialog();
                break;
        }
    }


    /**
     * Passes selectedAnchor's id as sceneId, the event's offset as sceneTalkId and userId. After
     * starting the screen, it sets sceneTalkOn to true in the application.
     */
    private void openSceneChart(PageCursor event) {
        Intent intent = new Intent();
        intent.setClass(this, SceneChartActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("productName", selectedAnchor.name);
        intent.putExtra("imgProduct", selectedAnchor.imageUrl);
        intent.putExtra("imgProductTag", "drawable://2130837857");
        Bundle bundle = new Bundle();
        bundle.putInt("sceneId", selectedAnchor.anchorId);
        bundle.putLong("sceneTalkId", event.getOffset());
        bundle.putLong("userId", userId);
        intent.putExtras(bundle);
        // Keys from the incoming intent are added after bundle and overwrite any bundle entries
        // with the same name.
        intent.putExtras(extras);
        startActivity(intent);
        DravorioApplication.getInstance().putExtra("sceneTalkOn", true);
    }

    private void dismissConnectingDialog() {
        // Does nothing if there is no dialog or it is hidden, so every timeout and event path can
        // call it.
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }
    }

    /**
     * Uses the cached scenes if present; otherwise it fetches and parses them. An empty body or a
     * failure closes the screen after a toast.
     */
    private void loadScenes() {
        scenes = ScenceResHelper.getInstance().getScenes();
        if (scenes == null) {
            showLoading();
            ScenceResHelper.getInstance().fetchScenes(new ScenceResHelper.SceneLoadCallback() {
                @Override
                public void onSuccess(String content) {
                    dismissLoading();
                    if (TextUtils.isEmpty(content)) {
                        UiUtils.showToast(ChooseScenceActivity.this, "加载失败");
                        finish();
                    } else {
                        scenes = VersionInfo.parseList(content);
                        buildAnchorLists();
                    }
                }

                @Override
                public void onFailure() {
                    dismissLoading();
                    UiUtils.showToast(ChooseScenceActivity.this, "加载失败");
                    finish();
                }
            });
        } else {
            buildAnchorLists();
        }
    }

    /**
     * Makes one item per scene with its id, name and icon. The purchase fetch starts only after
     * this, because showOwnedAnchors matches ids against allAnchors.
     */
    private void buildAnchorLists() {

        for(VersionInfo scene: scenes) {
            AnchorItem item = new AnchorItem();
            item.anchorId = scene.getProductId();
            item.name = scene.getProductName();
            item.imageUrl = scene.getIcon();
            allAnchors.add(item);
        }

        publicAdapter.setAnchors(allAnchors);
        loadPurchasedScenes();
    }

    /**
     * For each purchased id in order, appends every anchor with that id. Ids [5, 3] over anchors
     * [3, 5, 7] give [5, 3] and preselect 5. An id listed twice adds its anchor twice, and ids
     * with no scene are skipped.
     */
    public void showOwnedAnchors(List<Integer> purchasedProductIds) {
        for (int productId : purchasedProductIds) {
            for (ChooseAnchorActivity.AnchorItem anchor : allAnchors) {
                if (productId == anchor.anchorId) {
                    purchasedAnchors.add(anchor);
                }
            }
        }
        privateAdapter.setAnchors(purchasedAnchors);
        // With nothing owned, selectedAnchor stays null and submit only shows a toast.
        if (!purchasedAnchors.isEmpty()) {
            selectedAnchor = purchasedAnchors.get(0);
            privateAdapter.setSelectedPosition(0);
        }
        privateAdapter.notifyDataSetChanged();
    }
}
