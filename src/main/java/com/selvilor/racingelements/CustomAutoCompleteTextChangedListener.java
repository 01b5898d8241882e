package com.selvilor.racingelements;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

/**
 * Searches the cities for each change of LocationAddActivity's field and gives the field a new
 * adapter, whose lines are in the same order as the activity's rawData.
 */
public class CustomAutoCompleteTextChangedListener implements TextWatcher {

	Context context;

	public CustomAutoCompleteTextChangedListener(Context context) {
		this.context = context;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Runs before the field's own watcher in afterTextChanged, so the drop-down it shows already
	 * holds the new lines.
	 */
	@Override
	public void onTextChanged(CharSequence userInput, int start, int before, int count) {
		LocationAddActivity activity = (LocationAddActivity) context;
		activity.rawData = activity.getRawItemsFromDb(userInput.toString());
		activity.items = activity.getItemsFromDb(activity.rawData);
		activity.autoCompleteAdapter = new ArrayAdapter<String>(activity, R.layout.activity_location_add_item, activity.items);
		activity.locationResults.setAdapter(activity.autoCompleteAdapter);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
