// Part of the small replacement for me.relex.photodraweeview, which no registry here serves.
package me.relex.photodraweeview;

import android.view.View;

public interface OnViewTapListener {
    /** x and y are the tap's place in the view, in pixels. */
    void onViewTap(View view, float x, float y);
}
