/*
 * Draws a vertical picker that keeps one item centred between two grey lines and changes that item
 * as the user drags. Each move adds the finger's travel to offset; once offset passes half a row,
 * currentItem steps by one item and offset gives back a full row, so the text keeps following the
 * finger. changeItem is the only place currentItem changes, and it tells each added listener of
 * the change. Any action other than down or move resets offset, leaving the wheel on the current
 * item. Until an adapter is set the item count is 0, so only the lines are drawn.
 */
package com.lanbedex.zww360.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮选择器：拖动时逐条切换，松手后停在当前条目
 */
public class WheelView extends View {

    private WheelViewAdapter adapter;
    private int visibleItems = 5;
    private int currentItem;
    private List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Row pitch, 2.5 times the text size: 16sp at a scaled density of 2 gives 32 px text and 80 px
     * rows.
     */
    private float itemHeight;
    /**
     * Pixels the rows are shifted by the current drag; a move leaves it within half a row either
     * way.
     */
    private float offset;
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        itemHeight = paint.getTextSize() * 2.5f;
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            changeItem(index);
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void changeItem(int index) {
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for exactly visibleItems rows, e.g. 80 * 5 = 400 px, which an AT_MOST limit may cut
        // and an EXACTLY spec overrides.
        int height = resolveSize((int) (itemHeight * visibleItems), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
        float baseline = (paint.descent() + paint.ascent()) / 2;
        for (int i = -visibleItems / 2 - 1; i <= visibleItems / 2 + 1; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= getItemsCount()) {
                continue;
            }
            float y = centerY + i * itemHeight + offset;
            // 0 on the centre line, 1 at visibleItems/2 + 1 rows away or more; with 80 px rows and
            // 5 items a row 80 px off gives 80 / 240 = 0.33, so alpha about 187, and never much
            // below 51.
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (visibleItems / 2 + 1)));
            paint.setColor(Color.argb((int) (255 * (1 - distance * 0.8f)), 0x33, 0x33, 0x33));
            canvas.drawText(adapter.getItemText(index).toString(), getWidth() / 2f, y - baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                // With 80 px rows an offset of 100 becomes 20 and the previous item is selected;
                // the loop stops at item 0.
                while (offset > itemHeight / 2 && currentItem > 0) {
                    offset -= itemHeight;
                    changeItem(currentItem - 1);
                }
                while (offset < -itemHeight / 2 && currentItem < getItemsCount() - 1) {
                    offset += itemHeight;
                    changeItem(currentItem + 1);
                }
                // At the first or last item the loops above can't move, so this holds the drag to
                // half a row past the end.
                offset = Math.max(-itemHeight / 2, Math.min(itemHeight / 2, offset));
                break;
            default:
                offset = 0;
                break;
        }
        invalidate();
        return true;
    }
}
