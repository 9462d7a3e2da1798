/*
 * Lets the user edit one of two device alarms and sends the result over Bluetooth. onCreateView
 * first picks option lists by connected model. It then reads pipe-separated alarm, snooze and
 * gentle-wake records from the shared device record into the int fields. Click handlers and
 * dialogs change those fields, and saveAlarmLogic hex-encodes them into three priority commands,
 * writes the alarm record back and leaves the screen. For a radio wake source the code may switch
 * the device's audio mode to fetch FM data, then restore the previous mode after a delay.
 */
package com.cylevel.enhance.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cylevel.enhance.R;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.utils.iHomeUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The fragment is its own click listener; onClick dispatches on the clicked view's id to open
 * pickers or save.
 */
public class EditAlarmFragment extends Fragment implements View.OnClickListener {
	CustomAdapter customAdapter;
	/**
	 * An option's position in this array is the schedule value: the repeat picker sets
	 * alarmSchedule to the tapped position, and loading shows repeatOptions[alarmSchedule], so
	 * reordering changes what is sent.
	 */
	String[] repeatOptions = {"Once Only","Weekdays","Weekend","Everyday"};
	String[] repeatOptions_175 = {"Once Only"};
	/**
	 * Labels here must match the case strings in wakeIndex and the wake-to handler exactly,
	 * because those map them to source codes 1, 10, 2 and 3.
	 */
	String[] wakeToOptions = {"Bluetooth","Radio","Tones"};
	String[] wakeToOptions_175 = {"Bluetooth","Tones"};
	String[] wakeToOptions_297 = {"Bluetooth","Light Only","Radio","Tones"};
	String[] wakeToOptions_w39 = {"Bluetooth","Tones"};
	/**
	 * Choosing the tone at position p sets alarmSupp1 to p+1, so "One" is sent as 1.
	 */
	String[] toneItems = {"One","Two","Three","Four"};
	/**
	 * Position is stored directly in alarmSupp1, so 0 means the current station and 1 to 6 are
	 * presets; getFMData requests preset alarmSupp1-1.
	 */
	String[] fmItems = {"Current Station","Preset 1","Preset 2","Preset 3","Preset 4","Preset 5","Preset 6"};
	/**
	 * Alarm state shared by loading, the pickers and saving; the values are kept in their decimal
	 * form until saveAlarmLogic hex-encodes them.
	 */
	private int alarmNumber;
	private int alarmHour;
	private int alarmMinute;
	private int alarmWakeToSource;
	private int alarmSchedule;
	private int alarmSnooze;
	private int alarmSupp1;
	private int alarmSupp2;
	private int alarmGentleWake;
	TextView editmainheader,edittimerText,edittimerampmText,editAlarmModeText,tonestext,oncetext,repeattext,waketotext,snoozemintext,textViewGentleWake;
	RelativeLayout editAlarmMainLayout,edit_alarm_mode_layout,editAlarmCenterLayout;
	ListView alarmList;
	/**
	 * Parallel arrays: the same index gives a gentle-wake label and its command value. They are
	 * loaded only for two models.
	 */
	int[] gentleWakeModes;
	String[] gentleWakeValues;
	SeekBar volumeBar;
	/**
	 * Chooses the per-model arrays before building the adapter and parsing, because wakeIndex and
	 * repeatOptions[alarmSchedule] index into whichever arrays are chosen here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.edit_alarm_layout, container, false);

		// The first matching model wins; with no match the defaults declared above stay in place.
		if (ibtMgr().isConnectedTo("iBT175"))
		{
			wakeToOptions = wakeToOptions_175;
			repeatOptions = repeatOptions_175;
		}
		else if(ibtMgr().isConnectedTo("iBT297"))
		{
			wakeToOptions = wakeToOptions_297;
			gentleWakeValues = getResources().getStringArray(R.array.wake_light_modes_values_iBT297);
			gentleWakeModes = getResources().getIntArray(R.array.wake_light_mode_commands_iBT297);
		}
		else if(ibtMgr().isConnectedTo("iBT751"))
		{
			wakeToOptions = wakeToOptions_175;
			repeatOptions = repeatOptions_175;
			gentleWakeValues = getResources().getStringArray(R.array.wake_light_modes_values_iBT751);
			gentleWakeModes = getResources().getIntArray(R.array.wake_light_mode_commands_iBT751);
		}
		else if(ibtMgr().isConnectedTo("iBTW39"))
			wakeToOptions = wakeToOptions_w39;
		final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.edit_alarm_layout);
		editmainheader=  (TextView) view.findViewById(R.id.title_text);
		edittimerText=  (TextView) view.findViewById(R.id.edittimerText);
		edittimerampmText=  (TextView) view.findViewById(R.id.edittimerampmText);
		volumeBar = (SeekBar) view.findViewById(R.id.volumeBar);
		editAlarmMainLayout = (RelativeLayout) view.findViewById(R.id.editAlarmMainLayout);
		edit_alarm_mode_layout = (RelativeLayout) view.findViewById(R.id.edit_alarm_mode_layout);
		editAlarmCenterLayout = (RelativeLayout) view.findViewById(R.id.editAlarmCenterLayout);
		View repeatLayout = view.findViewById(R.id.repeatLayout);
		View waketoLayout = view.findViewById(R.id.waketoLayout);
		repeatLayout.setOnClickListener(this);
		waketoLayout.setOnClickListener(this);
		// The gentle-wake row is clickable only for the models named here and is hidden otherwise,
		// so gentleWakeValues is used only where it was loaded.
		if (ibtMgr().isConnectedTo("iBT297", "iBT751"))
		{
			View gentleWakeLayout = view.findViewById(R.id.gentleWakeLayout);
			gentleWakeLayout.setOnClickListener(this);
		}
		else
			view.findViewById(R.id.gentleWakeLayout).setVisibility(View.GONE);

		// On this model the snooze row is hidden; alarmSnooze then keeps whatever the snooze
		// record supplies, or 0.
		if (ibtMgr().isConnectedTo("iBT751"))
			view.findViewById(R.id.snoozeLayout).setVisibility(View.GONE);
		else
		{
			View snoozeLayout = view.findViewById(R.id.snoozeLayout);
			snoozeLayout.setOnClickListener(this);
		}

		editAlarmModeText = (TextView) view.findViewById(R.id.edit_alarm_mode_text);
		tonestext = (TextView) view.findViewById(R.id.tonestext);
		oncetext = (TextView) view.findViewById(R.id.oncetext);
		repeattext = (TextView) view.findViewById(R.id.repeattext);
		waketotext = (TextView) view.findViewById(R.id.waketotext);
		view.findViewById(R.id.closeAlarmMode).setOnClickListener(this);
		view.findViewById(R.id.alarm_save).setOnClickListener(this);
		editAlarmCenterLayout.setOnClickListener(this);
		snoozemintext = (TextView) view.findViewById(R.id.snoozemintext);
		snoozemintext.setOnClickListener(this);
		textViewGentleWake = (TextView) view.findViewById(R.id.textViewGentleWake);

		AnimationUtils.loadAnimation(getActivity(),R.anim.slide_up);
		// Closing works by sliding the layout down and popping the back stack when the animation
		// ends. The isAdded check skips the pop if the fragment has been detached meanwhile.
		final Animation slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
		slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isAdded()) getActivity().getFragmentManager().popBackStack();
			}
		});
		ImageView downBtn = (ImageView) view.findViewById(R.id.down_arrow);
		downBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				layout.startAnimation(slideDownAnimation);
			}
		});

		alarmList = (ListView) view.findViewById(R.id.editalarmlist);
		// Starts with the repeat options; each row click replaces both the adapter and the item
		// listener.
		customAdapter = new CustomAdapter(getActivity(), repeatOptions);
		alarmList.setAdapter(customAdapter);

		String alarmInfo = null;
		String snoozeInfo = null;
		String gentleWake = null;

		// Arguments give alarmNumber, where 1 selects slot 1 and any other value selects slot 2.
		// The optional "enable" flag is read only at save time.
		Bundle bundle = getArguments();
		if(bundle!=null){

			alarmNumber = bundle.getInt("alarmNumber");
			ZenergyDevice device = ibtMgr().getZenergyDevice();

			if (alarmNumber == 1)
				alarmInfo = device.alarmInfo1;
			else
				alarmInfo = device.alarmInfo2;

			snoozeInfo = device.snooze;

			if (alarmNumber == 1)
				gentleWake = device.gentleWake1;
			else
				gentleWake = device.gentleWake2;

		}

		// The record has the same layout saveAlarmLogic writes:
		// number|on|hour|minute|second|source|schedule|volume|supp1|supp2. alarmNumber is
		// overwritten from field 0.
		if(alarmInfo!=null && alarmInfo.contains("|")){
			String[] parts = alarmInfo.split("\\|");
			alarmNumber = Integer.parseInt(parts[0]);
			editmainheader.setText(String.format(getString(R.string.edit_alarm_text), alarmNumber+""));

			alarmHour = Integer.parseInt(parts[2]);
			alarmMinute = Integer.parseInt(parts[3]);
			// Converts 24-hour time to 12-hour for display: 0 shows 12 AM, 12 shows 12 PM, 13
			// shows 1 PM and 23 shows 11 PM.
			int time_hour = alarmHour;
			if (time_hour>12)
				time_hour = time_hour - 12;
			time_hour = (time_hour == 0) ? 12 : time_hour;
			edittimerText.setText(String.format("%02d:%02d",time_hour, alarmMinute));
			edittimerampmText.setText((alarmHour>11) ? "PM" : "AM");

			alarmWakeToSource = Integer.parseInt(parts[5]);
			alarmSchedule = Integer.parseInt(parts[6]);
			int volume = Integer.parseInt(parts[7]);
			alarmSupp1 = Integer.parseInt(parts[8]);
			alarmSupp2 = Integer.parseInt(parts[9]);

			tonestext.setText(wakeToOptions[wakeIndex()]);
			oncetext.setText(repeatOptions[alarmSchedule]);
			// The device volume is offset by 5 from the bar: stored 12 shows as 7, and values of 5
			// or less show as 0. Saving adds 5 back.
			volumeBar.setProgress((volume>5)?volume-5:0);

		}

		// In the snooze record, field 1 holds the snooze minutes.
		if(snoozeInfo!=null && snoozeInfo.contains("|")){
			String[] parts = snoozeInfo.split("\\|");

			alarmSnooze = Integer.parseInt(parts[1]);
			snoozemintext.setText(String.format("%d mins", alarmSnooze));

		}

		// In the gentle-wake record, field 2 holds the mode command; its position in
		// gentleWakeModes picks the label to show.
		if(gentleWake!=null && gentleWake.contains("|")){
			String[] parts = gentleWake.split("\\|");

			alarmGentleWake = Integer.parseInt(parts[2]);
			int index = iHomeUtility.indexOfValueInArray(gentleWakeModes,alarmGentleWake);
			textViewGentleWake.setText(gentleWakeValues[index]);

		}

		return view;
	}

	/**
	 * Finds the wake source's position in the current wakeToOptions. For example, with
	 * {"Bluetooth","Tones"} source 3 gives 1. It returns 0 when no label matches.
	 */
	private int wakeIndex(){
		for (int i=0; i<wakeToOptions.length; i++) {
			switch(wakeToOptions[i]) {
				case "Bluetooth":
					if (alarmWakeToSource == 1) return i;
					break;
				case "Light Only":
					if (alarmWakeToSource == 10) return i;
					break;
				case "Radio":
					if (alarmWakeToSource == 2) return i;
					break;
				case "Tones":
					if (alarmWakeToSource == 3) return i;
					break;
			}
		}
		return 0;
	}

