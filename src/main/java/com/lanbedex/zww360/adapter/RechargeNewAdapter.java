/*
 * Binds a list of recharge options into item_view_recharger rows, showing a coin count, an
 * optional reward line, a description and a name-plus-price label, and reports row taps by adapter
 * position to the listener given to the constructor. The bean list is kept by reference, so
 * getItemCount follows whatever the caller later puts in it, and rows only refresh when the caller
 * notifies the adapter.
 */
package com.lanbedex.zww360.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.bean.RechargeNewBean;

import java.util.List;
import java.util.Locale;

public class RechargeNewAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<RechargeNewBean> beans;
    private OnRechargeClickListener listener;

    public RechargeNewAdapter(Context context, List<RechargeNewBean> beans, OnRechargeClickListener listener) {
        this.context = context;
        this.beans = beans;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root the inflated row's own layout_ attributes are not resolved against the
        // RecyclerView parent.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_view_recharger, null);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A null bean skips binding entirely, so a recycled holder keeps the text and click
        // handler of the row it showed before.
        final RechargeNewBean bean = beans.get(position);
        if (bean != null) {
            ViewHolder viewHolder;
            if (holder != null) {
                viewHolder = (ViewHolder) holder;
            } else {
                View itemView = LayoutInflater.from(this.context).inflate(R.layout.item_view_recharger, null);
                viewHolder = new ViewHolder(itemView);
            }
            // Type "0" shows getCoinsCharge and shows the reward line only when getCoinsOffer is
            // non-empty; type "1" shows getCionsFirst with the reward line hidden. Any other type
            // returns here, before the description, label and click handler are set.
            if ("0".equals(bean.getChargeType())) {
                viewHolder.coinNumberText.setText(String.format(Locale.CHINA, this.context.getString(R.string.recharge_number), bean.getCoinsCharge()));
                if (!TextUtils.isEmpty(bean.getCoinsOffer())) {
                    viewHolder.rewardText.setVisibility(View.VISIBLE);
                    viewHolder.rewardText.setText(String.format(Locale.CHINA, this.context.getString(R.string.recharge_reward), bean.getCoinsOffer()));
                } else {
                    viewHolder.rewardText.setVisibility(View.GONE);
                }

            } else if ("1".equals(bean.getChargeType())) {
                viewHolder.rewardText.setVisibility(View.GONE);
                viewHolder.coinNumberText.setText(String.format(Locale.CHINA, this.context.getString(R.string.recharge_number), bean.getCionsFirst()));
            } else {
                return;
            }


            viewHolder.descriptionText.setText(bean.getDescription());
            // For example a name of "Gold" and a price of "30" give "Gold ￥30".
            viewHolder.chargeTypeText.setText(bean.getChargeName() + " ￥" + bean.getChargePrice());
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is fixed at bind time, so the listener receives the index the
                    // row had when last bound.
                    listener.onRechargeClick(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return beans.size();
    }

    public interface OnRechargeClickListener {
        void onRechargeClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout itemLayout;
        public TextView coinNumberText;
        public TextView rewardText;
        public TextView descriptionText;
        public TextView chargeTypeText;


        public ViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        /**
         * Looks up the five views once per holder so each bind only sets values.
         */
        private void bindViews(View itemView) {
            itemLayout = itemView.findViewById(R.id.rl_recharge_item);
            coinNumberText = itemView.findViewById(R.id.tv_recharge_coin_number);
            rewardText = itemView.findViewById(R.id.tv_recharge_reward);
            descriptionText = itemView.findViewById(R.id.rv_recharge_description);
            chargeTypeText = itemView.findViewById(R.id.tv_recharge_type);

        }
    }
}
