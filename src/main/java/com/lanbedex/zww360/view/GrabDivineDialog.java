/*
 * Builds a dialog that cannot be closed with back and shows the current user's avatar, id and
 * nickname from PrefsHelper, an optional content image and a two-line styled share button. The
 * constructor inflates the layout, loads everything and then wires the clicks. Share only notifies
 * the listener and leaves the dialog open. Close dismisses it, and the dismiss callback then
 * reports onDismissed, so every close route reaches the listener. The listener may be null because
 * every callback checks it.
 */
package com.lanbedex.zww360.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.utils.PrefsHelper;

import java.util.Locale;

public class GrabDivineDialog extends Dialog {
    private ImageView closeView;
    private TextView shareView;
    private GrabDivineListener listener;
    private Context context;

    public GrabDivineDialog(@NonNull Context context, String contentUrl, GrabDivineListener listener) {
        super(context, R.style.commondialogstyle);
        this.context = context;
        this.listener = listener;
        // Only the close button can end this dialog, because the back key is ignored.
        setCancelable(false);

        PrefsHelper prefs = PrefsHelper.getInstance(this.context);
        View view = View.inflate(this.context, R.layout.success_divine_layout, null);
        ImageView avatarView = view.findViewById(R.id.iv_avatar);
        // The avatar comes from the stored icon path and falls back to the default avatar drawable
        // if the load fails. Its corner radius of 15 is passed as is, while the content image
        // below converts 10 dp to pixels.
        Glide.with(context).load(prefs.getString("iconRealPath")).error(R.drawable.mine_bgimage_avatar)
                .transform(new RoundedCornersTransformation(context, 15)).into(avatarView);
        TextView userIdView = view.findViewById(R.id.tv_grab_divine_user_id);
        userIdView.setText(String.format(Locale.CHINA, this.context.getString(R.string.divine_dialog_user_id), prefs.getString("memerId")));
        TextView nicknameView = view.findViewById(R.id.tv_grab_divine_user_nickname);
        nicknameView.setText(String.format(Locale.CHINA, this.context.getString(R.string.divine_dialog_nickname), prefs.getString("Sname")));
        ImageView contentImage = view.findViewById(R.id.iv_grab_dialog_content);
        // A null or empty URL skips loading entirely, so the image declared in the layout stays
        // visible.
        if (!TextUtils.isEmpty(contentUrl)) {
            Glide.with(this.context).load(contentUrl).placeholder(R.drawable.grab_dialog_default_image)
                    .error(R.drawable.grab_dialog_default_image)
                    .transform(new RoundedCornersTransformation(this.context, com.scwang.smartrefresh.layout.util.DensityUtil.dp2px(10.0F)))
                    .into(contentImage);
        }
        closeView = view.findViewById(R.id.iv_grab_dialog_divine_close);
        shareView = view.findViewById(R.id.tv_grab_dialog_divine_share);

        SpannableString spannableString = new SpannableString("分享得币\n(随机5-60币)");
        // The text is 14 characters long with the line break at index 4. This span styles indices
        // 0 to 3, the first line.
        spannableString.setSpan(new TextAppearanceSpan(this.context, R.style.style0),
                0,
                4,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Indices 5 to 13 cover the whole nine-character bracketed second line. The newline gets
        // neither style.
        spannableString.setSpan(new TextAppearanceSpan(this.context, R.style.style2),
                5,
                14,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        shareView.setText(spannableString,TextView.BufferType.SPANNABLE);

        setContentView(view);
        setListeners();
    }

    private void setListeners() {
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShareClick();
                }
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismissed();
                }
            }
        });
    }

    public interface GrabDivineListener {
        void onShareClick();

        void onDismissed();
    }
}
