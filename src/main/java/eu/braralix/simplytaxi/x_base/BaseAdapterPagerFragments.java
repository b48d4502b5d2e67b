/*
 * Pager adapter with two modes chosen by the constructor. In the first, it pages through a fixed
 * array of fragments. In the second, it creates a new fragment of the given class for each
 * position and passes that data item in its arguments under dataKey. In each mode getCount uses
 * the list that mode filled, and the other list stays null.
 */
package eu.braralix.simplytaxi.x_base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class BaseAdapterPagerFragments extends FragmentStatePagerAdapter {

    private Class<? extends Fragment> fragmentType;

    private String dataKey;

    private ArrayList<? extends Serializable> fragmentsDataSet;

    private ArrayList<Fragment> givenFragments;


    public BaseAdapterPagerFragments(FragmentManager fragmentManager, Fragment[] givenFragments) {
        super(fragmentManager);

        this.givenFragments = new ArrayList<>();

        for (int i = 0, len = givenFragments.length; i < len; ++i) {
            this.givenFragments.add(givenFragments[i]);
        }
    }

    public BaseAdapterPagerFragments(FragmentManager fragmentManager, Class<? extends Fragment> cls,
                                     ArrayList<? extends BaseSerializable> fragmentsDataSet) {

        // The key is read from the first item, so an empty data list throws here.
        this(fragmentManager, cls, fragmentsDataSet, fragmentsDataSet.get(0).getKey());
    }

    public BaseAdapterPagerFragments(FragmentManager fragmentManager, Class<? extends Fragment> cls,
                                     ArrayList<? extends Serializable> fragmentsDataSet, String dataKey) {
        super(fragmentManager);

        this.fragmentType = cls;
        this.dataKey = dataKey;
        this.fragmentsDataSet = fragmentsDataSet;
    }

    @Override
    public Fragment getItem(int position) {

        if (givenFragments != null) {
            return givenFragments.get(position);
        }

        try {
            // The class needs a public no-argument constructor; if creation fails, null is
            // returned in place of a page.
            final Fragment fragment = fragmentType.newInstance();
            final Bundle args = new Bundle();
            args.putSerializable(dataKey, fragmentsDataSet.get(position));
            fragment.setArguments(args);

            return fragment;

        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // In data mode, each call to getItem builds a new fragment, so this creates up to two
        // instances only to read the title.
        if (getItem(position) instanceof BaseFragment) {
            return ((BaseFragment) getItem(position)).getTitle();
        } else {
            return super.getPageTitle(position);
        }
    }

    @Override
    public int getCount() {
        return (givenFragments == null ? fragmentsDataSet : givenFragments).size();
    }
}
