/*
 * Loads one topic's rooms page by page from the server into a two-column grid and polls their live
 * status. Pull-to-refresh runs onRefresh, then loadData, then loadRooms(0), which clears the list
 * and restarts at page 1. Load-more runs onLoadMore, then loadRooms(1), which works out the next
 * page from how many rooms are already held. Each successful load appends to roomList, which the
 * adapter shares, and rebuilds roomIds. While the fragment is resumed and visible,
 * StatusPollHandler sends those ids to the status endpoint every five seconds and passes the reply
 * to the adapter.
 */
package com.lanbedex.zww360.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.adapter.RoomListAdapter;
import com.lanbedex.zww360.base.LazyBaseFragment;
import com.lanbedex.zww360.bean.RoomBean;
import com.lanbedex.zww360.bean.RoomListStatus;
import com.lanbedex.zww360.bean.TopicNewBean;
import com.lanbedex.zww360.main.LoginPreViewActivity;
import com.lanbedex.zww360.main.RoomActivity;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.JsonUtils;
import com.lanbedex.zww360.utils.PrefsHelper;
import com.lanbedex.zww360.view.WrapContentGridLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import name.quanke.app.libs.emptylayout.EmptyLayout;

import org.xutils.x;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 房间列表Fragment
 */
public class RoomListCommonFragment extends LazyBaseFragment {

  private String logTag = "RoomListCommonFragment";
  private HomeActivity homeActivity;
  private WrapContentGridLayoutManager layoutManager; // 房间列表布局
  private RecyclerView recyclerView;  // 房间列表
  private List<RoomBean> roomList;    // 房间列表数据
  private RoomListAdapter adapter;
  private RefreshLayout refreshLayout;
  /**
   * Read from preferences in onCreateView and sent with every list and status request.
   */
  private String token, userId;
  private int pageSize = 10;
  /**
   * Recomputed by loadRooms on each call; it is 1 after a refresh.
   */
  private int pageNo = 1;
  /**
   * Non-null only while a polling chain may be queued; the lifecycle methods clear its messages
   * and set it to null to stop polling.
   */
  private StatusPollHandler pollHandler;
  private int clickIntervalMs = 1000; //防止连续点击
  private int pollIntervalMs = 5000; //房间状态轮询间隔
  private long lastClickTime = 0; // 上一次点击时间
  private int spanCount = 2; // 列表展示列数

  /**
   * Refilled in place by each poll reply and handed to the adapter as the same object.
   */
  private ArrayList<RoomListStatus> statusList = new ArrayList<>();

  /**
   * Size of roomList at the start of loadRooms, before a refresh clears it. It drives the next
   * page number and the offset of newly appended rooms.
   */
  private int itemCount = 0; //当前item数
  /**
   * Ids of every room in roomList, in list order. Each non-empty page rebuilds it, and the poll
   * handler reads it.
   */
  private int[] roomIds;  // 当前展示的房间id列表
  /**
   * Supplies the topic type for requests and the header text. Lifecycle methods read it from
   * onCreate on, so arguments must be set before the fragment is created.
   */
  private TopicNewBean topicBean;
  private EmptyLayout emptyLayout;

  @Override public void setArguments(Bundle args) {
    super.setArguments(args);
    // Arguments without a "dollTopicBean" entry leave topicBean null, and the first lifecycle log
    // then throws a NullPointerException.
    this.topicBean = (TopicNewBean) args.getSerializable("dollTopicBean");
  }

