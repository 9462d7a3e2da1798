/*
 * Holds one speaker's identity and status strings plus two action-button rules, one per press
 * type, each kept as a JSON string in rule_ih_short or rule_ih_long. Each rule accessor parses the
 * matching string into a fresh JSON object through getRuleJSON and reads or edits it. Edits take
 * effect only when setRuleJSON writes the string back and saves it to HomeCenter preferences under
 * the device id. performActionButtonRule replays a whole rule: vibration, light modes, smart-plug
 * states, audio, LED mode and an IFTTT event. setDeviceId should run first, because every
 * preference key is built from device_id.
 */
package com.cylevel.enhance.holder;

import android.content.Context;
import android.os.Vibrator;

import com.cylevel.enhance.api.CompletionHandler;
import com.cylevel.enhance.api.EvrythngAPI;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.api.JSON;
import com.cylevel.enhance.api.iHomeAPI;
import com.cylevel.enhance.fragment.ActionButtonFragment.PressType;
import com.cylevel.enhance.fragment.ColorModeFragment.TabMode;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.utils.iHomeUtility;

public class ZenergyDevice {
	
	public int id;
	public String name;
	public String deviceName;
	public String device_id;
	public String bt_connect_address = null;
	public String product_name;
	
	public String fw_version;
	public String batteryLevel;
	public String lightMode;
	public String lightColor;
	/**
	 * Starts as true until the device reports otherwise.
	 */
	public boolean powerState = true;
	public String gentleWake1;
	public String gentleWake2;
	public String preAlarmInfo1;
	public String preAlarmInfo2;
	public String brightness;
	public String radioCountry;
	public String radioFrequency;
	public String fmPreset;
	public String volume;
	public String snooze;
	public String timeFormat;
	public String audioTone;
	public String audioMode;
	public String discoMode;
	public String preWakeState1;
	public String preWakeState2;
	public String lightMode2;
	/**
	 * JSON rule text for short and long presses. Null or empty is read as an empty rule.
	 */
	public String rule_ih_short;
	public String rule_ih_long;
	/**
	 * Read by the sleep-timer page as a '|'-separated string.
	 */
	public String sleepTimerInfo1;
	public String sleepTimerInfo2;
	public String alarmInfo1;
	public String alarmInfo2;
	public String sleepInfo1;
	public String sleepInfo2;
	public String napInfo;
	
	
	public ZenergyDevice() {
	}
	
	
	
	// ----------------------------------------------------------------------
	// Handle fullname for proper casing
	// ----------------------------------------------------------------------
	public void setFullname(String fullname) {
		// Product name: the second token, split on a space or underscore, is lowercased, and its
		// characters 1 and 2 are uppercased wherever that pair occurs. For example "iHome iBTW39"
		// gives "ibtw39", the pair "bt", then "iBTw39". A second token shorter than three
		// characters makes substring throw.
		String[] split = fullname.split("[ _]");
		if (split.length > 1) {
			String val = split[1].toLowerCase();
			String replacement = val.substring(1, 3);
			this.product_name = val.replace(replacement, replacement.toUpperCase());
		}
		// Only name loses the " app" suffix and everything after it; product_name was taken from
		// the untrimmed text.
		if (fullname.contains(" app")) {
			fullname = fullname.substring(0, fullname.indexOf(" app"));
		}
		this.name = fullname;
	}
	
	
	
