/*
 * Flattens several named sections into one list: each section contributes a header row followed by
 * the rows of its own Adapter. Every positional method walks the sections in insertion order and
 * subtracts each section's size (its count plus one for the header) until the position falls
 * inside one. Header rows are rendered by the headers ArrayAdapter at the section's index and
 * reported as view type 0. Item rows are rendered by the section's adapter and then restyled as
 * book entries.
 */
package com.brabevel.setting;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.book.Book;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 选择书的弹窗的Adapter
 * 
 */
public class SeparatedListAdapter extends BaseAdapter {
	/**
	 * LinkedHashMap keeps sections in the order they were added, and that order must match the
	 * order of headers. Adding the same name twice adds a second header but replaces the map
	 * entry, so the two no longer line up.
	 */
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	public final ArrayAdapter<String> headers;
	public final static int TYPE_SECTION_HEADER = 0;

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.book_show_list_header);
	}

	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.put(section, adapter);
	}

	@Override
	public Object getItem(int position) {
		// Example: section A has 2 items and section B has 3. Position 4 skips A (size 3) and
		// becomes 1 in B, which maps to B's item 0. Position 0 within a section returns the
		// section name, and positions past the end return null.
		for (Object section : sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) return section;
			if (position < size) return adapter.getItem(position - 1);

			// otherwise jump into next section
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for (Adapter adapter : this.sections.values())
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for (Adapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Item types are offset past 0 and past the types of earlier sections, so with two
		// single-type sections A's items are type 1 and B's are type 2. Positions past the end
		// give -1.
		int type = 1;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) return TYPE_SECTION_HEADER;
			if (position < size) return type + adapter.getItemViewType(position - 1);

			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) return headers.getView(sectionnum, convertView, parent);
			if (position < size) {
				// Item views must contain every id looked up below, and the book id text must
				// parse as an integer or parseInt throws.
				View view = adapter.getView(position - 1, convertView, parent);
				TextView validDateTextView = (TextView) view
						.findViewById(R.id.tv_book_valid_date);
				TextView bookNameView = (TextView) view.findViewById(R.id.list_complex_title);
				TextView bookCaptionView = (TextView) view.findViewById(R.id.list_complex_caption);
				TextView diamondSumTextView = (TextView) view.findViewById(R.id.tv_diamond_sum);
				TextView bookIdView = (TextView) view.findViewById(R.id.book_item_id);
				TextView oriSumView = (TextView) view.findViewById(R.id.tv_diamond_org_sum);
				ImageView bookSelectedView = (ImageView) view.findViewById(R.id.book_selected);

				/*
				 * 原价划掉效果设置
				 */
				Paint paint = oriSumView.getPaint();
				paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				paint.setAntiAlias(true);

				// Text colour depends on what the section adapter already put into the views: an
				// empty price gives black, otherwise grey.
				if (TextUtils.isEmpty(diamondSumTextView.getText())) {
					// 免费单词书
					bookNameView.setTextColor(view.getResources().getColor(R.color.grasp_black));
					bookCaptionView.setTextColor(view.getResources()
							.getColor(R.color.grasp_black));
				} else { // 付费单词书的设置
					bookNameView.setTextColor(view.getResources().getColor(R.color.grasp_grey));
					bookCaptionView.setTextColor(view.getResources().getColor(R.color.grasp_grey));
				}

				if (TextUtils.isEmpty(validDateTextView.getText())) {
					// 未购买
					validDateTextView.setVisibility(View.GONE);
				} else {
					// 已购买的书、永久免费书
					validDateTextView.setVisibility(View.VISIBLE);
				}

				// This runs after the price check, so the current book, Book.id, always gets the
				// highlight colour whatever its price.
				if (Integer.parseInt(bookIdView.getText().toString()) == Book.id) { // 当前选中的书设置
					bookNameView.setTextColor(view.getResources().getColor(
							R.color.navigative_color));
					bookCaptionView.setTextColor(view.getResources().getColor(
							R.color.navigative_color));
				}
				return view;
			}

			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The flat position is used as the id, so an item's id changes when sections before it
		// change.
		return position;
	}

}
