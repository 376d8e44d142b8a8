package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.mivarix.paneslayout.PanesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The billing stand-in's answer and the shell's show list rules. */
@RunWith(RobolectricTestRunner.class)
public class FragsTest {

    @After
    public void tearDown() {
        // This runs after every test, even one that fails midway, because the answer is shared
        // static state for every test in the JVM.
        BillingHelper.setAnswerForTest(BillingHelper.PurchaseState.UNPAID);
    }

    @Test
    public void premiumPurchaseStaysUnpaid() {
        Context ctx = RuntimeEnvironment.getApplication();
        BillingHelper.setCompletedHandler(new PremiumDocumentFragment().mTransactionHandler);
        BillingHelper.requestPurchase(ctx, "doc1");
        // Idling the main looper runs the posted completion, so the handler has seen the UNPAID
        // result before the asserts read it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BillingHelper.latestPurchase.isPurchased());
        // An unpaid answer must leave no order row for doc1 in userPremiumDocuments.
        assertFalse(UserDatabase.queryHasResults(ctx, "SELECT orderId FROM userPremiumDocuments WHERE productId = ?", new String[]{"doc1"}));

        // With no handler and a PURCHASED answer, the next check runs without idling the looper,
        // so requestPurchase must set latestPurchase before it returns.
        BillingHelper.setCompletedHandler(null);
        BillingHelper.setAnswerForTest(BillingHelper.PurchaseState.PURCHASED);
        BillingHelper.requestPurchase(ctx, "doc2");
        assertTrue(BillingHelper.latestPurchase.isPurchased());
    }

    /**
     * The title is "Show " plus the abbreviation, for example "Show f1". startDate is the current
     * time, so every item carries a start date.
     */
    private static FMShow show(String abbr, String group) {
        FMShow s = new FMShow(abbr, "Show " + abbr);
        s.group = group;
        s.startDate = Calendar.getInstance();
        return s;
    }

    @Test
    public void showListKeepsOrderGroupsAndFilter() {
        PanesActivity activity = Robolectric.buildActivity(ShellFragmentActivity.class).get();
        List<FMShow> shows = Arrays.asList(show("f1", FMShow.FEATURED), show("i1", FMShow.INSTALLED),
                show("i2", FMShow.INSTALLED), show("p1", FMShow.PAST));

        String all = new TemplateShowList(activity, null, null).generateShowList(shows);
        // Index of each show's link in the page; indexOf gives -1 for a link that is absent.
        int f1 = all.indexOf("openshow://f1"), i1 = all.indexOf("openshow://i1"), i2 = all.indexOf("openshow://i2"), p1 = all.indexOf("openshow://p1");
        // Every later index must exceed f1, which is at least 0, so a missing link fails too. The
        // order means groups come out as featured, installed, past, with the input order kept
        // inside a group.
        assertTrue(f1 >= 0 && f1 < i1 && i1 < i2 && i2 < p1);
        assertTrue(all.indexOf(">Featured<") < f1 && all.indexOf(">Installed<") < i1 && all.indexOf(">Past<") > i2);
        // Equal first and last positions mean the Installed heading is written once, although two
        // installed shows follow it.
        assertEquals(all.indexOf(">Installed<"), all.lastIndexOf(">Installed<"));

        String browse = new TemplateShowList(activity, Collections.singletonMap("filter", "browse"), null).generateShowList(shows);
        // The browse filter drops installed shows and their heading but keeps featured and past
        // ones.
        assertFalse(browse.contains("openshow://i1") || browse.contains(">Installed<"));
        assertTrue(browse.contains("openshow://f1") && browse.contains("openshow://p1"));

        String installed = new TemplateShowList(activity, Collections.singletonMap("filter", "installed"), null).generateShowList(shows);
        assertTrue(installed.contains("openshow://i2") && !installed.contains("openshow://p1"));

        // An empty list yields the "No shows found" text and no link at all.
        String none = new TemplateShowList(activity, null, null).generateShowList(Collections.<FMShow>emptyList());
        assertTrue(none.contains("No shows found") && !none.contains("openshow://"));
    }

    @Test
    public void showListKeepsItsPageHead() {
        PanesActivity activity = Robolectric.buildActivity(ShellFragmentActivity.class).get();
        String page = new TemplateShowList(activity, null, null).generateShowList(Arrays.asList(show("f1", FMShow.FEATURED)));
        assertTrue(page, page.startsWith("<html><head>") && page.contains("<style>") && page.contains("openshow://f1"));
    }
}
