/*
 * Drives the FM radio screen: a horizontal picker of the frequencies in iHomeCommand.fmUsa, a
 * volume bar, six preset buttons and a dialog for saving the current station into a preset.
 * Picking a frequency, moving the bar or saving a preset each sends a priority command through the
 * shared IBluetoothManager. The frequency is split into its whole and fractional parts, and each
 * part is hex-encoded. While resumed, the fragment is registered as an IHomeObserver, and update
 * and updateSpeakerStateTweak copy the device's radio frequency, volume and fmPreset back onto the
 * views on the UI thread. Several paths treat a device connected as "iBT297" differently.
 */
package com.cylevel.enhance.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylevel.enhance.R;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.manager.IHomeObserver;
import com.cylevel.enhance.utils.iHomeCommand;
import com.cylevel.enhance.utils.iHomeUtility;
import com.cylevel.enhance.widget.EnhanceHorizontalPicker;
import com.wefika.horizontalpicker.HorizontalPicker;

import java.util.Arrays;
import java.util.List;

public class NewFMFragment extends Fragment implements IHomeObserver, View.OnClickListener {

    /**
     * Any click or selection on this picker pops this fragment off the back stack, so it acts as a
     * way out of the radio screen.
     */
    HorizontalPicker audio_source_picker1;
    TextView selected_fm_station;
    EnhanceHorizontalPicker fm_source_picker;

    private SeekBar fm_volumeSeekBar;

    Button setPreset, preset_one, preset_two, preset_three, preset_four, preset_five, preset_six;
    Dialog presetDialog;
    /**
     * List position 0 to 5 in the save dialog is used directly as the preset index sent to the
     * device and as the button to highlight.
     */
    String[] presetItems = new String[]{"Set Preset 1", "Set Preset 2", "Set Preset 3", "Set Preset 4", "Set Preset 5", "Set Preset 6"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.new_fm_layout_2, container,
                false);
        final RelativeLayout fmlayout = (RelativeLayout) mView.findViewById(R.id.fmlayout);
        // up plays when the view opens; down is played only by the down arrow.
        final Animation up = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        final Animation down = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        fmlayout.startAnimation(up);

        selected_fm_station = (TextView) mView.findViewById(R.id.selected_fm_station);
        fm_source_picker = (EnhanceHorizontalPicker) mView.findViewById(R.id.fm_source_picker);
        fm_source_picker.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        fm_source_picker.setOnItemClickedListener(new EnhanceHorizontalPicker.OnItemClicked() {
            @Override
            public void onItemClicked(int index) {
                selectFMFreq(index);
            }
        });
        fm_source_picker.setOnItemSelectedListener(new EnhanceHorizontalPicker.OnItemSelected() {
            @Override
            public void onItemSelected(int index) {
                selectFMFreq(index);
            }
        });

        // Initial state before the device is read: the first entry is selected and shown, and
        // onResume overwrites both if the device reports a frequency.
        fm_source_picker.setSelectedItem(0);
        selected_fm_station.setText(iHomeCommand.fmUsa[0] + "");
        // Labels are the String.valueOf form of each entry; setPageValues and
        // updateSpeakerStateTweak build the same strings so that indexOf can match a device
        // frequency against them.
        String[] values = new String[iHomeCommand.fmUsa.length];
        for(int i = 0; i < values.length; i++)
            values[i] = String.valueOf(iHomeCommand.fmUsa[i]);
        fm_source_picker.setValues(values);

        fm_volumeSeekBar = (SeekBar) mView.findViewById(R.id.fm_volumeSeekBar);
        fm_volumeSeekBar.setOnSeekBarChangeListener(seekChangeListener);

        audio_source_picker1 = (HorizontalPicker) mView.findViewById(R.id.audio_source_picker1);
        audio_source_picker1.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        audio_source_picker1.setOnItemClickedListener(new HorizontalPicker.OnItemClicked() {
            @Override
            public void onItemClicked(int index) {
                getFragmentManager().popBackStack();
            }
        });
        audio_source_picker1.setOnItemSelectedListener(new HorizontalPicker.OnItemSelected() {
            @Override
            public void onItemSelected(int index) {
                getFragmentManager().popBackStack();
            }
        });

        // With an iBT297, the source list is replaced by two entries and Radio, index 1, is
        // marked; otherwise the layout's own values stay and index 2 is marked.
        if(ibtMgr().isConnectedTo("iBT297")){
            audio_source_picker1.setValues(new CharSequence[]{"Bluetooth", "Radio"});
            audio_source_picker1.setSelectedItem(1);

        }else {
            audio_source_picker1.setSelectedItem(2);

        }
        ImageView down_arrow = (ImageView) mView.findViewById(R.id.down_arrow);

