/*
 * Serves pages from a list filled by addFragment: position i returns the i-th fragment added, and
 * the count is the list's size.
 */
package contacts;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/** Pages of a tabbed screen, in the order they were added. */
public class ContactsPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<Fragment>();

    public ContactsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Call this before the pager uses the adapter, or call notifyDataSetChanged afterwards,
     * because the pager reads getCount from this list.
     */
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
