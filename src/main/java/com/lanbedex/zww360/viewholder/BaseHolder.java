/*
 * RecyclerView holder base that can inflate its own item layout against the parent and finds child
 * views by id.
 */
package com.lanbedex.zww360.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseHolder extends RecyclerView.ViewHolder {

    public BaseHolder(View itemView) {
        super(itemView);
    }

    public BaseHolder(ViewGroup parent, int layoutId) {
        // attachToRoot is false because RecyclerView attaches the item view itself; the parent is
        // passed only so the layout params resolve.
        this(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    /**
     * Searches the item view on every call, so subclasses look views up once and store them in
     * fields.
     */
    public View getView(int id) {
        return itemView.findViewById(id);
    }
}
