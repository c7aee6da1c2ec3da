/*
 * Builds one PhotoViewFragment per title, in title order, when the adapter is constructed, so page
 * i shows the fragment made from titles.get(i).
 */
package app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dravorio.dravorio.view.fragments.PhotoViewFragment;

import java.util.ArrayList;
import java.util.List;
import android.support.v4.app.FragmentPagerAdapter;

public class FragmentListPagerAdapter extends FragmentPagerAdapter {

    private List<String> titles;
    private List<android.support.v4.app.Fragment> fragments;

    public FragmentListPagerAdapter(FragmentManager fm, List<String> titles) {
        super(fm);
        this.titles = titles;
        fragments = new ArrayList<android.support.v4.app.Fragment>();
        // titles must be non-null. The fragments are created once here, while getCount reads the
        // size of titles on each call.
        for (int i = 0; i < this.titles.size(); i++) {
            fragments.add(new PhotoViewFragment(this.titles.get(i)));
        }

    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

}
