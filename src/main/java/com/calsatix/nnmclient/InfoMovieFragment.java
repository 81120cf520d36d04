/*
 * Fills the movie information page from an InfoMovie passed in the fragment arguments; only page
 * index 1 is populated, and other indices return the bare layout. The title's text size is chosen
 * from its length, and the poster is loaded with Glide. The info lines are split between a block
 * beside the poster and a block below it, depending on orientation. The play button hands the
 * magnet link to the app named in the "packageName" preference, or to a chooser of apps that can
 * view it, or shares it as plain text when no app can view it.
 */
package com.calsatix.nnmclient;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class InfoMovieFragment extends Fragment {

    private InfoMovie infoMovie;
    private int mPage;

    /**
     * Puts the page index and the Serializable InfoMovie into the arguments, which onCreate reads
     * back.
     */
    public static InfoMovieFragment newInstance(int index,InfoMovie infoMovie) {
        InfoMovieFragment fragment = new InfoMovieFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putSerializable("MV",infoMovie);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            infoMovie =  (InfoMovie) getArguments().getSerializable("MV");
            mPage = getArguments().getInt("index");
        }
    }

    /**
     * Returns true only for portrait; landscape and undefined orientations are treated alike.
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
        SharedPreferences sPref = getContext().getSharedPreferences("nnmcli", Context.MODE_PRIVATE);
        // The info text size in sp, 14 by default, is applied to both info blocks.
        int textSizeInfo = sPref.getInt("textSizeInfo",14);
        View view =  inflater.inflate(R.layout.fragment_info, container, false);

        if(mPage  == 1){
            Button playButton = view.findViewById(R.id.playButton);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences sPref = getContext().getSharedPreferences("nnmcli", Context.MODE_PRIVATE);
                        // "-" means no preferred app has been chosen.
                        String packageName = sPref.getString("packageName", "-");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(infoMovie.getMagnetLink()));
                        // Lists the apps that can open the magnet URI with ACTION_VIEW; the result
                        // decides which of the three paths below runs.
                        List<ResolveInfo> activities = getContext().getPackageManager().queryIntentActivities(intent, 0);
                        String className = "";
                        // With viewers present, a preferred package gets an explicit launch and no
                        // preference gets a chooser. With no viewer at all, the code skips to the
                        // plain-text share at the end.
                        if (activities.size() > 0) {
                            if (!packageName.equals("-")) {
                                // className is set only to the activity of the preferred package, so
                                // it stays empty when that app no longer opens the link.
                                for (ResolveInfo activity : activities) {
                                    if (activity.activityInfo.packageName.equals(packageName)) {
                                        className = activity.activityInfo.name;
                                        break;
                                    }
                                }
                                if (className.isEmpty()) {
                                    Toast.makeText(getContext(), "Ошибка отправки ссылки", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Intent intents = new Intent();
                                // Setting an explicit component skips the system chooser and
                                // targets the exact activity found above.
                                ComponentName name = new ComponentName(packageName, className);
                                intents.setComponent(name);
                                intents.setData(Uri.parse(infoMovie.getMagnetLink()));
                                try {
                                    startActivity(intents);
                                } catch (ActivityNotFoundException acte) {
                                    acte.printStackTrace();
                                    Toast.makeText(getContext(), "Ошибка отправки ссылки", Toast.LENGTH_SHORT).show();
                                } finally {

                                }
                                return;
                            }
                            // Rebuilds the view intent with the magnet link and offers it through
                            // a chooser titled sendMagnetLink.
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(infoMovie.getMagnetLink()));
                            intent.setData(Uri.parse(infoMovie.getMagnetLink()));
                            try {
                                startActivity(Intent.createChooser(intent, getString(R.string.sendMagnetLink)));
                            } catch (ActivityNotFoundException acte) {
                                acte.printStackTrace();
                            } finally {

                            }
                            return;
                        }
                        // No app can view a magnet URI, so the link is shared as plain text to any
                        // app that accepts ACTION_SEND.
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, infoMovie.getMagnetLink());
                        try {
                            startActivity(Intent.createChooser(intent, getString(R.string.sendMagnetLink)));
                        } catch (ActivityNotFoundException acte) {
                            acte.printStackTrace();
                        } finally {
                        }
                    }
                });
            TextView infoPoster = view.findViewById(R.id.infoPoster);
            TextView infoFilm = view.findViewById(R.id.infoFilm);
            TextView nameMovie = view.findViewById(R.id.textViewMovie);
            ImageView imageView = view.findViewById(R.id.imageView);
            String strname = infoMovie.getNameMovie();
            nameMovie.setText(Html.fromHtml(strname), TextView.BufferType.SPANNABLE);
            // The length is measured on the raw name, so each "<br/>" counts as 5 characters. Over
            // 300 gives 12sp, over 200 gives 14sp and over 150 gives 16sp; a length of 250 gives
            // 14sp, and 150 or less keeps the layout's size.
            int countStr = infoMovie.getNameMovie().length();
            if (countStr > 300) {
                nameMovie.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else if (countStr > 200) {
                nameMovie.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else if (countStr > 150) {
                nameMovie.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            ArrayList<String> infoMovieList = infoMovie.getInfoMovieList();

            String strInfoPoster = "";
            String strInfoFilm = "";
            int strSize;
            // strSize becomes the index of the item that pushes the combined visible length past
            // 150, and the items before it go beside the poster. With a 100-character title and
            // items of 30 and 30 characters, the totals are 130 and then 160, so strSize is 1. If
            // the first item alone passes the limit, strSize is 0 as well.
            if (isPortraitOrientation()) {
                // Find the item at which title plus info exceed 150 characters;
                // if they never do, everything goes below the poster.
                String strTest = "";
                strSize = 0;
                while (true) {
                    if (strSize >= infoMovieList.size()) {
                        strSize = 0;
                        break;
                    }
                    strTest += infoMovieList.get(strSize);
                    if (Html.fromHtml(strname).length() + Html.fromHtml(strTest).length() > 150)
                        break;
                    strSize++;
                }
            }else {
                // In landscape the poster is fixed at 200 by 300 dp, converted to pixels, and
                // every info line goes beside it, which leaves the lower block empty.
                imageView.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
                imageView.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
                strSize = infoMovieList.size();
            }
            // Items 0 to strSize - 1 go beside the poster; the rest go below it.
            for (int i = 0; i < strSize; i++) {
                strInfoPoster += infoMovieList.get(i);
            }
            infoPoster.setText(Html.fromHtml(strInfoPoster), TextView.BufferType.SPANNABLE);
            infoPoster.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeInfo);
            for (int i = strSize; i < infoMovieList.size(); i++) {
                strInfoFilm += infoMovieList.get(i);
            }
            infoFilm.setText(Html.fromHtml(strInfoFilm), TextView.BufferType.SPANNABLE);
            infoFilm.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeInfo);
            RequestOptions glideOptions = new RequestOptions();
            glideOptions.placeholder(R.drawable.placemark);
            glideOptions.error(R.drawable.error_img);
            // Binding Glide to the fragment ties the load to the fragment's lifecycle.
            // getLinkPoster supplies the URL-decoded link.
            Glide.with(this)
                    .setDefaultRequestOptions(glideOptions)
                    .load(infoMovie.getLinkPoster())
                    .into(imageView);
        }
        return view;
    }
}
