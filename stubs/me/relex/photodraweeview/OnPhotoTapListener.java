// Part of the small replacement for me.relex.photodraweeview, which no registry here serves.
package me.relex.photodraweeview;

import android.view.View;

public interface OnPhotoTapListener {
    /** x and y are the tap's place in the image, as fractions (0..1) of its width and height. */
    void onPhotoTap(View view, float x, float y);
}
