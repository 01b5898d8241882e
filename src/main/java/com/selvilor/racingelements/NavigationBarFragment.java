/*
 * A navigation bar showing a title and a drawer button. The title must be set with setTitle before
 * the view is created, since onCreateView copies it once; title taps go to an optional
 * OnTitleTapListener, and the drawer button asks the hosting WeatherActivity to open its drawer.
 */
package com.selvilor.racingelements;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class NavigationBarFragment extends Fragment implements View.OnClickListener {

	private String title;
	
	private String TAG = "NavigationBarFragmentTag";
	private String KEY_CONTENT = "NavigationBarFragmentContent";

    private String mContent = "blah";
    
    public interface OnTitleTapListener {
    	void onTap();
    }
    
    OnTitleTapListener listener = null;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.navigation_bar, container, false);
		
        TextView txtTitle = (TextView) view.findViewById(R.id.nav_bar_title);
        // The title is read only here, so calling setTitle after the view exists does not change
        // the text.
        txtTitle.setText(title);
        
        txtTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// A tap with no listener registered is ignored.
				if (listener != null)
					listener.onTap();
			}
        });
        
        ImageButton button = (ImageButton) view.findViewById(R.id.nav_bar_drawer_button);
        // The fragment handles this button in its own onClick, which casts the host to
        // WeatherActivity, so any other host throws ClassCastException.
        button.setOnClickListener(this);
		
		return view;
	}
	
    public void setTitle(String value) {
        title = value;
    }

	@Override
	public void onClick(View v) {
		((WeatherActivity)getActivity()).OpenDrawerNavigation();
	}
	
    public void setOnTitleTapListener(OnTitleTapListener l) {
    	listener  = l;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Logs whether the bundle is null and how many entries it holds before saving.
        Log.d(TAG, "" + (outState == null) + " " + (outState.size()));
        super.onSaveInstanceState(outState);
        // mContent is never changed in this class, so the same value is always saved.
        outState.putString(KEY_CONTENT, mContent);
    }
	

}
