/*
 * Shows one doll's name, material, size and images for a room. handleArguments reads the ids from
 * the bundle, initView binds the views, reads the token and starts a POST to dollParticulars. The
 * reply fills the particulars and images fields. A handler on the main looper then receives
 * message 1 and runs updateViews, which hides every row whose data is missing. Those two fields
 * are the state shared between the network callback and the UI update.
 */
package com.lanbedex.zww360.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.adapter.DollImageAdapter;
import com.lanbedex.zww360.base.BaseFragment;
import com.lanbedex.zww360.bean.DollImageBean;
import com.lanbedex.zww360.bean.DollParticularsBean;
import com.lanbedex.zww360.utils.JsonUtils;
import com.lanbedex.zww360.utils.PrefsHelper;
import com.lanbedex.zww360.view.KaTongTextView;

import java.util.List;

import org.xutils.common.Callback;
import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 娃娃房间的介绍和娃娃图片
 */
public class DollDetailFragment extends BaseFragment {

    private KaTongTextView roomNameView;
    private TextView dollNameView, dollMaterialView, dollSizeView;
    private RecyclerView imageRecyclerView;
    private DollImageAdapter imageAdapter;

    /**
     * dollId holds the bundle's "roomId" value and is sent as the dollId parameter; both fields
     * stay null when no bundle is given.
     */
    private String dollId, roomName;
    private PrefsHelper userStore;
    private String token;
    /**
     * Written by the network callback and read by updateViews; each stays null when its part of
     * the reply is empty or unparsed.
     */
    private DollParticularsBean particulars;
    private List<DollImageBean> images;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_doll_detail;
    }

    @Override
    protected void handleArguments(Bundle savedInstanceState) {
        super.handleArguments(savedInstanceState);
        // With a null bundle, nothing is read, and updateViews later hides the room name header.
        if (savedInstanceState != null) {
            dollId = savedInstanceState.getString("roomId");
            roomName = savedInstanceState.getString("roomName");
        }
    }

    @Override
    protected void initView() {
        super.initView();
        roomNameView = (KaTongTextView) findView(R.id.tv_room_doll_name);
        dollNameView = (TextView) findView(R.id.tv_doll_name);
        dollMaterialView = (TextView) findView(R.id.tv_doll_material);
        dollSizeView = (TextView) findView(R.id.tv_doll_size);
        imageRecyclerView = (RecyclerView) findView(R.id.doll_image_recycler_view);

        userStore = PrefsHelper.getInstance(activity);
        // Read once here, so the request carries the token stored when the view was created.
        token = userStore.getString("token");

        // Called only after the views are bound, because the reply leads to updateViews touching
        // them.
        loadDollDetail();
    }

    @Override
    protected void initListener() {
        super.initListener();
    }

    /**
     * 加载娃娃信息和娃娃图片集合
     */
    private void loadDollDetail() {
        RequestParams params = new RequestParams("https://www.app-server.example:8080/icrane/api/dollRoom/dollParticulars");
        params.addParameter("dollId", dollId);
        params.addParameter("token", token);
        params.addHeader("head", "android");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    Log.e("DollDetailFragment", "" + result);
                    JSONObject json = new JSONObject(result);
                    // A false success flag sends no message, so the layout keeps its defaults and
                    // nothing is hidden.
                    if (json.getBoolean("success")) {
                        // resultData must be an object. A missing key throws JSONException, which
                        // is caught below and sends no update.
                        JSONObject data = json.getJSONObject("resultData");
                        String dollObj = data.getString("dollParticulars");
                        // An empty value skips parsing and leaves the field as it was.
                        if (!TextUtils.isEmpty(dollObj)) {
                            particulars = JsonUtils.fromJson(DollParticularsBean.class, dollObj);
                        }
                        String imageArray = data.getString("dollImgList");
                        if (!TextUtils.isEmpty(imageArray)) {
                            images = JsonUtils.parseArray(imageArray, DollImageBean[].class);
                        }
                        // Routes the update through the main-looper handler, so the views change
                        // on the UI thread.
                        messageHandler.sendMessage(messageHandler.obtainMessage(1));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable t, boolean isOnCallback) {
                Log.e("DollDetailFragment", "", t);
                // Errors still trigger an update; with no data, all three rows and the image list
                // are hidden, and the header shows only if roomName is set.
                messageHandler.sendMessage(messageHandler.obtainMessage(1));
            }

            @Override
            public void onCancelled(Callback.CancelledException error) {
                // A cancelled request sends no message, so the views are not updated.
                Log.e("DollDetailFragment", "");
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 绘制娃娃信息和娃娃图片集合
     */
    private void updateViews() {
        if (TextUtils.isEmpty(roomName)) {
            roomNameView.setVisibility(View.GONE);
        } else {
            roomNameView.setText(roomName);
        }
        // Each row is hidden on its own. For example, a name "Bear", an empty type and a size
        // "20cm" show only the name and size rows.
        if (particulars != null) {
            if (TextUtils.isEmpty(particulars.getName())) {
                findView(R.id.ll_doll_name).setVisibility(View.GONE);
            } else {
                dollNameView.setText(particulars.getName());
            }
            if (TextUtils.isEmpty(particulars.getType())) {
                findView(R.id.ll_doll_material).setVisibility(View.GONE);
            } else {
                dollMaterialView.setText(particulars.getType());
            }
            if (TextUtils.isEmpty(particulars.getSize())) {
                findView(R.id.ll_doll_size).setVisibility(View.GONE);
            } else {
                dollSizeView.setText(particulars.getSize());
            }
        } else {
            findView(R.id.ll_doll_name).setVisibility(View.GONE);
            findView(R.id.ll_doll_material).setVisibility(View.GONE);
            findView(R.id.ll_doll_size).setVisibility(View.GONE);
        }

        // A new adapter is created on each update; a null or empty list hides the image list
        // instead.
        if (images != null && images.size() > 0) {
            imageRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
            imageAdapter = new DollImageAdapter(activity, images);
            imageRecyclerView.setAdapter(imageAdapter);
        } else {
            imageRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Bound to the main looper so that handleMessage runs on the UI thread. Only message 1 does
     * anything; other values are ignored.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    updateViews();
                    break;
                default:
                    break;
            }
        }
    };

}
