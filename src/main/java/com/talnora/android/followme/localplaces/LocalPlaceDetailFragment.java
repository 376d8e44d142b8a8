/*
 * Shows one local place as an HTML page in a WebView and, when possible, as a marker on a map. The
 * place id comes from the "id" argument, and LocalPlaceDetailViewModel supplies the HTML as
 * LiveData. The observer loads that HTML, and the WebView client's onPageFinished then asks for
 * storage write permission if needed before initMapView sets up the map. Every tapped link is
 * handled by the fragment instead of the WebView. On configuration changes the layout is rebuilt
 * by hand, reusing the HTML the model already holds.
 */
package com.talnora.android.followme.localplaces;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.DataClasses.LocalPlace;
import com.talnora.android.followme.FixedPointMapView;
import com.talnora.android.followme.GenericJavascriptInterface;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.PermissionHandler;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class LocalPlaceDetailFragment extends TimedFragment {

    public static final String TAG = "LocalPlaceDetailFragment";

    public static final String CAPTION_CONTEXT = "LocalPlaces";

    FixedPointMapView mapView;
    WebView webView;

    LocalPlaceDetailViewModel model;
    LocalPlaceRepository repo;

    public LocalPlaceDetailFragment() {
        super();

        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Local Place");

        ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
        model = new ViewModelProvider(this, factory).get(LocalPlaceDetailViewModel.class);

        initView(savedInstanceState);
        // initView runs first because the HTML observer in initData writes to the webView that
        // initView creates.
        initData(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // osmdroid's configuration is loaded from the default shared preferences before the layout
        // holding the map view is inflated.
        org.osmdroid.config.Configuration.getInstance().load(activity, preferences);

        return super.onCreateView(inflater, container, savedInstanceState, R.layout.local_place);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup viewGroup = (ViewGroup) getView();
        // The layout is swapped in place instead of recreating the fragment. The old views are
        // removed, and local_place is inflated again and becomes parentView.
        viewGroup.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parentView = inflater.inflate(R.layout.local_place, null);
        viewGroup.addView(parentView);
        // Reset because the newly inflated view has not had the custom background applied.
        customBackgroundApplied = false;
        initView(null);
        // The HTML is reloaded straight from the model's current value, because the observer does
        // not fire again for a value it already delivered. The map then returns through
        // onPageFinished.
        webView.loadDataWithBaseURL(null, model.getHtml().getValue(), "text/html", "UTF-8", null);
    }

    @Override
    public void onStop() {
        super.onStop();

        //Remove OpenStreetMap values from preferences
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .remove("osmdroid_first_ran")
                .commit();
    }

    private void initView(Bundle savedInstanceState) {
        String pageTitle = SyncEngine.localizeString(activity, "Local Place", "Local Place", CAPTION_CONTEXT);
        setActionBarTitle(pageTitle);

        // The map stays hidden until the page has loaded and the place has valid coordinates
        mapView = (FixedPointMapView) parentView.findViewById(R.id.mapview);
        mapView.setVisibility(View.GONE);

        webView = (WebView) parentView.findViewById(R.id.webview);
        // File access and JavaScript are enabled, and GenericJavascriptInterface is exposed to
        // page scripts under the name "Android", so the HTML can call back into the app.
        webView.getSettings().setAllowFileAccess(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The custom client sends tapped links to this fragment's shouldOverrideUrlLoading and
        // starts the map once the page has loaded.
        webView.setWebViewClient(new LocalPlaceWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setupBackgroundWebView();

        helpManager.trigger("ch_tmpl_local_place");
    }

    private void initData(Bundle savedInstanceState) {
        this.repo = new LocalPlaceRepository(activity.getApplicationContext());

        // Only a fresh start or a new model reads the "id" argument and initialises the model.
        // After a restore, a retained model keeps its place and only gets the new repository.
        if (savedInstanceState == null || model.serverId == null) {
            String localPlaceId = getArguments().getString("id");
            setTimedId(localPlaceId);

            model.init(repo, localPlaceId);
        } else {
            model.update(repo);
        }

        // Every HTML value, including later ones, reloads the page, which runs onPageFinished and
        // the map setup again.
        model.getHtml().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String html) {
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * Returns true for every URL, so the WebView never navigates on its own. A "location" link
     * opens a view intent on a map search URL built from the place's address with spaces turned
     * into plus signs, so "12 Main St" becomes "12+Main+St". Any other URI goes to
     * PanesURILauncher.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url){
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme.equals("location")) {
            Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?q="+ model.getLocalPlace().getValue().address.replace(" ", "+"));
            Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            startActivity(intent);
            return true;
        } else {
            PanesURILauncher.launchUri(activity, uri, this);
            return true;
        }
    }

    /**
     * Setup the MapView with an image for the given localPlace location.
     */
    private void initMapView(LocalPlace localPlace) {
        // Callbacks such as the delayed permission path or a page load can arrive after the
        // fragment has left its activity, so setup is skipped in that case.
        if (isAdded() && !isDetached()) {
            mapView = (FixedPointMapView) parentView.findViewById(R.id.mapview);

            // A place gets no map when either coordinate is null, both are exactly 0.0, or a value
            // falls outside the bounds tested below. For example, 0.0, 0.0 hides the map.
            boolean coordinatesNotValid =
                    localPlace.latitude == null || localPlace.longitude == null
                            ||
                            (localPlace.latitude.doubleValue() == 0.0 && localPlace.longitude.doubleValue() == 0.0)
                            ||
                            (localPlace.longitude.doubleValue() > 90)
                            ||
                            (localPlace.longitude.doubleValue() < -90)
                            ||
                            (localPlace.latitude.doubleValue() > 180)
                            ||
                            (localPlace.latitude.doubleValue() < -180);

            if (coordinatesNotValid) {
                mapView.setVisibility(View.GONE);
                return;
            } else {
                mapView.setVisibility(View.VISIBLE);
            }

            // The map stays visible only when the device is connected and not on captured Wi-Fi.
            // Any other outcome hides it and shows the offline message.
            ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                @Override
                public void onConnectionDetermined(boolean connected, boolean capturedWifi) {
                    if (connected && !capturedWifi)
                        return;

                    FixedPointMapView mapView = (FixedPointMapView) parentView.findViewById(R.id.mapview);
                    mapView.setVisibility(View.GONE);

                    TextView mNoConnectivityLabel = (TextView) findViewById(R.id.no_connectivity_label);
                    String message = SyncEngine.localizeString(activity, "An internet connection is required to view %%Local Places%% on a map", "An internet connection is required to view %%Local Places%% on a map", CAPTION_CONTEXT);
                    mNoConnectivityLabel.setText(message);
                    mNoConnectivityLabel.setVisibility(View.VISIBLE);
                }
            });

            // Map setup does not wait for the connectivity result. If that result is offline or
            // captured Wi-Fi, the callback above hides the finished map later.
            mapView.setBuiltInZoomControls(true);
            // The starting zoom is fixed at 15, and the built-in zoom controls let the user change
            // it.
            mapView.getController().setZoom(15);
            mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);

            final List<OverlayItem> items = new ArrayList<OverlayItem>();
            Drawable marker = getResources().getDrawable(R.drawable.androidmarker);

            // Coordinates become integer microdegrees for this GeoPoint constructor, so 40.5
            // becomes 40500000. The int cast truncates toward zero.
            GeoPoint placePoint = new GeoPoint((int) (localPlace.longitude * 1E6), (int) (localPlace.latitude * 1E6));
            mapView.getController().setCenter(placePoint);

            // The description is the item's title and the name is its snippet, so the tap dialog
            // below shows the name as its heading and the description as its message.
            OverlayItem placeMarkerItem = new OverlayItem(localPlace.description, localPlace.name, placePoint);

            items.add(placeMarkerItem);

            ItemizedIconOverlay<OverlayItem> itemsOverlay = new ItemizedIconOverlay<OverlayItem>(items, marker,
                    new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                        @Override
                        public boolean onItemSingleTapUp(int index, OverlayItem item) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(item.getSnippet());
                            builder.setMessage(item.getTitle());
                            builder.show();
                            return true;
                        }

                        @Override
                        public boolean onItemLongPress(int index, OverlayItem item) {
                            // Returning false leaves long presses unconsumed.
                            return false;
                        }
                    }, activity);

            mapView.getOverlays().add(itemsOverlay);
            mapView.invalidate();
        }
    }

    public class LocalPlaceWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Before API 24 only this string overload is called, so it does the routing. From API
            // 24 the WebResourceRequest overload does the routing, and this one just blocks the
            // load.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return handleOverride(view, url);
            } else {
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleOverride(view, request.getUrl().toString());
        }

        protected boolean handleOverride(WebView view, String url) {
            if (LocalPlaceDetailFragment.this.shouldOverrideUrlLoading(view, url)) {
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Without storage write permission, the map waits on a permission request. The splash
            // screen is switched off during the request and switched back on after either answer.
            if (!PermissionHandler.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                disableSplashScreen();

                LocalPlaceDetailFragment.this.requestPermissions(
                        SyncEngine.localizeString(
                                activity,
                                "mapCachePermissionRequested",
                                "The external storage write permission is required for caching the map."),
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        new PermissionHandler.PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                // The map is started only if the fragment is still shown, 500 ms
                                // later on the main thread. The place is read from the model at
                                // that moment.
                                if (!LocalPlaceDetailFragment.this.isDetached() && !LocalPlaceDetailFragment.this.isHidden() && !LocalPlaceDetailFragment.this.isRemoving()) {
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            LocalPlaceDetailFragment.this.initMapView(model.getLocalPlace().getValue());
                                        }
                                    }, 500);
                                }

                                enableSplashScreen();
                            }

                            @Override
                            public void onPermissionDenied() {
                                enableSplashScreen();
                            }
                        },
                        true
                );

                // Returns so the map is not set up here. If permission is denied, the map is never
                // set up for this page load.
                return;
            }

            // With permission already held, the map is built at once from the model's current
            // place.
            initMapView(model.getLocalPlace().getValue());
        }
    }

}
