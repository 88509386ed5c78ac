/*
 * Renders catch-history rows from BabyHistoryBean: a rounded doll image, the name, the catch date,
 * a success or failure icon, and two video badges. The badges are shown only when a replay exists,
 * which means the bean has a video URL or a matching local file is found.
 */
package com.lanbedex.zww360.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.bean.BabyHistoryBean;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.view.RoundedCornersTransformation;

import java.io.File;
import java.util.List;

public class GrabHistoryAdapter extends BaseAdapter {

	private Context context;
	private List<BabyHistoryBean> historyList;
	private RequestManager imageLoader;

	public GrabHistoryAdapter(Context c, List<BabyHistoryBean> list) {
		context = c;
		historyList = list;
		imageLoader = Glide.with(context);

	}

	@Override
	public int getCount() {
		// A null list yields zero rows.
		return historyList == null ? 0 : historyList.size();
	}

	@Override
	public Object getItem(int position) {
		return historyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BabyHistoryBean baby = historyList.get(position);
		HistoryViewHolder holder = null;
		if (null == holder) {
			holder = new HistoryViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.catchbabyhistory, null);
			holder.backgroundView = convertView
					.findViewById(R.id.catchbabyhistorybg);
			holder.videoView = convertView
					.findViewById(R.id.iv_catch_video);
			holder.demoView = convertView
					.findViewById(R.id.iv_demo);
			holder.nameView = convertView
					.findViewById(R.id.catchbabyhistorybg_name);
			holder.dateView = convertView
					.findViewById(R.id.catchbabyhistorydate);
			holder.statusView = convertView
					.findViewById(R.id.iv_catch_status);
			convertView.setTag(holder);
		} else {
			holder = (HistoryViewHolder) convertView.getTag();
		}

		// Corners are rounded with a radius argument of 10, and roomlist_doll replaces an image
		// that fails to load.
		imageLoader.load(baby.getTbimgRealPath())
				.transform(new RoundedCornersTransformation(context, 10))
				.error(R.drawable.roomlist_doll).into(holder.backgroundView);

		holder.nameView.setText(baby.getName());
		holder.dateView.setText(baby.getCatchDate());
		// Status text is matched by substring, so "抓取成功" anywhere in it picks the success icon.
		// Every other text, including text with neither phrase, gets the failure icon, and a null
		// status throws NullPointerException.
		if (baby.getCatchStatus().contains("抓取失败")) {
			holder.statusView.setImageResource(R.drawable.mine_grab_failure);
		} else if (baby.getCatchStatus().contains("抓取成功")) {
			holder.statusView.setImageResource(R.drawable.mine_grab_success);
		} else {
			holder.statusView.setImageResource(R.drawable.mine_grab_failure);
		}

		// With no remote URL, the replay is looked for on disk under the video directory string
		// plus gameNum plus ".mp4"; for gameNum "42" the file name ends in "42.mp4".
		if (TextUtils.isEmpty(baby.getVideoUrl())) {
			// 操作视频文件夹的File引用
			String path = AppUtils.getVideoDir() + baby.getGameNum() + ".mp4";
			File f = new File(path);
			if (f.exists()) {
				// Both badges have their visibility set in every branch, so they always match this
				// row's replay state.
				holder.demoView.setVisibility(View.VISIBLE);
				holder.videoView.setVisibility(View.VISIBLE);

			} else {
				holder.demoView.setVisibility(View.GONE);
				holder.videoView.setVisibility(View.GONE);
			}

		} else {
			holder.demoView.setVisibility(View.VISIBLE);
			holder.videoView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	static class HistoryViewHolder {
		ImageView backgroundView;
		RoundedImageView videoView;
		RoundedImageView demoView;
		ImageView statusView;
		TextView nameView;
		TextView dateView;
	}

}
