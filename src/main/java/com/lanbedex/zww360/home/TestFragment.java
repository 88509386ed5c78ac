/*
 * Builds the home screen: a title bar, a floating promo image above a banner carousel, and a
 * tabbed ViewPager of topic pages, all filled from server responses and reloaded by
 * pull-to-refresh. The first pull-to-refresh calls loadBanners and loadTopics. loadTopics builds a
 * new RoomListCommonPagerAdapter from the topics list, and the adapter's pages are looked up by
 * the same index as topics, so the two lists must stay in the same order. Later pull-to-refresh
 * and load-more gestures are passed to whichever child fragment is on screen. Banner taps go
 * through handleBannerLink, which can open a web page, another activity, or a bottom pay dialog.
 * The pay dialog starts a WeChat or Alipay payment; an Alipay success returns through the
 * main-thread handler, which then asks the server for the recharge record.
 */
package com.lanbedex.zww360.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hyphenate.util.DensityUtil;
import com.makeramen.roundedimageview.RoundedImageView;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.bean.AliPayResult;
import com.lanbedex.zww360.bean.BannerInfo;
import com.lanbedex.zww360.bean.RechargeInfo;
import com.lanbedex.zww360.bean.TopicNewBean;
import com.lanbedex.zww360.main.CommonWebView;
import com.lanbedex.zww360.main.LoginPreViewActivity;
import com.lanbedex.zww360.main.RechargeActivity;
import com.lanbedex.zww360.personal.PersonalActivity;
import com.lanbedex.zww360.setting.SettingNewActivity;
import com.lanbedex.zww360.setting.ShareActivity;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.JsonUtils;
import com.lanbedex.zww360.utils.PrefsHelper;
import com.lanbedex.zww360.view.MyTitleBar;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import name.quanke.app.libs.emptylayout.EmptyLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class TestFragment extends Fragment {
    /**
     * Log tag used by the topic and payment callbacks.
     */
    private String tag = "TestFragment";
    private RefreshLayout refreshLayout;
    private EmptyLayout emptyLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Banner banner;
    private ImageView floatImage;
    private FrameLayout floatLayout;
    private ImageView floatCloseImage;
    /**
     * Set in onCreateView by casting getActivity(), so this fragment must be hosted by a
     * HomeActivity. It is used as the Context for intents, Glide, toasts and preferences.
     */
    private HomeActivity homeActivity;
    private RoomListCommonPagerAdapter pagerAdapter;
    /**
     * Milliseconds each carousel slide stays up, passed to banner.setDelayTime.
     */
    private int bannerDelay = 3500;
    /**
     * Carousel entries after loadBanners has moved the first server entry into floatBanner. Index
     * i here matches bannerImages index i and the position the carousel reports on click.
     */
    private ArrayList<BannerInfo> banners = new ArrayList<>();
    /**
     * One entry per ViewPager page, in adapter order. A non-empty topic name marks a page that is
     * a RoomListCommonFragment; any other page is treated as a CommonWebFragment.
     */
    private List<TopicNewBean> topics = new ArrayList<>();
    /**
     * Stays true until loadTopics gets at least one topic. While true, a refresh calls loadTopics;
     * after that, refreshes go to the current page instead.
     */
    private boolean firstLoad = true;
    private int currentPage = 0;
    /**
     * Image URLs handed to the carousel, filled in the same order as banners.
     */
    private List<String> bannerImages=new ArrayList<>();
    /**
     * Read once in onCreateView. It is sent with the banner and topic requests and appended to
     * type-4 banner links. The payment methods read a fresh copy from preferences instead.
     */
    private String token;
    /**
     * First entry of the latest banner response, shown in the floating layer; null until a
     * response with entries arrives.
     */
    private BannerInfo floatBanner;
    /**
     * Kept so that showPayDialog can create a fresh dialog on each call; the dialog made in
     * onViewCreated is replaced there.
     */
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        homeActivity = ((HomeActivity) getActivity());
        // The token is read before the view exists because onViewCreated already starts requests
        // that send it.
        token = PrefsHelper.getInstance(homeActivity).getString("token");
        return inflater.inflate(R.layout.fragment_test, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MyTitleBar myTitleBar = view.findViewById(R.id.test_title_bar);
        myTitleBar.setLeftIcon(R.drawable.icon_personal);
        // The left icon opens the personal page and the right icon opens settings.
        myTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(homeActivity, PersonalActivity.class));
            }
        });
        myTitleBar.setRightIcon(R.drawable.icon_setting);
        myTitleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(homeActivity, SettingNewActivity.class));
            }
        });
        //初始化空布局状态
        emptyLayout = view.findViewById(R.id.emptyLayout);
        //设置empty的点击监听，决定如何重新加载的
        emptyLayout.setErrorButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断网络可用状况
                if (AppUtils.isNetworkAvailable(homeActivity)) {
                    // The error-button listener is registered before refreshLayout is assigned
                    // further down this method, hence the null check. autoRefresh fires the
                    // onRefresh listener set below.
                    if (refreshLayout != null) {
                        refreshLayout.autoRefresh();
                    }
                } else {
                    //跳转到手机的设置页面，让用户选择如何设置网络的
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            }
        });
        //初始化娃娃机房间的合集条目布局
        initViewPager(view);
        //初始化首页浮动层和轮播图
        initFloatAndBanner(view);
        //SmartRefreshLayout
        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        //开启下拉刷新,设置刷新监听
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                // Posting with zero delay runs the body on a later pass of the UI message queue
                // instead of inside the listener callback itself.
                TestFragment.this.refreshLayout.getLayout().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 判断网络可用状况
                        if (AppUtils.isNetworkAvailable(homeActivity)) {
                            loadBanners();
                            // Only the first successful topic load builds the adapter and tabs.
                            // After that, a refresh reloads the banners and leaves the current
                            // page to reload its own content.
                            if (firstLoad) {
                                loadTopics();
                            } else {
                                if(pagerAdapter != null){
                                    // The page type is chosen from the topic at the ViewPager's
                                    // current index, and the cast that follows depends on that
                                    // choice. The pages list must therefore hold a fragment of the
                                    // matching class at the same index.
                                    if (!topics.get(viewPager.getCurrentItem()).getTopicName().equals("")) {
                                        RoomListCommonFragment roomListCommonFragment = (RoomListCommonFragment) pagerAdapter.pages.get(viewPager.getCurrentItem());
                                        // The room list page receives the shared refreshLayout, so
                                        // it can run its own refresh against the same widget.
                                        roomListCommonFragment.onRefresh(refreshLayout);
                                    } else {
                                        CommonWebFragment commonWebFragment = (CommonWebFragment) pagerAdapter.pages.get(viewPager.getCurrentItem());
                                        // A web page only gets the layout bound to it; no content
                                        // refresh is triggered from here.
                                        commonWebFragment.bindRefreshLayout(refreshLayout);
                                    }
                                }
                            }
                        } else {
                            // With no network, the error view is shown and the refresh is ended so
                            // the header does not keep spinning. The error button then either
                            // retries or opens Wi-Fi settings.
                            emptyLayout.setVisibility(View.VISIBLE);
                            emptyLayout.showError();
                            refreshLayout.finishRefresh();
                        }
                    }
                }, 0);
            }
        });

        //设置 上拉加载的监听
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(final RefreshLayout layout) {
                TestFragment.this.refreshLayout.getLayout().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //按当前页的类型交给对应的Fragment处理
                        if (pagerAdapter != null) {
                            // Load-more is forwarded only while the layout still reports a load in
                            // progress.
                            if (TestFragment.this.refreshLayout.isLoading()) {
                                if (!topics.get(viewPager.getCurrentItem()).getTopicName().equals("")) {
                                    RoomListCommonFragment roomListCommonFragment = (RoomListCommonFragment) pagerAdapter.pages.get(viewPager.getCurrentItem());
                                    roomListCommonFragment.onLoadMore(refreshLayout);
                                } else {
                                    CommonWebFragment commonWebFragment = (CommonWebFragment) pagerAdapter.pages.get(viewPager.getCurrentItem());
                                    commonWebFragment.bindRefreshLayout(refreshLayout);
                                }

                            }
                        }
                        // The footer is closed here, right after the call has been handed to the
                        // child page, whether or not the child's own loading has finished.
                        refreshLayout.finishLoadmore();
                    }
                }, 0);
            }
        });
        //首次加载 自动执行下拉刷新
        if (firstLoad && refreshLayout != null) {
            refreshLayout.autoRefresh();
        }

        // MyDialogStyle is applied through this builder to every dialog that showPayDialog creates
        // later.
        dialogBuilder = new AlertDialog.Builder(homeActivity, R.style.MyDialogStyle);
        dialog = dialogBuilder.create();
    }

    /**
     * 初始化首页浮动层和轮播图
     *
     * @param view
     */
    private void initFloatAndBanner(View view) {
        //首页浮动层
        floatLayout = view.findViewById(R.id.fl_float);
        floatImage = view.findViewById(R.id.iv_float);
        // The image is visible, but its container floatLayout is shown or hidden by the banner
        // response handler.
        floatImage.setVisibility(View.VISIBLE);
        //点击浮动层图片 打开浮动层链接
        floatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // floatBanner stays null until a banner response with at least one entry has
                // arrived, so taps before that do nothing.
                if (null != floatBanner) {
                    handleBannerLink(floatBanner);
                }
            }
        });
        //关闭浮动层
        floatCloseImage = view.findViewById(R.id.iv_float_close);
        floatCloseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only hides the layer for now; the next banner response that has a float
                // image shows it again.
                floatLayout.setVisibility(View.GONE);
            }
        });

        // The banner is configured here before the first loadBanners call. The response handler
        // then supplies the images and calls start.
        banner = view.findViewById(R.id.banner);
        //设置banner样式
        banner.setBannerStyle(1);
        //设置图片加载器
        banner.setImageLoader(new BannerImageLoader());
        //设置轮播时间
        banner.setDelayTime(bannerDelay);
        //设置指示器位置（当banner模式中有指示器时）
        banner.setIndicatorGravity(7);
        //       banner设置方法全部调用完毕时最后调用
        loadBanners();
    }

    /**
     * Dispatches on the banner's link type, 0 to 5; any other value does nothing. Callers pass
     * either floatBanner after a null check or banners.get(position) from the carousel.
     */
    private void handleBannerLink(BannerInfo bannerInfo) {
        String hyperLink = null;
        if (bannerInfo != null) {
            hyperLink = bannerInfo.getHyperlink();
        }
        switch (bannerInfo.getLinkType()) {
            case 0:
                // 如果超链接为空，或者为空字符串，则不处理点击事件
                if(!TextUtils.isEmpty(hyperLink) && hyperLink.startsWith("http")){
                    Intent intent = new Intent();
                    intent.setClass(homeActivity, CommonWebView.class);
                    intent.putExtra("webUrl", hyperLink);
                    startActivity(intent);
                }
                break;
            case 1:
                startActivity(new Intent(homeActivity, RechargeActivity.class));
                break;
            case 2:
                startActivity(new Intent(homeActivity, ShareActivity.class));
                break;
            case 3:
                // Type 3 opens the pay dialog with the banner's payIndex as the charge rule id.
                showPayDialog(String.valueOf(bannerInfo.getPayIndex()), "");
                break;
            case 4:
                if(!TextUtils.isEmpty(hyperLink) && hyperLink.startsWith("http")){
                    Intent intent = new Intent();
                    intent.setClass(homeActivity, CommonWebView.class);
                    // Type 4 appends the token directly to the link, so the link has to end where
                    // the token value belongs. For example, a link ending in "?token=" becomes
                    // "?token=abc" when the token is "abc".
                    intent.putExtra("webUrl", hyperLink + token);
                    startActivity(intent);
                }
                break;
            case 5:
                // Type 5 builds an intent from the banner's group key only if
                // AppUtils.isQqInstalled reports true; otherwise a toast is shown. The result of
                // openScheme is not used.
                if(AppUtils.isQqInstalled(homeActivity)){
                    String qqGroupKey = bannerInfo.getQqGroupKey();
                    openScheme(!TextUtils.isEmpty(qqGroupKey) ? qqGroupKey : "");
                }else {
                    AppUtils.showToast("",homeActivity);
                }
                break;
        }
    }

    /**
     * 功能: 以给定的key拼接scheme并启动对应的Intent
     *
     * @param keyStr 群key
     * @return 成功: true,失败: false
     */
    public boolean openScheme(String keyStr) {
        // Builds an implicit intent whose data URI is the key joined to a prefix. It returns false
        // when startActivity throws, for example ActivityNotFoundException when no app handles the
        // URI.
        Intent intent = new Intent();
        String url = "" + keyStr;
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * 初始化ViewPager
     *
     * @param view
     */
    private void initViewPager(View view) {
        viewPager = view.findViewById(R.id.viewPager);
        // Keeps one page on each side of the current page alive, so neighbouring child fragments
        // keep their state while swiping.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Only looked up here; tabs are built and linked to the pager in loadTopics once topics
        // exist.
        tabLayout = view.findViewById(R.id.tableLayout);
    }

    /**
     * 接口实现： fragment Ui布局加载完毕以后加载轮播图区域数据
     */
    private void loadBanners() {
        // Posts the token, version "2" and the platform header. The list in the response is split
        // into the float entry (index 0) and the carousel entries. For example, 4 entries give
        // floatBanner = entry 0 and a 3-slide carousel, and a tap on slide 1 opens banners.get(1),
        // which is response entry 2.
        RequestParams requestParams = new RequestParams("https://www.api-server.example:8080/app/api/banner/getBanner");
        requestParams.addParameter("token", token);
        requestParams.addParameter("version", "2");
        requestParams.addHeader("head", "android");
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("","mBanner-info" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        List<BannerInfo> infos = JsonUtils.parseArray(jsonObject.getString("list"), BannerInfo[].class);
                        // An empty or missing list leaves banners as it was, so the carousel keeps
                        // what the earlier response filled it with.
                        if (null != infos && infos.size() > 0) {
                            banners.clear();
                            banners.addAll(infos);
                        }
                        if (null != banners && banners.size() > 0) {
                            // 获取浮动层图片地址和点击地址跳转链接
                            floatBanner = banners.get(0);
                            // 列表中删除浮动图,其余轮播图放到轮播图列表中
                            banners.remove(0);
                            // Clearing before refilling keeps bannerImages the same length and
                            // order as banners, so click positions map to the right entry.
                            if (null != bannerImages && bannerImages.size() > 0) {
                                bannerImages.clear();
                            }
                            for (int i = 0; i < banners.size(); i++) {
                                bannerImages.add(banners.get(i).getImageUrl());
                            }
                            // The view and Glide work is posted to the UI thread with
                            // runOnUiThread.
                            homeActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != floatBanner && !TextUtils.isEmpty(floatBanner.getImageUrl())) {
                                        // 显示浮动层并加载浮动层图片
                                        floatLayout.setVisibility(View.VISIBLE);
                                        Glide.with(homeActivity).load(floatBanner.getImageUrl()).placeholder(R.drawable.home_float_image).crossFade().into(floatImage);
                                    } else {
                                        floatLayout.setVisibility(View.GONE);
                                    }
                                    banner.setVisibility(View.VISIBLE);
                                    //设置图片集合
                                    banner.setImages(bannerImages);
                                    banner.start();
                                    //设置图片点击跳转
                                    banner.setOnBannerListener(new OnBannerListener() {
                                        @Override
                                        public void OnBannerClick(int position) {
                                            BannerInfo bannerInfo = banners.get(position);
                                            handleBannerLink(bannerInfo);
                                        }
                                    });
                                }
                            });
                        } else {
                            // 隐藏banner显示
                            banner.setVisibility(View.GONE);
                        }
                    } else {
                        // Status "401" sends the user to the login preview, overwrites each stored
                        // session and account value in preferences, and finishes the host
                        // activity.
                        String statusCode = jsonObject.getString("statusCode");
                        if ("401".equals(statusCode)) {
                            startActivity(new Intent(homeActivity, LoginPreViewActivity.class));
                            AppUtils.showToast(getString(R.string.client_un_authorize), homeActivity);
                            PrefsHelper instance = PrefsHelper.getInstance(homeActivity);
                            instance.putString2("userId", "");
                            instance.putString2("token", "");
                            instance.putString2("iconRealPath", "");
                            instance.putString2("userJson", "");
                            instance.putString2("coinsSum", "");
                            instance.putString2("phone", "");
                            instance.putString2("password", "");
                            instance.putString2("weixinId", "");
                            instance.putString2("weixinPwd", "");
                            instance.putString2("memerId", "");
                            instance.putString2("loginPwd", "");
                            homeActivity.finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Network errors, cancellation and completion are ignored, so the carousel keeps its
            // earlier state.
            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 接口实现： 请求娃娃机房间 分类数据 并显示
     */
    private void loadTopics() {
        // Replaces topics only when the response holds at least one item. Each successful call
        // builds a new adapter and resets the pager and tabs. A single topic hides the tab strip;
        // two or more get custom tab views and a highlighted first tab.
        RequestParams params = new RequestParams("https://www.api-server.example:8080/app/api/doll/topic");
        params.addParameter("token", token);
        params.addHeader("head", "android");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d(tag, "topic_list: " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        String topicsJson = jsonObject.getString("resultData");
                        if (!TextUtils.isEmpty(topicsJson)) {
                            List<TopicNewBean> topicsTem = JsonUtils.parseArray(topicsJson, TopicNewBean[].class);
                            if (null != topicsTem && topicsTem.size() > 0) {
                                if (topics.size() > 0) {
                                    topics.clear();
                                }
                                topics.addAll(topicsTem);
                            }
                            if (null != topics && topics.size() > 0) {
                                // Hides a leftover error or empty view from an earlier failed
                                // attempt.
                                if (emptyLayout.isShown()) {
                                    // 隐藏空数据显示
                                    emptyLayout.hide();
                                    emptyLayout.setVisibility(View.GONE);
                                }
                                //初始化ViewPager
                                pagerAdapter = new RoomListCommonPagerAdapter(TestFragment.this, topics);
                                viewPager.setAdapter(pagerAdapter);
                                if (topics.size() <= 1) {
                                    tabLayout.setVisibility(View.GONE);
                                } else {
                                    tabLayout.setupWithViewPager(viewPager, true);
                                    // Clearing also removes the listener that setupWithViewPager
                                    // added, so the new listener moves the pager itself with
                                    // setCurrentItem.
                                    tabLayout.clearOnTabSelectedListeners();
                                    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                                        @Override
                                        public void onTabSelected(TabLayout.Tab tab) {
                                            // getCustomView is non-null only after the loop below
                                            // sets the custom views. Selections made by the user
                                            // come later, so they find the views in place.
                                            TextView tabItemTitle = tab.getCustomView().findViewById(R.id.tv_tab_item_title);
                                            tabItemTitle.setSelected(true);
                                            tabItemTitle.setTextColor(Color.BLACK);
                                            viewPager.setCurrentItem(tab.getPosition());
                                        }

                                        @Override
                                        public void onTabUnselected(TabLayout.Tab tab) {
                                            TextView tabItemTitle = tab.getCustomView().findViewById(R.id.tv_tab_item_title);
                                            tabItemTitle.setTextColor(Color.GRAY);
                                            tabItemTitle.setSelected(false);
                                        }

                                        @Override
                                        public void onTabReselected(TabLayout.Tab tab) {
                                        }
                                    });
                                    // Each tab gets the view made by pagerAdapter.createTabView
                                    // for the same index, so the tab count must match the
                                    // adapter's page count.
                                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                                        TabLayout.Tab tab = tabLayout.getTabAt(i);
                                        if (tab != null) {
                                            tab.setCustomView(pagerAdapter.createTabView(i));
                                        }
                                    }
                                    //第一个TabItem被选中
                                    TextView tabItemTitle = tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tv_tab_item_title);
                                    tabItemTitle.setTextColor(Color.BLACK);
                                    tabItemTitle.setSelected(true);
                                    //选中第一页
                                    viewPager.setCurrentItem(0);
                                    styleTabTitles(tabLayout);
                                }
                                if (!firstLoad && pagerAdapter != null) {
                                    if (!topics.get(viewPager.getCurrentItem()).getTopicName().equals("")) {
                                        RoomListCommonFragment roomListCommonFragment = (RoomListCommonFragment) pagerAdapter.pages.get(viewPager.getCurrentItem());
                                        roomListCommonFragment.onRefresh(refreshLayout);
                                    } else {
                                        CommonWebFragment commonWebFragment = (CommonWebFragment) pagerAdapter.pages.get(viewPager.getCurrentItem());
                                        commonWebFragment.bindRefreshLayout(refreshLayout);
                                    }
                                }
                                // firstLoad is cleared only after a non-empty topic list. An empty
                                // result or a failure leaves it true, so the next refresh calls
                                // loadTopics again.
                                firstLoad = false;
                            } else {
                                emptyLayout.setVisibility(View.VISIBLE);
                                emptyLayout.showEmpty();
                            }
                            refreshLayout.finishRefresh();
                        }
                    } else {
                        // Status "401" logs out through AppUtils and closes the host activity.
                        String statusCode = jsonObject.getString("statusCode");
                        if ("401".equals(statusCode)) {
                            AppUtils.logout(homeActivity);
                            homeActivity.finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // Passing false marks the refresh as failed. The error view's button then retries
                // or opens network settings.
                refreshLayout.finishRefresh(false);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyLayout.showError();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                // Cancellation shows the empty view instead of the error view.
                refreshLayout.finishRefresh(false);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyLayout.showEmpty();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Tab的大小设置
     *
     * @param tabLayout
     */
    public void styleTabTitles(final TabLayout tabLayout) {
        // Posting defers the work until the tab strip has been laid out, so widths can be read.
        // The private "mTextView" field of each tab view is reached by reflection. If that field
        // is missing or blocked, the exception is caught and styling stops at that tab.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Child 0 of the TabLayout is taken to be the LinearLayout strip that holds
                    // one view per tab.
                    LinearLayout mTabsContainer = (LinearLayout) tabLayout.getChildAt(0);
                    int tabCount = mTabsContainer.getChildCount();
                    int tabChildWidth = 0;
                    // The margin is 10dp converted to pixels for this device. For example, at
                    // density 3 it becomes 30px, so a tab with 120px of text takes 120px plus 30px
                    // on each side.
                    int margin = DensityUtil.dip2px(tabLayout.getContext(), 10);
                    int minTabLayoutWidth = DensityUtil.dip2px(tabLayout.getContext(), 50);
                    for (int i = 0; i < tabCount; i++) {
                        View childTabView = mTabsContainer.getChildAt(i);
                        Field textViewField = childTabView.getClass().getDeclaredField("mTextView");
                        textViewField.setAccessible(true);
                        TextView mTextView = (TextView) textViewField.get(childTabView);
                        //获取文本字体、控件
                        Typeface typefaceNumber = Typeface.createFromAsset(homeActivity.getAssets(), "");
                        //禁止显示多行
                        mTextView.setMaxLines(1);
                        mTextView.setTypeface(typefaceNumber);
                        childTabView.setPadding(0, 0, 0, 0);
                        // 获取控件宽度
                        tabChildWidth = mTextView.getWidth();
                        // 未初始化，则主动测量获取宽度
                        if (tabChildWidth == 0) {
                            // measure(0, 0) passes an UNSPECIFIED spec for both sides, so the text
                            // reports its natural single-line width before layout has given it a
                            // size.
                            mTextView.measure(0, 0);
                            tabChildWidth = mTextView.getMeasuredWidth();
                        }
                        // 设置控件宽度
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) childTabView.getLayoutParams();
                        // Each tab is fixed to the width of its text, and the spacing comes only
                        // from the equal left and right margins.
                        params.width = tabChildWidth;
                        params.leftMargin = margin;
                        params.rightMargin = margin;
                        params.gravity = Gravity.CENTER;
                        childTabView.setLayoutParams(params);
                        childTabView.invalidate();
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The Banner library calls createImageView once for each slide, then displayImage with that
     * slide's entry from bannerImages.
     */
    public class BannerImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            //Glide 加载图片
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // FIT_XY stretches the image to fill the slide, ignoring its aspect ratio.
            // DiskCacheStrategy.ALL caches both the original and the resized image on disk.
            Glide.with(homeActivity).load(String.valueOf(path)).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
        }

        @Override
        public ImageView createImageView(Context context) {
            //圆角图片 并设置圆角半径
            RoundedImageView roundedImageView = new RoundedImageView(context);
            roundedImageView.setCornerRadius(20);
            return roundedImageView;
        }
    }

    /**
     * 功能: 弹出选择支付窗口
     * 传递参数 充值规则 作为参数传递到服务器端 处理
     *
     * @param chargeRuleId 充值规则id
     * @param price        充值金额
     */
    public void showPayDialog(final String chargeRuleId, final String price) {
        // A new dialog is made from the shared builder on each call and replaces the dialog field.
        // The close and payment listeners therefore dismiss the dialog shown most recently.
        dialog = dialogBuilder.create();
        View dialogView = View.inflate(homeActivity, R.layout.view_pay_select_dialog, null);
        final Window window = dialog.getWindow();
        dialog.setView(dialogView);
        dialog.setCancelable(true);
        //设置dialog显示在底部
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Full width with wrap-content height, combined with BOTTOM gravity and zero decor
        // padding, makes the dialog a bottom sheet across the screen.
        attributes.width = WindowManager.LayoutParams.FILL_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);

        final ImageView ivClose = dialogView.findViewById(R.id.iv_pay_dialog_close);
        final LinearLayout llWeixin = dialogView.findViewById(R.id.ll_pay_weixin);
        final LinearLayout llAli = dialogView.findViewById(R.id.ll_pay_ali);
        dialog.show();
        //关闭按钮事件监听
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Each payment option dismisses the dialog first, then sends its request with the same
        // charge rule id and price.
        llWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                requestWeChatPay(chargeRuleId, price);
            }
        });
        llAli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                requestAliPay(chargeRuleId, price);
            }
        });
    }

    // 微信支付
    private void requestWeChatPay(String chargeruleid, final String price) {
        // The token and user id are read fresh from preferences rather than from the token field,
        // so a login since the view was created is picked up.
        final PrefsHelper instance = PrefsHelper.getInstance(homeActivity);
        final String token = instance.getString("token");
        String userId = instance.getString("userId");

        RequestParams requestParams = new RequestParams("");
        requestParams.addBodyParameter("chargeruleid", chargeruleid); // 充值规则id
        requestParams.addParameter("price", price);
        requestParams.addParameter("memberId", userId);
        requestParams.addParameter("packageName", "");
        requestParams.addParameter("token", token);
        requestParams.addHeader("head", "android");
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                Log.e("chongzhi", s + "");
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        // 微信支付
                        RechargeInfo rechargeInfo = JsonUtils.fromJson(RechargeInfo.class, jsonObject.getString("resultData"));
                        PayReq req = new PayReq();
                        req.appId = "";
                        req.partnerId = "";
                        req.prepayId = rechargeInfo.getPrepayId();
                        req.nonceStr = rechargeInfo.getNonceStr();
                        req.timeStamp = rechargeInfo.getTimeStamp();
                        req.sign = rechargeInfo.getPaySign();
                        // Fixed package value the WeChat Pay SDK expects for app payments.
                        req.packageValue = "Sign=WXPay";
                        // The trade number is stored under "outTradeNo" in preferences so it can
                        // be looked up after the WeChat app returns.
                        instance.putString2("outTradeNo", rechargeInfo.getOutTradeNo());
                        GlobalApplication.getInstance();
                        GlobalApplication.wxApi.sendReq(req);
                    }else {
                        // Status "403" shows the server's message when it has one; any other
                        // failure shows a generic toast.
                        if ("403".equals(jsonObject.getString("statusCode"))) {
                            String message = jsonObject.getString("message");
                            if (!TextUtils.isEmpty(message)) {
                                AppUtils.showToast(message,homeActivity);
                            }else {
                                AppUtils.showToast("",homeActivity);
                            }
                        }else {
                            Log.e(tag, "");
                            AppUtils.showToast("",homeActivity);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(tag, "");
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                Log.e(tag, "");
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    // 支付宝 支付
    private void requestAliPay(String chargeruleid, final String price) {
        PrefsHelper instance = PrefsHelper.getInstance(homeActivity);
        final String token = instance.getString("token");
        String userId = instance.getString("userId");
        RequestParams requestParams = new RequestParams("");
        requestParams.addBodyParameter("chargeruleid", chargeruleid); // 充值规则id
        requestParams.addParameter("price", price);
        requestParams.addParameter("memberId", userId);
        requestParams.addParameter("packageName", "");
        requestParams.addParameter("token", token);
        requestParams.addHeader("head", "android");
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                Log.e(tag, s + "");
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        // 支付宝支付
                        JSONObject resultData = jsonObject.getJSONObject("resultData");
                        String responsebody = resultData.getString("responsebody");
                        String outtradeno = resultData.getString("outtradeno");
                        payWithAlipay(responsebody, outtradeno);
                    }else {
                        if ("403".equals(jsonObject.getString("statusCode"))) {
                            String message = jsonObject.getString("message");
                            if (!TextUtils.isEmpty(message)) {
                                AppUtils.showToast(message,homeActivity);
                            }else {
                                AppUtils.showToast("",homeActivity);
                            }
                        }else {
                            Log.e(tag, "");
                            AppUtils.showToast("",homeActivity);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(tag, "");
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                Log.e(tag, "");
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * call alipay sdk pay. 调用SDK支付
     */
    public void payWithAlipay(final String orderInfo, final String outTradeNo) {
        // payV2 blocks until the Alipay flow returns, so it runs on its own thread. The result map
        // gets the trade number added and is sent to the main-thread handler as an SDK_PAY_FLAG
        // message.
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(HomeActivity.instance);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(orderInfo, true);
                result.put("outtradeno", outTradeNo);
                Log.i("", result.toString());
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * The what value that marks Alipay results posted to handler.
     */
    private final int SDK_PAY_FLAG = 1;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    AliPayResult payResult = new AliPayResult((Map<String, String>) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    Log.i(tag, resultStatus);
                    String text = "";
                    // On status "9000", the trade number put into the map in payWithAlipay is sent
                    // to queryRechargeRecords so the server can confirm the charge.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        if (!TextUtils.isEmpty(payResult.getOuttradeno())) {
                            queryRechargeRecords(payResult.getOuttradeno());
                        }
                    } else {
                        if ("".equals(resultStatus)) {
                            text = "您取消了支付";
                        }
                    }
                    AppUtils.showToast(text, homeActivity);
                    break;
                }
                default:
                    break;
            }

        }
    };

    /**
     * 接口实现： 微信支付 和支付宝支付 成功之后 查询充值成功的记录
     *
     * @param outTradeNo
     */
    private void queryRechargeRecords(String outTradeNo) {
        // Posts the user id, token and trade number. On success it shows a toast and passes the
        // whole response to AppUtils.updateUserCoins to update the stored coin balance.
        PrefsHelper instance = PrefsHelper.getInstance(homeActivity);
        String token = instance.getString("token");
        String userId = instance.getString("userId");
        Log.e("", "用户信息参数--" + userId);

        RequestParams requestParams = new RequestParams("https://www.api-server.example:8080/app/api/charge/successfulRechargeRecords");
        requestParams.addBodyParameter("memberId", userId);
        requestParams.addParameter("token", (Object) token);
        requestParams.addParameter("", (Object) outTradeNo);
        requestParams.addHeader("head", "android");
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                Log.e("", "娃娃币用户信息" + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        AppUtils.showToast("",homeActivity);
                        AppUtils.updateUserCoins(homeActivity, jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                e.printStackTrace();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // banner启动自动播放
        banner.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        // banner停止自动播放
        banner.stopAutoPlay();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any queued payment results so none are handled after the view is gone. Both lists
        // are cleared, but firstLoad is not reset, so a new view from this same instance skips the
        // automatic refresh in onViewCreated.
        handler.removeCallbacksAndMessages(null);
        if (topics != null) {
            topics.clear();
        }
        if (banners != null) {
            banners.clear();
        }
    }
}
