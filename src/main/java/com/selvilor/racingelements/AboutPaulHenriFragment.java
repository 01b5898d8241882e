/*
 * Shows a portrait-only about screen with three image buttons, each opening an outside web link
 * through an ACTION_VIEW intent, and a navigation bar whose title tap scrolls the content back to
 * the top. onCreateView wires the buttons to this fragment's onClick and keeps the ScrollView for
 * the title listener. onViewCreated adds the nav bar only on first creation, and
 * onSaveInstanceState records this screen's root-fragment constant.
 */
package com.selvilor.racingelements;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;

public class AboutPaulHenriFragment extends Fragment implements View.OnClickListener {
    /**
     * Null until onCreateView runs; the title listener checks it before scrolling.
     */
    ScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets orientation, has no effect other than UI
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        View rootView = inflater.inflate(R.layout.about_paul_henri, container, false);

        ImageButton websiteButton = (ImageButton) rootView.findViewById(R.id.website_button);
        // Each button routes to onClick below, which picks the link by comparing view ids.
        websiteButton.setOnClickListener(this);
        ImageButton facebookButton = (ImageButton) rootView.findViewById(R.id.facebook_button);
        facebookButton.setOnClickListener(this);
        ImageButton twitterButton = (ImageButton) rootView.findViewById(R.id.twitter_button);
        twitterButton.setOnClickListener(this);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On recreation the fragment manager brings back the nav bar fragment it held, so one is
        // built here only the first time.
        if (savedInstanceState == null) {
            NavigationBarFragment navBarFragment = new NavigationBarFragment();
            navBarFragment.setTitle(getResources().getString(R.string.about_paul_henri_nav_bar_text));
            navBarFragment.setOnTitleTapListener(new NavigationBarFragment.OnTitleTapListener() {
                @Override
                public void onTap() {
                    if (scrollView != null) scrollView.smoothScrollTo(0, 0);
                }
            });
            getFragmentManager().beginTransaction().replace(R.id.about_paul_henri_nav_bar, navBarFragment).commit();
        }
    }

    @Override
    public void onClick(View view) {
        // Only these three ids open a link; a click from any other view does nothing.
        if (view.getId() == R.id.website_button) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.photographer-site.example")));
        } else if (view.getId() == R.id.facebook_button) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/000000000/")));
        } else if (view.getId() == R.id.twitter_button) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExamplePhotographer")));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Value 2 marks the saved state as this about screen's root fragment.
        outState.putInt(BaseApplication.ROOT_FRAGMENT_POSITION, BaseApplication.ROOT_FRAGMENT_ABOUT_PAUL_HENRI);
    }
}
