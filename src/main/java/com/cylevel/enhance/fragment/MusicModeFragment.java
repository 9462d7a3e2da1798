/*
 * Shows the music-mode screen and keeps it in step with the connected speaker through the shared
 * Bluetooth manager, which this fragment registers with as an observer. onCreateView inflates the
 * layout, slides it in and wires the audio-source picker, the transport buttons and the volume
 * bar. Picker choices send command "0013" with a code from audioCommandValue, and "Radio" also
 * opens the FM screen; releasing the volume bar sends "0204". update() reads the device volume and
 * the platform's music-active flag, then updateUI redraws play/pause and the now-playing fields
 * from HomeCenter's static values on the UI thread.
 */
package com.cylevel.enhance.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylevel.enhance.R;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.manager.IHomeObserver;
import com.cylevel.enhance.utils.iHomeUtility;
import com.squareup.picasso.Picasso;
import com.wefika.horizontalpicker.HorizontalPicker;

/**
 * Music Mode screen
 */
public class MusicModeFragment extends Fragment implements IHomeObserver {
    /**
     * Progress mirrors the speaker volume: its maximum comes from iHomeUtility.maxVolume() and
     * update() sets its value from the device's volume string.
     */
    private SeekBar volumeBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton prevButton;
    private ImageButton skipButton;
    private ImageView imageViewSongArt;
    private TextView textViewSongName;
    private TextView textViewStationName;
    private TextView textViewArtistName;
    /**
     * Visible only for the models checked near the end of onCreateView; its values can be replaced
     * for the iBT297.
     */
    private HorizontalPicker audio_source_picker;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.fragment_music_mode, container, false);

            /**
             * Set the controls
             */
            imageViewSongArt = (ImageView) view.findViewById(R.id.imageViewSongArt);
            textViewSongName = (TextView) view.findViewById(R.id.textViewSongName);
            textViewStationName = (TextView) view.findViewById(R.id.textViewStationName);
            textViewArtistName = (TextView) view.findViewById(R.id.textViewArtistName);

            // Registers before the first update() call so later device changes reach this screen;
            // the back arrow and onDestroyView undo it.
            ibtMgr().register(this);

            // slide_up is played once on the whole view when the screen opens; slide_down is kept
            // for the back arrow.
            final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
            final Animation slide_down = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
            slide_down.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The back stack is popped only after slide_down ends, so the exit animation
                    // is seen; isAdded() guards against a detached fragment, whose getActivity()
                    // would be null.
                    if (isAdded()) getActivity().getFragmentManager().popBackStack();
                }
            });
            ImageView backArrow = (ImageView) view.findViewById(R.id.down_arrow);
            backArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unregisters before the exit animation starts, so no update reaches the views
                    // while they slide away.
                    ibtMgr().unregister(MusicModeFragment.this);
                    view.startAnimation(slide_down);
                }
            });

            view.startAnimation(animation);

            /**
             * Set up picker
             */

            audio_source_picker = (HorizontalPicker) view.findViewById(R.id.audio_source_picker);
            audio_source_picker.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // The click and selection handlers do the same work, so a tap and a scroll give the
            // same result. For example, choosing "Radio" opens the FM screen and sends "0013" with
            // value 3.
            audio_source_picker.setOnItemClickedListener(new HorizontalPicker.OnItemClicked() {

                @Override
                public void onItemClicked(int index) {
                    // getValues() is indexed by the picker position passed to the callback.
                    CharSequence value = audio_source_picker.getValues()[index];

                    if (value.equals("Radio")) {
                        buildFragment("FM");
                    }

                    ibtMgr().sendPriorityCommand("0013", audioCommandValue(value));
                }
            });

            audio_source_picker.setOnItemSelectedListener(new HorizontalPicker.OnItemSelected() {
                @Override
                public void onItemSelected(int index) {
                    CharSequence value = audio_source_picker.getValues()[index];

                    if (value.equals("Radio")) {
                        buildFragment("FM");
                    }

                    ibtMgr().sendPriorityCommand("0013", audioCommandValue(value));
                }
            });

        // For the iBT297 the list is cut to Bluetooth and Radio; other models keep the values the
        // picker already has.
        if(ibtMgr().isConnectedTo("iBT297")) {
            audio_source_picker.setValues(new CharSequence[]{"Bluetooth", "Radio"});
        }




            playButton = (ImageButton) view.findViewById(R.id.home_audio_play);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The UI flips to the playing state before HomeCenter.resumeMusic() is called,
                    // without waiting for playback to start.
                    updateUI(true);
                    HomeCenter.resumeMusic();
                }
            });

            pauseButton = (ImageButton) view.findViewById(R.id.home_audio_pause);
            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateUI(false);
                    HomeCenter.pauseMusic();
                }
            });

            prevButton = (ImageButton) view.findViewById(R.id.home_audio_prev);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Previous-track is sent as a broadcast with the "previous" command, so it
                    // reaches any media player listening for this action.
                    Intent commandService = new Intent("com.android.music.musicservicecommand");
                    commandService.putExtra("command", "previous");
                    getActivity().sendBroadcast(commandService);
                }
            });

            skipButton = (ImageButton) view.findViewById(R.id.home_audio_next);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When HomeCenter.iheartManager is playing, the skip goes to it; otherwise a
                    // "next" broadcast is sent the same way as previous-track.
                    if (HomeCenter.iheartManager.isPlaying()) {
                        HomeCenter.iheartManager.skipSong();
                    } else {
                        Intent commandService = new Intent("com.android.music.musicservicecommand");
                        commandService.putExtra("command", "next");
                        getActivity().sendBroadcast(commandService);
                    }
                }
            });

            /**
             * Set up Volume Bar
             */

            volumeBar = (SeekBar) view.findViewById(R.id.volumeBar);
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                /**
                 * It gets called when we stop to slide a seek bar.
                 * At that time, we will change ibt mode volume
                 */
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The volume is sent only when the finger lifts, so one drag gives one command
                    // with the final value rather than one per step.
                    ibtMgr().sendPriorityCommand("0204", seekBar.getProgress());
                }

            });
            volumeBar.setMax(iHomeUtility.maxVolume());

        // The source picker is shown only when connected to one of these three models; otherwise
        // it takes no space.
        if(ibtMgr().isConnectedTo("iBT233", "iWBT400", "iBT297")) {
            audio_source_picker.setVisibility(View.VISIBLE);
        } else {
            audio_source_picker.setVisibility(View.GONE);
        }

            // Fills the volume bar and the now-playing views once the controls exist.
            update();


        return view;
    }

    /**
     * Replaces the whole content view with NewFMFragment and adds the change to the back stack
     * under the given name, so back returns here. The replace also destroys this view, which runs
     * onDestroyView.
     */
    private void buildFragment(String backStackName){
        FragmentTransaction ft = getFragmentManager().beginTransaction();


        NewFMFragment fragment = new NewFMFragment();

        ft.replace(android.R.id.content, fragment).addToBackStack(backStackName);

        ft.commit();
    }

    /**
     * Maps a picker label to the source code sent with "0013": "Auxiliary" gives 2, "Radio" gives
     * 3, and any other label, such as "Bluetooth", gives 1.
     */
    private int audioCommandValue(CharSequence label) {
        if (label.equals("Auxiliary")) {
            return 2;
        }

        if (label.equals("Radio")) {
            return 3;
        }

        return 1; // return Bluetooth
    }

    /**
     * Set play / pause buttons and now-playing info in UI
     */
    private void updateUI(final boolean musicPlaying) {
        // Posts to the UI thread so callers on any thread can use it; it needs an attached
        // activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one of play and pause is visible at a time, so the shown button is always
                // the one that changes the state.
                if(musicPlaying) {
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }

                // A logo URL is loaded only if it has more than 10 characters; otherwise the
                // default tone drawable is shown on a transparent background.
                if ((HomeCenter.logoUrl != null) && (HomeCenter.logoUrl.length() > 10)) {
                    Picasso.with(getActivity()).load(HomeCenter.logoUrl).into(imageViewSongArt);
                    imageViewSongArt.setBackgroundColor(Color.WHITE);
                } else {
                    imageViewSongArt.setImageResource(R.drawable.tone);
                    imageViewSongArt.setBackgroundColor(Color.TRANSPARENT);
                }

                // Previous is hidden whenever a station name is set. Skip is hidden only when a
                // station is set with no artist; for example, a station with an artist keeps skip
                // visible.
                prevButton.setVisibility((HomeCenter.stationName != null) ? View.INVISIBLE : View.VISIBLE);
                skipButton.setVisibility(((HomeCenter.stationName != null) && (HomeCenter.artistName==null)) ? View.INVISIBLE : View.VISIBLE);

                textViewStationName.setText(HomeCenter.stationName);
                textViewSongName.setText(HomeCenter.songName);
                textViewArtistName.setText(HomeCenter.artistName);
            }
        });
    }

    /**
     * Shorthand for the manager's shared instance, which both fragments use for commands and
     * device state.
     */
    private IBluetoothManager ibtMgr() {
        return IBluetoothManager.sharedInstance;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // However the screen is left (back arrow, system back, the FM screen), its views stop
        // getting updates; onCreateView registers again.
        ibtMgr().unregister(this);
    }

    @Override
    public void update() {
        // The device volume is kept as a decimal string; when it is null the bar keeps its current
        // position.
        String volume = ibtMgr().getZenergyDevice().volume;

        if (volume != null) {
            volumeBar.setProgress(Integer.parseInt(volume));
        }

        // getActivity() is null once the fragment is detached, and updateUI needs it both for the
        // audio service and for runOnUiThread.
        if (getActivity() != null) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            updateUI(audioManager.isMusicActive());
        }
    }

    /**
     * The other observer callbacks are left empty, so speaker-state and disconnect events do not
     * change this screen.
     */
    @Override
    public void updateSpeakerState() {

    }

    @Override
    public void updateSpeakerStateTweak() {

    }

    @Override
    public void updateDisconnected() {

    }

}
