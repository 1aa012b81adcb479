/*
 * Drives the recite panel inside the Towords screen: it hooks up the mask and the start view,
 * swaps between two recite views, and restores the layout when reciting ends. startQuestionOnline
 * and startUnknow each build their view lazily and discard the other kind. They then hand off to
 * startQuestion, which shows the mask, widens the panel, closes the sliding pane and shows or
 * creates the view. finish hides that view and reverses the layout. initViewPager must run before
 * any other method, and finish needs an earlier start, because it uses the view that start
 * recorded.
 */
package com.brabevel.hd;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.brabevel.R;
import com.brabevel.Towords;
import com.brabevel.recite.ReciteViewBase;
import com.brabevel.recite.ReciteViewNormal;
import com.brabevel.recite.ReciteViewUnknow;

public class TowordsHD
{
	ImageView mReciteMask;
	RelativeLayout mReciteLayout;
	Towords mTowords;
	/**
	 * View shown by the last startQuestion; finish hides it and stops its countdown.
	 */
	private ReciteViewBase mNowView;
	
	ReciteViewNormal mReciteNormal;
	ReciteViewUnknow mReciteUnkown;
	
	public TowordsHD(Towords t)
	{
		mTowords = t;
	}
	
	public void initViewPager()
	{
		mReciteMask = (ImageView) mTowords.findViewById(R.id.imv_night_mask);
		// The empty listener makes the mask clickable, so taps on it do not reach the views
		// underneath while reciting.
		mReciteMask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		mReciteLayout = (RelativeLayout) mTowords.findViewById(R.id.lnl_main_towords);
		// Tapping the layout's first child starts reciting through the main contents.
		mReciteLayout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTowords.mainContents.onStartRecite();
			}
		});
	}
	
	public void finish()
	{
		mReciteMask.setVisibility(View.INVISIBLE);
		mNowView.getMainLayout().setVisibility(View.INVISIBLE);
		mNowView.stopCountDown();
		
		// Panel weight goes back to 382 (2 × 191) from the 618 (2 × 309) that startQuestion set.
		mReciteLayout.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2.0f * 191));
		mTowords.slidingPane.openPane();
		
		mTowords.onWindowFocusChanged(true);
	}
	
	private void clear()
	{
		// With more than two children, the one at index 1 is removed, and both cached views are
		// dropped so the next start builds a new one.
		if(mReciteLayout.getChildCount() > 2)
			mReciteLayout.removeViewAt(1);
		mReciteUnkown = null;
		mReciteNormal = null;
	}
	
	public void startQuestionOnline()
	{
		// Coming from the unknown view, mReciteNormal is null, so clear removes the old view
		// before a new one is built; repeated calls reuse the same view.
		if(mReciteNormal == null)
		{
			clear();
			mReciteNormal = new ReciteViewNormal(mTowords);
		}
		startQuestion(mReciteNormal);
	}
	
	public void startUnknow()
	{
		if(mReciteUnkown == null)
		{
			clear();
			mReciteUnkown = new ReciteViewUnknow(mTowords);
		}
		startQuestion(mReciteUnkown);
	}
	
	public boolean isReciteing()
	{
		// startQuestion shows the mask and finish hides it, so the mask's visibility serves as the
		// reciting flag.
		return (mReciteMask.getVisibility() == View.VISIBLE);
	}
	
	private void startQuestion(ReciteViewBase rvb)
	{
		mReciteMask.setVisibility(View.VISIBLE);
		
		mReciteLayout.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2.0f * 309));
		mTowords.slidingPane.closePane();
		
		mNowView = rvb;
		// A view with no main layout has not been built yet, so it is created on the panel;
		// otherwise it is shown again and asked for its question.
		if(rvb.getMainLayout() == null)
		{
			rvb.createOnView(mReciteLayout);
		}
		else
		{
			rvb.getMainLayout().setVisibility(View.VISIBLE);
			rvb.showQuestion();
		}
	}
}
