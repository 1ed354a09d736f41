/*
 * Supplies a paged tab strip with its pages and icons. The pager calls getItem and getCount, which
 * read the fragment list. The indicator calls getIconResId, which reads the icon array at the same
 * index. The two lists must therefore match in order and length.
 */
package adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    private final List<Fragment> fragments;
    private final int[] icons;

    public TabPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, int[] icons) {
        super(fragmentManager);
        this.fragments = fragments;
        this.icons = icons;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getIconResId(int index) {
        return icons[index];
    }
}
