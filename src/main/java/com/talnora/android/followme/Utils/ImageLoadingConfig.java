package com.talnora.android.followme.Utils;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talnora.android.followme.ImageCaching;

import java.util.HashMap;
import java.util.Map;

/**
 * The image loader and display options a list screen shares with its adapters, with the theme
 * image paths (disclosure arrow, adornments, bookmark stars) registered under short keys and
 * further display options under names.
 */
public class ImageLoadingConfig {

    public final ImageLoader imageLoader;
    public final DisplayImageOptions displayOptions;

    private final Map<String, String> paths = new HashMap<String, String>();
    private final Map<String, DisplayImageOptions> namedOptions = new HashMap<String, DisplayImageOptions>();

    public ImageLoadingConfig(ImageLoader imageLoader, DisplayImageOptions displayOptions) {
        this.imageLoader = imageLoader;
        this.displayOptions = displayOptions;
    }

    public void putPath(String key, String path) {
        paths.put(key, path);
    }

    public String getPath(String key) {
        return paths.get(key);
    }

    public void addDisplayOptions(String name, DisplayImageOptions options) {
        namedOptions.put(name, options);
    }

    /** Shows the path registered under key; an unknown key shows the options' empty-URI image. */
    public void displayImage(String key, ImageView view) {
        display(paths.get(key), view, displayOptions);
    }

    public void displayImage(String key, ImageView view, String optionsName) {
        display(paths.get(key), view, options(optionsName));
    }

    /** Shows url, from the local image cache when it holds a copy. */
    public void loadImage(Context context, String url, ImageView view) {
        display(localOrRemote(context, url), view, displayOptions);
    }

    public void loadImage(Context context, String url, ImageView view, String optionsName) {
        display(localOrRemote(context, url), view, options(optionsName));
    }

    private DisplayImageOptions options(String name) {
        DisplayImageOptions options = namedOptions.get(name);
        return options != null ? options : displayOptions;
    }

    private static String localOrRemote(Context context, String url) {
        Uri local = ImageCaching.localURLForURL(context, url, false);
        return local != null ? local.toString() : url;
    }

    private void display(String url, ImageView view, DisplayImageOptions options) {
        imageLoader.displayImage(url != null ? ImageCaching.makeUrlLoadable(url) : null, view, options);
    }
}
