/*
 * Hosts the detail fragment in its own window for one menu item: the item's ordinal arrives as an
 * int extra, 0 when absent, and is handed on as the fragment's argument.
 */
package com.zenrazo.coinpippos;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The chosen menu item's screen, on a phone
 */
public class ZenraZoPOSDetailActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zenrazo_detail);

        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // already added, and adding again would stack a second one.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putInt(ZenraZoPOSDetailFragment.ARG_ITEM_ID,
                    getIntent().getIntExtra(ZenraZoPOSDetailFragment.ARG_ITEM_ID, 0));
            ZenraZoPOSDetailFragment fragment = new ZenraZoPOSDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.section_detail_container, fragment).commit();
        }
    }
}
