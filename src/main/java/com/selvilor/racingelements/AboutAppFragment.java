/*
 * Shows the about-the-app screen in portrait, with four image buttons that each open an outside
 * link through an ACTION_VIEW intent, and a navigation bar whose title tap scrolls the content
 * back to the top. onCreateView inflates the layout, points every button at this fragment's
 * onClick and keeps the ScrollView that the nav bar's title listener later reads.
 * onSaveInstanceState marks the saved state with this screen's root-fragment constant from
 * BaseApplication.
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

public class AboutAppFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onCreateView and read by the nav bar title listener; it stays null until the view is
     * inflated, or if the layout has no view with that id.
     */
    ScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets orientation, has no effect other than UI
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing container still lets the layout's root parameters resolve.
        View rootView = inflater.inflate(R.layout.about_app, container, false);

        ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.website_button);
        // All four buttons share this fragment as their listener, and onClick tells them apart by
        // view id.
        imageButton.setOnClickListener(this);
        ImageButton linkedinButton = (ImageButton) rootView.findViewById(R.id.linkedin_button);
        linkedinButton.setOnClickListener(this);
        ImageButton twitterButton = (ImageButton) rootView.findViewById(R.id.twitter_button);
        twitterButton.setOnClickListener(this);
        ImageButton emailButton = (ImageButton) rootView.findViewById(R.id.email_button);
        emailButton.setOnClickListener(this);

        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A non-null bundle means the fragment is being recreated, and the fragment manager then
        // restores the nav bar fragment it already holds, so a new one is built and added only on
        // first creation.
        if (savedInstanceState == null) {
            NavigationBarFragment navBarFragment = new NavigationBarFragment();
            navBarFragment.setTitle(getResources().getString(R.string.about_app_nav_bar_text));
            navBarFragment.setOnTitleTapListener(new NavigationBarFragment.OnTitleTapListener() {
                @Override
                public void onTap() {
                    // Scrolls to x 0, y 0, the very top, with an animation rather than a jump.
                    if (scrollView != null) scrollView.smoothScrollTo(0, 0);
                }
            });
            // replace removes whatever fragment sits in the nav bar container before adding this
            // one; commit is queued and runs later on the main thread, not at once.
            getFragmentManager().beginTransaction().replace(R.id.about_app_nav_bar, navBarFragment).commit();
        }
    }

    @Override
    public void onClick(View view) {
        // Ids not matched by any branch fall through and do nothing.
        if (view.getId() == R.id.website_button) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer-site.example")));
        } else if (view.getId() == R.id.linkedin_button) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.linkedin.com/in/example-developer")));
        } else if (view.getId() == R.id.twitter_button) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.twitter.com/ExampleDeveloper")));
        } else if (view.getId() == R.id.email_button) {
            // A mailto URI with ACTION_VIEW hands the address to whichever app handles mail links.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:developer@mail.example")));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Value 1 tags the saved state as the about-app root screen under the shared
        // ROOT_FRAGMENT_POSITION key.
        outState.putInt(BaseApplication.ROOT_FRAGMENT_POSITION, BaseApplication.ROOT_FRAGMENT_ABOUT_APP);
    }
}
