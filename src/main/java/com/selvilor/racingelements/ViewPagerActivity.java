package com.selvilor.racingelements;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvilor.racingelements.adapter.WeatherPagerAdapter;

/**
 * Despite the name this is a Fragment hosting the weather ViewPager and the first-run intro
 * overlay.
 */
public class ViewPagerActivity extends Fragment {
	
    /**
     * This is the current page number the viewpager is on.  It defaults to 0, but when 
     * orientation changes it is preserved here.
     */
    private int mSelectedPageIndex;
    
    WeatherPagerAdapter dataAdapter;
    ViewPager viewPager;
    RelativeLayout intro;
    private Handler mHandler = new Handler();
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState != null) {
        	// Read under the same "pageNumber" key that onSaveInstanceState writes.
        	mSelectedPageIndex = savedInstanceState.getInt("pageNumber",  0);
		}
    }

    public void onStart() {
        super.onStart();

        if (viewPager == null) {
	        // Only builds here when onDestroy has cleared the pager or it was never built.
	        displayListView();
        }
    	
    }
    
    public void onResume(){
        super.onResume();     
        
        // Rebuilds the pager with a fresh adapter on every resume, at the page it last showed.
        if (viewPager != null) setSelectedPageIndex(viewPager.getCurrentItem());
        displayListView();        
    }
    
    public void onDestroy() {
	    super.onDestroy();
	
	    // Cleared so the next onStart rebuilds the pager.
	    viewPager = null;
	    dataAdapter = null;        
	}    
    
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist.  The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed.  Note this is not needed -- we could
            // just run the code below, where we would create and return
            // the view hierarchy; it would just never be used.
            return null;
        }

        View view = inflater.inflate(R.layout.view_pager, container, false);
        
        return view;    
    }
    
    /**
     * Requires the view from onCreateView, since getView() is dereferenced without a check.
     */
    public void displayListView() {
		//get viewpager and set up adapter on it
        viewPager = (ViewPager) getView().findViewById(R.id.weather_pager);
        viewPager.setPageMargin(2);
        
        dataAdapter = new WeatherPagerAdapter(
                getActivity(), getChildFragmentManager());  
        viewPager.setAdapter(dataAdapter);  
                
        //Move the ViewPager to selected index 
        viewPager.setCurrentItem(mSelectedPageIndex, false);
        
        //Check if intro dialog has been closed and either create it, or remove the animation
		SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences(BaseApplication.PREFS_NAME, 0);
		boolean seenIntro = settings.getBoolean("seenIntro", false);
		intro = (RelativeLayout) getView().findViewById(R.id.intro_wrapper);
        if (seenIntro) {
        	intro.setVisibility(View.GONE);
        	
        	//We don't want the rating to appear over the intro, so it is better to show it here
        	if (BaseApplication.getInstance().getShowReviewPrompt() && getActivity() != null) {
        		// Cleared before posting, so a second displayListView in the same run does not
        		// queue another prompt.
        		BaseApplication.getInstance().setShowReviewPrompt(false);
        		
        		//Wait a few seconds before showing the dialog
        		mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    	// The fragment may have detached during the 4-second delay.
                    	if (getActivity() != null) {
                    		new AlertDialog.Builder(getActivity())
                    		.setTitle(R.string.review_app_prompt_header)
                    		.setMessage(R.string.review_app_prompt_message)
                    		.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            		
            		            public void onClick(DialogInterface dialog, int id) {
            			            // User clicked OK button
                            		if (getActivity() != null) {
            			             
            		
            			            	WeatherActivity wa = (WeatherActivity) getActivity();
            			            	if (wa != null) {
            			            		// Opens the rating drawer entry by its displayed
            			            		// title, so it relies on that string matching the
            			            		// menu.
            			            		wa.selectMenuItemByTitle(getResources().getString(R.string.drawer_item_rate));
            			            	}
            			            	
            			            	BaseApplication.getInstance().setHasReviewedApp(true);
            			            }
            		            }
            		        })
            		        .setNegativeButton(R.string.review_app_prompt_button_no, new DialogInterface.OnClickListener() {
            		
            		            public void onClick(DialogInterface dialog, int id) {
            		            	BaseApplication.getInstance().setHasReviewedApp(true);
            		            }
            		        })
            		        .setNeutralButton(R.string.review_app_prompt_button_later, new DialogInterface.OnClickListener() {
            		
            		            // "Later" records nothing; the prompt flag was already cleared
            		            // above.
            		            public void onClick(DialogInterface dialog, int id) {
            		            }
            		        })
                    		.show();
                    	}
                    }
                }, 4000);
        	}
        } else {
			// Hidden until the fade starts, but still laid out over the pager.
			intro.setAlpha(0);
			
			final LinearLayout okButton = (LinearLayout) getView().findViewById(R.id.intro_ok_button);

			intro.setOnTouchListener(new View.OnTouchListener() {
				
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			        // Consumes every touch so the pager beneath cannot be swiped while the intro
			        // is present, even before it fades in.
			        return true;
			    }
			});
			
			//Use a nice fade in animation to announce the intro - after a few seconds
		    AlphaAnimation animation = new AlphaAnimation(0, 1);
		    animation.setDuration(1000);
		    // Fades in over 1 second after a 5-second delay.
		    animation.setStartOffset(5000);
		    intro.startAnimation(animation);
		    animation.setAnimationListener(new Animation.AnimationListener() {
		        public void onAnimationEnd(Animation a) {
		        	intro.setAlpha(1);
		    		// The OK button only gets its listener after the fade ends, so the intro
		    		// cannot be dismissed earlier.
		    		okButton.setOnClickListener(new View.OnClickListener() {
		    	            public void onClick(View arg0) {
		    	            	intro.setVisibility(View.GONE);
		    	            	
		    	            	SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences(BaseApplication.PREFS_NAME, 0);
		    	            	SharedPreferences.Editor editor = settings.edit();
		    	            	editor.putBoolean("seenIntro", true);
		    	            	// Written synchronously, so the intro does not return even if the
		    	            	// app is killed right after.
		    	            	editor.commit();
		                      }
		                  });
		        }
		
		        public void onAnimationRepeat(Animation a) {}
		
		        public void onAnimationStart(Animation a) {
		        	// View alpha multiplies the animation's alpha, so it must be 1 for the fade to
		        	// be visible.
		        	intro.setAlpha(1);
		        }
		    });
        }
    }
        
    /**
     * @return the page the pager shows or opens at.
     */
    public int getSelectedPageIndex() {
        return mSelectedPageIndex;
    }

    /**
     * @param selectedPageIndex the page to show or open at
     */
    public void setSelectedPageIndex(int selectedPageIndex) {
        mSelectedPageIndex = selectedPageIndex;
    }
    
    /**
     * 
     * @param pageNumber
     * 		The page to move the ViewPagerActivity to 
     */
    public void moveToPage(int pageNumber){
        this.setSelectedPageIndex(pageNumber);
        
        // Requires a built pager: after displayListView and before onDestroy.
        viewPager.setCurrentItem(pageNumber);

    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);      
                
        outState.putInt(BaseApplication.ROOT_FRAGMENT_POSITION, BaseApplication.ROOT_FRAGMENT_VIEW_PAGER);
        if (viewPager != null) {
            setSelectedPageIndex(viewPager.getCurrentItem());
            // Saved under the key onCreate reads back; skipped when the pager was never built.
            outState.putInt("pageNumber", viewPager.getCurrentItem());
        }
    }
    
}
