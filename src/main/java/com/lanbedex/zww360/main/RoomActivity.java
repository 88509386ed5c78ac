/*
 * Runs one claw-machine room screen: two live camera streams, chat-room messages drawn as
 * scrolling danmaku, a room-status poll every two seconds, and a WebSocket game session that moves
 * the claw. The first onResume calls initRoom, which registers the chat listener, starts the
 * players and the danmaku view, and sends the enter-room request; every resume then refreshes
 * balances and records and restarts the poll. Pressing start calls startGame, whose reply builds
 * the socket path for connectSocket. Socket frames ("idle", "ready", "claw", "gotToy") then drive
 * the coin retry loop in gameHandler, the countdown, charging, and the success or failure dialog,
 * sharing fields such as webSocketClient, clawing, coins and the handshake flags. Teardown goes
 * through releaseResources, whose first call frees everything and whose second call only leaves
 * the room.
 */
package com.lanbedex.zww360.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonSyntaxException;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLivePlayConfig;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.adapter.SuccessGrabAdapter;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.bean.DollImageBean;
import com.lanbedex.zww360.bean.HostInfo;
import com.lanbedex.zww360.bean.RechargeNewBean;
import com.lanbedex.zww360.bean.RoomBean;
import com.lanbedex.zww360.bean.SuccessGrabInfo;
import com.lanbedex.zww360.bean.UserBean;
import com.lanbedex.zww360.bean.WebSocketBackBean;
import com.lanbedex.zww360.home.HomeActivity;
import com.lanbedex.zww360.service.ScreenRecordService;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.JsonUtils;
import com.lanbedex.zww360.view.CircleCropTransformation;
import com.lanbedex.zww360.view.GrabDivineDialog;
import com.lanbedex.zww360.view.GrabFailedDialog;
import com.lanbedex.zww360.view.GrabSuccessDialog;
import com.lanbedex.zww360.view.RepairDialog;
import com.lanbedex.zww360.view.RoundedCornersTransformation;
import com.lanbedex.zww360.view.ShareDialog;
import com.lanbedex.zww360.view.StrongRechargeDialog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.ui.widget.DanmakuView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

/**
 * 房间展示
 */
public class RoomActivity extends BaseActivity {

    /**
     * Request code for the screen-capture consent screen opened by startScreenRecord;
     * onActivityResult starts recording only when a result carries this code and RESULT_OK, and
     * hands every other result to the share API.
     */
    private static int recordRequestCode = 5;    //录屏请求码

    //必填参数
    @ViewInject(R.id.tv_room_title)
    private TextView titleText;         //房间名字
    /**
     * Read from the "roombean" intent extra in initListener; if it is missing the activity
     * finishes there, and onResume, showUserInfo, showSuccessDialog and click dereference it
     * without a null check, so they rely on it having been present.
     */
    private RoomBean roomBean;          //房间对象实体类
    /**
     * Chat room id of this room: login joins it, the message listener keeps only messages
     * addressed to it, sendMessage posts to it and exitRoom leaves it.
     */
    private String topicName;           //房间的标识
    /**
     * Played by frontPlayer when playerHandler handles message 0; sideRtmpUrl below is played by
     * sidePlayer for message 1.
     */
    private String frontRtmpUrl;        //前摄像头地址
    private String sideRtmpUrl;         //俯视摄像头地址
    private String thirdRtmpUrl;        //第三摄像头地址
    private String pushUrl;             //推流地址
    /**
     * Sent as "dollId" in enterRoom, loadSuccessRecords, chargeGame, endGame, endRound, startGame,
     * loadPlayerAvatars and loadRoomStatus, and appended to the socket path in startGame.
     */
    private int roomId;                 //房间娃娃机的id
    /**
     * Cost of one play; shown through the every_time_cost string and compared with coins, or
     * superTickets on machine type "2", when a dialog's retry button is pressed.
     */
    private int price;                  //游戏币
    /**
     * Serial number, URL and IP of the machine are appended, in that order after the room id, to
     * the socket path built in startGame; a room whose machine URL is "device_1000" also gets no
     * background music in onResume.
     */
    private String machineSerialNum;    //娃娃机编号
    private String machineIp;           //娃娃机ip
    private String machineUrl;          //娃娃机地址
    /**
     * Taken from prefs in initListener and added to every request; loadUserInfo writes it back to
     * prefs and to the global application after a successful refresh.
     */
    private String token;               //token
    /**
     * Read from the prefs key "memerId", the same key loadUserInfo writes; used as the chat login
     * name, in the farewell message when no display name is stored, and in the record share URL.
     */
    private String memberId;            //Memeber
    private String loginPwd;            //登陆密码
    /**
     * Round length in seconds: sets the countdown bar's max and start value on every "ready", and
     * startCountDown runs for timeout * 1000 ms.
     */
    private int timeout;                //游戏超时时间
    //房间布局
    @ViewInject(R.id.iv_start_game)
    private ImageView startGameButton;  //开始游戏
    /**
     * Shows the first_recharge animation while the account has no first coin charge and the
     * already_recharged image afterwards, as decided in loadUserInfo; tapping it opens
     * RechargeActivity.
     */
    @ViewInject(R.id.iv_recharge)
    private ImageView rechargeButton;   //充值
    /**
     * Max and progress are set to timeout on each "ready"; countdownHandler then lowers the
     * progress to the seconds left.
     */
    @ViewInject(R.id.countdown_progressbar)
    private ProgressBar countDownProgress;  //倒计时进度条
    @ViewInject(R.id.rl_count_down)
    private RelativeLayout countDownLayout; //倒计时
    @ViewInject(R.id.tv_count_down)
    private TextView countDownText;         //倒计时文字
    /**
     * Message input bar: opened by the message button when logged in, closed by touching the
     * scroll view, by sending, or by the first back press.
     */
    @ViewInject(R.id.bar_bottom)
    private RelativeLayout bottomBar;       //输入框
    @ViewInject(R.id.et_sendmessage)
    private EditText messageInput;          //发送弹幕
    @ViewInject(R.id.live_scrollview)
    private ScrollView liveScrollView;      //点击弹幕列表，隐藏键盘
    /**
     * Holds the last toast so showToast can cancel it before showing the next, so quick successive
     * messages replace each other instead of queuing.
     */
    private Toast toast = null;
    /**
     * True from creation until the end of onResume and again after onPause; showToast drops
     * messages while it is true, so results from callbacks that finish in the background are not
     * toasted.
     */
    private boolean paused = true;  //判断当前Activity是否不可见
    /**
     * One slot shared by the round countdown from startCountDown and the 20-second wait for a
     * result after "claw"; each place that assigns it cancels the old timer first, and "idle",
     * onClose and releaseResources cancel it too.
     */
    private CountDownTimer countDownTimer;
    private InputMethodManager inputMethodManager;  //输入框
    /**
     * Set by the "gotToy" frame and read by the next "idle" frame to choose the success or failure
     * path; that "idle" handler resets it to false whichever branch runs.
     */
    private boolean gotToy = false;  //是否抓中
    //游戏弹幕
    private boolean danmakuPrepared;
    /**
     * Created in initDanmaku; addDanmaku uses its factory without a null check, so danmaku can be
     * added only after initRoom has run on the first onResume.
     */
    private master.flame.danmaku.danmaku.model.android.DanmakuContext danmakuContext;
    /**
     * Prepared in initDanmaku, paused in onPause and resumed in onResume; releaseResources
     * releases it and sets it to null, after which addDanmaku returns without drawing.
     */
    @ViewInject(R.id.danmaku_view)
    private DanmakuView danmakuView;      //弹幕
    /**
     * Yields an empty Danmakus collection, so the view starts with no items and shows only what
     * addDanmaku adds at runtime.
     */
    private master.flame.danmaku.danmaku.parser.BaseDanmakuParser danmakuParser = new master.flame.danmaku.danmaku.parser.BaseDanmakuParser() {
        @Override
        protected IDanmakus parse() {
            return new master.flame.danmaku.danmaku.model.android.Danmakus();
        }
    };
    /**
     * Coin info row, hidden by showControlUi during a round and shown again by showIdleUi.
     */
    @ViewInject(R.id.ll_coin_info)
    private LinearLayout coinInfoLayout;     //游戏币的数量
    /**
     * Ordinary coin count; written from prefs in showUserInfo, from enterRoom's reply, from
     * chargeGame's reply and by RefreshCoinsReceiver.
     */
    @ViewInject(R.id.current_sum_of_coin)
    private TextView currentCoinsText;         //当前玩家所拥有的游戏币
    @ViewInject(R.id.iv_coin_every_time)
    private ImageView coinEveryTimeImage;        //玩游戏的硬币图片
    @ViewInject(R.id.coin_every_time)
    private TextView coinEveryTimeText;         //玩游戏的硬币
    /**
     * Permanent grab-coin (superTicket) count, written by showUserInfo, chargeGame and
     * RefreshCoinsReceiver.
     */
    @ViewInject(R.id.tv_strong_coin)
    private TextView strongCoinText;         //永久抓力币
    /**
     * Own-player panel, made visible by gameHandler message 3 on the first "ready" of a connection
     * and hidden by hideAvatars.
     */
    @ViewInject(R.id.rl_avater)
    private RelativeLayout avatarLayout;   //当前玩家
    /**
     * Panel for another player currently playing, shown by gameHandler message 0 and hidden by
     * hidePlayerLayout.
     */
    @ViewInject(R.id.rl_player)
    private RelativeLayout playerLayout;   //上一位玩家
    @ViewInject(R.id.room_myname)
    private TextView myNameText;         //自己的用户名
    /**
     * Balance shown beside the start button: superTicket on machine type "2", ordinary coins
     * otherwise, following strongCoinMachine.
     */
    @ViewInject(R.id.room_mycoins)
    private TextView myCoinsText;         //自己的游戏币
    @ViewInject(R.id.room_player_name)
    private TextView playerNameText;         //上一个玩家的名字
    /**
     * Set to "<n>人在房间" from the activeMembers value on each status poll.
     */
    @ViewInject(R.id.player_count)
    private TextView playerCountText;         //房间在线人数
    /**
     * First of three avatar slots filled by loadPlayerAvatars; with one member only this slot
     * shows, with two the first two, with three or more all three.
     */
    @ViewInject(R.id.player_avater1)
    private ImageView playerAvatar1;        //玩家头像
    @ViewInject(R.id.player_avater2)
    private ImageView playerAvatar2;
    @ViewInject(R.id.player_avater3)
    private ImageView playerAvatar3;
    /**
     * Its adapter is replaced with a new SuccessGrabAdapter each time loadSuccessRecords gets a
     * success reply.
     */
    @ViewInject(R.id.success_grab_listview)
    private ListView successGrabListView;         //成功抓取记录
    /**
     * Shared image view: gameHandler message 3 loads the own icon into it, message 0 another
     * player's icon, and loadRoomStatus the host icon when the host-icon flags allow; message 1
     * and hideAvatars hide it.
     */
    @ViewInject(R.id.player_img)
    private ImageView playerImage;        //上一个玩家的头像
    /**
     * Shown when the record list is null, empty or unparseable, or when the request fails or is
     * cancelled.
     */
    @ViewInject(R.id.rl_room_no_data_warn)
    private RelativeLayout noDataLayout;   //没有记录的暂无数据提示
    /**
     * Becomes visible only from an event 2003 while the other stream is already marked playing,
     * and is hidden when either stream fails; click toggles the shown view and controlFront.
     */
    @ViewInject(R.id.iv_switch_video)
    private ImageView switchVideoButton;        //按钮切换摄像头
    /**
     * Direction pad, shown with the grab button by showControlUi and hidden by showIdleUi.
     */
    @ViewInject(R.id.rl_game_control)
    private RelativeLayout gameControlLayout;   //方向控制
    @ViewInject(R.id.iv_control_left)
    private ImageView controlLeftButton;        //向左
    @ViewInject(R.id.iv_control_right)
    private ImageView controlRightButton;        //向右
    @ViewInject(R.id.iv_control_up)
    private ImageView controlUpButton;        //向上
    @ViewInject(R.id.iv_control_lower)
    private ImageView controlLowerButton;        //向下
    /**
     * Disabled in initView and after each grab release; touching any direction button enables it,
     * so each grab first needs a direction touch.
     */
    @ViewInject(R.id.iv_grab)
    private ImageView grabButton;        //抓取
    /**
     * Video loading overlay toggled by showLoading and hideLoading; separate from the dialog
     * opened with showLoadingDialog.
     */
    @ViewInject(R.id.fl_loading)
    private FrameLayout loadingLayout;      //视频loading
    //控制
    boolean controlFront = true;      //是否控制前摄像头
    /**
     * frontPlaying and sidePlaying are set by event 2003 or 2004 of their player and nothing sets
     * them back to false; playerHandler skips startPlay for a stream already marked, and the
     * listeners use them to choose the shown view and the switch button.
     */
    boolean frontPlaying;      //前摄像头视频播放是否成功
    boolean sidePlaying;      //俯视摄像头视频是否成功
    /**
     * Makes onResume run initRoom and loadPlayerAvatars once; later resumes only refresh balances,
     * records and the poll.
     */
    boolean firstResume = true;      //是否首次进入初始化视频
    /**
     * When true, startGame, onClose and onError post debug markers to the chat room;
     * releaseResources posts "CLOSESOCKET" whenever a game was started, regardless of this flag.
     */
    boolean sendDebugMessage = false;      //发送debug信息
    boolean stateFlag = false;
    /**
     * 以下为腾讯云解决方案相关参数
     **/
    private TXCloudVideoView frontVideoView;        //视频层控件（前摄像头）
    private TXCloudVideoView sideVideoView;        //视频层控件（俯视摄像头）
    /**
     * Both players are created once in initPlayers and stopped and set to null in
     * releaseResources.
     */
    private TXLivePlayer frontPlayer;            //前摄像头播放对象
    private TXLivePlayer sidePlayer;            //俯视摄像头播放对象
    /**
     * Set by checkPlayUrl from the URL form and playUrlType and passed to startPlay; onResume and
     * onPause use it to choose between the players' resume/pause and the views' onResume/onPause.
     * Both players share it, so the last URL checked decides for both.
     */
    private int playType = 5; // 拉流类型
    /**
     * Selects the URL mapping in checkPlayUrl; nothing in this class reassigns it, so with 5 every
     * accepted URL maps to playType 5.
     */
    protected int playUrlType = 5; // 播放地址类型
    /**
     * One configuration object shared by both players: setCacheStrategy and startPlay write into
     * it and apply it to one player at a time; releaseResources sets it to null.
     */
    private TXLivePlayConfig playConfig = new TXLivePlayConfig();   //播放配置
    /**
     * Set when startPlay succeeds; both listeners log the time from it to event 2004, so the
     * logged cost is measured from whichever player started last.
     */
    private long playStartTime = 0L;
    /**
     * Last cache mode applied, shared by both players; setCacheStrategy does nothing when asked
     * for the mode already stored. In initPlayers the front call changes 0 to 1 and configures
     * frontPlayer, the side call with 1 is skipped, and the side player gets the same playConfig
     * when startPlay calls setConfig.
     */
    private int cacheStrategy = 0;
    /**
     * Round number from the endRound reply; used in the record share URL, in reportShare and when
     * stopping or uploading the screen recording.
     */
    private String gameNum;      //获取此次游戏编号
    /**
     * Upload-token address from the endRound reply, passed with gameNum to the record service.
     */
    private String stsTokenUrl;      //获取OSS上传Token地址
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private ScreenRecordService recordService;
    /**
     * Set to true when the player chooses to share the recording on LOLLIPOP or later; the
     * dialog's onDismissed uploads the recording once and clears it.
     */
    private boolean uploadAfterRecord;
    /**
     * "-1" until a round ends, then "1" in showSuccessDialog or "0" in showFailedDialog; filled
     * into the record share URL.
     */
    private String gameResult = "-1";
    private AlertDialog.Builder shareDialogBuilder;
    private AlertDialog shareAlertDialog;
    private List<SuccessGrabInfo> successGrabList;
    private List<DollImageBean> dollImages = new ArrayList<>();
    /**
     * True when the room's machine type is "2"; chooses superTickets over coins for the shown
     * balance, the retry check and the dialogs. showUserInfo recomputes it on every onResume.
     */
    private boolean strongCoinMachine = false;
    private RepairDialog repairDialog;
    private GrabSuccessDialog successDialog;
    private GrabFailedDialog failedDialog;
    private UMShareAPI shareApi;
    private GrabDivineDialog divineDialog;
    private ShareDialog shareDialog;
    private String shareUrl;
    private String divinationUrl;
    /**
     * 以下为各种媒体相关参数
     * 声音和震动
     **/
    private int[] bgmResources = {R.raw.bgm_1, R.raw.bgm_2, R.raw.bgm_3};
    /**
     * Gives the 100 ms feedback on control presses; cancelled and set to null in releaseResources.
     */
    private Vibrator vibrator;            //震动
    /**
     * Looping background track picked at random in initView; started in onResume unless the
     * machine URL is "device_1000" and paused in onPause.
     */
    private MediaPlayer bgmPlayer;         //背景音乐
    private MediaPlayer coinPlayer;         //哗啦啦的硬币声
    private MediaPlayer clawMovingPlayer;         //抓取时声音
    private MediaPlayer victoryPlayer;         //抓取成功时声音
    private MediaPlayer failurePlayer;         //抓取失败时声音
    private MediaPlayer buttonClickPlayer;         //按钮
    //提示控制
    private boolean inGame = false;     //游戏中
    /**
     * Used in the failure message and debug markers: the stored "Sname", or the member id when
     * that is empty. myDisplayName is the same name, or "楼主" when no name is stored, and is used
     * in the success message.
     */
    private String myName;      //userName
    private String myDisplayName;
    /**
     * True while the other-player panel is shown by gameHandler message 0; keeps loadRoomStatus
     * from sending message 0 again until message 1 clears it.
     */
    private boolean showingLastPlayer = false;    //是否显示上一位玩家
    /**
     * Last status string from the poll; "游戏中" sets inGame and, with a host present, leads to the
     * other-player panel.
     */
    private String roomStatus;     //房间状态
    /**
     * Together with lastOnlineCount, lets the poll reload avatars only when the count differs from
     * the previous poll.
     */
    private int onlineCount;        //在线人数
    /**
     * Host icon path from the last poll, used for the other-player panel and the one-time
     * host-icon load.
     */
    private String hostIconPath;     //主持人头像
    private String roomName;     //房间名字
    private String hostName;     //主持人名字
    private int lastOnlineCount;
    private SuccessGrabAdapter successGrabAdapter;     //成功抓取记录adapter
    /**
     * Updated by loadUserInfo and chargeGame; the retry buttons compare it, or superTickets on
     * machine type "2", with price. RefreshCoinsReceiver changes only labels, not this field or
     * superTickets.
     */
    private int coins;          //游戏币
    private int superTickets;   //永久抓力币
    /**
     * Registered in initData for the "refreshCoins" action and unregistered in releaseResources.
     */
    private RefreshCoinsReceiver refreshCoinsReceiver;                 //充值后刷新
    /**
     * Self reference used as the Context for dialogs, Glide, toasts and the share API from inner
     * classes.
     */
    private RoomActivity activity;
    /**
     * Limits right-to-left scrolling items to three lines; overlappingEnablePair is passed to
     * preventOverlapping with keys 6 and 4 set to true. initDanmaku fills both.
     */
    private HashMap<Integer, Integer> maxLinesPair;            //弹幕
    private HashMap<Integer, Boolean> overlappingEnablePair;   //弹幕

