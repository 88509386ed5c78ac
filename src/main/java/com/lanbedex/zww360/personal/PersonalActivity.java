/*
 * Runs the user profile screen. On every resume it fetches the user record, caches it in prefs and
 * the application singleton, and fills the header views. It then loads one of three lists (owned
 * dolls, deposited dolls or grab history) into a single shared ListView, chosen by three mode
 * flags. The avatar can be replaced by a camera shot or an album pick; either one goes through the
 * system crop activity and is then uploaded. In deposit mode the user can tick dolls and either
 * redeem them for coins or send them to a delivery screen, and child screens report back through
 * onActivityResult using request codes 10, 11, 13, 1002 and 1004.
 */
package com.lanbedex.zww360.personal;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.adapter.DepositDollAdapter;
import com.lanbedex.zww360.adapter.GrabHistoryAdapter;
import com.lanbedex.zww360.adapter.MyDollAdapter;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.bean.BabyHistoryBean;
import com.lanbedex.zww360.bean.MyDollBean;
import com.lanbedex.zww360.bean.UserBean;
import com.lanbedex.zww360.main.RechargeActivity;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.JsonUtils;
import com.lanbedex.zww360.view.AppraiseDialog;
import com.lanbedex.zww360.view.BindPhoneDialog;
import com.lanbedex.zww360.view.ExchangeTipDialog;
import com.lanbedex.zww360.view.FilePathUtils;
import com.lanbedex.zww360.view.RoundedCornersTransformation;
import com.lanbedex.zww360.view.SelectImgDialog;
import com.lanbedex.zww360.view.TitleBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class PersonalActivity extends BaseActivity {

    /**
     * One toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast behind it.
     */
    private Toast toast = null;
    /**
     * MIME filter for the album picker, so the chooser offers only images.
     */
    private final String imageType = "image/*";
    /**
     * Folder under the external storage root where camera shots and cropped avatars are written;
     * initView creates it.
     */
    private final String tempDirName = "zww360/temp/";

    /**
     * Session values read from prefs in initListener; userId and token go into every server
     * request in this class.
     */
    String userId = null;
    String token = null;
    String memberCode = null;
    /**
     * Mode flags that pick which list loadUserInfo reloads; each tab case in click sets exactly
     * one of them true, and initListener can switch the start mode to deposit.
     */
    private boolean showingDolls = true;
    private boolean showingDeposit = false;
    private boolean showingGrab = false;

    @ViewInject(R.id.personal_title_bar)
    private TitleBar titleBar;//标题栏

    @ViewInject(R.id.mlistView)
    private ListView listView;//可切换列表

    @ViewInject(R.id.avata)
    private ImageView avatarView;//用户头像

    @ViewInject(R.id.iv_user_sex)
    private ImageView sexView;//用户性别

    @ViewInject(R.id.tv_goto_bind)
    private TextView phoneText;//用户手机号

    @ViewInject(R.id.tv_user_name)
    private TextView nameText;//用户名

    @ViewInject(R.id.useridbg)
    private TextView userIdText;//用户id

    @ViewInject(R.id.zhuaqutimebg)
    private TextView grabTimesText;//抓取次数

    @ViewInject(R.id.userlistdool)
    private RelativeLayout dollListLayout;//用户娃娃列表区域

    @ViewInject(R.id.exchange_button)
    private Button exchangeButton;//兑换按钮

    @ViewInject(R.id.rl_deliver)
    private RelativeLayout deliverLayout;//需要发货部分

    @ViewInject(R.id.rl_no_data_warn)
    private RelativeLayout noDataLayout;//无数据警告布局

    @ViewInject(R.id.tv_personal_doll_no_data_tip)
    private TextView noDataTip;//无数据提示

    @ViewInject(R.id.iv_personal_recharge)
    private ImageView rechargeView; //充值按钮

    /**
     * Latest parsed server lists; owned and deposit modes share dollList, so it holds whichever of
     * the two loaded last, and item click handlers read it at tap time.
     */
    private ArrayList<BabyHistoryBean> historyList;
    private ArrayList<MyDollBean> dollList;
    /**
     * selectedDolls is the deposit adapter's checked map; selectedDollIds holds its keys whose
     * value is true, and both are rebuilt on each redeem or deliver tap.
     */
    private Map<Integer, Boolean> selectedDolls;
    private ArrayList<Integer> selectedDollIds;

    private MyDollAdapter dollAdapter;
    private DepositDollAdapter orderAdapter;
    private GrabHistoryAdapter historyAdapter;

    private SelectImgDialog avatarDialog;//选择头像的弹窗
    /**
     * Stays null when external storage was not mounted during initView; onCameraSelected checks
     * this before building a capture file.
     */
    private File tempDirectory;
    /**
     * capturePath is where the camera was asked to write (read back on request 10); cropPath is
     * the crop output file (read back on 13); avatarPath is the last local image shown and
     * uploaded.
     */
    private String capturePath;
    private String cropPath;
    private String avatarPath;
    /**
     * Reference to this activity, kept so that anonymous listeners and callbacks can pass the
     * activity as a Context.
     */
    private PersonalActivity activity;
    /**
     * Stays true until refreshUserUi finds a phone in prefs or the bind screen returns 1003;
     * deliverSelected reads it to decide whether delivery may go ahead.
     */
    boolean phoneMissing = true;
    private BindPhoneDialog bindPhoneDialog;
    private ExchangeTipDialog redeemDialog;
    private AppraiseDialog appraiseDialog;
    private ClipboardManager clipboard;

    @Override
    protected int getLayoutId() {
        return R.layout.personal_activity;
    }

    /**
     * Wires the back arrow to finish, puts the avatar picker dialog at the bottom of the screen,
     * prepares the temp folder and clipboard, then shows the cached avatar with 5dp rounded
     * corners, falling back to the default drawable when loading fails.
     */
    @Override
    protected void initView() {
        activity = this;
        titleBar.setTitleRes(R.string.user_center)
                .hideRightViews()
                .setLeftClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PersonalActivity.this.finish();
                    }
                });

        avatarDialog = new SelectImgDialog(this);
        avatarDialog.getWindow().setGravity(Gravity.BOTTOM);

        // The temp folder is created only when external storage is mounted; otherwise
        // tempDirectory stays null and a camera tap shows a toast instead of launching.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            this.tempDirectory = new File(Environment.getExternalStorageDirectory(), this.tempDirName);
            if (!this.tempDirectory.exists()) {
                this.tempDirectory.mkdirs();
            }
        }
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // iconRealPath holds whatever loadUserInfo, showAvatar or uploadAvatar last stored, so
        // this can be a server URL or a local cropped file path.
        Glide.with(this)
                .load(prefs.getString("iconRealPath"))
                .error(R.drawable.mine_bgimage_avatar)
                .transform(new RoundedCornersTransformation(this,
                        com.scwang.smartrefresh.layout.util.DensityUtil.dp2px(5.0F)))
                .into(avatarView);
    }

    /**
     * Loads the session from prefs, so it must run before onResume calls loadUserInfo, which sends
     * userId and token. A true "checkDeposit" extra switches the start mode from owned dolls to
     * deposit.
     */
    @Override
    protected void initListener() {
        userId = prefs.getString("userId");
        token = prefs.getString("token");
        memberCode = prefs.getString("memerId");

        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("checkDeposit", false)) {
                showingDolls = false;
                showingDeposit = true;
            }
        }
    }

    /**
     * Attaches the camera and album handlers to avatarDialog, which initView builds, so initView
     * has to run before this method.
     */
    @Override
    protected void initData() {
        avatarDialog.setListener(new SelectImgDialog.SelectImgListener() {
            @SuppressLint({"SimpleDateFormat", "ShowToast"})
            @Override
            public void onCameraSelected() {
                // If no temp folder exists there is nowhere to write the shot, so the user only
                // gets a toast.
                if (PersonalActivity.this.tempDirectory == null) {
                    PersonalActivity.this.showToast("外部存储不存在");
                } else if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    try {
                        // The file name is "temp_" plus a timestamp with one-second resolution, so
                        // two captures in the same second reuse the same file name.
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                        String dateString = format.format(new Date());
                        File file = new File(
                                PersonalActivity.this.tempDirectory, "temp_" + dateString + ".jpg");
                        PersonalActivity.this.capturePath = file.getPath();
                        Intent intent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        Uri fileUri;
                        // Below Android N a plain file URI can be handed to the camera; from N
                        // onward a FileProvider content URI is used, with the package name plus
                        // ".fileprovider" as authority, which must match a provider declared in
                        // the manifest.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            fileUri = Uri.fromFile(file);
                        } else {
                            fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                        }
                        intent.putExtra("orientation", 0);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        // Request code 10 is handled in onActivityResult, which crops the file at
                        // capturePath. If no camera app handles the intent, the catch below
                        // swallows the error and nothing happens.
                        PersonalActivity.this.startActivityForResult(intent, 10);
                    } catch (ActivityNotFoundException e) {

                    }
                }
            }

            @Override
            public void onAlbumSelected() {
                // ACTION_GET_CONTENT with an image type lets any installed picker answer; the
                // chosen URI comes back under request code 11.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType(imageType);
                PersonalActivity.this.startActivityForResult(intent, 11);
            }
        });
    }


    /**
     * Reloads user info on every resume, so coming back from the recharge, delivery or bind
     * screens refreshes the header, the recharge icon and the current list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onResume(this); //友盟采集
        loadUserInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this); //友盟采集
    }

    /**
     * Posts memberId and token to the user info endpoint. The loading indicator started here is
     * stopped in onFinished, which runs whether the request succeeds, fails or is cancelled.
     */
    private void loadUserInfo() {
        startLoading();
        RequestParams param = new RequestParams("https://www.game-server.example:8080/icrane/api/member/info/getUserInfo");
        param.addBodyParameter("memberId", userId);
        param.addParameter("token", token);
        param.addHeader("head", "android");
        x.http().post(param, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // 返回内容含有密码，不写入日志
                Log.e("", "用户信息");
                try {
                    JSONObject object = new JSONObject(result);
                    boolean success = object.getBoolean("success");
                    // When the server reports failure, only a toast is shown; the header and list
                    // keep their previous contents.
                    if (!success) {
                        AppUtils.showToast("用户信息刷新失败", activity);
                    } else {
                        final String resultData = object.getString("resultData");
                        final UserBean user = JsonUtils.fromJson(UserBean.class, resultData);
                        // Keeps the user and the current token in the application singleton and in
                        // prefs; userId is rewritten from the returned id, and coinsSum here is
                        // the base that redeemCoins later adds to.
                        GlobalApplication.getInstance().setUser(user);
                        GlobalApplication.getInstance().setToken(token);
                        prefs.putString("userJson", resultData);
                        prefs.putString("token", token);
                        prefs.putString("userId", user.getId() + "");

                        prefs.putString("memerId", user.getMemberID());
                        prefs.putString("coinsSum", user.getCoins() + "");
                        prefs.putString("loginPwd", user.getPassword());
                        prefs.putString("iconRealPath", user.getIconRealPath());
                        prefs.putString("Sname", user.getName());
                        prefs.putString("Sgender", user.getGender());
                        prefs.putString("Sbirthday", user.getBirthday());

                        // The view updates below are posted to the UI thread with runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shows the first-recharge artwork until the account's
                                // first-charge flag is true, then switches to the
                                // already-recharged image.
                                if (!user.getAccount().getCoinFirstCharge()) {
                                    Glide.with(activity)
                                            .load(R.drawable.first_recharge)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(rechargeView);
                                } else {
                                    rechargeView.setImageResource(R.drawable.already_recharged);
                                }
                                refreshUserUi();
                                // Only the first true flag is acted on. Each branch clears the
                                // adapter before its request so rows from another mode don't
                                // linger while loading; the deposit branch leaves deliverLayout
                                // for loadDepositedDolls to decide.
                                if (showingDolls) {
                                    deliverLayout.setVisibility(View.GONE);
                                    dollListLayout.setBackgroundResource(R.drawable.mine_bgimage_doll);
                                    listView.setAdapter(null);
                                    loadOwnedDolls();
                                } else if (showingDeposit) {
                                    dollListLayout.setBackgroundResource(R.drawable.mine_bgimage_checkbox);
                                    listView.setAdapter(null);
                                    loadDepositedDolls();
                                } else if (showingGrab) {
                                    deliverLayout.setVisibility(View.GONE);
                                    dollListLayout.setBackgroundResource(R.drawable.mine_bgimage_grab);
                                    listView.setAdapter(null);
                                    loadHistoryGrabs();
                                }
                            }
                        });

                    }
                } catch (JSONException e) {
                    // A malformed response is only printed; onFinished still stops the loading
                    // indicator.
                    e.printStackTrace();
                }
            }


            @Override
            public void onCancelled(Callback.CancelledException cancelled) {
                // Cancellation and errors are only logged, so the screen keeps whatever it showed
                // before.
                Log.e("PersonalActivity", "获取个人信息失败");
            }

            @Override
            public void onFinished() {
                stopLoading();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("PersonalActivity", "获取个人信息失败");
            }
        });
    }


    /**
     * Fills the header from the application singleton and prefs, and does nothing when no user is
     * stored in the singleton yet.
     */
    private void refreshUserUi() {

        if (GlobalApplication.getInstance().getUserBean() != null) {
            final UserBean userInfo = GlobalApplication.getInstance().getUserBean();

            // Formats the member ID into the user-id string resource using Locale.CHINA.
            userIdText.setText(String.format(
                    Locale.CHINA,
                    getString(R.string.useid),
                    GlobalApplication.getInstance().getUserBean().getMemberID()
            ));

            nameText.setText(prefs.getString("Sname"));
            // With no phone stored, the phone label turns into a clickable prompt that leads to
            // gotoBindPhone through click, and delivery stays blocked.
            if (TextUtils.isEmpty(prefs.getString("phone"))) {
                phoneText.setText("设置手机号");
                phoneText.setClickable(true);
                phoneMissing = true;
            } else {
                phoneText.setClickable(false);
                // Masks the middle four digits of a run of 3+4+4 digits, e.g. "12345678901"
                // becomes "123****8901"; text with no such run is shown unchanged.
                String formatPhone = prefs.getString("phone").replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
                phoneText.setText(formatPhone);
                phoneMissing = false;
            }

            grabTimesText.setText(String.format(
                    Locale.CHINA,
                    getString(R.string.user_grab_times),
                    GlobalApplication.getInstance().getUserBean().getCatchNumber()
            ));

            // Gender codes map as follows: "f" shows the girl icon, "m" the boy icon, and "n" or
            // empty hides the icon; any other value leaves the icon as it was.
            if ("f".equals(userInfo.getGender())) {
                sexView.setImageResource(R.drawable.mine_bgimage_girl);
            } else if ("m".equals(userInfo.getGender())) {
                sexView.setImageResource(R.drawable.mine_bgimage_boy);
            } else if ("n".equals(userInfo.getGender()) || TextUtils.isEmpty(userInfo.getGender())) {
                sexView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Routes child-screen results by request code: 10 camera, 11 album, 13 crop, 1002 phone
     * binding and 1004 delivery.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 0:
                if (intent != null) {
                    intent.getStringExtra("paths");
                }
                break;
            case 10:
                // Crops only when the camera reported success and a capture path was recorded
                // before launch.
                if (resultCode == RESULT_OK && PersonalActivity.this.capturePath != null) {
                    File file = new File(capturePath);
                    Uri fileUri;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        fileUri = Uri.fromFile(file);
                    } else {
                        // Wraps the captured file the same way as at launch, a file URI below N
                        // and a FileProvider URI from N onward, before passing it to the crop
                        // step.
                        fileUri = FileProvider.getUriForFile(this, "com.lanbedex.zww360.fileprovider", file);
                    }
                    PersonalActivity.this.cropImage(fileUri);
                }
                break;
            case 11:
                // Turns the picked content URI into a file path through FilePathUtils, then wraps
                // that file again so the crop activity gets a URI it can open.
                if (intent != null) {
                    String filePathFromURI = FilePathUtils
                            .getPathFromUri(this, intent.getData());
                    File file = new File(filePathFromURI);
                    Uri fileUri;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        fileUri = Uri.fromFile(file);
                    } else {
                        fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                    }
                    PersonalActivity.this.cropImage(fileUri);
                }
                break;
            case 13:
                // Shows and uploads the crop output at cropPath; showAvatar acts only when that
                // file exists.
                this.showAvatar(cropPath, this.avatarView);
                break;
            case 1002:
                // Result code 1003 from the bind screen means a phone was saved to prefs, so it is
                // displayed and delivery is unblocked.
                if (resultCode == 1003) {
                    phoneText.setText(prefs.getString("phone"));
                    phoneText.setClickable(false);
                    phoneMissing = false;
                }
                break;
            case 1004:
                //展示好评弹窗
                if (resultCode == 1005 && !prefs.getBoolean("no_more_show_appraise_dialog", false)) {
                    showAppraiseDialog();
                }
                break;
            default:
                break;
        }
    }


    private void showAppraiseDialog() {
        appraiseDialog = new AppraiseDialog(activity);
        appraiseDialog.show();
    }


    /**
     * Sends the image to the system crop action and asks for a 512x512 JPEG written to a new
     * "tailor_" file in the temp folder. cropPath is set before launch so request 13 can find the
     * output.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // On devices whose manufacturer string contains HUAWEI a different aspect pair is sent;
        // everywhere else the crop box is 1:1.
        if (Build.MANUFACTURER.contains("HUAWEI")) {
            intent.putExtra("aspectX", 9998);
            intent.putExtra("aspectY", 9999);
        }else {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 512);
        intent.putExtra("scale", true);

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = format.format(new Date());
        File file = new File(
                PersonalActivity.this.tempDirectory, "tailor_" + dateString + ".jpg");
        cropPath = file.getPath();
        // With EXTRA_OUTPUT set and return-data false, the cropped image is written to the file
        // instead of being returned as a bitmap inside the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        // Grants the crop activity read access to the input URI, which it needs when that URI
        // comes from the FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        startActivityForResult(intent, 13);
    }


    /**
     * For a non-empty path to an existing file, shows it as the avatar, stores the local path
     * under iconRealPath and uploads it. On upload success that pref is overwritten with the
     * server URL, and loadUserInfo later replaces it with the server's value.
     */
    private void showAvatar(String path, ImageView avatarView) {
        if (!path.isEmpty()) {
            File file = new File(path);
            if (file.exists()) {
                avatarPath = path;
                Glide.with(activity)
                        .load(file)
                        .error(R.drawable.mine_bgimage_avatar)
                        .transform(new RoundedCornersTransformation(activity,
                                com.scwang.smartrefresh.layout.util.DensityUtil.dp2px(5.0F)))
                        .into(avatarView);
                prefs.putString("iconRealPath", avatarPath);
                uploadAvatar(avatarPath);
            }
        }
    }


    /**
     * Posts the image file with memberId and token. On success the returned fileUrl becomes
     * iconRealPath; on failure the local path stored by showAvatar stays in place.
     */
    private void uploadAvatar(final String imagePath) {
        RequestParams param = new RequestParams("https://www.game-server.example:8080/icrane/api/member/info/uploadPortrait");
        param.addBodyParameter("memberId", userId);
        param.addParameter("file", new File(imagePath));
        param.addParameter("token", token);
        param.addHeader("head", "android");
        x.http().post(param, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("PersonalActivity", "上传头像--->" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        final String avatarPath = object.getString("fileUrl");
                        prefs.putString("iconRealPath", avatarPath);
                        AppUtils.showToast("头像设置成功", activity);
                    } else {
                        AppUtils.showToast("头像设置失败", activity);
                    }
                } catch (JSONException e) {
                    AppUtils.showToast("头像设置异常", activity);
                }
            }


            @Override
            public void onCancelled(Callback.CancelledException cancelled) {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("PersonalActivity", "头像设置异常");
            }
        });
    }


    /**
     * Sets the empty-state text before requesting history. A successful response always installs a
     * new adapter, even for an empty list, and every failure path only shows the no-data layout.
     */
    public void loadHistoryGrabs() {
        noDataTip.setText(getString(R.string.never_got_claw_record));
        RequestParams param = new RequestParams("https://www.game-server.example:8080/icrane/api/doll/getDollHistory");
        param.addBodyParameter("memberId", userId);
        param.addParameter("token", token);
        param.addHeader("head", "android");
        x.http().post(param, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("", "历史娃娃列表" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        String resultData = object.getString("resultData");
                        // The response array is parsed into beans; a null or empty result shows
                        // the no-data layout.
                        historyList = (ArrayList) JsonUtils.parseArray(resultData,
                                BabyHistoryBean[].class);
                        if (historyList == null || historyList.isEmpty()) {
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                        }
                        historyAdapter = new GrabHistoryAdapter(PersonalActivity.this, historyList);
                        listView.setAdapter(historyAdapter);
                        // Tapping a row opens the detail screen with that bean as an extra, so
                        // BabyHistoryBean must be Serializable or Parcelable. The position indexes
                        // historyList as read at tap time.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent = new Intent(activity, GrabHistoryDetailActivity.class);
                                intent.putExtra("grab_history", historyList.get(position));
                                startActivity(intent);
                            }
                        });
                    } else {
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelled) {
                noDataLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                noDataLayout.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Uses the same order endpoint as loadOwnedDolls, narrowed by the orderStatus filter value.
     * The deliver/exchange panel is shown only when the list has items, and hidden on every
     * failure path.
     */
    public void loadDepositedDolls() {
        noDataTip.setText(getString(R.string.never_got_toy));
        RequestParams param = new RequestParams("https://www.game-server.example:8080/icrane/api/doll/order/getList");
        param.addBodyParameter("memberId", userId);
        param.addParameter("orderStatus", "寄存中");
        param.addParameter("token", token);
        param.addHeader("head", "android");
        x.http().post(param, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("", "寄存娃娃列表" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        String resultData = object.getString("resultData");
                        dollList = (ArrayList) JsonUtils.parseArray(resultData,
                                MyDollBean[].class);
                        if (dollList == null || dollList.isEmpty()) {
                            noDataLayout.setVisibility(View.VISIBLE);
                            deliverLayout.setVisibility(View.GONE);
                        } else {
                            // Enables the exchange button whenever deposited items exist.
                            exchangeButton.setEnabled(true);
                            noDataLayout.setVisibility(View.GONE);
                            deliverLayout.setVisibility(View.VISIBLE);
                        }
                        // orderAdapter is created only here, and redeemSelected and
                        // deliverSelected read its checked map.
                        orderAdapter = new DepositDollAdapter(PersonalActivity.this, dollList);
                        listView.setAdapter(orderAdapter);
                        // Removes the owned-mode click listener so taps in deposit mode don't copy
                        // tracking numbers; row selection is tracked by the adapter's checked map
                        // instead.
                        listView.setOnItemClickListener(null);
                    } else {
                        noDataLayout.setVisibility(View.VISIBLE);
                        deliverLayout.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    deliverLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelled) {
                noDataLayout.setVisibility(View.VISIBLE);
                deliverLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                noDataLayout.setVisibility(View.VISIBLE);
                deliverLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Requests the full order list with no status filter. Tapping a row whose order has the
     * shipped status string and a non-empty deliver number copies that number to the clipboard.
     */
    public void loadOwnedDolls() {
        noDataTip.setText(getString(R.string.never_got_toy));
        RequestParams param = new RequestParams("https://www.game-server.example:8080/icrane/api/doll/order/getList");
        param.addBodyParameter("memberId", userId);
        param.addParameter("token", token);
        param.addHeader("head", "android");
        x.http().post(param, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("", "娃娃列表" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        String resultData = object.getString("resultData");
                        dollList = (ArrayList) JsonUtils.parseArray(resultData,
                                MyDollBean[].class);
                        if (dollList == null || dollList.isEmpty()) {
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                        }
                        dollAdapter = new MyDollAdapter(PersonalActivity.this, dollList);
                        listView.setAdapter(dollAdapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Reads dollList at tap time; beans with no order attached are
                                // ignored.
                                MyDollBean myDollBean = dollList.get(position);
                                if (myDollBean != null && myDollBean.getDollOrder() != null) {
                                    //复制到剪切板
                                    if ("已发货".equals(myDollBean.getDollOrder().getStatus())) {
                                        String deliverNumber = myDollBean.getDollOrder().getDeliverNumber();
                                        if (!TextUtils.isEmpty(deliverNumber)) {
                                            ClipData clipData = ClipData.newPlainText("deliverNumber", deliverNumber);
                                            clipboard.setPrimaryClip(clipData);
                                            AppUtils.showToast("已复制订单号", activity);
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelled) {
                noDataLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                noDataLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Handles taps by view id. The three tab cases set the mode flags, reset the list background,
     * clear the adapter and reload, which matches the branches in loadUserInfo so a later resume
     * reloads the same tab.
     */
    @Override
    public void click(View view) {
        switch (view.getId()) {
            case R.id.avata:
                avatarDialog.show();
                break;
            case R.id.wodewawa:
                showingDolls = true;
                showingDeposit = false;
                showingGrab = false;
                deliverLayout.setVisibility(View.GONE);
                dollListLayout.setBackgroundResource(R.drawable.mine_bgimage_doll);
                listView.setAdapter(null);
                loadOwnedDolls();
                break;
            case R.id.depoistdoll:
                showingDolls = false;
                showingDeposit = true;
                showingGrab = false;
                // The deposit tab does not hide deliverLayout here; loadDepositedDolls shows or
                // hides it once the result arrives.
                dollListLayout.setBackgroundResource(R.drawable.mine_bgimage_checkbox);
                listView.setAdapter(null);
                loadDepositedDolls();
                break;

            case R.id.zhuaqujilu:
                showingDolls = false;
                showingDeposit = false;
                showingGrab = true;
                deliverLayout.setVisibility(View.GONE);
                dollListLayout.setBackgroundResource(R.drawable.mine_bgimage_grab);
                listView.setAdapter(null);
                loadHistoryGrabs();
                break;
            case R.id.exchange_button:
                redeemSelected();
                break;
            case R.id.deliver_button:
                deliverSelected();
                break;
            case R.id.tv_goto_claw:
                // Closes this screen and returns to the screen below it.
                finish();
                break;
            case R.id.tv_goto_bind:
                gotoBindPhone();
                break;
            case R.id.iv_personal_recharge:
                // On return from the recharge screen, onResume refreshes the coin-related header
                // and the recharge icon.
                startActivity(new Intent(activity, RechargeActivity.class));
            default:
                break;
        }
    }

    /**
     * Collects the checked keys from the deposit adapter, which exists only after
     * loadDepositedDolls has succeeded. Without a bound phone it shows a dialog that leads to the
     * bind screen; otherwise it opens DeliverGood with the keys and waits for result 1004.
     */
    private void deliverSelected() {
        this.selectedDollIds = new ArrayList();
        this.selectedDolls = this.orderAdapter.getOrderCheckedMap();
        Iterator keys = this.selectedDolls.keySet().iterator();

        // Keys are added in the map's iteration order, and only those whose value is true are
        // kept.
        while (keys.hasNext()) {
            int position = (Integer) keys.next();
            if (this.selectedDolls.get(position)) {
                this.selectedDollIds.add(position);
            }
        }
        if (!this.selectedDollIds.isEmpty()) {
            Log.e("", "选中的娃娃--" + selectedDollIds.size() + "---" + selectedDollIds.get(0));
        }

        // An empty selection gets a toast and stops here, so no dialog and no screen is opened.
        if (this.selectedDollIds.isEmpty()) {
            this.showToast("至少选择一个娃娃");
        } else {
            //判断是否绑定手机号
            if (phoneMissing) {
                //显示补充手机号弹窗
                bindPhoneDialog = new BindPhoneDialog(activity);
                // The dialog's button closes it before opening the bind screen, whose result
                // arrives as request 1002.
                bindPhoneDialog.setOnBindPhoneClickListener(new BindPhoneDialog.OnBindPhoneClickListener() {
                    @Override
                    public void onBindPhoneClick() {
                        bindPhoneDialog.dismiss();
                        gotoBindPhone();
                    }
                });
                bindPhoneDialog.show();
            } else {
                //跳转发货页面
                showingDolls = false;
                Intent intent = new Intent(this, DeliverGood.class);
                intent.putIntegerArrayListExtra("dollIdList", this.selectedDollIds);
                startActivityForResult(intent, 1004);
            }
        }
    }

    /**
     * Opens the bind screen under request code 1002; onActivityResult treats result code 1003 as a
     * successful binding.
     */
    private void gotoBindPhone() {
        Intent intent = new Intent();
        intent.setClass(activity, BindPhoneActivity.class);
        startActivityForResult(intent, 1002);
    }


    /**
     * Collects the checked keys the same way as deliverSelected, then asks for confirmation in a
     * dialog that back and outside taps cannot dismiss. Confirming shows a loading message and
     * calls redeemCoins.
     */
    private void redeemSelected() {
        this.selectedDollIds = new ArrayList();
        this.selectedDolls = this.orderAdapter.getOrderCheckedMap();
        Iterator keys = this.selectedDolls.keySet().iterator();

        while (keys.hasNext()) {
            int position = (Integer) keys.next();
            if (this.selectedDolls.get(position)) {
                this.selectedDollIds.add(position);
            }
        }
        if (!this.selectedDollIds.isEmpty()) {
            Log.e("", "选中的娃娃--" + selectedDollIds.size() + "---" + selectedDollIds.get(0));
        }

        if (this.selectedDollIds.isEmpty()) {
            this.showToast("至少选择一个娃娃");
        } else {
            //dialog提示弹窗
            redeemDialog = new ExchangeTipDialog(activity);
            redeemDialog.setListener(new ExchangeTipDialog.ExchangeTipListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    showLoading("正在加载中...");
                    redeemCoins();
                }
            });
            redeemDialog.setCancelable(false);
            redeemDialog.show();
        }
    }


    /**
     * Posts the selected keys as orderIds. On success resultData is the number of coins gained,
     * which is added to the stored total, for example stored "30" plus 20 gives 50. That total is
     * written to the singleton and prefs and broadcast under the action "refreshCoins".
     */
    private void redeemCoins() {
        RequestParams param = new RequestParams("https://www.game-server.example:8080/icrane/api/charge/redeemCoins");
        param.addBodyParameter("memberId", userId);
        param.addParameter("orderIds", selectedDollIds);
        param.addParameter("token", token);
        param.addHeader("head", "android");
        x.http().post(param, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("", "兑换列表返回结果是：" + result);
                try {
                    // The deliver panel is hidden before the response is parsed, so it is hidden
                    // even on failure; loadDepositedDolls shows it again if deposited items
                    // remain.
                    deliverLayout.setVisibility(View.GONE);
                    JSONObject object = new JSONObject(result);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        showToast("兑换成功");
                        // Reloads the deposit list so redeemed dolls disappear while the coin
                        // total is updated.
                        loadDepositedDolls();
                        int coinsSum = object.getInt("resultData");
                        int coins = 0;
                        if (!TextUtils.isEmpty(prefs.getString("coinsSum"))) {
                            coins = Integer.valueOf(prefs.getString("coinsSum")) + coinsSum;
                        }
                        GlobalApplication.getInstance().getUserBean().setCoins(coins);
                        prefs.putString("coinsSum", String.valueOf(coins));
                        Intent broadIntent = new Intent("refreshCoins");
                        broadIntent.putExtra("coinsSum", coins);
                        sendBroadcast(broadIntent);
                    } else {
                        showToast("兑换失败");
                    }
                } catch (JSONException e) {
                    showToast("兑换异常");
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelled) {

            }

            @Override
            public void onFinished() {
                // onFinished runs after success, failure and cancel alike, so the loading
                // indicator opened on confirm is always closed.
                stopLoading();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showToast("兑换异常");
            }
        });
    }


    /**
     * Creates the toast on first use and then only swaps its text, so rapid messages replace each
     * other instead of stacking.
     */
    private void showToast(final CharSequence message) {
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
