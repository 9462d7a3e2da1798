/*
 * Manages connections to the app's Bluetooth speakers through one shared instance, over two
 * transports. One is the IHomeDevice/IHomeTranslator library path. The other is a bound
 * BluetoothLeService that reports its events through broadcasts. LE scanning fills the devices
 * set, and a connect call on either path picks a primary device; native connections also create
 * per-address ZenergyDevice state in zenergyDevices. Outgoing commands are framed as hex packets
 * and written on the transport that isNativeBT selects. Incoming packets from both paths go
 * through decodePacket, which updates the current zenergyDevice and notifies registered observers,
 * while a Timer re-sends model-specific queries every five seconds while the speaker reports power
 * on.
 */
package com.cylevel.enhance.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.actions.ihome.IHomeDevice;
import com.actions.ihome.IHomeTranslator;
import com.actions.ihome.OnDataReceiveListener;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.fragment.ActionButtonFragment;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.utils.ConversionUtil;
import com.cylevel.enhance.utils.IDeviceNotifier;
import com.cylevel.enhance.utils.Logger;
import com.cylevel.enhance.utils.iHomeUtility;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds all connection state in fields that are shared by the scan callback, the library
 * listeners, the broadcast receiver and the sync timer's own thread.
 */
public class IBluetoothManager {
	private static String TAG = "Enhance BLE manager";
	
	
	/**
	 * Created when the class is first initialized, so HomeCenter.applicationContext must already
	 * be set by then; the constructor reads it for the library device and the system
	 * BluetoothManager.
	 */
	public static IBluetoothManager sharedInstance = new IBluetoothManager();
	/**
	 * The device currently treated as primary on either transport; while it is null, isConnectedTo
	 * tests emulationMode instead of a real name.
	 */
	public BluetoothDevice connectedDevice = null;
	/**
	 * Static set of speakers seen by the LE scan. Both connect paths look addresses up here, so a
	 * device must have been scanned before it can be connected, and disconnect handlers remove
	 * entries again.
	 */
	public static HashSet<BluetoothDevice> devices;
	
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Primary address on the native service path, set by connectWithBLEDevice; the broadcast
	 * receiver compares against it to tell the primary from secondaries.
	 */
	private String mDeviceAddress;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Secondary addresses waiting for the service to bind; onServiceConnected connects them and
	 * empties the list.
	 */
	private ArrayList<String> mSecondaryAddress;
	
	private IHomeTranslator mIHomeTranslator;
	private IHomeDevice iHomeDevice;
	/**
	 * State of the primary speaker that decodePacket writes into; on the native path it is also
	 * stored in zenergyDevices under the primary address.
	 */
	private ZenergyDevice zenergyDevice = null;
	
	/**
	 * Copy-on-write, so register and unregister may run while a notify pass is iterating.
	 */
	private List<IHomeObserver> observerList = new CopyOnWriteArrayList<IHomeObserver>();
	private Timer syncTimer;
	private IDeviceNotifier notifier;
	/**
	 * Set true by either transport's connect event and false on a primary disconnect; it gates
	 * startPeriodicTimer and the library disconnect in reconnectDevice.
	 */
	private static boolean speakerConnected;
	/**
	 * Set by sendPriorityCommand and cleared by the next timer tick, which then skips one
	 * notifyObservers call.
	 */
	private boolean busySendingPriorityCommand;
	/**
	 * Selects the transport for sendCommand and disconnectPrimary: true for the bound
	 * BluetoothLeService, false for the IHomeTranslator path.
	 */
	private boolean isNativeBT;
	
	/**
	 * Name tested in place of a real device name when none is known, so model checks still answer
	 * without hardware.
	 */
	public static String emulationMode;
	/**
	 * Empty until the service reports discovery for the primary address, then "Ok" or "Fail".
	 */
	public String servicesDiscoveryStatus = "";	
	
	/**
	 * Per-device state keyed by Bluetooth address, filled only on the native path when the service
	 * reports a connection.
	 */
	private HashMap<String, ZenergyDevice> zenergyDevices;

	private IBluetoothManager() {
		devices = new HashSet<BluetoothDevice>();
		
		iHomeDevice = IHomeDevice.create(HomeCenter.applicationContext);
		final BluetoothManager bluetoothManager = (BluetoothManager) HomeCenter.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        
        zenergyDevices = new HashMap<String, ZenergyDevice>();
        mSecondaryAddress = new ArrayList<String>();
	}
	
	/**
	 * Swaps in new empty collections rather than clearing the old ones; the primary zenergyDevice,
	 * connectedDevice and the connection flags are left as they are.
	 */
	public void resetDevices() {
		devices = new HashSet<BluetoothDevice>();
		zenergyDevices = new HashMap<String, ZenergyDevice>();
		mSecondaryAddress = new ArrayList<String>();
	}

	/**
	 * Creates the library device on demand when the field is null, so callers always get an
	 * instance.
	 */
	private IHomeDevice getiHomeDevice() {
		if (iHomeDevice == null) {
			iHomeDevice = IHomeDevice.create(HomeCenter.applicationContext);
		}
		return iHomeDevice;
	}

	/**
	 * Lazily creates an empty state object so callers never see null; reconnectDevice and the
	 * native connect handler may later replace it.
	 */
	public ZenergyDevice getZenergyDevice() {
		if (zenergyDevice == null) {
			zenergyDevice = new ZenergyDevice();
		}
		return zenergyDevice;
	}

