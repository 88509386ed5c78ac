// Stand-in for EmptyLayout v1.0.0 (name.quanke.app.libs.emptylayout.EmptyLayout), which no registry here
// serves: a layout that shows an error state (with a retry button calling the error button listener), an empty
// state, or nothing.
package name.quanke.app.libs.emptylayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EmptyLayout extends FrameLayout {
    private final LinearLayout mErrorView;
    private final TextView mEmptyView;
    private View.OnClickListener mErrorButtonClickListener;

    public EmptyLayout(Context context) {
        this(context, null);
    }

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mErrorView = new LinearLayout(context);
        mErrorView.setOrientation(LinearLayout.VERTICAL);
        mErrorView.setGravity(Gravity.CENTER);
        TextView errorText = new TextView(context);
        errorText.setText("Error");
        mErrorView.addView(errorText);
        Button errorButton = new Button(context);
        errorButton.setText("Retry");
        errorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mErrorButtonClickListener != null) {
                    mErrorButtonClickListener.onClick(v);
                }
            }
        });
        mErrorView.addView(errorButton);
        mEmptyView = new TextView(context);
        mEmptyView.setText("Empty");
        mEmptyView.setGravity(Gravity.CENTER);
        addView(mErrorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mEmptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        hide();
    }

    public void setErrorButtonClickListener(View.OnClickListener listener) {
        mErrorButtonClickListener = listener;
    }

    public void showError() {
        mErrorView.setVisibility(VISIBLE);
        mEmptyView.setVisibility(GONE);
    }

    public void showEmpty() {
        mErrorView.setVisibility(GONE);
        mEmptyView.setVisibility(VISIBLE);
    }

    public void hide() {
        mErrorView.setVisibility(GONE);
        mEmptyView.setVisibility(GONE);
    }
}
