/*
 * Serves one list both to a RecyclerView and, through ListAdapter, to list-style widgets, and
 * builds every row as a RoomBeanViewHolder from one layout id and click listener. Both paths end
 * in bindViewHolder, which looks up the item and calls the subclass's bindItem. getView reuses a
 * row by reading its holder back from the view's tag. The list is kept as passed, not copied, so
 * changes to it show up in counts and lookups.
 */
package com.lanbedex.zww360.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.lanbedex.zww360.viewholder.RoomBeanViewHolder;

import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter
        implements ListAdapter {
    private List<T> items;
    private int layoutId;
    /**
     * Holds the observers that list-style widgets register through the ListAdapter methods below.
     */
    private DataSetObservable dataSetObservable = new DataSetObservable();
    private AdapterView.OnItemClickListener itemClickListener;

    public BaseRecyclerAdapter(List<T> items, int layoutId, AdapterView.OnItemClickListener itemClickListener) {
        this.items = items;
        this.layoutId = layoutId;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public RoomBeanViewHolder createHolder(ViewGroup parent, int viewType) {
        return new RoomBeanViewHolder(parent, layoutId, itemClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((RoomBeanViewHolder) holder, position);
    }

    public void bindViewHolder(RoomBeanViewHolder holder, int position) {
        T item = null;
        // A position at or past the list size binds a null item instead of throwing, so bindItem
        // must accept null.
        if (position < items.size()) {
            item = items.get(position);
        }
        bindItem(holder, item, position);
    }

    /**
     * 绑定item数据
     *
     * @param holder   recycleView holder
     * @param item     bean 数据
     * @param position position 下标
     */
    protected abstract void bindItem(RoomBeanViewHolder holder, T item, int position);

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RoomBeanViewHolder holder;
        if (convertView != null) {
            holder = (RoomBeanViewHolder) convertView.getTag();
        } else {
            // A new row stores its holder in the view tag, so a recycled convertView can be bound
            // later without looking up its views again.
            holder = createHolder(parent, getItemViewType(position));
            convertView = holder.itemView;
            convertView.setTag(holder);
        }
        bindViewHolder(holder, position);
        return convertView;
    }

    /**
     * There is one view type, matching getViewTypeCount, so any convertView can be reused for any
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public Object getItem(int position) {
        // Unlike bindViewHolder, this throws IndexOutOfBoundsException for a position outside the
        // list.
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
