package com.talnora.android.followme;

import static com.talnora.android.followme.AppViewer.open;
import static com.talnora.android.followme.AppViewer.screen;
import static com.talnora.android.followme.AppViewer.seen;
import static com.talnora.android.followme.ExhibitorsAndPeopleTest.assertShows;
import static com.talnora.android.followme.ExhibitorsAndPeopleTest.shown;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnora.android.followme.friend.FriendDetailFragment;
import com.talnora.android.followme.friend.FriendScheduleFragment;
import com.talnora.android.followme.test_show.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends and the message center, in a JVM of their own. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Before
    public void start() throws Exception {
        AppViewer.openShow("expo2027");
    }

    @After
    public void stop() throws Exception {
        // Runs after each test, so no server is left running into the next one.
        AppViewer.server.stop();
    }

    private static void fillProfile() {
        // commit writes synchronously, so the next link opened already sees the name and email.
        // friendCodeNeedsAFilledProfile shows that without these fields the code is refused.
        ShellUtils.getSharedPreferences(AppViewer.current, "FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Ida").putString("last_name", "Berg")
                .putString("email", "ida@example.com").commit();
    }

    /** With a filled profile, the user adds Dana Kowalski (fm501) of the sample show by her friend code. */
    private static void befriendDana() throws Exception {
        fillProfile();
        open("followme://friendCode?code=DANA27");
        // The friend code is accepted only because fillProfile ran first.
        assertTrue(screen(), screen().contains("Success"));
        open("followme://friends");
        await("Dana Kowalski");
    }

    /** Settles until the screen shows the text: on a busy machine the app's background work may outlast one settle. */
    private static void await(String text) throws Exception {
        // At most ten settles, stopping early once the text shows. If it never shows, the assert
        // below fails and reports the whole screen.
        for (int i = 0; i < 10 && !screen().contains(text); i++) {
            AppViewer.settle();
        }
        assertTrue(screen(), screen().contains(text));
    }

    @Test
    public void friendByCodeThenShareWithThem() throws Exception {
        befriendDana();
        // The share screen for exhibitor x1 lists friends to share with, so the new friend appears
        // there.
        assertShows(open("followme://share?exhibitor=x1"), ShareFriendsListFragment.class, "Kowalski");
    }

    @Test
    public void friendDetailScheduleAndMessage() throws Exception {
        befriendDana();
        open("followme://friend?id=fm501");
        Fragment friend = shown(FriendDetailFragment.class);
        assertShows(friend, FriendDetailFragment.class, "Kowalski");
        // Both links are tapped on the same detail view held in friend, so the schedule and the
        // message screens each open from the friend's detail.
        AppViewer.tapLink(friend.getView(), "followme://friendSchedule");
        assertShows(shown(FriendScheduleFragment.class), FriendScheduleFragment.class, "June 15, 2027"); // the day of her e4
        AppViewer.tapLink(friend.getView(), "followme://friendMessage");
        Fragment send = shown(SendMessageFragment.class);
        ((EditText) send.getView().findViewById(R.id.send_body)).setText("See you at the keynote");
        // Clicking send and then settling lets the send finish and post its toast before it is
        // read.
        send.getView().findViewById(R.id.send_button).performClick();
        AppViewer.settle();
        assertTrue("Message Sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void removeAFriend() throws Exception {
        befriendDana();
        open("followme://friend?id=fm501");
        AppViewer.tapLink(shown(FriendDetailFragment.class).getView(), "followme://friendRemove");
        // The positive button confirms the removal dialog that the remove link raises.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppViewer.settle();
        // After removal, the share list for x1 no longer names the friend.
        assertFalse(seen(open("followme://share?exhibitor=x1").getView()).contains("Kowalski"));
    }

    /** The device's contacts, refusing every new entry. */
    public static class RefusingContacts extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(android.net.Uri u) { return null; }
        public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** The device's contacts refuse the friend's entry: the app does not say it was exported. */
    @Test
    public void aFriendTheAddressBookRefusesIsNotReportedExported() throws Exception {
        // Grants WRITE_CONTACTS so the export goes on to reach the provider registered on the next
        // line.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_CONTACTS);
        org.robolectric.Robolectric.setupContentProvider(RefusingContacts.class, android.provider.ContactsContract.AUTHORITY);
        befriendDana();
        open("followme://friend?id=fm501");
        AppViewer.tapLink(shown(FriendDetailFragment.class).getView(), "followme://friendAddress");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppViewer.settle();
        // Any other toast, or none, passes; only the success text is ruled out.
        assertFalse("Exported to Address Book".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void friendRequestFromAPerson() throws Exception {
        fillProfile();
        // The friend request link is tapped on person pe1's screen, after a profile has been
        // filled in.
        AppViewer.tapLink(open("followme://person?person=pe1").getView(), "followme://friendRequest");
        assertTrue(screen(), screen().contains("request has been successfully sent"));
    }

    @Test
    public void messageCenterOpensOnFriendsAndMessages() throws Exception {
        open("followme://friends");
        // The message center is looked up by its tag and kept, so the isVisible check after
        // opening messages tests that same instance.
        Fragment mc = ((FragmentActivity) AppViewer.current).getSupportFragmentManager().findFragmentByTag("MessageCenterFragment");
        assertTrue(seen(mc.getView()).contains("Friends"));
        open("followme://messages");
        assertTrue(mc.isVisible());
    }

    @Test
    public void friendCodeNeedsAFilledProfile() throws Exception {
        open("followme://friendCode?code=DANA27");
        assertTrue(screen(), screen().contains("fill out your profile"));
    }

    @Test
    public void readAMessageAfterASync() throws Exception {
        // Dana (fm501) writes to the user, as her app does
        HttpURLConnection post = (HttpURLConnection) new URL(SyncEngine.getServerUrl(AppViewer.current) + "/expo2027/android/sendMessage?fmid=fm501").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("{\"to\":[\"" + SyncEngine.getFmid(AppViewer.current) + "\"],\"subject\":\"Lunch?\",\"message\":\"At booth B2\"}").getBytes("UTF-8"));
        // 200 means the server took the message; any other code fails here, before any syncing.
        assertTrue(post.getResponseCode() == 200);
        // the user syncs until the Messages tab shows it (it lists messages sent before the current second)
        for (int i = 0; i < 10 && !screen().contains("Lunch?"); i++) {
            open("followme://sync");
            open("followme://messages");
        }
        ListView rows = AppViewer.find(shown(MessageCenterFragment.class).getView(), ListView.class);
        // The new message must be the first row of the list.
        assertTrue(seen(rows), seen(rows).startsWith("Lunch?"));
        // Clicking position 0 opens that row's detail; the view argument is null and the id is 0.
        rows.performItemClick(null, 0, 0);
        AppViewer.settle();
        assertShows(shown(MessageDetailFragment.class), MessageDetailFragment.class, "At booth B2");
        assertTrue(screen().contains("Dana Kowalski")); // the sender
    }
}