	// ----------------------------------------------------------------------
	// Set light mode for button
	// ----------------------------------------------------------------------
	public void setActionButtonLightMode(int mode, TabMode tabMode, PressType pressType) {
		JSON json = this.getRuleJSON(pressType);
		// Creates an empty light object when the rule has none.
		JSON light = json.getJSON("light", "{}");
		if (tabMode == TabMode.Primary) {
			light.put("mode", mode);
		} else {
			light.put("mode2", mode);
		}
		
		// The edited light object must be put back into the rule and the rule saved, because
		// getRuleJSON returns a fresh parse each time.
		json.put("light", light.object);
		this.setRuleJSON(json, pressType);
	}
	
	
	// ----------------------------------------------------------------------
	// Get rule JSON
	// ----------------------------------------------------------------------
	private JSON getRuleJSON(PressType pressType) {
		// A null or empty rule string becomes "{}", so every accessor works on a missing rule.
		String jsonString = pressType == PressType.Short ? rule_ih_short : rule_ih_long;
		if (jsonString == null || jsonString.length() == 0) {
			jsonString = "{}";
		}
		return new JSON(jsonString);
	}
	
	
	// ----------------------------------------------------------------------
	// Set rule JSON
	// ----------------------------------------------------------------------
	private void setRuleJSON(JSON json, PressType pressType) {
		if (pressType == PressType.Short) {
			this.rule_ih_short = json.jsonString();
			// Keys are device_id plus "-short" or "-long"; setDeviceId reads the same keys back.
			HomeCenter.setPreference(device_id + "-short", rule_ih_short, false);
		} else {
			this.rule_ih_long = json.jsonString();
			HomeCenter.setPreference(device_id + "-long", rule_ih_long, false);
		}
	}



	// ----------------------------------------------------------------------
	// Set device id and read corresponding preferences
	// ----------------------------------------------------------------------
	public void setDeviceId(String deviceId) {
		this.device_id = deviceId;
		// Loads both saved rules for this id. A saved name replaces name only when it is not
		// empty.
		this.rule_ih_short = HomeCenter.getPreference(this.device_id + "-short", false);
		this.rule_ih_long = HomeCenter.getPreference(this.device_id + "-long", false);
		String savedName = HomeCenter.getPreference(this.device_id + "-name", false);
		if (savedName != null && savedName.length() > 0) {
			this.name = savedName;
		}
	}
	
	
	
	// ----------------------------------------------------------------------
	// Get light mode
	// ----------------------------------------------------------------------
	public int getActionButtonLightMode(TabMode tabMode, PressType pressType) {
		JSON json = this.getRuleJSON(pressType);
		JSON light = json.getJSON("light");
		String key = tabMode == TabMode.Primary ? "mode" : "mode2";
		// -1 marks an unset mode, and performActionButtonRule then sends no light command.
		if (light.has(key)) {
			return light.getInt(key);
		}
		return -1;
	}
	
	
	// ----------------------------------------------------------------------
	// Set action button control on/off for plug. 0: no control, 1: on, 2: off
	// ----------------------------------------------------------------------
	public void setActionButtonControl(String plugUuid, int control, PressType pressType) {
		// smart_plugs is an array of one-key objects mapping a plug id to true (on) or false
		// (off). For example, control 2 for a new plug "A" appends {"A": false}.
		JSON ruleJSON = this.getRuleJSON(pressType);
		JSON controlJSON = ruleJSON.getJSON("home_control", "{}");
		JSON smartPlugs = controlJSON.getJSON("smart_plugs", "[]");
		boolean found = false;
		for (int i = 0; i < smartPlugs.length(); i++) {
			JSON plugJSON = new JSON(smartPlugs.get(i));
			// Each element's first key is taken as its plug id.
			String plugId = plugJSON.object.keys().next();
			if (plugId.equals(plugUuid)) {
				found = true;
				// Only the first matching entry is handled, because of the break below.
				if (control == 0) {
					// Plug exists but we should no longer control it, so remove
					smartPlugs.array.remove(i);
				} else {
					// Plug exists and we still want to control it, so update if necessary
					plugJSON.put(plugId, control == 1);
				}
				break;
			}
		}
		// A new entry is added only for control above 0. Any value other than 1 is stored as
		// false.
		if (control > 0 && !found) {
			// Plug does not exist and we need to control it, so add to array
			JSON plugJSON = new JSON("{}");
			plugJSON.put(plugUuid, control == 1);
			smartPlugs.array.put(plugJSON.object);
		}
		// The array and control object are written back up the tree before the rule is saved.
		controlJSON.put("smart_plugs", smartPlugs.array);
		ruleJSON.put("home_control", controlJSON.object);
		this.setRuleJSON(ruleJSON, pressType);
	}
	
	
	