        down_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slide-down starts and the back stack is popped in the same click, without
                // waiting for the animation to end.
                fmlayout.startAnimation(down);
                getFragmentManager().popBackStack();
            }
        });

        setPreset = (Button) mView.findViewById(R.id.setPreset);
        setPreset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showPresetDialog();
            }
        });
        preset_one = (Button) mView.findViewById(R.id.preset_one);
        preset_two = (Button) mView.findViewById(R.id.preset_two);
        preset_three = (Button) mView.findViewById(R.id.preset_three);
        preset_four = (Button) mView.findViewById(R.id.preset_four);
        preset_five = (Button) mView.findViewById(R.id.preset_five);
        preset_six = (Button) mView.findViewById(R.id.preset_six);

        preset_one.setOnClickListener(this);
        preset_two.setOnClickListener(this);
        preset_three.setOnClickListener(this);
        preset_four.setOnClickListener(this);
        preset_five.setOnClickListener(this);
        preset_six.setOnClickListener(this);

        // Opening this screen calls HomeCenter.stopAllMusic each time the view is created.
        HomeCenter.stopAllMusic();
        return mView;
    }

    /**
     * Negative indices are ignored. The entry's text is split at the dot and a one-digit fraction
     * gets a trailing zero. For example, an entry printing as 98.1 sends command "0504" with
     * convertToHex(98) followed by convertToHex(10), while 98.15 would send 98 and 15.
     */
    private void selectFMFreq(int index) {
        if(index>=0) {
            selected_fm_station.setText(iHomeCommand.fmUsa[index] + "");
            String components[] = (""+iHomeCommand.fmUsa[index]).split("\\.");
            components[1] = components[1].length()==1?(components[1]+"0"):components[1];
            ibtMgr().sendPriorityCommand("0504", iHomeUtility.convertToHex(Integer.parseInt(components[0])) + iHomeUtility.convertToHex(Integer.parseInt(components[1])));
        }
    }

    /**
     * fromUser is not checked, so every progress change sends command "0204" with the raw
     * progress. This includes the setProgress call in setPageValues, which echoes the device's own
     * volume back to it.
     */
    private SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ibtMgr().sendPriorityCommand("0204", progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Views are filled from the device's last known state before registering, so they are
        // current before the first notification.
        setPageValues();
        ibtMgr().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here means observer callbacks stop touching this fragment's views once it
        // is paused.
        ibtMgr().unregister(this);
    }

    private void setPageValues() {

        // A detached fragment has no activity to post to, so the refresh is skipped.
        if (getActivity() == null) return;

        // Posting to the UI thread lets observer callbacks update views whichever thread they are
        // called on.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ZenergyDevice device = ibtMgr().getZenergyDevice();
                String freq = device.radioFrequency;
                // The device reports the frequency with | in place of the dot. For example, "98|1"
                // becomes "98.1", and the round trip through Float gives the same text form as the
                // picker labels. A value without | leaves the frequency views unchanged.
                if (freq != null && freq.contains("|")) {

                    String displayFreq = Float.toString(Float.parseFloat(freq.replace("|",".")));
                    selected_fm_station.setText(displayFreq);
                    String[] values = new String[iHomeCommand.fmUsa.length];
                    for (int i = 0; i < values.length; i++)
                        values[i] = String.valueOf(iHomeCommand.fmUsa[i]);
                    List<String> list = Arrays.asList(values);
                    // The picker moves to the label equal to the displayed text; indexOf gives -1
                    // when no label matches exactly.
                    fm_source_picker.setSelectedItem(list.indexOf(displayFreq));
                }

                final String volume = ibtMgr().getZenergyDevice().volume;
                if (volume != null) {
                    // The volume string is parsed as a plain integer and becomes the bar's
                    // progress.
                    fm_volumeSeekBar.setProgress(Integer.parseInt(volume));
                }
            }
        });

    }

    @Override
    public void update() {
        // A general device update refreshes frequency and volume; of the other callbacks, only
        // updateSpeakerStateTweak changes this screen.
        setPageValues();
    }


    @Override
    public void updateSpeakerState() {
    }

    @Override
    public void updateDisconnected() {

    }

    /**
     * Applies the preset the device reports in fmPreset: it shows the preset, moves the picker to
     * it and tunes to it with command "0504". onClick requests preset data but changes no
     * frequency itself; the change happens here.
     */
    @Override
    public void updateSpeakerStateTweak() {

        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ZenergyDevice device = ibtMgr().getZenergyDevice();
                final String fmPreset = device.fmPreset;
                if (fmPreset != null && fmPreset.contains("|")) {

                    String components[] = fmPreset.split("\\|");
                    String freq = fmPreset.replace("|", ".");
                    // With an iBT297, "98|1" is shown as "98.1", and the parts split at | are sent
                    // unpadded, as 98 and 1.
                    if(ibtMgr().isConnectedTo("iBT297")){
                        freq = Float.toString(Float.parseFloat(freq));
                    }else{
                        // Other devices: %d.%d drops leading zeros, so "98|05" becomes "98.5". The
                        // fraction is then padded to two digits, "5" to "50", before being sent.
                        freq = String.format("%d.%d",Integer.parseInt(components[0]),Integer.parseInt(components[1]));
                        components = freq.split("\\.");
                        components[1] = components[1].length()==1?(components[1]+"0"):components[1];
                    }

                    selected_fm_station.setText(freq);

                    String[] fmSources = new String[iHomeCommand.fmUsa.length];
                    for (int i = 0; i < fmSources.length; i++)
                        fmSources[i] = String.valueOf(iHomeCommand.fmUsa[i]);
                    List<String> list = Arrays.asList(fmSources);
                    fm_source_picker.setSelectedItem(list.indexOf(freq));

                    ibtMgr().sendPriorityCommand("0504", iHomeUtility.convertToHex(Integer.parseInt(components[0])) + iHomeUtility.convertToHex(Integer.parseInt(components[1])));
                }
            }
        });
    }

    /**
     * A new Dialog is built on each tap, reusing the snooze list layout. Choosing row n saves the
     * current station into preset n, highlights button n and closes the dialog.
     */
    private void showPresetDialog() {
        presetDialog = new Dialog(getActivity());
        presetDialog.setTitle("Tap to update preset");
        LayoutInflater inflater = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View dialogView = inflater.inflate(R.layout.snooze_spinner_list, null, false);
        presetDialog.setContentView(dialogView);
        presetDialog.setCancelable(true);

        ListView modeList = (ListView) presetDialog.findViewById(R.id.spinnerList);
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setPreset(position);
                selectedButton(position);
                presetDialog.dismiss();
            }
        });
        // The default row view is kept, and only its text is centred and coloured.
        modeList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, presetItems){
            @Override
            public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);

                // centered black text
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(Color.BLACK);

                return view;
            }
        });
        presetDialog.show();
    }

    int selectedButtonValue;
    /**
     * Resets all six buttons to preset_border, then gives the matching one preset_selected_border.
     * Any value outside 0 to 5 leaves none highlighted.
     */
    public void selectedButton(int buttonValue) {
        selectedButtonValue = buttonValue;
        preset_one.setBackgroundResource(R.drawable.preset_border);
        preset_two.setBackgroundResource(R.drawable.preset_border);
        preset_three.setBackgroundResource(R.drawable.preset_border);
        preset_four.setBackgroundResource(R.drawable.preset_border);
        preset_five.setBackgroundResource(R.drawable.preset_border);
        preset_six.setBackgroundResource(R.drawable.preset_border);
        if (buttonValue == 0) {
            preset_one.setBackgroundResource(R.drawable.preset_selected_border);
        } else if (buttonValue == 1) {
            preset_two.setBackgroundResource(R.drawable.preset_selected_border);
        } else if (buttonValue == 2) {
            preset_three.setBackgroundResource(R.drawable.preset_selected_border);
        } else if (buttonValue == 3) {
            preset_four.setBackgroundResource(R.drawable.preset_selected_border);
        } else if (buttonValue == 4) {
            preset_five.setBackgroundResource(R.drawable.preset_selected_border);
        } else if (buttonValue == 5) {
            preset_six.setBackgroundResource(R.drawable.preset_selected_border);
        }
    }

    int saveIndex;

    @Override
    public void onClick(View v) {
        // Each preset button asks the manager for its preset data (index 0 to 5) and highlights
        // itself at once, before any preset is reported back.
        switch (v.getId()) {
            case R.id.preset_one:
                saveIndex = 0;
                ibtMgr().getFMPresetData(0);
                selectedButton(0);
                break;
            case R.id.preset_two:
                saveIndex = 1;
                ibtMgr().getFMPresetData(1);
                selectedButton(1);
                break;
            case R.id.preset_three:
                saveIndex = 2;
                ibtMgr().getFMPresetData(2);
                selectedButton(2);
                break;
            case R.id.preset_four:
                saveIndex = 3;
                ibtMgr().getFMPresetData(3);
                selectedButton(3);
                break;
            case R.id.preset_five:
                saveIndex = 4;
                ibtMgr().getFMPresetData(4);
                selectedButton(4);
                break;
            case R.id.preset_six:
                saveIndex = 5;
                ibtMgr().getFMPresetData(5);
                selectedButton(5);
                break;
        }
    }

    /**
     * Takes the frequency from the station label, not from the picker. For an iBT297, a one-digit
     * fraction is padded, so "98.1" sends command "0506" with convertToHex(index),
     * convertToHex(98) and convertToHex(10). For other devices, the fraction is sent as shown: 98
     * and 1.
     */
    private void setPreset(int presetIndex) {
        String components[] = selected_fm_station.getText().toString().split("\\.");
        if(ibtMgr().isConnectedTo("iBT297")) {
            components[1] = components[1].length() == 1 ? (components[1] + "0") : components[1];
        }
        ibtMgr().sendPriorityCommand("0506", iHomeUtility.convertToHex(presetIndex) + iHomeUtility.convertToHex(Integer.parseInt(components[0])) + iHomeUtility.convertToHex(Integer.parseInt(components[1])));
    }

    /**
     * All device traffic goes through the single shared manager instance, which is read again on
     * every call.
     */
    private IBluetoothManager ibtMgr(){ return IBluetoothManager.sharedInstance; }

}
