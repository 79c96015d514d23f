/*
 * Shows one image file full screen: a still picture in a zoomable PhotoDraweeView, or a GIF played
 * by Glide in a plain ImageView, chosen by how the path ends. onCreateView reads the path from the
 * arguments set by newInstance, logs a screen view and, for users who have not purchased, puts a
 * banner ad in the adViewRoot container. The ad view is created there but loaded only on the first
 * layout pass, and only while the fragment is added and attached, which onAttach and onDetach
 * track in isAttached. onDestroyView destroys the ad and resets the load flag, and
 * onConfigurationChanged hides the banner in landscape.
 */
package zenbelio.com.videoediting.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;

import java.io.File;

import me.relex.photodraweeview.OnPhotoTapListener;
import me.relex.photodraweeview.OnViewTapListener;
import me.relex.photodraweeview.PhotoDraweeView;

import zenbelio.com.videoediting.R;
import zenbelio.com.videoediting.VideoEditingApp;

public class PictureFragment extends Fragment {

    /**
     * Set only after the path is found non-empty and the file exists, so it stays null in the
     * other cases.
     */
    private PhotoDraweeView mPhotoDraweeView;
    private File currentimg;
    private String filePath;
    /**
     * Non-null only between onCreateView and onDestroyView, and only for a user who has not
     * purchased; onConfigurationChanged does nothing while it is null.
     */
    private AdView mAdView;
    /**
     * Set in onCreateView only for an existing file and nulled in onDestroyView, so a layout pass
     * that arrives later sees null.
     */
    private FrameLayout llAd;
    /**
     * True once the first layout pass has started the banner load for the current view.
     */
    private boolean initialLayoutComplete;
    /**
     * Set in onAttach and cleared in onDetach; checked together with isAdded() before the banner
     * is loaded.
     */
    private boolean isAttached;

    // Creates a fragment that shows the image or GIF at the given path. The path goes in the
    // arguments, which a fragment recreated by the system gets back.
    public static PictureFragment newInstance(String filePath) {
        PictureFragment fragment = new PictureFragment();
        Bundle args = new Bundle();
        args.putString("filePath", filePath);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isAttached = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mAdView != null) {
            // Any orientation other than landscape, including portrait and undefined, shows the
            // banner again.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mAdView.setVisibility(View.GONE);
            } else {
                mAdView.setVisibility(View.VISIBLE);
            }
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflator, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflator.inflate(R.layout.picture, null);
        // requireArguments throws if the fragment has no arguments, so it must be built through
        // newInstance or given a Bundle.
        this.filePath = requireArguments().getString("filePath");

        // A missing or empty path shows an error toast and returns the bare layout; no image or ad
        // is set up, so mPhotoDraweeView and mAdView stay null.
        if (this.filePath == null || this.filePath.isEmpty()) {
            Toast.makeText(rootView.getContext(), getResources().getString(R.string.sorry_wrong), Toast.LENGTH_LONG).show();
            return rootView;
        }
        this.currentimg = new File(this.filePath);

        final VideoEditingApp app = (VideoEditingApp) getActivity().getApplication();
        if (this.currentimg != null) {


            // A path to a file that does not exist returns the layout with no image, no toast and
            // no ad code run.
            if (currentimg.exists()) {

                mPhotoDraweeView = rootView.findViewById(R.id.pic);

                ImageView ivGif = rootView.findViewById(R.id.tv_gif);
                // The test is case-sensitive and looks only at the last three characters:
                // "clip.gif" goes to Glide, while "clip.GIF" or "a.png" goes to the photo view.
                if (!filePath.endsWith("gif")) {
                    ivGif.setVisibility(View.GONE);
                    mPhotoDraweeView.setPhotoUri(Uri.fromFile(this.currentimg));

                    // The tap listeners do nothing, and the long-click listener returns true so a
                    // long press counts as handled and goes no further.
                    mPhotoDraweeView.setOnPhotoTapListener(new OnPhotoTapListener() {
                        @Override
                        public void onPhotoTap(View view, float x, float y) {

                        }
                    });


                    mPhotoDraweeView.setOnViewTapListener(new OnViewTapListener() {
                        @Override
                        public void onViewTap(View view, float x, float y) {

                        }
                    });
                    mPhotoDraweeView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {

                            return true;
                        }
                    });
                    app.getInstance().trackScreenView(getActivity(), "Photo Viewed");
                } else {
                    mPhotoDraweeView.setVisibility(View.GONE);
                    // Glide is bound to this fragment, so the GIF load follows the fragment's
                    // lifecycle.
                    Glide.with(this)
                            .asGif()
                            .load(currentimg)
                            .into(ivGif);
                    app.getInstance().trackScreenView(getActivity(), "GIF Viewed");
                }


                llAd = rootView.findViewById(R.id.adViewRoot);
                // A purchased user gets the container hidden instead and no AdView, so mAdView
                // stays null.
                if (!app.getInstance().getPurchased()) {
                    // The activity is taken here and handed to loadBannerAd when the layout pass
                    // runs.
                    final Activity act = getActivity();

                    llAd.setVisibility(View.VISIBLE);
                    mAdView = VideoEditingApp.getAdmobAd(llAd);

                    // The banner is loaded on the first layout pass, once llAd has been measured.
                    // The flag keeps later passes from loading it again, and the listener removes
                    // itself after the first pass. A pass after this view was destroyed (llAd is
                    // then null) does nothing.
                    llAd.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (!initialLayoutComplete && llAd != null) {
                                initialLayoutComplete = true;
                                llAd.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                if (isAdded() && isAttached) {
                                    VideoEditingApp.loadBannerAd(mAdView, llAd, getResources().getString(R.string.banner_ad_unit_id_image), act);
                                }
                            }
                        }
                    });
                } else if (llAd != null) {//hide ad
                    llAd.setVisibility(View.GONE);
                }


            }
        }


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


        // The container is emptied before the ad is destroyed, and both are nulled so a late
        // layout callback or configuration change finds nothing to touch.
        if (this.llAd != null) {
            this.llAd.removeAllViews();
            this.llAd = null;
        }

        if (this.mAdView != null) {
            this.mAdView.destroy();
            this.mAdView = null;
        }
        // A later view of this fragment loads its own banner.
        initialLayoutComplete = false;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;

    }


}
