package eu.braralix.simplytaxi.x_base;

import android.support.v4.app.Fragment;

/**
 * A pager page that gives its own title, from its arguments alone.
 */
public abstract class BaseFragment extends Fragment {

    public abstract CharSequence getTitle();
}