	/**
	 * Each picker row swaps the main layout for the shared list panel and installs its own adapter
	 * and item listener. Selection handlers then restore the main layout.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.snoozeLayout:
			showSnoozeDialog();
			break;

		case R.id.alarm_save:
			saveAlarmLogic();

			break;

		case R.id.editAlarmCenterLayout:
			displayTimePickerDialog();

			break;
		case R.id.gentleWakeLayout:
			editAlarmModeText.setText("Gentle Wake");
			edit_alarm_mode_layout.setVisibility(View.VISIBLE);
			editAlarmMainLayout.setVisibility(View.GONE);
			// The tapped position gives both the label and the command value through the parallel
			// arrays.
			customAdapter = new CustomAdapter(getActivity(), gentleWakeValues);
			alarmList.setAdapter(customAdapter);
			alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					edit_alarm_mode_layout.setVisibility(View.GONE);
					editAlarmMainLayout.setVisibility(View.VISIBLE);
					textViewGentleWake.setText(gentleWakeValues[position]);
					alarmGentleWake = gentleWakeModes[position];
				}
			});


			break;
		case R.id.repeatLayout:
			editAlarmModeText.setText("Repeat");
			edit_alarm_mode_layout.setVisibility(View.VISIBLE);
			editAlarmMainLayout.setVisibility(View.GONE);
			customAdapter = new CustomAdapter(getActivity(), repeatOptions);
			alarmList.setAdapter(customAdapter);
			alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Shows the check mark on the view of the tapped row.
					ImageView save = (ImageView)view.findViewById(R.id.alarm_list_save);
					save.setVisibility(View.VISIBLE);
					edit_alarm_mode_layout.setVisibility(View.GONE);
					editAlarmMainLayout.setVisibility(View.VISIBLE);
					oncetext.setText(repeatOptions[position]);
					alarmSchedule = position;
				}
			});
			break;
		// Bluetooth and Light Only return to the main layout at once. Radio and Tones open a
		// dialog, and that dialog's handler sets alarmSupp1 and restores the main layout.
		case R.id.waketoLayout:
			editAlarmModeText.setText("Wake to");
			edit_alarm_mode_layout.setVisibility(View.VISIBLE);
			editAlarmMainLayout.setVisibility(View.GONE);
			customAdapter = new CustomAdapter(getActivity(), wakeToOptions);
			alarmList.setAdapter(customAdapter);
			alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					tonestext.setText(wakeToOptions[position]);
					switch(wakeToOptions[position]) {
						case "Bluetooth" :
							alarmWakeToSource = 1;
							edit_alarm_mode_layout.setVisibility(View.GONE);
							editAlarmMainLayout.setVisibility(View.VISIBLE);
							break;
						case "Light Only" :
							alarmWakeToSource = 10;
							edit_alarm_mode_layout.setVisibility(View.GONE);
							editAlarmMainLayout.setVisibility(View.VISIBLE);
							break;
						case "Radio" :
							alarmWakeToSource = 2;
							showFmDialog();
							break;
						case "Tones" :
							alarmWakeToSource = 3;
							showTonesDialog();
							break;
					}
				}
			});
			
			
			break;
		case R.id.closeAlarmMode:
			edit_alarm_mode_layout.setVisibility(View.GONE);
			editAlarmMainLayout.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}	
		
	}
	
	
	
	/**
	 * Shows a string array with edit_list_layout. Rows are identified only by position, since the
	 * click handlers index the same array they were built from.
	 */
	public class CustomAdapter extends BaseAdapter {
		Context context;
		String[] items;
		LayoutInflater inflter;


