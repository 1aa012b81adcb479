/*
 * Shows a GIF by decoding it as a Movie and drawing one moment of it into a bitmap the view
 * displays. setSource stops play and rebuilds that bitmap; play posts a runnable that redraws
 * every 40 ms from elapsed uptime until stop or detachment removes it. Bytes that give no Movie
 * with a positive size are shown as a plain bitmap.
 */
package net.frakbot.imageviewex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows an animated GIF: setSource shows its first frame, play() animates it
 * in a loop and stop() goes back to the first frame.
 */
public class ImageViewEx extends ImageView
{
	private static final int FRAME_DELAY = 40;

	private Movie mMovie;
	private Bitmap mFrame;
	private Canvas mFrameCanvas;
	private long mStart;
	private boolean mPlaying;

	private final Runnable mTick = new Runnable()
	{
		@Override
		public void run()
		{
			if (mPlaying)
			{
				// Elapsed time since play, say 1250 ms in a 1000 ms GIF, becomes 250 ms in
				// drawFrame.
				drawFrame((int) (SystemClock.uptimeMillis() - mStart));
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public ImageViewEx(Context context)
	{
		super(context);
	}

	public ImageViewEx(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setSource(byte[] src)
	{
		stop();
		mMovie = src == null ? null : Movie.decodeByteArray(src, 0, src.length);
		if (mMovie != null && mMovie.width() > 0 && mMovie.height() > 0)
		{
			mFrame = Bitmap.createBitmap(mMovie.width(), mMovie.height(), Bitmap.Config.ARGB_8888);
			mFrameCanvas = new Canvas(mFrame);
			drawFrame(0);
			setImageBitmap(mFrame);
		} else
		{
			// Without a movie decoder only the first frame is shown.
			mMovie = null;
			setImageBitmap(src == null ? null : BitmapFactory.decodeByteArray(src, 0, src.length));
		}
	}

	public void play()
	{
		if (mMovie != null && !mPlaying)
		{
			mPlaying = true;
			mStart = SystemClock.uptimeMillis();
			post(mTick);
		}
	}

	public void stop()
	{
		mPlaying = false;
		removeCallbacks(mTick);
		if (mMovie != null)
		{
			drawFrame(0);
		}
	}

	private void drawFrame(int time)
	{
		int duration = mMovie.duration();
		// A zero duration would make the modulo throw, so such a movie stays at time 0.
		mMovie.setTime(duration > 0 ? time % duration : 0);
		// Clearing first stops transparent pixels from keeping the previous frame.
		mFrame.eraseColor(Color.TRANSPARENT);
		mMovie.draw(mFrameCanvas, 0, 0);
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		mPlaying = false;
		removeCallbacks(mTick);
		super.onDetachedFromWindow();
	}
}
