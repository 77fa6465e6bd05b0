/*
 * Replacement for the AmazingListView library's adapter (no registry serves it): a list adapter
 * that loads its rows page by page. It asks for the next page when the last row is shown while
 * more pages may come; the page counter starts at 1.
 */
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {
    public static final String TAG = AmazingAdapter.class.getSimpleName();

    private int page = 1;
    private boolean mayHaveMorePages = false;
    private boolean pageRequested = false;
    AmazingListView listView;

    public void nextPage() {
        page++;
    }

    public void resetPage() {
        page = 1;
    }

    public void notifyMayHaveMorePages() {
        mayHaveMorePages = true;
        pageRequested = false;
        ShowLoading(false);
        notifyDataSetChanged();
    }

    public void notifyNoMorePages() {
        mayHaveMorePages = false;
        ShowLoading(false);
        notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);
        if (position == getCount() - 1 && mayHaveMorePages && !pageRequested) {
            pageRequested = true;
            ShowLoading(true);
            onNextPageRequested(page);
        }
        return view;
    }

    private void ShowLoading(boolean show) {
        if (listView != null)
            listView.ShowLoading(show);
    }

    protected abstract void onNextPageRequested(int page);

    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    public abstract void configurePinnedHeader(View header, int section, int alpha);
}
