/*
 * Binds room cards for a BaseRecyclerAdapter over item_common_room: the doll image, the name, a
 * status label and icon, and the price. bindItem receives the position from the base class and
 * passes it straight to bindRoom, which indexes both the room list and, when hasStatuses is true,
 * the status list with it. Unlike the machine-type split used elsewhere, the price always goes
 * into a single view.
 */
package com.lanbedex.zww360.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.bean.RoomBean;
import com.lanbedex.zww360.bean.RoomListStatus;
import com.lanbedex.zww360.view.RoundedTransformation;
import com.lanbedex.zww360.viewholder.RoomBeanViewHolder;

import java.util.List;

/**
 * 娃娃机列表adapter
 */
public class RoomRecyclerAdapter extends BaseRecyclerAdapter<RoomBean> {
    /**
     * The same list given to the base adapter, so the bound position indexes it directly.
     */
    private List<RoomBean> rooms;
    private List<RoomListStatus> statuses;
    private boolean hasStatuses = false;
    private Context context;

    public RoomRecyclerAdapter(Context context, List<RoomBean> rooms) {
        super(rooms, R.layout.item_common_room, null);
        this.rooms = rooms;
        this.context = context;
    }

    @Override
    protected void bindItem(RoomBeanViewHolder holder, RoomBean room, int position) {
        bindRoom(holder, room, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Routes through createHolder so the holder type is built in one place.
        return createHolder(parent, viewType);
    }

    @Override
    public RoomBeanViewHolder createHolder(ViewGroup parent, int viewType) {
        return new RoomBeanViewHolder(parent, R.layout.item_common_room);
    }

    protected void bindRoom(RoomBeanViewHolder holder, RoomBean bean, int position) {
        // When the list is null or empty, or the position is past its end, the holder is left
        // unchanged.
        if (rooms != null && rooms.size() > 0 && rooms.size() > position) {
            if (bean == null) {
                return;
            }
            RoomListStatus roomStatus = null;
            // When hasStatuses is true the status list must be non-null and hold a non-null entry
            // at every bound position; it is read without a size check.
            if (hasStatuses) {
                roomStatus = statuses.get(position);
            }
            // The image URL is kept as the view tag under the image's id (Glide keeps its own
            // request in the plain tag). A new load starts only when the URL differs, so rebinding
            // the same room skips the reload, and clearing the view first cancels the earlier load.
            // getTbimgRealPath must not be null.
            String tag = (String) holder.dollImg.getTag(R.id.roomlist_item_doll);
            if (!bean.getTbimgRealPath().equals(tag)) {
                Glide.clear(holder.dollImg);
                Glide.with(context).load(bean.getTbimgRealPath())
                        .bitmapTransform(new RoundedTransformation(context, 5, RoundedTransformation.CornerType.TOP))
                        .placeholder(R.drawable.home_avatar_bgimage)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .error(R.drawable.home_avatar_bgimage)
                        .centerCrop()
                        .into(holder.dollImg);
                holder.dollImg.setTag(R.id.roomlist_item_doll, bean.getTbimgRealPath());
            }
            holder.dollName.setText(bean.getName());

            //--start--获取每个房间的状态
            String status;
            // When hasStatuses is false the bean's own machine status decides the label.
            if (hasStatuses) {
                status = roomStatus.getStatus();
            } else {
                status = bean.getMachineStatus();
            }
            // The status must not be null, since switching on a null String throws
            // NullPointerException; any other value leaves the label and icon from the holder's
            // previous binding.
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
                    holder.stateTv.setText("维修中");
                    holder.stateImg.setImageResource(R.drawable.home_machine_repairing);
                    break;
            }
            //--end--获取每个房间的状态
            if(bean.getPrice() == 0 && "维修中".equals(bean.getMachineStatus())){
                holder.rl_coins.setVisibility(View.GONE);
                holder.rl_status.setVisibility(View.GONE);
            }else {
                holder.rl_coins.setVisibility(View.VISIBLE);
                holder.rl_status.setVisibility(View.VISIBLE);
                holder.timeCoins.setText(String.valueOf(bean.getPrice()));
            }

        }
    }
}
