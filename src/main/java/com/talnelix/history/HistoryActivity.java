/*
 * Hosts the history screen. It starts with a HistoryFragment and pushes a nested list when a group
 * is picked. When a leaf is picked, it returns the Zap URL and its history type to the caller as
 * an activity result, then closes.
 */
package com.talnelix.history;

import android.content.Intent;
import android.os.Bundle;

import com.talnelix.AndroidSceneGraph.BaseActivity;

/**
 * Activity that lists Zap history and bookmarks.
 */
public class HistoryActivity extends BaseActivity implements HistoryListFragment.OnHistoryEntrySelected {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        replaceFragment(new HistoryFragment());
    }

    public void historyGroupSelected(HistoryManager.HistoryType inHistoryType, String inParent, String inParentTitle) {
        moveToFragment(HistoryListFragment.construct(inHistoryType, inParent, inParentTitle));
    };

    public void historyLeafSelected(HistoryManager.HistoryType inHistoryType, String inZapUrl) {
        Intent returnIntent = new Intent();
        // The type travels as an int from HistoryType.toInt, so the receiver must map it back with
        // HistoryType.fromInt.
        returnIntent.putExtra("launchDeepLinkMethod", HistoryManager.HistoryType.toInt(inHistoryType));
        returnIntent.putExtra("launchDeepLink", inZapUrl);
        setResult(RESULT_OK, returnIntent);
        finish();
    };
}
