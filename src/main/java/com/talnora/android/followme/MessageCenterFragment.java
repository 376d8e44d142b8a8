/*
 * Builds and draws the side menu's message center: a profile line, four tabs and a list of rows.
 * reload runs fetch off the UI thread, which reads personal activities, alerts, messages, friends
 * and the profile into one list of rows per tab. It then redraws on the UI thread through
 * updateMessageCenterData. A row's link is opened through PanesURILauncher, so details open over
 * the menu. Static helpers reach the single fragment of a PanesActivity through getInstance, which
 * adds it as the activity's menu fragment when none is found.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.Conveniences.AlertConveniences;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.AttendeeData;
import com.talnora.android.followme.DataTypes.UserMessage;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.PanesActivity;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The message center: the root of the side menu, with the user's profile line and four tabs,
 * activity, alerts, messages and friends (with friend requests). A row opens through the app's
 * router (alert, message, friend, friendCode links), so details open in the menu on top of it.
 * There is one per activity: getInstance finds it, or makes it the activity's menu fragment.
 */
public class MessageCenterFragment extends TimedFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "MessageCenterFragment";
    /**
     * Tab indexes double as positions in TAB_NAMES and in the per-tab lists of rows, so all three
     * must keep the same order.
     */
    static final int TAB_ACTIVITY = 0, TAB_ALERTS = 1, TAB_MESSAGES = 2, TAB_FRIENDS = 3;
    private static final String[] TAB_NAMES = {"Activity", "Alerts", "Messages", "Friends"};

    /** Set when the data was refetched from outside, so the next update redraws. */
    public boolean update;

    /**
     * Held weakly, so this static cannot keep a fragment, or its activity through host, reachable
     * after they are gone.
     */
    private static WeakReference<MessageCenterFragment> latest;
    private PanesActivity host;
    /**
     * Alerts is shown first until another tab is selected.
     */
    private int selectedTab = TAB_ALERTS;
    /**
     * Written whole by the background fetch and read on the UI thread; volatile makes the finished
     * lists visible to that thread.
     */
    private volatile List<List<Row>> rows;
    private volatile String profileLine;
    private ListView list;
    private LinearLayout tabs;

    /** One line of a tab: its text, whether it is unread, and the link it opens. */
    static class Row {
        String title, caption, link;
        boolean unread;

        Row(String title, String caption, String link, boolean unread) {
            this.title = title;
            this.caption = caption;
            this.link = link;
            this.unread = unread;
        }
    }

    public MessageCenterFragment() {
        super();
        fragmentTag = TAG;
    }

    /**
     * Looks up the fragment by tag first, then the one made last for the same activity. A new one
     * is made and set as the menu fragment only when both miss, so repeated calls before the
     * transaction commits create no duplicates.
     */
    public static MessageCenterFragment getInstance(PanesActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (f instanceof MessageCenterFragment) {
            return (MessageCenterFragment) f;
        }
        // The one made last is kept too: until its transaction runs, the tag finds nothing.
        MessageCenterFragment current = latest != null ? latest.get() : null;
        // A fragment made for another activity is not reused: host must match.
        if (current == null || current.host != activity) {
            current = new MessageCenterFragment();
            current.host = activity;
            latest = new WeakReference<>(current);
            activity.setMenuFragment(current);
        }
        return current;
    }

    /**
     * Phones get the whole screen width, while panes tablets cap it at 320dp. At density 2.0 the
     * cap is 640 pixels, so a 1600-pixel screen gives 640 and a 600-pixel screen gives 600.
     */
    public static int getMessageCenterWidth(Context ctx) {
        int screen = ctx.getResources().getDisplayMetrics().widthPixels;
        if (!Theming.isPanesTablet(ctx)) {
            return screen;
        }
        return Math.min(screen, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, ctx.getResources().getDisplayMetrics()));
    }

    public static void openAlertsTab(Context ctx) { showTab(ctx, TAB_ALERTS, false); }
    public static void openMessagesTab(Context ctx) { showTab(ctx, TAB_MESSAGES, false); }
    public static void openFriendsTab(Context ctx) { showTab(ctx, TAB_FRIENDS, false); }

    public static void refreshFriends(Context ctx) {
        if (ctx instanceof PanesActivity) {
            getInstance((PanesActivity) ctx).updateFriendsData();
        }
    }

    public static void updateProfile(Context ctx) {
        if (ctx instanceof PanesActivity) {
            getInstance((PanesActivity) ctx).reload();
        }
    }

    /**
     * With open false this only changes the selected tab and redraws. Only the select methods,
     * which pass true, open the menu.
     */
    private static void showTab(Context ctx, int tab, boolean open) {
        if (ctx instanceof PanesActivity) {
            getInstance((PanesActivity) ctx).select(tab, open);
        }
    }

    public void selectActivityFeed() { select(TAB_ACTIVITY, true); }
    public void selectAlerts() { select(TAB_ALERTS, true); }
    public void selectMessages() { select(TAB_MESSAGES, true); }
    public void selectFriends() { select(TAB_FRIENDS, true); }

    public void updateFriendsData() { reload(); }
    public void updateActivityFeed() { reload(); }

    /** A changed alert alters the alerts tab and its unread count: the data is read again. */
    public void updateAlertData(String alertId, String alertType) { reload(); }

    /** A scanned friend code: kept as a pending friend, which the next user sync sends. */
    public void createFriendRequest(String fmid, String mdsId, String friendToken, String firstName, String lastName) {
        // host is set on attach; activity is used when host is not yet set.
        Context ctx = host != null ? host : activity;
        UserDatabase.addPendingFriend(ctx, fmid, mdsId, friendToken, firstName, lastName);
        UserDatabase.logAction(ctx, "Friend Request Created", fmid);
        SyncEngine.userInfoUpdated(ctx);
        reload();
    }

    /**
     * With open, the menu returns to its root and is shown if closed. The redraw uses the rows
     * already fetched; it does not read them again.
     */
    private void select(int tab, boolean open) {
        selectedTab = tab;
        if (open && host != null) {
            host.openRootMenu();
            if (!host.isMenuOpen()) {
                host.showMenu();
            }
        }
        updateMessageCenterData();
    }

    @Override
    public void onAttach(android.app.Activity act) {
        super.onAttach(act);
        // The cast requires a PanesActivity host; any other activity fails here.
        host = (PanesActivity) act;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.message_center);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Message Center");
        new MessageCenterNav(this, findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Message Center"), true);
        list = (ListView) findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setOnItemClickListener(this);
        tabs = (LinearLayout) findViewById(R.id.mc_tabs);
        findViewById(R.id.mc_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://profile"), MessageCenterFragment.this);
            }
        });
        // The first fetch starts here. Until it ends, rows is null and updateMessageCenterData
        // draws nothing.
        reload();
    }

    /** Reads everything again off the UI thread, then redraws. */
    void reload() {
        // Before attach both may be null, and then nothing is read.
        final Context ctx = host != null ? host : activity;
        if (ctx == null) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                fetchMessageCenterData(ctx);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                updateMessageCenterData();
            }
        }.execute();
    }

    /** Reads the tabs' rows from the user and show databases. Runs off the UI thread. */
    public void fetchMessageCenterData(Context ctx) {
        // Any exception in the read is logged and reported silently, leaving rows and profileLine
        // as they were. The redraw still follows in onPostExecute.
        try {
            fetch(ctx);
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    private void fetch(Context ctx) {
        String scheme = SyncEngine.urlscheme(ctx);
        DateFormat format = Temporal.getDateTimeFormat(ctx);
        List<List<Row>> data = new ArrayList<>();
        // One empty list per tab, so a tab with no rows still has a list and shows the empty view.
        for (int i = 0; i < TAB_NAMES.length; i++) {
            data.add(new ArrayList<Row>());
        }
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT fromName, message, date, fromLink FROM personalActivities ORDER BY date DESC", null);
        while (c.moveToNext()) {
            // Activity rows never count as unread. fromLink may be null, and such a row opens
            // nothing.
            data.get(TAB_ACTIVITY).add(new Row(c.isNull(0) ? "" : c.getString(0), c.isNull(1) ? "" : c.getString(1), c.getString(3),
                    false));
        }
        c.close();
        for (Alert a : AlertConveniences.getAllAlerts(ctx)) {
            // Each alert links to alert with its server id and lowercased type. Unread alerts are
            // bold and counted in the tab label.
            data.get(TAB_ALERTS).add(new Row(a.title, a.date != null ? format.format(a.date) : "",
                    scheme + "://alert?alert=" + a.serverId + "&type=" + AlertConveniences.getAlertType(a).toLowerCase(), !a.read));
        }
        for (UserMessage m : AlertConveniences.getAllUserMessages(ctx, true)) {
            // A null or empty subject falls back to the localized "Message".
            data.get(TAB_MESSAGES).add(new Row(m.subject != null && m.subject.length() > 0 ? m.subject : SyncEngine.localizeString(ctx, "Message"),
                    m.date != null ? format.format(m.date) : "", scheme + "://message?message=" + m.serverId, !m.read));
        }
        List<Row> friends = data.get(TAB_FRIENDS);
        // The friends tab lists open requests first, then pending friends, then friends. Requests
        // alone are marked unread, so they alone make that tab's count. Uri.encode keeps the
        // request key intact as a single query value.
        c = UserDatabase.getDatabase(ctx).rawQuery("SELECT firstName, lastName, key FROM friendRequests WHERE ignored != 1", null);
        while (c.moveToNext()) {
            friends.add(new Row(name(c), SyncEngine.localizeString(ctx, "Friend Request", "Friend Request", "Friends"),
                    scheme + "://friendCode?code=" + Uri.encode(c.getString(2)), true));
        }
        c.close();
        c = UserDatabase.getDatabase(ctx).rawQuery("SELECT firstName, lastName FROM pendingFriends ORDER BY UPPER(lastName), UPPER(firstName)", null);
        while (c.moveToNext()) {
            // Pending friends carry no link, so a click on them does nothing.
            friends.add(new Row(name(c), SyncEngine.localizeString(ctx, "Pending", "Pending", "Friends"), null, false));
        }
        c.close();
        // Friends are sorted case-insensitively by last name, then first name.
        c = UserDatabase.getDatabase(ctx).rawQuery("SELECT firstName, lastName, serverId FROM friends ORDER BY UPPER(lastName), UPPER(firstName)", null);
        while (c.moveToNext()) {
            friends.add(new Row(name(c), "", scheme + "://friend?id=" + c.getString(2), false));
        }
        c.close();
        AttendeeData me = MyProfileRepository.getAttendeeData(ctx);
        // The profile line is the trimmed name with the company on a second line. When there is no
        // profile data, it is the localized "My Profile".
        profileLine = me != null ? me.name.trim() + (me.company != null ? "\n" + me.company : "")
                : SyncEngine.localizeString(ctx, "My Profile");
        // rows is set last, so a redraw never sees a half-filled set of lists.
        rows = data;
    }

    private static String name(Cursor c) {
        // Joins first and last name with a space and trims, so a missing part leaves no stray
        // space; two nulls give an empty string.
        return ((c.isNull(0) ? "" : c.getString(0)) + " " + (c.isNull(1) ? "" : c.getString(1))).trim();
    }

    /** Redraws the tabs, with their unread counts, and the rows of the selected tab. */
    public void updateMessageCenterData() {
        // Cleared on every call, even when nothing can be drawn yet.
        update = false;
        // Nothing is drawn before the views exist, before the first fetch ends, or after detach.
        if (list == null || rows == null || !isAdded()) {
            return;
        }
        ((TextView) findViewById(R.id.mc_profile)).setText(profileLine);
        // The tab bar is rebuilt on each redraw, with counts taken from the rows. For example,
        // three unread alerts label that tab "Alerts (3)".
        tabs.removeAllViews();
        for (int i = 0; i < TAB_NAMES.length; i++) {
            int unread = 0;
            for (Row row : rows.get(i)) {
                if (row.unread) unread++;
            }
            TextView tab = new TextView(activity);
            String label = SyncEngine.localizeString(activity, TAB_NAMES[i], TAB_NAMES[i], "Message Center");
            tab.setText(unread > 0 ? label + " (" + unread + ")" : label);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(i == selectedTab ? Color.WHITE : Color.BLACK);
            tab.setBackgroundColor(i == selectedTab ? 0xFF006BBD : 0xFFE4E4E4);
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index, false);
                }
            });
            // Width 0 with weight 1 shares the bar equally among the four tabs.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        ((TextView) findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(activity, "Nothing to show"));
        // The adapter wraps the selected tab's list; when that list is empty, the list shows the
        // empty view with "Nothing to show".
        list.setAdapter(new RowAdapter(rows.get(selectedTab)));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Row row = (Row) parent.getItemAtPosition(position);
        // Rows with a null or empty link, such as pending friends and linkless activities, do
        // nothing.
        if (row.link != null && row.link.length() > 0) {
            PanesURILauncher.launchUri(activity, Uri.parse(row.link), this);
        }
    }

    private class RowAdapter extends BaseAdapter {
        private final List<Row> items;

        RowAdapter(List<Row> items) {
            this.items = items;
        }

        public int getCount() { return items.size(); }
        public Object getItem(int position) { return items.get(position); }
        public long getItemId(int position) { return position; }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled TextView is reused, so every attribute, the typeface above all, is set
            // again for each row.
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
            view.setPadding(pad, pad, pad, pad);
            view.setTextColor(Color.BLACK);
            Row row = items.get(position);
            // The caption goes on a second line only when it is non-empty.
            view.setText(row.caption != null && row.caption.length() > 0 ? row.title + "\n" + row.caption : row.title);
            view.setTypeface(null, row.unread ? Typeface.BOLD : Typeface.NORMAL);
            return view;
        }
    }
}
