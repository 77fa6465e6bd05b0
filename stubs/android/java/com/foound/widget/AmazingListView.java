/*
 * Replacement for the AmazingListView library's list (no registry serves it): a list view that
 * shows its loading view at the end while its AmazingAdapter loads a page.
 */
package com.foound.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AmazingListView extends ListView {
    private View loadingView;

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingView(View view) {
        loadingView = view;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (loadingView != null && getFooterViewsCount() == 0) {
            FrameLayout footer = new FrameLayout(getContext());
            footer.addView(loadingView);
            loadingView.setVisibility(View.GONE);
            addFooterView(footer, null, false);
        }
        if (adapter instanceof AmazingAdapter)
            ((AmazingAdapter) adapter).listView = this;
        super.setAdapter(adapter);
    }

    void ShowLoading(boolean show) {
        if (loadingView != null)
            loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
