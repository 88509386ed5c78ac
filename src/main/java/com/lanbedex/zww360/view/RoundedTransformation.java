/*
 * A Glide transformation copies a loaded bitmap into a same-sized ARGB_8888 bitmap, painting
 * through a BitmapShader of the source so only the drawn shape shows. The corner type selects one
 * drawing routine. Each routine fills the unrounded area with rectangles and the rounded corners
 * with quarter-circle wedges of the configured radius. The destination comes from Glide's bitmap
 * pool when one of that size is available, and the result is wrapped with the same pool so Glide
 * can reuse it.
 */
package com.lanbedex.zww360.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.Glide;

/**
 * Glide transformation that rounds the chosen corners of a bitmap.
 */
public class RoundedTransformation implements com.bumptech.glide.load.Transformation<Bitmap> {
    private com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool;

    /**
     * Corner radius in pixels. diameter is twice this value and sizes the bounding square of each
     * corner arc.
     */
    private int radius;
    private int diameter;

    private CornerType corners;

    public enum CornerType {
        ALL,
        LEFT_TOP,
        LEFT_BOTTOM,
        RIGHT_TOP,
        RIGHT_BOTTOM,
        LEFT,
        RIGHT,
        BOTTOM,
        TOP
    }

    /**
     * cornerType must not be null, because drawCorners switches on it and switching on a null enum
     * throws NullPointerException.
     */
    public RoundedTransformation(Context context, int pixelRadius, CornerType cornerType) {
        this.bitmapPool = Glide.get(context).getBitmapPool();
        corners = CornerType.ALL;

        this.corners = cornerType;
        this.radius = pixelRadius;
        this.diameter = this.radius * 2;
    }

