/*
 * A pull-to-refresh grid view that adds forceRefresh, which starts a refresh from code instead of
 * from a user pull. The constructors pass straight through to the library class.
 */
package me.organize.android.view.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

public class OrganizePullToRefreshGridView extends PullToRefreshGridView {

    // Constructors

    public OrganizePullToRefreshGridView(Context context) {
        super(context);
    }

    public OrganizePullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrganizePullToRefreshGridView(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);
    }

    public OrganizePullToRefreshGridView(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }

    public void forceRefresh() {
        smoothScrollTo(-1);
        // Start refreshing shortly after the scroll begins
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Runnable runs on the view's UI thread about 100 ms later, and the qualified
                // this refers to the grid view rather than the Runnable.
                OrganizePullToRefreshGridView.this.setRefreshing();
            }
        }, 100L);
    }

}
