/*
 * Lists recharge offers as rows of coin amounts, name, description and price. A tap on a row's
 * price view is reported to the listener set with setOnUserRechargeListener, along with the row
 * position. Amounts arrive as strings: "0" hides the matching line, and a non-zero super ticket
 * amount is shown as charge plus offer added together. The list is kept as passed, so counts and
 * binds follow later changes to it once the adapter is notified.
 */
package com.lanbedex.zww360.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.bean.RechargeNewBean;

import java.util.List;
import java.util.Locale;

public class RechargeAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<RechargeNewBean> beans;

    /**
     * Called from the click handler set in onBindViewHolder, so it must be set before any row's
     * price view is clicked.
     */
    private OnRechargeListener listener;

    public void setOnUserRechargeListener(OnRechargeListener listener) {
        this.listener = listener;
    }

    public RechargeAdapter(Context context, List<RechargeNewBean> beans) {
        this.context = context;
        this.beans = beans;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_recharge, null);
        return new RechargeViewHolder(v);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rechargeViewHolder, final int position) {
        // A null bean skips all binding, so a recycled holder keeps the text and visibility from
        // its last bind.
        RechargeNewBean bean = beans.get(position);
        if (bean != null) {
            final RechargeViewHolder holder;
            // RecyclerView passes a holder made by onCreateViewHolder, so the cast holds. The else
            // branch builds a fresh holder from the same layout.
            if (rechargeViewHolder != null) {
                holder = (RechargeViewHolder) rechargeViewHolder;
            } else {
                View v = LayoutInflater.from(context).inflate(R.layout.item_recharge, null);
                holder = new RechargeViewHolder(v);
            }
            //根据普通币的数量判断是否要展示赠送数量
            String commonCoin = bean.getCoinsCharge();
            if ("0".equals(commonCoin)) {  //说明不展示普通币数量和赠送
                holder.coinView.setVisibility(View.GONE);
                if ("0".equals(bean.getSuperTicketCharge())) {  //说明即不展示普通币数量和强币
                    holder.strongCoinView.setVisibility(View.GONE);
                } else {   //说明只展示强币
                    holder.strongCoinView.setVisibility(View.VISIBLE);
                    // Super ticket amounts must be decimal integer strings, because
                    // Integer.valueOf throws on anything else. Example: charge "5" and offer "3"
                    // show 8.
                    holder.strongCoinView.setText(String.valueOf(Integer.valueOf(bean.getSuperTicketCharge()) + Integer.valueOf(bean.getSuperTicketOffer())));
                }
            } else {   //说明既展示普通币
                if ("0".equals(bean.getCoinsOffer())) {  //说明不展示赠送  正常数量
                    holder.coinView.setText(commonCoin);
                } else {
                    //这里展示 正常数量+赠送数量
                    String commonNum = commonCoin + "+" + bean.getCoinsOffer();
                    SpannableString mSpannableString = new SpannableString(commonNum);
                    mSpannableString.setSpan(new TextAppearanceSpan(context, R.style.text_19dp), 0, commonCoin.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSpannableString.setSpan(new TextAppearanceSpan(context, R.style.text_15dp), commonCoin.length(), commonNum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.coinView.setText(mSpannableString);
                }
                // Set visible here because a recycled holder may have had it hidden by the
                // coin-free branch above.
                holder.coinView.setVisibility(View.VISIBLE);
                if ("0".equals(bean.getSuperTicketCharge())) {  //说明只展示普通币不展示强币
                    holder.strongCoinView.setVisibility(View.GONE);
                } else {
                    holder.strongCoinView.setVisibility(View.VISIBLE);
                    // Same sum as in the coin-free branch, but here it is placed into the
                    // strong_coin_recharge format, while that branch shows the bare number.
                    holder.strongCoinView.setText(String.format(Locale.CHINA, context.getString(R.string.strong_coin_recharge), String.valueOf(Integer.valueOf(bean.getSuperTicketCharge()) + Integer.valueOf(bean.getSuperTicketOffer()))));
                }
            }
            holder.signView.setText(bean.getChargeName());
            holder.descriptionView.setText(bean.getDescription());
            holder.clickView.setText(String.format(Locale.CHINA, context.getString(R.string.item_recharge_price), bean.getChargePrice()));
            // Each bind replaces the old listener with a new one, so a tap reports the position
            // from the holder's latest bind.
            holder.clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRechargeClick(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return beans.size();
    }


    /**
     * Looks up all five text views once per row view, so binds do not search the layout again.
     */
    public static class RechargeViewHolder extends RecyclerView.ViewHolder {
        private TextView coinView;
        private TextView strongCoinView;
        private TextView signView;
        private TextView descriptionView;
        private TextView clickView;

        public RechargeViewHolder(View v) {
            super(v);
            coinView = v.findViewById(R.id.tv_item_recharge_common_coin);
            strongCoinView = v.findViewById(R.id.tv_item_recharge_strong_coin);
            signView = v.findViewById(R.id.tv_item_recharge_sign);
            descriptionView = v.findViewById(R.id.tv_item_recharge_description);
            clickView = v.findViewById(R.id.tv_item_recharge_click);
        }
    }

    public interface OnRechargeListener {
        void onRechargeClick(int position);
    }
}
