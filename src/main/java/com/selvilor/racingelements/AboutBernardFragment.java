/*
 * Shows a static, portrait-only about screen with a scrollable body and a navigation bar whose
 * title tap scrolls the body back to the top. onCreateView keeps the ScrollView for that title
 * listener, onViewCreated adds the nav bar only on first creation, and onSaveInstanceState tags
 * the saved state with this screen's root-fragment constant.
 */
package com.selvilor.racingelements;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * TargetApi only tells lint to treat this class as built for API 17; it adds no check at run time.
 */
@TargetApi(17)
public class AboutBernardFragment extends Fragment {
    ScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets orientation, has no effect other than UI
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        View rootView = inflater.inflate(R.layout.about_bernard, container, false);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Skipped on recreation, when the fragment manager restores the nav bar fragment it added
        // earlier.
        if (savedInstanceState == null) {
            // Add nav bar
            NavigationBarFragment navBarFragment = new NavigationBarFragment();
            navBarFragment.setTitle(getResources().getString(R.string.about_bernard_nav_bar_text));
            navBarFragment.setOnTitleTapListener(new NavigationBarFragment.OnTitleTapListener() {
                @Override
                public void onTap() {
                    if (scrollView != null) scrollView.smoothScrollTo(0, 0);
                }
            });
            getFragmentManager().beginTransaction().replace(R.id.about_bernard_nav_bar, navBarFragment).commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Value 3 identifies this screen among the BaseApplication root-fragment constants.
        outState.putInt(BaseApplication.ROOT_FRAGMENT_POSITION, BaseApplication.ROOT_FRAGMENT_ABOUT_BERNARD);
    }
}