		CustomAdapter(Context applicationContext, String[] items) {
			context = applicationContext;
			this.items = items;
			inflter = (LayoutInflater.from(getActivity()));
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
		    View myView = inflter.inflate(R.layout.edit_list_layout, null);
			TextView textViewEditAlarm = (TextView)myView.findViewById(R.id.alarm_list_text);
			textViewEditAlarm.setText(items[i]);
			// Tags the row text with its position as a string.
			textViewEditAlarm.setTag(""+i);
			
			return myView;
		}
	}

	/**
	 * Hex-encodes each field and sends the alarm command, with payload order number, on, hour,
	 * minute, second, source, schedule, volume, supp1, supp2. It then mirrors the payload into the
	 * device record and sends the snooze and gentle-wake commands.
	 */
	private void saveAlarmLogic()
	{
		String nr = iHomeUtility.convertToHex(alarmNumber);
		// The alarm counts as enabled unless the arguments set "enable" to false.
		String on = iHomeUtility.convertToHex(getArguments().getBoolean("enable", true) ? 1 : 0);
		String hr = iHomeUtility.convertToHex(alarmHour);
		String min = iHomeUtility.convertToHex(alarmMinute);
		String sec = iHomeUtility.convertToHex(0);
		// Inverse of the load offset: bar 7 is sent as 12.
		String vol = iHomeUtility.convertToHex(volumeBar.getProgress() + 5);
		String wt = iHomeUtility.convertToHex(alarmWakeToSource);
		String rep = iHomeUtility.convertToHex(alarmSchedule);
		String supp1 = iHomeUtility.convertToHex(alarmSupp1);
		String supp2 = iHomeUtility.convertToHex(alarmSupp2);
		String snz = iHomeUtility.convertToHex(alarmSnooze);
		String gws = iHomeUtility.convertToHex(alarmGentleWake);

		// supp1 and supp2 depend on the source. For radio they come from device FM data; for tones
		// they keep the tone number and its stored partner; for every other source both are "00".
		if (alarmWakeToSource == 2)
		{
			if (alarmSupp1 == 0)
			{
				// Using current fm station, pull values from device.
				String rf = ibtMgr().getZenergyDevice().radioFrequency;
				// With no cached frequency the save sends nothing: it starts an FM data request
				// and returns, so save has to be pressed again once the data has arrived.
				if (rf == null)
				{
					getFMData();
					return;
				}
				String[] parts = rf.split("\\|");
				// A one-character second field such as "5" is padded to "50". iBT233 then sends
				// 50/10 = 5, while other models send 50.
				parts[1] = (parts[1].length() == 1) ? parts[1]+"0" : parts[1];
				supp1 = iHomeUtility.convertToHex(Integer.parseInt(parts[0]));
				if (ibtMgr().isConnectedTo("iBT233"))
					supp2 = iHomeUtility.convertToHex(Integer.parseInt(parts[1])/10);
				else
					supp2 = iHomeUtility.convertToHex(Integer.parseInt(parts[1]));
			}
			else
			{
				// Using fm preset, pull values from device
				if (ibtMgr().isConnectedTo("iBT233"))
				{
					String fmTuner = ibtMgr().getZenergyDevice().fmPreset;
					if (fmTuner == null)
					{
						getFMData();
						return;
					}
					String[] parts = fmTuner.split("\\|");
					parts[1] = (parts[1].length() == 1) ? parts[1]+"0" : parts[1];
					supp1 = iHomeUtility.convertToHex(Integer.parseInt(parts[0]));
					supp2 = iHomeUtility.convertToHex(Integer.parseInt(parts[1]));
				}
			}
		}
		else if (alarmWakeToSource == 3) {
			// No additional parameters need pulling.
		}
		else {
			// No additional parameters needed, set default values
			supp1 = "00";
			supp2 = "00";
		}

		// The stored record is rebuilt from the same hex strings with convertToString, so
		// reopening the editor shows what was sent without querying the device. Slot 1 is written
		// when the number encodes as "01".
		ibtMgr().sendPriorityCommand("0106", nr+on+hr+min+sec+wt+rep+vol+supp1+supp2);

		ZenergyDevice device = ibtMgr().getZenergyDevice();

		if (nr.equals("01")) {
			device.alarmInfo1 = iHomeUtility.convertToString(nr) + "|" + iHomeUtility.convertToString(on) + "|" +
					iHomeUtility.convertToString(hr) + "|" + iHomeUtility.convertToString(min) + "|" +
					iHomeUtility.convertToString(sec) + "|" + iHomeUtility.convertToString(wt) + "|" +
					iHomeUtility.convertToString(rep) + "|" + iHomeUtility.convertToString(vol) + "|" +
					iHomeUtility.convertToString(supp1) + "|" + iHomeUtility.convertToString(supp2);
		} else {
			device.alarmInfo2 = iHomeUtility.convertToString(nr) + "|" + iHomeUtility.convertToString(on) + "|" +
					iHomeUtility.convertToString(hr) + "|" + iHomeUtility.convertToString(min) + "|" +
					iHomeUtility.convertToString(sec) + "|" + iHomeUtility.convertToString(wt) + "|" +
					iHomeUtility.convertToString(rep) + "|" + iHomeUtility.convertToString(vol) + "|" +
					iHomeUtility.convertToString(supp1) + "|" + iHomeUtility.convertToString(supp2);
		}
		// Observers are notified only after the record update, so they read the new alarm.
		ibtMgr().notifyObservers();

		// The 300 ms pauses space out the three commands; they block the thread that handled the
		// click.
		try { Thread.sleep(300); } catch (InterruptedException e) {e.printStackTrace();}

		ibtMgr().sendPriorityCommand("010A", "01"+snz);

		try { Thread.sleep(300); } catch (InterruptedException e) {e.printStackTrace();}

		// The gentle-wake command is sent per alarm number with the chosen mode value.
		ibtMgr().sendPriorityCommand("011D", nr+"01"+gws+"000000");

		getFragmentManager().popBackStack();
	}

