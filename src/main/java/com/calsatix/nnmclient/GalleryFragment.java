/*
 * Shows the screenshots of an InfoMovie passed in through the fragment arguments. onCreateView
 * builds a row of thumbnail images, and onViewCreated sets a ViewPager over the full-size image
 * links. Tapping thumbnail i jumps the pager to page i, so the thumbnail and full-size lists are
 * expected to be in matching order. The previous and next buttons step one page within bounds. The
 * click handlers read viewPagerGallery only when clicked, after onViewCreated has assigned it.
 */
package com.calsatix.nnmclient;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class GalleryFragment extends Fragment {

     private ArrayList<String> image_link_array;
     private ArrayList<String> image_link_array_thumb;
     private InfoMovie infoMovie;
    private int mPage;
    private LinearLayout thumbLayot;
    private ViewPager viewPagerGallery;

    /**
     * Stores the index and the Serializable InfoMovie in the arguments, so the fragment can be
     * recreated by the system with the same data.
     */
    public static GalleryFragment newInstance(int index,InfoMovie infoMovie) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putSerializable("MV",infoMovie);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both link lists stay null and onCreateView would fail on the
        // thumbnail loop, so the fragment has to be built through newInstance.
        if (getArguments() != null) {
            infoMovie =  (InfoMovie) getArguments().getSerializable("MV");
            mPage = getArguments().getInt("index");
            image_link_array_thumb = infoMovie.getScreenShotsThumb();
            image_link_array = infoMovie.getScreenShotsList();
        }
    }

    /**
     * Returns true only for portrait; landscape and undefined orientations both give false.
     */
    private boolean isPortraitOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            return false;
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_gallery, container, false);
        thumbLayot = view.findViewById(R.id.container);
        LayoutInflater inflaterTbb = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each thumbnail URL gets its own inflated item, and its click listener captures the loop
        // index as the target page.
        for  (int i = 0; i < image_link_array_thumb.size(); i++) {
            View layout = inflaterTbb.inflate(R.layout.item_image_gallery, null, false);
            ImageView iv= layout.findViewById(R.id.img_thumb);
            iv.setOnClickListener(onChangePageClickListener(i));
            // Shows the placemark drawable while loading and error_img if the image cannot be
            // loaded.
            RequestOptions glideOptions = new RequestOptions();
            glideOptions.placeholder(R.drawable.placemark);
            glideOptions.error(R.drawable.error_img);
            Glide.with(getActivity()).setDefaultRequestOptions(glideOptions)
                    .load(image_link_array_thumb.get(i)).into(iv);
            // Views are added in list order, so position i in the row matches page i in the pager.
            thumbLayot.addView(layout);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPagerGallery =  view.findViewById(R.id.view_pager_gallery);
        View btnPrev = view.findViewById(R.id.btn_prev);
        View btnNext = view.findViewById(R.id.brn_next);

        btnPrev.setOnClickListener(onClickListener(0));
        btnNext.setOnClickListener(onClickListener(1));
        // Uses the child fragment manager because the pager's pages live inside this fragment.
        ViewPagerGalleryAdapter viewPagerAdapter = new ViewPagerGalleryAdapter(getChildFragmentManager(),image_link_array);
        viewPagerGallery.setAdapter(viewPagerAdapter);
    }

    /**
     * Any k above 0 steps forward and anything else steps back. With 5 pages, next does nothing on
     * page 4 and previous does nothing on page 0.
     */
    private View.OnClickListener onClickListener(final int k){
       return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(k > 0){
                   if(viewPagerGallery.getCurrentItem() < viewPagerGallery.getAdapter().getCount()- 1)
                        viewPagerGallery.setCurrentItem(viewPagerGallery.getCurrentItem() + 1);
                }else{
                    if(viewPagerGallery.getCurrentItem() > 0)
                        viewPagerGallery.setCurrentItem(viewPagerGallery.getCurrentItem() - 1);
                }
            }
        };
    }
    private View.OnClickListener onChangePageClickListener(final int page){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               viewPagerGallery.setCurrentItem(page);
            }
        };
    }

}