  @Override public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The cast requires the host to be HomeActivity; any other host throws a ClassCastException.
    homeActivity = (HomeActivity) getActivity();
    View view = inflater.inflate(R.layout.fragment_common_page, container, false);
    PrefsHelper prefsHelper = PrefsHelper.getInstance(homeActivity);
    token = prefsHelper.getString("token");
    userId = prefsHelper.getString("userId");
    // A fresh empty list is made for each new view, because onDestroyView releases the previous
    // one.
    roomList = new ArrayList<>();
    return view;
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    recyclerView = view.findViewById(R.id.common_recycler_view);
    layoutManager = new WrapContentGridLayoutManager(homeActivity, spanCount);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch while a refresh is running, so the list can't be
        // scrolled or tapped mid-refresh. Otherwise the event goes through normal handling.
        return refreshLayout != null && refreshLayout.isRefreshing();
      }
    });
    adapter = new RoomListAdapter(homeActivity, R.layout.item_common_room, roomList);
    adapter.setHasStableIds(true);
    // The header is added only when the topic has non-empty details text.
    if (!TextUtils.isEmpty(topicBean.getDetails())) {
      View headerView = getLayoutInflater().inflate(R.layout.room_list_header, null);
      TextView tvTopicHeader = headerView.findViewById(R.id.tv_topic_header);
      tvTopicHeader.setText(topicBean.getDetails());
      headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      adapter.addHeaderView(headerView);
    }
    adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
      @Override public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (null == roomList || roomList.size() <= 0) {
          return;
        }
        // Debounce example: a tap at 10,000 ms is accepted. A tap at 10,600 ms is ignored because
        // 600 is not above 1,000, and lastClickTime stays at 10,000. A tap at 11,200 ms is
        // accepted.
        long singleClickTime = Calendar.getInstance().getTimeInMillis();
        if (singleClickTime - lastClickTime > clickIntervalMs) {
          lastClickTime = singleClickTime;
          final RoomBean room = roomList.get(position);
          // A room whose machine status is the under-repair value only shows a toast and is never
          // opened.
          if (!room.getMachineStatus().equals("维修中")) {
            homeActivity.runOnUiThread(new Runnable() {
              @Override public void run() {
                // A room can be opened only if its machine URL is non-empty and starts with
                // "device". Anything else shows a configuration-error toast instead of starting
                // RoomActivity.
                if (TextUtils.isEmpty(room.getMachineUrl())
                    || !room.getMachineUrl().startsWith("device")) {
                  Toast.makeText(homeActivity, "房间配置有误", Toast.LENGTH_SHORT).show();
                } else {
                  Intent intent = new Intent(homeActivity, RoomActivity.class);
                  Bundle extras = new Bundle();
                  extras.putSerializable("roombean", room);
                  intent.putExtras(extras);
                  startActivity(intent);
                }
              }
            });
          } else {
            AppUtils.toast("该房间暂时无法进入", homeActivity);
          }
        }
      }
    });
    recyclerView.setAdapter(adapter);
    emptyLayout = view.findViewById(R.id.page_emptyLayout);
  }

  /**
   * 下拉刷新
   */
  public void onRefresh(final RefreshLayout layout) {
    // The load is posted to the refresh layout's view with no delay. The first layout seen is kept
    // as refreshLayout so later network callbacks can finish its animation.
    layout.getLayout().postDelayed(new Runnable() {
      @Override public void run() {
        if (refreshLayout == null) {
          refreshLayout = layout;
        }
        loadData();
      }
    }, 0L);
  }

  /**
   * 上拉加载更多
   */
  public void onLoadMore(final RefreshLayout layout) {
    // The first layout seen is kept as refreshLayout in the same way, so the load-more callbacks
    // can end its animation.
    layout.getLayout().postDelayed(new Runnable() {
      @Override public void run() {
        if (refreshLayout == null) {
          refreshLayout = layout;
        }
        loadRooms(1);
      }
    }, 0L);
  }

  /**
   * 加载房间列表，mode 为 0 时刷新，为 1 时加载下一页
   */
  private void loadRooms(final int mode) {
    // The old size is captured before a refresh clears the list. A null list, left by
    // onDestroyView, is recreated as empty.
    if (roomList != null) {
      itemCount = roomList.size();
    } else {
      itemCount = 0;
      roomList = new ArrayList<>();
    }
    if (mode == 0) {
      if (roomList != null) {
        // The adapter is notified at once, so old rooms disappear before the response arrives.
        roomList.clear();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      if (1 != pageNo) {
        pageNo = 1;
      }
    } else if (1 == mode) {
      // Next-page trace: 4 rooms held takes the first branch and increments pageNo. 20 rooms
      // leaves no remainder, so pageNo = 20/10 + 1 = 3. 25 rooms leaves remainder 5, so pageNo =
      // 25/10 + 2 = 4. 0 rooms gives 0/10 + 1 = 1.
      if (itemCount > 0 && itemCount < 10) {
        pageNo++;
      } else if (itemCount % pageSize > 0) {
        pageNo = itemCount / pageSize + 2;
      } else {
        pageNo = itemCount / pageSize + 1;
      }
    }
    // pageNo goes in the POST body and the rest as request parameters. Every call also sends the
    // "head: android" header.
    RequestParams requestParams = new RequestParams("https://www.dollroom.example:8080/icrane/api/doll/getDollListPage");
    requestParams.addBodyParameter("pageNo", String.valueOf(pageNo));
    requestParams.addParameter("pageSize", String.valueOf(pageSize));
    requestParams.addParameter("dollTopic", topicBean.getTopicType());
    requestParams.addParameter("memberId", userId);
    requestParams.addParameter("token", token);
    requestParams.addHeader("head", "android");
    x.http().post(requestParams, new Callback.CommonCallback<String>() {
                @Override public void onSuccess(String result) {
                    Log.i(logTag, "房间列表info" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            // resultData holds a JSON array of rooms, which is converted into
                            // RoomBean objects.
                            ArrayList<RoomBean> tempRooms =
                                    (ArrayList<RoomBean>) JsonUtils.jsonToList(
                                            jsonObject.getString("resultData"), RoomBean[].class);
                            int sizeOfPage = 0;
                            if (tempRooms != null && tempRooms.size() > 0) {
                                sizeOfPage = tempRooms.size();
                                if (sizeOfPage >= 0) {
                                    if (null == roomList) {
                                        roomList = new ArrayList<RoomBean>();
                                    }
                                    // 获取第一个可见view的位置
                                    int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
                                    // 获取最后一个可见view的位置
                                    int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                                    for (int i = 0; i < sizeOfPage; i++) {  //列表刷新
                                        // New rooms are appended after the itemCount rooms already
                                        // held; after a refresh itemCount still holds the
                                        // pre-clear size.
                                        roomList.add(tempRooms.get(i));
                                        // 计算第一个可见view到i的位置，如果i小于最后一个可见view的位置，表示在其范围内
                                        if (firstItemPosition <= (itemCount + i)
                                                && (itemCount + i) <= lastItemPosition) {
                                            adapter.notifyItemChanged(itemCount + i + 2);
                                        }
                                    }
                                    if (roomList.size() > 0) {
                                        // The id array is rebuilt from the whole list. For
                                        // example, 10 rooms plus a 4-room next page gives 14 ids,
                                        // so polling covers every loaded room.
                                        roomIds = new int[roomList.size()];
                                        for (int i = 0; i < roomList.size(); i++) {
                                            roomIds[i] = roomList.get(i).getId();
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                tempRooms.clear();
                            }

                            // A refresh re-enables load-more only when a full page of 10 came
                            // back. On load-more, a shorter page, including an empty one with
                            // sizeOfPage 0, marks the end of data; exactly 10 leaves load-more
                            // open.
                            if (mode == 0) {
                                if (null != refreshLayout) {
                                    refreshLayout.finishRefresh();
                                    if (sizeOfPage == pageSize) {
                                        refreshLayout.resetNoMoreData();
                                    }
                                }
                            } else if (1 == mode) {
                                if (null != refreshLayout) {
                                    if (pageSize > sizeOfPage && sizeOfPage >= 0) {
                                        refreshLayout.finishLoadmoreWithNoMoreData();
                                    } else if (pageSize == sizeOfPage) {
                                        refreshLayout.finishLoadmore();
                                    }
                                }
                            }
                        } else {
                            // Status code "401" sends the user to LoginPreViewActivity and shows
                            // the unauthorized message. Other failures mark the current refresh or
                            // load-more as failed.
                            if ("401".equals(jsonObject.getString("statusCode"))) {
                                startActivity(new Intent(homeActivity, LoginPreViewActivity.class));
                                AppUtils.toast(getString(R.string.client_un_authorize), homeActivity);
                            } else if (null != refreshLayout) {
                                if (mode == 0) {
                                    refreshLayout.finishRefresh(false);
                                } else if (1 == mode) {
                                    refreshLayout.finishLoadmore(false);
                                }
                            }
                        }

                        // This runs for both successful and failed replies. The empty layout is
                        // shown whenever roomList holds no rooms and hidden once it does.
                        if (null != roomList && roomList.size() > 0) {
                            if (emptyLayout.isShown()) {
                                emptyLayout.hide();
                                emptyLayout.setVisibility(View.GONE);
                            }
                        } else {
                            emptyLayout.setVisibility(View.VISIBLE);
                            emptyLayout.showEmpty();
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only logged; the list is left as it was.
                        Log.e(logTag, "房间列表异常---" + e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override public void onError(Throwable ex, boolean isOnCallback) {
                    Log.i(logTag, "onError---ex--" + ex + "--isOnCallback--" + isOnCallback);
                    // On a network error the refresh or load-more is ended with false, which marks
                    // it as failed.
                    if (null != refreshLayout) {
                        if (mode == 0) {
                            refreshLayout.finishRefresh(false);
                        } else if (1 == mode) {
                            refreshLayout.finishLoadmore(false);
                        }
                    }
                }

                @Override public void onCancelled(Callback.CancelledException e) {
                    // A cancelled request is ended the same way as a network error.
                    if (null != refreshLayout) {
                        if (mode == 0) {
                            refreshLayout.finishRefresh(false);
                        } else if (1 == mode) {
                            refreshLayout.finishLoadmore(false);
                        }
                    }
                }

                @Override public void onFinished() {

                }
            });
    }

    /**
     * 房间轮询
     */
    private void loadRoomStatus(String roomIdList) {
        // roomIdList is a comma-separated id string built by StatusPollHandler, such as "3, 7, 9".
        Log.i(logTag, "参数--" + roomIdList);
        RequestParams requestParams = new RequestParams("https://www.dollroom.example:8080/icrane/api/doll/getDollStatus");
        requestParams.addBodyParameter("dollIds", roomIdList);
        requestParams.addParameter("token", token);
        requestParams.addHeader("head", "android");
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override public void onSuccess(String result) {
                Log.i(logTag, "房间列表轮询" + result);
                try {
                    JSONObject obj = new JSONObject(result);
                    boolean success = obj.getBoolean("success");
                    if (success) {
                        // The list is reused if it exists. It is recreated only if onDestroyView
                        // set it to null.
                        if (statusList != null) {
                            statusList.clear();
                        } else {
                            statusList = new ArrayList<>();
                        }
                        JSONArray statusArray = obj.getJSONArray("resultData");
                        for (int i = 0; i < statusArray.length(); i++) {
                            JSONObject statusObj = statusArray.getJSONObject(i);
                            RoomListStatus roomListStatus = new RoomListStatus();
                            // Each entry needs roomId, status and activeMembers. A missing key
                            // throws, and the whole reply is dropped in the catch below.
                            roomListStatus.setRoomId(statusObj.getInt("roomId"));
                            roomListStatus.setStatus(statusObj.getString("status"));
                            roomListStatus.setActiveMembers(statusObj.getInt("activeMembers"));
                            statusList.add(roomListStatus);
                        }
                        if (adapter != null) {
                            adapter.setStatuses(statusList);
                        }
                    } else {
                        Log.d(logTag, "房间列表轮询失败");
                    }
                } catch (JSONException e) {
                    Log.d(logTag, "房间列表轮询异常");
                    e.printStackTrace();
                }
            }

            // Failed or cancelled polls are ignored; the handler schedules the next tick on its
            // own.
            @Override public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override public void onCancelled(Callback.CancelledException e) {

            }

            @Override public void onFinished() {

            }
        });
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(logTag, topicBean.getTopicName() + " onCreate");
    }

    @Override public void onStart() {
        super.onStart();
        Log.e(logTag, topicBean.getTopicName() + " onStart");
    }

    @Override public void onResume() {
        super.onResume();
        Log.e(logTag, topicBean.getTopicName() + "onResume");
        // Polling starts only if no handler exists yet, and the first tick runs five seconds
        // later.
        if (pollHandler == null) {
            pollHandler = new StatusPollHandler(homeActivity);
            pollHandler.sendMessageDelayed(pollHandler.obtainMessage(0), pollIntervalMs);
        }
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.e(logTag, topicBean.getTopicName() + "setUserVisibleHint : " + isVisibleToUser);
        // A handler is created here only when the page becomes visible while the fragment is
        // already resumed.
        if (pollHandler == null && isVisibleToUser && isResumed()) {
            pollHandler = new StatusPollHandler(homeActivity);
        }
        if (pollHandler != null) {
            // Hiding the page drops all queued ticks and the handler, so polling stops until the
            // page is shown again or the fragment resumes.
            if (!isVisibleToUser) {
                pollHandler.removeCallbacksAndMessages(null);
                pollHandler = null;
            } else {
                pollHandler.sendMessageDelayed(pollHandler.obtainMessage(0), pollIntervalMs);
            }
        }
    }

    @Override public void onPause() {
        super.onPause();
        Log.e(logTag, topicBean.getTopicName() + "onPause");
    }

    @Override public void onStop() {
        super.onStop();
        Log.e(logTag, topicBean.getTopicName() + "onStop");
        // Polling stops when the fragment is stopped; onResume starts it again.
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
            pollHandler = null;
        }
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        Log.e(logTag, topicBean.getTopicName() + "onDestroyView");
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
            pollHandler = null;
        }

        // Both lists are released here. loadRooms and loadRoomStatus recreate them if they run
        // again.
        if (roomList != null) {
            roomList.clear();
            roomList = null;
        }

        if (statusList != null) {
            statusList.clear();
            statusList = null;
        }
    }

    @Override protected void loadData() {
        // Every call through loadData is a full refresh starting from page 1.
        loadRooms(0);
    }

    /**
     * 房间状态轮询 Handler
     */
    private class StatusPollHandler extends Handler {

        WeakReference<HomeActivity> activityRef;

        public StatusPollHandler(HomeActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override public void handleMessage(Message msg) {
            HomeActivity activity = activityRef.get();
            if (null != activity) {
                // The next tick is scheduled only while the fragment is visible to the user, so a
                // hidden page ends the chain here.
                if (getUserVisibleHint()) {
                    StringBuilder sb = new StringBuilder();
                    if (null != roomIds) {
                        // Arrays.toString gives "[3, 7, 9]". Removing the first and last
                        // characters leaves "3, 7, 9" as the request value.
                        sb.append(Arrays.toString(roomIds));
                        sb.deleteCharAt(0);
                        sb.deleteCharAt(sb.length() - 1);
                        loadRoomStatus(sb.toString());
                    }
                    // The next tick is queued even while roomIds is still null, so polling keeps
                    // waiting until the first page arrives.
                    pollHandler.sendMessageDelayed(pollHandler.obtainMessage(0), pollIntervalMs);
                }
            }
        }
    }
}
