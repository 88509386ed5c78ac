/*
 * Shows a list of DollImageBean entries as images on top of BaseAdapter, which supplies the header
 * and footer handling and the position mapping. Every item row uses view type 1 and the
 * item_doll_image layout. Binding loads the bean's image path into the row's ImageView with Glide,
 * cross-fading and caching on disk.
 */
package com.lanbedex.zww360.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.bean.DollImageBean;
import com.lanbedex.zww360.viewholder.BaseHolder;

import java.util.List;

public class DollImageAdapter extends BaseAdapter{

    private List<DollImageBean> beans;

    @Override
    public BaseHolder createItemHolder(ViewGroup parent, int viewType) {
        return createImageHolder(parent, viewType);
    }

    @Override
    public void bindItemHolder(BaseHolder holder, int position) {
        // Only item rows reach this point, because bindHolder skips header and footer holders, so
        // getItem below returns an item.
        bindImageHolder((DollImageHolder) holder, position);
    }

    public DollImageAdapter(Context context, List beans) {
        super(context, beans);
        this.beans = beans;
    }

    @Override
    public int getDataType(int position) {
        return 1;
    }

    public DollImageHolder createImageHolder(ViewGroup parent, int viewType) {
        return new DollImageHolder(parent, R.layout.item_doll_image);
    }

    public void bindImageHolder(DollImageHolder holder, int position) {
        // getItem subtracts one when there is a header, so the adapter position is passed
        // unchanged here.
        DollImageBean bean = (DollImageBean) getItem(position);
        // Loads while the tag (kept under the image's id, as Glide keeps its request in the plain
        // tag) is empty or holds another path. After loading, the tag holds the path, so later
        // binds of the same item skip loading.
        String tag = (String) holder.imageView.getTag(R.id.iv_doll_image);
        if (TextUtils.isEmpty(tag) || !tag.equals(bean.getImgRealPath())) {
            Glide.with(context)
                    .load(bean.getImgRealPath())
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.imageView);
            holder.imageView.setTag(R.id.iv_doll_image, bean.getImgRealPath());
        }
    }

    /**
     * Inner, non-static class that looks up its ImageView once, when it is created.
     */
    class DollImageHolder extends BaseHolder {
        ImageView imageView;

        public DollImageHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
            imageView = (ImageView) getView(R.id.iv_doll_image);
        }
    }
}
