/*
 * Shows a sleep-timer panel that slides up, lets the user pick one of six durations (off, 15 to
 * 120 minutes) and a volume, and sends both to the speaker through the shared IBluetoothManager.
 * On resume it reads the device's stored sleep-timer string, sets the volume bar and highlights
 * the matching button. Each button click updates saveIndex, highlights that button and at once
 * sends the whole timer command. The chosen index is also kept in a static field, so a newly built
 * panel shows the last choice before device state is read. The down arrow plays a slide-down
 * animation and pops the back stack when it ends.
 */
package com.cylevel.enhance.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.cylevel.enhance.R;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.manager.IHomeObserver;
import com.cylevel.enhance.utils.iHomeUtility;

public class SleepTimerFragment extends Fragment implements View.OnClickListener,IHomeObserver {
    RelativeLayout sleepLayout;

    private SeekBar volumeSeekBar;


    private Button offButton,fifteenButton,thirtyminsButton,sixtyminsButton,nintyminsButton,onetwentyminsButton;
    /**
     * Only the array's length is used, as the upper bound for a button index read from the device.
     */
    String[] sleepWheelUnitMenu = {
            "Off",
            "15 min",
            "30 min",
            "60 min",
            "90 min",
            "120 min"
    };
/**
 * Sent as the first field of every save command. Nothing in this class assigns it after it is set
 * to 1, so the chosen duration travels only in the index field.
 */
int currentSleep=1;
  /**
   * Static, so it outlives this fragment instance and is restored in onCreateView. -1 means no
   * button has been chosen yet.
   */
  public static int selectedButtonValue = -1;

/**
 * Position in the button row, 0 to 5, matching sleepWheelUnitMenu. 0 means the timer is off.
 */
int saveIndex;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.sleep_layout, container, false);

        this.volumeSeekBar = (SeekBar)v.findViewById(R.id.volumeSeekBar);
        // The midpoint comes from the layout's max, because it is set before the iBT751 override
        // below changes the max.
        this.volumeSeekBar.setProgress(this.volumeSeekBar.getMax()/2);
        this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs only when the finger is released, so one command is sent per drag instead
                // of one per progress step. The progress goes as a plain int here, while
                // saveSleepLogic converts it to hex.
                ibtMgr().sendPriorityCommand("0204", seekBar.getProgress());
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
        });

        // Update max based on device
        if (ibtMgr().isConnectedTo("iBT751")){
			// For this model the bar's range becomes 0 to 15.
			this.volumeSeekBar.setMax(15);
        }


         sleepLayout = (RelativeLayout)v.findViewById(R.id.sleepLayout);

        Animation slide_up = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_up);
        final Animation slide_down = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_down);

        offButton = (Button)v.findViewById(R.id.offButton);
       fifteenButton = (Button)v.findViewById(R.id.fifteenButton);
        thirtyminsButton = (Button)v.findViewById(R.id.thirtyminsButton);
        sixtyminsButton= (Button)v.findViewById(R.id.sixtyminsButton);
        nintyminsButton = (Button)v.findViewById(R.id.nintyminsButton);
        onetwentyminsButton = (Button)v.findViewById(R.id.onetwentyminsButton);
        offButton.setOnClickListener(this);
        fifteenButton.setOnClickListener(this);
        thirtyminsButton.setOnClickListener(this);
        sixtyminsButton.setOnClickListener(this);
        nintyminsButton.setOnClickListener(this);
        onetwentyminsButton.setOnClickListener(this);
        sleepLayout.startAnimation(slide_up);

        slide_down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The pop waits until slide-down finishes, so the animation is seen. isAdded avoids
            // calling getActivity after the fragment has been detached, when it would return null.
            @Override
            public void onAnimationEnd(Animation animation) {
                //Event when animation is done
                if (isAdded()) getActivity().getFragmentManager().popBackStack();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // cancel button click gesture
        ImageView downArrow = (ImageView)v.findViewById(R.id.down_arrow);
        // Close the sleep timer page
        downArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only starts the animation; the listener above does the back-stack pop.
                sleepLayout.startAnimation(slide_down);
            }
        });
        // Reapplies the last highlight from the static field; setPageValues in onResume may
        // replace it with the device's state.
        if (selectedButtonValue!=-1) {
            selectedButton(selectedButtonValue);
        }
        return v;
    }





    @Override
    public void onResume() {
        super.onResume();
        // The page is filled from cached device state before the observer is registered, and it is
        // unregistered again in onPause.
        setPageValues();

        ibtMgr().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ibtMgr().unregister(this);
    }

    // ----------------------------------------------------------------------
    // Update page based on sleep timer state from device
    // ----------------------------------------------------------------------
    private void setPageValues(){

        // runOnUiThread needs an attached activity, so a detached fragment skips the refresh.
        if (getActivity() == null){
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                boolean sleepTimerEnabled;
                int sleepTimerMinutes;
                String sleepTimerVolumeLevel;
                int sleepTimerButtonIndex;


                // Expected as at least four '|'-separated fields: field 1 is the enabled flag,
                // field 2 the minutes or index, field 3 the volume.
                String value = ibtMgr().getZenergyDevice().sleepTimerInfo1;

                // A null value, or one without '|', leaves the page as it is. Fewer than four
                // fields would throw ArrayIndexOutOfBoundsException.
                if (value != null && value.contains("|")) {
                    String[] values = value.split("\\|");

                    // Only the exact text "01" counts as enabled.
                    sleepTimerEnabled = values[1].equals("01");

                    sleepTimerVolumeLevel = values[3];
                    // parseInt reads decimal text; a field that is not numeric throws
                    // NumberFormatException.
                    volumeSeekBar.setProgress(Integer.parseInt(sleepTimerVolumeLevel));
                    sleepTimerMinutes = Integer.parseInt(values[2]);

                    if (!sleepTimerEnabled) {
                        sleepTimerButtonIndex = 0;
                    } else{
                        // When enabled, field 2 is used directly as the button index. For example
                        // "x|01|3|8" selects the 60-minute button and sets the volume to 8.
                        sleepTimerButtonIndex = sleepTimerMinutes;
                    }
                    // Any index of 6 or more falls back to Off, so selectedButton never gets a
                    // value outside the row.
                    if (sleepTimerButtonIndex >= SleepTimerFragment.this.sleepWheelUnitMenu.length) {
                        sleepTimerButtonIndex = 0;
                    }
                    saveIndex=sleepTimerButtonIndex;
                    selectedButton(saveIndex);

                }

            }
        });
    }

    /**
     * These observer callbacks are empty, so device changes while the page is shown do not refresh
     * it; only onResume reads state.
     */
    @Override
    public void update() {

    }

    @Override
    public void updateSpeakerState() {

    }

    @Override
    public void updateDisconnected() {

    }

    @Override
    public void updateSpeakerStateTweak() {

    }



    @Override
    public void onClick(View v) {
        // Define On Click Actions for View
        switch (v.getId()) {
            case R.id.offButton:
                saveIndex=0;
                selectedButton(saveIndex);

                break;

            case R.id.fifteenButton:
                saveIndex=1;
                selectedButton(saveIndex);

                break;

            case R.id.nintyminsButton:
                saveIndex=4;
                selectedButton(saveIndex);

                break;

            case R.id.onetwentyminsButton:
                saveIndex=5;
                selectedButton(saveIndex);


                break;
            case R.id.sixtyminsButton:
                saveIndex=3;
                selectedButton(saveIndex);

                break;

            case R.id.thirtyminsButton:
                saveIndex=2;
                selectedButton(saveIndex);

                break;


            // An unknown view keeps the previous saveIndex, but the command below is still sent.
            default:
                break;

        }
        saveSleepLogic();
    }

    private void saveSleepLogic(){


        // The payload is the concatenation of minutes, enabled flag, index and volume. For
        // saveIndex 2 and volume 8 it is convertToHex(1) + "01" + convertToHex(2) +
        // convertToHex(8).
        String sleepTimerMinutesHex       = iHomeUtility.convertToHex(currentSleep);
        String sleepTimerVolumeLevelHex   = iHomeUtility.convertToHex(volumeSeekBar.getProgress());
        String sleepTimerEnabledState      = iHomeUtility.convertToHex(saveIndex  > 0 ? 1 : 0);
        String sleepTimerButtonIndexHex = iHomeUtility.convertToHex(saveIndex);

        // When Off is chosen, the enabled and index fields are both the literal "00".
        ibtMgr().sendCommand("011B",
                sleepTimerMinutesHex +
                        (saveIndex > 0 ? "01" : "00") +
                        (saveIndex <= 0 ? "00" : sleepTimerButtonIndexHex) +
                        sleepTimerVolumeLevelHex
        );

        // Also shut off Speaker if on
        if (saveIndex == 0) {
            ibtMgr().sendCommand("0011", "00");
        }





    }

    /**
     * Every command in this fragment goes through this one shared manager instance.
     */
    private IBluetoothManager ibtMgr(){
        return IBluetoothManager.sharedInstance;
    }


    /**
     * Clears all six buttons to the plain border, then highlights the one at index. It needs the
     * views from onCreateView and an attached activity, or it throws a NullPointerException.
     */
    public void selectedButton(int index){
        selectedButtonValue=index;
        offButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_border));
        fifteenButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_border));
        thirtyminsButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_border));
        sixtyminsButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_border));
        nintyminsButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_border));
        onetwentyminsButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_border));
       // An index outside 0 to 5 leaves no button highlighted, though it is still stored in
       // selectedButtonValue.
       if (index==0){
          offButton.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.button_selected_border));
       }else if (index==1){
           fifteenButton.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.button_selected_border));

       }else if (index==2){
           thirtyminsButton.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.button_selected_border));

       }else if (index==3){
           sixtyminsButton.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.button_selected_border));

       }else if (index==4){
           nintyminsButton.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.button_selected_border));

       }else if (index==5){
           onetwentyminsButton.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.button_selected_border));

       }
    }
}