    //Socket
    private URI socketUri;                          //Socket连接的地址
    /**
     * Null whenever no game session is open: set in connectSocket and cleared by onClose, onError
     * and the query and coin give-up paths in gameHandler; senders check it for null first.
     */
    private org.java_websocket.client.WebSocketClient webSocketClient;        //WebSocket的客户端
    //游戏参数
    private long lastStartClickTime = 0L;               //开始游戏防连点
    /**
     * Set by a successful chat login; gates sendMessage and the message button, which retries
     * login while it is false.
     */
    private boolean loggedIn = false;
    /**
     * Registered by startListen and removed in exitRoom.
     */
    private EMMessageListener messageListener;      //弹幕消息监听

    @Override
    protected int getLayoutId() {
        return R.layout.activity_room;
    }

    /**
     * Creates the six sound players, with the background track picked by nextInt(3), which must
     * match bgmResources' length, then the capture manager, the shared record service, the
     * vibrator and the two video players. grabButton is used here, so the injected views must
     * already be bound when this runs.
     */
    @Override
    protected void initView() {
        //变量初始化
        activity = this;
        //分享
        shareApi = UMShareAPI.get(activity);
        //背景音乐
        bgmPlayer = MediaPlayer.create(activity, bgmResources[new Random().nextInt(3)]);
        bgmPlayer.setLooping(true);
        //抓取前
        coinPlayer = MediaPlayer.create(activity, R.raw.coin);
        coinPlayer.setLooping(false);
        //抓取时
        clawMovingPlayer = MediaPlayer.create(activity, R.raw.claw_moving);
        clawMovingPlayer.setLooping(false);
        //抓取成功时
        victoryPlayer = MediaPlayer.create(activity, R.raw.game_victory);
        victoryPlayer.setLooping(false);
        //抓取失败时
        failurePlayer = MediaPlayer.create(activity, R.raw.game_failure);
        failurePlayer.setLooping(false);
        //控制按钮点击声
        buttonClickPlayer = MediaPlayer.create(activity, R.raw.btnclick);
        buttonClickPlayer.setLooping(false);
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Taken from a static field of HomeActivity and may be null; startScreenRecord,
        // stopScreenRecord and the divination dialog check it before use.
        recordService = HomeActivity.recordService;
        grabButton.setEnabled(false);
        //初始化震动
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        //初始化腾讯云播放控件
        initPlayers();
    }

