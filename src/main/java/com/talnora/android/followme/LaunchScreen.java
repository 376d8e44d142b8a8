package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.talnora.android.followme.Sync.SyncConveniences;
import com.talnora.android.followme.test_show.R;

import org.json.JSONObject;

/**
 * The launcher. With a show open it checks the connection, syncs the show when a sync is due and
 * opens the show's dashboard; otherwise it opens the shell's show list. A URI it was started with
 * is handed on to the screen it opens.
 */
public class LaunchScreen extends Activity {

    /**
     * Set by a push notification that asks for the shell; the next launch opens it once.
     */
    public static boolean shellRefreshRequested = false;

    private boolean forceSync;
    private boolean noDelay;
    private boolean userSync;
    private boolean shellRefresh;
    private String launchUri;
    private String showUri;

    /**
     * True when the open show's record names a sponsor launch graphic ("sponsor" in its graphics);
     * with loadImage, only when that graphic can also be loaded.
     */
    public static boolean hasLegacySponsorLaunch(Context context, boolean loadImage) {
        JSONObject showRecord = SyncEngine.getShowRecord(context);
        JSONObject graphics = showRecord != null ? showRecord.optJSONObject("graphics") : null;
        if (graphics == null || !graphics.has("sponsor")) {
            return false;
        }
        return !loadImage || SyncEngine.fullScreenImage(context, "sponsor", graphics, false) != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_screen);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            forceSync = extras.getBoolean("force_sync", false);
            noDelay = extras.getBoolean("no_delay", false);
            userSync = extras.getBoolean("user_sync", false);
            shellRefresh = extras.getBoolean("shellRefresh", false);
            launchUri = extras.getString("launch_uri");
            showUri = extras.getString("show_uri");
        }
        shellRefresh |= shellRefreshRequested;
        shellRefreshRequested = false;

        boolean showOpen = !shellRefresh && SyncEngine.abbreviation(this) != null && SyncEngine.abbreviation(this).length() > 0;
        long delay = 0;
        // A sponsored show keeps its sponsor graphic up for the sponsor duration, unless the caller
        // (a show switch) asked for no delay.
        if (showOpen && hasLegacySponsorLaunch(this, false)) {
            Bitmap sponsor = SyncEngine.fullScreenImage(this, "sponsor", SyncEngine.getShowRecord(this).optJSONObject("graphics"), false);
            ImageView image = (ImageView) findViewById(R.id.image);
            if (sponsor != null && image != null) {
                image.setImageBitmap(sponsor);
                delay = noDelay ? 0 : SplashScreenFragment.getSponsorResumeDuration(this);
            }
        }

        if (!showOpen) {
            openShell();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAndSync();
                }
            }, delay);
        }
    }

    private void openShell() {
        Intent intent = new Intent(this, ShellFragmentActivity.class);
        intent.putExtra("shellRefresh", shellRefresh);
        if (launchUri != null) {
            intent.setData(Uri.parse(launchUri));
        }
        startActivity(intent);
        finish();
    }

    private void checkAndSync() {
        final Activity activity = this;
        SyncConveniences.performSyncConnectivityCheck(this, userSync, new SyncConveniences.SyncCheckCallback() {
            @Override
            public void onContinue() {
                if (forceSync) {
                    sync();
                    return;
                }
                SyncConveniences.performAutoSyncCheck(activity, new SyncConveniences.SyncCheckCallback() {
                    @Override
                    public void onContinue() {
                        sync();
                    }

                    @Override
                    public void onSkip() {
                        openShow(false);
                    }

                    @Override
                    public void onAbort() {
                        finish();
                    }
                });
            }

            @Override
            public void onSkip() {
                openShow(false);
            }

            @Override
            public void onAbort() {
                finish();
            }
        });
    }

    /**
     * A show whose data is complete syncs in the background from its dashboard when the show allows
     * it; otherwise the sync runs here before the dashboard opens.
     */
    private void sync() {
        if (!forceSync && FMDatabase.isValidDatabase(this) && SyncEngine.hasValidThemeJson(this)
                && SyncConveniences.useBackgroundSync(this)) {
            openShow(true);
            return;
        }
        final Activity activity = this;
        SyncConveniences.performBackgroundSync(this, new SyncEngine.Delegate() {
            @Override
            public void syncDone() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SyncConveniences.handleSyncComplete(activity);
                        if (!isFinishing() && FMDatabase.isValidDatabase(activity) && SyncEngine.hasValidThemeJson(activity)
                                && SyncEngine.getShowRecord(activity) != null) {
                            openShow(false);
                        }
                    }
                });
            }
        }, false, true);
    }

    private void openShow(boolean startBgSync) {
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, ScreenRendererActivity.class);
        intent.putExtra("name", "dashboard");
        if (startBgSync) {
            intent.putExtra("startBgSync", true);
        }
        if (launchUri != null) {
            intent.setData(Uri.parse(launchUri));
        } else if (showUri != null) {
            // A shell link names the show as its host and the screen as its path:
            // <scheme>://<abbr>/<screen>?<query> opens <show scheme>://<screen>?<query>.
            Uri uri = Uri.parse(showUri);
            String query = uri.getEncodedQuery();
            intent.setData(Uri.parse(SyncEngine.urlscheme(this) + "://" + uri.getLastPathSegment() + (query != null ? "?" + query : "")));
        }
        startActivity(intent);
        finish();
    }
}
