/*
 * Holder for the BaseViewHolder-based adapter. It finds the room item's views once, including a
 * second coin text, tv_time_strong_coins, that RoomBeanViewHolder does not have.
 */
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
        // findViewById is generic here, so no casts are needed; any id missing from the layout
        // leaves its field null.
        dollImg = view.findViewById(R.id.roomlist_item_doll);
        dollName = view.findViewById(R.id.roomlist_doll_name);
        stateTv = view.findViewById(R.id.tv_state);
        stateImg = view.findViewById(R.id.iv_state);
        rl_status = view.findViewById(R.id.rl_status);
        rl_coins = view.findViewById(R.id.rl_coins);
        timeCoins = view.findViewById(R.id.tv_time_coins);
        timeStrongCoins = view.findViewById(R.id.tv_time_strong_coins);
    }
}