    @Override
    public com.bumptech.glide.load.engine.Resource<Bitmap> transform(com.bumptech.glide.load.engine.Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();

        int width    = source.getWidth();
        int height   = source.getHeight();

        // A pooled bitmap of exactly the source size is reused when one is available; otherwise a
        // new one is allocated.
        Bitmap toTransform = this.bitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
        if(toTransform == null) {
            toTransform = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(toTransform);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        // The shader is placed at the source's own coordinates, so every shape drawn at a position
        // shows the source pixels from that same position.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        this.drawCorners(canvas, paint, width, height);
        // obtain wraps the result with the pool so Glide can return it there when the resource is
        // released.
        return com.bumptech.glide.load.resource.bitmap.BitmapResource.obtain(toTransform, this.bitmapPool);

    }

    private void drawCorners(Canvas canvas, Paint paint, float width, float height) {
        switch(this.corners) {
            case LEFT_TOP:
                this.drawLeftTop(canvas, paint, width, height);
                break;
            case LEFT_BOTTOM:
                this.drawLeftBottom(canvas, paint, width, height);
                break;
            case RIGHT_TOP:
                this.drawRightTop(canvas, paint, width, height);
                break;
            case RIGHT_BOTTOM:
                this.drawRightBottom(canvas, paint, width, height);
                break;
            case LEFT:
                this.drawLeftSides(canvas, paint, width, height);
                break;
            case RIGHT:
                this.drawRightSides(canvas, paint, width, height);
                break;
            case BOTTOM:
                this.drawBottomSides(canvas, paint, width, height);
                break;
            case TOP:
                this.drawTopSides(canvas, paint, width, height);
                break;
            default:
                // ALL has no case of its own and lands here, drawing one rounded rectangle with
                // the radius on both axes.
                canvas.drawRoundRect(new RectF(0.0F, 0.0F, width, height), (float) this.radius, (float) this.radius, paint);
        }

    }

    /**
     * Example with a 100 by 80 bitmap and radius 10: the first rect covers x 10 to 100 over the
     * full height, and the second covers x 0 to 10 from y 10 down. A 90 degree wedge starting at
     * 180 then fills the top-left corner inside the 20 by 20 square at the origin.
     */
    private void drawLeftTop(Canvas canvas, Paint paint, float width, float height) {
        canvas.drawRect(new RectF((float) this.radius, 0.0F, width, height), paint);
        canvas.drawRect(new RectF(0.0F, (float) this.radius, (float) this.radius, height), paint);
        canvas.drawArc(new RectF(0.0F, 0.0F, (float) this.diameter, (float) this.diameter), 180.0F, 90.0F, true, paint);
    }

    /**
     * Angles follow Canvas.drawArc: 0 degrees points right and sweeps clockwise, so 90 to 180 is
     * the lower-left quarter. The rects leave only the bottom-left radius square for it.
     */
    private void drawLeftBottom(Canvas canvas, Paint paint, float width, float height) {
        canvas.drawRect(new RectF(0.0F, 0.0F, width, height - (float) this.radius), paint);
        canvas.drawRect(new RectF((float) this.radius, height - (float) this.radius, width, height), paint);
        canvas.drawArc(new RectF(0.0F, height - (float) this.diameter, (float) this.diameter, height), 90.0F, 90.0F, true, paint);
    }

    /**
     * 270 to 360 is the upper-right quarter. The two rects leave only the top-right radius square
     * uncovered.
     */
    private void drawRightTop(Canvas canvas, Paint paint, float width, float height) {
        canvas.drawRect(new RectF(0.0F, 0.0F, width - (float) this.radius, height), paint);
        canvas.drawRect(new RectF(width - (float) this.radius, (float) this.radius, width, height), paint);
        canvas.drawArc(new RectF(width - (float) this.diameter, 0.0F, width, (float) this.diameter), 270.0F, 90.0F, true, paint);
    }

    /**
     * 0 to 90 is the lower-right quarter, placed in the diameter square at the bottom-right.
     */
    private void drawRightBottom(Canvas canvas, Paint paint, float width, float height) {
        canvas.drawRect(new RectF(0.0F, 0.0F, width, height - (float) this.radius), paint);
        canvas.drawRect(new RectF(0.0F, height - (float) this.radius, width - (float) this.radius, height), paint);
        canvas.drawArc(new RectF(width - (float) this.diameter, height - (float) this.diameter, width, height), 0.0F, 90.0F, true, paint);
    }

    /**
     * Two-corner variants draw a middle strip spanning from radius to height minus radius, so it
     * meets both arcs without covering either corner square.
     */
    private void drawLeftSides(Canvas canvas, Paint paint, float width, float height) {
        canvas.drawRect(new RectF((float) this.radius, 0.0F, width, height), paint);
        canvas.drawRect(new RectF(0.0F, (float) this.radius, (float) this.radius, height - (float) this.radius), paint);
        canvas.drawArc(new RectF(0.0F, 0.0F, (float) this.diameter, (float) this.diameter), 180.0F, 90.0F, true, paint);
        canvas.drawArc(new RectF(0.0F, height - (float) this.diameter, (float) this.diameter, height), 90.0F, 90.0F, true, paint);
    }

    /**
     * This mirrors drawLeftSides on the right edge, using the 270 and 0 degree wedges.
     */
    private void drawRightSides(Canvas canvas, Paint paint, float width, float height) {
        canvas.drawRect(new RectF(0.0F, 0.0F, width - (float) this.radius, height), paint);
        canvas.drawRect(new RectF(width - (float) this.radius, (float) this.radius, width, height - (float) this.radius), paint);
        canvas.drawArc(new RectF(width - (float) this.diameter, 0.0F, width, (float) this.diameter), 270.0F, 90.0F, true, paint);
        canvas.drawArc(new RectF(width - (float) this.diameter, height - (float) this.diameter, width, height), 0.0F, 90.0F, true, paint);
    }

    /**
     * One rect below the top radius band spans the full width, a strip fills the band between the
     * two top arcs, and the two upper wedges round the corners.
     */
    private void drawTopSides(Canvas canvas, Paint paint, float width, float height) {
        canvas.drawRect(new RectF(0.0F, (float) this.radius, width, height), paint);
        canvas.drawRect(new RectF((float) this.radius, 0.0F, width - (float) this.radius, (float) this.radius), paint);
        canvas.drawArc(new RectF(0.0F, 0.0F, (float) this.diameter, (float) this.diameter), 180.0F, 90.0F, true, paint);
        canvas.drawArc(new RectF(width - (float) this.diameter, 0.0F, width, (float) this.diameter), 270.0F, 90.0F, true, paint);
    }

    /**
     * The same layout as drawTopSides, flipped to the bottom edge with the 90 and 0 degree wedges.
     */
    private void drawBottomSides(Canvas canvas, Paint paint, float width, float height) {
        canvas.drawRect(new RectF(0.0F, 0.0F, width, height - (float) this.radius), paint);
        canvas.drawRect(new RectF((float) this.radius, height - (float) this.radius, width - (float) this.radius, height), paint);
        canvas.drawArc(new RectF(0.0F, height - (float) this.diameter, (float) this.diameter, height), 90.0F, 90.0F, true, paint);
        canvas.drawArc(new RectF(width - (float) this.diameter, height - (float) this.diameter, width, height), 0.0F, 90.0F, true, paint);
    }

    /**
     * Glide uses this string as part of the cache key for transformed results.
     */
    @Override
    public String getId() {
        return "RoundedTransformation(radius=" + this.radius + ", diameter=" + this.diameter + ")";
    }
}
