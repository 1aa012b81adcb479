/*
 * Draws a word-count bar for a book: a gray rounded track in the middle third of the height, with
 * a learned bar and then a grasped bar drawn over it, both scaled against the total. Each bar end
 * gets a leader line and a label, learned below the track and grasped above, and the book name and
 * total are written inside the track. changeOffset moves a label to the left of its leader,
 * right-aligned, once the bar end passes the view's midpoint. It does so by setting the shared
 * hOffset and hPaddingOffset fields, which the drawing code reads straight after. Fixed counts set
 * in the constructor are shown until setScheduleBookInfo replaces them.
 */
package com.brabevel.endurance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.brabevel.R;

public class ScheduleSquareProgressBar extends View {
    private int mTotalCount;
    private int mGraspCounts;
    private int mLearnCounts;
    private String mBookName = "大学英语四级";

    private final float roundSize = 2;

    public ScheduleSquareProgressBar(Context context) {
        this(context, null);
    }

    public ScheduleSquareProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These counts are drawn until setScheduleBookInfo is called.
        mTotalCount = 4533;
        mGraspCounts = 2803;
        mLearnCounts = 3533;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.schedule_progress_gray));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);

        int parentBarWidth = getWidth();
        int parentBarHeight = getHeight();
        int childBarHeight = parentBarHeight / 3;

        // Draw background
        Rect rect = new Rect(0, childBarHeight, parentBarWidth, childBarHeight * 2);
        RectF rectF = new RectF(rect);
        canvas.drawRoundRect(rectF, roundSize, roundSize, paint);

        // Draw Learn Bar
        int outerTextSize = childBarHeight / 2;
        // Both values are overwritten by changeOffset before they are read.
        hOffset = outerTextSize;
        hPaddingOffset = 4;
        // For width 400: learned is 3533*400/4533 = 311 and grasped is 2803*400/4533 = 247. A
        // total of 0 gives a zero-width bar.
        int learnBarWidth = mTotalCount == 0 ? 0 : mLearnCounts * getWidth() / mTotalCount;
        Rect learnBar = new Rect(0, childBarHeight, learnBarWidth, childBarHeight * 2);
        paint.setColor(getResources().getColor(R.color.schedule_learn_blue));
        RectF learnHistoryBar = new RectF(learnBar);
        canvas.drawRoundRect(learnHistoryBar, roundSize, roundSize, paint);

        // Draw Learned Text with line
        changeOffset(paint, outerTextSize, 4, learnBarWidth);
        canvas.drawLine(learnBarWidth, childBarHeight * 2, learnBarWidth, childBarHeight * 2 + outerTextSize, paint);                 // one stick
        canvas.drawLine(learnBarWidth, childBarHeight * 2 + outerTextSize, hOffset  + learnBarWidth, childBarHeight * 2 + outerTextSize, paint); // another stick
        paint.setTextSize(outerTextSize);
        // In the flipped case the label ends at 311 - outerTextSize - 4 and is right-aligned
        // there, to the left of the leader.
        canvas.drawText("总学习" + mLearnCounts + "词", hOffset + (learnBarWidth + hPaddingOffset), childBarHeight * 2 + outerTextSize * 3 / 2, paint);

        // Draw Grasp Bar
        int graspWidth = mTotalCount == 0 ? 0 : mGraspCounts * getWidth() / mTotalCount;
        Rect graspRect = new Rect(0, childBarHeight, graspWidth, childBarHeight * 2);
        paint.setColor(getResources().getColor(R.color.schedule_blue));
        // Called before the grasp bar is drawn, but only the offsets and alignment it sets matter
        // for the label.
        changeOffset(paint, outerTextSize, 4, graspWidth);
        RectF graspHistoryBar = new RectF(graspRect);
        canvas.drawRoundRect(graspHistoryBar, roundSize, roundSize, paint);

        // Draw Grasp Text with line
        canvas.drawLine(graspWidth, childBarHeight, graspWidth, childBarHeight - outerTextSize, paint);         // one stick
        canvas.drawLine(graspWidth, childBarHeight - outerTextSize, hOffset + graspWidth, childBarHeight - outerTextSize, paint);  // another stick
        canvas.drawText("总掌握" + mGraspCounts + "词", hOffset + (graspWidth + hPaddingOffset), childBarHeight - outerTextSize * 2 / 3, paint);

        // Draw Left and Right text
        int innerTextSize = childBarHeight * 3 / 5;
        // Computed for the bottom third and then shifted up by childBarHeight to sit inside the
        // track. For height 90: child 30, inner text 18, (30+18)/2 + 60 = 84, drawn at 54.
        int bookBarTextHeight = (childBarHeight + innerTextSize) / 2 + childBarHeight * 2;
        paint.setColor(Color.WHITE);
        paint.setTextSize(innerTextSize);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(mBookName, 8, bookBarTextHeight - childBarHeight, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("共" + mTotalCount + "词", this.getWidth() - 8, bookBarTextHeight - childBarHeight, paint);
    }

    private int hOffset;         // Word position offset
    private int hPaddingOffset;  // Padding for word and line
    private void changeOffset(Paint paint, int outerTextSize, int padding, int learnBarWidth) {
        // The comparison is strict, so a bar ending exactly at the midpoint keeps its label on the
        // right.
        if (learnBarWidth > getWidth() / 2) {
            hOffset = -outerTextSize;
            hPaddingOffset = -padding;
            paint.setTextAlign(Paint.Align.RIGHT);
        } else {
            hOffset = outerTextSize;
            hPaddingOffset = padding;
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    public void setScheduleBookInfo(String bookName, int totalWordsCounts, int graspWordsCounts, int learnWordsCounts) {
        mBookName = bookName;
        mTotalCount = totalWordsCounts;
        mGraspCounts = graspWordsCounts;
        mLearnCounts = learnWordsCounts;
        // Raising learned to at least grasped keeps the grasped bar from extending past the
        // learned bar.
        if (mLearnCounts < mGraspCounts) {
            mLearnCounts = mGraspCounts;
            Log.e("error", "Learn Counts can not be small than Grasp Counts.");
        }
        invalidate();
    }
}
