// Stand-in: the app's name for se.emilsjolander.stickylistheaders.StickyListHeadersAdapter.
package com.calravo.SLV;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public interface SLVStickyListHeadersAdapter extends StickyListHeadersAdapter {
}
