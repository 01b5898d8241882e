package com.ericharlow.dragndrop;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.gartator.racingelements.database.SavedLocation;
import com.gartator.racingelements.database.SavedLocationDataSource;
import com.selvilor.racingelements.BaseApplication;
import com.selvilor.racingelements.LocationAddActivity;
import com.selvilor.racingelements.R;
import com.selvilor.racingelements.WeatherActivity;

/**
 * Edit-locations screen: the saved cities in ordinal order, reordered by dragging a row's handle,
 * deleted with the row's delete button.
 */
public class DragNDropListActivity extends ListActivity {

	private SavedLocationDataSource db;
	private ArrayAdapter<SavedLocation> adapter;
	// Position of the row whose handle the finger went down on, or -1 when no drag is going on.
	private int dragFrom = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dragndroplistview);

		db = new SavedLocationDataSource();
		adapter = new ArrayAdapter<SavedLocation>(this, R.layout.dragitem, db.listSortedCities()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.dragitem, parent, false);
				final SavedLocation location = getItem(position);
				((TextView) row.findViewById(R.id.TextView01)).setText(location.getName());
				row.findViewById(R.id.ImageView01).setOnTouchListener(handleTouch);
				row.findViewById(R.id.DragNDropItem_Delete_Button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						db.delete(location);
						adapter.remove(location);
					}
				});
				return row;
			}
		};
		setListAdapter(adapter);
		getListView().setOnTouchListener(listTouch);
	}

	/**
	 * The handle only marks its row and lets the touch go on to the list, which then takes the
	 * whole gesture.
	 */
	private final View.OnTouchListener handleTouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				dragFrom = getListView().getPositionForView(v);
			}
			return false;
		}
	};

	/**
	 * While a drag is going on the list does not scroll; on the drop the row moves to the row under
	 * the finger. A drop outside every row leaves the order as it was.
	 */
	private final View.OnTouchListener listTouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (dragFrom < 0) return false;
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP) {
				int to = getListView().pointToPosition((int) event.getX(), (int) event.getY());
				if (to != AdapterView.INVALID_POSITION) moveLocation(dragFrom, to);
			}
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) dragFrom = -1;
			return true;
		}
	};

	/**
	 * Puts the row at from in the place of the row at to, then writes each row's position back as
	 * its ordinal, so the ordinals become 0, 1, 2... in the shown order.
	 */
	private void moveLocation(int from, int to) {
		SavedLocation moved = adapter.getItem(from);
		adapter.remove(moved);
		adapter.insert(moved, to);
		for (int i = 0; i < adapter.getCount(); i++) {
			SavedLocation location = adapter.getItem(i);
			location.setOrdinal(i);
			db.updateOrdinalForSavedLocation((int) location.getId(), i);
		}
	}

	public void onAdd(View v) {
		startActivity(new Intent(this, LocationAddActivity.class));
	}

	public void onDone(View v) {
		showWeather();
	}

	@Override
	public void onBackPressed() {
		showWeather();
	}

	/**
	 * Clears the cached list and restarts WeatherActivity in a new task, so the drawer and pager
	 * are built from the edited list.
	 */
	private void showWeather() {
		BaseApplication.getInstance().setSavedLocations(null);
		Intent target = new Intent(this, WeatherActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(target);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
