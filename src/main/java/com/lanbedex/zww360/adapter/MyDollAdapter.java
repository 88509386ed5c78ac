/*
 * Shows the user's won dolls, one row per MyDollBean, with a rounded image, the name and an order
 * status label. Only the shipped status reveals the delivery line, which joins the order's
 * delivery method and number with a space.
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
import com.bumptech.glide.RequestManager;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.bean.MyDollBean;
import com.lanbedex.zww360.view.KaTongTextView;
import com.lanbedex.zww360.view.RoundedCornersTransformation;

import java.util.List;

/**
 * 我的娃娃adapter
 * 
 */
public class MyDollAdapter extends BaseAdapter {

	private Context context;
	private List<MyDollBean> dollList;
	private RequestManager imageLoader;

	public MyDollAdapter(Context c, List<MyDollBean> list) {
		context = c;
		dollList = list;
		imageLoader = Glide.with(context);

	}

	@Override
	public int getCount() {
		// A null list yields zero rows.
		return dollList == null ? 0 : dollList.size();
	}

	@Override
	public Object getItem(int position) {
		return dollList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyDollBean doll = dollList.get(position);
		DollViewHolder holder = null;
		if (null == holder) {
			holder = new DollViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.babyitem, null);
			holder.dollImage = convertView
					.findViewById(R.id.mydoll_item_doll);
			holder.nameView = convertView
					.findViewById(R.id.my_baby_name);
			holder.statusView = convertView
					.findViewById(R.id.tv_mydoll_state);
			holder.dateView = convertView
					.findViewById(R.id.my_baby_catch_date);
			holder.deliverView = convertView
					.findViewById(R.id.tv_my_baby_deliver_info);
			convertView.setTag(holder);

		} else {
			holder = (DollViewHolder) convertView.getTag();
		}
		// The corner radius is 5dp converted to pixels for the device density, and roomlist_doll
		// is the fallback when a load fails.
		imageLoader.load(doll.getDoll().getTbimgRealPath())
				.error(R.drawable.roomlist_doll)
				.transform(new RoundedCornersTransformation(context, com.scwang.smartrefresh.layout.util.DensityUtil.dp2px(5f)))
				.into(holder.dollImage);
		holder.nameView.setText(doll.getDoll().getName());
		// Switching on a String throws NullPointerException when the status is null. A status
		// outside the four cases leaves the label and the delivery line as inflated.
		switch (doll.getDollOrder().getStatus()) {
		case "申请发货":
			holder.statusView.setText("待发货");
			holder.deliverView.setVisibility(View.GONE);
			break;
		case "已发货":
			holder.statusView.setText("已发货");
			holder.deliverView.setVisibility(View.VISIBLE);
			// For method "A" and number "123", the delivery line reads "A 123".
			holder.deliverView.setText(doll.getDollOrder().getDeliverMethod()
					+ " " + doll.getDollOrder().getDeliverNumber());
			break;
		case "寄存中":
			holder.statusView.setText("寄存中");
			holder.deliverView.setVisibility(View.GONE);
			break;
		case "已兑换":
			holder.statusView.setText("已兑换");
			holder.deliverView.setVisibility(View.GONE);
			break;

		}

		return convertView;
	}

	static class DollViewHolder {
		ImageView dollImage;
		TextView nameView;
		TextView statusView;
		TextView dateView;
		KaTongTextView deliverView;
	}

}
