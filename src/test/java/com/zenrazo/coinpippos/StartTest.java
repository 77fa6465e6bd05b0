/*
 * Robolectric tests of the start-up list activity on a fresh device, on a paired phone-sized
 * screen and on a paired xlarge landscape screen. Pair writes settings through SettingsKeeper and
 * must run before the activity is built, because the tests show an unpaired start launching
 * settings and a paired start launching nothing. Started activities sit in the shadow's queue, and
 * each getNextStartedActivity call takes the next one in order.
 */
package com.zenrazo.coinpippos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zenrazo.coinpippos.data.DummyContent;
import com.zenrazo.utils.SettingsKeeper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start: the main list, the setup for an unpaired device, and each row's screen
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void UnpairedStartListsMenuAndOpensSetup() {
        // Pair is not called here, so setup() runs create, start and resume on a device with no
        // saved pairing.
        ZenraZoPOSListActivity activity = Robolectric.buildActivity(ZenraZoPOSListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        String[] labels = {"Sell", "Transactions", "Refund"};
        int[] icons = {R.drawable.sell, R.drawable.transactions, R.drawable.refund};
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(labels[i], ((TextView) row.findViewById(R.id.textViewMenuLabel)).getText().toString());
            // getCreatedFromResId compares the drawable's source resource ID rather than its
            // pixels.
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.imageViewMenuIcon)).getDrawable()).getCreatedFromResId());
        }
        // The unpaired start has already queued a SettingsActivity launch by itself. Taking it
        // here leaves the queue holding only what the menu click starts.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The m_setup menu item opens the same settings screen on demand.
        shadowOf(activity).clickMenuItem(R.id.m_setup);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void PhoneRowOpensItsScreenInOwnActivity() {
        Pair();
        ZenraZoPOSListActivity activity = Robolectric.buildActivity(ZenraZoPOSListActivity.class).setup().get();
        // With a device ID saved, the start launches nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ListView list = activity.findViewById(android.R.id.list);
        // Position 2 is the Refund row. On this default-size screen the click starts a separate
        // detail activity instead of filling a pane.
        shadowOf(list).performItemClick(2);

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZenraZoPOSDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Building the activity from the captured intent passes that intent's extras to the detail
        // screen, which uses them to pick the Refund item.
        ZenraZoPOSDetailActivity screen = Robolectric.buildActivity(ZenraZoPOSDetailActivity.class, detail).setup().get();
        // Idling runs the work the detail activity posted to the main looper, so the Refund button
        // exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.findViewById(R.id.ButtonProcessRefund));
        assertEquals("CoinPip POS - Refund", screen.getTitle().toString());
    }

    /**
     * The xlarge-land qualifier selects the two-pane layout. In it, section_detail_container
     * exists and already holds textViewAppName before any row is clicked.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void LargeScreenShowsItemBesideList() {
        Pair();
        ZenraZoPOSListActivity activity = Robolectric.buildActivity(ZenraZoPOSListActivity.class).setup().get();
        View container = activity.findViewById(R.id.section_detail_container);
        assertNotNull(container);
        assertNotNull(container.findViewById(R.id.textViewAppName));

        ListView list = activity.findViewById(android.R.id.list);
        // The Refund row's position comes from DummyContent rather than a hard-coded index.
        shadowOf(list).performItemClick(DummyContent.ITEMS.indexOf(DummyContent.ITEM_MAP.get(DummyContent.MenuType.REFUND)));
        shadowOf(Looper.getMainLooper()).idle();
        // In two-pane mode no activity starts; the Refund content replaces what is inside the same
        // container.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(container.findViewById(R.id.ButtonProcessRefund));
    }

    /**
     * Saves "device-1" and "USD" as the first two settings and passes null for the rest.
     */
    private static void Pair() {
        new SettingsKeeper(RuntimeEnvironment.getApplication())
                .SaveAllSettings("device-1", "USD", null, null, null, null, null, null, null);
    }
}
