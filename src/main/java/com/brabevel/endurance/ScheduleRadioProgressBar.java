/*
 * Draws a horizontal day-progress bar: a gray track with a round knob at its right end, and a blue
 * fill running from a left cap to a knob whose position is proportional to learned days over total
 * days. setDay stores the counts and redraws.
 */
package com.brabevel.endurance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brabevel.R;

public class ScheduleRadioProgressBar extends View {
    private int mLearnDays = 0;
    private int mTotalDays = 45;

    public ScheduleRadioProgressBar(Context context) {
        this(context, null);
    }

    public ScheduleRadioProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.schedule_progress_gray));
        paint.setStyle(Paint.Style.FILL);

        int parentBarWidth = getWidth();
        int parentBarHeight = getHeight();
        int parentRadius = getHeight() / 2;
        int childBarHeight = parentBarHeight / 4;

        int progress = parentRadius;
        // The track covers the middle quarter of the height (3/8 to 5/8) between the two knob
        // centres.
        Rect parentRectF = new Rect(parentRadius, parentBarHeight * 3 / 8, parentBarWidth - parentRadius, parentBarHeight * 5 / 8);
        canvas.drawRect(parentRectF, paint);
        canvas.drawCircle(parentBarWidth - parentRadius, parentRadius, parentRadius, paint);

        if (mTotalDays > 0) {
            // Multiplies before dividing to keep integer precision. For width 300, height 40 and
            // 15 of 45 days: radius 20, usable length 260, progress 20 + 3900/45 = 106. A total of
            // 0 leaves the knob on the left cap.
            progress = parentRadius + mLearnDays * (parentBarWidth - parentRadius * 2) / mTotalDays;
        }

        paint.setColor(getResources().getColor(R.color.schedule_blue));
        Rect childRectF = new Rect(parentRadius, parentBarHeight * 3 / 8, progress, parentBarHeight * 5 / 8);
        canvas.drawRect(childRectF, paint);
        canvas.drawCircle(parentRadius, parentRadius, parentRadius, paint);
        canvas.drawCircle(progress, parentRadius, parentRadius, paint);
    }

    public void setDay(int learnDays, int totalDays) {
        mLearnDays = learnDays;
        mTotalDays = totalDays;
        // Clamping the total up to the learned days keeps the knob from passing the right end of
        // the track.
        if (mTotalDays < mLearnDays) {
            mTotalDays = mLearnDays;
        }
        invalidate();
    }
}
