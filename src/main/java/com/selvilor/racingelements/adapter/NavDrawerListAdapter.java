/*
 * Builds the navigation drawer rows from a list of NavDrawerItem. The last position is always
 * drawn as the temperature-scale row, which shows Celsius and Fahrenheit labels and emphasizes the
 * scale BaseApplication reports as active. Every other position uses a location layout or a basic
 * layout chosen by isLocation, each with an icon and a title. A new view is inflated on every
 * call.
 */
package com.selvilor.racingelements.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvilor.racingelements.BaseApplication;
import com.selvilor.racingelements.R;
import com.selvilor.racingelements.model.NavDrawerItem;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {
    
    private Context context;
    /**
     * The last element only reserves the temperature-scale slot; its title and icon are never
     * read.
     */
    private ArrayList<NavDrawerItem> navDrawerItems;
    
    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems){
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {       
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflating with a null parent triggers a lint warning, which this annotation silences.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        
        View view;
        // Works only if the scale row is the last item in the list. With an empty list getCount is
        // 0, so getView is never called.
        if (position == navDrawerItems.size() - 1) { // temp scale
        	BaseApplication application = BaseApplication.getInstance();

        	view = mInflater.inflate(R.layout.drawer_list_item_temp_scale, null);
        	
        	TextView celsiustv = (TextView)view.findViewById(R.id.temp_scale_celsius);
        	TextView fahrenheittv = (TextView)view.findViewById(R.id.temp_scale_fahrenheit);
        	// The scale in use gets Bold and the other gets Thin. Both faces are loaded from
        	// assets on every call.
        	Typeface thinTypeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Roboto-Thin.ttf");
        	Typeface boldTypeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Roboto-Bold.ttf");
        	// Both labels read the same setting, so exactly one of them is bold. For example, when
        	// Celsius is in use, Celsius is bold and Fahrenheit thin.
        	celsiustv.setTypeface(application.getUsesCelsius() ? boldTypeface : thinTypeface);
        	fahrenheittv.setTypeface(application.getUsesCelsius() ? thinTypeface : boldTypeface);
              
        } else {
	        if (navDrawerItems.get(position).isLocation()) {
	            // Location rows always set their icon with no hasIcon check, so every location
	            // item needs a valid icon resource.
	            view = mInflater.inflate(R.layout.drawer_list_item_current_location, null);
	            ImageView imgIcon = (ImageView) view.findViewById(R.id.icon);
	            imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
	        } else {
	        	view = mInflater.inflate(R.layout.drawer_list_item_basic, null);
	            ImageView imgIcon = (ImageView) view.findViewById(R.id.icon);
	        	if (navDrawerItems.get(position).hasIcon()) {
		            imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
	        	} else {
	        		// GONE removes the icon from the layout entirely instead of leaving an empty
	        		// gap where it would be.
	        		imgIcon.setVisibility(View.GONE);
	        	}
	        }
	        // Both non-scale layouts must contain R.id.title, since the title lookup is shared by
	        // both branches.
	        TextView txtTitle = (TextView) view.findViewById(R.id.title);
	        txtTitle.setText(navDrawerItems.get(position).getTitle());
        }

        return view;
    }

}
