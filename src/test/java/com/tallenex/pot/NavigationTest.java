package com.tallenex.pot;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tallenex.pot.user.Contacts;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The navigation drawer and the options menu of the pot list. */
public class NavigationTest extends PotTestBase {

    /** The pot list of a signed-in user whose own record contact sync has stored. */
    private static ShowPOTGroups potList(String name) {
        String email = signedInUser(name, "5550001111");
        new Contacts(app()).getContact(email, app());
        prefs().edit().putString("share_code", "SC" + email.hashCode()).putString("VERIFIED_PHONE", "+15550001111").commit();
        ShowPOTGroups list = Robolectric.buildActivity(ShowPOTGroups.class).setup().get();
        drain(list);
        return list;
    }

    private static void drain(Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) ;
    }

    /** Clicks drawer row i and returns the screen it starts. */
    private static Intent clickItem(ShowPOTGroups list, RecyclerView rv, int i) {
        rv.findViewHolderForAdapterPosition(i).itemView.performClick();
        return nextStarted(list);
    }

    private static void layOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 3000);
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerShowsUserAndOpensEveryItem() {
        ShowPOTGroups list = potList("Nadia Quill");
        assertEquals("Nadia Quill", text(list, R.id.textViewdpName));

        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recyclerView);
        layOut(rv);
        assertEquals(7, rv.getAdapter().getItemCount());

        assertEquals(UploadListActivity.class.getName(), clickItem(list, rv, 0).getComponent().getClassName());
        UploadListActivity uploads = Robolectric.buildActivity(UploadListActivity.class).setup().get();
        assertEquals(0, uploads.getListAdapter().getCount());
        assertEquals("No pending uploads", text(uploads, android.R.id.empty));
        new com.tallenex.pot.common.DatabaseHandler(app()).addToUploadQueue("/sdcard/pot2/a.jpg", "", "", "0", "", "a.jpg", "0", "P", "1");
        uploads = Robolectric.buildActivity(UploadListActivity.class).setup().get();
        assertEquals("/sdcard/pot2/a.jpg", uploads.getListAdapter().getItem(0));

        Intent share = chosen(clickItem(list, rv, 1));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(prefs().getString("share_code", null)));

        Intent mail = chosen(clickItem(list, rv, 2));
        assertEquals("message/rfc822", mail.getType());
        assertEquals("feedback@pot.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("version 1.0"));

        Intent tutorial = clickItem(list, rv, 3);
        assertEquals(ScreenSlidePageActivity.class.getName(), tutorial.getComponent().getClassName());
        ViewPager pager = (ViewPager) Robolectric.buildActivity(ScreenSlidePageActivity.class, tutorial).setup().get()
                .findViewById(R.id.pager);
        assertTrue(pager.getAdapter().getCount() > 1);
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());

        Intent about = clickItem(list, rv, 4);
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        About aboutScreen = Robolectric.buildActivity(About.class, about).setup().get();
        assertEquals("POT", text(aboutScreen, R.id.textViewAppName));
        assertEquals("Version 1.0", text(aboutScreen, R.id.textViewVersion));

        Intent store = clickItem(list, rv, 5);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.tallenex.pot", store.getDataString());

        assertEquals(UserGoogleAPIClient.class.getName(), clickItem(list, rv, 6).getComponent().getClassName());

        // With a row deleted, every row below it keeps its own action.
        ((NavAdapter) rv.getAdapter()).delete(0);
        layOut(rv);
        assertEquals(UserGoogleAPIClient.class.getName(), clickItem(list, rv, 5).getComponent().getClassName());

        // The header image opens the user's own info, whose button changes the number.
        list.findViewById(R.id.imageViewback).performClick();
        PotUserInfo info = follow(list, PotUserInfo.class);
        assertEquals("Nadia Quill", text(info, R.id.textViewUserName));
        assertEquals(prefs().getString("defaultEmail", null), text(info, R.id.textViewUserEmail));
        assertEquals("+15550001111", text(info, R.id.textViewUserPhone));
        info.findViewById(R.id.buttonChangePhone).performClick();
        assertEquals(PhoneVerifyManual.class.getName(), nextStarted(info).getComponent().getClassName());
    }

    @Test
    public void optionsMenuAboutShareAndLogout() {
        ShowPOTGroups list = potList("Omar Vance");

        shadowOf(list).clickMenuItem(R.id.action_about);
        assertEquals(About.class.getName(), nextStarted(list).getComponent().getClassName());

        shadowOf(list).clickMenuItem(R.id.action_share);
        Intent share = chosen(nextStarted(list));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(prefs().getString("share_code", null)));
        assertFalse(list.isFinishing());

        shadowOf(list).clickMenuItem(R.id.logout);
        assertEquals(UserGoogleAPIClient.class.getName(), nextStarted(list).getComponent().getClassName());
        assertTrue(list.isFinishing());
    }
}
