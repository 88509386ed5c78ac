/*
 * Shows each repair entry's problem text in an item_repair row and forwards taps on that text to
 * an OnRepairClickListener by position. The listener is supplied through setOnRepairClickListener
 * rather than the constructor, and the click handler calls it without a null check, so it has to
 * be set before any row is tapped.
 */
package com.lanbedex.zww360.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.bean.RepairBean;

import java.util.List;

public class RepairAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<RepairBean> repairs;
    private OnRepairClickListener listener;

    public void setOnRepairClickListener(OnRepairClickListener listener) {
        this.listener = listener;

    }

    public RepairAdapter(Context context, List<RepairBean> repairs) {
        this.context = context;
        this.repairs = repairs;
    }

    /**
     * Static holder that caches the single text view of a row, so binding does not search the view
     * tree.
     */
    public static class RepairViewHolder extends RecyclerView.ViewHolder {
        private TextView problemText;

        public RepairViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View itemView) {

            problemText = itemView.findViewById(R.id.tv_repair_name);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_repair, null);
        return new RepairViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The repair list must be non-null and hold a non-null bean at every bound position, since
        // the bean is read without checks.
        RepairBean bean = repairs.get(position);
        RepairViewHolder viewHolder;
        if (holder != null) {
            viewHolder = (RepairViewHolder) holder;
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_repair, null);
            viewHolder = new RepairViewHolder(itemView);
        }
        viewHolder.problemText.setText(bean.getProblem());
        // The handler is attached to the problem text only, so taps elsewhere in the row are not
        // reported.
        viewHolder.problemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRepairClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return repairs.size();
    }

    public interface OnRepairClickListener {
        void onRepairClick(int position);
    }
}
