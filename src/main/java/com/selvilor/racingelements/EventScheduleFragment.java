/*
 * Shows a single-choice list of event locations, built from EventLocation.listAll() through
 * EventScheduleListAdapter, and keeps it scrolled to the adapter's next-event index. onCreateView
 * inflates the layout and creates the weather client, and onActivityCreated, which runs after it,
 * builds the adapter and wires the list. Tapping the title smooth-scrolls to the next event, and
 * hiding the fragment jumps the list back there. Row taps toggle a selected index held in the
 * adapter.
 */
package com.selvilor.racingelements;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selvilor.racingelements.adapter.EventScheduleListAdapter;
import com.selvilor.racingelements.model.EventLocation;

import java.text.ParseException;

public class EventScheduleFragment extends Fragment  {

	ListView listView;
    private EventScheduleListAdapter dataAdapter;
    private OwmClientWrapper mOwmClient;
	
	public static EventScheduleFragment newInstance() {
		return new EventScheduleFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		displayListView();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// listView and dataAdapter stay null until displayListView has run, and also if it threw,
		// so this guard keeps an early visibility change from failing.
		if (!isVisibleToUser && listView != null && dataAdapter !=null)
		{
			listView.setSelection(dataAdapter.getNextEventIndex());
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ImageButton drawerButton = (ImageButton) view.findViewById(R.id.nav_bar_drawer_button);
        drawerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((WeatherActivity)getActivity()).OpenDrawerNavigation();
			}
        	
        });
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        
        // With no parent container there is nowhere to attach a view, so none is inflated.
        if (container == null) 
        {
            return null;
        }
        
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // Created here so it exists when displayListView hands it to the adapter, since
        // onActivityCreated runs after onCreateView.
        mOwmClient = new OwmClientWrapper();
        
		View v = inflater.inflate(R.layout.event_schedule, container, false);
		
        TextView txtTitle = (TextView) v.findViewById(R.id.nav_bar_title);
        txtTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (listView!=null && dataAdapter!=null ) listView.smoothScrollToPosition(dataAdapter.getNextEventIndex());				
			}
        });

		return v;
	}
	
	private void displayListView() {

        try {
    		// If listAll throws ParseException, both dataAdapter and listView stay null and the
    		// list gets no adapter.
    		dataAdapter = new EventScheduleListAdapter(getActivity(), EventLocation.listAll(), mOwmClient);
    		listView = (ListView) getView().findViewById(R.id.event_schedule_list);
    		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);	
    		
    		// tapping the selected row again clears the selection
    		AdapterView.OnItemClickListener rowClickedHandler = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                	// Toggle example: with row 2 selected, tapping row 2 sets -1 (nothing
                	// selected), while tapping row 5 selects 5; notifyDataSetChanged then redraws
                	// the rows with the new selection.
                	if (dataAdapter.getSelectedIndex()!=position)
                		dataAdapter.setSelectedIndex(position);
            		else
            			dataAdapter.setSelectedIndex(-1);
                	dataAdapter.notifyDataSetChanged();
                } 
            };
    		
    		listView.setOnItemClickListener(rowClickedHandler);
    		
    		listView.setAdapter(dataAdapter);
    		// Index 0 is already the top of a fresh list, so only a positive index needs to move
    		// it.
    		if (dataAdapter.getNextEventIndex()>0)
    			listView.setSelection(dataAdapter.getNextEventIndex());
    		
        } catch (ParseException e) {
			e.printStackTrace();
		}
         
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a constant 0 is stored; neither the scroll position nor the selected row is saved.
        outState.putInt("event_schedule_fragment", 0);
    }
}
