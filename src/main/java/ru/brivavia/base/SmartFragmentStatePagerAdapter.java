package ru.brivavia.base;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * State pager adapter that records, by position, the page fragments currently instantiated.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    // Store the current registered fragments
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    // on receiving page create, store the page by position in a SparseArray
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    // when a page is destroyed, remove it from the list
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Off-screen pages are destroyed here, so their entries are dropped.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // get the registered fragment for a position
    public Fragment getRegisteredFragment(int position) {
        // Returns null for positions not currently instantiated, including pages that are far from
        // the current one.
        return registeredFragments.get(position);
    }

}