	// -- Modals -- //

	private IBluetoothManager ibtMgr()
	{
		// All device access goes through this one shared static instance.
		return IBluetoothManager.sharedInstance;
	}

	/**
	 * The picker opens at the current wall-clock time, not the saved alarm time, and uses 12-hour
	 * mode.
	 */
	private void displayTimePickerDialog() {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		TimePickerDialog pickerDialog = new TimePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog, timePickerListener, hour, minute, false);
		pickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pickerDialog.show();
	}

	/**
	 * Stores the 24-hour values for saving and formats the display the same way onCreateView does.
	 */
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hour, int min) {
			alarmHour = hour;
			alarmMinute = min;

			String am_pm = (hour>11) ? "PM" : "AM";
			edittimerampmText.setText(am_pm);

			if (hour>12)
			   hour = hour - 12;

			hour = (hour == 0) ? 12 : hour;

			edittimerText.setText(String.format("%02d:%02d",hour, min));

		}
	};

	/**
	 * Offers 29 rows labelled 1 to 29; the row at position p sets alarmSnooze to p+1 minutes, so
	 * the third row gives 3.
	 */
	private void showSnoozeDialog()
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.setTitle("Select Item");
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.snooze_spinner_list, null, false);
		dialog.setContentView(layout);
		dialog.setCancelable(true);

		ListView spinnerList = (ListView)dialog.findViewById(R.id.spinnerList);
		spinnerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				alarmSnooze = position+1;
				snoozemintext.setText(String.format("%d mins",alarmSnooze));
				dialog.dismiss();
			}
		});

		List<String> list = new ArrayList<>();
		for (int i=1; i<=29; i++)
		{
			list.add(String.format("%d",i));
		}

		// Overrides the stock row only to center the text and make it black.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,list){
			@Override
			@NonNull
			public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(Color.BLACK);

				return view;
			}
	    };
	    
	    spinnerList.setAdapter(arrayAdapter);

	    dialog.show();
	}

	/**
	 * Unlike snooze, the tone selection also closes the list panel, because this dialog was opened
	 * from the wake-to picker.
	 */
	private void showTonesDialog()
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.setTitle("Select Item");
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.snooze_spinner_list, null, false);
		dialog.setContentView(layout);
		dialog.setCancelable(true);

		ListView spinnerList = (ListView)dialog.findViewById(R.id.spinnerList);
		spinnerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				alarmSupp1 = position+1;
				dialog.dismiss();
				edit_alarm_mode_layout.setVisibility(View.GONE);
				editAlarmMainLayout.setVisibility(View.VISIBLE);
			}
		});


	    ArrayAdapter<String> myArrayAdapter =new ArrayAdapter<String>(getActivity(),
	        android.R.layout.simple_list_item_1,toneItems){
			@Override
			@NonNull
			public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
			    tv.setGravity(Gravity.CENTER);
			    tv.setTextColor(Color.BLACK);
			    
			    return view;
			}
	    };
	    
	    spinnerList.setAdapter(myArrayAdapter);

	    dialog.show();
	}

	/**
	 * After a station or preset is chosen, verifyFMData may start fetching data at once, so it is
	 * more likely to be cached by save time.
	 */
	private void showFmDialog()
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.setTitle("Select Item");
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.snooze_spinner_list, null, false);
		dialog.setContentView(layout);
		dialog.setCancelable(true);


		ListView spinnerList = (ListView)dialog.findViewById(R.id.spinnerList);
		spinnerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				alarmSupp1 = position;
				verifyFMData();
				dialog.dismiss();
				edit_alarm_mode_layout.setVisibility(View.GONE);
				editAlarmMainLayout.setVisibility(View.VISIBLE);
			}
		});

	    ArrayAdapter<String> myArrayAdapter =new ArrayAdapter<String>(getActivity(),
	        android.R.layout.simple_list_item_1,fmItems){
			@Override
			@NonNull
			public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
			    tv.setGravity(Gravity.CENTER);
			    tv.setTextColor(Color.BLACK);
			    
			    return view;
			}
	    };
	    
	    spinnerList.setAdapter(myArrayAdapter);

	    dialog.show();
	}

	/**
	 * For the current station it fetches only when no frequency is cached. For a preset it always
	 * refetches on iBT233 and does nothing on other models.
	 */
	private void verifyFMData()
	{
		if (alarmSupp1 == 0) {
			if (ibtMgr().getZenergyDevice().radioFrequency == null) getFMData();
		}
		else {
			if (ibtMgr().isConnectedTo("iBT233")) getFMData();
		}
	}

	/**
	 * If the audio mode is already "03" it queries straight away. Otherwise it shows a 5-second
	 * progress message, sends "0013" with 3 and queries after 5000 ms.
	 */
	private void getFMData() {
		final String currentAudioMode = ibtMgr().getZenergyDevice().audioMode;

		if (currentAudioMode.equals("03")) {
			getFMData(currentAudioMode);
		}
		else
		{
			iHomeUtility.showProgress(getActivity(), "Retrieving radio data...", 5);
			// Later code still uses the mode captured before this switch, so the restore can
			// return the device to it.
			ibtMgr().sendPriorityCommand("0013", 3);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getFMData(currentAudioMode);
				}
			}, 5000);
		}
	}

	/**
	 * Sends "0503" for the current station, or requests preset alarmSupp1-1, so Preset 1 is index
	 * 0. If the mode was switched, it restores the captured mode 3000 ms later: "00" is restored
	 * with "0011" and 0, any other mode with "0013".
	 */
	private void getFMData(final String currentAudioMode) {
		if (alarmSupp1 == 0)
		ibtMgr().sendPriorityCommand("0503", "");
		else
			ibtMgr().getFMPresetData(alarmSupp1 - 1);

		if(!currentAudioMode.equals("03")){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(currentAudioMode.equals("00"))
						ibtMgr().sendPriorityCommand("0011", 0);
					else
						ibtMgr().sendPriorityCommand("0013", currentAudioMode);
				}
			}, 3000);
		}
	}

}
