/*
 * Shows one gallery image: newInstance stores the link in the arguments, onCreate copies it into
 * image_link, and onCreateView decodes it and loads it into the view with Glide.
 */
package com.calsatix.nnmclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Page_gallery_fragment extends Fragment {
    private String image_link;

    //Используй аргументы, которые передаются этому фрагменту.
    public static Page_gallery_fragment newInstance(String image_link) {
        Page_gallery_fragment fragment = new Page_gallery_fragment();
        Bundle args = new Bundle();
        args.putString("image_link", image_link);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            image_link = getArguments().getString("image_link");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret_View = inflater.inflate(R.layout.fragment_image_gallery, container, false);

        // The encoded link is kept as the value to load if decoding fails with
        // UnsupportedEncodingException.
        String link = image_link;
        try {
            // The link is URL-encoded in the arguments and is decoded before loading. The field
            // keeps it encoded, so a recreated view does not decode it twice.
            link = URLDecoder.decode(image_link,"UTF-8");
        } catch (UnsupportedEncodingException e) { e.printStackTrace(); }

        ImageView imageViewPager = ret_View.findViewById(R.id.imageViewPager);
        // Glide shows placemark while loading and error_img if the load fails, and the request is
        // tied to this fragment's lifecycle.
        RequestOptions myOptions = new RequestOptions();
        myOptions.placeholder(R.drawable.placemark);
        myOptions.error(R.drawable.error_img);
        Glide.with(this).setDefaultRequestOptions(myOptions).load(link).into(imageViewPager);

        return ret_View;
    }
}
