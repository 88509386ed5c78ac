package com.lanbedex.zww360.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.lanbedex.zww360.R;

public class RoomListViewHolder extends BaseViewHolder {

    public ImageView dollImg;
    public TextView dollName;
    public TextView stateTv;
    public ImageView stateImg;
    public View rl_status;
    public View rl_coins;
    public TextView timeCoins;
    public TextView timeStrongCoins;

    public RoomListViewHolder(View view) {
        super(view);
        dollImg = (ImageView) view.findViewById(R.id.roomlist_item_doll);
        dollName = (TextView) view.findViewById(R.id.roomlist_doll_name);
        stateTv = (TextView) view.findViewById(R.id.tv_state);
        stateImg = (ImageView) view.findViewById(R.id.iv_state);
        rl_status = view.findViewById(R.id.rl_status);
        rl_coins = view.findViewById(R.id.rl_coins);
        timeCoins = (TextView) view.findViewById(R.id.tv_time_coins);
        timeStrongCoins = (TextView) view.findViewById(R.id.tv_time_strong_coins);
    }
}
