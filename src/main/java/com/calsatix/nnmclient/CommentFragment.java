/*
 * Provides a fragment page that lists the comments of the InfoMovie it is given, but only when its
 * page index is 3. newInstance puts the index and the serialisable InfoMovie into the arguments,
 * and onCreate reads them back before onCreateView uses them. Each comment string is rendered as
 * HTML in a ListView. The row chosen by a tap or by key input is painted dark gray and every other
 * visible row is made transparent. Any other page index inflates the layout and leaves the list
 * empty.
 */
package com.calsatix.nnmclient;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class CommentFragment extends Fragment {

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String ARG_POSITION = "index";
    private static final String MV = "MV";

    private int mPage;
    private InfoMovie infoMovie;

    public static CommentFragment newInstance(int page, InfoMovie obj) {

        CommentFragment pageFragment = new CommentFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, page);
        args.putSerializable(MV, obj);

        pageFragment.setArguments(args);

        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            infoMovie = (InfoMovie) getArguments().getSerializable(MV);
            mPage = getArguments().getInt(ARG_POSITION);
        }
    }

    private boolean isPortraitOrientation() {

        boolean isPortrait = false;

        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {

        }

        return isPortrait;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_comments, container, false);

        // infoMovie is set only when arguments exist, so a fragment created without newInstance
        // has no data to show for page 3.
        if (mPage == 3) {
            final ListView listViewComm = view.findViewById(R.id.listViewComments);
            ArrayAdapter<Spanned> commentsAdapter = new ArrayAdapter<Spanned>(getActivity(), R.layout.list_item);
            for (String st : infoMovie.getCommentsList()) {
                commentsAdapter.add(Html.fromHtml(st));
            }
            listViewComm.setAdapter(commentsAdapter);
            listViewComm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // ListView children are only the rows on screen, so subtracting
                    // getFirstVisiblePosition turns the adapter position into a child index. For
                    // example, with position 12 and row 10 first on screen, child 2 turns dark
                    // gray.
                    for (int i = 0; i < listViewComm.getChildCount(); i++) {
                        if (position - listViewComm.getFirstVisiblePosition() == i) {
                            listViewComm.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                        } else {
                            listViewComm.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            });
            listViewComm.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // The key listener repaints the rows using the selected item position.
                    // Returning false lets the ListView still handle the key itself.
                    for (int i = 0; i < listViewComm.getChildCount(); i++) {
                        if (i == listViewComm.getSelectedItemPosition() - listViewComm.getFirstVisiblePosition()) {
                            listViewComm.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                        } else {
                            listViewComm.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                    return false;
                }
            });
        }

        return view;
    }
}
