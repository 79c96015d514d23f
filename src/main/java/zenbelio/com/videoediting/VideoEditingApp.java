/*
 * Application singleton that holds the picked video Uri and its display name in memory. It keeps
 * boolean settings and a file counter in one SharedPreferences file. onCreate publishes the
 * instance before starting billing, so other classes can reach it through getInstance. It also
 * lists the saved images and GIFs in date order, and wraps Firebase Analytics events and AdMob
 * banner setup.
 */
package zenbelio.com.videoediting;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The application: holds the picked video and the user's settings, which are kept in
 * SharedPreferences so they survive a restart.
 */
public class VideoEditingApp extends Application {

    private static final String PREFS = "video_editing_settings";
    private static final String KEY_PURCHASED = "purchased";
    private static final String KEY_USE_FFMPEG = "use_ffmpeg";
    private static final String KEY_MUTE = "mute";
    private static final String KEY_EXTERNAL_FINDER = "external_finder";
    private static final String KEY_USE_GALLERY = "use_gallery";
    private static final String KEY_SAVE_PNG = "save_png";
    private static final String KEY_TAKE_THREE = "take_three";
    private static final String KEY_MODE = "mode";
    private static final String KEY_TAB_TOOLTIP = "show_tab_tooltip";
    /**
     * Read by getLastFileInt and raised by increamentFileInt.
     */
    private static final String KEY_LAST_FILE_INT = "last_file_int";

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static VideoEditingApp instance;

    /**
     * The picked video; the same Uri as videoPath.
     */
    public Uri UrivideoPath;
    private Uri videoPath;
    private String realFileName;

    public static VideoEditingApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: BillingManager's constructor reads the instance.
        instance = this;
        // Restores an earlier purchase.
        BillingManager.getInstance().setupBilling(true);
    }

    /**
     * Every accessor opens the same named file. apply updates the in-memory copy at once, so a
     * read right after a put sees the new value.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean get(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public Uri getVideoPath() {
        return videoPath;
    }

    /**
     * Stores the picked video in videoPath and UrivideoPath, and its display name (for example
     * "clip.mp4") in realFileName, which names the saved frames.
     */
    public void setVideoPath(Uri videoPath) {
        this.videoPath = videoPath;
        this.UrivideoPath = videoPath;
        // A null Uri clears the name as well, without calling ImageUtil.
        this.realFileName = videoPath == null ? null : ImageUtil.getDisplayNameFromURI(this, videoPath);
    }

    public String getRealFileName() {
        return realFileName;
    }

    public boolean getPurchased() {
        return get(KEY_PURCHASED, false);
    }

    public void setPurchased(boolean purchased) {
        put(KEY_PURCHASED, purchased);
    }

    public boolean getUseFFMPEG() {
        return get(KEY_USE_FFMPEG, false);
    }

    public void setUseFFMPEG(boolean useFFMPEG) {
        put(KEY_USE_FFMPEG, useFFMPEG);
    }

    public boolean getMute() {
        return get(KEY_MUTE, false);
    }

    public void setMute(boolean mute) {
        put(KEY_MUTE, mute);
    }

    public boolean getExternalFinder() {
        return get(KEY_EXTERNAL_FINDER, false);
    }

    public void setExternalFinder(boolean externalFinder) {
        put(KEY_EXTERNAL_FINDER, externalFinder);
    }

    public boolean getUseGallery() {
        return get(KEY_USE_GALLERY, false);
    }

    public void setGallery(boolean useGallery) {
        put(KEY_USE_GALLERY, useGallery);
    }

    public boolean getSavePng() {
        return get(KEY_SAVE_PNG, false);
    }

    public void setSavePng(boolean savePng) {
        put(KEY_SAVE_PNG, savePng);
    }

    public boolean getTakeThree() {
        return get(KEY_TAKE_THREE, false);
    }

    public void setTakeThree(boolean takeThree) {
        put(KEY_TAKE_THREE, takeThree);
    }

    public void setMode(boolean singleMode) {
        put(KEY_MODE, singleMode);
    }

    /**
     * Defaults to true, so the tooltip shows until it is set to false.
     */
    public boolean getShouldShowTabToolTip() {
        return get(KEY_TAB_TOOLTIP, true);
    }

    public void setShowShouldTabToolTip(boolean show) {
        put(KEY_TAB_TOOLTIP, show);
    }

    public int getLastFileInt() {
        return prefs().getInt(KEY_LAST_FILE_INT, 0);
    }

    /**
     * Reads the current value and stores one more; the first call stores 1, because a missing key
     * reads as 0.
     */
    public void increamentFileInt() {
        prefs().edit().putInt(KEY_LAST_FILE_INT, getLastFileInt() + 1).apply();
    }

    /**
     * Absolute paths of the saved images and GIFs in ImageUtil.getPath(), oldest first (by last
     * modified time, then name). Empty when the folder does not exist.
     */
    public String[] getListFiles() {
        // listFiles returns null when the path is not a directory or cannot be read.
        File[] files = new File(ImageUtil.INSTANCE.getPath()).listFiles();
        if (files == null) {
            return new String[0];
        }
        List<String> extensions = Arrays.asList("jpg", "jpeg", "png", "gif");
        List<File> images = new ArrayList<>();
        for (File file : files) {
            String name = file.getName();
            // Names without a dot are skipped. "a.b.PNG" yields "png", since the text after the
            // last dot is lowercased with Locale.ROOT, independent of the device language.
            int dot = name.lastIndexOf('.');
            if (file.isFile() && dot >= 0
                    && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
                images.add(file);
            }
        }
        // Files with the same modified time are ordered by name, so the order is the same on every
        // call.
        images.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        String[] paths = new String[images.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = images.get(i).getAbsolutePath();
        }
        return paths;
    }

    public void trackEvent(Bundle bundle, String event) {
        FirebaseAnalytics.getInstance(this).logEvent(event, bundle);
    }

    public void trackScreenView(Activity activity, String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        // The class name is the activity's simple name, for example "HomeActivity".
        bundle.putString("screen_class", activity.getClass().getSimpleName());
        FirebaseAnalytics.getInstance(this).logEvent("screen_view", bundle);
    }

    /**
     * Puts a new banner view into the container; loadBannerAd loads it once the container is laid
     * out.
     */
    public static AdView getAdmobAd(FrameLayout container) {
        // The view has neither an ad unit nor a size yet; AdView needs both before loadAd, and
        // loadBannerAd sets them.
        AdView adView = new AdView(container.getContext());
        container.addView(adView);
        return adView;
    }

    /**
     * Sizes the banner to the screen width (ImageUtil.getAdSize), sets its unit and loads it.
     */
    public static void loadBannerAd(AdView adView, FrameLayout container, String unitId, Activity activity) {
        // AdView accepts its unit and size only once, so loadBannerAd runs once per AdView.
        adView.setAdUnitId(unitId);
        adView.setAdSize(ImageUtil.getAdSize(container, activity));
        adView.loadAd(new AdRequest.Builder().build());
    }
}
