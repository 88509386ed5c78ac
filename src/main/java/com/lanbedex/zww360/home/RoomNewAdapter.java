/*
 * Binds RoomBean data into grid cells built from item_common_room, showing each room's picture,
 * name, price and machine status. rooms is the same list passed to the base adapter, and bindRoom
 * reads it by position. When useRoomStatus is true, the status comes from the statuses list at the
 * same position instead of from the room. Every position reports view type 1, so RoomHolder is the
 * only cell kind.
 */
package com.lanbedex.zww360.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.adapter.BaseAdapter;
import com.lanbedex.zww360.bean.RoomBean;
import com.lanbedex.zww360.bean.RoomListStatus;
import com.lanbedex.zww360.view.RoundedTransformation;
import com.lanbedex.zww360.viewholder.BaseHolder;

import java.util.List;

public class RoomNewAdapter extends BaseAdapter {
    private List<RoomBean> rooms;
    // 房间状态
    private List<RoomListStatus> statuses;
    private boolean useRoomStatus;

    @Override
    public BaseHolder createItemHolder(ViewGroup parent, int viewType) {
        return createRoomHolder(parent, viewType);
    }

    @Override
    public void bindItemHolder(BaseHolder holder, int position) {
        bindRoom((RoomHolder) holder, position);
    }

    protected RoomNewAdapter(Context context, List<RoomBean> rooms) {
        super(context, rooms);
        this.rooms = rooms;
    }


    public RoomHolder createRoomHolder(ViewGroup parent, int viewType) {
        return new RoomHolder(parent, R.layout.item_common_room);
    }

    public void bindRoom(RoomHolder holder, int position) {
        // Positions outside the room list and null rooms leave the holder untouched.
        if (null != rooms && rooms.size() > 0 && rooms.size() > position) {
            RoomBean room = rooms.get(position);
            if (null != room) {
                RoomListStatus roomStatus = null;
                if (useRoomStatus) {
                    roomStatus = statuses.get(position);
                }
                String tag = (String) holder.dollImage.getTag(R.id.roomlist_item_doll);// Glide keeps its request in the plain tag
                // The keyed tag holds the URL last loaded into this view. Rebinding the same URL
                // skips the reload. A different URL first clears any request still attached to the
                // view.
                if (!room.getTbimgRealPath().equals(tag)) {
                    Glide.clear(holder.dollImage);
                    Glide.with(context)
                            .load(room.getTbimgRealPath())
                            .bitmapTransform(new RoundedTransformation(context, 5,
                                    RoundedTransformation.CornerType.TOP))
                            .placeholder(R.drawable.home_avatar_bgimage)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .dontAnimate()
                            .error(R.drawable.home_avatar_bgimage)
                            .centerCrop()
                            .into(holder.dollImage);
                    holder.dollImage.setTag(R.id.roomlist_item_doll, room.getTbimgRealPath());
                }
                holder.nameText.setText(room.getName());

                String status =
                        useRoomStatus ? roomStatus.getStatus() : room.getMachineStatus();
                // A status other than the three known values leaves the text and icon from
                // whatever room this reused holder showed before.
                switch (status) {
                    case "空闲中":
                        holder.stateText.setText("空闲中");
                        holder.stateIcon.setImageResource(R.drawable.home_machine_freeing);
                        break;
                    case "游戏中":
                        holder.stateText.setText("游戏中");
                        holder.stateIcon.setImageResource(R.drawable.home_machine_playing);
                        break;
                    case "维修中":
                        holder.stateText.setText("维修中");
                        holder.stateIcon.setImageResource(R.drawable.home_machine_repairing);
                        break;
                    default:
                        break;
                }

                // 无价格且维修中的房间不显示价格和状态
                if (room.getPrice() == 0 && "维修中".equals(room.getMachineStatus())) {
                    holder.coinsLayout.setVisibility(View.GONE);
                    holder.statusLayout.setVisibility(View.GONE);
                } else {
                    holder.coinsLayout.setVisibility(View.VISIBLE);
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    holder.coinsText.setText(String.valueOf(room.getPrice()));
                }
            }
        }
    }

    @Override
    public int getDataType(int position) {
        // Every item uses one view type, so createItemHolder always builds a RoomHolder.
        return 1;
    }

    class RoomHolder extends BaseHolder {
        private ImageView dollImage;
        private TextView nameText;
        private TextView coinsText;
        private ImageView stateIcon;
        private TextView stateText;
        private RelativeLayout statusLayout;
        private RelativeLayout coinsLayout;

        public RoomHolder(ViewGroup parent, int layoutId) {
            // Child views are looked up once, when the holder is created, and reused on every
            // bind.
            super(parent, layoutId);
            nameText = (TextView) getView(R.id.roomlist_doll_name);
            dollImage = (ImageView) getView(R.id.roomlist_item_doll);
            stateText = (TextView) getView(R.id.tv_state);
            stateIcon = (ImageView) getView(R.id.iv_state);
            coinsText = (TextView) getView(R.id.tv_time_coins);
            statusLayout = (RelativeLayout) getView(R.id.rl_status);
            coinsLayout = (RelativeLayout) getView(R.id.rl_coins);
        }
    }
}
