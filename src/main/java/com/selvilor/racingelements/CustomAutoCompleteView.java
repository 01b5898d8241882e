package com.selvilor.racingelements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Search field whose lines come from the database alone: CustomAutoCompleteTextChangedListener
 * sets an adapter holding just the matches, so no filtering of its own runs on them.
 */
public class CustomAutoCompleteView extends AutoCompleteTextView {

	public CustomAutoCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the lines the listener has already set instead of filtering them again, which would
	 * drop matches such as "newy" for "New York". With no lines there is nothing to show.
	 */
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		if (getAdapter().getCount() > 0) {
			showDropDown();
		} else {
			dismissDropDown();
		}
	}

	/**
	 * Keeps the typed text when a line is picked. Writing the line into the field would start a
	 * new search and replace rawData before the click handler reads it by position.
	 */
	@Override
	protected void replaceText(CharSequence text) {
	}
}
