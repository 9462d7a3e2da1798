/*
 * Shows a light-mode screen for a connected speaker: a horizontal picker of modes, a looping
 * preview video with an icon, a colour wheel for single-colour mode, a brightness bar and a disco
 * switch. onCreateView chooses the mode command array, the picker labels and the matching icon and
 * video arrays by connected model, so that one picker position indexes colorModes, imageList and
 * videoList alike. setPageValues reads the shared device state from the Bluetooth manager and
 * mirrors it in the widgets on resume, on tab change and on each update call while registered
 * (onResume to onPause). User actions go back as priority commands 0402, 040A, 0404 and 0406.
 */
package com.cylevel.enhance.fragment;

import android.app.Fragment;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import com.cylevel.enhance.R;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.manager.IHomeObserver;
import com.cylevel.enhance.utils.ColorPicker;
import com.cylevel.enhance.utils.iHomeUtility;
import com.wefika.horizontalpicker.HorizontalPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorModeFragment extends Fragment implements HorizontalPicker.OnItemSelected, HorizontalPicker.OnItemClicked, IHomeObserver, ColorPicker.OnColorSelectedListener {

	
	/**
	 * Default preview clips by picker position, 21 entries long like imageList; entry 0 sits at
	 * the off position, where the preview is hidden. onCreateView or updateTabs may swap in a
	 * model's own array.
	 */
	int[] videoList = {
			R.raw.slow_fade,
			R.raw.slow_fade,
			R.raw.fast,
			R.raw.one_color,
			R.raw.pulse_to_music,
			R.raw.preset_pulsing,
			R.raw.aurora,
			R.raw.calm,
			R.raw.energy,
			R.raw.glow,
			R.raw.pulse, 
			R.raw.breath, 
			R.raw.lantern_high, 
			R.raw.lantern_mid, 
			R.raw.lantern_low, 
			R.raw.sos,
			R.raw.breath,
			R.raw.lantern_high,
			R.raw.lantern_mid,
			R.raw.lantern_low,
			R.raw.sos, };
	
	/**
	 * Icons parallel to videoList; both arrays must stay as long as the picker's value list, or
	 * indexing by item overflows.
	 */
	int[] imageList = new int[] {
			R.drawable.off, 
			R.drawable.ic_light_slowfade,
			R.drawable.ic_light_fastfade,
			R.drawable.ic_light_single, 
			R.drawable.ic_light_music, 
			R.drawable.ic_light_pulse, 
			R.drawable.ic_light_aurora,
			R.drawable.ic_light_calm,
			R.drawable.ic_light_energy,
			R.drawable.ic_light_glow, 
			R.drawable.ic_light_pulse,
			R.drawable.ic_light_breathe,
			R.drawable.ic_light_lamp,
			R.drawable.ic_light_med,
			R.drawable.ic_light_low,
			R.drawable.ic_light_sos,
			R.drawable.ic_light_breathe,
			R.drawable.ic_light_lamp,
			R.drawable.ic_light_med,
			R.drawable.ic_light_low,
			R.drawable.ic_light_sos };
	
	
	
	// iBT91
	int[] videoList_10_91 = { 
			R.raw.slow_fade,
			R.raw.slow_fade,
			R.raw.fast, 
			R.raw.pulse_to_music,
			R.raw.preset_pulsing, 
			R.raw.lantern_high, 
			R.raw.lantern_mid, 
			R.raw.lantern_low,
			R.raw.sos,
			R.raw.one_color};
	
	/**
	 * Ten entries; the single-colour icon is last, at index 9, which is why setPageValues selects
	 * position 9 for single colour on iBT10 and iBT91.
	 */
	int[] imageList_10_91 = new int[] { 
			R.drawable.off, 
			R.drawable.ic_light_slowfade,
			R.drawable.ic_light_fastfade,
			R.drawable.ic_light_music, 
			R.drawable.ic_light_pulse,
			R.drawable.ic_light_high, 
			R.drawable.ic_light_med,
			R.drawable.ic_light_low,
			R.drawable.ic_light_sos,
			R.drawable.ic_light_single};
	
		
	// iBT297
	int[] videoList_297 = { 
			R.raw.slow_fade,
			R.raw.slow_fade,
			R.raw.fast, 
			R.raw.one_color,
			R.raw.preset_pulsing, 
			R.raw.one_color, 
			R.raw.lantern_high,};
	
	/**
	 * Seven entries, parallel to videoList_297.
	 */
	int[] imageList_297 = new int[] { 
			R.drawable.off, 
			R.drawable.ic_light_slowfade,
			R.drawable.ic_light_fastfade,
			R.drawable.ic_light_single, 
			R.drawable.ic_light_pulse,
			R.drawable.light_glow, 
			R.drawable.ic_light_lamp};
	
	
	
	// iBT751
	int[] videoList_751 = { 
			R.raw.slow_fade,
			R.raw.slow_fade,
			R.raw.fast,
			R.raw.pulse_to_music,
			R.raw.slow_fade,
			R.raw.slow_fade};
	
	/**
	 * Six entries, used for the iBT751 Primary tab.
	 */
	int[] imageList_751 = new int[] { 
			R.drawable.off, 
			R.drawable.ic_light_slowfade,
			R.drawable.ic_light_fastfade,
			R.drawable.ic_light_music, 
			R.drawable.ic_light_slowfade,
			R.drawable.ic_light_slowfade};
	
	// iBT751 Secondary
	int[] videoList_751_secondary = { 
			R.raw.slow_fade,
			R.raw.pulse_to_music,
			R.raw.breath, 
			R.raw.breath};
	
	/**
	 * Four entries, used for the iBT751 Secondary tab.
	 */
	int[] imageList_751_secondary = new int[] { 
			R.drawable.off, 
			R.drawable.ic_light_music,
			R.drawable.ic_light_breathe,
			R.drawable.ic_light_breathe};
	
	
	/**
	 * Device command value for each picker position. The code treats value 3 as single colour and
	 * shows the wheel instead of a preview; setPageValues also treats 100 that way.
	 */
	int[] colorModes;

	private SeekBar brightnessBar;
	private RelativeLayout brightnessLayout;
	private HorizontalPicker picker;
	RelativeLayout discoLayout;
	private Button buttonPrimary;
	private Button buttonSecondary;
	Switch disco_switch;
	
	/**
	 * Created in onCreateView, started in onResume, paused in onPause and released in
	 * onDestroyView; playVideo reuses it for every clip.
	 */
	MediaPlayer mediaPlayer;
	private ColorPicker colorPicker;
	ImageView center_image;
	
	TextureView textureView;
	View view;
	public enum TabMode { Primary, Secondary}
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup root, Bundle savedInstanceState) {
		
		// Builds the view, then adapts mode lists and visible controls to the connected model
		// before the panel slides up.
		view = inflator.inflate(R.layout.fragment_color_mode, root, false);
		
		discoLayout = (RelativeLayout) view.findViewById(R.id.discoLayout);
        disco_switch = (Switch) view.findViewById(R.id.disco_switch);
        
		final RelativeLayout pullUpRel = (RelativeLayout) view.findViewById(R.id.sleepLayout);
		
		center_image = (ImageView) view.findViewById(R.id.center_image);
		
		brightnessLayout = (RelativeLayout) view.findViewById(R.id.volume_layout);
		colorPicker = (ColorPicker) view.findViewById(R.id.colorpicker);
		colorPicker.setOnColorSelectedListener(this);
		// Default command set, kept unless a model branch below replaces it.
		colorModes = getResources().getIntArray(R.array.new_light_mode_commands);
		
		final Animation animPullUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
		final Animation animPullDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
		
		textureView = (TextureView) view.findViewById(R.id.textureView1);

		picker = (HorizontalPicker) view.findViewById(R.id.picker);
		picker.setOverScrollMode(HorizontalPicker.OVER_SCROLL_ALWAYS);
		picker.setOnItemClickedListener(this);
		picker.setOnItemSelectedListener(this);
		
        brightnessBar = (SeekBar) view.findViewById(R.id.colorBar);
        // With max 7 and progress = brightness - 1, the bar covers values 1 to 8 for this model.
        if (ibtMgr().isConnectedTo("iBT297")) {
            brightnessBar.setMax(7);	// iBT297 values from 1 - 8.
        }
        // No listener yet, so the setProgress call in setPageValues does not send a command;
        // setPageValues attaches brightnessListener afterwards.
        brightnessBar.setOnSeekBarChangeListener(null);
        
        /////////////////////////////////////////////////////////////////////////
		if (ibtMgr().isConnectedTo("iBT84_ble", "iBT175", "iBT90_ble", "iBT85_ble", "iBT175v2", "iHome iBT85_ble"))
		{
			// iBT84 & iBT175
			colorModes = getResources().getIntArray(R.array.new_light_mode_commands_iBT84);
			// The iBT84 group changes only commands and labels and keeps the default 21-entry icon
			// and video arrays.
			picker.setValues(getResources().getTextArray(R.array.values_iBT84));
		}
		
		else if (ibtMgr().isConnectedTo("iBT91", "iBT10"))
		{
			// iBT10 & iBT91
			colorModes = getResources().getIntArray(R.array.new_light_mode_commands_iBT10_91);
			// Arrays are swapped together so position i still refers to the same mode in all
			// three.
			picker.setValues(getResources().getTextArray(R.array.values_iBT10_91));

			imageList = imageList_10_91;
			videoList = videoList_10_91;
		}
		
		else if (ibtMgr().isConnectedTo("iBT297")) {
			// iBT297
			colorModes = getResources().getIntArray(R.array.new_light_mode_commands_iBT297);
			picker.setValues(getResources().getTextArray(R.array.light_modes_values_iBT297));

			imageList = imageList_297;
			videoList = videoList_297;
		}
		
		// Hide Disco for these models
		if (ibtMgr().isConnectedTo("iBT175v2", "iBT84_ble", "iBT91", "iBT10", "iBT90", "iBT233", "iBT400", "iBT297", "iHome iBT85_ble"))
		{
			discoLayout.setVisibility(View.GONE);
		}
		else if (ibtMgr().isConnectedTo("iBT751")) {
			// For iBT751 the disco row is reused as a tab bar: switch, label and divider go and
			// the Primary/Secondary buttons appear.
			discoLayout.findViewById(R.id.textViewDisco).setVisibility(View.GONE);
			discoLayout.findViewById(R.id.disco_switch).setVisibility(View.GONE);
			view.findViewById(R.id.bottomLayoutDivider).setVisibility(View.GONE);
			
			View linearLayoutTabs = discoLayout.findViewById(R.id.linearLayoutTabs);
			linearLayoutTabs.setVisibility(View.VISIBLE);
			buttonPrimary = (Button) linearLayoutTabs.findViewById(R.id.buttonPrimary);
			buttonPrimary.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tabMode = TabMode.Primary;
					updateTabs();
				}
			});
			
			buttonSecondary = (Button) linearLayoutTabs.findViewById(R.id.buttonSecondary);
			buttonSecondary.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tabMode = TabMode.Secondary;
					updateTabs();
				}
			});
			
			// Starts on Primary; updateTabs loads the iBT751 arrays and refreshes the page.
			tabMode = TabMode.Primary;
			updateTabs();
		}
        /////////////////////////////////////////////////////////////////////////
		
        disco_switch.setOnCheckedChangeListener(null);
        
        // The preview surface stays hidden until the slide-up ends, then becomes visible.
        pullUpRel.startAnimation(animPullUp);
        animPullUp.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The preview appears only once the panel has finished sliding up.
				textureView.setVisibility(View.VISIBLE);
			}
		});
        
	    animPullDown.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				// The slide-down may end after the fragment is detached, when getActivity would be
				// null.
				if (isAdded()) getActivity().getFragmentManager().popBackStack();
			}
		});
	    
	    
		ImageView downArrow = (ImageView)view.findViewById(R.id.down_arrow);
		downArrow.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// The video is hidden before the panel slides away.
				textureView.setVisibility(View.INVISIBLE);
				pullUpRel.startAnimation(animPullDown);
			}});
		
		// A fresh player for each created view, matching the release in onDestroyView.
		mediaPlayer=new MediaPlayer();
		textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){

			public void onSurfaceTextureAvailable(SurfaceTexture surface,
					int width, int height) {
				final Surface s = new Surface(surface);
				mediaPlayer.setSurface(s);
				// playVideo only calls prepareAsync, so playback actually begins here, looped,
				// once each clip is prepared.
				mediaPlayer.setOnPreparedListener(     
			            new MediaPlayer.OnPreparedListener() {     
			                    
			                public void onPrepared(final MediaPlayer mp) {
			                mp.setLooping(true); 
			                mp.start();     
			            }
			        });
				
			}

			public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
					int width, int height) {
				
			}

			// Returning true lets the TextureView release the SurfaceTexture itself.
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// The view releases the texture; nothing else holds it once the player is released.
				return true;
			}

			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				
			} 
			
		});
        
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mediaPlayer.start();
		
		// State is shown before registering, so the first observer update finds the widgets
		// already filled.
		setPageValues();
		
		ibtMgr().register(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		mediaPlayer.pause();
		
		// Unregistered while paused, so update never touches the view between onPause and
		// onResume.
		ibtMgr().unregister(this);
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// onCreateView makes a new player each time the screen opens, so this one is done with.
		mediaPlayer.release();
	}
	
	/////////////////////////////////////////////////////////////////////////
	private TabMode tabMode = TabMode.Primary;
	
	/**
	 * Used only for iBT751: styles the selected tab, swaps in that tab's arrays and re-reads
	 * state, since Primary reads lightMode and Secondary lightMode2.
	 */
	void updateTabs()
	{
		// Set selected/unselected 
		buttonPrimary.setBackgroundResource(tabMode == TabMode.Primary ? R.drawable.tab_button_left_selected : R.drawable.tab_button_left_unselected);
		buttonSecondary.setBackgroundResource(tabMode == TabMode.Secondary ? R.drawable.tab_button_right_selected : R.drawable.tab_button_right_unselected);
		
		int colorDarkGray = HomeCenter.getColorWithID(getActivity(), R.color.dark_gray);
		int white = HomeCenter.getColorWithID(getActivity(), R.color.white);
		buttonPrimary.setTextColor(tabMode == TabMode.Primary ? colorDarkGray : white);
		buttonSecondary.setTextColor(tabMode == TabMode.Secondary ? colorDarkGray : white);
		
		// Update color picker buttons
		if (tabMode == TabMode.Primary)
		{
			colorModes = getResources().getIntArray(R.array.new_light_mode_commands_iBT751);
			picker.setValues(getResources().getTextArray(R.array.light_modes_values_iBT751));
			
			imageList = imageList_751;
			videoList = videoList_751;
		}
		else
		{
			colorModes = getResources().getIntArray(R.array.new_light_mode_commands_iBT751_secondary);
			picker.setValues(getResources().getTextArray(R.array.light_modes_values_iBT751_secondary));
			
			imageList = imageList_751_secondary;
			videoList = videoList_751_secondary;
		}
		
		setPageValues();
	}
	/////////////////////////////////////////////////////////////////////////
	
	
	
	private int prevMode = 0;
	
	
	/**
	 * Returns without effect once detached; otherwise the work runs on the UI thread, so callers
	 * on other threads may use it.
	 */
	private void setPageValues(){
		if (getActivity() == null) {
			return;
		}
		
		getActivity().runOnUiThread(new Runnable() {

			public void run() {
				
				int modePos = 0;
		        
		        String lightMode = "0";
		        
		        if (tabMode == TabMode.Primary) {
		        	lightMode = ibtMgr().getZenergyDevice().lightMode;
				} else {
					lightMode = ibtMgr().getZenergyDevice().lightMode2;
				}
		        
		        int lightModeInt = 0;
		        // A null or "null" mode counts as 0, the off position; any other non-numeric text
		        // makes parseInt throw.
		        if (!(lightMode == null || lightMode.equalsIgnoreCase("null"))) {
		        	lightModeInt = Integer.parseInt(lightMode);
				}

		        // The shared device object is rewritten to "3", so later reads see plain single
		        // colour, while this pass still works with 100.
		        if (lightModeInt == 100) {
		        	ibtMgr().getZenergyDevice().lightMode = "3";
				}
		        
		        int pos = 0;
		        // Finds the position whose command equals the device mode. If none matches, the
		        // picker and preview stay as they are and only brightness and disco are refreshed.
		        for(int menuItem : colorModes)
		        {
		        	if (lightModeInt == menuItem)
		        	{
		        		modePos = pos;
		        		
		        		int colorIndex = 3;
		        		if (ibtMgr().isConnectedTo("iBT91", "iBT10")) {
							colorIndex = 9;
						}
		        		
		        		if (lightModeInt == 3 || lightModeInt == 100) {
		        			// Example: two updates both reporting 3 select the colour slot and
		        			// show the wheel only the first time.
		        			if(prevMode != lightModeInt) {
		        				picker.setSelectedItem(colorIndex);
		        				showColorPicker();
		        			}
						} else {
							picker.setSelectedItem(modePos);
							hideColorPicker();
							center_image.setImageResource(imageList[modePos]);
							playVideo(videoList[modePos]);
						}
		        		
	        			// The off position shows neither the video nor the icon.
	        			if (modePos == 0) {
		        			textureView.setVisibility(View.GONE);
			        		center_image.setVisibility(View.GONE);
						}

		        		prevMode = lightModeInt;
		        		break;
		        	}
		        	pos++;
		        }

		        // Runs even when no position matched, using the raw device mode.
		        showBrightnessBar(lightModeInt);
 
		        // Set Brightness Bar
		        String brightness = ibtMgr().getZenergyDevice().brightness;
		        
		        if ( !(brightness == null || brightness.equalsIgnoreCase("null")) )
		        {
		        	// iBT297 values from 1 - 8.
		        	brightnessBar.setProgress(Integer.parseInt(brightness) - 1);
		        	brightnessBar.setOnSeekBarChangeListener(brightnessListener);
		        }
		        
		        // Set Disco Button; the listener is attached after the device's state is shown, so
		        // that state is not sent back as a command.
		        disco_switch.setOnCheckedChangeListener(null);
		        
		        String discoMode = ibtMgr().getZenergyDevice().discoMode;
		        if (discoMode != null) {
			        // "01" checks the switch and any other text unchecks it; a null mode leaves
			        // the switch as it was.
			        if(discoMode.equals("01"))
			        {
			        	disco_switch.setChecked(true);
			        }
			        else
			        {
			        	disco_switch.setChecked(false);
			        }
				}
		        disco_switch.setOnCheckedChangeListener(switchListener);
				
			}
		});
	}
	
	/**
	 * Single-colour mode: the colour wheel replaces the preview video and icon, which are made
	 * invisible.
	 */
	private void showColorPicker() {
		colorPicker.setVisibility(View.VISIBLE);
		textureView.setVisibility(View.INVISIBLE);
		center_image.setVisibility(View.INVISIBLE);
		picker.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Brings back the preview and icon; the picker keeps whatever visibility it had.
	 */
	private void hideColorPicker() {
		colorPicker.setVisibility(View.GONE);
		textureView.setVisibility(View.VISIBLE);
		center_image.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Treated as a selection, so tapping the current item sends its command again.
	 */
	public void onItemClicked(int item)
	{
		onItemSelected(item);
	}

	/**
	 * item indexes colorModes, imageList and videoList alike. Outside iBT751 tabMode stays
	 * Primary, so the 0402 command is used.
	 */
	public void onItemSelected(int item) {
		
		if (colorModes[item] == 3) {
			showColorPicker();
		}else {
			
			hideColorPicker();
			center_image.setImageResource(imageList[item]);
			playVideo(videoList[item]);
		}
		
		// Off position: the hidden preview overrides what the branches above set.
		if (item == 0) {
			textureView.setVisibility(View.GONE);
    		center_image.setVisibility(View.GONE);
		}
		
		showBrightnessBar(colorModes[item]);
		
		if (tabMode == TabMode.Primary) {
			// The Secondary tab sends the same kind of value with code 040A.
			ibtMgr().sendPriorityCommand("0402", colorModes[item]);
		}
		else {
			ibtMgr().sendPriorityCommand("040A", colorModes[item]);
		}		
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the layout from shifting. Example: mode 21 is at index 1,
	 * so the bar hides; mode 5 gives -1 and the bar shows.
	 */
	void showBrightnessBar(int lightModeInt)
	{
		// hide the brightness controls for modes 0, 20, 21, 22, 23
		Integer noBrightnessModes[] = {0, 20, 21, 22, 23};
		List<Integer> noBrightnessModeList = new ArrayList<Integer>(Arrays.asList(noBrightnessModes));
		int found = noBrightnessModeList.indexOf(lightModeInt);
		
		brightnessLayout.setVisibility(found >= 0 ? View.INVISIBLE : View.VISIBLE );
	}
	
	/**
	 * reset returns the player to idle so a new source can be set; any exception is printed and
	 * the previous clip state stays. The URI builds an android.resource address from the package
	 * name and raw resource id.
	 */
	private void playVideo(int videoResId)
	{
		try{
	        mediaPlayer.reset();
	        Uri videoUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + videoResId);

	    	mediaPlayer.setDataSource(getActivity(), videoUri);
			mediaPlayer.prepareAsync();      
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
		
	}

	/**
	 * Observer callback from the Bluetooth manager; refreshes the whole page from device state.
	 */
	public void update() {
		setPageValues();		
	}

	
	/**
	 * Sends only when the finger lifts, never while dragging; progress 0 is sent as 1.
	 */
	SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        	// iBT297 values from 1 - 8.
            ibtMgr().sendPriorityCommand("0404", seekBar.getProgress() + 1);
        }
    };
    
    /**
     * Sends 1 for on and 0 for off; setPageValues detaches it while setting the switch from device
     * state.
     */
    CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        	ibtMgr().sendPriorityCommand("0406", b ? 1 : 0);
        }
    };

	public void updateDisconnected() {
		
	}
	
	
	public void updateSpeakerState() {
		
	}

	/**
	 * Only marks the shared device as powered on; the page is not refreshed.
	 */
	public void updateSpeakerStateTweak() {
		ibtMgr().getZenergyDevice().powerState = true;
		
	}

	/**
	 * Sends mode 100 followed by the colour, under the Primary code 0402 on any tab.
	 */
	public void onColorSelected(final int color) {
		
		getActivity().runOnUiThread(new Runnable() {

			public void run() {
				
				// Masking drops the alpha byte; example: 0xFFFF8000 becomes "FF8000".
				final String colorString = String.format("%06X", (0xFFFFFF & color));

				ibtMgr().sendPriorityCommand("0402", iHomeUtility.convertToHex(100) + colorString);
				
				// iBT10 and iBT91: send the command a second time after a short delay
				if (ibtMgr().isConnectedTo("iBT10", "iBT91")) {
					// This Handler is made inside the UI-thread runnable, so the resend runs on
					// the main thread 100 ms later.
					new Handler().postDelayed(
							new Runnable() {
								public void run() {
									ibtMgr().sendPriorityCommand("0402", iHomeUtility.convertToHex(100) + colorString);
								}
							}, 100);
				}			
				
			}});
		
	}
	
	// Easy access to IBMgr object
    private IBluetoothManager ibtMgr() { return IBluetoothManager.sharedInstance; }
}
