/*
 * Builds the word-book page. A radio nav bar picks a category, stored in the static mSelected. An
 * ExpandableListView shows the ReciteWord lists of GraspData.allWords, grouped under
 * GraspData.mDataTitleList. A narrow side list shows one index row per group, or one row per
 * WRONG_TAGS entry. Pressing or dragging over the side list selects the matching group and toasts
 * its label. Both adapters read the GraspData static lists directly, and updateWordsList is the
 * point that renotifies them and restyles arrows, empty text and footer for the current category.
 */
package com.brabevel.grasp;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.Towords;
import com.brabevel.concurrent.DownSingleSoundTask;
import com.brabevel.db.ReciteWord;
import com.brabevel.db.TowordsDB;
import com.brabevel.sound.Sound;
import com.brabevel.util.DateUtil;
import com.brabevel.view.GraspItem;
import com.brabevel.view.ToastHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GraspPageView extends LinearLayout implements View.OnClickListener
{
	/**
	 * Set by casting the constructor's context, so this view can only be created inside a Towords
	 * activity; any other context throws ClassCastException.
	 */
	private Towords mToWords;

	/**
	 * Static, so every instance and both adapters share one current category, holding a
	 * WordsBookResParser.WORDS_ITEM_* code.
	 */
	private static int mSelected = 0;

	private RadioGroup mRdgNav;
	private View mEmptyLayout;
	public View mWordsEmptyView;
	private TextView mWordsEmptyText;
	public ImageView mBtnSlidingTop;
	public ImageView mBtnSlidingBottom;
	public ListView mSlidingList;
	public ExpandableListView mWordsListView;
	private TextView mFooterText;

	public GraspPageView(Context context)
	{
		this(context, null);
	}

	public GraspPageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mToWords = (Towords) context;
		// Inflated before init because the init methods find their children by id inside this
		// layout.
		mToWords.getLayoutInflater().inflate(R.layout.main_graspview, this);
		initGraspPageView();
	}

	public static int getSelected()
	{
		return mSelected;
	}

	private void initGraspPageView()
	{
		initWordsList();
		// Resets mSelected to REVIEW, so the adapters attached around it start in that category.
		initNavMenu();
		initSlidingBar();
	}

	/**
	 * Maps a press or drag on the side list to a group jump. prevPos holds the last raw row
	 * handled, so dragging within one row toasts only once. DOWN and MOVE are consumed, so finger
	 * drags do not scroll the side list itself; other actions return false and reach the ListView.
	 */
	private OnTouchListener mSlidingTouchListener = new OnTouchListener()
	{
		private int prevPos = -1;

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			boolean retValue = true;
			int action = event.getAction();

			if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN)
			{
				View child = getChildAt(mSlidingList, event.getX(), event.getY());
				if (child != null)
				{
					MenuViewHolder holder = (MenuViewHolder) (child.getTag());
					// Raw adapter position, stored on secondText by the side adapter's getView.
					int position = (Integer) (holder.secondText.getTag());
					
					if (prevPos != position)
					{
						//Calculate the true position if the wrong tags show
						if (getSelected() == WordsBookResParser.WORDS_ITEM_WRONG ||
								getSelected() == WordsBookResParser.WORDS_ITEM_LEARN)
						{
							CopyOnWriteArrayList<String> tag;
							if (getSelected() == WordsBookResParser.WORDS_ITEM_WRONG)
							{
								tag = GraspData.mWrongWordsMenuTag;
							}
							else
							{
								tag = GraspData.mTodayWrongWordsMenuTag;
							}
							
							// In these categories the side list shows every WRONG_TAGS entry, but
							// only tags present in the tag list have a group. The tag's index in
							// that list is the group index: if WRONG_TAGS[3] sits at index 1,
							// group 1 is selected. A tag with no group is consumed with no jump,
							// and prevPos is left unchanged.
							if (tag.contains(GraspData.WRONG_TAGS[position]))
							{
								position = tag.indexOf(GraspData.WRONG_TAGS[position]);
							}
							else
							{
								return true;
							}
						}

						// Keeps the raw row tag, not the mapped group index, so it compares like
						// with like on the next event.
						prevPos = (Integer) (holder.secondText.getTag());
						mWordsListView.setSelectedGroup(position);

						String info = "";
						// firstText is visible only on rows that begin a new month or year, so
						// only those toasts carry the month label before the day.
						if (holder.firstText.getVisibility() == View.VISIBLE)
						{
							info += holder.firstText.getText() + " ";
						}
						info += holder.secondText.getText();
						ToastHelper.show(info);
					}
				}
			}
			else
			{
				retValue = false;
			}

			return retValue;
		}

		// Hit-tests in the list's scrolled coordinates with strict bounds, so a point exactly on
		// the border between two rows matches none and returns null.
		public View getChildAt(ListView listView, float x, float y)
		{
			int childCount = listView.getChildCount();
			float xInScroll = x + listView.getScrollX();
			float yInScroll = y + listView.getScrollY();
			View child = null;
			for (int i = 0; i < childCount; i++)
			{
				child = listView.getChildAt(i);
				if (child.getLeft() < xInScroll && child.getRight() > xInScroll && child.getTop() < yInScroll && child.getBottom() > yInScroll)
				{
					return child;
				}
			}
			return null;
		}
	};

	/**
	 * Labels of one side-list row; secondText's tag carries the row position for the touch
	 * listener.
	 */
	public static class MenuViewHolder
	{
		public TextView firstText;
		public TextView secondText;
	}

	public BaseAdapter mSlidingAdapter = new BaseAdapter()
	{
		@Override
		public View getView(int pos, View v, ViewGroup group)
		{
			MenuViewHolder holder = null;
			if (v == null)
			{
				v = LayoutInflater.from(mToWords).inflate(R.layout.grasp_menu_item, null);
				holder = new MenuViewHolder();
				holder.firstText = (TextView) v.findViewById(R.id.grasp_menu_item_firsttitle);
				holder.secondText = (TextView) v.findViewById(R.id.grasp_menu_item_secondtitle);
				v.setTag(holder);
			}
			else
			{
				holder = (MenuViewHolder) (v.getTag());
			}
			// A recycled row may still show a month label, so it is hidden first and shown again
			// only where a new month begins.
			holder.firstText.setVisibility(View.GONE);
			holder.secondText.setTag(Integer.valueOf(pos));

			try
			{
				switch (getSelected())
				{
				case WordsBookResParser.WORDS_ITEM_REVIEW:
				case WordsBookResParser.WORDS_ITEM_GRASP:
					// Date labels are drawn only when graspDate has one timestamp per group;
					// otherwise the rows keep no fresh text.
					if (GraspData.mDataTitleList.size() == GraspData.graspDate.size())
					{
						Calendar currentCalendar = Calendar.getInstance();
						currentCalendar.setTimeInMillis(GraspData.graspDate.get(pos));

						// The first row always shows the year and the short US month name ("%tb",
						// e.g. Jan). Later rows show the month when month or year differs from the
						// previous row, and add the year only when the year changes. Dec 30
						// followed by Jan 2 gives year plus Jan above 2, while Jan 3 after Jan 2
						// shows only 3.
						if (pos == 0)
						{
							holder.firstText.setVisibility(View.VISIBLE);
							holder.firstText.setText(currentCalendar.get(Calendar.YEAR)
									+ "\r\n" + String.format(Locale.US, "%tb", currentCalendar));
						}
						else
						{
							Calendar cPrev = Calendar.getInstance();
							cPrev.setTimeInMillis(GraspData.graspDate.get(pos - 1));
							if (cPrev.get(Calendar.MONTH) != currentCalendar.get(Calendar.MONTH)
									|| cPrev.get(Calendar.YEAR) != currentCalendar
											.get(Calendar.YEAR))
							{
								holder.firstText.setVisibility(View.VISIBLE);

								String text = "";
								if (cPrev.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR))
								{
									text += currentCalendar.get(Calendar.YEAR) + "\r\n";
								}
								text += String.format(Locale.US, "%tb", currentCalendar);
								holder.firstText.setText(text);
							}
						}

						// Every date row shows its day of the month.
						holder.secondText.setText(currentCalendar.get(Calendar.DATE) + "");
					}
					break;
				case WordsBookResParser.WORDS_ITEM_LEARN:
					// Tag rows are labelled from WRONG_TAGS whether or not their tag has a group.
					holder.secondText.setText(GraspData.WRONG_TAGS[pos]);
					break;
				case WordsBookResParser.WORDS_ITEM_WRONG:
					holder.secondText.setText(GraspData.WRONG_TAGS[pos]);
					break;
				case WordsBookResParser.WORDS_ITEM_CHAR:
					if (GraspData.mDataTitleList.size() == GraspData.mWordHeads.size())
					{
						holder.secondText.setText(GraspData.mWordHeads.get(pos));
					}
					break;
				case WordsBookResParser.WORDS_ITEM_FAVOURITE:
					if (GraspData.mDataTitleList.size() == GraspData.mFavWordHeads.size())
					{
						holder.secondText.setText(GraspData.mFavWordHeads.get(pos));
					}
					break;
				default:
					break;
				}
			}
			catch (Exception e)
			{
				// A failure while filling labels is logged and the row is still returned, possibly
				// with text left over from a recycled view.
				e.printStackTrace();
				Log.e("exception", e.getMessage());
			}
			return v;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public int getCount()
		{
			// In WRONG and LEARN the row count is the fixed tag count, not the group count;
			// otherwise there is one row per group title.
			if (getSelected() == WordsBookResParser.WORDS_ITEM_WRONG
					|| getSelected() == WordsBookResParser.WORDS_ITEM_LEARN)
			{
				return GraspData.WRONG_TAGS.length;
			}
			return GraspData.mDataTitleList.size();
		}
	};

	private void initSlidingBar()
	{
		mSlidingList = (ListView) findViewById(R.id.grasp_menu_list);
		mBtnSlidingTop = (ImageView) findViewById(R.id.grasp_menu_top);
		mBtnSlidingBottom = (ImageView) findViewById(R.id.grasp_menu_down);
		mSlidingList.setAdapter(mSlidingAdapter);
		mSlidingList.setOnTouchListener(mSlidingTouchListener);
		mBtnSlidingTop.setOnClickListener(this);
		mBtnSlidingBottom.setOnClickListener(this);
	}

	private void initWordsList()
	{
		mWordsListView = (ExpandableListView) findViewById(R.id.expandList);
		mEmptyLayout = findViewById(R.id.grasp_empty_layout);
		mWordsEmptyView = findViewById(R.id.grasp_empty_view);
		mWordsEmptyText = (TextView) findViewById(R.id.tv_wordbook_empty_text);
		// mEmptyLayout replaces the list whenever the adapter has no groups.
		mWordsListView.setEmptyView(mEmptyLayout);

		View footerView = mToWords.getLayoutInflater().inflate(R.layout.layout_workbook_footer,
				null);
		mFooterText = (TextView) footerView.findViewById(R.id.tv_wordbook_footer);
		// The footer is added before setAdapter, which older platform versions require.
		mWordsListView.addFooterView(footerView);

		mWordsListView.setAdapter(mWordsListAdapter);
		mWordsListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int state)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount)
			{
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		if (v == mBtnSlidingBottom)
		{
			onSlidingScroll(false);
		}
		else if (v == mBtnSlidingTop)
		{
			onSlidingScroll(true);
		}
	}

	/**
	 * Pages the side list by half the visible rows. Up moves back half a screen, or to 0 near the
	 * top. Down moves forward half a screen, or near the end by the rows remaining below. With
	 * rows 10–19 visible (10 rows): up gives 5, and down with 40 rows gives 15. With 22 rows only
	 * 2 lie below, so down gives 10+22-19=13.
	 */
	private void onSlidingScroll(boolean isScrollTop)
	{
		int position = 0;
		int fVisualPos = mSlidingList.getFirstVisiblePosition();
		int lVisualPos = mSlidingList.getLastVisiblePosition();
		int visualCount = lVisualPos - fVisualPos + 1;
		int totalCount = mSlidingAdapter.getCount();
		if (isScrollTop)
		{
			if (fVisualPos > visualCount / 2)
			{
				position = fVisualPos - visualCount / 2;
			}
		}
		else
		{
			if (totalCount - lVisualPos - 1 > visualCount / 2)
			{
				position = fVisualPos + visualCount / 2;
			}
			else
			{
				position = fVisualPos + totalCount - lVisualPos;
			}
		}

		if (Build.VERSION.SDK_INT > 8)
		{
			mSlidingList.setSelection(position);
		}
		else
		{
			mSlidingList.setSelection(position);
		}
	}

	private void initNavMenu()
	{
		mSelected = WordsBookResParser.WORDS_ITEM_REVIEW;
		mRdgNav = (RadioGroup) findViewById(R.id.rdg_g_nav);
		((RadioButton) findViewById(R.id.rbt_g_review)).setChecked(true);
		mRdgNav.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
			{
				// An unknown id keeps the previous category but still opens the dialog.
				switch (checkedId)
				{
				case R.id.rbt_g_review:
					mSelected = WordsBookResParser.WORDS_ITEM_REVIEW;
					break;
				case R.id.rbt_g_learn:
					mSelected = WordsBookResParser.WORDS_ITEM_LEARN;
					break;
				case R.id.rbt_g_grasp:
					mSelected = WordsBookResParser.WORDS_ITEM_GRASP;
					break;
				case R.id.rbt_g_wrong:
					mSelected = WordsBookResParser.WORDS_ITEM_WRONG;
					break;
				case R.id.rbt_g_star:
					mSelected = WordsBookResParser.WORDS_ITEM_FAVOURITE;
					break;
				default:
					break;
				}
				// Only the category changes here; both lists keep their old rows until
				// updateWordsList runs.
				mToWords.showDialog(Towords.PROGRESS_DIALOG_GRASP);
			}
		});
	}

	class GroupViewHolder
	{
		public TextView leftText;
		public TextView rightText;
	}

	/**
	 * Renotifies both adapters after GraspData or mSelected changes, expands every group, and
	 * scrolls both lists to the top. It then sets the arrows, the empty text and the footer text
	 * for the category.
	 */
	public void updateWordsList()
	{
		mWordsListAdapter.notifyDataSetChanged();
		for (int i = 0; i < mWordsListAdapter.getGroupCount(); i++)
		{
			mWordsListView.expandGroup(i);
		}
		if (mWordsListAdapter.getGroupCount() > 0)
		{
			mWordsListView.setSelectedGroup(0);
		}

		mSlidingAdapter.notifyDataSetChanged();
		if (mSlidingAdapter.getCount() > 0)
		{
			mSlidingList.setSelection(0);
		}
		// Posted because visible positions are only valid after the side list lays out its new
		// rows. Both arrows show only when not every row fits. In WRONG and LEARN the top arrow
		// always shows, since it carries the header image set below.
		mSlidingList.post(new Runnable()
		{
			@Override
			public void run()
			{
				int visualCount = mSlidingList.getLastVisiblePosition()
						- mSlidingList.getFirstVisiblePosition() + 1;
				if (visualCount < mSlidingList.getCount())
				{
					mBtnSlidingTop.setVisibility(View.VISIBLE);
					mBtnSlidingBottom.setVisibility(View.VISIBLE);
				}
				else
				{
					mBtnSlidingTop.setVisibility(View.INVISIBLE);
					mBtnSlidingBottom.setVisibility(View.INVISIBLE);
				}
				
				if (GraspPageView.getSelected() == WordsBookResParser.WORDS_ITEM_WRONG
						|| GraspPageView.getSelected() == WordsBookResParser.WORDS_ITEM_LEARN)
				{
					mBtnSlidingTop.setVisibility(View.VISIBLE);
				}
			}
		});
		// Reset to the plain arrow; the WRONG and LEARN cases swap in the header image.
		mBtnSlidingTop.setImageResource(R.drawable.gpw_arrow_up);

		switch (getSelected())
		{
		case WordsBookResParser.WORDS_ITEM_REVIEW:
			mWordsEmptyText.setText(getResources().getString(R.string.info_workbook_review));
			mFooterText.setText(getResources().getString(R.string.info_workbook_review));
			break;
		case WordsBookResParser.WORDS_ITEM_LEARN:
			mWordsEmptyText.setText(getResources().getString(R.string.info_workbook_learn));
			mBtnSlidingTop.setImageResource(R.drawable.gpw_wrongtime_barheader);
			mFooterText.setText(getResources().getString(R.string.info_workbook_learn));
			break;
		case WordsBookResParser.WORDS_ITEM_GRASP:
			mWordsEmptyText.setText(getResources().getString(R.string.info_workbook_grasp));
			mFooterText.setText(getResources().getString(R.string.info_workbook_grasp));
			break;
		case WordsBookResParser.WORDS_ITEM_WRONG:
			mWordsEmptyText.setText(getResources().getString(R.string.info_workbook_wrong));
			mFooterText.setText(getResources().getString(R.string.info_workbook_wrong));
			mBtnSlidingTop.setImageResource(R.drawable.gpw_wrongtime_barheader);
			break;
		case WordsBookResParser.WORDS_ITEM_CHAR:
		// CHAR shares the favourite texts.
		case WordsBookResParser.WORDS_ITEM_FAVOURITE:
			mWordsEmptyText.setText(getResources().getString(R.string.info_workbook_favourite));
			mFooterText.setText(getResources().getString(R.string.info_workbook_favourite));
		default:
			break;
		}
	}

	/**
	 * Accordion behaviour: tapping an item closes the previously open one and toggles the tapped
	 * one, so tapping the open item closes it. Any delete view left showing is then hidden.
	 */
	private OnClickListener mItemClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (currentExpandItem != null && currentExpandItem != v)
			{
				if (currentExpandItem.isOpen())
				{
					currentExpandItem.toggle();
				}
			}

			GraspItem item = (GraspItem) v;
			currentExpandItem = item;
			currentExpandItem.toggle();

			if (lastSwipeItem != null)
			{
				lastSwipeItem.showDelView(false);
			}
		}
	};

	/**
	 * Set as every item's swipeListener; it remembers the last swiped item and hides the delete
	 * view of the previous one.
	 */
	private OnClickListener mItemSwipeListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (lastSwipeItem != null && lastSwipeItem != v)
			{
				lastSwipeItem.showDelView(false);
			}

			GraspItem item = (GraspItem) v;
			lastSwipeItem = item;
		}
	};

	/**
	 * Shared by all rows. Items are recycled views, so each may later be rebound to a different
	 * word.
	 */
	GraspItem lastSwipeItem = null;
	GraspItem currentExpandItem = null;

	/**
	 * Groups are the mDataTitleList entries, and their children are the ReciteWord lists at the
	 * same index in GraspData.allWords, so both lists must stay the same size.
	 */
	public BaseExpandableListAdapter mWordsListAdapter = new BaseExpandableListAdapter()
	{
		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return GraspData.allWords.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return 0;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				final boolean isLastChild, View convertView, ViewGroup parent)
		{
			GraspItem view = (GraspItem) convertView;
			if (convertView == null)
			{
				view = new GraspItem(mToWords);
				view.clickListener = mItemClickListener;
				view.swipeListener = mItemSwipeListener;
			}
			// Rebuilt on every bind because it captures this row's positions. In LEARN it removes
			// the child from its group, except that a group's last child opens the progress dialog
			// instead. In other categories it resets the in-memory score to 0 and redraws.
			view.delListener = new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mSelected == WordsBookResParser.WORDS_ITEM_LEARN)
					{
						if (isLastChild)
						{
							mToWords.showDialog(Towords.PROGRESS_DIALOG_GRASP);
						}
						else
						{
							GraspData.allWords.get(groupPosition).remove(childPosition);
							mWordsListAdapter.notifyDataSetChanged();
						}
					}
					else
					{
						GraspData.allWords.get(groupPosition).get(childPosition).score = 0;
						mWordsListAdapter.notifyDataSetChanged();
					}
				}
			};
			final GraspItem.ViewHolder holder = (GraspItem.ViewHolder) view.getTag();
			// Recycled items may be left expanded or showing delete, so both are collapsed on
			// every bind.
			holder.expandLayout.setVisibility(View.GONE);
			holder.delView.setVisibility(View.GONE);

			final ReciteWord w = GraspData.allWords.get(groupPosition).get(childPosition);
			view.word = w;

			// The last child of each group except the final group gets the end-cell background as
			// a separator.
			if (childPosition >= getChildrenCount(groupPosition) - 1
					&& groupPosition != getGroupCount() - 1)
			{
				view.setBackgroundResource(R.drawable.gpw_cell_end);
			}
			else
			{
				view.setBackgroundResource(R.drawable.gpw_cell);
			}

			// The dot marks review words whose modifyTime is not today.
			if (mSelected == WordsBookResParser.WORDS_ITEM_REVIEW
					&& !DateUtil.isToday(new Date(w.modifyTime)))
			{
				holder.dotView.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.dotView.setVisibility(View.INVISIBLE);
			}

			if (w != null && w.body != null)
			{
				holder.wordBody.setText(w.body + "");
			}

			// On expand it requests the word's sound, pronounces it if sound is on, and marks a
			// review word as reviewed today, persisting this and hiding the dot. It then fills the
			// soundmark for the current accent and shows the whole body. On collapse it restores
			// the plain body.
			view.setOnToggleListener(new GraspItem.OnToggleListener()
			{
				@Override
				public void onToggle(boolean expand)
				{
					if (!expand)
					{
						holder.wordBody.setText(w.body + "");
					}
					else
					{
						downSingleSound(w);

						if (Sound.soundOpen)
						{
							Sound.Inst().pronounceFromZip(w.body, w.polyphone, false);
						}

						String body = w.getWholeBody();
						if (mSelected == WordsBookResParser.WORDS_ITEM_REVIEW &&
								!DateUtil.isToday(new Date(w.modifyTime)))
						{
							w.modifyTime = new Date().getTime();
							TowordsDB.Instance().updateReviewState(w);
							holder.dotView.setVisibility(View.INVISIBLE);
						}

						if (Sound.isUs())
						{
							// A soundmark that equals the text "null" is skipped, just as a real
							// null is.
							if (w != null && w.soundmark != null && !w.soundmark.equals("null"))
							{
								holder.soundMark.setText("[美]/" + w.soundmark + "/");
							}
						}
						else
						{
							if (w != null && w.soundmark2 != null &&
									!w.soundmark2.equals("null"))
							{
								holder.soundMark.setText("[英]/" + w.soundmark2 + "/");
							}
						}
						holder.wordBody.setText(body);
					}
				}

				// Wraps one word's body and polyphone in a single map inside a one-entry list, the
				// shape passed to DownSingleSoundTask.
				private void downSingleSound(ReciteWord w)
				{
					List<Map> lm = new ArrayList<Map>();
					Map m = new HashMap();
					m.put("body", w.body);
					m.put("polyphone", w.polyphone);
					lm.add(m);
					new DownSingleSoundTask().execute(lm);
				}
			});

			holder.sound.setTag(w);
			holder.favView.setTag(w);
			view.setFavState(w.favourite == 1);

			// 喜欢
			holder.favView.setImageResource(w.favourite == 1 ? R.drawable.gpw_favourited
					: R.drawable.gpw_unfavourited);
			holder.bodyZh.setText(w.bodyZh);
			holder.usage.setText(w.usageEn);
			holder.usageZh.setText(w.usageZh);
			// The count is capped for display: a score of 13 shows 10/10. A score of 10 or more
			// uses the blue/black colours; anything lower is grey.
			holder.graspTimes.setText((w.score > 10 ? 10 : w.score) + "/10");

			if (w.score >= 10)
			{
				holder.wordBody.setTextColor(getResources().getColor(R.color.grasp_new_blue));
				holder.bodyZh.setTextColor(getResources().getColor(R.color.grasp_new_blue));
				holder.soundMark.setTextColor(getResources().getColor(R.color.grasp_new_blue));
				holder.usage.setTextColor(getResources().getColor(R.color.grasp_black));
				holder.usageZh.setTextColor(getResources().getColor(R.color.grasp_black));
				holder.graspTimes.setTextColor(getResources().getColor(R.color.grasp_black));

			}
			else
			{
				holder.wordBody.setTextColor(getResources().getColor(R.color.grasp_grey));
				holder.bodyZh.setTextColor(getResources().getColor(R.color.grasp_grey));
				holder.soundMark.setTextColor(getResources().getColor(R.color.grasp_grey));
				holder.usage.setTextColor(getResources().getColor(R.color.grasp_grey));
				holder.usageZh.setTextColor(getResources().getColor(R.color.grasp_grey));
				holder.graspTimes.setTextColor(getResources().getColor(R.color.grasp_grey));
			}
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return GraspData.allWords.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return null;
		}

		@Override
		public int getGroupCount()
		{
			return GraspData.mDataTitleList.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent)
		{
			GroupViewHolder viewHolder = null;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(mToWords)
						.inflate(R.layout.grasp_item_header, null);
				viewHolder = new GroupViewHolder();
				viewHolder.leftText = (TextView) convertView
						.findViewById(R.id.grasp_header_lefttext);
				viewHolder.rightText = (TextView) convertView
						.findViewById(R.id.grasp_header_righttext);
				convertView.setClickable(false);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (GroupViewHolder) convertView.getTag();
			}
			// Each header re-expands its own group when drawn, and headers are not clickable, so
			// groups stay open.
			String date = GraspData.mDataTitleList.get(groupPosition);
			viewHolder.leftText.setText(date);
			// The right label shows the group's child count.
			viewHolder.rightText.setText("共" + getChildrenCount(groupPosition) + "词");
			((ExpandableListView) parent).expandGroup(groupPosition);
			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			// Children are not selectable; taps reach GraspItem's own click and swipe listeners.
			return false;
		}
	};
}
