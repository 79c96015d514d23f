/*
 * Shows the app's listed image files in a swipeable pager that opens on the file passed as the
 * "path" extra, with share, crop and delete buttons that act on the page currently shown. The
 * fileList array is shared state: the share and crop handlers index it with the pager position.
 * After a saved crop or a deletion it is reloaded, and a new adapter is set. For users without a
 * purchase, crop first shows the interstitial loaded in onCreate and starts the crop screen from
 * the ad's dismiss or fail callback. UCrop returns its result to onActivityResult, which reloads
 * the list and posts RefeshGalleryEvent.
 */
package zenbelio.com.videoediting.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import zenbelio.com.videoediting.R;
import zenbelio.com.videoediting.VideoEditingApp;
import zenbelio.com.videoediting.billing.GoingProActivity;
import zenbelio.com.videoediting.events.RefeshGalleryEvent;
import zenbelio.com.videoediting.fragment.PictureFragment;

import org.greenrobot.eventbus.EventBus;

public class PhotoPagerActivity extends FragmentActivity {
    /**
     * Position of the opened path in the file list, or -1 when indexOf finds no match. Being
     * static, it is shared by every instance and keeps its old value when onCreate returns early.
     */
    static int index = 0;

    ViewPager2 viewPager;
    /**
     * Paths that share and crop index with viewPager.getCurrentItem(); each time the pager's
     * adapter is replaced, this is reassigned to a newly loaded list.
     */
    private String[] fileList;


