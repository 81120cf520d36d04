/*
 * Serves a movie's detail screen as three pager tabs: description, gallery and comments. Each
 * fragment is built once in the constructor from the same movie object and returned by position,
 * with tab titles read from a parallel array.
 */
package com.calsatix.nnmclient;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class infoPageFragment extends FragmentPagerAdapter {
    private Context context;
    private Fragment[] childFragments;
    /**
     * Indexed by the same position as childFragments, so both arrays must keep matching length and
     * order.
     */
    private String tabTitles[] = new String[]{"Описание", "Галерея", "Комментарии"};

    public infoPageFragment(FragmentManager fm, Context context, InfoMovie infoMovie) {
        super(fm);
        this.context = context;
        this.childFragments = new Fragment[]{
                InfoMovieFragment.newInstance(1, infoMovie),
                GalleryFragment.newInstance(2, infoMovie),
                CommentFragment.newInstance(3, infoMovie)
        };
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the instance made in the constructor. A position outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return this.childFragments[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return childFragments.length;
    }
}
