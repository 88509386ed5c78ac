/*
 * Shows coin transaction records, each row with its charge method, date and an amount. The
 * record's type string picks the amount's sign, its text colour and the coin icon placed to the
 * right of it. There are four known types, two for income and two for expenses.
 */
package com.lanbedex.zww360.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.bean.ConsumptionBean;

import java.util.List;

public class ConsumptionAdapter extends BaseAdapter {

	private Context context;
	private List<ConsumptionBean> consumptionList;
	private RequestManager imageLoader;

	public ConsumptionAdapter(Context c, List<ConsumptionBean> list) {

		context = c;
		consumptionList = list;
		imageLoader = Glide.with(context);
	}

	@Override
	public int getCount() {

		// A null list is treated as zero rows.
		return consumptionList == null ? 0 : consumptionList.size();
	}

	@Override
	public Object getItem(int position) {
		return consumptionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ConsumptionBean consumption = consumptionList.get(position);
		ConsumptionViewHolder holder = null;
		if (null == holder) {
			holder = new ConsumptionViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.consumption_list, null);
			holder.nameView = convertView
					.findViewById(R.id.consumption_name);
			holder.timeView = convertView
					.findViewById(R.id.consumption_time);
			holder.typeView = convertView
					.findViewById(R.id.consumption_type);
		} else {
			holder = (ConsumptionViewHolder) convertView.getTag();
		}
		holder.nameView.setText(consumption.getChargeMethod());
		holder.timeView.setText(consumption.getChargeDate());
		Drawable drawable = null;
		String amount = "";
		// Stays -1 when the type matches no case; as an ARGB int that is 0xFFFFFFFF, opaque white,
		// and the amount stays empty.
		int color = -1;// 文字颜色

		// A string switch on a null type throws NullPointerException.
		switch (consumption.getType()) {

		case "income":// 收入咚咚

			// Income shows a leading plus, e.g. 5 coins gives "+5", while expense cases print the
			// value as it is, so a minus appears only if getCoins already carries one.
			amount = "+" + consumption.getCoins();
			drawable = context.getResources().getDrawable(
					R.drawable.home_common_coin);
			color = Color.GREEN;

			break;

		case "sincome":// 收入娃娃

			amount = "+" + consumption.getCoins();
			drawable = context.getResources().getDrawable(
					R.drawable.home_strong_coin);
			color = Color.GREEN;

			break;

		case "expense":// 支出咚咚

			amount = consumption.getCoins() + "";
			drawable = context.getResources().getDrawable(
					R.drawable.home_common_coin);
			color = Color.RED;
			break;

		case "sexpense":// 支出娃娃

			amount = consumption.getCoins() + "";
			drawable = context.getResources().getDrawable(
					R.drawable.home_strong_coin);
			color = Color.RED;

			break;

		}

		holder.typeView.setText(amount);
		holder.typeView.setTextColor(color);
		// setCompoundDrawables draws nothing unless bounds are set, so the icon is sized to its
		// minimum width and height first; with an unknown type no icon is set.
		if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			holder.typeView.setCompoundDrawables(null, null, drawable, null);
		}
		return convertView;
	}

	/**
	 * Caches the three text views of one row.
	 */
	static class ConsumptionViewHolder {

		TextView nameView;
		TextView timeView;
		TextView typeView;
	}
}
