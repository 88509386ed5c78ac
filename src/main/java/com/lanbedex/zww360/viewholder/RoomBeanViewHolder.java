/*
 * Holder for a room list item. It looks up the doll image, name, status text and icon, the
 * time/coin text and two container views once, at construction. The three-argument constructor
 * also forwards item clicks to an AdapterView listener.
 */
package com.lanbedex.zww360.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbedex.zww360.R;

public class RoomBeanViewHolder extends BaseHolder {

    public ImageView dollImg;
    public TextView dollName;
    public TextView stateTv;
    public ImageView stateImg;
    public TextView timeCoins;
    public View rl_status;
    public View rl_coins;

    public RoomBeanViewHolder(ViewGroup parent, int layoutId) {
        super(parent, layoutId);
        // The casts assume the layout has these ids with these view types; an id missing from the
        // layout leaves its field null.
        dollImg = (ImageView) getView(R.id.roomlist_item_doll);
        dollName = (TextView) getView(R.id.roomlist_doll_name);
        stateTv = (TextView) getView(R.id.tv_state);
        stateImg = (ImageView) getView(R.id.iv_state);
        timeCoins = (TextView) getView(R.id.tv_time_coins);
        rl_status = getView(R.id.rl_status);
        rl_coins = getView(R.id.rl_coins);
    }

    public RoomBeanViewHolder(ViewGroup parent, int layoutId, final AdapterView.OnItemClickListener listener) {
        this(parent, layoutId);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes null for the AdapterView, then the item view, the current adapter
                    // position and getItemId; the position can be RecyclerView.NO_POSITION (-1)
                    // while the item is being removed.
                    listener.onItemClick(null, itemView, getAdapterPosition(), getItemId());
                }
            }
        });
    }
}
