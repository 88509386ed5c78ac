/*
 * Shows a list of delivery addresses, one row per AddressBean with receiver name, phone and full
 * address, and keeps one row marked as the default. The index in defaultPosition is the state that
 * getView and the click handlers share. Tapping a row makes it the default on screen, then posts
 * it to the server. Delete removes the row from the caller's list and then posts the delete. Edit
 * opens AddAddressActivity with the address fields as extras. Both server calls use xUtils POST
 * requests, with memberId and token read from PrefsHelper.
 */
package com.lanbedex.zww360.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.bean.AddressBean;
import com.lanbedex.zww360.setting.AddAddressActivity;
import com.lanbedex.zww360.utils.PrefsHelper;

import java.util.List;

import org.xutils.x;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressAdapter extends BaseAdapter{
	
	private Context context;
	private List<AddressBean> addressList;
	/**
	 * Index of the row drawn as default, or -1 before any row is chosen; set by the first rendered
	 * row flagged default, by a tap, and shifted by deletes.
	 */
	private int defaultPosition = -1;
	/**
	 * Id of the address most recently marked selected by getView or a tap.
	 */
	private int selectedId;
	private PrefsHelper prefs;
	
	public AddressAdapter(Context c,List<AddressBean> list){
		context = c;
		addressList = list;
		prefs = PrefsHelper.getInstance(c);
	}
	
	@Override
	public int getCount() {
		// A null list is treated as zero rows.
		return addressList == null ? 0:addressList.size();
	}

	@Override
	public Object getItem(int position) {
		return addressList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final AddressBean address = addressList.get(position);
		AddressViewHolder holder = null;
		if(null == holder){
			holder =  new AddressViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.address_item, null);
			holder.nameView = convertView.findViewById(R.id.tv_address_item_name);
			holder.phoneView = convertView.findViewById(R.id.tv_address_item_phone);
			holder.detailView = convertView.findViewById(R.id.address_item_detail);
			holder.setDefaultLayout = convertView.findViewById(R.id.rl_set_defaut);
			holder.editLayout = convertView.findViewById(R.id.rl_edit);
			holder.deleteLayout = convertView.findViewById(R.id.rl_delete);
			convertView.setTag(holder);
		}else{
			holder = (AddressViewHolder) convertView.getTag();
		}
		final ImageView defaultImage = convertView.findViewById(R.id.iv_address_defaut);
		final RelativeLayout itemLayout = convertView.findViewById(R.id.rl_address_item);
		holder.nameView.setText(address.getReceiverName());
		holder.phoneView.setText(address.getReceiverPhone());
		// Province, city, county and street are joined with no separator between them.
		holder.detailView.setText(address.getProvince()+address.getCity()+address.getCounty()+address.getStreet());
		//只有一个地址
		if(getCount() == 1){
			// With a single address, that address is selected and sent to the server as the
			// default each time its row is rendered.
			setSelectedId(address.getId());
			setDefaultAddress(addressList.get(0).getId());
		}
		if(address.isDefaultFlg()){
			setSelectedId(address.getId());
			// Only the first flagged row rendered sets the index, because later rows find it no
			// longer -1; e.g. rows 2 and 4 both flagged and rendered in order give defaultPosition
			// 2.
			if(defaultPosition == -1){
				defaultPosition = position;
			}
			itemLayout.setBackgroundResource(R.drawable.address_item_selected_bg);
		}else{
			itemLayout.setBackgroundResource(R.drawable.address_item_unselected_bg);
		}
		
		
		// This overrides the background chosen above, so the highlight follows defaultPosition
		// rather than the bean's flag; e.g. after tapping row 3, row 3 is highlighted even though
		// its bean flag is unchanged.
		if(defaultPosition == position){
			setSelectedId(address.getId());
			defaultImage.setImageResource(R.drawable.address_defaut);
			itemLayout.setBackgroundResource(R.drawable.address_item_selected_bg);
		}else{
			defaultImage.setImageResource(R.drawable.address_not_defaut);
			itemLayout.setBackgroundResource(R.drawable.address_item_unselected_bg);
		}
		
		itemLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The local index changes first so that notifyDataSetChanged redraws every row,
				// which removes the old highlight before the server request goes out.
				defaultPosition = position;
				setSelectedId(address.getId());
				defaultImage.setImageResource(R.drawable.address_defaut);
				itemLayout.setBackgroundResource(R.drawable.address_item_selected_bg);
				notifyDataSetChanged();
				setDefaultAddress(address.getId());
			}
		});
		
		holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Keeps defaultPosition on the same address after removal: deleting a default row
				// above 0 moves the default to row 0 and posts it, and deleting a row above the
				// default shifts the index down (default 3, delete 1 gives 2). Deleting row 0
				// while it is default leaves the index at 0, so the next address is drawn as
				// default without a server request.
				if(position > 0 && position == defaultPosition){
					defaultPosition = 0;
					setDefaultAddress(addressList.get(0).getId());
				}else if(position < defaultPosition){
					defaultPosition--;
				}
					// Removal changes the caller's list in place; the id was captured from the
					// bean before removal, so the request still gets the right address.
					addressList.remove(position);
					notifyDataSetChanged();
					deleteAddress(address.getId());
			}
		});
		
		holder.editLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes isedit as true plus the address id and every field that the row shows, so
				// the activity starts with this address's data.
				Intent intent = new Intent();
				intent.putExtra("isedit", true);
				intent.putExtra("id", address.getId());
				intent.putExtra("name", address.getReceiverName());
				intent.putExtra("phone", address.getReceiverPhone());
				intent.putExtra("province", address.getProvince());
				intent.putExtra("city", address.getCity());
				intent.putExtra("county", address.getCounty());
				intent.putExtra("street", address.getStreet());
				intent.setClass(context, AddAddressActivity.class);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
	
	/**
	 * Caches the child views of one row so getView can set text and listeners without looking them
	 * up again.
	 */
	static class AddressViewHolder{
		TextView nameView;
		TextView phoneView;
		TextView detailView;
		RelativeLayout setDefaultLayout;
		RelativeLayout deleteLayout;
		RelativeLayout editLayout;
	}

	public void setSelectedId(int selectedId) {
		this.selectedId = selectedId;
	}
	
	/**
	 * 删除地址
	 * @param adId
	 */
	private void deleteAddress(int adId){
		// Sends the address id as a body parameter and the member id and token as request
		// parameters, with header head set to android; the row is already gone locally when this
		// runs.
		String url = "https://app.example:8080/icrane/api/addr/deleteAddr";
		RequestParams params = new RequestParams(url);
		String userId = prefs.getString("userId");
		params.addBodyParameter("id", adId+"");
		params.addParameter("memberId", userId);
		params.addParameter("token", prefs.getString("token"));
		params.addHeader("head", "android");
		x.http().post(params, new CommonCallback<String>() {

			@Override
			public void onCancelled(CancelledException cancelled) {
				
			}

			@Override
			public void onError(Throwable throwable, boolean isCallback) {
				
			}

			@Override
			public void onSuccess(String response) {
				Log.e("", "删除地址--" + response);
				JSONObject object;
				try {
					object = new JSONObject(response);
					// The success flag is only read from the parsed response; JSON that doesn't
					// parse is caught and its stack trace printed, and the result never changes
					// the list.
					boolean success = object.getBoolean("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinished() {
				
			}
		});
	}
	
	/**
	 * 设置默认地址
	 * @param adId
	 */
	private void setDefaultAddress(int adId){
		// Same request shape as deleteAddress, sent to the set-default endpoint.
		String url = "https://app.example:8080/icrane/api/addr/setDafultAddr";
		RequestParams params = new RequestParams(url);
		params.addBodyParameter("id", adId+"");
		params.addParameter("memberId", prefs.getString("userId"));
		params.addParameter("token", prefs.getString("token"));
		params.addHeader("head", "android");
		x.http().post(params, new CommonCallback<String>() {

			@Override
			public void onCancelled(CancelledException cancelled) {
				
			}

			@Override
			public void onError(Throwable throwable, boolean isCallback) {
				
			}

			@Override
			public void onSuccess(String response) {
				Log.e("", "设置默认地址--" + response);
				JSONObject object;
				try {
					object = new JSONObject(response);
					// The response is logged and its success flag read, but nothing on screen
					// changes because the row was already updated locally.
					boolean sucess = object.getBoolean("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onFinished() {
				
			}
		});
		
	}

}
