package com.zenrazo.coinpippos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrazo.coinpippos.data.DummyContent;

import java.util.ArrayList;
import java.util.List;

/**
 * A list fragment representing a list of Items. This fragment also supports
 * tablet devices by allowing list items to be given an 'activated' state upon
 * selection. This helps indicate which item is currently being viewed in
 * two-pane mode.
 */

public class ZenraZoPOSListFragment extends ListFragment {


    /**
     * Static. It holds every row inflated since the last onCreate, so clearing backgrounds reaches
     * all of them.
     */
    static private ArrayList<View> mMenuItemList = new ArrayList<View>();
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position. Only used on tablets.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Static, so the highlight survives fragment recreation. It is null until the first click.
     */
    static private Integer mLastPosition = null;

    /**
     * Inflates a new row on every call, ignoring convertView, and records each row in
     * mMenuItemList.
     */
    public class IconListAdapter extends ArrayAdapter<DummyContent.DummyItem> {
        Context myContext;
        List<DummyContent.DummyItem> mItems;

        public IconListAdapter(Context context, int layoutResourceId, List<DummyContent.DummyItem> items) {
            super(context, layoutResourceId, items);
            this.myContext = context;
            this.mItems = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.main_menu_row, parent, false);

            TextView label = (TextView) row.findViewById(R.id.textViewMenuLabel);
            label.setText(mItems.get(position).content);

            ImageView icon = (ImageView) row.findViewById(R.id.imageViewMenuIcon);
            icon.setImageResource(mItems.get(position).icon);

            // The highlight is restored only in the two-pane layout, where the detail container
            // exists.
            if (mLastPosition != null && position == mLastPosition
                    && getActivity().findViewById(R.id.section_detail_container) != null) {
                // Same colour as the click highlight in onListItemClick.
                row.setBackgroundColor(Color.rgb(68, 157, 239));
            }
            mMenuItemList.add(row);
            return row;
        }
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(DummyContent.MenuType id);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(DummyContent.MenuType id) {


        }
    };

    /**
     * The current activated item position. Only used on tablets.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ZenraZoPOSListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the adapter to convert the array to views
        IconListAdapter myListAdapter = new IconListAdapter(getActivity(), R.layout.main_menu_row, DummyContent.ITEMS);

        // Attach the adapter to a ListView
        mMenuItemList.clear();
        // mMenuItemList was cleared just above, so rows from a previous instance are no longer
        // reset on click.
        setListAdapter(myListAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Fails at attach time instead of on the first click.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Restore default background color
        for (View menu_item: mMenuItemList)
            menu_item.setBackgroundResource(0);

        view.setBackgroundColor(Color.rgb(68, 157, 239));
        // Remembered so getView can re-highlight the row after the list is rebuilt.
        mLastPosition = position;

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(DummyContent.ITEMS.get(position).id);

        // In the single-pane layout, the detail opens elsewhere, so the highlight is only brief
        // feedback and is removed after 1000 ms.
        if (getActivity().findViewById(R.id.section_detail_container) == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Restore default background color
                    for (View menu_item : mMenuItemList)
                        menu_item.setBackgroundResource(0);
                }
            }, 1000);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        // INVALID_POSITION unchecks the previously activated row instead of checking a new one.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
}
