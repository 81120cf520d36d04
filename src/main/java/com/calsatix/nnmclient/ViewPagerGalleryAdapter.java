/*
 * Supplies one Page_gallery_fragment for each string in imageList, created on demand from its
 * position, so the number of pages equals the size of the list.
 */
package com.calsatix.nnmclient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ViewPagerGalleryAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> imageList;

    public ViewPagerGalleryAdapter(FragmentManager fm, ArrayList<String> imageList) {
        super(fm);
        this.imageList=imageList;
    }

    @Override
    public Fragment getItem(int position) {
        return Page_gallery_fragment.newInstance(imageList.get(position));
    }

    @Override
    public int getCount() {
        return imageList.size();
    }
}
