// Stand-in for DanmakuFlameMaster 0.9.25 (master.flame.danmaku.ui.widget.DanmakuView), which no registry here
// serves: a view that, once prepared and started, draws each comment added to it scrolling from right to left
// from its time on, one line after another, and reports prepared() to its callback.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View {
    private static final long DURATION = 3800;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrawHandler.Callback mCallback;
    private DanmakuContext mContext;
    private IDanmakus mDanmakus;
    private boolean mPrepared;
    private boolean mStarted;
    private boolean mPaused;
    private long mStartTime;
    private long mPausedTime;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(DrawHandler.Callback callback) {
        mCallback = callback;
    }

    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        mContext = config;
        mDanmakus = parser.getDanmakus() != null ? parser.getDanmakus() : new Danmakus();
        mPrepared = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPrepared && mCallback != null) {
                    mCallback.prepared();
                }
            }
        });
    }

    /**
     * The setting is ignored here, whereas in the library it switches cached bitmap drawing on or
     * off.
     */
    public void enableDanmakuDrawingCache(boolean enable) {
    }

    public void start() {
        mStarted = true;
        mPaused = false;
        mStartTime = SystemClock.uptimeMillis();
        postInvalidate();
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void pause() {
        mPausedTime = getCurrentTime();
        mPaused = true;
    }

    public void resume() {
        mStartTime = SystemClock.uptimeMillis() - mPausedTime;
        mPaused = false;
        postInvalidate();
    }

    public void release() {
        mPrepared = false;
        mStarted = false;
        mDanmakus = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    public long getCurrentTime() {
        if (!mStarted) {
            return 0;
        }
        return mPaused ? mPausedTime : SystemClock.uptimeMillis() - mStartTime;
    }

    public void addDanmaku(BaseDanmaku item) {
        if (mDanmakus != null) {
            mDanmakus.addItem(item);
            postInvalidate();
        }
    }

    /** The comments on screen now. */
    public IDanmakus getCurrentVisibleDanmakus() {
        Danmakus visible = new Danmakus();
        if (mStarted && mDanmakus != null) {
            long now = getCurrentTime();
            for (BaseDanmaku item : mDanmakus.getCollection()) {
                if (item.getTime() <= now && now - item.getTime() <= duration()) {
                    visible.addItem(item);
                }
            }
        }
        return visible;
    }

    private long duration() {
        return (long) (DURATION * mContext.scrollSpeedFactor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        IDanmakus visible = getCurrentVisibleDanmakus();
        Integer maxLines = mContext == null || mContext.maximumLines == null ? null
                : mContext.maximumLines.get(BaseDanmaku.TYPE_SCROLL_RL);
        int line = 0;
        float top = 0;
        for (BaseDanmaku item : visible.getCollection()) {
            mPaint.setTextSize(item.textSize * mContext.scaleTextSize);
            String text = String.valueOf(item.text);
            float width = mPaint.measureText(text) + 2 * item.padding;
            float height = mPaint.getFontSpacing() + 2 * item.padding;
            float x = getWidth() - (getWidth() + width) * (getCurrentTime() - item.getTime()) / duration();
            // Rows are given out in list order and start again at the top once the line cap or the
            // bottom of the view is reached, so comments can overlap, whereas the library's layout
            // looks for a free row instead.
            if (maxLines != null && line == maxLines || top + height > getHeight()) {
                line = 0;
                top = 0;
            }
            if (item.borderColor != 0) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(item.borderColor);
                canvas.drawRect(x, top, x + width, top + height, mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(item.textColor);
            canvas.drawText(text, x + item.padding, top + item.padding - mPaint.ascent(), mPaint);
            line++;
            top += height;
        }
        if (visible.size() > 0 && !mPaused) {
            postInvalidateOnAnimation();
        }
    }
}
