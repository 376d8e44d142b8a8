/*
 * Shows one speaker's details as HTML in the template web view, with the speaker's title in the
 * action bar. The speaker id comes from the "id" argument. A fragment-scoped view model loads the
 * title and the HTML in the background, and the observers apply each one as it arrives. A new
 * repository is created on every activity creation and released in onDestroy.
 */
package com.talnora.android.followme.speakers;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talnora.android.followme.FMTemplateFragment;

/**
 * SpeakerDetailFragment
 * - Loads the details screen about the Speaker
 *
 */
public class SpeakerDetailFragment extends FMTemplateFragment {

    public static final String TAG = "SpeakerDetailFragment";
    public static final String CAPTION_CONTEXT = "Speakers";
    public static final String[] SIDEBAR_BUTTONS = {"rate_speaker", "toggle_help"};
    SpeakerDetailViewModel model;
    SpeakerRepository repo;

    public SpeakerDetailFragment() {
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Speaker Detail");
        ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
        model = new ViewModelProvider(this, factory).get(SpeakerDetailViewModel.class);
        initData(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (repo != null) {
            repo.release();
        }
    }

    @Override
    public void onLoadFinished(WebView view, String url) {
        helpManager.trigger("ch_tmpl_speaker");
    }

    private void initData(Bundle savedInstanceState) {
        repo = new SpeakerRepository(activity.getApplicationContext());

        // The arguments must exist and hold "id", as SpeakerAction.handleSpeakerAction sets them;
        // otherwise this line fails.
        String serverId = getArguments().getString("id");
        // On recreation the surviving view model keeps its serverId and only gets the new
        // repository; a newly created view model has no serverId yet and is initialised.
        if (savedInstanceState == null || model.serverId == null) {
            model.init(repo, serverId);
        } else {
            model.update(repo);
        }
        setTimedId(serverId);
        showLoadingDialog();

        // Observing the title starts its load. Observing the HTML starts loadHtml, which also
        // creates and fills the speaker and sidebar holders if they do not exist yet.
        model.getTitle().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
                setActionBarTitle(s);
            }
        });
        model.getHtml().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@NonNull String s) {
                // The HTML is skipped while there is no web view, but the action bar menu is
                // rebuilt either way.
                if (webView != null) {
                    // Expects the sidebar value to be set already. loadHtml posts the sidebar
                    // before the HTML, and posted values reach the main thread in that order.
                    model.getSidebar().getValue().setWebview(webView);
                    webView.loadDataWithBaseURL(null, s, "text/html", "UTF-8", null);
                }
                rebuildActionBarMenuItems();
            }
        });
    }
}
