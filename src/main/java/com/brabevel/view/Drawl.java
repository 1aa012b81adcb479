/*
 * A custom view whose constructor sets up an anti-aliased, 5 px stroke Paint and a Canvas backed
 * by a fixed-size offscreen Bitmap. onDraw writes a fixed string at (40, 40) on the view's own
 * canvas with that paint.
 */
package com.brabevel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class Drawl extends View {
	private int mov_x, mov_y;
	private Paint paint;
	private Bitmap bitmap;
	private Canvas canvas;
	private int blcolor;

	public Drawl(Context context) {
		super(context);
		paint = new Paint(Paint.DITHER_FLAG);
		bitmap = Bitmap.createBitmap(480, 854, Bitmap.Config.ARGB_8888);
		canvas = new Canvas();
		canvas.setBitmap(bitmap);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		paint.setColor(0xFFFF0000);
		paint.setAntiAlias(true);
		

	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawText("我们都爱学习", 40, 40, paint);
	}
}
