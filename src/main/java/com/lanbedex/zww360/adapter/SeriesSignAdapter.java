/*
 * Renders a run of sign-in reward days, each with a date, a styled "+N币" reward text, a coin image
 * picked by the reward amount, and signed or unsigned backgrounds. The constructor marks the first
 * signedCount beans as signed by setting the flag on the beans of the passed list, so the caller's
 * objects change too. Binding then reads only each bean's isSign flag, so the first signedCount
 * days render as signed.
 */
package com.lanbedex.zww360.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.bean.SeriesSignBean;
import com.lanbedex.zww360.view.KaTongTextView;

import java.util.ArrayList;
import java.util.List;

public class SeriesSignAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<SeriesSignBean> signBeans = new ArrayList<>();
    /**
     * Replaced by the constructor argument before any use.
     */
    private int signedCount = -1;

    public SeriesSignAdapter(Context context, List<SeriesSignBean> signBeans, int signedCount) {
        this.context = context;
        this.signBeans = signBeans;
        this.signedCount = signedCount;
        // Has to run after signBeans is assigned, since it walks that list.
        setSignedItem();

    }

    private void setSignedItem() {
        // Zero or a negative count marks nothing, and flags already true are never cleared. For
        // example a count of 3 over 7 beans marks indexes 0, 1 and 2; a count above the list size
        // throws IndexOutOfBoundsException.
        if (signedCount > 0) {
            for (int i = 0; i < signedCount; i++) {
                signBeans.get(i).setSign(true);

            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_series_sign, null);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SeriesSignBean bean = signBeans.get(position);
        ViewHolder viewHolder;
        if (holder != null) {
            viewHolder = (ViewHolder) holder;
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_series_sign, null);
            viewHolder = new ViewHolder(itemView);
        }
        viewHolder.dayText.setText(bean.getDate());
        // A reward of "10" builds "+10币", four characters: the plus sign, two digits and the coin
        // character.
        SpannableString spanString = new SpannableString("+" + bean.getReward() + "币");

        // The plus sign at index 0 always gets style1.
        spanString.setSpan(new TextAppearanceSpan(context, R.style.style1), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // For "5" the text "+5币" has its digit at 1 to 2 and the coin character at 2 to 3. Every
        // other reward is styled as exactly two digits at 1 to 3 with the coin character at 3 to
        // 4, so any other length either misplaces the styles or, at three characters, runs the
        // span past the text end and throws.
        if ("5".equals(bean.getReward())) {
            spanString.setSpan(new TextAppearanceSpan(context, R.style.style0), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new TextAppearanceSpan(context, R.style.style1), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spanString.setSpan(new TextAppearanceSpan(context, R.style.style0), 1, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new TextAppearanceSpan(context, R.style.style1), 3, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        viewHolder.rewardText.setText(spanString, TextView.BufferType.SPANNABLE);
        //已经签到的
        if (bean.isSign()) {
            // Each branch sets all three views, so a recycled holder never keeps the other state's
            // background or check mark.
            viewHolder.itemLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_series_sign_item_signed));
            viewHolder.signedImage.setVisibility(View.VISIBLE);
            viewHolder.rewardText.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_series_sign_text_signed));

        }
        //没有签到的
        else {
            viewHolder.itemLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_series_sign_item_unsign));
            viewHolder.signedImage.setVisibility(View.GONE);
            viewHolder.rewardText.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_series_sign_text_unsign));
        }
        // Only rewards "5", "10" and "30" set a coin image; any other amount keeps the image from
        // the holder's previous binding or the layout.
        if ("5".equals(bean.getReward())) {
            viewHolder.coinImage.setImageResource(R.drawable.sign_five_reward_image);
        } else if ("10".equals(bean.getReward())) {
            viewHolder.coinImage.setImageResource(R.drawable.sign_ten_reward_image);
        } else if ("30".equals(bean.getReward())) {
            viewHolder.coinImage.setImageResource(R.drawable.sign_thirty_reward_image);
        }
    }

    @Override
    public int getItemCount() {
        return signBeans.size();
    }

    /**
     * Static holder caching the five views of a sign-in day, looked up once per holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout itemLayout;
        public KaTongTextView dayText;
        public ImageView coinImage;
        public KaTongTextView rewardText;
        public ImageView signedImage;

        public ViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View itemView) {

            itemLayout = itemView.findViewById(R.id.rl_series_sign);
            dayText = itemView.findViewById(R.id.tv_series_sign_item_day);
            coinImage = itemView.findViewById(R.id.iv_series_sign_item_coin_image);
            rewardText = itemView.findViewById(R.id.tv_series_sign_text);
            signedImage = itemView.findViewById(R.id.iv_series_signed_image);

        }
    }


}
