/*
 * Draws a ring progress indicator from image resources: a background ring, and a foreground ring
 * visible only inside a pie slice of sweepAngle degrees that starts at startAngle. A head badge
 * sits at the top centre with a short text over it. getXfBitmap builds the slice on each draw: it
 * paints an opaque wedge into an offscreen bitmap and composites the foreground onto it with the
 * chosen Porter-Duff mode. The default SRC_IN keeps the foreground only where the wedge is.
 * setProgress picks the badge image from the angle and requests a redraw.
 */
package com.brabevel.endurance;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.brabevel.R;

public class ScheduleCircleProgressView extends View {
    private Bitmap bitmap;  // Front image
    private Bitmap circleBg;     // Background Image
    private Bitmap cirHeadDefault, cirHeadNormal, cirHeadFull;  // Head images
    private Bitmap cirHead;
    private int width;
    private int height;
    private final int PAINT_COLOR = 0xff424242;
    private int startAngle = -90;
    private int sweepAngle = 0;
    private PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
    private String headText = "0";

    public ScheduleCircleProgressView(Context context) {
        this(context, null);
    }

    public ScheduleCircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bitmap = getBitmap(R.drawable.cir1);
        circleBg = getBitmap(R.drawable.cir2);
        cirHeadDefault = getBitmap(R.drawable.cir_head_default);
        cirHeadNormal = getBitmap(R.drawable.cir_head_normal);
        cirHeadFull = getBitmap(R.drawable.cir_head_full);
        cirHead = cirHeadDefault;

        // The front image's size also serves as the source rectangle for the background image, so
        // the two drawables are expected to match.
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    private Bitmap getBitmap(int resId) {
        return BitmapFactory.decodeResource(getResources(), resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(PAINT_COLOR);
        paint.setFilterBitmap(true);

        // Get min size of the width and the height of this control. For calculating the radius.
        int radius, min;
        // The radius is a fifth of the shorter side. For a 500x400 view: radius 80, min 400,
        // offset 26, textSize 40.
        if (this.getWidth() > this.getHeight()) {
            radius = this.getHeight() / 5;
            min = this.getHeight();
        } else {
            radius = this.getWidth() / 5;
            min = this.getWidth();
        }
        int offset = radius / 3;
        int textSize = radius / 2;

        Rect src = new Rect(0, 0, width, height);
        // Centres a square of side min - 2*offset. For 500x400, (min - width)/2 is -50, which
        // gives 76,26 to 424,374, a 348-pixel square.
        Rect dst = new Rect(offset - (min - this.getWidth()) / 2,
                offset - (min - this.getHeight()) / 2,
                this.getWidth() - offset + (min - this.getWidth()) / 2,
                this.getHeight() - offset + (min - this.getHeight()) / 2);
        Rect srcHead = new Rect(0, 0, cirHead.getWidth(), cirHead.getHeight());
        // The badge is a square of side radius, centred horizontally at the top edge; for a width
        // of 500 it spans x 210 to 290 and y 0 to 80.
        Rect dstHead = new Rect((this.getWidth() - radius) / 2, 0, (this.getWidth() - radius) / 2 + radius, radius);

        canvas.drawBitmap(circleBg, src, dst, paint);
        // A new ARGB bitmap the size of the front image is allocated on every draw.
        canvas.drawBitmap(getXfBitmap(bitmap, 0, mode), src, dst, paint);

        // Draw Header
        canvas.drawBitmap(cirHead, srcHead, dstHead, paint);

        // Draw Text
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline is radius/2 + textSize/3; with radius 80 and textSize 40 that is 40 + 13 =
        // 53.
        canvas.drawText(headText, this.getWidth() / 2, radius / 2 + textSize * 2 / 6, paint);
    }

    public Bitmap getXfBitmap(Bitmap bitmap, float roundPx, PorterDuff.Mode mode) {
        // Create a bitmap for transparent background and add drawing methods to it
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xff000000);
        paint.setStyle(Paint.Style.FILL);
        // useCenter true fills a wedge reaching to the centre. Angles are in degrees clockwise
        // from 3 o'clock, so the default -90 starts at 12 o'clock.
        canvas.drawArc(rectF, startAngle, sweepAngle, true, paint);

        // The mode applies only to the bitmap drawn next, so the wedge itself is drawn normally
        // and acts as the mask.
        paint.setXfermode(new PorterDuffXfermode(mode));

        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
    }

    public void setProgress(int sweepAngle, String charSeq) {
        setProgress(sweepAngle);
        setHeadText(charSeq);
    }

    public void setProgress(int sweepAngle) {
        this.sweepAngle = sweepAngle;
        // Only exactly 360 shows the full badge and exactly 0 the default one; any other value,
        // including negatives or values past 360, shows the normal badge.
        if (sweepAngle == 360) {
            cirHead = cirHeadFull;
        } else if (sweepAngle == 0) {
            cirHead = cirHeadDefault;
        } else if (cirHead != cirHeadNormal) {
            cirHead = cirHeadNormal;
        }
        invalidate();
    }

    public void setMode(PorterDuff.Mode mode) {
        this.mode = mode;
        invalidate();
    }

    /**
     * No redraw is requested here. The two-argument setProgress calls invalidate first, and the
     * redraw it schedules picks up this text.
     */
    public void setHeadText(String text) {
        this.headText = text;
    }
}