	// ---------------------------------------- Discovery mode
	public void discoverDevices(IDeviceNotifier notifier) {
		// The notifier stays set after discovery and receives found, connected and disconnected
		// events from every path until removeNotifier clears it.
		this.notifier = notifier;
		iHomeDevice = getiHomeDevice();
		iHomeDevice.setOnConnectionListener(mOnConnectionListener);
		iHomeDevice.setOnDiscoveryListener(mOnDiscoveryListener);
		// Scan results arrive in mLeScanCallback, which filters them by model name before adding
		// them to devices.
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	public void removeNotifier() {
		this.notifier = null;
	}

	/**
	 * Only the library path is disconnected here, and only while speakerConnected is true. On
	 * either path the primary state is replaced by an empty ZenergyDevice, so values decoded
	 * earlier are dropped.
	 */
	public void reconnectDevice(IDeviceNotifier notifier) {
		this.notifier = notifier;
		if (speakerConnected) {
			if (!isNativeBT) {
				getiHomeDevice().disconnect(connectedDevice);
			}
		}
		zenergyDevice = new ZenergyDevice();
	}

	public void zenergyConnect(String deviceAddress) {
		// Cleared first so that a failed lookup leaves no stale primary behind.
		connectedDevice = null;
		if (devices != null) {
			for (BluetoothDevice device : devices) {
				// Substring match on the address, so a full address or a fragment of one both
				// work; the first match in the set's iteration order wins.
				if (device.getAddress().contains(deviceAddress)) {
					connectedDevice = device;
					break;
				}
			}
		}
		if (connectedDevice != null) {
			isNativeBT = false;
			// The result comes back through mOnConnectionListener.onConnected, which attaches the
			// translator created below to the device.
			iHomeDevice.setOnConnectionListener(mOnConnectionListener);
			// Each connect creates a new translator whose receive listener feeds decodePacket.
			mIHomeTranslator = IHomeTranslator.create(HomeCenter.applicationContext, new OnDataReceiveListener() {
				@Override
				public void onDataReceive(byte[] data) {
					String str = ConversionUtil.bytesToHex(data);
					// If the hex text contains whitespace, each token is decoded as its own
					// packet, and one broadcast is sent per token.
					String[] packets = str.split("\\s");
					for (int index = 0; index < packets.length; index++) {
						Logger.i(TAG, "data received " + packets[index]);
						decodePacket(packets[index]);
						Intent sendIntent = new Intent("com.cylevel.enhance.bluetooth.le.action_data");
						HomeCenter.applicationContext.sendBroadcast(sendIntent);
					}
				}
			});
			iHomeDevice.connect(connectedDevice);
			Logger.i(TAG, "connecting device");
		} else {
			// A device that was never scanned is reported to the notifier as a disconnect.
			Logger.i(TAG, "connection failed");
			if (notifier != null)
				notifier.deviceDisconnected();
		}
	}

	/**
	 * Case-sensitive substring match of the connected name against each model. Example: the name
	 * "iBT297 Speaker" matches "iBT297" but not "ibt297"; with no device, emulationMode is tested
	 * instead.
	 */
	public boolean isConnectedTo(String... wantedModels) {
		String connectedDeviceName = null;
		if (connectedDevice == null) {
			/* used for development on offline mode */
			connectedDeviceName = emulationMode;
		} else {
			connectedDeviceName = connectedDevice.getName();
		}
		if (connectedDeviceName != null) {
			for (String model : wantedModels) {
				if (connectedDeviceName.contains(model)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Like isConnectedTo, but it looks id up in zenergyDevices and compares product_name
	 * case-insensitively. Example: a product name containing "IBTW39" matches "iBTW39"; an unknown
	 * key falls back to emulationMode.
	 */
	public boolean deviceIsModel(String id, String... wantedModels) {
		String connectedDeviceName = null;
		ZenergyDevice z =  zenergyDevices.get(id);
		if (z == null) {
			/* used for development on offline mode */
			connectedDeviceName = emulationMode;
		} else {
			connectedDeviceName = z.product_name;
		}
		if (connectedDeviceName != null) {
			connectedDeviceName = connectedDeviceName.toLowerCase();
			for (String model : wantedModels) {
				if (connectedDeviceName.contains(model.toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isConnectedToAddress(String address) {
		String connectedDeviceAddress = null;
		if (connectedDevice != null) {
			connectedDeviceAddress = connectedDevice.getAddress();
		}
		// False when no device is connected; otherwise the addresses are compared ignoring case.
		return connectedDevice != null && connectedDeviceAddress.equalsIgnoreCase(address);
	}

	public void sendCommand(String cmd_id, String cmd) {
		// Hex layout: the prefix 01FE0000, the four-digit command id, a length of payload bytes
		// plus 8, a 00 byte, then the payload. Example: cmd_id "0105" with cmd "01" gets length
		// 2/2+8 = 9. Both strings must be hex text, or the BigInteger constructor throws
		// NumberFormatException.
		String pkt = "01FE0000" + cmd_id + iHomeUtility.convertToHex(cmd.length() / 2 + 8) + "00" + cmd;
		// The leading 01 byte keeps BigInteger.toByteArray from adding a sign byte or dropping
		// leading zeros, so the output holds exactly the packet's bytes.
		BigInteger bi = new BigInteger(pkt, 16);
		if (isNativeBT) {
			if (mBluetoothLeService != null) {
				mBluetoothLeService.writeCustomCharacteristic(bi.toByteArray());
			}
		} else {
			// On the library path nothing is sent until zenergyConnect has created a translator.
			if (mIHomeTranslator != null) {
				try {
					mIHomeTranslator.send(bi.toByteArray());
				} catch (NullPointerException npe) {
				}
			}
		}
	}
	
	/**
	 * Always uses the native service and targets one device. getDeviceAddressFromId turns an id of
	 * any length other than 12 into an empty address.
	 */
	public void sendCommandToDevice(String cmd_id, String cmd, String device_id) {
		String pkt = "01FE0000" + cmd_id + iHomeUtility.convertToHex(cmd.length() / 2 + 8) + "00" + cmd;
		BigInteger bi = new BigInteger(pkt, 16);
		
		String deviceAddress = getDeviceAddressFromId(device_id);
		if (mBluetoothLeService != null) {
			mBluetoothLeService.writeCustomCharacteristic(bi.toByteArray(), deviceAddress);
		}
		
	}

	/**
	 * Empty payload, so the length field is 0/2+8 = 8.
	 */
	private void sendCommand(String cmd_id) {
		sendCommand(cmd_id, "");
	}

	public void sendPriorityCommand(String cmd_id, String cmd) {
		// The flag makes the next timer tick skip notifyObservers after its sync pass.
		busySendingPriorityCommand = true;
		sendCommand(cmd_id, cmd);
	}

	public void sendPriorityCommand(String cmd_id, int cmd) {
		// Converts the number to hex text with iHomeUtility.convertToHex before framing.
		sendPriorityCommand(cmd_id, iHomeUtility.convertToHex(cmd));
	}

	/**
	 * Runs on the Timer thread and sends a fixed list of queries with 300 ms pauses between them;
	 * the replies arrive later through decodePacket. The list is chosen first by transport and
	 * then by model name. Timer runs its tasks on one thread, so a long pass delays the next tick
	 * instead of overlapping it.
	 */
	private void syncSpeaker() {
		try {
			sendCommand("0203");
			Thread.sleep(300);
			sendCommand("0003");
			Thread.sleep(300);

			// Native transport branch; a model not listed below gets only the four common queries.
			if (isNativeBT) {
				sendCommand("0401");
				Thread.sleep(300);
				sendCommand("0403");
				Thread.sleep(300);
				if (isConnectedTo("iBT175")) {
					sendCommand("0014");
					Thread.sleep(300);
					sendCommand("0405");
					Thread.sleep(300);
					sendCommand("0105");
					Thread.sleep(300);
				} else if (isConnectedTo("iBT297")) {
					// This query is only sent on API 21 (LOLLIPOP) and above.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						sendCommand("001A");
						Thread.sleep(300);
					}
					sendCommand("0105", "01");
					Thread.sleep(300);
					sendCommand("0105", "02");
					Thread.sleep(300);
					sendCommand("0109", "01");
					Thread.sleep(300);
					sendCommand("011C", "01");
					Thread.sleep(300);
					sendCommand("011C", "02");
					Thread.sleep(300);
					sendCommand("0503");
					Thread.sleep(300);
					sendCommand("0012");
					Thread.sleep(300);
				} else if (isConnectedTo("iBT751")) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						sendCommand("001A");
						Thread.sleep(300);
					}
					sendCommand("0014");
					Thread.sleep(300);
					sendCommand("0409");
					Thread.sleep(300);
					sendCommand("0105");
					Thread.sleep(300);
					sendCommand("0012");
					Thread.sleep(300);
					sendCommand("011C");
					Thread.sleep(300);
				} else if (isConnectedTo("iBTW39")) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						sendCommand("001A");
						Thread.sleep(300);
					}
					sendCommand("0105", "01");
					Thread.sleep(300);
					sendCommand("0105", "02");
					Thread.sleep(300);
					sendCommand("0109", "01");
					Thread.sleep(300);
					// Resolves the connect address in this order: a value already decoded, then a
					// stored preference that is sent and removed, then a 001D query. decodePacket
					// stores the reply to that query in bt_connect_address, so later ticks skip
					// this block.
					if(zenergyDevice.bt_connect_address == null) {
						//If there is no btConnectAddress try to sync with shared preferences and if there is nothing there ask the iBTW39
						SharedPreferences prefs = HomeCenter.applicationContext.getSharedPreferences("BT_ADDRESS", Context.MODE_PRIVATE);
						if(prefs.contains(zenergyDevice.device_id)) {
							String btConnectAdress = prefs.getString(zenergyDevice.device_id, "");
							// An empty stored value is not sent, but the key is still removed
							// below.
							if(btConnectAdress != null && btConnectAdress.length() > 0) {
								sendCommand("001E", btConnectAdress);
							}
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove(zenergyDevice.device_id);
							editor.commit(); //NOSONAR
						} else {
							// Ask the speaker for its connect address
							sendCommand("001D");
							Thread.sleep(300);	
						}
					}
					
				}
			} else {
				// Library transport branch; models matching none of these names take the last
				// branch.
				if (isConnectedTo("iBT84", "iBT85", "iBT90")) {
					sendCommand("0401");
					Thread.sleep(300);
					sendCommand("0403");
					Thread.sleep(300);
				} else if (isConnectedTo("iBT233")) {
					sendCommand("0503");
					Thread.sleep(300);
					sendCommand("0105", "01");
					Thread.sleep(300);
					sendCommand("0105", "02");
					Thread.sleep(300);
					sendCommand("0109", "01");
					Thread.sleep(300);
					sendCommand("011A", "01");
					Thread.sleep(300);
					sendCommand("0012");
					Thread.sleep(300);
				} else {
					sendCommand("0105", "01");
					Thread.sleep(300);
					sendCommand("0105", "02");
					Thread.sleep(300);
					sendCommand("0109", "01");
					Thread.sleep(300);
					sendCommand("011A", "01");
					Thread.sleep(300);
					sendCommand("0012");
					Thread.sleep(300);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Splits the hex text into two-character bytes: byte 4 selects a group, byte 5 a message in
	 * it, and the payload starts at byte 8. Example: bytes 4 and 5 of "00" and "90" update
	 * powerState and notify the speaker-state observers.
	 */
	private void decodePacket(String result) {
		String ch[] = iHomeUtility.splitStringEvery(result, 2);
		// A packet shorter than a branch needs throws an index exception, which the catch below
		// prints; assignments made before it stay in place.
		try {
			if (ch[4].equalsIgnoreCase("00")) {
				if (ch[5].equalsIgnoreCase("83")) {
					zenergyDevice.fw_version = String.format("%d.%s", Integer.parseInt(ch[8], 16),
							iHomeUtility.convertToString(ch[9]));
				}
				if (ch[5].equalsIgnoreCase("90")) {
					// Only this message calls notifyObserverForSpeakerState, and the timer's power
					// check relies on powerState to resume full syncing.
					zenergyDevice.powerState = (iHomeUtility.convertToString(ch[8]).equalsIgnoreCase("01"));
					notifyObserverForSpeakerState();
				}
				if (ch[5].equalsIgnoreCase("92")) {
					zenergyDevice.audioMode = iHomeUtility.convertToString(ch[8]);
					// Any audio mode other than "01" stops all music through HomeCenter.
					if (!zenergyDevice.audioMode.equals("01")) {
						HomeCenter.stopAllMusic();
					}
				}
				if (ch[5].equalsIgnoreCase("94")) {
					// Battery and FM preset updates use the lighter tweak notification instead of
					// a full state update.
					zenergyDevice.batteryLevel = iHomeUtility.convertToString(ch[8]);
					notifyObserverForSpeakerStateTweak();
				}
				if (ch[5].equalsIgnoreCase("95")) {
					if (iHomeUtility.convertToString(ch[8]).equalsIgnoreCase("01")) {
						zenergyDevice.sleepTimerInfo1 = (iHomeUtility.convertToString(ch[9]));
					} else {
						zenergyDevice.sleepTimerInfo2 = iHomeUtility.convertToString(ch[9]);
					}
				}
				if (ch[5].equalsIgnoreCase("97")) {
					zenergyDevice.audioTone = iHomeUtility.convertToString(ch[8]);
				}
				if (ch[5].equalsIgnoreCase("9A")) {
					zenergyDevice.deviceName = iHomeUtility.dataToString(ch, 8);
					zenergyDevice.nameSync();
				}
				if(ch[5].equalsIgnoreCase("9D")) {
					// Joins every byte from 8 onward into bt_connect_address with no separators;
					// this is the reply the 001D query in syncSpeaker waits for.
					StringBuilder sb = new StringBuilder();
					for(int i = 8; i < ch.length; i++) {
						sb.append(ch[i]);
					}
					String btAddress = sb.toString();
					Log.i("BT Connect Address", btAddress);
					zenergyDevice.bt_connect_address = btAddress;
				}
			}	
			
			// Most group 01 messages carry a selector in byte 8: "01" fills the field ending in 1
			// and any other value the field ending in 2. The selector itself is kept as the first
			// "|" part.
			if (ch[4].equalsIgnoreCase("01")) {
				if (ch[5].equalsIgnoreCase("81")) {
					if (iHomeUtility.convertToInt(ch[8]) > 12) {
						String.valueOf((iHomeUtility.convertToInt(ch[8]) - 12));
					} else {
						String.valueOf(iHomeUtility.convertToInt(ch[8]));
					}
				}
				if (ch[5].equalsIgnoreCase("85")) {
					if (iHomeUtility.convertToString(ch[8]).equalsIgnoreCase("01")) {
						zenergyDevice.alarmInfo1 = (iHomeUtility.convertToString(ch[8])) + "|"
								+ (iHomeUtility.convertToString(ch[9])) + "|"
								+ iHomeUtility.convertToString(ch[10]) + "|"
								+ (iHomeUtility.convertToString(ch[11])) + "|"
								+ (iHomeUtility.convertToString(ch[12])) + "|"
								+ (iHomeUtility.convertToString(ch[13])) + "|"
								+ (iHomeUtility.convertToString(ch[14])) + "|"
								+ (iHomeUtility.convertToString(ch[15])) + "|"
								+ (iHomeUtility.convertToString(ch[16])) + "|"
								+ (iHomeUtility.convertToString(ch[17]));
					} else {
						zenergyDevice.alarmInfo2 = (iHomeUtility.convertToString(ch[8])) + "|"
								+ (iHomeUtility.convertToString(ch[9])) + "|"
								+ (iHomeUtility.convertToString(ch[10])) + "|"
								+ (iHomeUtility.convertToString(ch[11])) + "|"
								+ (iHomeUtility.convertToString(ch[12])) + "|"
								+ (iHomeUtility.convertToString(ch[13])) + "|"
								+ (iHomeUtility.convertToString(ch[14])) + "|"
								+ (iHomeUtility.convertToString(ch[15])) + "|"
								+ (iHomeUtility.convertToString(ch[16])) + "|"
								+ (iHomeUtility.convertToString(ch[17]));
					}
				}
				if (ch[5].equalsIgnoreCase("87")) {
					if (iHomeUtility.convertToString(ch[8]).equalsIgnoreCase("01")) {
						zenergyDevice.preAlarmInfo1 = (iHomeUtility.convertToString(ch[8])) + "|"
								+ (iHomeUtility.convertToString(ch[9])) + "|"
								+ (iHomeUtility.convertToString(ch[10])) + "|"
								+ (iHomeUtility.convertToString(ch[11])) + "|"
								+ (iHomeUtility.convertToString(ch[12])) + "|"
								+ (iHomeUtility.convertToString(ch[13])) + "|"
								+ (iHomeUtility.convertToString(ch[14]));
					} else {
						zenergyDevice.preAlarmInfo2 = (iHomeUtility.convertToString(ch[8])) + "|"
								+ (iHomeUtility.convertToString(ch[9])) + "|"
								+ (iHomeUtility.convertToString(ch[10])) + "|"
								+ (iHomeUtility.convertToString(ch[11])) + "|"
								+ (iHomeUtility.convertToString(ch[12])) + "|"
								+ (iHomeUtility.convertToString(ch[13])) + "|"
								+ (iHomeUtility.convertToString(ch[14]));
					}
				}
				if (ch[5].equalsIgnoreCase("89")) {
					zenergyDevice.snooze = iHomeUtility.dataToIntArrayString(ch, 8);
				}
				if (ch[5].equalsIgnoreCase("8D")) {
					zenergyDevice.timeFormat = (iHomeUtility.convertToString(ch[8]));
				}
				if (ch[5].equalsIgnoreCase("90")) {
					if (iHomeUtility.convertToString(ch[8]).equalsIgnoreCase("01")) {
						zenergyDevice.sleepInfo1 = (iHomeUtility.convertToString(ch[8])) + "|"
								+ (iHomeUtility.convertToString(ch[9])) + "|"
								+ (iHomeUtility.convertToString(ch[10])) + "|"
								+ (iHomeUtility.convertToString(ch[11])) + "|"
								+ (iHomeUtility.convertToString(ch[12])) + "|"
								+ (iHomeUtility.convertToString(ch[13])) + "|"
								+ (iHomeUtility.convertToString(ch[14])) + "|"
								+ (iHomeUtility.convertToString(ch[15])) + "|"
								+ (iHomeUtility.convertToString(ch[16])) + "|"
								+ (iHomeUtility.convertToString(ch[17])) + "|"
								+ (iHomeUtility.convertToString(ch[18]));
					} else {
						zenergyDevice.sleepInfo2 = (iHomeUtility.convertToString(ch[8])) + "|"
								+ (iHomeUtility.convertToString(ch[9])) + "|"
								+ (iHomeUtility.convertToString(ch[10])) + "|"
								+ (iHomeUtility.convertToString(ch[11])) + "|"
								+ (iHomeUtility.convertToString(ch[12])) + "|"
								+ (iHomeUtility.convertToString(ch[13])) + "|"
								+ (iHomeUtility.convertToString(ch[14])) + "|"
								+ (iHomeUtility.convertToString(ch[15])) + "|"
								+ (iHomeUtility.convertToString(ch[16])) + "|"
								+ (iHomeUtility.convertToString(ch[17])) + "|"
								+ (iHomeUtility.convertToString(ch[18]));
					}
				}
				if (ch[5].equalsIgnoreCase("9A")) {
					if (iHomeUtility.convertToString(ch[8]).equalsIgnoreCase("01")) {
						zenergyDevice.sleepTimerInfo1 = (iHomeUtility.convertToString(ch[8])) + "|"
								+ (iHomeUtility.convertToString(ch[9])) + "|"
								+ (iHomeUtility.convertToString(ch[10])) + "|"
								+ (iHomeUtility.convertToString(ch[11]));
					} else {
						zenergyDevice.sleepTimerInfo2 = (iHomeUtility.convertToString(ch[8])) + "|"
								+ (iHomeUtility.convertToString(ch[9])) + "|"
								+ (iHomeUtility.convertToString(ch[10])) + "|"
								+ (iHomeUtility.convertToString(ch[11]));
					}
				}
				if (ch[5].equalsIgnoreCase("96")) {
					if (iHomeUtility.convertToString(ch[8]).equalsIgnoreCase("01")) {
						zenergyDevice.preWakeState1 = (iHomeUtility.convertToString(ch[8])) + "|"
								+ iHomeUtility.convertToString(ch[9]);
					} else {
						zenergyDevice.preWakeState2 = (iHomeUtility.convertToString(ch[8])) + "|"
								+ iHomeUtility.convertToString(ch[9]);
					}
				}
				if (ch[5].equalsIgnoreCase("98")) {
					zenergyDevice.napInfo = (iHomeUtility.convertToString(ch[8])) + "|"
							+ iHomeUtility.convertToString(ch[9]) + "|"
							+ (iHomeUtility.convertToString(ch[10])) + "|"
							+ (iHomeUtility.convertToString(ch[11]));
				}
				if (ch[5].equalsIgnoreCase("9C")) {
					if (iHomeUtility.convertToString(ch[8]).equalsIgnoreCase("01")) {
						zenergyDevice.gentleWake1 = iHomeUtility.dataToIntArrayString(ch, 8);
					} else {
						zenergyDevice.gentleWake2 = iHomeUtility.dataToIntArrayString(ch, 8);
					}
				}
			}
			if (ch[4].equalsIgnoreCase("02")) {
				if (ch[5].equalsIgnoreCase("83")) {
					
					zenergyDevice.volume = iHomeUtility.convertToString(ch[8]);
				}
			}
			if (ch[4].equalsIgnoreCase("04")) {
				if (ch[5].equalsIgnoreCase("81")) {
					zenergyDevice.lightMode = (iHomeUtility.convertToString(ch[8]));
					// The colour is read only when the packet has at least 12 bytes, taking the
					// raw hex pairs 9 to 11 after a "#".
					if(ch.length >= 12) {
						zenergyDevice.lightColor = "#" + ch[9] + ch[10] + ch[11];
					}
				}
				if (ch[5].equalsIgnoreCase("89")) {
					zenergyDevice.lightMode2 = (iHomeUtility.convertToString(ch[8]));
				}
				if (ch[5].equalsIgnoreCase("83")) {
					zenergyDevice.brightness = (iHomeUtility.convertToString(ch[8]));
				}
				if (ch[5].equalsIgnoreCase("85")) {
					zenergyDevice.discoMode = (iHomeUtility.convertToString(ch[8]));
				}
			}
			if (ch[4].equalsIgnoreCase("05")) {
				if (ch[5].equalsIgnoreCase("81")) {
					zenergyDevice.radioCountry = (iHomeUtility.convertToString(ch[8]));
				}
				if (ch[5].equalsIgnoreCase("83")) {
					zenergyDevice.radioFrequency = (iHomeUtility.convertToString(ch[8])) + "|"
							+ (iHomeUtility.convertToString(ch[9]));
				}
				if (ch[5].equalsIgnoreCase("85")) {
					// Preset data starts at byte 9, not 8.
					zenergyDevice.fmPreset = (iHomeUtility.convertToString(ch[9])) + "|"
							+ (iHomeUtility.convertToString(ch[10]));
					notifyObserverForSpeakerStateTweak();
				}

			}
			
			if (ch[4].equalsIgnoreCase("06")) {
				if (ch[5].equalsIgnoreCase("81")) {
					// Byte 15 is the key code: 1 is handled as a short press, any other value as a
					// long one.
					int keyCode = iHomeUtility.convertToInt(ch[15]);
					
					// Bytes 13 down to 8 are joined with colons in reverse order and looked up as
					// an address key in zenergyDevices, which the native connect handler fills.
					String btAddress = iHomeUtility.convertToHex(iHomeUtility.convertToInt(ch[13])) + ":"
									+  iHomeUtility.convertToHex(iHomeUtility.convertToInt(ch[12])) + ":" 
									+  iHomeUtility.convertToHex(iHomeUtility.convertToInt(ch[11])) + ":" 
									+  iHomeUtility.convertToHex(iHomeUtility.convertToInt(ch[10])) + ":"
									+  iHomeUtility.convertToHex(iHomeUtility.convertToInt(ch[9])) + ":"
									+  iHomeUtility.convertToHex(iHomeUtility.convertToInt(ch[8])) ;
					
					Log.i("ACTION BUTTON", keyCode == 1 ? "Normal " : "Long ");
					
					ZenergyDevice d = zenergyDevices.get(btAddress);
					
					d.performActionButtonRule(keyCode == 1 ? ActionButtonFragment.PressType.Short
							: ActionButtonFragment.PressType.Long);
					
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void getFMPresetData(int fmPreset) {
		// The preset is sent as one hex byte. Example: 3 becomes "03" and 12 becomes "0C".
		sendPriorityCommand("0505", iHomeUtility.convertToHex(fmPreset));
	}
	
	/**
	 * Sends hours, minutes and seconds with 0102. Listed models also get the date with 0104: year
	 * minus 2000, Calendar.MONTH plus 1 because it counts from 0, and DAY_OF_WEEK minus 1, so
	 * Sunday (1) is sent as 0.
	 */
	private void updateSpeakerClock() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);
		sendCommand("0102", iHomeUtility.convertToHex(hours) + iHomeUtility.convertToHex(minutes)
				+ iHomeUtility.convertToHex(seconds));
		if (isConnectedTo("iBT233", "iWBT400", "iBT297", "iBTW39")) {
			int years = cal.get(Calendar.YEAR) - 2000;
			int months = cal.get(Calendar.MONTH) + 1;
			int days = cal.get(Calendar.DAY_OF_MONTH);
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
			sendCommand("0104", iHomeUtility.convertToHex(years) + iHomeUtility.convertToHex(months)
					+ iHomeUtility.convertToHex(days) + iHomeUtility.convertToHex(dayOfWeek));
		}
	}

	public void startPeriodicTimer(int delay) {
		// The previous timer is cancelled first, so at most one timer exists, and none starts
		// unless speakerConnected is true. The task first runs after delay ms and then every 5000
		// ms with fixed delay.
		stopPeriodicTimer();
		if (speakerConnected) {
			syncTimer = new Timer();
			syncTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// With power on, the full sync runs. Otherwise only the power state is
					// queried, so full syncing resumes once a 00/90 reply sets powerState true.
					if (zenergyDevice != null && zenergyDevice.powerState) {
						syncSpeaker();
						if (busySendingPriorityCommand) {
							busySendingPriorityCommand = false;
						} else {
							notifyObservers();
						}
					} else {
						sendCommand("0010"); // query power state to check if
												// the speaker is powered off
						notifyObserverForSpeakerState();
					}
				}
			}, delay, 5000);
		}
	}

	public void stopPeriodicTimer() {
		if (syncTimer != null) {
			// Timer.cancel lets a task that is already running finish, and clearing the field lets
			// startPeriodicTimer create a new timer.
			syncTimer.cancel();
			syncTimer = null;
		}
	}

	// ---------------------------------------- Observer stuff
	public void register(IHomeObserver observer) {
		observerList.add(observer);
	}

	public void unregister(IHomeObserver observer) {
		observerList.remove(observer);
	}

	public void notifyObservers() {
		// Works on a snapshot, so observers added or removed during a callback take effect on the
		// next pass.
		ArrayList<IHomeObserver> tempObservers = new ArrayList<IHomeObserver>(observerList);
		for (IHomeObserver observer : tempObservers) {
			observer.update();
		}
	}

	private void notifyObserverForSpeakerState() {
		ArrayList<IHomeObserver> tempObservers = new ArrayList<IHomeObserver>(observerList);
		for (IHomeObserver observer : tempObservers) {
			observer.updateSpeakerState();
		}
	}

	private void notifyObserverForSpeakerStateTweak() {
		ArrayList<IHomeObserver> tempObservers = new ArrayList<IHomeObserver>(observerList);
		for (IHomeObserver observer : tempObservers) {
			observer.updateSpeakerStateTweak();
		}
	}

	private void notifyObserversForDisconnection() {
		ArrayList<IHomeObserver> tempObservers = new ArrayList<IHomeObserver>(observerList);
		for (IHomeObserver observer : tempObservers) {
			observer.updateDisconnected();
		}
	}

	// ---------------------------------------------
	// BLUETOOTH STUFFS

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Binding is asynchronous; connection requests made before the bind completed are
			// carried out here.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// A failed initialize is only logged, and the connect calls below still run.
			if (!mBluetoothLeService.initialize()) {
				Logger.e(TAG, "Unable to initialize Bluetooth");
			}
			// Automatically connects to the device upon successful start-up
			// initialization.
			if (mDeviceAddress != null) {
				mBluetoothLeService.connect(mDeviceAddress);
			} else if (mSecondaryAddress != null && mSecondaryAddress.size() > 0) {
				for(int index = 0; index < mSecondaryAddress.size(); index++) {
					mBluetoothLeService.connect(mSecondaryAddress.get(index));
				}
				mSecondaryAddress.clear();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService.disconnect();
			mBluetoothLeService = null;
		}
	};
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Only devices whose names contain one of these model strings are kept.
			if (iHomeUtility.deviceNameContains(device.getName(), "iBT91", "iBT10", "iBT233", "iBT84", "iBT90",
					"iBT85", "iBT175", "iWBT", "iBT297", "iBT751", "iBTW39")) {
				if (devices != null) {
					if (devices.size() >= 0) {
						// Each device is reported only on its first sighting, so the notifier and
						// the secondary auto-connect fire once per scan entry.
						if (!devices.contains(device)) {
							if (device.getName() != null) {
								System.out.println("Devices found: " + device.getName() + " " + device.getAddress());
							}
							devices.add(device);
							if (notifier != null)
								notifier.deviceFoundSuccess();
							
							// These models are connected at once as secondaries through the native
							// service.
							if(iHomeUtility.deviceNameContains(device.getName(), "iBT297", "iBT751", "iBTW39")) {
								//Automatically connect as a secondary device
								connectWithSecondaryBLEDevice(device.getAddress());
							}
						}
					}
				}
			}
		}
	};

	private IHomeDevice.OnConnectionListener mOnConnectionListener = new IHomeDevice.OnConnectionListener() {

		@Override
		public void onConnected(BluetoothDevice device) {
			Logger.i(TAG, "connected device " + device.getName());
			if (iHomeDevice != null) {
				isNativeBT = false;
				// Attaches the translator that zenergyConnect created and marks the library path
				// active before the clock is set and the timer starts 100 ms later.
				mIHomeTranslator.setConnectedDevice(iHomeDevice);
				speakerConnected = true;
				if (notifier != null)
					notifier.deviceConnected();
				zenergyDevice.setFullname(device.getName());
				updateSpeakerClock();
				startPeriodicTimer(100);
				connectedDevice = device;
				Intent sendIntent = new Intent("com.cylevel.enhance.bluetooth.le.action_connected");
				HomeCenter.applicationContext.sendBroadcast(sendIntent);
			}
		}

		@Override
		public void onDisconnected(BluetoothDevice device) {
			Logger.i(TAG, "disconnected device " + device.getName());
			// The disconnected device is also removed from devices, so a later scan hit adds and
			// reports it again.
			mIHomeTranslator.setConnectedDevice(null);
			speakerConnected = false;
			if (notifier != null)
				notifier.deviceDisconnected();
			notifyObserversForDisconnection();
			String deviceAddress = device.getAddress();
			if (devices != null) {
				for (BluetoothDevice d : devices) {
					if (d.getAddress().contains(deviceAddress)) {
						devices.remove(d);
						break;
					}
				}
			}
			connectedDevice = null;
		}
	};

	/**
	 * All callbacks are empty; discovery results come from mLeScanCallback.
	 */
	private IHomeDevice.OnDiscoveryListener mOnDiscoveryListener = new IHomeDevice.OnDiscoveryListener() {

		@Override
		public void onConnectionStateChanged(BluetoothDevice device, int state) {
		}

		@Override
		public void onDiscoveryFinished() {
		}

		@Override
		public void onDiscoveryStarted() {
		}

		@Override
		public void onFound(BluetoothDevice device) {
		}
		
	};
	
	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read
	// or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				
				String macAddress = intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS);
								
				// Only addresses already in the scanned set are handled; an address not in devices
				// is ignored.
				for (BluetoothDevice device : devices) {					
					if (device.getAddress().equals(macAddress)) {	
						
						// The primary becomes connectedDevice and reuses stored state for its
						// address if any exists; otherwise the current zenergyDevice is registered
						// under that address. Any other address gets a fresh ZenergyDevice of its
						// own.
						if(macAddress.equals(mDeviceAddress)) { //primary
							isNativeBT = true;
							connectedDevice = device;
							speakerConnected = true;
							if (notifier != null)
								notifier.deviceConnected();
							updateSpeakerClock();
							if (!zenergyDevices.containsKey(macAddress)) {
								zenergyDevice.setFullname(device.getName());
								zenergyDevice.setDeviceId(HomeCenter.deviceAddressToId(mDeviceAddress));
								zenergyDevices.put(mDeviceAddress, zenergyDevice);
							} else {
								zenergyDevice = zenergyDevices.get(device.getAddress());
							}
							
							// Tells the service which of its connections is the primary one.
							mBluetoothLeService.setAsMainDevice(mDeviceAddress);
						} else {
							if (!zenergyDevices.containsKey(device.getAddress())) {
								ZenergyDevice tempDevice = new ZenergyDevice();
								tempDevice.setFullname(device.getName());
								tempDevice.setDeviceId(HomeCenter.deviceAddressToId(device.getAddress()));
								zenergyDevices.put(device.getAddress(), tempDevice);
							}
						}
	
						break;
					}
				}

			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				
				String macAddress = intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS);

				//Primary device disconnected
				if (mDeviceAddress != null && mDeviceAddress.equals(macAddress)) {
					connectedDevice = null;
					speakerConnected = false;
					if (notifier != null)
						notifier.deviceDisconnected();
					notifyObserversForDisconnection();
				}
				
				// Each disconnect removes the address's state. When the last one goes and it is not
				// the primary, which was reported above, the notifier and observers are told.
				zenergyDevices.remove(macAddress);

				if (devices != null) {
					for (BluetoothDevice d : devices) {
						if (d.getAddress().contains(macAddress)) {
							devices.remove(d);
							break;
						}
					}
				}
				
				//No connected devices left
				if(zenergyDevices.size() == 0 && !macAddress.equals(mDeviceAddress)) {
					if (notifier != null)
						notifier.deviceDisconnected();
					notifyObserversForDisconnection();
				}
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				String macAddress = intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS);
				// Discovery status is tracked for the primary address only.
				if (mDeviceAddress != null && mDeviceAddress.equals(macAddress)) {
					servicesDiscoveryStatus = "Ok";
				}
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERY_FAILED.equals(action)) {
				String macAddress = intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS);
				if (mDeviceAddress != null && mDeviceAddress.equals(macAddress)) {
					servicesDiscoveryStatus = "Fail";
				}
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// Native data arrives as a hex string extra and goes to decodePacket whole,
				// without the whitespace split used on the library path.
				decodePacket(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
			}
		}
	};
	
	public void connectWithBLEDevice(String deviceAddress) {
		// Records the primary address and switches to the native transport before connecting. If
		// the service is not yet bound, binding leads to onServiceConnected, which connects
		// mDeviceAddress.
		mDeviceAddress = deviceAddress;
		isNativeBT = true;
		if (mBluetoothLeService != null) {
			mBluetoothLeService.connect(mDeviceAddress);
		} else {
			Intent gattServiceIntent = new Intent(HomeCenter.applicationContext, BluetoothLeService.class);
			HomeCenter.applicationContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * The address is queued only when binding is needed; with the service bound, the secondary
	 * connect happens at once.
	 */
	public void connectWithSecondaryBLEDevice(String deviceAddress) {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.connectAsSecondary(deviceAddress);
		} else {
			Intent gattServiceIntent = new Intent(HomeCenter.applicationContext, BluetoothLeService.class);
			HomeCenter.applicationContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			mSecondaryAddress.add(deviceAddress);
		}
	}

	/**
	 * Registers mGattUpdateReceiver, which handles native connection and data events; from API 33
	 * (TIRAMISU) the flag form marks it not exported.
	 */
	public void resumeScanning() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			HomeCenter.applicationContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			HomeCenter.applicationContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
	}
	
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERY_FAILED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}
	
	/**
	 * Reads the id as six hex pairs in reverse order. Example: "AABBCCDDEEFF" becomes
	 * "FF:EE:DD:CC:BB:AA"; null or any length other than 12 gives "".
	 */
	public String getDeviceAddressFromId(String deviceId) {
		String deviceAddress = "";
		if(deviceId != null && deviceId.length() == 12) {
			deviceAddress = deviceId.substring(10) + ":" + deviceId.substring(8, 10) + ":" + deviceId.substring(6, 8) + ":" + deviceId.substring(4, 6) + ":" + deviceId.substring(2, 4) + ":" + deviceId.substring(0, 2);
		}
		return deviceAddress;
	}
	
	/**
	 * True only when the id maps to the current native primary address; false before any native
	 * connect.
	 */
	public boolean isActiveConnected(String deviceId) {
		String deviceAddress = getDeviceAddressFromId(deviceId);
		
		if(mDeviceAddress == null) return false;
		
		return mDeviceAddress.equals(deviceAddress);
		
	}
	
	/**
	 * The library path disconnects the device the library reports as connected and clears
	 * connectedDevice at once. The native path leaves the state updates to the
	 * ACTION_GATT_DISCONNECTED broadcast.
	 */
	public void disconnectPrimary() {
		if (!isNativeBT) {
			IHomeDevice d = getiHomeDevice();
			d.disconnect(d.getConnectedDevice());
			connectedDevice = null;
		} else {
			if (mBluetoothLeService != null) {
				mBluetoothLeService.disconnect();
			} 
		}
	}
}
