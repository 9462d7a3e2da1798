/*
 * Lets the user choose what an action-button press does: a light mode when the "mode" extra is
 * "Color", or an audio action otherwise, for the press type passed as "pressType". onCreate fills
 * the shared items list and sets selected to the row matching the device's current setting. A
 * single ListAdapter draws a check mark on that row. A row tap writes the choice to the
 * ZenergyDevice held by IBluetoothManager, or, for streaming sources, opens a follow-up screen and
 * finishes. On a connected "iBT751" in color mode, Primary/Secondary tabs reload lightModes and
 * items through updateTabs.
 */
package com.cylevel.enhance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylevel.enhance.R;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.fragment.ActionButtonFragment;
import com.cylevel.enhance.fragment.ColorModeFragment.TabMode;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.utils.iHomeUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ModeSelectionActivity extends Activity {

    /**
     * Row labels shown by the adapter; in color mode row i maps to lightModes[i], so both must
     * come from matching resource arrays.
     */
    private ArrayList<Object> items;
    /**
     * Starts at -1 so no row is checked until the current device value has been looked up.
     */
    private int selected = -1;
    private Button buttonPrimary, buttonSecondary;
    /**
     * These labels are also match keys: the click handler compares rows against these exact
     * strings, and the stored audio setting is looked up in this array, so renaming an entry
     * affects both.
     */
    private String audioOptions[] = {"iHeartRadio", "Local Music", "Spotify", "Turn Off Audio", "No Action"};
    /**
     * Command values written to the device, one per light-mode row; updateTabs replaces the array
     * when the iBT751 tab changes.
     */
    private int lightModes[];
    /**
     * Which light-mode set is being edited; stays Primary unless the iBT751 tabs are shown.
     */
    private TabMode tabMode = TabMode.Primary;
    private ActionButtonFragment.PressType pressType;

    ListAdapter listAdapter;
    private ListView listView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_select);

        // The caller must supply both extras, since mode is used with equalsIgnoreCase below.
        pressType = (ActionButtonFragment.PressType)getIntent().getSerializableExtra("pressType");
        final String mode = getIntent().getStringExtra("mode");
        ((TextView)findViewById(R.id.textViewTitle)).setText(mode + " Mode");

        findViewById(R.id.imageButtonCancel).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView = (ListView)findViewById(R.id.listView1);
        items = new ArrayList<>();

        // Defaults to the iBT297 command set; updateTabs swaps in the iBT751 sets.
        lightModes = getResources().getIntArray(R.array.new_light_mode_commands_iBT297);


        if (mode.equalsIgnoreCase("Color")) {
            Collections.addAll(items, getResources().getTextArray(R.array.light_modes_values_iBT297));
            // Reads the stored light mode for this tab and press type and maps it to its row; e.g.
            // with lightModes {5, 9, 12} and a stored value of 9, row 1 gets the check.
            int value = ibtMgr().getZenergyDevice().getActionButtonLightMode(tabMode, pressType);
            selected = iHomeUtility.indexOfValueInArray(lightModes, value);
        } else {

            findViewById(R.id.linearLayoutVolume).setVisibility(View.VISIBLE);

            final SeekBar seekBar = (SeekBar)findViewById(R.id.seekBarVolume);
            seekBar.setMax(iHomeUtility.maxVolume());
            final ZenergyDevice zDev = ibtMgr().getZenergyDevice();
            // The slider starts at the stored volume for this press type.
            seekBar.setProgress(zDev.getActionButtonAudioVolume(pressType));
            seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            seekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            // Only the end of a drag is written, so the device gets one volume write per gesture
            // rather than one per progress step.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    zDev.setActionButtonAudioVolume(seekBar.getProgress(), pressType);

                }
            });


            items.addAll(Arrays.asList(audioOptions));


            String value =  ibtMgr().getZenergyDevice().getActionButtonAudio(pressType);
            // The stored audio action is a string, and its position in audioOptions picks the
            // checked row.
            selected = iHomeUtility.indexOfValueInArray(audioOptions, value);
        }

        listAdapter = new ListAdapter(ModeSelectionActivity.this, items);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Record the row, then redraw, so getView moves the check mark to the tapped row.
                selected = i;
                listAdapter.notifyDataSetChanged();

                if (mode.equalsIgnoreCase("Color")) {
                    // Assumes items and lightModes have the same order and length for the current
                    // tab.
                    ibtMgr().getZenergyDevice().setActionButtonLightMode(lightModes[i], tabMode, pressType);
                } else {
                    // Rows are matched by label text, so only these exact audioOptions strings
                    // route to their screens.
                    if (items.get(i).equals("iHeartRadio")) {
                        Intent itent = new Intent(ModeSelectionActivity.this, iHeartRadioActivity.class);
                        itent.putExtra("pressType",pressType);
                        startActivity(itent);
                        // These sources are finished in the launched screen, which receives
                        // pressType; finishing here removes this chooser from the back stack.
                        finish();
                    } else if (items.get(i).equals("Spotify")) {
                        Intent itent = new Intent(ModeSelectionActivity.this, SpotifyActivity.class);
                        itent.putExtra("pressType",pressType);
                        startActivity(itent);
                        finish();
                    } else if (items.get(i).equals("Local Music")) {
                        Intent itent = new Intent(ModeSelectionActivity.this, LocalMusicActivity.class);
                        itent.putExtra("pressType",pressType);
                        startActivity(itent);
                        finish();
                    } else if (items.get(i).equals("Turn Off Audio")) {
                        // "Turn Off Audio" and the fallback "No Action" are saved at once with no
                        // extra data, and the screen stays open.
                        ibtMgr().getZenergyDevice().setActionButtonAudio("off", null, pressType);
                    } else {
                        ibtMgr().getZenergyDevice().setActionButtonAudio("none", null, pressType);
                    }
                }
            }
        });


        // iBT751 tab
        if (ibtMgr().isConnectedTo("iBT751")) {
            // Tabs appear only for color mode on an iBT751; otherwise buttonPrimary and
            // buttonSecondary stay null, and updateTabs must not run.
            if (mode.equalsIgnoreCase("Color")) {
                View view = findViewById(R.id.linearLayoutTabs);
                view.setVisibility(View.VISIBLE);

                buttonPrimary = (Button)view.findViewById(R.id.buttonPrimary);
                buttonPrimary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tabMode = TabMode.Primary;
                        updateTabs();
                    }
                });

                buttonSecondary = (Button)view.findViewById(R.id.buttonSecondary);
                buttonSecondary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tabMode = TabMode.Secondary;
                        updateTabs();
                    }
                });
                // This first call loads the iBT751 lists for the Primary tab, replacing the iBT297
                // lists filled above.
                updateTabs();
            }
        }

    }

    /**
     * Restyles both tab buttons for tabMode, swaps items and lightModes to that tab's resource
     * arrays, re-reads the device value to set selected, and installs a fresh adapter.
     */
    void updateTabs() {
        buttonPrimary.setBackgroundResource(
                (tabMode == TabMode.Primary ? R.drawable.tab_button_left_selected : R.drawable.tab_button_left_unselected));
        buttonSecondary.setBackgroundResource(
                (tabMode == TabMode.Secondary ? R.drawable.tab_button_right_selected : R.drawable.tab_button_right_unselected));

        int colorSelected = HomeCenter.getColorWithID(this, R.color.new_smart_button);
        int colorUnselected = HomeCenter.getColorWithID(this, R.color.white);

        buttonPrimary.setTextColor(tabMode == TabMode.Primary ? colorSelected : colorUnselected);
        buttonSecondary.setTextColor(tabMode == TabMode.Secondary ? colorSelected : colorUnselected);

        // Clearing the shared list first means the adapter built below sees only the new tab's
        // labels.
        items.clear();

        // refill the list
        if (tabMode == TabMode.Primary) {
            lightModes = getResources().getIntArray(R.array.new_light_mode_commands_iBT751);
            Collections.addAll(items, getResources().getTextArray(R.array.light_modes_values_iBT751));
        }
        else {
            lightModes = getResources().getIntArray(R.array.new_light_mode_commands_iBT751_secondary);
            Collections.addAll(items, getResources().getTextArray(R.array.light_modes_values_iBT751_secondary));
        }

        // refresh
        int value = ibtMgr().getZenergyDevice().getActionButtonLightMode(tabMode, pressType);
        selected = iHomeUtility.indexOfValueInArray(lightModes, value);

        // A new adapter is needed because ListAdapter copies the list into an array when it is
        // built, so an existing adapter would not see the refilled items.
        listAdapter = new ListAdapter(ModeSelectionActivity.this, items);
        listView.setAdapter(listAdapter);
    }

    private IBluetoothManager ibtMgr() {
        return IBluetoothManager.sharedInstance;
    }

    /**
     * Shows each label with a check or uncheck icon, depending on the activity's selected field,
     * and hides the description text of the shared row layout.
     */
    class ListAdapter extends ArrayAdapter<Object> {

        ListAdapter(Context context, List<Object> modes) {
            // toArray hands the adapter a snapshot, so later edits to items take effect only
            // through a new adapter.
            super(context, R.layout.list_item, R.id.textViewTitle, modes.toArray());

        }

        @Override
        public int getViewTypeCount() {
            // Giving every position its own view type means a recycled row view is only reused for
            // the same position.
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            ImageView imageView = (ImageView)view.findViewById(R.id.imageViewLeft);
            // The icon is read from selected at draw time, so changing selected and calling
            // notifyDataSetChanged is enough to move the check mark.
            imageView.setImageResource(position == selected ? R.drawable.ic_check : R.drawable.ic_uncheck);

            view.findViewById(R.id.textViewDescription).setVisibility(View.GONE);

            return view;
        }

    }
}
