package com.zenrazo.coinpippos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenrazo.coinpippos.data.DummyContent;
import com.zenrazo.utils.SettingsKeeper;

/**
 * The app's main screen: the menu list, and on a large screen the chosen item's screen beside it
 */
public class ZenraZoPOSListActivity extends FragmentActivity implements ZenraZoPOSListFragment.Callbacks {

    /**
     * Whether the activity is in two-pane mode (large screen)
     */
    private boolean mTwoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zenrazo_list);

        // Only the two-pane layout has the detail container, so its presence alone decides the
        // mode.
        if (findViewById(R.id.section_detail_container) != null) {
            mTwoPane = true;
            ((ZenraZoPOSListFragment) getSupportFragmentManager().findFragmentById(R.id.section_list))
                    .setActivateOnItemClick(true);
            // On a fresh start the right pane shows the NONE item; after recreation the restored
            // fragment stays as it was.
            if (savedInstanceState == null)
                onItemSelected(DummyContent.MenuType.NONE);
        }

        // An unpaired device is sent to the setup first
        if (new SettingsKeeper(this).GetDeviceID() == null)
            startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // The support library's FragmentActivity inflates <fragment> tags in this form only
        return onCreateView(name, context, attrs);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.m_setup) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback method from {@link ZenraZoPOSListFragment.Callbacks} indicating
     * that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(DummyContent.MenuType id) {
        // Two panes use replace, not add, so each choice swaps the one detail fragment. One pane
        // starts the detail activity with the same ordinal as an extra.
        if (mTwoPane) {
            Bundle arguments = new Bundle();
            // The item travels as its ordinal, so reordering MenuType's constants changes the
            // number each one sends.
            arguments.putInt(ZenraZoPOSDetailFragment.ARG_ITEM_ID, id.ordinal());
            ZenraZoPOSDetailFragment fragment = new ZenraZoPOSDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.section_detail_container, fragment).commit();
        } else {
            Intent detailIntent = new Intent(this, ZenraZoPOSDetailActivity.class);
            detailIntent.putExtra(ZenraZoPOSDetailFragment.ARG_ITEM_ID, id.ordinal());
            startActivity(detailIntent);
        }
    }
}
