// Stand-in for MuPDF's MuPDFReaderView (com.artifex.mupdfdemo, not served by any registry): a
// scrolling list of the page views given by a MuPDFPageAdapter. The real view's callbacks for page
// changes, taps and hits are declared for subclasses to override; the plain list calls none.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.widget.ListView;

public class MuPDFReaderView extends ListView {

    public MuPDFReaderView(Activity activity) {
        super(activity);
    }

    protected void onMoveToChild(int i) {
    }

    protected void onTapMainDocArea() {
    }

    protected void onDocMotion() {
    }

    protected void onHit(Hit item) {
    }
}
