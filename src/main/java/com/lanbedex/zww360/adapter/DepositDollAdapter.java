/*
 * Binds a list of MyDollBean orders to selectable rows, each showing an image, a name, a
 * remaining-days label and a redeemable coin amount. Selection state lives in three maps.
 * checkStates is keyed by list index, positionCheckedMap holds only checked indexes, and
 * orderCheckedMap maps an order id to true or false. Clicking the row or its CheckBox flips
 * checkStates, and the box's change listener keeps the other two maps in step. Callers read the
 * result through getOrderCheckedMap.
 */
package com.lanbedex.zww360.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.bean.MyDollBean;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "我的娃娃"
 *
 */
public class DepositDollAdapter extends BaseAdapter {
	
	private Context context;
	private List<MyDollBean> dollList;
	private RequestManager imageLoader;
	// 用于记录每个CheckBox的状态，默认均为false
	private Map<Integer, Boolean> checkStates;
	// 用于记录订单id，checkbox的状态
	private Map<Integer, Boolean> orderCheckedMap;
	// 用于记录ListView的position,checkbox是否选中状态
	private Map<Integer, Boolean> positionCheckedMap;
	// 是否是全选
	private boolean selectAll = false;
	private int lastPosition = -1;
	
	
	/**
	 * Seeds checkStates with false for each index from 0 to size-1 of the list as passed; the list
	 * reference is held, not copied.
	 */
	public DepositDollAdapter(Context c,List<MyDollBean> list){
		context = c;
		dollList = list;
		orderCheckedMap = new HashMap<Integer, Boolean>();
		positionCheckedMap = new HashMap<Integer, Boolean>();
		checkStates = new HashMap<Integer, Boolean>();
		imageLoader = Glide.with(context);
		
		if(orderCheckedMap != null){
			orderCheckedMap.clear();
		}
		for (int t = 0; t < dollList.size(); t++) {
			checkStates.put(t, false);
		}
		
	}

	@Override
	public int getCount() {
		return dollList==null ? 0 : dollList.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MyDollBean doll = dollList.get(position);
		DepositViewHolder holder = null;
		if(null==holder){
			holder = new DepositViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.depositbabyiterm, null);
			holder.itemLayout = convertView.findViewById(R.id.rl_deposit_baby_item);
			holder.dollImage = convertView.findViewById(R.id.deposit_ist_item_doll);
			holder.nameView = convertView.findViewById(R.id.deposit_baby_name);
			holder.stateView = convertView.findViewById(R.id.deposit_baby_state);
			holder.exchangeView = convertView.findViewById(R.id.tv_exchange_coins);
			convertView.setTag(holder);
		}else{
			holder = (DepositViewHolder) convertView.getTag();
		}
		final CheckBox checkBox = convertView.findViewById(R.id.depositbaby_checkbox);
		// The listener is removed before the maps are consulted, so no earlier listener on this
		// box reacts to the state set further down.
		checkBox.setOnCheckedChangeListener(null);
		// While selectAll is set, an index whose checkStates entry is false is dropped from
		// positionCheckedMap and its order is recorded as false, so the box is restored unchecked.
		if (selectAll && !checkStates.get(position)) {
			positionCheckedMap.remove(position);
			orderCheckedMap.put(doll.getDollOrder().getId(), false);
		}
		// A row counts as checked when its index is a key in positionCheckedMap; values stored
		// there are always true.
		final boolean isChecked = positionCheckedMap.containsKey(position);
		// Tapping the row flips the box and checkStates together; setChecked then fires the change
		// listener registered below, which updates the two selection maps.
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkStates.get(position)) {
					checkBox.setChecked(false);
					checkStates.put(position, false);
				} else {
					checkBox.setChecked(true);
					checkStates.put(position, true);
				}
			}
		});
		// A CheckBox toggles itself when clicked, which fires the change listener; this handler
		// only mirrors the new state into checkStates.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkStates.get(position)) {
					checkStates.put(position, false);
				} else {
					checkStates.put(position, true);
				}
			}
		});
		// Checking adds the index and maps the order id to true; unchecking removes the index but
		// leaves the order id mapped to false.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isCheck) {
				if (isCheck) {
					Log.e("check_postion", "check_true=" + position + "---"	+ doll.getDollOrder().getId());
					positionCheckedMap.put(position, true);
					orderCheckedMap.put(doll.getDollOrder().getId(), true);
				} else {
					Log.e("check_postion", "check_false=" + position + "---"+ doll.getDollOrder().getId());
					positionCheckedMap.remove(position);
					orderCheckedMap.put(doll.getDollOrder().getId(), false);
				}
			}
		});
		checkBox.setChecked(isChecked);
		
		// The current time is formatted and parsed back in the same pattern, which drops
		// milliseconds, before it is subtracted from the order's stockValidDate.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Any exception here, such as a null or unparseable stockValidDate, is swallowed and
		// leaves stateView as inflated.
		try {
			Date dates = new Date(System.currentTimeMillis());
			String times = df.format(dates);
			Date date1 = df.parse(doll.getDollOrder().getStockValidDate());
			Date date2 = df.parse(times);
			long diff = date1.getTime() - date2.getTime();//这样得到的差值是毫秒级别
			// Integer division truncates. A date 2.5 days ahead gives 2 and shows "剩余2天", while a
			// date 0.9 days ahead gives 0 and shows "已到期".
			long days = diff / (1000 * 60 * 60 * 24);
			if(days >= 1){
				holder.stateView.setText("剩余"+days+"天");
			}else{
				holder.stateView.setText("已到期");
			}
			
		} catch (Exception e) {
		        
		   }
		imageLoader.load(doll.getDoll().getTbimgRealPath())
		.error(R.drawable.roomlist_doll).into(holder.dollImage);
		holder.nameView.setText(doll.getDoll().getName());
		holder.exchangeView.setText("可兑换"+doll.getDollOrder().getDollRedeemCoins()+"娃娃币");
		
		return convertView;
	}
	
	static class DepositViewHolder{
		RelativeLayout itemLayout;
		ImageView dollImage;
		TextView nameView;
		TextView stateView;
		TextView exchangeView;
	}
	
	/**
	 * Returns the live map. Unchecked orders stay in it as false entries, so callers must test
	 * each value, not just the key.
	 */
	public Map<Integer, Boolean> getOrderCheckedMap(){
		return orderCheckedMap;
	}


}
