/*
 * Binds room cards for a BaseQuickAdapter list: the doll image, the name, a status label and icon,
 * and the price, which goes into one of two views chosen by machine type. setStatuses can supply a
 * separate status list that overrides each room's own machine status, matched by index, but only
 * while its size equals the room list. convert is the library's bind hook and passes straight to
 * bindRoom, which works out the data index from the holder's layout position minus the header
 * rows.
 */
package com.lanbedex.zww360.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.bean.RoomBean;
import com.lanbedex.zww360.bean.RoomListStatus;
import com.lanbedex.zww360.view.RoundedTransformation;
import com.lanbedex.zww360.viewholder.RoomListViewHolder;

import java.util.ArrayList;
import java.util.List;

public class RoomListAdapter extends BaseQuickAdapter<RoomBean, RoomListViewHolder> {
    /**
     * The constructor replaces this list with the same data list handed to the base adapter, so
     * indexes here match the adapter's own data.
     */
    private List<RoomBean> rooms = new ArrayList<>();
    private List<RoomListStatus> statuses;
    /**
     * Once set by setStatuses this stays true, and the size check in bindRoom decides whether the
     * list is used.
     */
    private boolean hasStatuses = false;
    private Context context;

    public RoomListAdapter(Context context, int layoutResId, @Nullable List<RoomBean> data) {
        super(layoutResId, data);
        this.rooms = data;
        this.context = context;
    }

    public void setStatuses(List<RoomListStatus> statuses) {
        this.statuses = statuses;
        this.hasStatuses = true;

        // Rebinds every visible row so the new statuses show at once.
        this.notifyDataSetChanged();
    }
    @Override
    protected void convert(RoomListViewHolder holder, RoomBean room) {
        bindRoom(holder, room);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    protected void bindRoom(RoomListViewHolder holder, RoomBean bean) {
        int headerLayoutCount = getHeaderLayoutCount();
        // For example, with one header view the first room sits at layout position 1 and maps to
        // index 0.
        int position = holder.getLayoutPosition() - headerLayoutCount;//需要在正常的position的基础上减去HeaderLayoutCount
        // When the list is null or empty, or the index is past its end, the holder is left as it
        // was.
        if (rooms != null && rooms.size() > 0 && rooms.size() > position) {
            if (bean == null) {
                return;
            }
            RoomListStatus roomStatus = null;
            // With 10 rooms but 8 statuses the sizes differ, roomStatus stays null, and every row
            // falls back to the bean's own machine status.
            if (hasStatuses && statuses.size() == rooms.size()) {
                roomStatus = statuses.get(position);
            }
            String tag = (String) holder.dollImg.getTag(R.id.roomlist_item_doll);
            // The tag under the image's id holds the room id, so an image request is made only when
            // the holder shows a different room than last time. Glide keeps its own request in the
            // plain tag, so clearing the view cancels the earlier room's load first.
            if (!String.valueOf(bean.getId()).equals(tag)) {
                Glide.clear(holder.dollImg);
                Glide.with(context).load(bean.getTbimgRealPath())
                        .bitmapTransform(new RoundedTransformation(context, 5, RoundedTransformation.CornerType.TOP))
                        .placeholder(R.drawable.home_avatar_bgimage)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .error(R.drawable.home_avatar_bgimage)
                        .centerCrop()
                        .into(holder.dollImg);
                holder.dollImg.setTag(R.id.roomlist_item_doll, String.valueOf(bean.getId()));
            }
            holder.dollName.setText(bean.getName());

            //--start--获取每个房间的状态
            String status;
            // roomStatus is non-null only when the status list passed the size check above.
            if (hasStatuses && roomStatus != null) {
                status = roomStatus.getStatus();
            } else {
                status = bean.getMachineStatus();
            }
            // The status must not be null, as switching on a null String throws
            // NullPointerException; values outside these three leave the label and icon from the
            // holder's previous binding. The repair status is shown under a different label from
            // its status value.
            switch (status) {
                case "游戏中":
                    holder.stateTv.setText("游戏中");
                    holder.stateImg.setImageResource(R.drawable.home_machine_playing);
                    break;
                case "空闲中":
                    holder.stateTv.setText("空闲中");
                    holder.stateImg.setImageResource(R.drawable.home_machine_freeing);
                    break;
                case "维修中":
                    holder.stateTv.setText("维护中");
                    holder.stateImg.setImageResource(R.drawable.home_machine_repairing);
                    break;
            }
            //--end--获取每个房间的状态
            if(bean.getPrice() == 0 && "维修中".equals(bean.getMachineStatus())){
                holder.rl_status.setVisibility(View.GONE);
                holder.rl_coins.setVisibility(View.GONE);
            }else {
                holder.rl_status.setVisibility(View.VISIBLE);
                holder.rl_coins.setVisibility(View.VISIBLE);
                // Types "0" and "1" and any unrecognised type show the price in timeCoins; only
                // type "2" uses timeStrongCoins. Each branch sets both visibilities so a recycled
                // holder never shows both views.
                if("0".equals(bean.getMachineType()) || "1".equals(bean.getMachineType())){
                    holder.timeCoins.setVisibility(View.VISIBLE);
                    holder.timeStrongCoins.setVisibility(View.GONE);
                    holder.timeCoins.setText(String.valueOf(bean.getPrice()));

                }else if("2".equals(bean.getMachineType())){
                    holder.timeCoins.setVisibility(View.GONE);
                    holder.timeStrongCoins.setVisibility(View.VISIBLE);
                    holder.timeStrongCoins.setText(String.valueOf(bean.getPrice()));
                }else {
                    holder.timeCoins.setVisibility(View.VISIBLE);
                    holder.timeStrongCoins.setVisibility(View.GONE);
                    holder.timeCoins.setText(String.valueOf(bean.getPrice()));

                }
            }

        }
    }
}
