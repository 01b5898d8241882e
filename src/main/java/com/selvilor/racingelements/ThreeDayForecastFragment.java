/*
 * Declares an empty support-library Fragment that adds nothing to its base class.
 */
package com.selvilor.racingelements;

import android.support.v4.app.Fragment;

public class ThreeDayForecastFragment extends Fragment{
}
