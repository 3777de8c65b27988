package ru.brivavia.base;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager adapter that records, by position, the page fragments currently instantiated.
 */
public abstract class SmartFragmentPagerAdapter extends FragmentPagerAdapter {
    // Store the current registered fragments
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public SmartFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    // on receiving page create, store the page by position in a SparseArray
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns an already attached fragment when one exists, so the recorded
        // fragment is the one on screen.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    // when a page is destroyed, remove it from the list
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // get the registered fragment for a position
    public Fragment getRegisteredFragment(int position) {
        // Returns null for positions with no live page.
        return registeredFragments.get(position);
    }

}
