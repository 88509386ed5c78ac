/*
 * Shows an advertisement popup. Its image comes from the URL in an AdvertiseBean, and its right
 * button can open that ad's link in the in-app web page. The constructor inflates the layout,
 * starts the image load in the background, looks up the buttons and wires them, then sets the
 * content view. Every button ends by dismissing the dialog.
 */
package com.lanbedex.zww360.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.bean.AdvertiseBean;
import com.lanbedex.zww360.main.CommonWebView;

public class AdvertiseDialog extends Dialog {
    private Context context;
    private AdvertiseBean advertise;
    private RoundedImageView adImage;
    private TextView leftButton;
    private TextView rightButton;
    private ImageView closeButton;

    public AdvertiseDialog(@NonNull Context context, AdvertiseBean advertise) {
        super(context, R.style.commondialogstyle);
        this.context = context;
        this.advertise = advertise;
        View dialogView = View.inflate(context, R.layout.dialog_advertise, null);
        adImage = dialogView.findViewById(R.id.iv_advertise);
        // A null bean or an empty image URL skips loading, so the image view keeps whatever the
        // layout gives it.
        if (this.advertise != null && !TextUtils.isEmpty(this.advertise.getImageUrl())) {
            // Glide decodes the image to a Bitmap and caches both the source and the transformed
            // result on disk. The bitmap arrives later through this callback, possibly after the
            // dialog is already showing.
            Glide.with(context).load(this.advertise.getImageUrl()).asBitmap().placeholder(R.drawable.splash_image).diskCacheStrategy(DiskCacheStrategy.ALL).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                    adImage.setImageBitmap(resource);
                }
            });
        }
        leftButton = dialogView.findViewById(R.id.tv_advertise_left);
        rightButton = dialogView.findViewById(R.id.tv_advertise_right);
        closeButton = dialogView.findViewById(R.id.iv_advertise_close);
        initListeners();
        setContentView(dialogView);
    }

    private void initListeners() {
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only links starting with "http", which also matches "https", open CommonWebView,
                // passed under the "webUrl" extra. A null bean, an empty link or another scheme
                // just closes the dialog.
                if (advertise != null && !TextUtils.isEmpty(advertise.getHyperlink()) && advertise.getHyperlink().startsWith("http")) {
                    Intent intent = new Intent(context, CommonWebView.class);
                    intent.putExtra("webUrl", advertise.getHyperlink());
                    context.startActivity(intent);
                }
                // Dismissal runs whether or not a page was opened.
                dismiss();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
