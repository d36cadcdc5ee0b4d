package teldenia.taxista.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The stop pages of a ride. A new adapter is set on the same pager at each state change; being a
 * state pager, it removes the old pages and shows its own fragments instead of re-attaching the
 * previous ones.
 */
public class ParadasPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments = new ArrayList<Fragment>();

    public ParadasPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same instance held in the list each time, so every page must be added
        // through addFragment before the adapter is set on the pager.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
