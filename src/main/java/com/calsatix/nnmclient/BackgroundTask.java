package com.calsatix.nnmclient;

import android.app.Activity;

/**
 * Runs doInBackground on a worker thread, then onPostExecute on the UI thread of the activity.
 */
public abstract class BackgroundTask {
    private final Activity activity;

    public BackgroundTask(Activity activity) {
        this.activity = activity;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doInBackground();
                // Posted through the window's views from the UI thread, so it runs after what the
                // window queued before, such as the action bar's menu that ViewTorrentLink's
                // result uses, also while the window is being attached.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    public abstract void doInBackground();

    public abstract void onPostExecute();
}
