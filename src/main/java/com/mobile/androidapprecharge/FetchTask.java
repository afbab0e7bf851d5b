/*
 * Each call to execute starts a new thread that makes one GET and reads the whole body as text.
 * The thread then posts the outcome to the activity's main thread, where exactly one
 * ResponseCallback method runs: onResponse with the body, or onFailure when nothing was read.
 */
package com.mobile.androidapprecharge;

import android.app.Activity;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

// An HTTP GET off the main thread; the answer goes to the callback on the main thread.
public class FetchTask
{
    private final Activity activity;
    private final String url;
    private final ResponseCallback callback;

    public FetchTask(Activity activity, String url, ResponseCallback callback)
    {
        this.activity = activity;
        this.url = url;
        this.callback = callback;
    }
    public void execute()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String body = null;
                try (InputStream in = new URL(url).openStream())
                {
                    // The \A delimiter makes the whole stream a single token. An empty body makes
                    // next throw, so it ends as a failure.
                    body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                }
                catch (Exception ex)
                {
                    // Connection errors, HTTP error statuses and read errors all leave body null.
                    ex.printStackTrace();
                }
                final String responseData = body;
                // Posting to the main thread lets callbacks update views directly.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (responseData == null)
                            callback.onFailure();
                        else
                            callback.onResponse(responseData);
                    }
                });
            }
        }).start();
    }
}
