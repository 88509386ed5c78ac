/*
 * Base RecyclerView adapter that reserves view type 1024 for an optional header view and 1025 for
 * an optional footer view, wrapping each in a plain BaseHolder. Every other type goes to the
 * subclass methods createItemHolder and bindItemHolder. Subclasses set headerView or footerView
 * and must report those two types from getItemViewType, as BaseAdapter does; getExtraCount and
 * getHeaderCount let them offset item positions by the views present.
 */
package com.lanbedex.zww360.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lanbedex.zww360.viewholder.BaseHolder;

public abstract  class AbsAdapter<M, VH extends BaseHolder> extends RecyclerView.Adapter{
    protected Context          context;
    protected View             footerView;
    protected View             headerView;

    public AbsAdapter(Context context) {
        this.context = context;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseHolder)holder, position);
    }

    public final BaseHolder createHolder(ViewGroup parent, int viewType) {

        // 1024: header view type
        if (viewType == 1024) {
            return new BaseHolder(headerView);

        // 1025: footer view type
        } else if (viewType == 1025) {

            return new BaseHolder(footerView);

        } else {
            return createItemHolder(parent, viewType);

        }
    }


    public final void bindHolder(BaseHolder holder, int position) {

        // Dispatch uses the holder's view type, not the position, so header and footer holders
        // stay exactly as they were created.
        switch (holder.getItemViewType()) {
            // header and footer views are not bound
            case 1024:
            case 1025:
                break;

            default:
                // Unchecked cast: a holder with a non-reserved type was made by createItemHolder,
                // so it is the subclass's VH.
                bindItemHolder((VH) holder, position);
        }
    }

    /**
     * Gives 0, 1 or 2, one for each of the header and footer that is set.
     */
    public int getExtraCount() {
        int count = 0;
        if (headerView != null) {
            count += 1;
        }

        if (footerView != null) {
            count += 1;
        }

        return count;

    }

    public abstract VH createItemHolder(ViewGroup parent, int viewType);

    public abstract void bindItemHolder(VH holder, int position);

    public int getHeaderCount() {
        return headerView == null ? 0 : 1;
    }

}
