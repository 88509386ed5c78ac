/*
 * Lists recent successful catches in a room, binding each SuccessGrabInfo to an avatar, a member
 * name, a doll name and a catch time. Rows are recycled: convertView is inflated only when it is
 * null, and every field is rebound on each call.
 */
package com.lanbedex.zww360.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.bean.SuccessGrabInfo;

import java.util.List;

/**
 * 房间里最近抓中娃娃的记录
 */
public class SuccessGrabAdapter extends BaseAdapter {

	private Context context;
	private List<SuccessGrabInfo> grabList;

	public SuccessGrabAdapter(Context c, List<SuccessGrabInfo> list) {
		context = c;
		grabList = list;
	}

	@Override
	public int getCount() {
		return grabList == null ? 0 : grabList.size();
	}

	@Override
	public Object getItem(int position) {
		return grabList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list indexes, so a row's id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SuccessGrabInfo info = grabList.get(position);
		if (convertView == null) {
			// Inflating against parent without attaching it lets the row take layout parameters
			// from the parent.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_success_grab, parent, false);
		}
		ImageView avatarView = convertView.findViewById(R.id.iv_success_grab_avatar);
		// defaut_player_img is shown while the avatar loads.
		Glide.with(context).load(info.getIconRealPath()).placeholder(R.drawable.defaut_player_img).into(avatarView);
		((TextView) convertView.findViewById(R.id.tv_success_grab_member)).setText(info.getMemberName());
		((TextView) convertView.findViewById(R.id.tv_success_grab_doll)).setText(info.getDollName());
		((TextView) convertView.findViewById(R.id.tv_success_grab_time)).setText(info.getCatchDate());
		return convertView;
	}
}
