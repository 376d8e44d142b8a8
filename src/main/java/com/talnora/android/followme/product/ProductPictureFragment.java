/*
 * Shows one product picture full screen in a WebView, titled from the fragment's title argument
 * and loading its url argument.
 */
package com.talnora.android.followme.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.test_show.R;

public class ProductPictureFragment extends TimedFragment {

    public static final String TAG = "ProductPictureFragment";

    public ProductPictureFragment() {
        super();
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        disableCustomBackground();
        return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        WebView webpage = (WebView) findViewById(R.id.webview);
        // Expects the fragment to have been given arguments with url and title keys.
        String url = this.getArguments().getString("url");
        defaultBar.setTitle(this.getArguments().getString("title"));
        //test for local copy
        try {
            // Loads the cached local copy when ImageCaching can resolve one; any exception falls
            // back to the network.
            webpage.loadUrl(ImageCaching.localURLForURL(activity, url, false).toString());
        } catch (Exception e) {
            // On failure the image is cached for a later visit, while this page loads the remote
            // url directly.
            ImageCaching.cacheURL(activity, url, null);
            webpage.loadUrl(url);
        }

    }
}