    /**
     * Loads session data despite its name: token, member id and password from prefs, the RoomBean
     * from the intent and, when the bean is present, its fields; then it starts the chat login and
     * shows DollDetailFragment for this room.
     */
    @Override
    protected void initListener() {
        //房间基本信息
        token = prefs.getString("token");
        memberId = prefs.getString("memerId");
        loginPwd = prefs.getString("loginPwd");
        if (getIntent() != null && getIntent().getExtras() != null) {
            roomBean = (RoomBean) getIntent().getExtras().getSerializable("roombean");
        }
        // Without a room bean the screen toasts a server error and finishes, leaving every room
        // field unset.
        if (roomBean == null) {
            AppUtils.showToast(activity.getString(R.string.server_error), activity);
            finish();
        } else {
            titleText.setText(roomBean.getName());
            timeout = roomBean.getTimeout();
            roomName = roomBean.getName();
            machineSerialNum = roomBean.getMachineSerialNum();
            machineIp = roomBean.getMachineIp();
            machineUrl = roomBean.getMachineUrl();
            roomId = roomBean.getId();
            price = roomBean.getPrice();
            frontRtmpUrl = roomBean.getRtmpUrl1();
            sideRtmpUrl = roomBean.getRtmpUrl2();
            thirdRtmpUrl = roomBean.getRtmpUrl3();
            pushUrl = roomBean.getRtmpPushUrl();
            topicName = roomBean.getMnsTopicName();
            //登陆
            login(memberId, loginPwd);
            //娃娃基本信息
            DollDetailFragment fragment = new DollDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("roomId", String.valueOf(roomBean.getId()));
            bundle.putString("roomName", String.valueOf(roomBean.getName()));
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_doll_detail, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Wires the control buttons, registers the coin refresh receiver and lets a touch on the
     * record list close the input bar and keyboard.
     */
    @Override
    protected void initData() {
        //方向监听
        initControlListeners();
        //充值后刷新
        refreshCoinsReceiver = new RefreshCoinsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("refreshCoins");
        registerReceiver(refreshCoinsReceiver, filter);
        //输入框隐藏
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Returns false so the scroll view still handles the touch after the input bar is closed.
        liveScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                bottomBar.setVisibility(View.GONE);
                messageInput.setText("");
                hideKeyboard();
                return false;
            }
        });
    }

    /**
     * The first resume sets up the room once; every resume then reloads balances from prefs, the
     * success records and the user info, and restarts the status poll that onPause removed, so one
     * poll chain runs while the screen is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onResume(this);

        // Can only turn cameraGranted off; once false it stays false, and initRoom then skips
        // starting video.
        checkCameraPermission();        //检测相机权限
        if (firstResume) {
            initRoom();    //初始化视频及房间
            loadPlayerAvatars();    //获取玩家头像
            firstResume = false;
        }

        showUserInfo();        //回显彩币和抓力币
        loadSuccessRecords();        //成功抓取记录
        // The runnable reposts itself every pollInterval; onPause removes it, so the poll runs
        // only between resume and pause.
        pollHandler.postDelayed(pollRunnable, pollInterval);

        // A room with machine URL "device_1000" plays no background music.
        if (bgmPlayer != null && (!roomBean.getMachineUrl().equals("device_1000"))) {
            bgmPlayer.start();
        }

        // Resumes danmaku drawing only if the view is prepared and was paused in onPause.
        if (danmakuView != null && danmakuView.isPrepared() && danmakuView.isPaused()) {
            danmakuView.resume();      //弹幕重新绘制
        }
        paused = false;
        // Only the stream of the camera currently shown is resumed, while onPause pauses both.
        if (controlFront) {
            // playType values 2, 3, 4 and 6 resume through the player object; any other value,
            // including the default 5, resumes the view.
            if (playType == 2
                    || playType == 3
                    || playType == 4
                    || playType == 6) {
                if (frontPlayer != null) {
                    frontPlayer.resume();
                }
            } else {
                if (frontVideoView != null) {
                    frontVideoView.onResume();
                }
            }
        } else {
            if (playType == 2
                    || playType == 3
                    || playType == 4
                    || playType == 6) {
                if (sidePlayer != null) {
                    sidePlayer.resume();
                }
            } else {
                if (sideVideoView != null) {
                    sideVideoView.onResume();
                }
            }
        }
        // Refreshes the account from the server on every resume; the reply updates prefs, the
        // balance fields and the recharge button.
        loadUserInfo(prefs.getString("userId"));
    }

    /**
     * 获取用户信息
     */
    private void loadUserInfo(String userId) {
        // Posts the member id and token and handles the reply on the UI thread. On success the
        // parsed UserBean goes to the global application and its fields into prefs under the keys
        // that showUserInfo, startGame and the dialogs read later. If success is false the
        // balances fall back to the stored "coinsSum" and "superTicket" strings, which are
        // expected to be numeric; errors and cancellation do nothing.
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/member/info/getUserInfo");
        params.addBodyParameter("memberId", userId);
        params.addParameter("token", token);
        params.addHeader("head", "android");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                Log.i("RoomActivity", "用户信息");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(result);
                            boolean success = object.getBoolean("success");
                            if (success) {
                                String userJson = object.getString("resultData");
                                UserBean bean = JsonUtils.parseObject(UserBean.class, userJson);
                                GlobalApplication.getInstance().setUser(bean);
                                GlobalApplication.getInstance().setToken(token);
                                //拿到的新数据存储到本地
                                prefs.putString("userJson", userJson);
                                prefs.putString("token", token);
                                prefs.putString("userId", "" + bean.getId());
                                prefs.putString("memerId", bean.getMemberID());
                                prefs.putString("coinsSum", "" + bean.getCoins());
                                prefs.putString("superTicket", bean.getAccount().getSuperTicket());
                                prefs.putString("loginPwd", bean.getPassword());//存储用户密码
                                prefs.putString("iconRealPath", bean.getIconRealPath());
                                prefs.putString("Sname", bean.getName());
                                prefs.putString("Sgender", bean.getGender());
                                prefs.putString("Sbirthday", bean.getBirthday());
                                // Only the coins and superTickets fields change here; the labels
                                // keep what showUserInfo wrote from prefs until the next resume or
                                // refresh broadcast.
                                coins = bean.getCoins();//彩币
                                superTickets = Integer.valueOf(bean.getAccount().getSuperTicket());//抓力币
                                // A false coinFirstCharge shows the animated first-recharge button
                                // and runs loadChargeRules, which supplies the rechargeBean passed
                                // to the success and failure dialogs.
                                if (!bean.getAccount().getCoinFirstCharge()) {
                                    Glide.with(activity).load(R.drawable.first_recharge).diskCacheStrategy(DiskCacheStrategy.ALL).into(rechargeButton);
                                } else {
                                    rechargeButton.setImageResource(R.drawable.already_recharged);
                                }
                                if (!bean.getAccount().getCoinFirstCharge()) {
                                    loadChargeRules();
                                }
                            } else {
                                coins = Integer.valueOf(prefs.getString("coinsSum"));
                                superTickets = Integer.valueOf(prefs.getString("superTicket"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException ex) {
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 初始化腾讯云播放控件（两个）
     */
    private void initPlayers() {
        //设置视频回调
        frontVideoView = findViewById(R.id.video_view_front);
        // Players are created only when null, so another call would rebind the existing ones. Each
        // player is bound to its view and its own listener before any URL starts, so the first
        // play events reach the listeners.
        frontVideoView.disableLog(true);
        sideVideoView = findViewById(R.id.video_view_side);
        sideVideoView.disableLog(true);
        if (frontPlayer == null) {
            frontPlayer = new TXLivePlayer(activity);
        }
        if (sidePlayer == null) {
            sidePlayer = new TXLivePlayer(activity);
        }
        frontPlayer.setPlayerView(frontVideoView);
        frontPlayer.setPlayListener(frontPlayListener);
        sidePlayer.setPlayerView(sideVideoView);
        sidePlayer.setPlayListener(sidePlayListener);

        // The side call is a no-op: cacheStrategy already holds 1 after the front call.
        setCacheStrategy(frontPlayer, 1);
        setCacheStrategy(sidePlayer, 1);
    }

    /**
     * 登陆
     */
    private void login(String memberId, String password) {
        // Logs into the chat service with member id and password. On success loggedIn is set and
        // the loading dialog closed on the UI thread, then the room topic is joined; a join error
        // is toasted through showToast, which posts to the UI thread itself. On failure the dialog
        // is closed and the error toasted.
        EMClient.getInstance().login(memberId, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loggedIn = true;
                        dismissLoadingDialog();
                    }
                });
                EMClient.getInstance().chatroomManager().joinChatRoom(topicName, new EMValueCallBack<EMChatRoom>() {
                    @Override
                    public void onSuccess(EMChatRoom chatRoom) {
                    }

                    @Override
                    public void onError(int code, String error) {
                        showToast(error);
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                    }
                });
                showToast(error);
            }
        });
    }

    /**
     * Called once from the first onResume. The loading overlay stays until a stream reports event
     * 2004 or 2003; the chat listener is registered before enterRoom, and video starts only when
     * the camera permission check did not clear cameraGranted.
     */
    private void initRoom() {
        showLoading();        //显示加载
        startListen();
        if (cameraGranted) {
            startVideo();    //开始播放视频
        }
        initDanmaku();        //初始化弹幕
        enterRoom();        //进房
    }

    /**
     * 设置缓存策略
     *
     * @param mode 缓存策略
     */
    public void setCacheStrategy(TXLivePlayer player, int mode) {
        // Stores the mode and applies it only when it differs from the stored one. Mode 1
        // auto-adjusts the cache between 1.0 and 1.0, mode 2 turns auto-adjust off with a fixed 5,
        // mode 3 auto-adjusts between 1.0 and 5.0; any other mode is stored but changes no
        // setting.
        if (cacheStrategy != mode) {
            cacheStrategy = mode;
            switch (mode) {
                case 1:
                    setAutoAdjust(player, 1.0f, 1.0f);
                    break;
                case 2:
                    playConfig.setAutoAdjustCacheTime(false);
                    playConfig.setCacheTime(5);
                    player.setConfig(playConfig);
                    break;
                case 3:
                    setAutoAdjust(player, 5.0f, 1.0f);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes the auto-adjust bounds into the shared playConfig and applies it to the given player
     * only; the other player picks the new values up the next time setConfig is called on it.
     */
    private void setAutoAdjust(TXLivePlayer player, float max, float min) {
        playConfig.setAutoAdjustCacheTime(true);
        playConfig.setMaxAutoAdjustCacheTime(max);
        playConfig.setMinAutoAdjustCacheTime(min);
        player.setConfig(playConfig);
    }

    /**
     * 启动视频
     */
    private void startVideo() {
        // Message 0 starts the front stream and then queues message 1 for the side stream, so both
        // starts run in turn on the main looper.
        playerHandler.sendEmptyMessage(0);
    }

    /**
     * Returns true only when the URL passes checkPlayUrl, a player is given and startPlay on it
     * returns 0. Each call reapplies software decoding, rotation 0, render mode 0, no cache folder
     * and the shared config before starting with autoplay.
     */
    private boolean startPlay(TXLivePlayer player, String url) {
        boolean isPlay = false;
        if (!TextUtils.isEmpty(url) && url.startsWith("https://")) {
            url = "http://" + url.substring(8);
        }
        if (checkPlayUrl(url)) {
            if (player != null) {
                player.enableHardwareDecode(false);
                player.setRenderRotation(0);
                player.setRenderMode(0);
                playConfig.setCacheFolderPath(null);
                player.setConfig(playConfig);
                player.setAutoPlay(true);
                // playStartTime is shared, so when both players start it holds the later start
                // time.
                if (player.startPlay(url, playType) == 0) {
                    Log.w("video render", "timetrack start play");
                    playStartTime = System.currentTimeMillis();
                    isPlay = true;
                }
            }
        }
        return isPlay;
    }

    private boolean checkPlayUrl(String url) {
        boolean playProtocol = false;
        if (!TextUtils.isEmpty(url) && (url.startsWith("http://")
                || url.startsWith("https://")
                || url.startsWith("rtmp://")
                || url.startsWith("/"))) {
            switch (playUrlType) {// 判断播放的URL类型
                case 2:
                    if (url.startsWith("rtmp://")) {
                        playType = 0;
                        playProtocol = true;
                    } else if ((url.startsWith("http://") || url.startsWith("https://")) && url.contains(".flv")) {
                        playType = 1;
                        playProtocol = true;
                    }
                    break;
                case 3:
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        if (url.contains(".flv")) {
                            playType = 2;
                            playProtocol = true;
                        } else if (url.contains(".m3u8")) {
                            playType = 3;
                            playProtocol = true;
                        } else if (url.toLowerCase().contains(".mp4")) {
                            playType = 4;
                            playProtocol = true;
                        }
                    } else if (url.startsWith("/") && (url.contains(".mp4") || url.contains(".flv"))) {
                        playType = 6;
                        playProtocol = true;
                    }
                    break;
                case 5:
                    playType = 5;
                    playProtocol = true;
                    break;
                default:
                    break;
            }
        }
        return playProtocol;
    }

    /**
     * 显示自己的名字及游戏币
     */
    private void showUserInfo() {
        // Everything shown here comes from prefs, so it reflects the last stored values;
        // loadUserInfo, enterRoom and chargeGame store newer ones later.
        String coinsSum = prefs.getString("coinsSum");
        String superTicket = prefs.getString("superTicket");
        // An empty stored "Sname" falls back to the member id from the global user bean for myName
        // and to "楼主" for myDisplayName.
        if (prefs.getString("Sname").equals("")) {
            myName = GlobalApplication.getInstance().getUserBean().getMemberID();
            myDisplayName = "楼主";
            myNameText.setText(myName);
        } else {
            myName = prefs.getString("Sname");
            myDisplayName = myName;
            myNameText.setText(myName);
        }
        currentCoinsText.setText(coinsSum);
        strongCoinText.setText(superTicket);

        //获取当前抓取的是强力币还是普通币
        strongCoinMachine = roomBean.getMachineType().equals("2");
        // strongCoinMachine was just recomputed from the machine type; "2" shows superTickets with
        // the strong-coin background, any other type ordinary coins.
        if (strongCoinMachine) {
            myCoinsText.setText(superTicket);
            myCoinsText.setBackground(ContextCompat.getDrawable(activity, R.drawable.room_strong_coins_image));
            coinEveryTimeImage.setImageResource(R.drawable.home_strong_coin);
        } else {
            myCoinsText.setText(coinsSum);
            myCoinsText.setBackground(ContextCompat.getDrawable(activity, R.drawable.room_common_coins_image));
            coinEveryTimeImage.setImageResource(R.drawable.common_grasp_coin_image);
        }
        coinEveryTimeText.setText(String.format(Locale.CHINA, getString(R.string.every_time_cost), price));
    }

    /**
     * 获取成功记录
     */
    private void loadSuccessRecords() {
        // Posts the room id and replaces the list adapter with the parsed "catchDollList". A
        // failed request, cancellation or unparseable reply shows the no-data hint; a reply with
        // success false changes nothing.
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/dollRoom/getCatchSuccuss");
        params.addBodyParameter("dollId", "" + roomId);
        params.addParameter("token", token);
        params.addHeader("head", "android");

        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.i("RoomActivity", "娃娃成功记录" + response);
                try {
                    JSONObject object = new JSONObject(response);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        String dollListJson = object.getString("catchDollList");
                        successGrabList = JsonUtils.parseArray(dollListJson, SuccessGrabInfo[].class);
                        // Fewer than six records sets refreshRecordsOnWin so a win reloads the
                        // list; six or more clears it. Example: four records → true, and the
                        // "gotToy" handler reloads; eight → false. A null list leaves the flag
                        // unchanged.
                        if ((successGrabList != null) && (successGrabList.size() < 6)) {
                            refreshRecordsOnWin = true;
                        } else if ((successGrabList != null) && (successGrabList.size() >= 6)) {
                            refreshRecordsOnWin = false;
                        }

                        if ((successGrabList == null) || successGrabList.isEmpty()) {
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                        }

                        successGrabAdapter = new SuccessGrabAdapter(activity, successGrabList);
                        successGrabListView.setAdapter(successGrabAdapter);
                    }
                } catch (JSONException e) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                noDataLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException ex) {
                noDataLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * 进房
     */
    private void enterRoom() {
        // Tells the server this member entered the room. A success reply carries "memberCoins",
        // which is stored as "coinsSum", shown, and broadcast as an int; this activity's own
        // receiver also gets the broadcast and updates myCoinsText on ordinary-coin machines. The
        // value must be an integer string for Integer.valueOf.
        Log.i("RoomActivity", "进房参数--" + roomId + "--" + memberId);
        String userId = prefs.getString("userId");
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/dollRoom/enterDoll");
        params.addBodyParameter("dollId", "" + roomId);
        params.addParameter("memberId", userId);
        params.addParameter("token", token);
        params.addHeader("head", "android");

        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.i("RoomActivity", "进房" + response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object != null) {
                        boolean success = object.getBoolean("success");
                        if (success) {
                            final String memberCoins = object.getString("memberCoins");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    prefs.putString("coinsSum", memberCoins);
                                    currentCoinsText.setText(memberCoins);
                                    Intent intent = new Intent("refreshCoins");
                                    intent.putExtra("coinsSum", Integer.valueOf(memberCoins));
                                    sendBroadcast(intent);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException ex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 退房
     */
    private void exitRoom() {
        // Runs from releaseResources only on its second call, after the first released the danmaku
        // view, so the local farewell danmaku is dropped by addDanmaku while the chat copy is
        // still sent if logged in. It then leaves the chat room, removes the listener and, if the
        // socket is still open, sends a last "claw" before closing it.
        Log.i("RoomActivity", "退房参数--" + memberId);
        String userId = prefs.getString("userId");
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/dollRoom/exitDoll");
        params.addBodyParameter("memberId", userId);
        params.addParameter("token", token);
        params.addHeader("head", "android");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.e("", "退房" + response);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showToast("退房失败");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException ex) {
            }

            @Override
            public void onFinished() {
            }
        });
        // The farewell uses the stored display name, or the member id when none is stored.
        String displayName = prefs.getString("Sname");
        if (displayName.equals("")) {
            addDanmaku(memberId + " 走了", false);
            sendMessage(memberId + " 走了");
        } else {
            addDanmaku(displayName + " 走了", false);
            sendMessage(displayName + " 走了");
        }
        EMClient.getInstance().chatroomManager().leaveChatRoom(topicName);
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        //客户端主动断开连接
        if (webSocketClient != null && webSocketClient.isOpen()) {
            // A WebsocketNotConnectedException thrown here is caught and only logged.
            try {
                webSocketClient.send("claw");
                webSocketClient.close();
            } catch (org.java_websocket.exceptions.WebsocketNotConnectedException e) {
                Log.e("RoomActivity", "Web Socket关闭异常");
            }
        }
    }

    /**
     * Keeps only text messages of chat-room type addressed to this room's topic and draws each as
     * danmaku on the UI thread. Messages this client sends are drawn locally by the callers of
     * sendMessage.
     */
    private void startListen() {
        messageListener = new EMMessageListener() {
            @Override
            public void onMessageReceived(List<EMMessage> messages) {
                for (final EMMessage message : messages) {
                    if (message.getType() == EMMessage.Type.TXT && message.getChatType() == EMMessage.ChatType.ChatRoom
                            && message.getTo().equals(topicName)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDanmaku(((EMTextMessageBody) message.getBody()).getMessage(), false);
                            }
                        });
                    }
                }
            }
        };
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
    }

    /**
     * Does nothing until login has succeeded; callers draw their own danmaku separately.
     */
    private void sendMessage(String message) {
        if (loggedIn) {
            EMMessage chatMessage = EMMessage.createTxtSendMessage(message, topicName);
            chatMessage.setChatType(EMMessage.ChatType.ChatRoom);
            EMClient.getInstance().chatManager().sendMessage(chatMessage);
        }
    }

    /**
     * 弹幕发送
     */
    private void addDanmaku(String text, boolean withBorder) {
        // Creates a right-to-left scrolling item and returns without drawing if the factory yields
        // null or the view has been released. Every caller in this class passes withBorder false.
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        if ((danmaku == null) || (danmakuView == null)) {
            return;
        }
        danmaku.text = text;
        danmaku.padding = 5;
        danmaku.textSize = spToPx(20);
        danmaku.textColor = Color.WHITE;
        // Timing the item at the view's current time makes it start scrolling immediately.
        danmaku.setTime(danmakuView.getCurrentTime());
        if (withBorder) {
            danmaku.borderColor = Color.GREEN;
        }
        danmakuView.addDanmaku(danmaku);
    }

    /**
     * sp转px
     *
     * @param sp sp值
     * @return px值
     */
    public int spToPx(float sp) {
        // Adds 0.5 before truncating to round to the nearest pixel: with scaledDensity 2.625, 20
        // sp gives 52.5 + 0.5 = 53.0, so 53 px.
        return (int) (getResources().getDisplayMetrics().scaledDensity * sp + 0.5f);
    }

    /**
     * 方向控制
     */
    private void initControlListeners() {
        // All five controls share one touch listener that branches on the view id.
        controlLeftButton.setOnTouchListener(controlTouchListener);
        controlRightButton.setOnTouchListener(controlTouchListener);
        controlUpButton.setOnTouchListener(controlTouchListener);
        controlLowerButton.setOnTouchListener(controlTouchListener);
        grabButton.setOnTouchListener(controlTouchListener);
    }

    /**
     * 解析Socket返回的指令
     */
    private String parseCommand(String message) {
        // Trims the frame, parses it with Gson and returns getS() of the result; a syntax error
        // returns "", which matches no case in onMessage, so malformed frames are ignored.
        WebSocketBackBean bean;
        try {
            bean = gson.fromJson(message.trim(), WebSocketBackBean.class);
        } catch (JsonSyntaxException ex) {
            Log.e("RoomActivity", message);
            Log.e("RoomActivity", "GSON解析指令失败");
            bean = null;
        }
        return bean == null ? "" : bean.getS();
    }

    /**
     * 方向控制监听
     */
    private final View.OnTouchListener controlTouchListener = new View.OnTouchListener() {
        // For each direction button every touch event enables the grab button, ACTION_UP sends
        // "stop", and ACTION_DOWN, unless a grab is pending, plays the click, vibrates 100 ms and
        // sends a move. With the front camera up/right/left/down send forward/right/left/backward;
        // with the side camera they send left/forward/backward/right. Returning false leaves the
        // event to the view's other handling.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.iv_control_up:
                    // Set on every touch event of the button, the release included.
                    grabButton.setEnabled(true);//按下方向键才允许抓取
                    if (event.getAction() == MotionEvent.ACTION_UP && webSocketClient != null) {
                        webSocketClient.send("stop");
                    }
                    // While clawing is true a release still sends "stop", but a press starts no
                    // new move.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && !clawing) {
                        buttonClickPlayer.start();
                        vibrator.vibrate(100);
                        if (controlFront) {//前摄像头,俯视摄像头
                            if (webSocketClient != null) {
                                webSocketClient.send("forward");
                            }
                        } else {
                            if (webSocketClient != null) {
                                webSocketClient.send("left");
                            }
                        }
                    }
                    break;
                case R.id.iv_control_right:
                    grabButton.setEnabled(true);//按下方向键才允许抓取
                    if (event.getAction() == MotionEvent.ACTION_UP && webSocketClient != null) {
                        webSocketClient.send("stop");
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN && !clawing) {
                        buttonClickPlayer.start();
                        vibrator.vibrate(100);
                        if (controlFront) {//前摄像头,俯视摄像头
                            if (webSocketClient != null) {
                                webSocketClient.send("right");
                            }
                        } else {
                            if (webSocketClient != null) {
                                webSocketClient.send("forward");
                            }
                        }
                    }
                    break;
                case R.id.iv_control_left:
                    grabButton.setEnabled(true);//按下方向键才允许抓取
                    if (event.getAction() == MotionEvent.ACTION_UP && webSocketClient != null) {
                        webSocketClient.send("stop");
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN && !clawing) {
                        buttonClickPlayer.start();
                        vibrator.vibrate(100);
                        if (controlFront) {
                            if (webSocketClient != null) {
                                webSocketClient.send("left");
                            }
                        } else {
                            if (webSocketClient != null) {
                                webSocketClient.send("backward");
                            }
                        }
                    }
                    break;
                case R.id.iv_control_lower:
                    grabButton.setEnabled(true);//按下方向键才允许抓取
                    if (event.getAction() == MotionEvent.ACTION_UP && webSocketClient != null) {
                        webSocketClient.send("stop");
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN && !clawing) {
                        buttonClickPlayer.start();
                        vibrator.vibrate(100);
                        if (controlFront) {
                            if (webSocketClient != null) {
                                webSocketClient.send("backward");
                            }
                        } else {
                            if (webSocketClient != null) {
                                webSocketClient.send("right");
                            }
                        }
                    }
                    break;
                // A release sends "stop" and disables the button again, so the next grab needs
                // another direction touch; a press sends "claw" only when no grab is pending and
                // more than 2000 ms have passed since the last accepted press.
                case R.id.iv_grab://全是WebSocket的操作
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (webSocketClient != null) {
                            webSocketClient.send("stop");
                        }
                        grabButton.setEnabled(false);
                    }

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        long clickTime = Calendar.getInstance().getTimeInMillis();
                        // Example: presses at 10,000 ms and 11,500 ms; the second is ignored
                        // because 1,500 is not above 2,000. lastGrabTime advances even when the
                        // socket is null, but clawing is set only if "claw" was sent.
                        if (clickTime - lastGrabTime > 2000 && !clawing) {
                            buttonClickPlayer.start();
                            vibrator.vibrate(100);
                            if (webSocketClient != null) {
                                webSocketClient.send("claw");
                                clawing = true;
                            }
                            lastGrabTime = clickTime;
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Message 0 starts the front stream if it is not marked playing and then queues message 1
     * whether or not that start worked; message 1 starts the side stream if not marked. Message 2
     * restarts only what is missing: with one stream playing the other is restarted; with neither,
     * message 0 restarts both in turn and the switch button is hidden. Example: front playing,
     * side not → only message 1 is queued.
     */
    private Handler playerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (!frontPlaying) {
                        startPlay(frontPlayer, frontRtmpUrl);
                    }
                    playerHandler.sendEmptyMessage(1);
                    break;
                case 1:
                    if (!sidePlaying) {
                        startPlay(sidePlayer, sideRtmpUrl);
                    }
                    break;
                case 2:
                    if (frontPlaying || sidePlaying) {
                        if (!sidePlaying) {
                            playerHandler.sendEmptyMessage(1);
                        }
                        if (!frontPlaying) {
                            playerHandler.sendEmptyMessage(0);
                        }
                    } else {
                        playerHandler.sendEmptyMessage(0);
                        switchVideoButton.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 腾讯云解决方案播放监听
     * 前摄像头
     */
    private ITXLivePlayListener frontPlayListener = new ITXLivePlayListener() {
        // On -2301 or 2006 the front view and switch button are hidden and control moves to the
        // side camera if it is playing; 2007 shows the loading overlay; 2003 marks the front
        // stream playing, makes it the shown and controlled view, and shows the switch only if the
        // side stream also plays.
        @Override
        public void onPlayEvent(int event, final Bundle param) {
            // Event 2004 hides the overlay and logs the time since playStartTime as the
            // first-render cost.
            if (event == 2004) {
                hideLoading();
                long playCost = System.currentTimeMillis() - playStartTime;
                Log.d("AutoMonitor", "PlayFirstRender,cost=" + playCost);
            } else if (event == -2301 || event == 2006) {
                if (frontVideoView != null) {
                    frontVideoView.setVisibility(View.GONE);
                }
                switchVideoButton.setVisibility(View.GONE);
                if (sidePlayer.isPlaying()) {
                    controlFront = false;
                    sideVideoView.setVisibility(View.VISIBLE);
                }
            } else if (event == 2007) {
                showLoading();
            } else if (event == 2003) {
                hideLoading();
                frontPlaying = true;
                controlFront = true;
                if (sideVideoView != null) {
                    sideVideoView.setVisibility(View.GONE);    //隐藏俯视摄像头画面
                }
                if (frontVideoView != null) {
                    frontVideoView.setVisibility(View.VISIBLE);    //显示前摄像头画面
                }
                if (!sidePlaying) {
                    switchVideoButton.setVisibility(View.GONE);
                } else {
                    switchVideoButton.setVisibility(View.VISIBLE);
                }
            }

            // Runs after the branch above for every event: negative events log their message, and
            // 2004 is handled a second time here, marking the stream playing.
            if (event < 0) {
                Log.d("RoomActivity", param.getString("EVT_MSG"));
            } else if (event == 2004) {
                hideLoading();
                frontPlaying = true;
            }
        }

        @Override
        public void onNetStatus(Bundle status) {
        }
    };

    /**
     * 腾讯云解决方案播放监听
     * 俯视摄像头
     */
    private ITXLivePlayListener sidePlayListener = new ITXLivePlayListener() {
        // Event 2005 returns at once, skipping the logging block. On -2301 or 2006 the side view
        // and switch are hidden and the front view shown if that player is playing. On 2003 the
        // front camera is preferred: if the front stream already plays it stays shown and the
        // switch appears, otherwise the side view is shown and controlled.
        @Override
        public void onPlayEvent(int event, final Bundle param) {
            if (event == 2004) {
                hideLoading();
                long playCost = System.currentTimeMillis() - playStartTime;
                Log.d("AutoMonitor", "PlayFirstRender,cost=" + playCost);
            } else if (event == 2005) {
                return;
            }
            //如果俯视摄像头播放失败，则显示前摄像头画面
            else if (event == -2301 || event == 2006) {
                Log.d("RoomActivity", "获取拉流失败");
                sideVideoView.setVisibility(View.GONE);
                switchVideoButton.setVisibility(View.GONE);
                if (frontPlayer.isPlaying()) {
                    frontVideoView.setVisibility(View.VISIBLE);
                    controlFront = true;
                }
            } else if (event == 2003) {
                hideLoading();
                sidePlaying = true;
                if (frontPlaying) {
                    controlFront = true;
                    switchVideoButton.setVisibility(View.VISIBLE);
                    sideVideoView.setVisibility(View.GONE);
                    frontVideoView.setVisibility(View.VISIBLE);
                } else {
                    controlFront = false;
                    sideVideoView.setVisibility(View.VISIBLE);
                    frontVideoView.setVisibility(View.GONE);
                }
            }

            if (event < 0) {
                Log.d("RoomActivity", param.getString("EVT_MSG"));
            } else if (event == 2004) {
                hideLoading();
                sidePlaying = true;
            }
        }

        @Override
        public void onNetStatus(Bundle status) {
        }
    };

    /**
     * 初始化弹幕
     */
    private void initDanmaku() {
        // Builds the context (style 2 with 3.0f, no duplicate merging, scroll speed and text scale
        // 1.2, limits from the two maps) and prepares the view with the empty parser; the prepared
        // callback starts drawing. If the view is null only the context is built, which addDanmaku
        // still needs.
        danmakuContext = master.flame.danmaku.danmaku.model.android.DanmakuContext.create();
        maxLinesPair = new HashMap<>();
        maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 3);
        overlappingEnablePair = new HashMap<>();
        overlappingEnablePair.put(6, true);
        overlappingEnablePair.put(4, true);
        danmakuContext.setDanmakuStyle(2, 3.0f).setDuplicateMergingEnabled(false).setScrollSpeedFactor(1.2f).setScaleTextSize(1.2f).setMaximumLines(maxLinesPair).preventOverlapping(overlappingEnablePair);
        if (danmakuView != null) {
            danmakuView.setCallback(new master.flame.danmaku.controller.DrawHandler.Callback() {
                @Override
                public void prepared() {
                    danmakuPrepared = true;
                    danmakuView.start();
                }

                @Override
                public void drawingFinished() {
                }

                @Override
                public void updateTimer(master.flame.danmaku.danmaku.model.DanmakuTimer danmakuTimer) {
                }

                @Override
                public void danmakuShown(master.flame.danmaku.danmaku.model.BaseDanmaku danmaku) {
                }
            });
            danmakuView.prepare(danmakuParser, danmakuContext);
            danmakuView.enableDanmakuDrawingCache(true);
        }
    }

    /**
     * Main-thread state machine for the game session: 5 repeats "querry" until the first "idle", 7
     * repeats "coin" until "ready", 6 resends "claw" while a grab is pending, 3 shows the own
     * avatar, 2 re-enables start when the room is not in game, 0 shows another player, and 1
     * clears that panel and resets the host-icon flags.
     */
    private final Handler gameHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5://查询Socket状态
                    // onOpen sends the first "querry" and schedules 5 after 2 s; each run below
                    // sends another and increments queryCount. Example: t=2 s count 0 → send, 1;
                    // t=4 s count 1 → send, 2; t=6 s count 2 → close and toast. So three "querry"
                    // frames and about six seconds are allowed for the first "idle", which resets
                    // queryCount to 0 and sets idleReceived so later runs do nothing.
                    if (queryCount >= 2) {
                        dismissLoadingDialog();
                        countDownLayout.setVisibility(View.GONE);
                        if (webSocketClient != null) {
                            try {
                                webSocketClient.close();//服务器没回应querry，超时处理
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                webSocketClient = null;
                            }
                        }
                        Log.e("RoomActivity", getString(R.string.server_connect_failed));
                        showToast(getString(R.string.connect_failed));
                    }

                    if (queryCount < 2 && !idleReceived && webSocketClient != null) {
                        waitingFirstIdle = true;
                        // A socket that is not open at this point is handled like a timeout:
                        // closed, set to null and reported.
                        if (webSocketClient.isOpen()) {
                            webSocketClient.send("querry");

                            queryCount++;
                            gameHandler.sendEmptyMessageDelayed(5, 2000);
                        } else {
                            dismissLoadingDialog();
                            countDownLayout.setVisibility(View.GONE);
                            if (webSocketClient != null) {
                                try {
                                    webSocketClient.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    webSocketClient = null;
                                }
                            }
                            Log.e("RoomActivity", getString(R.string.server_connect_failed));
                            showToast(getString(R.string.connect_failed));
                        }
                    }
                    break;

                case 7://投币
                    // Active while coinInserting. Each run schedules itself again after
                    // coinRetryInterval, increments coinRetryCount and sends "coin"; "ready"
                    // clears coinInserting and the count. Example: t=0 count 0 → send, 1; t=3 s
                    // count 1 → send, 2; t=6 s count 2 > 1 → give up. So two "coin" frames and six
                    // seconds are allowed before the idle UI returns and the socket is closed.
                    if (coinInserting) {
                        if (coinRetryCount > 1) {
                            coinRetryCount = 0;
                            dismissLoadingDialog();
                            showIdleUi();
                            if (webSocketClient != null && webSocketClient.isOpen()) {
                                try {
                                    webSocketClient.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    webSocketClient = null;
                                }
                            }
                            // Cleared so a stale pending-grab flag does not block the controls of
                            // a later round.
                            clawing = false;//防止异常时下次操作无效
                        } else {
                            gameHandler.sendEmptyMessageDelayed(7, coinRetryInterval);
                            coinRetryCount++;

                            if (webSocketClient != null && webSocketClient.isOpen()) {
                                webSocketClient.send("coin");
                            }
                        }
                    }
                    break;

                case 6:
                    if (clawing && webSocketClient != null) {
                        webSocketClient.send("claw");
                    }
                    break;

                // Loads the stored own icon with 40 rounded corners into the shared player image.
                case 3://我是下一位玩家显示
                    avatarLayout.setVisibility(View.VISIBLE);
                    String iconPath = prefs.getString("iconRealPath");
                    playerImage.setVisibility(View.VISIBLE);
                    Glide.with(activity).load(iconPath).error(R.drawable.room_square_defaut_player_img)
                            .transform(new RoundedCornersTransformation(activity, 40))
                            .into(playerImage);
                    break;

                // Sent by every status poll; a room not in game makes start clickable again, which
                // also undoes the grayed button left by a socket error.
                case 2:
                    if (!inGame) {
                        startGameButton.setClickable(true);
                        startGameButton.setImageResource(R.drawable.grab_button_play);
                    }
                    break;

                // Sent by loadRoomStatus with the host's name and icon. An icon path equal to
                // "huanxinpic" sets defaultHostIcon, which with hostIconPending and
                // hostIconEnabled lets the next poll load the icon from hostInfo once. Start is
                // disabled while another player plays.
                case 0://上一位玩家信息显示
                    showingLastPlayer = true;
                    String name = (String) msg.getData().get("hostName");
                    String iconRealPath = (String) msg.getData().get("hostIconRealPath");
                    if (iconRealPath != null && iconRealPath.equals("huanxinpic")) {
                        defaultHostIcon = true;
                    }
                    playerLayout.setVisibility(View.VISIBLE);
                    playerImage.setVisibility(View.VISIBLE);
                    if (activity != null && !activity.isFinishing()) {
                        Glide.with(activity).load(iconRealPath).error(R.drawable.room_square_defaut_player_img).diskCacheStrategy(DiskCacheStrategy.ALL).into(playerImage);
                    }
                    Log.i("RoomActivity", "玩家直播名字" + name);
                    playerNameText.setText(name);
                    startGameButton.setClickable(false);
                    startGameButton.setImageResource(R.drawable.grab_others_started);
                    break;

                // Sent by the poll when no host is reported: the host-icon flags return to their
                // initial values, the other-player panel is hidden and start is enabled.
                case 1:
                    hostIconPending = true;
                    defaultHostIcon = false;
                    hostIconEnabled = true;
                    //隐藏正在游戏按钮
                    showingLastPlayer = false;
                    playerImage.setVisibility(View.GONE);
                    startGameButton.setClickable(true);
                    startGameButton.setImageResource(R.drawable.grab_button_play);
                    hidePlayerLayout();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 游戏倒计时显示
     */
    private Handler countdownHandler = new Handler(Looper.getMainLooper()) {
        // msg.what carries the whole seconds left from startCountDown's onTick and sets the bar
        // and the "剩余N秒" text. When 1 arrives the handler posts 0 itself one second later, and 0
        // hides the countdown layout. Example: with timeout 30 the text counts down to 1, then 0
        // appears a second later and the layout hides.
        @Override
        public void handleMessage(Message msg) {
            int countDown = msg.what;
            if (countDown == 1) {
                countdownHandler.sendEmptyMessageDelayed(0, 1000);
            }
            countDownProgress.setProgress(countDown);
            countDownText.setText("剩余" + countDown + "秒");
            if (countDown == 0) {
                countDownLayout.setVisibility(View.GONE);
            }
            super.handleMessage(msg);
        }
    };


    /**
     * 非游戏状态UI
     */
    private void showIdleUi() {
        // Restores the start, recharge and coin row and hides the pad and grab button; called
        // after a round ends, on give-ups and on socket close or error.
        grabButton.setVisibility(View.GONE);
        gameControlLayout.setVisibility(View.GONE);
        startGameButton.setVisibility(View.VISIBLE);
        rechargeButton.setVisibility(View.VISIBLE);
        coinInfoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The exact inverse of showIdleUi, called on each "ready".
     */
    private void showControlUi() {
        //隐藏不需要的按钮
        startGameButton.setVisibility(View.GONE);
        rechargeButton.setVisibility(View.GONE);
        coinInfoLayout.setVisibility(View.GONE);
        //显示方向控制和抓取
        gameControlLayout.setVisibility(View.VISIBLE);
        grabButton.setVisibility(View.VISIBLE);
    }

    /**
     * 连接游戏Socket
     */
    private void connectSocket(String url) {
        try {
            // Builds a Java-WebSocket client for the URL from startGame with the Draft_17
            // handshake and connects it. Every callback runs on the socket thread and posts to the
            // UI thread before touching views or game state. On a URISyntaxException the stack
            // trace is printed and socketUri keeps its previous value.
            socketUri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        webSocketClient = new org.java_websocket.client.WebSocketClient(socketUri, new org.java_websocket.drafts.Draft_17()) {
            @Override
            public void onOpen(org.java_websocket.handshake.ServerHandshake handshake) {
                // On open the first "querry" is sent and gameHandler message 5 is scheduled to
                // time the reply.
                runOnUiThread(new Runnable() {// 在UI线程内更新
                    @Override
                    public void run() {
                        Log.i("onOpen", "已连上服务器");
                        if (webSocketClient != null && webSocketClient.isOpen()) {
                            webSocketClient.send("querry");
                            gameHandler.sendEmptyMessageDelayed(5, 2000);
                        }
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                runOnUiThread(new Runnable() {// 在UI线程内更新
                    @Override
                    public void run() {
                        Log.i("onMessage", "Message------>" + message);
                        if (!TextUtils.isEmpty(message)) {
                            // Commands other than "ready", "idle", "gotToy" and "claw", including
                            // the "" returned for malformed JSON, are ignored.
                            switch (parseCommand(message)) {
                                case "ready":
                                    // On "ready" the coin loop stops and the controls appear; on
                                    // the first "ready" of this connection the own avatar is shown
                                    // and the loading dialog from the start button closed.
                                    coinInserting = false;
                                    coinRetryCount = 0;

                                    showControlUi();
                                    if (firstReady) {
                                        gameHandler.sendEmptyMessage(3);
                                        firstReady = false;

                                        dismissLoadingDialog();
                                    }

                                    //开始游戏倒计时
                                    countDownLayout.setVisibility(View.VISIBLE);
                                    // Each "ready" restarts the countdown bar at timeout and a new
                                    // timer; on LOLLIPOP and later it also asks to record the
                                    // screen.
                                    countDownProgress.setMax(timeout);
                                    countDownProgress.setProgress(timeout);
                                    startCountDown();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        startScreenRecord();
                                    }
                                    break;

                                // The first "idle" after querying (waitingFirstIdle) ends the
                                // query loop and, if the socket is not closed, starts coin
                                // insertion with message 7. Any later "idle" while a grab is
                                // pending ends the round: the result wait is cancelled and gotToy
                                // picks the success or failure path.
                                case "idle":
                                    Log.e("", "idle-----");
                                    //第一次收到idle时投币，之后收到idle为抓取结束
                                    if (waitingFirstIdle) {
                                        idleReceived = true;
                                        waitingFirstIdle = false;

                                        queryCount = 0;
                                        if (webSocketClient != null && !webSocketClient.isClosed()) {
                                            coinPlayer.start();

                                            coinInserting = true;
                                            gameHandler.sendEmptyMessage(7);
                                        }
                                    } else {
                                        if (clawing) {
                                            if (countDownTimer != null) {
                                                countDownTimer.cancel();
                                                countDownTimer = null;
                                            }

                                            // For a win endRound(1) was already sent by "gotToy";
                                            // here only the sound and dialog follow. An
                                            // IllegalStateException from a sound player is
                                            // swallowed so the dialog still opens.
                                            if (gotToy) {
                                                try {
                                                    victoryPlayer.start();
                                                } catch (IllegalStateException e) {
                                                }
                                                showSuccessDialog();
                                            } else {
                                                try {
                                                    failurePlayer.start();
                                                } catch (IllegalStateException e) {
                                                }

                                                // The failure message uses myName, the success
                                                // message myDisplayName.
                                                sendMessage("<" + myName + ">没有抓中娃娃-_-");
                                                addDanmaku("<" + myName + ">没有抓中娃娃-_-", false);
                                                // Reports the miss; the reply supplies gameNum and
                                                // stsTokenUrl for the recording upload after the
                                                // dialog closes.
                                                endRound(0);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showFailedDialog();
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    // Reset for the next round whichever branch ran above.
                                    gotToy = false;//注意重置
                                    break;

                                case "gotToy":
                                    // "gotToy" comes before the final "idle": it records the win,
                                    // announces it, reports it with endRound(1), and reloads the
                                    // record list while fewer than six entries are listed.
                                    gotToy = true;
                                    sendMessage("恭喜<" + myDisplayName + ">抓中娃娃啦!");
                                    addDanmaku("恭喜<" + myDisplayName + ">抓中娃娃啦!", false);
                                    //成功记录+1
                                    endRound(1);
                                    if (refreshRecordsOnWin) {
                                        loadSuccessRecords();
                                    }
                                    break;

                                // The server's "claw" echo is acted on only while this client has
                                // a grab pending: it plays the claw sound, charges the round
                                // through chargeGame and replaces the countdown with a 20-second
                                // wait for the result.
                                case "claw":
                                    if (clawing) {
                                        Log.e("", "claw-----");
                                        clawMovingPlayer.start();
                                        chargeGame();
                                        countDownLayout.setVisibility(View.GONE);
                                        if (countDownTimer != null) {
                                            countDownTimer.cancel();
                                            countDownTimer = null;
                                        }
                                        //等待抓取结果
                                        countDownTimer = new CountDownTimer(20000, 1000) {
                                            // If no "idle" cancels this timer, onFinish returns to
                                            // the idle UI, closes the socket, clears clawing and
                                            // toasts a timeout.
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                Log.i("RoomActivity", "等待接受抓取结果, 耗时：" + millisUntilFinished + "秒");
                                            }

                                            @Override
                                            public void onFinish() {
                                                showIdleUi();
                                                if (webSocketClient != null && webSocketClient.isOpen()) {
                                                    webSocketClient.close();
                                                }
                                                clawing = false;
                                                AppUtils.showToast("抓取结果连接超时", activity);
                                            }
                                        }.start();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
            }

            // Resets the handshake flags so the next connection starts with a fresh query and
            // first "ready", restores the idle UI, clears avatars and timers, re-enables start and
            // drops the client reference.
            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i("RoomActivity", "code : " + code + ", reason : " + reason + ", remote : " + remote);
                runOnUiThread(new Runnable() {// 在UI线程内更新
                    @Override
                    public void run() {
                        queryCount = 0;
                        idleReceived = false;
                        firstReady = true;
                        waitingFirstIdle = true;

                        //游戏UI
                        showIdleUi();
                        hideAvatars();        //清除头像
                        if (countDownLayout.getVisibility() == View.VISIBLE) {
                            countDownLayout.setVisibility(View.GONE);
                        }
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        if (sendDebugMessage) {
                            sendMessage("CLOSESOCKET");
                        }
                        startGameButton.setClickable(true);
                        startGameButton.setImageResource(R.drawable.grab_button_play);
                        Log.i("onClose", "服务器已关闭");
                        webSocketClient = null;
                    }
                });
            }

            @Override
            public void onCloseInitiated(int code, String reason) {
                super.onCloseInitiated(code, reason);
            }

            // The same reset as onClose, but start is left grayed and unclickable; the next status
            // poll re-enables it through gameHandler message 2 if the room is not in game.
            @Override
            public void onError(Exception ex) {
                runOnUiThread(new Runnable() {// 在UI线程内更新
                    @Override
                    public void run() {
                        //游戏UI
                        dismissLoadingDialog();
                        queryCount = 0;
                        idleReceived = false;
                        firstReady = true;
                        waitingFirstIdle = true;
                        showIdleUi();
                        hideAvatars();
                        startGameButton.setImageResource(R.drawable.grab_button_playgray);
                        startGameButton.setClickable(false);
                        showToast("当前无法开始游戏");
                        if (sendDebugMessage) {
                            sendMessage("CLOSESOCKET");
                        }
                        Log.e("onError", "服务器连接出错");
                        webSocketClient = null;
                    }
                });
            }
        };

        // The client was just assigned, so connect runs here; the handshake continues on the
        // library's own thread.
        if (webSocketClient != null) {
            webSocketClient.connect();
        }
    }

    /**
     * 抓取开始扣费
     */
    private void chargeGame() {
        // Charges the round when the server echoes "claw". A success reply updates coins,
        // superTickets, prefs and all three labels; memberSuperTicket arrives as a string and must
        // hold an integer. A malformed reply, an HTTP error or a cancellation closes the socket,
        // which returns the screen to idle through onClose, and toasts "游戏异常"; a reply with
        // success false changes nothing.
        Log.i("RoomActivity", "扣费参数--" + roomId + "--" + memberId);
        String userId = prefs.getString("userId");
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/game/claw");
        params.addBodyParameter("memberId", userId);
        params.addParameter("dollId", "" + roomId);
        params.addParameter("token", token);
        params.addHeader("head", "android");

        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.i("RoomActivity", "扣费" + response);
                try {
                    JSONObject object = new JSONObject(response);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        JSONObject resultData = object.getJSONObject("resultData");
                        coins = resultData.getInt("memberCoins");
                        superTickets = Integer.valueOf(resultData.getString("memberSuperTicket"));

                        prefs.putString("coinsSum", String.valueOf(coins));
                        prefs.putString("superTicket", String.valueOf(superTickets));

                        if (strongCoinMachine) {
                            myCoinsText.setText(String.valueOf(superTickets));
                        } else {
                            myCoinsText.setText(String.valueOf(coins));
                        }
                        currentCoinsText.setText(String.valueOf(coins));
                        strongCoinText.setText(String.valueOf(superTickets));
                    }
                } catch (JSONException e) {
                    if (webSocketClient != null) {
                        webSocketClient.close();
                    }
                    showToast("游戏异常");
                    Log.e("RoomActivity", "扣费返回解析异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (webSocketClient != null) {
                    webSocketClient.close();
                }
                showToast("游戏异常");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException ex) {
                if (webSocketClient != null) {
                    webSocketClient.close();
                }
                showToast("游戏异常");
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 开启抓娃娃倒计时
     */
    private void startCountDown() {
        // Replaces any running timer with one of timeout * 1000 ms that ticks every second; each
        // tick sends the whole seconds left to countdownHandler, e.g. 25,400 ms left → 25.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(timeout * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.i("RoomActivity", "剩余多少秒---->" + (millisUntilFinished / 1000));
                countdownHandler.sendEmptyMessage((int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                //倒计时结束自动抓取
                if (webSocketClient != null && activity != null) {
                    // When time runs out the code sends "right" and then "claw", so the round ends
                    // without input, and sets clawing so the server's echo is handled.
                    webSocketClient.send("right");
                    webSocketClient.send("claw");
                    clawing = true;
                }
            }
        }.start();
    }

    /**
     * 抓取成功弹窗
     */
    private void showSuccessDialog() {
        // Marks the result "1" and clears clawing. Machine type "3" closes the socket at once and
        // shows the divination dialog; other machines show GrabSuccessDialog, whose buttons decide
        // whether the session continues. rechargeBean may still be null if no charge rule was
        // stored.
        gameResult = "1";
        clawing = false;
        if ("3".equals(roomBean.getMachineType())) {
            //占卜机直接断开游戏中的抓取
            showIdleUi();
            if (webSocketClient != null) {
                webSocketClient.close();
            }
            // divinationUrl and shareUrl come from the endRound(1) reply sent on "gotToy"; if that
            // reply has not arrived yet, an earlier round's values, or null, are used.
            divineDialog = new GrabDivineDialog(activity, divinationUrl, new GrabDivineDialog.GrabDivineListener() {
                @Override
                public void onShareClick() {
                    shareDialog = new ShareDialog(activity, new ShareDialog.ShareListener() {
                        @Override
                        public void onSinaShare() {
                            shareDivination(com.umeng.socialize.bean.SHARE_MEDIA.SINA);
                        }

                        @Override
                        public void onQzoneShare() {
                            shareDivination(com.umeng.socialize.bean.SHARE_MEDIA.QZONE);
                        }

                        @Override
                        public void onWxCircleShare() {
                            shareDivination(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN_CIRCLE);
                        }
                    });
                    shareDialog.show();
                }

                @Override
                public void onDismissed() {
                    // Stops the recording on LOLLIPOP and later and uploads it with this round's
                    // gameNum and stsTokenUrl.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        stopScreenRecord();
                        if (recordService != null) {
                            recordService.uploadRecord(gameNum, stsTokenUrl);
                        }
                    }
                }
            });
            divineDialog.show();
        } else {
            successDialog = new GrabSuccessDialog(activity, rechargeBean, price, strongCoinMachine);
            successDialog.setOnDialogClickListener(new GrabSuccessDialog.GrabSuccessListener() {
                @Override
                public void onInviteClick() {
                    showIdleUi();
                    if (webSocketClient != null) {
                        webSocketClient.close();
                    }

                    showShareDialog(false, true);
                }

                @Override
                public void onShareRecordClick() {
                    showIdleUi();
                    if (webSocketClient != null) {
                        webSocketClient.close();
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        uploadAfterRecord = true;
                        showShareDialog(true, true);
                    } else {
                        uploadAfterRecord = false;
                        showShareDialog(false, true);
                    }
                }

                @Override
                public void onRetryClick() {
                    // Retry stays on the same socket: if the balance covers price, message 7
                    // restarts coin insertion and the next "ready" begins the round. Example:
                    // price 20 and coins 15 on an ordinary machine → 15 < 20, so the idle UI
                    // returns with a recharge toast. The balance is the one from the last
                    // chargeGame reply.
                    int totalCoin = strongCoinMachine ? superTickets : coins;
                    if (totalCoin >= price) {
                        if (webSocketClient != null) {
                            coinInserting = true;
                            gameHandler.sendEmptyMessage(7);
                            coinPlayer.start();
                        }
                    } else {
                        showIdleUi();
                        hideAvatars();
                        showToast("游戏币不足，请充值！");
                    }
                }

                @Override
                public void onFirstRechargeClick() {
                    showIdleUi();
                    hideAvatars();
                    if (webSocketClient != null) {
                        webSocketClient.close();
                    }
                }

                @Override
                public void onRechargeClick() {
                    showIdleUi();
                    hideAvatars();
                    if (webSocketClient != null) {
                        webSocketClient.close();
                    }

                    openRecharge();
                }

                @Override
                public void onCloseClick() {
                    showIdleUi();
                    hideAvatars();
                    if (webSocketClient != null) {
                        webSocketClient.close();
                    }
                }

                @Override
                public void onCountdownFinish() {
                    showIdleUi();
                    hideAvatars();
                    if (webSocketClient != null) {
                        webSocketClient.close();
                    }
                }

                @Override
                public void onDismissed() {
                    // Stops recording on LOLLIPOP and later and uploads it once if share-record
                    // was chosen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        stopScreenRecord();

                        if (uploadAfterRecord) {
                            uploadAfterRecord = false;
                            recordService.uploadRecord(gameNum, stsTokenUrl);
                        }
                    }
                }
            });

            successDialog.show();
        }
    }

    /**
     * Shares the image at shareUrl from the endRound reply to the chosen platform;
     * shareCoinListener then reports the share for a reward. An empty shareUrl shares nothing.
     */
    private void shareDivination(com.umeng.socialize.bean.SHARE_MEDIA shareMedia) {
        if (!TextUtils.isEmpty(shareUrl)) {
            com.umeng.socialize.media.UMImage image = new com.umeng.socialize.media.UMImage(activity, shareUrl);
            image.compressStyle = com.umeng.socialize.media.UMImage.CompressStyle.SCALE;
            new ShareAction(activity).withMedia(image)
                    .setPlatform(shareMedia)
                    .setCallback(shareCoinListener)
                    .share();
        }
    }

    /**
     * 分享后回调服务器接口
     */
    private void reportShare() {
        // Reports the share of this round's gameNum. A success reply toasts the bonus and
        // broadcasts the new total as "coinsSum"; the broadcast has no "superTicket", so the
        // receiver leaves that label unchanged.
        String userId = prefs.getString("userId");
        //执行分享回调
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/game/share");
        params.addBodyParameter("memberId", userId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("gameNum", gameNum);
        params.addHeader("head", "android");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                Log.d("RoomActivity", "分享成功回调成功:" + result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(result);
                            if (object.getBoolean("success")) {
                                JSONObject resultData = object.getJSONObject("resultData");
                                String coinsSum = resultData.getString("coins");
                                String shareCoins = resultData.getString("shareCoins");
                                Log.d("RoomActivity", "返回总金币：" + coinsSum + "\n分享奖励：" + shareCoins);
                                AppUtils.showToast("恭喜你分享获赠" + shareCoins + "币", activity);
                                Intent intent = new Intent("refreshCoins");
                                intent.putExtra("coinsSum", Integer.valueOf(coinsSum));
                                sendBroadcast(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.d("RoomActivity", "分享成功回调错误");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException ex) {
                Log.d("RoomActivity", "分享成功回调取消");
            }

            @Override
            public void onFinished() {
                Log.d("RoomActivity", "分享成功回调结束");
            }
        });
    }

    /**
     * 抓取失败弹窗
     */
    private void showFailedDialog() {
        // Same pattern as the success dialog with result "0": every button except retry returns to
        // idle and closes the socket; recharge and first-recharge also hide the avatars, and
        // recharge opens RechargeActivity. The dialog is shown only if the activity is not
        // finishing.
        gameResult = "0";
        clawing = false;

        failedDialog = new GrabFailedDialog(activity, rechargeBean, price, strongCoinMachine);
        failedDialog.setOnFailedDialogClickListener(new GrabFailedDialog.GrabFailedListener() {
            @Override
            public void onShareRecordClick() {
                showIdleUi();
                if (webSocketClient != null) {
                    webSocketClient.close();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    uploadAfterRecord = true;
                    showShareDialog(true, false);
                } else {
                    uploadAfterRecord = false;
                    showShareDialog(false, false);
                }
            }

            @Override
            public void onInviteClick() {
                showIdleUi();
                if (webSocketClient != null) {
                    webSocketClient.close();
                }

                showShareDialog(false, false);
            }

            @Override
            public void onRechargeClick() {
                //直接充值
                showIdleUi();
                hideAvatars();
                if (webSocketClient != null) {
                    webSocketClient.close();
                }

                openRecharge();
            }

            @Override
            public void onFirstRechargeClick() {
                //退出游戏
                showIdleUi();
                hideAvatars();
                if (webSocketClient != null) {
                    webSocketClient.close();
                }
            }

            @Override
            public void onRetryClick() {
                // Checks the balance for this machine type against price, as the success dialog
                // does.
                int totalCoin = strongCoinMachine ? superTickets : coins;
                if (totalCoin >= price) {
                    if (webSocketClient != null) {
                        coinInserting = true;
                        gameHandler.sendEmptyMessage(7);
                        coinPlayer.start();
                    }
                } else {
                    showIdleUi();
                    hideAvatars();
                    showToast("游戏币不足，请充值！");
                }
            }

            @Override
            public void onCloseClick() {
                showIdleUi();
                if (webSocketClient != null) {
                    webSocketClient.close();
                }
            }

            @Override
            public void onCountdownFinish() {
                showIdleUi();
                if (webSocketClient != null) {
                    webSocketClient.close();
                }
            }

            @Override
            public void onDismissed() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    stopScreenRecord();

                    if (uploadAfterRecord) {
                        uploadAfterRecord = false;
                        recordService.uploadRecord(gameNum, stsTokenUrl);
                    }
                }
            }
        });
        if (activity != null && !activity.isFinishing()) {
            failedDialog.show();
        }
    }

    /**
     * 充值
     */
    private void openRecharge() {
        // Opens RechargeActivity above this one; returning runs onResume, which reloads balances,
        // and the receiver updates labels on "refreshCoins" broadcasts.
        Intent intent = new Intent(activity, RechargeActivity.class);
        startActivity(intent);
    }

    /**
     * 获取分享图片地址后分享
     *
     * @param share_media 分享方式
     */
    private void requestShareImage(final com.umeng.socialize.bean.SHARE_MEDIA share_media, final String title, final String description) {
        // Asks the server, with version "2", for an invite image URL. Only a "200" status with
        // non-empty resultData leads to sharing that image with the given title and description;
        // any other reply toasts a failure. The loading dialog and the share sheet are dismissed
        // when a reply arrives.
        String userId = prefs.getString("userId");
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/share/shareImgUrl");
        params.addParameter("memberId", userId);
        params.addParameter("token", token);
        params.addParameter("version", "2");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                dismissLoadingDialog();
                shareAlertDialog.dismiss();
                try {
                    JSONObject object = new JSONObject(result);
                    if ("200".equals(object.getString("statusCode"))
                            && !TextUtils.isEmpty(object.getString("resultData"))) {
                        final String imageUrl = object.getString("resultData");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                shareAlertDialog.dismiss();
                                shareImage(share_media, imageUrl, title, description);
                            }
                        });
                    } else {
                        AppUtils.showToast("获取分享地址失败", activity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("RoomActivity", "获取分享地址发生异常");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException ex) {
                Log.e("RoomActivity", "获取分享地址已取消");
            }

            @Override
            public void onFinished() {
                Log.e("RoomActivity", "finish");
            }
        });
    }

    /**
     * 分享
     *
     * @param hasGameRecord 是否带游戏记录参数
     */
    public void showShareDialog(final boolean hasGameRecord, final boolean isSuccess) {
        // Builds a new bottom sheet on each call and keeps it in shareAlertDialog, which
        // requestShareImage later dismisses. With a game record the URL comes from
        // grab_history_share_url filled with gameNum, gameResult, memberId and "2", and title and
        // description follow isSuccess; without one the string resources are used and the image is
        // fetched from the server on click.
        shareDialogBuilder = new AlertDialog.Builder(activity, R.style.MyDialogStyle);
        shareAlertDialog = shareDialogBuilder.create();
        View view = View.inflate(activity, R.layout.view_share_dialog, null);
        Window window = shareAlertDialog.getWindow();
        shareAlertDialog.setView(view);
        shareAlertDialog.setCancelable(true);
        // Full width at the bottom of the screen with no decor padding.
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        final FrameLayout friendLayout = view.findViewById(R.id.fl_share_friend);
        final FrameLayout circleLayout = view.findViewById(R.id.fl_share_circle);
        shareAlertDialog.show();

        String url = null;
        String title = getString(R.string.share_title);
        String description = getString(R.string.share_description);
        //是否需要跳到游戏记录分享界面
        if (hasGameRecord) {
            url = String.format(Locale.CHINA, getString(R.string.grab_history_share_url), gameNum, gameResult, memberId, "2");
            title = isSuccess ? "我刚抓到了一只超好看的娃娃！快看我的精彩瞬间~" : "快看我这局的游戏视频，就差一点点了~好可惜呀！";
            description = isSuccess ? "小妖精抓抓乐，你也一起来玩吧！" : "小妖精抓抓乐，我已经上瘾啦！！！";
        }
        final String shareUrl = url;
        final String shareTitle = title;
        final String shareDescription = description;
        // Both targets share immediately when a record URL exists and otherwise fetch the image
        // first.
        friendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasGameRecord) {
                    shareAlertDialog.dismiss();
                    shareImage(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN, shareUrl, shareTitle, shareDescription);
                } else {
                    requestShareImage(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN, shareTitle, shareDescription);
                }
            }
        });
        circleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasGameRecord) {
                    shareAlertDialog.dismiss();
                    shareImage(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN_CIRCLE, shareUrl, shareTitle, shareDescription);
                } else {
                    requestShareImage(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN_CIRCLE, shareTitle, shareDescription);
                }
            }
        });
    }

    /**
     * Wraps the URL as a scaled UMImage and shares it to the platform; results go to
     * shareToastListener, which only toasts.
     */
    public void shareImage(com.umeng.socialize.bean.SHARE_MEDIA plat, String url, String title, String description) {
        com.umeng.socialize.media.UMImage image = new com.umeng.socialize.media.UMImage(activity, url);
        image.compressStyle = com.umeng.socialize.media.UMImage.CompressStyle.SCALE;
        new ShareAction(activity).withMedia(image)
                .setPlatform(plat)
                .setCallback(shareToastListener)
                .share();
    }

    /**
     * Toasts success; on error toasts only when the platform's client is not installed; on cancel
     * maps WEIXIN_CIRCLE, SINA and QZONE to display names and leaves the name empty for any other
     * platform.
     */
    private UMShareListener shareToastListener = new UMShareListener() {
        @Override
        public void onStart(com.umeng.socialize.bean.SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(com.umeng.socialize.bean.SHARE_MEDIA share_media) {
            Log.d("plat", "platform" + share_media);
            AppUtils.showToast(share_media + " 分享成功!", activity);
        }

        @Override
        public void onError(com.umeng.socialize.bean.SHARE_MEDIA share_media, Throwable throwable) {
            if (shareApi != null && !shareApi.isInstall(activity, share_media)) {
                AppUtils.showToast("请安装" + share_media + "客户端", activity);
            }
        }

        @Override
        public void onCancel(com.umeng.socialize.bean.SHARE_MEDIA share_media) {
            String platformName;
            switch (share_media) {
                case WEIXIN_CIRCLE:
                    platformName = "朋友圈";
                    break;
                case SINA:
                    platformName = "微博";
                    break;
                case QZONE:
                    platformName = "QQ空间";
                    break;
                default:
                    platformName = "";
                    break;
            }
            AppUtils.showToast(platformName + " 分享取消", activity);
        }
    };

    /**
     * Same as shareToastListener, but a successful share also dismisses divineDialog and calls
     * reportShare; only shareDivination attaches it, and that is opened from the divination
     * dialog, so divineDialog is set by then.
     */
    private UMShareListener shareCoinListener = new UMShareListener() {
        @Override
        public void onStart(com.umeng.socialize.bean.SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(com.umeng.socialize.bean.SHARE_MEDIA share_media) {
            Log.d("plat", "platform" + share_media);
            AppUtils.showToast(share_media + " 分享成功!", activity);
            divineDialog.dismiss();
            reportShare();//执行分享回调
        }

        @Override
        public void onError(com.umeng.socialize.bean.SHARE_MEDIA share_media, Throwable throwable) {
            if (shareApi != null && !shareApi.isInstall(activity, share_media)) {
                AppUtils.showToast("请安装" + share_media + "客户端", activity);
            }
        }

        @Override
        public void onCancel(com.umeng.socialize.bean.SHARE_MEDIA share_media) {
            String platformName;
            switch (share_media) {
                case WEIXIN_CIRCLE:
                    platformName = "朋友圈";
                    break;
                case SINA:
                    platformName = "微博";
                    break;
                case QZONE:
                    platformName = "QQ空间";
                    break;
                default:
                    platformName = "";
                    break;
            }
            AppUtils.showToast(platformName + " 分享取消", activity);
        }
    };

    /**
     * 隐藏当前玩家头像
     */
    private void hideAvatars() {
        // Hides the own avatar panel and the shared player image.
        playerImage.setVisibility(View.GONE);
        avatarLayout.setVisibility(View.GONE);
    }

    private void hidePlayerLayout() {
        playerLayout.setVisibility(View.GONE);
    }

    /**
     * Handles the clickable views by id.
     */
    @Override
    public void click(View v) {
        switch (v.getId()) {
            case R.id.game_back_button:
                hideKeyboard();
                finish();
                break;
            case R.id.iv_game_message:
                // Logged in: opens the input bar, focuses it, forces the soft keyboard and adds a
                // layout listener that pads the content above the keyboard. Not logged in: shows
                // the loading dialog and retries login, which closes it.
                if (loggedIn) {
                    bottomBar.setVisibility(View.VISIBLE);
                    messageInput.performClick();
                    messageInput.setFocusable(true);
                    messageInput.setFocusableInTouchMode(true);
                    messageInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    imm.showSoftInput(messageInput, InputMethodManager.SHOW_FORCED);
                    //输入框与输入法同步
                    final View decorView = getWindow().getDecorView();
                    final View contentView = findViewById(android.R.id.content);
                    decorView.getViewTreeObserver().addOnGlobalLayoutListener(createLayoutListener(decorView, contentView));
                } else {
                    showLoadingDialog();
                    login(memberId, loginPwd);
                }
                break;
            case R.id.iv_switch_video:
                // Toggles the shown camera; controlFront also switches the direction mapping in
                // controlTouchListener.
                if (controlFront) {
                    frontVideoView.setVisibility(View.GONE);    //隐藏前摄像头画面
                    sideVideoView.setVisibility(View.VISIBLE);    //显示俯视摄像头画面
                    controlFront = false;
                } else {
                    frontVideoView.setVisibility(View.VISIBLE);    //显示前摄像头画面
                    sideVideoView.setVisibility(View.GONE);    //隐藏俯视摄像头画面
                    controlFront = true;
                }
                break;
            case R.id.iv_start_game://开始游戏按钮
                long clickTime = Calendar.getInstance().getTimeInMillis();
                // Start is debounced to one attempt per 7000 ms: presses at 0 and 5,000 ms → the
                // second is ignored; lastStartClickTime advances in both branches. On machine type
                // "2" a stored superTicket of "0" opens the strong-coin dialog instead; otherwise
                // the loading dialog stays until the first "ready" or a failure.
                if (clickTime - lastStartClickTime > 7000) {
                    //先判断强力币是否充足
                    if ("2".equals(roomBean.getMachineType()) && "0".equals(prefs.getString("superTicket"))) {
                        showStrongCoinDialog();
                    } else {
                        showLoadingDialog();
                        //开始游戏
                        startGame();
                    }

                    lastStartClickTime = clickTime;
                }
                break;
            case R.id.iv_recharge:
                openRecharge();
                break;
            case R.id.iv_repair:
                showRepairDialog();
                break;
            case R.id.btn_send:
                // Empty text is ignored; otherwise it is drawn locally, sent to the chat room,
                // cleared, and the bar closed.
                String text = messageInput.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    addDanmaku(text, false);
                    sendMessage(text);
                    messageInput.setText("");
                    bottomBar.setVisibility(View.GONE);
                    hideKeyboard();
                }
                break;
            case R.id.tv_share:
                // Opens the ranking page in CommonWebView with the token as a query parameter.
                Intent intent = new Intent(activity, CommonWebView.class);
                intent.putExtra("webUrl", String.format(Locale.CHINA, "https://h5.example/sharePage/rank.html?token=%s", token));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 强力币提示
     */
    private void showStrongCoinDialog() {
        // Shown instead of starting when a strong-coin room is started with a stored superTicket
        // of "0".
        StrongRechargeDialog dialog = new StrongRechargeDialog(activity);
        dialog.show();
    }


    /**
     * 报修
     */
    private void showRepairDialog() {
        // Opens the repair report dialog for this room id.
        repairDialog = new RepairDialog(activity, roomId);
        repairDialog.show();
    }

    /**
     * Does nothing when the window's soft input mode is STATE_HIDDEN or no view has focus;
     * otherwise hides the keyboard for the focused view's window.
     */
    private void hideKeyboard() {
        final int status = getWindow().getAttributes().softInputMode;
        if (status != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() == null) {
                return;
            }
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * 游戏结束
     */
    private void endGame() {
        // Reports the end of the session; releaseResources calls it when a game was started.
        // gameStarted is cleared in onFinished whatever the outcome.
        Log.i("RoomActivity", "参数--" + roomId + "--" + memberId);
        String userId = prefs.getString("userId");
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/game/end");
        params.addBodyParameter("memberId", userId);
        params.addParameter("dollId", "" + roomId);
        params.addParameter("token", token);
        params.addHeader("head", "android");

        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.e("", "成功结束游戏" + response);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException ex) {
            }

            @Override
            public void onFinished() {
                Log.e("", "结束游戏--onFinished()");
                gameStarted = false;
            }
        });
    }

    /**
     * 本局结束，上报是否抓中
     */
    private void endRound(int gotDoll) {
        // Reports the round result (1 caught, 0 missed). The reply supplies gameNum and
        // stsTokenUrl for the recording upload and record share and, for machine type "3", the
        // shareUrl and divinationUrl of the divination dialog. A failed request leaves the
        // previous values.
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/game/endRound");
        params.addBodyParameter("memberId", prefs.getString("userId"));
        params.addParameter("dollId", String.valueOf(roomId));
        params.addParameter("token", token);
        params.addParameter("gotDoll", gotDoll);
        params.addParameter("version", "2");
        params.addHeader("head", "android");

        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.i("RoomActivity", "是否抓取" + response);
                try {
                    JSONObject object = new JSONObject(response);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        JSONObject resultData = object.getJSONObject("resultData");
                        if (resultData != null) {
                            gameNum = resultData.getString("gameNum");
                            stsTokenUrl = resultData.getString("stsTokenUrl");
                            Log.d("RoomActivity", "获取此次游戏编号：" + gameNum);
                            Log.d("RoomActivity", "获取OSSToken地址为：" + stsTokenUrl);
                            if ("3".equals(roomBean.getMachineType())) {
                                shareUrl = resultData.getString("shareUrl");
                                divinationUrl = resultData.getString("divinationUrl");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException ex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 开始游戏
     */
    private void startGame() {
        // Asks the server to start a session; a success reply yields socketUrl, extended with
        // member, room, serial, machine URL, IP and token as path segments. Example: with base S,
        // user 7 and room 12 the path begins S/7/12/. Failures close the loading dialog and toast.
        final String userId = prefs.getString("userId");
        Log.i("RoomActivity", "参数--" + roomId + "--" + userId);
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/game/start");
        params.addBodyParameter("memberId", userId);
        params.addParameter("dollId", "" + roomId);
        params.addParameter("token", token);
        params.addHeader("head", "android");

        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.i("RoomActivity", "开始控制" + response);
                try {
                    JSONObject object = new JSONObject(response);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        String socketUrl = object.getJSONObject("resultData").getString("socketUrl");
                        final String gameUrl = socketUrl + "/" + userId + "/" + roomId + "/" + machineSerialNum + "/" + machineUrl + "/" + machineIp + "/" + token;
                        if (sendDebugMessage) {
                            sendMessage("STARTCONNECTSOCKET" + myName);
                        }

                        // Set before connectSocket so a poll arriving meanwhile does not show this
                        // client's own game as another player's.
                        gameStarted = true;
                        connectSocket(gameUrl);
                    } else {
                        dismissLoadingDialog();
                        showToast(object.getString("message"));
                    }
                } catch (JSONException e) {
                    dismissLoadingDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dismissLoadingDialog();
                showToast("您的信号有点差");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException ex) {
                dismissLoadingDialog();
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 显示玩家头像
     */
    private void loadPlayerAvatars() {
        // Requests up to "3" members and loads circle-cropped icons into the avatar slots; a
        // longer list fills the three slots and an empty list changes nothing. Called on the first
        // resume and whenever the online count changes.
        Log.i("RoomActivity", "参数--" + roomId);
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/game/refreshMembers");
        params.addBodyParameter("members", "3");
        params.addParameter("dollId", roomId);
        params.addParameter("token", token);
        params.addHeader("head", "android");

        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.i("RoomActivity", "玩家头像轮询" + response);
                try {
                    JSONObject object = new JSONObject(response);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        String resultData = object.getString("resultData");
                        ArrayList<HostInfo> hostInfoList = (ArrayList<HostInfo>) JsonUtils.parseArray(resultData, HostInfo[].class);
                        if (hostInfoList.size() == 1) {
                            //显示一个头像
                            playerAvatar1.setVisibility(View.VISIBLE);
                            playerAvatar2.setVisibility(View.GONE);
                            playerAvatar3.setVisibility(View.GONE);
                            Glide.with(activity).load(hostInfoList.get(0).getIconRealPath()).error(R.drawable.defaut_player_img).transform(new CircleCropTransformation(activity)).into(playerAvatar1);
                        } else if (hostInfoList.size() == 2) {
                            //显示两个头像
                            playerAvatar1.setVisibility(View.VISIBLE);
                            playerAvatar2.setVisibility(View.VISIBLE);
                            playerAvatar3.setVisibility(View.GONE);
                            Glide.with(activity).load(hostInfoList.get(0).getIconRealPath()).error(R.drawable.defaut_player_img).transform(new CircleCropTransformation(activity)).into(playerAvatar1);
                            Glide.with(activity).load(hostInfoList.get(1).getIconRealPath()).error(R.drawable.defaut_player_img).transform(new CircleCropTransformation(activity)).into(playerAvatar2);
                        } else if (hostInfoList.size() >= 3) {
                            //显示三个头像
                            playerAvatar1.setVisibility(View.VISIBLE);
                            playerAvatar2.setVisibility(View.VISIBLE);
                            playerAvatar3.setVisibility(View.VISIBLE);
                            Glide.with(activity).load(hostInfoList.get(0).getIconRealPath()).error(R.drawable.defaut_player_img).transform(new CircleCropTransformation(activity)).into(playerAvatar1);
                            Glide.with(activity).load(hostInfoList.get(1).getIconRealPath()).error(R.drawable.defaut_player_img).transform(new CircleCropTransformation(activity)).into(playerAvatar2);
                            Glide.with(activity).load(hostInfoList.get(2).getIconRealPath()).error(R.drawable.defaut_player_img).transform(new CircleCropTransformation(activity)).into(playerAvatar3);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (webSocketClient != null) {
                    webSocketClient.connect();
                }
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException ex) {
            }

            @Override
            public void onFinished() {
            }
        });

    }

    /**
     * 定时获取房间在线人数和游戏状态
     */
    private void loadRoomStatus() {
        // Runs on every poll and reads the first resultData entry. The online count updates the
        // label and reloads avatars when it differs from the last poll, the first poll comparing
        // with 0. Status "游戏中" sets inGame, and message 2 follows on every poll. A non-empty
        // hostInfo gives the host name; an empty one sends message 1.
        Log.i("RoomActivity", "参数--" + roomId);
        RequestParams params = new RequestParams("https://api.example:8080/icrane/api/doll/getDollStatus");
        params.addBodyParameter("dollIds", "" + roomId);
        params.addParameter("token", token);
        params.addHeader("head", "android");

        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.i("RoomActivity", "房间轮询" + response);
                try {
                    JSONObject object = new JSONObject(response);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        JSONObject data = object.getJSONArray("resultData").getJSONObject(0);
                        //获取房间在线人数
                        onlineCount = data.getInt("activeMembers");
                        //获取游戏状态
                        roomStatus = data.getString("status");
                        if (roomStatus.equals("游戏中")) {
                            inGame = true;
                        } else {
                            inGame = false;
                        }
                        gameHandler.sendEmptyMessage(2);
                        Log.i("RoomActivity", "在线人数--" + onlineCount + "---" + roomStatus);
                        playerCountText.setText(onlineCount + "人在房间");
                        if (onlineCount != lastOnlineCount) {
                            loadPlayerAvatars();
                        }
                        lastOnlineCount = onlineCount;
                        //获取主持人信息
                        String jsonHost = data.getString("hostInfo");
                        Log.i("RoomActivity", "jsonHost--->" + jsonHost);
                        if (!TextUtils.isEmpty(jsonHost)) {
                            //获取主持人名字
                            JSONObject hostInfo = data.getJSONObject("hostInfo");
                            String name = hostInfo.getString("name");
                            String memberID = hostInfo.getString("memberID");
                            hostIconPath = hostInfo.getString("iconRealPath");
                            // Loads the host icon once after message 0 saw "huanxinpic"; clearing
                            // hostIconPending stops repeats until message 1 resets it.
                            if (hostIconPending && defaultHostIcon && hostIconEnabled) {
                                Glide.with(activity).load(hostIconPath).error(R.drawable.room_square_defaut_player_img)
                                        .transform(new RoundedCornersTransformation(activity, 40))
                                        .into(playerImage);
                                hostIconPending = false;
                            }
                            // Example: empty name and memberID "u9" → hostName "u9"; both empty →
                            // "楼主".
                            if (!TextUtils.isEmpty(name)) {
                                hostName = name;
                            } else if (TextUtils.isEmpty(name) && (!TextUtils.isEmpty(memberID))) {
                                hostName = memberID;
                            } else if (TextUtils.isEmpty(name) && TextUtils.isEmpty(memberID)) {
                                hostName = "楼主";
                            }
                        } else if (TextUtils.isEmpty(jsonHost)) {
                            gameHandler.sendEmptyMessage(1);
                        }

                        //显示正在游戏的玩家
                        if (!TextUtils.isEmpty(jsonHost) && "游戏中".equals(roomStatus) && !gameStarted && !showingLastPlayer) {
                            // Another player's session is shown only when a host exists, the room
                            // is in game, this client has not started a game and the panel is not
                            // already showing.
                            Message msg = Message.obtain();
                            msg.what = 0;
                            Bundle bundle = new Bundle();
                            bundle.putString("hostName", hostName);
                            bundle.putString("hostIconRealPath", hostIconPath);
                            msg.setData(bundle);
                            gameHandler.sendMessage(msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException ex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Sets cameraGranted false when the permission is missing; nothing sets it back, so one failed
     * check keeps video from starting for the rest of this activity.
     */
    private void checkCameraPermission() {
        if (checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraGranted = false;
        }
    }

    /**
     * Stops music, danmaku and the poll, marks paused and pauses both streams; when the activity
     * is finishing, teardown starts here.
     */
    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
        if (bgmPlayer != null) {
            bgmPlayer.pause();
        }

        if (danmakuView != null && danmakuView.isPrepared()) {
            danmakuView.pause(); // 暂停显示弹幕
        }
        paused = true;
        pollHandler.removeCallbacks(pollRunnable);
        if (playType == 1
                || playType == 2
                || playType == 3
                || playType == 4
                || playType == 6) {
            if (frontPlayer != null) {
                frontPlayer.pause();
            }
            if (sidePlayer != null) {
                sidePlayer.pause();
            }
        } else {
            if (frontVideoView != null) {
                frontVideoView.onPause();
            }
            if (sideVideoView != null) {
                sideVideoView.onPause();
            }
        }
        // onDestroy then calls releaseResources again, and that second call only runs exitRoom.
        if (this.isFinishing()) {
            releaseResources();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Two-phase: the first call frees sound, video, danmaku, handlers, receiver, vibrator,
     * recording and share resources and sets released; any later call only runs exitRoom. After a
     * finishing onPause the room is left on onDestroy's second call; if the first call comes from
     * onDestroy, exitRoom does not run.
     */
    private void releaseResources() {
        if (released) {//已经释放过，只执行退房
            exitRoom();
        } else {
            if (activity != null && !activity.isFinishing() && failedDialog != null && failedDialog.isShowing()) {
                failedDialog.dismiss();
                failedDialog = null;
            }

            releaseMediaPlayers();

            if (showingLastPlayer) {
                hidePlayerLayout();    //隐藏上次玩家信息
            }
            // A started game is announced to the chat room and ended on the server.
            if (gameStarted) {
                sendMessage("CLOSESOCKET");
                endGame();
            }

            //释放handler，防止内存泄漏
            pollHandler.removeCallbacksAndMessages(null);
            // Clearing every handler queue stops pending polls, query and coin retries, countdown
            // steps and reconnect checks from running against released views.
            playerHandler.removeCallbacksAndMessages(null);
            gameHandler.removeCallbacksAndMessages(null);
            countdownHandler.removeCallbacksAndMessages(null);
            reconnectHandler.removeCallbacksAndMessages(null);

            // Each player is stopped with stopPlay(true) and set to null; the listeners and views
            // follow, and playConfig is dropped.
            if (frontPlayer != null) {
                frontPlayer.stopPlay(true);
                frontPlayer = null;
            }

            if (frontPlayListener != null) {
                frontPlayListener = null;
            }

            if (frontVideoView != null) {
                frontVideoView.onDestroy();
                frontVideoView = null;
            }

            if (sidePlayer != null) {
                sidePlayer.stopPlay(true);
                sidePlayer = null;
            }

            if (sidePlayListener != null) {
                sidePlayListener = null;
            }

            if (sideVideoView != null) {
                sideVideoView.onDestroy();
                sideVideoView = null;
            }

            playConfig = null;

            //停止倒计时
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            danmakuPrepared = false;
            if (danmakuView != null) {
                danmakuView.release();
                danmakuView = null;
            }
            if (refreshCoinsReceiver != null) {
                unregisterReceiver(refreshCoinsReceiver);
            }
            if (vibrator != null) { // 关闭震动
                if (vibrator.hasVibrator()) {
                    vibrator.cancel();
                }
                vibrator = null;
            }
            //结束掉屏幕录制
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Stops a recording still running, without upload data.
                if (recordService != null && recordService.isRunning()) {
                    recordService.stopRecord(null, null);
                }
            }
            //释放Socialize资源
            shareApi.release();

            // Marks the first phase done; System.gc() only requests a collection.
            released = true;
            System.gc();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Here releaseResources is the second call when a finishing onPause already ran it.
        releaseResources();
    }

    /**
     * Stops and releases the six sound players; the fields keep the released objects.
     */
    private void releaseMediaPlayers() {
        //游戏声音停止
        releasePlayer(bgmPlayer);
        releasePlayer(coinPlayer);
        releasePlayer(clawMovingPlayer);
        releasePlayer(victoryPlayer);
        releasePlayer(failurePlayer);
        releasePlayer(buttonClickPlayer);
    }

    /**
     * 释放MediaPlayer资源
     *
     * @param mediaPlayer 释放对象
     */
    private void releasePlayer(MediaPlayer mediaPlayer) {
        // stop() runs before release(); a null player is skipped.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    /**
     * Can be called from any thread because it posts to the UI thread; drops the text while paused
     * and replaces any toast still showing.
     */
    private void showToast(final String text) {
        if (!paused) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
    }

    /**
     * Status poll interval in ms; pollRunnable posts itself again before calling loadRoomStatus,
     * so a caught exception inside the call does not end the loop.
     */
    private int pollInterval = 2000;    //轮询间隔
    /**
     * Created without a Looper, so it uses the looper of the thread constructing the activity.
     */
    Handler pollHandler = new Handler();
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                pollHandler.postDelayed(this, pollInterval); //设置循环时间
                loadRoomStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * True while the next "idle" is the reply to "querry" rather than a round result; each query
     * in gameHandler and onClose/onError set it, and the first "idle" clears it.
     */
    private boolean waitingFirstIdle = true;
    /**
     * Stops further "querry" frames once "idle" arrived; reset on close or error.
     */
    private boolean idleReceived = false;
    /**
     * True until the first "ready" of a connection shows the own avatar and closes the loading
     * dialog.
     */
    private boolean firstReady = true;
    private boolean hostIconEnabled = true;
    /**
     * Set by loadSuccessRecords; a win reloads the records only while fewer than six are listed.
     */
    private boolean refreshRecordsOnWin = true;
    /**
     * Time of the last accepted grab press, for the 2000 ms debounce.
     */
    long lastGrabTime = 0L;//抓取防连点
    /**
     * True from a grab press or the countdown's auto-grab until a result dialog, the coin give-up
     * or the 20-second result timeout; blocks moves and further grabs and gates handling of the
     * "claw" echo.
     */
    public boolean clawing = false;//已发送抓取指令
    /**
     * Set when startGame's reply arrives and cleared when endGame finishes; keeps the poll from
     * showing the other-player panel and makes releaseResources report the end.
     */
    private boolean gameStarted = false;
    /**
     * Starts true but only matters once message 7 runs; "ready" clears it to stop the coin loop.
     */
    private boolean coinInserting = true;   //是否正在投币
    /**
     * Delay between "coin" frames in milliseconds.
     */
    private int coinRetryInterval = 3000; //3s
    private int coinRetryCount = 0;   //投币累计次数
    /**
     * Counts the extra "querry" frames; at 2 the next check gives up.
     */
    private int queryCount = 0; //querry查询次数
    /**
     * defaultHostIcon and hostIconPending gate the one-time host-icon load in loadRoomStatus;
     * gameHandler messages 0 and 1 change them.
     */
    private boolean defaultHostIcon = false;
    private boolean hostIconPending = true;

    /**
     * Toasts and checks the network after 500 ms; while it stays unavailable the check calls
     * retryVideo again, so toast and check repeat every half second until the network returns,
     * then stop without further action.
     */
    private void retryVideo() {
        showToast("正在重连...");
        reconnectHandler.removeCallbacksAndMessages(null);
        reconnectHandler.sendMessageDelayed(reconnectHandler.obtainMessage(1), 500);
    }

    /**
     * Same loop as retryVideo through message 2.
     */
    private void retryListen() {
        showToast("正在重连...");
        reconnectHandler.removeCallbacksAndMessages(null);
        reconnectHandler.sendMessageDelayed(reconnectHandler.obtainMessage(2), 500);
    }

    /**
     * Message 1 belongs to retryVideo and 2 to retryListen; each only schedules itself again while
     * the network is unavailable. The retry methods clear the queue first, so at most one check is
     * pending.
     */
    protected Handler reconnectHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (!AppUtils.isNetworkAvailable(activity)) {
                        retryVideo();
                    }
                    break;

                case 2:
                    if (!AppUtils.isNetworkAvailable(activity)) {
                        retryListen();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Starts true and only checkCameraPermission can clear it.
     */
    private boolean cameraGranted = true;
    /**
     * Set at the end of the first releaseResources call.
     */
    private boolean released = false;

    @Override
    public void onBackPressed() {
        // A visible input bar is closed first; only a press with the bar hidden closes the
        // activity.
        if (bottomBar.getVisibility() == View.GONE) {
            hideKeyboard();
            finish();
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * 键盘弹出时调整内容底部间距
     */
    private ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(final View decorView, final View contentView) {
        // Pads the content bottom by the keyboard height on each layout pass. Example: screen
        // height 1920 and visible frame bottom 1200 → padding 720; when the keyboard closes the
        // bottom returns to 1920 and the padding to 0. The comparisons avoid setting the same
        // padding again on every pass.
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                int screenHeight = decorView.getContext().getResources().getDisplayMetrics().heightPixels;

                int keyboardHeight = screenHeight - r.bottom;

                if (keyboardHeight != 0) {
                    if (contentView.getPaddingBottom() != keyboardHeight) {
                        contentView.setPadding(0, 0, 0, keyboardHeight);
                    }
                } else {
                    if (contentView.getPaddingBottom() != 0) {
                        contentView.setPadding(0, 0, 0, 0);
                    }
                }
            }
        };
    }

    /**
     * 开启进度条
     */
    private void showLoading() {
        // Shows the video overlay until a stream event hides it.
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 关闭进度条
     */
    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * 自动开启录屏服务
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startScreenRecord() {
        // Recording is on unless the "record_enable" pref is false. When the service exists and is
        // not running, the system capture consent is requested; recording starts in
        // onActivityResult. Called on each "ready".
        if (prefs.getBoolean("record_enable", true)) {
            if ((recordService != null) && !recordService.isRunning()) {
                startActivityForResult(projectionManager.createScreenCaptureIntent(), recordRequestCode);
            }
        }
    }

    /**
     * 结束录制
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void stopScreenRecord() {
        // Same pref and null checks; when the service is recording, it is stopped with gameNum and
        // stsTokenUrl.
        if (prefs.getBoolean("record_enable", true)) {
            if ((recordService != null) && recordService.isRunning()) {
                recordService.stopRecord(gameNum, stsTokenUrl);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With consent granted, the projection is handed to the record service and recording
        // starts. Any other result, a refused capture with this request code included, goes to the
        // share API.
        if (requestCode == recordRequestCode && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                recordService.setMediaProjection(mediaProjection);
                recordService.startRecord();
            }
        } else {
            if (shareApi != null) {
                shareApi.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * 获取充值套餐
     */
    private void loadChargeRules() {
        // Uses a new OkHttp client, whose callbacks run on a background thread, so the chosen rule
        // is stored on the UI thread. Only a list with more than three rules yields one, the third
        // (index 2). Example: four rules → index 2; three → rechargeBean unchanged. A network
        // failure is only logged.
        OkHttpClient client = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("token", token)
                .build();
        Request request = new Request.Builder()
                .url("https://api.example:8080/icrane/api/chargeRules/getChargeRules")
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("", "获取充值套餐失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String ruleJson = response.body().string();
                Log.e("", "充值规则数据----" + ruleJson);
                try {
                    JSONObject object = new JSONObject(ruleJson);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        String rulesJson = object.getString("resultData");
                        final ArrayList<RechargeNewBean> beans = (ArrayList<RechargeNewBean>) JsonUtils.parseArray(rulesJson, RechargeNewBean[].class);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (beans != null && beans.size() > 3) {
                                    RechargeNewBean rule = beans.get(2);
                                    if (rule != null) {
                                        rechargeBean = rule;
                                    }
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Null until loadChargeRules stores a rule; passed to both grab dialogs.
     */
    private RechargeNewBean rechargeBean;

    /**
     * Updates labels only, from "refreshCoins" broadcasts where a missing extra reads as -1 and
     * leaves its label unchanged. Example: enterRoom sends coinsSum 120 and no superTicket → coin
     * label 120, strong label unchanged, myCoinsText 120 on an ordinary machine. The coins and
     * superTickets fields used by retry are not changed.
     */
    class RefreshCoinsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("refreshCoins".equals(intent.getAction())) {
                int coinsSum = intent.getIntExtra("coinsSum", -1);    //刷新后彩币数量
                int superTicket = intent.getIntExtra("superTicket", -1); //刷新后抓力币
                Log.i("RoomActivity", "充值后娃娃币--" + coinsSum);
                if (coinsSum != -1) {
                    currentCoinsText.setText(String.valueOf(coinsSum));
                }
                if (superTicket != -1) {
                    strongCoinText.setText(String.valueOf(superTicket));
                }

                if (strongCoinMachine) {
                    if (superTicket != -1) {
                        myCoinsText.setText(String.valueOf(superTicket));
                    }
                } else {
                    if (coinsSum != -1) {
                        myCoinsText.setText(String.valueOf(coinsSum));
                    }
                }
            }
        }
    }
}
