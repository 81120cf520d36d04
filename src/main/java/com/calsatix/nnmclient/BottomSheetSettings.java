/*
 * Shows a bottom-sheet settings dialog. It loads saved values from the "nnmcli" preferences into
 * its switches, seek bars and pickers. The app picker lists installed apps that handle a magnet
 * VIEW intent, and the server and mirror pickers are filled from two JSON lists downloaded by a
 * BackgroundTask. Pressing OK reads the controls back, turns each picked label into a stored value
 * through getArrayIndex, writes every setting in one editor, dismisses the sheet and calls the
 * host's afterSettings. The host activity must implement MainInterface, since onAttach casts the
 * context to it.
 */
package com.calsatix.nnmclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomSheetSettings extends BottomSheetDialogFragment {
    /**
     * Host callback, set in onAttach and called once the OK handler has saved the settings.
     */
    private MainInterface mainInterface;

    @Override
    public void onAttach(@NonNull Context context) {

        // A host context that does not implement MainInterface makes this cast throw
        // ClassCastException before super.onAttach runs.
        mainInterface = (MainInterface) context;

        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only the portrait orientation gives true. Landscape and an undefined orientation both give
     * false, so both get the landscape layout.
     */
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

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view;
        if (isPortraitOrientation()) {
            view = inflater.inflate(R.layout.bottom_sheet_layot, container, false);
        } else {
            view = inflater.inflate(R.layout.bottom_sheet_layot_land, container, false);
        }

        // These four lists are filled by the background task and read by the OK handler. Position
        // i in spinnerArray labels entry i of arrayListServer, and position i in mirrorArray
        // labels entry i of listMirror. A picked label's position is therefore also the index of
        // its data.
        final ArrayList<List<String>> arrayListServer = new ArrayList<>();
        final ArrayList<String> listMirror = new ArrayList<>();

        final List<String> spinnerArray = new ArrayList<>();
        final List<String> mirrorArray = new ArrayList<>();

        AutoCompleteTextView server_list = view.findViewById(R.id.server_list);
        AutoCompleteTextView mirror_list = view.findViewById(R.id.mirror_list);
        AutoCompleteTextView program_list = view.findViewById(R.id.program_list);


        // The drop-down background comes from the current theme's ViewStyle attributes. The
        // TypedArray is recycled only after all three reads.
        TypedArray stylesTA = getContext().getTheme().obtainStyledAttributes(R.styleable.ViewStyle);
        server_list.setDropDownBackgroundDrawable(stylesTA.getDrawable(R.styleable.ViewStyle_vs6DropDownBackground));
        mirror_list.setDropDownBackgroundDrawable(stylesTA.getDrawable(R.styleable.ViewStyle_vs6DropDownBackground));
        program_list.setDropDownBackgroundDrawable(stylesTA.getDrawable(R.styleable.ViewStyle_vs6DropDownBackground));
        stylesTA.recycle();

        final Switch switchNetwork = view.findViewById(R.id.switchNetwork);
        final SeekBar seekBarList = view.findViewById(R.id.seekBarList);
        final SeekBar seekBarInfo = view.findViewById(R.id.seekBarInfo);
        final TextView _seekBarList = view.findViewById(R.id._seekBarList);
        final TextView _seekBarInfo = view.findViewById(R.id._seekBarInfo);
        final TextInputLayout program = view.findViewById(R.id.program);
        final TextInputLayout server = view.findViewById(R.id.server);
        final TextInputLayout mirror = view.findViewById(R.id.mirror);
        final Switch switchTheme = view.findViewById(R.id.switchTheme);

        // The listener only refreshes the label text. The size itself is read from getProgress
        // when OK is pressed.
        seekBarList.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                _seekBarList.setText(getString(R.string.sizeTextList) + ": " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarInfo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                _seekBarInfo.setText(getString(R.string.sizeTextInfo) + ": " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Defaults apply to keys that were never saved: text sizes 14, proxy and useLT off, server
        // and mirror index 0, and package "-", which matches the final app entry.
        SharedPreferences settings = getContext().getSharedPreferences("nnmcli", Context.MODE_PRIVATE);
        final int textSizeList = settings.getInt("textSizeList", 14);
        final int textSizeInfo = settings.getInt("textSizeInfo", 14);
        boolean checkUseProxy = settings.getBoolean("useProxy", false);
        int serverNo = settings.getInt("serverMethod", 0);
        int mirrorNo = settings.getInt("mirror", 0);
        String currentPackageName = settings.getString("packageName", "-");
        final boolean currentUseLT = settings.getBoolean("useLT", false);

        seekBarList.setProgress(textSizeList);
        seekBarInfo.setProgress(textSizeInfo);
        _seekBarList.setText(getString(R.string.sizeTextList) + ": " + textSizeList);
        _seekBarInfo.setText(getString(R.string.sizeTextInfo) + ": " + textSizeInfo);
        switchNetwork.setChecked(checkUseProxy);
        switchTheme.setChecked(currentUseLT);


        // Find the installed apps that can open magnet links
        Uri intentUri = Uri.parse("magnet:?xt=urn:sha1:YNCKHTQCWBTRNJIV4WNAE52SJUQCZO5C");
        PackageManager pm = getContext().getPackageManager();
        String packageName = "";
        String appName = "";
        // Any activity that answers ACTION_VIEW on this sample magnet URI becomes a choice in the
        // app picker.
        List<ResolveInfo> infos = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, intentUri), 0);
        if (infos.size() > 0) {
            for (ResolveInfo info : infos) {
                try {
                    // Builds two parallel strings split by ';', one of package names and one of
                    // their labels, so that position i in each refers to the same app.
                    packageName += info.activityInfo.packageName + ";";

                    appName += (String) pm.getApplicationLabel(pm.getApplicationInfo(info.activityInfo.packageName, 0)) + ";";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }


        // The "-" package and its fixed label always end up as the final pair. For example, apps a
        // and b give packages [a, b, -] and labels [A, B, label], so index 2 stores "-".
        packageName += "-";
        appName += "Спрашивать при запуске";

        String[] arrayName = appName.split(";");
        String[] arrayPackage = packageName.split(";");
        ArrayList<String> arrayAppName = new ArrayList<>();
        for (String str : arrayName) {
            arrayAppName.add(str);
        }

        // Counts positions until the saved package matches. With no match the count equals the
        // array length.
        int packageNumber = 0;
        for (String str : arrayPackage) {

            if (currentPackageName.equals(str)) {
                break;
            }

            packageNumber++;

        }
        // A saved app that is no longer installed matches nothing and gets the last entry, "-".
        packageNumber = Math.min(packageNumber, arrayPackage.length - 1);


        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.auto_complete_item, arrayAppName);
        program_list.setAdapter(adapter);
        // Passing false to setText shows the label without filtering the drop-down down to that
        // single item.
        program_list.setText(program_list.getAdapter().getItem(packageNumber).toString(), false);

        // doInBackground fetches and parses both lists into the shared lists. onPostExecute then
        // builds the numbered labels and the adapters from them.
        BackgroundTask listsTask = new BackgroundTask(getActivity()) {

            OkHttpClient client = new OkHttpClient();
            int numberServers = 0;
            int numberMirrors = 0;

            @Override
            public void doInBackground() {

                String serverListJSON = "";
                // The file names are appended to the saved listLink, so a listLink value needs a
                // trailing '/'.
                String listLink = settings.getString("listLink", "https://lists.example/nnm/");
                String url = listLink + "server_nnm.json";
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                try {
                    Response responses = client.newCall(request).execute();

                    // Only a 200 response keeps its body. Any other code, or an IOException,
                    // leaves the string empty.
                    if (responses.code() == 200) {
                        serverListJSON = responses.body().string();
                    }
                    responses.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The mirror list is fetched only after a non-empty server list. Neither list is
                // parsed unless both downloads succeed, so one failure leaves both pickers empty.
                if (serverListJSON.isEmpty()) {
                } else {
                    url = listLink + "mirror_nnm.json";
                    request = new Request.Builder()
                            .url(url)
                            .build();

                    String mirrorListJSON = "";

                    try {
                        Response responses = client.newCall(request).execute();

                        if (responses.code() == 200) {
                            mirrorListJSON = responses.body().string();
                        }
                        responses.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (mirrorListJSON.isEmpty()) {
                    } else {

                        // Each server object needs all eight string keys. A missing key throws
                        // JSONException and stops the loop, while the entries added before it stay
                        // in the list.
                        try {
                            JSONArray jArray = new JSONArray(serverListJSON);
                            numberServers = jArray.length();
                            String prefixHttps = "";
                            String hostWebLink = "";
                            String action = "";
                            String actionPrefix = "";
                            String actionLink = "";
                            String openLink = "";
                            String endLink = "";
                            String proxyType = "";

                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject items = jArray.getJSONObject(i);
                                prefixHttps = items.getString("prefixHttps");
                                hostWebLink = items.getString("hostWebLink");
                                action = items.getString("action");
                                actionPrefix = items.getString("actionPrefix");
                                actionLink = items.getString("actionLink");
                                openLink = items.getString("openLink");
                                endLink = items.getString("endLink");
                                proxyType = items.getString("proxyType");

                                // The fixed order 0 to 7 is the layout that the OK handler
                                // serialises into "serverLink".
                                List<String> server = new ArrayList<>();
                                server.add(prefixHttps);//0
                                server.add(hostWebLink);//1
                                server.add(action);//2
                                server.add(actionPrefix);//3
                                server.add(actionLink);//4
                                server.add(openLink);//5
                                server.add(endLink);//6
                                server.add(proxyType);//7

                                arrayListServer.add(server);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Each mirror object needs a "link" string. A parse error keeps the links
                        // read before it.
                        try {
                            JSONArray jArray = new JSONArray(mirrorListJSON);
                            numberMirrors = jArray.length();
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject items = jArray.getJSONObject(i);
                                listMirror.add(items.getString("link"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onPostExecute() {

                // Labels are numbered from 1 while positions start at 0. Three servers give labels
                // №1 to №3 at positions 0 to 2.
                for (int i = 1; i <= arrayListServer.size(); i++) {
                    spinnerArray.add("Сервер обхода блокировок №" + i);
                }

                for (int i = 1; i <= listMirror.size(); i++) {
                    mirrorArray.add("Сервер NNM Club №" + i);
                }

                try {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(BottomSheetSettings.this.getActivity(), R.layout.auto_complete_item, spinnerArray);
                    server_list.setAdapter(adapter);

                    // If the saved serverNo is past the end of the list, or the list is empty,
                    // getItem throws. The exception is caught, the adapter stays set and the text
                    // is left blank.
                    server_list.setText(server_list.getAdapter().getItem(serverNo).toString(), false);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                try {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(BottomSheetSettings.this.getActivity(), R.layout.auto_complete_item, mirrorArray);
                    mirror_list.setAdapter(adapter);
                    // The saved mirrorNo is handled the same way: an index outside the list leaves
                    // the text blank.
                    mirror_list.setText(mirror_list.getAdapter().getItem(mirrorNo).toString(), false);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        };

        listsTask.execute();


        View ok = view.findViewById(R.id.buttonOk);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = getContext().getSharedPreferences("nnmcli", Context.MODE_PRIVATE);

                // The previous values are kept both as fallbacks and to be stored under the old_*
                // keys.
                String old_serverLink = settings.getString("serverLink", "");

                String old_mirrorName = settings.getString("mirrorName", "");

                String mirrorName;

                try {
                    // An empty or unmatched label maps to index 0, so it selects the first mirror.
                    // With no mirrors downloaded, get throws and the old mirror name is kept.
                    mirrorName = listMirror.get(getArrayIndex(mirrorArray, mirror.getEditText().getText().toString()));
                } catch (Exception exception) {
                    exception.printStackTrace();
                    mirrorName = old_mirrorName;
                }

                String arrayListStr = "";

                try {
                    Gson gson = new Gson();

                    // The chosen server's eight strings are stored as one JSON array. An empty
                    // server list makes get throw, and the old link is kept.
                    arrayListStr = gson.toJson(arrayListServer.get(getArrayIndex(spinnerArray, server.getEditText().getText().toString())));
                } catch (Exception exception) {
                    exception.printStackTrace();
                    arrayListStr = old_serverLink;
                }


                int viewTextSizeList = seekBarList.getProgress();
                int viewTextSizeInfo = seekBarInfo.getProgress();

                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("textSizeList", viewTextSizeList);
                editor.putInt("textSizeInfo", viewTextSizeInfo);
                editor.putBoolean("useProxy", switchNetwork.isChecked());
                editor.putBoolean("useLT", switchTheme.isChecked());
                // An empty or unmatched label stores 0, because getArrayIndex returns 0 in both
                // cases. With no list downloaded the old index stays, like the old serverLink.
                editor.putInt("serverMethod", arrayListServer.isEmpty() ? serverNo : getArrayIndex(spinnerArray, server.getEditText().getText().toString()));
                editor.putString("serverLink", arrayListStr);
                // arrayPackage and arrayAppName share positions, so the picked label selects its
                // package. An unmatched label maps to index 0, the first entry.
                editor.putString("packageName", arrayPackage[getArrayIndex(arrayAppName, program.getEditText().getText().toString())]);
                editor.putString("old_serverLink", old_serverLink);
                editor.putInt("mirror", listMirror.isEmpty() ? mirrorNo : getArrayIndex(mirrorArray, mirror.getEditText().getText().toString()));
                editor.putString("old_mirrorName", old_mirrorName);
                editor.putString("mirrorName", mirrorName);
                // apply updates the in-memory preferences at once and writes them to disk
                // afterwards. The host therefore reads the new values when afterSettings runs.
                editor.apply();

                dismiss();

                mainInterface.afterSettings();
            }
        });
        return view;
    }

    /**
     * Treats obj as an Iterable of Strings and compares each item with str after trimming both. It
     * returns 0 for an empty str and also for no match, so a miss cannot be told apart from the
     * first entry. For ["A", "B"], " B " gives 1 and "C" gives 0.
     */
    int getArrayIndex(Object obj, String str) {
        int i = 0;
        if (str.isEmpty()) {
            return i;
        }
        for (Iterator itr = ((Iterable) obj).iterator(); itr.hasNext(); ) {
            if (((String) itr.next()).trim().equals(str.trim())) {
                return i;
            }
            i++;
        }
        return 0;
    }


}
