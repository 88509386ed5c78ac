/*
 * Abstract type combining a RecyclerView adapter of BaseHolder with ListAdapter, adding no
 * members.
 */
package com.lanbedex.zww360.adapter;

import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

import com.lanbedex.zww360.viewholder.BaseHolder;

public abstract class RoomBeanRecyclerAdapter<T> extends RecyclerView.Adapter<BaseHolder> implements ListAdapter {
}
