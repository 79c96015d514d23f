/*
 * Settings screen that ties five switches to flags stored on the VideoEditingApp instance:
 * external video finder, mute, gallery, save as PNG and FFmpeg use. onCreateView sets each switch
 * from its stored value before attaching its listener, and each listener writes the new state
 * straight back. The mute switch also changes the volume of the player held by VideoManager.
 * onResume rereads only the FFmpeg flag, the one switch kept in a field.
 */
package zenbelio.com.videoediting.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.google.android.material.materialswitch.MaterialSwitch;

import zenbelio.com.videoediting.R;
import zenbelio.com.videoediting.VideoEditingApp;
import zenbelio.com.videoediting.VideoManager;

public class SettingFragment extends Fragment {


    private AdView adView;
    private FrameLayout adViewRoot;
    /**
     * Taken in onCreateView and used by every listener and by onResume.
     */
    private VideoEditingApp app;

    /**
     * Kept as a field so onResume can reset it from the stored flag.
     */
    private MaterialSwitch useFFMPEG;

    public SettingFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        app = VideoEditingApp.getInstance();
        MaterialSwitch tbOtherVideoFinder = view.findViewById(R.id.tb_other_video_finder);
        // setChecked comes before the listener is attached, so showing the stored value does not
        // write it back.
        tbOtherVideoFinder.setChecked(app.getExternalFinder());
        tbOtherVideoFinder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setExternalFinder(isChecked);
            }
        });
        MaterialSwitch tbMute = view.findViewById(R.id.tb_mute);
        tbMute.setChecked(app.getMute());
        tbMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When VideoManager has no player, only the stored flag changes.
                if (VideoManager.getInstance().getMp() != null) {
                    if (isChecked) {
                        // Volume 0 on both channels mutes; 1 restores full volume, not any earlier
                        // level.
                        VideoManager.getInstance().getMp().setVolume(0, 0);
                    } else {
                        VideoManager.getInstance().getMp().setVolume(1, 1);
                    }
                }

                app.setMute(isChecked);
            }
        });
        MaterialSwitch tbGallery = view.findViewById(R.id.tb_gallery);
        tbGallery.setChecked(app.getUseGallery());
        tbGallery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setGallery(isChecked);
            }
        });

        MaterialSwitch tbSavePng = view.findViewById(R.id.tb_save_png);
        tbSavePng.setChecked(app.getSavePng());
        tbSavePng.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setSavePng(isChecked);
            }
        });

        this.useFFMPEG = view.findViewById(R.id.tb_use_ffmpeg);
        this.useFFMPEG.setChecked(app.getUseFFMPEG());
        this.useFFMPEG.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setUseFFMPEG(isChecked);
            }
        });

        // Logged once each time the view is created, not on each resume.
        app.trackScreenView(getActivity(), "Setting Fragment");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


        if (this.adViewRoot != null) {
            this.adViewRoot.removeAllViews();
            this.adViewRoot = null;
        }

        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreateView having set app and useFFMPEG. If the stored flag differs from the
        // switch, setChecked fires the listener, which saves that same value again; if they match,
        // nothing fires.
        this.useFFMPEG.setChecked(app.getUseFFMPEG());
    }
}
