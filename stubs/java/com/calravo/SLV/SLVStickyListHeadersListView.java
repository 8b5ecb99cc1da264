// Stand-in: the app's name for se.emilsjolander.stickylistheaders.StickyListHeadersListView, which does the work.
package com.calravo.SLV;

import android.content.Context;
import android.util.AttributeSet;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SLVStickyListHeadersListView extends StickyListHeadersListView {

    public SLVStickyListHeadersListView(Context context) {
        super(context);
    }

    public SLVStickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
