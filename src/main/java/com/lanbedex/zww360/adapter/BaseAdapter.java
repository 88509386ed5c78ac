/*
 * Adds a list of items to AbsAdapter and lays positions out as an optional header at 0, then the
 * items, then an optional footer. Each position is mapped to a view type and an item in that
 * order.
 */
package com.lanbedex.zww360.adapter;

import android.content.Context;

import com.lanbedex.zww360.viewholder.BaseHolder;

import java.util.ArrayList;
import java.util.List;

public abstract  class BaseAdapter<M, VH extends BaseHolder> extends AbsAdapter<M, VH>{

    /**
     * A copy of the constructor's list, so later adds to or removals from the caller's list do not
     * change what is shown.
     */
    private List<M> items = new ArrayList<>();


    public BaseAdapter(Context context, List<M> list) {
        super(context);
        items.addAll(list);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public final int getItemViewType(int position) {

        // 1024: header view type
        if (headerView != null && position == 0) {
            return 1024;
        }

        // 1025: footer view type
        if (footerView != null && position == items.size() + getHeaderCount()) {
            return 1025;
        }

        return getDataType(position);
    }

    public abstract int getDataType(int position);

    @Override
    public int getItemCount() {
        return items.size() + getExtraCount();
    }

    public M getItem(int position) {

        if (headerView != null && position == 0) {
            return null;
        }

        if (position >= items.size() + getHeaderCount()) {
            return null;
        }

        // Header and footer positions return null above. With a header, position 2 maps to
        // items.get(1).
        return headerView == null ? items.get(position) : items.get(position - 1);
    }
}
