/*
 * Lets the user pick an anchor to edit from two horizontal lists: the anchors defined under the
 * assets "anchor" folder, and the ones the user has bought. Asset anchors load synchronously in
 * initViews, while purchases come from the server and fill purchasedIds and privateAnchors in a
 * callback. AnchorSegment events, handled on the main thread, change the selection, and picking an
 * unbought public anchor opens ExhibitionActivity with that product's details. A PlaybackOptions
 * event later adds the bought anchor to the private list, and the submit button opens
 * AnchorEditActivity for selectedAnchor, which stays null until something is selected.
 */
package com.dravorio.dravorio.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.AnchorAdapter;

import app.model2.UserInfo;

import app.model3.AnchorSegment;
import app.model3.PlaybackOptions;

import app.api.ServiceApi;

import http.HttpCallback;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.MiscUtils;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.util.UiUtils;

import de.greenrobot.event.EventBus;

import exception.HttpException;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseAnchorActivity extends DravorioBaseActivity {

    @Bind(R.id.listPublicAnchor)
    RecyclerView listPublicAnchor;

    @Bind(R.id.btnSubmit)
    Button btnSubmit;

    @Bind(R.id.tv_back)
    TextView btnBack;

    @Bind(R.id.listPrivateAnchor)
    RecyclerView listPrivateAnchor;


    /**
     * One anchor as read from its asset folder: anchorId and imageUrl come from conf.properties,
     * and folder is the subfolder name passed on to the edit and purchase screens.
     */
    public static class AnchorItem {
        public String name;

        public String imageUrl;

        public int anchorId;

        public String folder;
    }

    /**
     * Product ids of purchased anchors, filled from the server response in loadPurchases and
     * appended by the purchase event; isPurchased scans it linearly.
     */
    List<Integer> purchasedIds = new ArrayList<Integer>();

    /**
     * Bought anchors shown in the private list; its entries are the same objects held in
     * allAnchors, matched by id.
     */
    ArrayList<AnchorItem> privateAnchors;

    AnchorAdapter privateAdapter;

    AnchorAdapter publicAdapter;

    /**
     * The anchor the submit button will open; while it is null, submit only shows a toast.
     */
    private AnchorItem selectedAnchor = null;
    UserInfo userInfo = null;

    ArrayList<AnchorItem> allAnchors = new ArrayList<AnchorItem>();


    private ProgressDialog progressDialog;

    private Context getActivityContext()
    {
        return ChooseAnchorActivity.this;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_anchor);

        // finish() does not return from onCreate, so event registration and view setup still run,
        // and onDestroy unregisters either way.
        if (!MiscUtils.isMicrophoneAvailable(this)){
            Toast.makeText(this, "请打开录音权限", Toast.LENGTH_LONG).show();
            finish();
        }

        // Registration enables the two onEventMainThread handlers, which EventBus delivers on the
        // UI thread.
        EventBus.getDefault().register(this);

        ButterKnife.bind(this);

        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads the stored login user and requests that user's purchases. From a non-empty JSON array
     * it keeps only entries whose productType is "1" as anchor ids, then fills the private list
     * from them and selects its first entry.
     */
    private void loadPurchases() {

        UserInfo userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(ChooseAnchorActivity.this, "login_userInfo.dat");

        ServiceApi.getMyPurchases(this, userInfo.getUserId(), new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        if(jsonArray != null){
                            for (int i=0; i<jsonArray.length(); i++){
                                JSONObject obj = (JSONObject) jsonArray.get(i);
                                String type = obj.optString("productType");
                                String productId = obj.optString("productId");
                                // Example:
                                // [{"productType":"1","productId":"12"},{"productType":"2","productId":"4"}]
                                // adds only 12.
                                if(type.equals("1")){
                                    purchasedIds.add(Integer.valueOf(productId));
                                }
                            }

                            // Purchased ids that match no asset anchor add nothing to the private
                            // list.
                            collectPurchasedAnchors(privateAnchors, purchasedIds);

                            if (! privateAnchors.isEmpty()) {
                                selectedAnchor = privateAnchors.get(0);
                                privateAdapter.setSelectedPosition(0);
                            }
                            privateAdapter.notifyDataSetChanged();
                            privateAdapter.notifyDataSetChanged();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // An empty body is treated like a failure: a toast is shown and the screen
                    // closes.
                    UiUtils.showToast(ChooseAnchorActivity.this, "加载失败请重试");
                    finish();
                }
            }

            @Override
            public void onFailure(HttpException error, int errorNo, Exception e) {
                // No dialog is shown on this path, so this call relies on the null check in
                // hideLoading.
                hideLoading();
                UiUtils.showToast(ChooseAnchorActivity.this, "加载失败请重试");
                finish();
            }
        });
    }

    private void showLoading() {
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage("加载中");
        progressDialog.show();
    }

    /**
     * Does nothing when showLoading has not run, since progressDialog is still null.
     */
    private void hideLoading() {
        if(null != progressDialog) {
            progressDialog.dismiss();
        }
    }

    private boolean isPurchased(int anchorId) {
        for(int purchasedId : purchasedIds) {
            if (purchasedId == anchorId) return true;
        }

        return false;
    }

    private void initViews() {

        TextView buyLabel = (TextView)findViewById(R.id.txtLabelBuy);
        buyLabel.setText("帮你装傻卖萌玩疯癫" + URLDecoder.decode("%F0%9F%98%84"));

        // Asset anchors must be in allAnchors before purchases are matched against them and before
        // the public adapter wraps the list.
        loadAnchorsFromAssets();

        loadPurchases();

        privateAnchors = new ArrayList<>();

        // The third constructor argument is 0 here and 1 for the private adapter. The
        // AnchorSegment handler likewise treats an end second of 0 as the public list and 1 as the
        // private one.
        publicAdapter = new AnchorAdapter(ChooseAnchorActivity.this, 0, 0, allAnchors);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        listPublicAnchor.setLayoutManager(linearLayoutManager);
        listPublicAnchor.setAdapter(publicAdapter);


        LinearLayoutManager privateEditLayoutManager = new LinearLayoutManager(getApplicationContext());
        privateEditLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        privateAdapter = new AnchorAdapter(ChooseAnchorActivity.this, 0, 1, privateAnchors);
        listPrivateAnchor.setLayoutManager(privateEditLayoutManager);
        listPrivateAnchor.setAdapter(privateAdapter);

        if (! privateAnchors.isEmpty()) {
            selectedAnchor = privateAnchors.get(0);
            privateAdapter.setSelectedPosition(0);
        }

    }


    /**
     * A start second of 0 marks an anchor selection, and the end second tells which list it came
     * from. For the public list, an unbought anchor starts the purchase flow and leaves the
     * selection unchanged. A bought anchor is selected in the public list, and also in the private
     * list if it is found there.
     */
    public void onEventMainThread(AnchorSegment event) {

        if (event.getStartSecond() == 0) {

            if (event.getEndSecond() == 0) {
                if ( ! isPurchased(event.getAnchor().anchorId)) {
                    Toast.makeText(this, "还没有购买此主播", Toast.LENGTH_LONG).show();


                    buyAnchor(event.getAnchor());
                } else {
                    selectedAnchor = event.getAnchor();
                    publicAdapter.setSelectedPosition(event.getIndex());

                    // Example: private ids [7, 3] and a pick of public anchor 3 selects private
                    // position 1; an id that is not found gives -1, and the private selection is
                    // left as it was.
                    int index = indexOfAnchor(privateAnchors, event.getAnchor().anchorId);

                    if (index >= 0)
                        privateAdapter.setSelectedPosition(index);
                }
            } else if (event.getEndSecond() == 1) { // private

                selectedAnchor = event.getAnchor();

                privateAdapter.setSelectedPosition(event.getIndex());

                // -1 is passed as the public position because the choice came from the private
                // list.
                publicAdapter.setSelectedPosition(-1);

            }
        }
    }

    /**
     * Handles a completed purchase: with autoplay set and title "1", the subtitle is parsed as the
     * anchor id and recorded as purchased. If it matches an asset anchor, that anchor is appended
     * to the private list.
     */
    public void onEventMainThread(PlaybackOptions event) {

        if (event.isAutoPlay()) {

            // buy
            if (event.getTitle().equals(String.valueOf(1))) {
                int anchorId = Integer.valueOf(event.getSubtitle());
                purchasedIds.add(anchorId);

                AnchorItem anchorItem = findAnchorById(anchorId);

                // An id with no asset folder is still marked purchased but adds no list entry.
                if (anchorItem != null) {
                    privateAnchors.add(anchorItem);
                    privateAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Linear search that returns the first position whose anchorId matches, or -1.
     */
    public int indexOfAnchor(ArrayList<AnchorItem> anchorItems, int anchorId) {

        for (int i = 0; i < anchorItems.size(); i++)
            if (anchorItems.get(i).anchorId == anchorId) return i;

        return -1;
    }

    @OnClick(R.id.tv_back)
    public void onBackClick() {
        onBackPressed();
    }

    /**
     * Reads the login user into the userInfo field before the request, because the callback uses
     * it for both payUser and buyUser.
     */
    private void buyAnchor(final AnchorItem anchor) {

        userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(ChooseAnchorActivity.this, "login_userInfo.dat");

        showLoading();

        // "1" is the same product type that loadPurchases counts as anchors; the anchor id is sent
        // as the product id.
        ServiceApi.getProductById(ChooseAnchorActivity.this,"1", String.valueOf(anchor.anchorId) , new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                hideLoading();
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject obj = new JSONObject(result);

                        String price = obj.optString("productPrice");
                        String title = obj.optString("productName");


                        // The product's name and price, plus the anchor's id, image and folder,
                        // are passed to ExhibitionActivity. A JSON parse error only logs and
                        // leaves the screen as it is.
                        Intent it = new Intent();
                        it.setClass(getActivityContext(),ExhibitionActivity.class);

                        it.putExtra("type",1);
                        it.putExtra("productId",String.valueOf(anchor.anchorId));
                        it.putExtra("imgProduct",anchor.imageUrl);
                        it.putExtra("imgProductTag","drawable://2130837857");
                        Bundle bundle = new Bundle();
                        bundle.putString("title",title);
                        bundle.putString("price",price);
                        bundle.putLong("payUser",userInfo.getUserId());
                        bundle.putLong("buyUser",userInfo.getUserId());
                        bundle.putString("anchorFolder", anchor.folder);
                        it.putExtras(bundle);
                        startActivity(it);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    UiUtils.showToast(getActivityContext(), "加载失败请重试");
                }
            }

            @Override
            public void onFailure(HttpException error, int errorNo, Exception e) {
                hideLoading();
                UiUtils.showToast(getActivityContext(), "加载失败请重试");
            }
        });

    }

    /**
     * Needs a non-null selectedAnchor; onBtnSubmitClick checks this before calling.
     */
    private void openEditActivity() {
        Intent intent = new Intent();
        intent.setClass(this, AnchorEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("anchor", selectedAnchor.anchorId);
        bundle.putString("anchorFolder", selectedAnchor.folder);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @OnClick(R.id.btnSubmit)
    public void onBtnSubmitClick() {

        if (selectedAnchor == null) {
            Toast.makeText(this, "还没有购买选择主播", Toast.LENGTH_LONG).show();
        } else {
            openEditActivity();
        }
    }


    /**
     * Builds allAnchors from each subfolder of assets/anchor, reading the id and icon keys from
     * its conf.properties.
     */
    private void loadAnchorsFromAssets() {

        AssetManager assetManager = getAssets();

        try {
            String[] folders = assetManager.list("anchor");
            for (int i = 0; i < folders.length; i++) {

                AnchorItem anchorItem = new AnchorItem();
                String folder = folders[i];

                String fullPath = "anchor" + "/" + folder;
                String confFile = fullPath + "/" + "conf.properties";
                Properties properties = new Properties();
                properties.load(assetManager.open(confFile));


                int anchorId = Integer.valueOf(properties.getProperty("id"));

                anchorItem.folder = folder;
                anchorItem.imageUrl = "assets://" + fullPath + "/" +  properties.getProperty("icon");
                anchorItem.anchorId = anchorId;

                allAnchors.add(anchorItem);

            }

        } catch (IOException e) {
            // An IOException ends the loop, so anchors read before it stay in allAnchors and later
            // folders are skipped.
            e.printStackTrace();
        }

    }


    /**
     * Returns the first asset anchor with that id, or null if there is none.
     */
    public AnchorItem findAnchorById(int anchorId) {

        for(AnchorItem item : allAnchors)
            if (anchorId == item.anchorId) return item;

        return null;
    }

    /**
     * Appends, in purchasedIds order, every asset anchor whose id matches; purchases [5, 2] over
     * asset ids [2, 5, 9] add anchor 5, then anchor 2. A repeated id adds its anchor again, and
     * the target list is appended to, not cleared.
     */
    public void collectPurchasedAnchors(ArrayList<AnchorItem> privateAnchors, List<Integer> purchasedIds) {

        for (int purchaseId : purchasedIds) {
            for(AnchorItem anchorItem : allAnchors) {
                if (purchaseId == anchorItem.anchorId) {
                    privateAnchors.add(anchorItem);
                }
            }
        }
    }

}