    /**
     * Purchased users go straight to showCrop. Others see the loaded interstitial first, and
     * cropping starts from its dismiss or fail callback, so the crop screen opens after the ad in
     * both cases. The ad is loaded only once in onCreate and cleared after use, so later crops in
     * the same activity skip it.
     */
    public void crop(final String path) {
        if (VideoEditingApp.getInstance().getPurchased()) {
            showCrop(path);
        } else {
            // Ensure app is not Pro
            if (mInterstitialAd != null) {
                // The callback is attached before show() so that the dismiss and fail callbacks,
                // which start the crop, reach it.
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        // Called when a click is recorded for an ad.
                        Log.d("adlog", "Ad was clicked.");
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        // Set the ad reference to null so you don't show the ad a second time.
                        Log.d("adlog", "Ad dismissed fullscreen content.");
                        showCrop(path);

                        // Cleared so a later crop does not show the same ad again but goes
                        // straight to showCrop.
                        mInterstitialAd = null;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when ad fails to show.
                        showCrop(path);
                        Log.e("adlog", "Ad failed to show fullscreen content.");
                        mInterstitialAd = null;
                    }

                    @Override
                    public void onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        Log.d("adlog", "Ad recorded an impression.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        Log.d("adlog", "Ad showed fullscreen content.");
                    }
                });
                mInterstitialAd.show(this);

            } else {
                // Reached when the ad has not finished loading, failed to load, or was already
                // shown.
                showCrop(path);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == RESULT_OK) && requestCode == UCrop.REQUEST_CROP) {
            try {
                UCrop.getOutput(data);
                String[] refreshedFiles = VideoEditingApp.getInstance().getListFiles();
                viewPager.setAdapter(new ScreenSlidePagerAdapter(this, refreshedFiles));
                // Tells subscribers elsewhere that the set of image files changed so they reload.
                EventBus.getDefault().post(new RefeshGalleryEvent());
                int position = refreshedFiles.length - 1;
                if (position < refreshedFiles.length) {
                    viewPager.setCurrentItem(position);
                }
                Bundle params = new Bundle();
                VideoEditingApp.getInstance().trackEvent(params, "action_crop_saved");
                fileList = VideoEditingApp.getInstance().getListFiles();
            } catch (Exception e) {
                Toast.makeText(this, "Your image was saved, but error occurred", Toast.LENGTH_LONG).show();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            UCrop.getError(data);
            Toast.makeText(this, "Sorry there was an error", Toast.LENGTH_LONG).show();
            Bundle params = new Bundle();
            params.putInt("req_code", requestCode);
            params.putInt("result_code", resultCode);
            VideoEditingApp.getInstance().trackEvent(params, "error_crop");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Checks the orientation of the screen
        super.onConfigurationChanged(newConfig);
        // Landscape hides the status and navigation bars for a full-screen view; any other
        // orientation makes them visible again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_pager);
        viewPager = findViewById(R.id.view_pager);
        final String[] files;
        final String path;
        final VideoEditingApp application = (VideoEditingApp) getApplication();
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            path = extras.getString("path");
        } else {
            path = null;
        }
        if (path == null) {
            return;
        }
        files = application.getListFiles();
        fileList = files;
        if (files == null || files.length < 1) {
            return;
        }
        if (path != null) {
            // indexOf compares with equals, so the extra must match a listed path exactly;
            // otherwise index becomes -1.
            List<String> list = Arrays.asList(files);
            index = list.indexOf(path);
        }
        // A missing path is reported to Crashlytics as a non-fatal exception, with the path and
        // list size logged first. The activity still goes on and sets the adapter.
        if (index == -1) {
            FirebaseCrashlytics.getInstance().log("path "+path);
            if (fileList != null) {
                FirebaseCrashlytics.getInstance().log("size "+fileList.length);
            } else {
                FirebaseCrashlytics.getInstance().log("file list was null");
            }
            Exception e = new Exception("can not find image");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The adapter gets the result of a separate getListFiles call, not the files array read
        // above.
        viewPager.setAdapter(new ScreenSlidePagerAdapter(this, application.getListFiles()));
        viewPager.setCurrentItem(index);

        ImageView shareIcon = findViewById(R.id.iv_share);
        shareIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both handlers read fileList when clicked, so they use whichever list the
                        // latest refresh stored.
                        share(fileList[viewPager.getCurrentItem()]);
                    }
                });

        ImageView cropIcon = findViewById(R.id.iv_crop);
        cropIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        crop(fileList[viewPager.getCurrentItem()]);
                    }
                });

        // Kept so the anonymous listener below can reach the activity, since inside it "this" is
        // the listener.
        final Context act = this;


        final ImageView deleteIcon = findViewById(R.id.iv_delete);
        deleteIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The intent's extras bundle is sent as the event's parameters.
                        VideoEditingApp.getInstance().trackEvent(extras,"action_single_delete");
                        // The file to delete comes from a newly loaded list, not from fileList.
                        String[] tempFileList = application.getListFiles();
                        File file = null;
                        try {
                            // An out-of-range position throws ArrayIndexOutOfBoundsException, a
                            // subclass of IndexOutOfBoundsException. The exception is recorded and
                            // file stays null, so the check below returns.
                            file = new File(tempFileList[viewPager.getCurrentItem()]);
                        } catch (IndexOutOfBoundsException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            try {
                                Toast.makeText(view.getContext(), getResources().getString(R.string.problem_deleting), Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }

                        }
                        if (file == null) {
                            Toast.makeText(view.getContext(), getResources().getString(R.string.problem_deleting), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // File.delete returns false rather than throwing when the file cannot be
                        // removed; the else branch below reports that.
                        boolean deleted = file.delete();

                        // Wait so we can refresh the list
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                fileList = application.getListFiles();
                            }
                        }, 500);


                        if (deleted) {
                            // Asks the media scanner to rescan the path so media indexes drop the
                            // deleted file.
                            view.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                            // Get list of files for adapter, and for share and crop at once
                            String[] refreshedFiles = application.getListFiles();
                            fileList = refreshedFiles;
                            // The position is read before the new adapter is set, so the page the
                            // user was on can be restored.
                            int n = viewPager.getCurrentItem();
                            viewPager.setAdapter(new ScreenSlidePagerAdapter((FragmentActivity) act, refreshedFiles));
                            // Post event to refesh gallery fragment
                            EventBus.getDefault().post(new RefeshGalleryEvent());
                            // The pager stays at the position, without scrolling over from the
                            // first image. If the position no longer fits the shorter list, the
                            // activity closes; for example, position 2 with 2 files left.
                            if (n < refreshedFiles.length) {
                                viewPager.setCurrentItem(n, false);
                            } else {
                                finish();
                            }
                        } else {
                            Toast.makeText(view.getContext(), getResources().getString(R.string.problem_deleting), Toast.LENGTH_LONG).show();
                        }


                    }
                });

        AdRequest adRequest = new AdRequest.Builder().build();



        // The load runs asynchronously. Until onAdLoaded stores the ad, mInterstitialAd stays null
        // and crop skips the ad.
        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        mInterstitialAd = null;
                        Log.d("adlog", "failed " + loadAdError.getMessage());
                    }
                });


    }


    /**
     * Creates one PictureFragment per path. The array is fixed when the adapter is built, so the
     * activity sets a whole new adapter when the file list changes.
     */
    private class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        private String[] pictures;

        public ScreenSlidePagerAdapter(FragmentActivity fa, String[] files) {
            super(fa);
            pictures = files;
        }


        @Override
        public Fragment createFragment(int position) {
            // ViewPager2 asks only for positions 0 to getItemCount() - 1, so the index stays
            // inside the array.
            String path = pictures[position];
            return PictureFragment.newInstance(path);
        }

        @Override
        public int getItemCount() {
            return pictures.length;
        }


        public void setPictures(String[] pictureList) {
            this.pictures = pictureList;
        }
    }


    /**
     * Sends the image through a chooser as a content URI from FileProvider, whose authority is the
     * package name followed by ".GenericFileProvider". The read-permission flag lets the receiving
     * app open that URI.
     */
    public void share(String picture) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        share.setType("image/jpeg");
        File image = new File(picture);
        Uri photoURI = FileProvider.getUriForFile(this, this.getPackageName() + ".GenericFileProvider", image);

        share.putExtra(Intent.EXTRA_STREAM, photoURI);
        startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));


    }


    /**
     * Written by the load callbacks in onCreate, read by crop, and set to null after the ad is
     * dismissed or fails to show.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Writes the crop beside the source under a new name and starts UCrop; the result comes back
     * to onActivityResult with UCrop.REQUEST_CROP. A path with no dot, or a dot at index 0, gives
     * a negative extLoc, so substring throws StringIndexOutOfBoundsException.
     */
    public void showCrop(String path) {
        VideoEditingApp.getInstance().trackScreenView(this, "Photo Crop");
        // Take the extension together with the character before the dot
        int extLoc = path.lastIndexOf(".") - 1;
        String extension = path.substring(extLoc);
        // For "/a/img5.jpg" the extension part is "5.jpg", and a crop at time 1700000000042 gives
        // "/a/imgcrop17000000000425.jpg", so each crop gets its own file.
        String name = path.replace(extension, "crop" + System.currentTimeMillis() + extension);
        Uri destinationUri = Uri.fromFile(new File(name));
        UCrop.of(Uri.fromFile(new File(path)), destinationUri).start(this);
    }

    /**
     * Offers the Pro upgrade for picture cropping: "yes" closes the dialog and opens
     * GoingProActivity, while "no" or a back press only closes it.
     */
    public void showProDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.picture_cropping));
        builder.setCancelable(true);

        builder.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        startActivity(new Intent(getApplicationContext(), GoingProActivity.class));

                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog alert = builder.create();
        alert.show();
    }


}