	// ----------------------------------------------------------------------
	// Get action button control on/off for plug. 0: no control, 1: on, 2: off
	// ----------------------------------------------------------------------
	public int getActionButtonControl(String plugUuid, PressType pressType) {
		JSON ruleJSON = this.getRuleJSON(pressType);
		JSON controlJSON = ruleJSON.getJSON("home_control", "{}");
		JSON smartPlugs = controlJSON.getJSON("smart_plugs", "[]");
		for (int i = 0; i < smartPlugs.length(); i++) {
			JSON plugJSON = new JSON(smartPlugs.get(i));
			String plugId = plugJSON.object.keys().next();
			if (plugId.equals(plugUuid)) {
				boolean control = plugJSON.getBoolean(plugId);
				// Returns 1 for true, 2 for false, and 0 below when the plug has no entry.
				return control ? 1 : 2;
			}
		}
		return 0;
	}
	

	// ----------------------------------------------------------------------
	// Run Rule for specified action button type
	// ----------------------------------------------------------------------
	public void performActionButtonRule(PressType pressType) {
		// Vibrate
		this.startVibration();
		
		// Primary light mode
		int primaryLight = this.getActionButtonLightMode(TabMode.Primary, pressType);
		// Each 100 ms sleep blocks the calling thread between commands. The waits in this method
		// add up to as much as 600 ms.
		if (primaryLight >= 0) {
			IBluetoothManager.sharedInstance.sendCommandToDevice("0402",
					iHomeUtility.convertToHex(primaryLight), this.device_id);
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Secondary light mode
		int secondaryLight = this.getActionButtonLightMode(TabMode.Secondary, pressType);
		if (secondaryLight >= 0) {
			IBluetoothManager.sharedInstance.sendCommandToDevice("040A",
					iHomeUtility.convertToHex(secondaryLight), this.device_id);

			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Control smart home devices
		String plugUuid = null;
		JSON ruleJSON = this.getRuleJSON(pressType);
		JSON controlJSON = ruleJSON.getJSON("home_control", "{}");
		JSON smartPlugs = controlJSON.getJSON("smart_plugs", "[]");
		for (int i = 0; i < smartPlugs.length(); i++) {
			JSON plugJSON = new JSON(smartPlugs.get(i));
			plugUuid = plugJSON.object.keys().next();
			// Each rule entry is matched against HomeCenter.devices by "id". The empty handler
			// means the results of enableDevice are ignored.
			for (JSON device : HomeCenter.devices) {
				if ((device.getString("id").equals(plugUuid))) {
					boolean control = plugJSON.getBoolean(plugUuid);
					EvrythngAPI.enableDevice(device, control, new CompletionHandler() {
						@Override
						public void handle(Object json) {
						}
					});
				}
			}

		}
		
		// Audio
		
		// Get and play requested audio streamer
		String audio = this.getActionButtonAudio(pressType);
		// "No Action" leaves current playback alone. "Turn Off Audio" still enters the branch and
		// stops all music.
		boolean isTurningOffAudio = audio.equalsIgnoreCase("No Action");
		boolean isPlayingAudio = false;
		if (!isTurningOffAudio) {
			
			HomeCenter.stopAllMusic();
			String audioUri = this.getActionButtonAudioIdentifier(pressType);

			// Without an identifier nothing is sent, and isPlayingAudio stays false.
			if (audioUri != null) {
				
				IBluetoothManager.sharedInstance.sendCommandToDevice("0013", "01", this.device_id); // enter Aux Mode

				
				try {
					Thread.sleep(300);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				// Get volume for requested device type
				int volume = this.getActionButtonAudioVolume(pressType);
				// The volume comes from the rule, with 10 as the default from
				// getActionButtonAudioVolume.
				IBluetoothManager.sharedInstance.sendCommandToDevice("0204", iHomeUtility.convertToHex(volume), this.device_id);
				
				// Start playback
				if (audio.equals("Spotify")) {
					HomeCenter.spotifyManager.playUri(audioUri);
				} else if (audio.equals("Local Music")) {
					HomeCenter.playLocalMusicId(audioUri);

				} else if (audio.equals("iHeartRadio")) {
					AudioType audioType = this.getActionButtonAudioType(pressType);
					// For Album, Song or a null type nothing is played, although aux mode and the
					// volume were already sent.
					if (audioType == AudioType.Station) {
						HomeCenter.iheartManager.playStation(audioUri);

					} else if (audioType == AudioType.Artist) {
						String imageUrl = this.getActionButtonAudioImageUrl(pressType);
						HomeCenter.iheartManager.playArtist(audioUri, imageUrl);
					}
				}
				// False for "Turn Off Audio" and true for the three playback sources.
				isPlayingAudio = !audio.equals("Turn Off Audio");
			}
		}
		// Set Local LED Dot Mode
		String addr = IBluetoothManager.sharedInstance.getDeviceAddressFromId(device_id);
		// The LED command is sent only when the device at this id's address is the iBTW39 model.
		boolean isUpdatedTarget = IBluetoothManager.sharedInstance.deviceIsModel(addr, "iBTW39");
		
		if (isUpdatedTarget) {
			
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// "10" when audio was started, otherwise "00".
			String ledMode = isPlayingAudio ? "10" : "00";
			IBluetoothManager.sharedInstance.sendCommandToDevice("0604", ledMode, this.device_id);
		}
		
		iHomeAPI.createIFTTTEvent(this, pressType);

	}
	
	
	// ----------------------------------------------------------------------
	// Start vibration
	// ----------------------------------------------------------------------
	private void startVibration() {
		Vibrator v = (Vibrator) HomeCenter.applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Per Vibrator: wait 0 ms, vibrate 400 ms, then pause 200 ms. The repeat index -1 plays
		// the pattern once.
		long[] pattern = { 0, 400, 200 }; // delay, vibrate, sleep, vibrate, sleep etc...
		v.vibrate(pattern, -1);
	}
	
	
	// ----------------------------------------------------------------------
	// Get action button audio source
	// ----------------------------------------------------------------------
	public String getActionButtonAudio(PressType pressType) {
		JSON json = this.getRuleJSON(pressType).getJSON("audio", "{}");
		// Stored sources are matched case-insensitively and turned into the labels that
		// performActionButtonRule compares. Any other source gives "No Action".
		if (json.getString("source").equalsIgnoreCase("spotify")) {
			return "Spotify";
		} else if (json.getString("source").equalsIgnoreCase("iheart")) {
            return "iHeartRadio";
        } else if (json.getString("source").equalsIgnoreCase("local")) {
            return "Local Music";
        } else if (json.getString("source").equalsIgnoreCase("off")) {
            return "Turn Off Audio";

        }

		return "No Action";
	}
	
	
	// ----------------------------------------------------------------------
	// Get action button audio identifier
	// ----------------------------------------------------------------------
	public String getActionButtonAudioIdentifier(PressType pressType) {
		return this.getRuleJSON(pressType).getJSON("audio", "{}").getString("identifier");
	}


	// ----------------------------------------------------------------------
	// Get action button audio image url string
	// ----------------------------------------------------------------------
	private String getActionButtonAudioImageUrl(PressType pressType) {
		return this.getRuleJSON(pressType).getJSON("audio", "{}").getString("imageUrl");
	}
	
	
	// ----------------------------------------------------------------------
	// Get action button audio type. Only used for iHeartRadio.
	// ----------------------------------------------------------------------
	public AudioType getActionButtonAudioType(PressType pressType) {
		JSON json = this.getRuleJSON(pressType).getJSON("audio", "{}");
		// Values outside 0 to 3 give null.
		return AudioType.fromInteger(json.getInt("type"));
	}

	
	// ----------------------------------------------------------------------
	// Get number of action button controls associated with action button
	// ----------------------------------------------------------------------
	public int getActionButtonControlCount(PressType pressType) {
		return this.getRuleJSON(pressType).getJSON("home_control", "{}").getJSON("smart_plugs", "[]").length();
	}
	
	
	
	// ----------------------------------------------------------------------
	// Set audio
	// ----------------------------------------------------------------------
	public void setActionButtonAudio(String source, String identifier, PressType pressType) {
		JSON ruleJSON = this.getRuleJSON(pressType);
		JSON audio = ruleJSON.getJSON("audio", "{}");
		audio.put("source", source);
		// Removes a type left by an earlier iHeartRadio choice, so only the overload below stores
		// one.
		audio.object.remove("type");
		audio.put("identifier", identifier);
		ruleJSON.put("audio", audio.object);
		this.setRuleJSON(ruleJSON, pressType);
	}
	
	
	// ----------------------------------------------------------------------
	// Set audio for iHeartRadio
	// ----------------------------------------------------------------------
	public void setActionButtonAudio(String source, int type, String identifier, PressType pressType) {
		JSON ruleJSON = this.getRuleJSON(pressType);
		JSON audio = ruleJSON.getJSON("audio", "{}");
		audio.put("source", source);
		audio.put("type", type);
		audio.put("identifier", identifier);
		ruleJSON.put("audio", audio.object);
		this.setRuleJSON(ruleJSON, pressType);
	}


	// ----------------------------------------------------------------------
	// Rename device when user changes name
	// ----------------------------------------------------------------------
	public void userDidRename(String newName) {

		// Save preference
		this.name = newName;
		// The name is saved locally before the rename command is sent.
		HomeCenter.setPreference(device_id + "-name", this.name, false);

		// Set on the device
		IBluetoothManager.sharedInstance.sendCommand("001B", iHomeUtility.stringToData(this.name));
	}
	
	
	// ----------------------------------------------------------------------
	// Full name from device should be name locally
	// ----------------------------------------------------------------------
	public void nameSync() {

		// Nothing is done until the device has reported a name.
		if (deviceName == null) {
			return;
		}
		
		// Device has custom name that doesn't start with "iHome " and differs from ours
		if (deviceName.length() > 0 && !deviceName.startsWith("iHome ") && !deviceName.equals(name)) {
			
			name = deviceName;
			
			// A reported name of "ibtw39" in any letter case is stored as "iBTW39".
			if (name.toLowerCase().equals("ibtw39")) {
				name = "iBTW39";
			}
			
			HomeCenter.setPreference(device_id + "-name", name, false);
		} else {
			// Otherwise the local custom name is pushed to the device. For example, deviceName
			// "iHome X" and name "Bedroom" sends "Bedroom". name must not be null here.
			if (name.length() > 0 && !name.startsWith("iHome ") && !name.equals(deviceName)) {
				// Set name to device
				IBluetoothManager.sharedInstance.sendCommand("001B", iHomeUtility.stringToData(name));
			}
		}
	}

	
	// ----------------------------------------------------------------------
	// Set Audio Volume for Action Button
	// ----------------------------------------------------------------------
	public void setActionButtonAudioVolume(int volume, PressType pressType) {
		JSON ruleJSON = this.getRuleJSON(pressType);
		JSON audio = ruleJSON.getJSON("audio", "{}");
		audio.put("volume", volume);
		ruleJSON.put("audio", audio.object);
		this.setRuleJSON(ruleJSON, pressType);
	}


	// ----------------------------------------------------------------------
	// Get Audio Volume for Action Button
	// ----------------------------------------------------------------------
	public int getActionButtonAudioVolume(PressType pressType) {
		int audioVolume = this.getRuleJSON(pressType).getJSON("audio", "{}").getInt("volume");
		// Zero or negative volumes fall back to 10.
		if (audioVolume <= 0){
			audioVolume = 10;
		}
		return audioVolume;
	}
	


}
