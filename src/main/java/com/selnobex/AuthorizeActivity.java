/*
 * WebView screen that AppController opens at a sign-in URL. When navigation reaches a URL on the
 * server's host and port whose path starts with /members/auth, it passes that URL to
 * authorizationComplete, sets RESULT_OK with the URL and finishes. If the activity is destroyed
 * before that happens, it calls authorizationCancelled instead, so the pending sign-in is ended
 * one way or the other.
 */
package com.selnobex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

public class AuthorizeActivity extends AppCompatActivity {
    WebView mWebView;
    /**
     * Set once the callback URL has been handed to AppController; it blocks the cancel in
     * onDestroy and makes later loads be reported as handled.
     */
    boolean mTransactionComplete = false;
    public static final String TAG = AuthorizeActivity.class.getSimpleName();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorize);

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "Finished: " + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                Log.i(TAG, "Started: " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String serverUrl = AppController.getInstance().getServerUrl();

                try {
                    Log.d(TAG, url);

                    URL serverLocation = new URL(serverUrl);
                    URL target = new URL(url);

                    if (target.getHost().equals(serverLocation.getHost()) && target.getPort() == serverLocation.getPort()) {
                        // Matches any path starting with "/members/auth", a wider test than the
                        // "/members/auth/" checks in AppController.
                        if (target.getPath().startsWith("/members/auth")) {
                            AppController.getInstance().authorizationComplete(url);
                            mTransactionComplete = true;

                            Intent resultIntent = new Intent();

                            resultIntent.putExtra("url", url);
                            setResult(RESULT_OK, resultIntent);

                            finish();
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // Returning true stops the WebView from loading the callback URL itself. Before
                // completion, false lets normal navigation go on.
                return mTransactionComplete;
            }
        });

        // Requires extras from the launching intent, which AppController fills with "url"; without
        // a URL nothing is loaded.
        Bundle extras = getIntent().getExtras();

        if (extras.getString("url") != null) {
            mWebView.loadUrl(extras.getString("url"));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Leaving the screen any other way, such as the back button, counts as a cancelled sign-in
        // and answers the waiting request with an empty result.
        if (!mTransactionComplete) {
            AppController.getInstance().authorizationCancelled();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_authorize, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here; every selection gets the default behaviour.
        return super.onOptionsItemSelected(item);
    }
}
