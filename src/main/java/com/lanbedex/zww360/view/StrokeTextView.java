/*
 * Draws outlined text by pairing this TextView with a hidden second AppCompatTextView whose paint
 * uses the stroke style. The companion copies this view's text during measure and is measured and
 * laid out with the same values. It is drawn first in onDraw, so the normal fill text lands on top
 * of its outline.
 */
package com.lanbedex.zww360.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.lanbedex.zww360.R;

public class StrokeTextView extends AppCompatTextView {// 在TextView的基础上加上描边的效果
    /**
     * Never added to a parent; it exists only to be measured, laid out and drawn by hand from this
     * view's callbacks.
     */
    private AppCompatTextView strokeText = null;

    private float strokeWidth;// 描边的宽度

    /**
     * Holds a color resource id, not a color value; initPaint resolves it through
     * getResources().getColor.
     */
    private int strokeColor = R.color.coffee;// 描边的颜色

    public StrokeTextView(Context context) {
        super(context);
        strokeText = new AppCompatTextView(context);
        initPaint(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the res-auto strokeWidth attribute the width defaults to 3 pixels; strokeColor
        // has to name a color resource.
        strokeWidth = attrs.getAttributeFloatValue("http://schemas.android.com/apk/res-auto", "strokeWidth", 3);
        strokeColor = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "strokeColor", R.color.coffee);
        // Passing the same attrs gives the companion the same text size, typeface and other
        // styling, so its glyphs line up with the fill text.
        strokeText = new AppCompatTextView(context, attrs);

        initPaint(context);

    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        strokeText = new AppCompatTextView(context, attrs, defStyle);
        initPaint(context);
    }

    private void initPaint(Context context) {
        // The changes go to the companion's own paint, so this view's paint keeps its normal fill
        // style.
        TextPaint tp = strokeText.getPaint();
        tp.setStrokeWidth(strokeWidth);// 描边的宽度
        tp.setStyle(Paint.Style.STROKE);// 描边风格
        strokeText.setTextColor(getResources().getColor(strokeColor));// 描边颜色
        strokeText.setGravity(getGravity());
    }

    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        strokeText.setLayoutParams(params);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        CharSequence strokeStr = strokeText.getText();
        // The text is copied only when it differs, and a redraw is then requested so the outline
        // matches the new text.
        if (strokeStr == null || (!strokeStr.equals(getText()))) {
            strokeText.setText(getText());
            postInvalidate();
        }
        strokeText.measure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        strokeText.layout(left, top, right, bottom);
    }

    protected void onDraw(Canvas canvas) {
        // The outline is drawn first and the filled text second, so the fill covers the inner half
        // of the stroke and only the outer edge shows.
        strokeText.draw(canvas);
        super.onDraw(canvas);
    }


}
