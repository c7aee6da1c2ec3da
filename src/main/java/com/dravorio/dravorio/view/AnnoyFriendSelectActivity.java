/*
 * Lets the user pick up to five friends from a list fetched from the server and returns the choice
 * to the calling activity. The friends are loaded by ServiceApi.getFriends, parsed into UserInfo
 * items, and shown through a SelectableContactAdapter seeded with the selection passed in under
 * "selefcted_user". Typing filters the list by nickname or user id. Each tap toggles a friend and
 * updates selectedFriends. Confirm returns the selection with result code 1008, or 1009 when
 * nothing is selected; back always returns 1009.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.SelectableContactAdapter;

import app.api.AutoLogin;
import app.api.ServiceApi;

import app.model2.UserInfo;

import http.HttpCallback;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;

import exception.HttpException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AnnoyFriendSelectActivity extends DravorioBaseActivity implements View.OnClickListener{
    ListView listView;
    SelectableContactAdapter adapter;
    List<UserInfo> friends;
    TextView backButton;
    EditText searchInput;
    Button confirmButton;
    private List<UserInfo> selectedFriends;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annoy_friend_select);
        getWindow().setBackgroundDrawableResource(R.drawable.main_bg);

        listView = (ListView)findViewById(R.id.lv_contacts);
        backButton = (TextView)findViewById(R.id.tv_back);
        confirmButton = (Button)findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // May be null when the caller passed no earlier selection.
        selectedFriends = (List<UserInfo>) this.getIntent().getSerializableExtra("selefcted_user");
        searchInput = (EditText)findViewById(R.id.input_search_text);
        searchInput.addTextChangedListener(searchWatcher);
        ServiceApi.getFriends(this, new HttpCallback() {
            @Override
            public void onSuccess(String strResult) {
                try {
                    JSONArray friendsArray = new JSONArray(strResult);
                    friends = UserInfo.parseList(friendsArray);
                    adapter = new SelectableContactAdapter(friends, selectedFriends, AnnoyFriendSelectActivity.this);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(itemClickListener);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(HttpException error, int errorNo, Exception exception) {
                // A 401 response starts AutoLogin; other failures and JSON parse errors leave the
                // list empty.
                if (errorNo == 401) {
                    AutoLogin.autoLogin(AnnoyFriendSelectActivity.this);
                }
            }
        });

    }

    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable text) {
            // the friend list may not have been loaded yet
            if (friends == null || adapter == null)
                return;
            String key = text.toString();
            List<UserInfo> filtered = new ArrayList<>();
            // Keeps friends whose nickname or numeric user id contains the typed text; an empty
            // text keeps everyone.
            for (UserInfo friend : friends){
                if (friend.getNickName().contains(key) || String.valueOf(friend.getUserId()).contains(key) )
                    filtered.add(friend);
            }
            adapter.updateData(filtered, selectedFriends);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            // toggleSelection returns the selected count after the toggle. A sixth pick shows a
            // toast and is toggled back, so at most five stay selected.
            int count = adapter.toggleSelection(position);
            if (count > 5){
                UiUtils.showToast(AnnoyFriendSelectActivity.this, "最多只能选择5位好友哦~");
                adapter.toggleSelection(position);
            }
            // null stands for "no selection", which makes sendResult reply 1009.
            if (count == 0) {
                selectedFriends = null;
            } else {
                selectedFriends = adapter.getSelectedItems();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Clearing the selection first makes back return 1009, so the caller drops any picks made
        // on this screen.
        selectedFriends = null;
        sendResult();
        finish();
    }

    /**
     * 1008 carries the chosen friends as a Serializable extra; 1009 carries none.
     */
    private void sendResult() {
        Intent result = new Intent();
        if (selectedFriends != null) {
            result.putExtra("selefcted_user", (Serializable) selectedFriends);
            setResult(1008, result);
        } else {
            setResult(1009, result);
        }
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.tv_back:
                onBackPressed();
                break;
            case R.id.btn_confirm:
                sendResult();
                finish();
                break;
            default:
                break;
        }
    }
}
