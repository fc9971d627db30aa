package com.calrerio.smart_analysis.services;

import android.app.IntentService;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class BLEMessageDispatcherService extends IntentService
{
	private static final String TAG = "BLEMessageDispatcherService";

	//Here, there are the constants to manage timeouts and delays
	private static CountDownTimer connectTimer;
	private static CountDownTimer connectionTimer;
	private final static int DEFAULT_CONNECTION_TIMEOUT = 2000;
	private static CountDownTimer answerTimeoutTimer;

	private MainDbDataSource dbDataSource;
	private SharedPreferences preferences;
	private BluetoothGattCharacteristic gattCharacteristic;
	private Context context;

	private boolean connecting = false;
	private boolean connected = false;
	private static int connectionState;
	private boolean disconnectRequested = false;
	private ArrayList<Command> commandQueue = new ArrayList<>();
	private boolean connecting2 = false;
	private boolean operationPending = false;
	private int maxCommandTrials = 5;
	private boolean boardRequestPending = false;
	private boolean characteristicWriting = false;
	private static boolean isResendingCommand;

	/**
	 * Created with the service on the main thread, so posted runnables and the timers created in
	 * them run there.
	 */
	final Handler handler = new Handler();

	//This is the default delay between the execution of two commands to the peripheral
	private long commandDelay = 500;
	private Command currentCommand = null;
	private int connectTimeoutMs = 40000;
	private int answerTimeout = 20000;
	private boolean connectTimerRunning = false;
	private boolean readyTimerRunning = false;
	private boolean answerTimerRunning = false;
	private int errorCount = 0;
	private boolean connectingToWifi = false;
	private boolean answerReceived = false;
	public static int transaction = -1;

	/**
	 * The transaction number a resend must reuse.
	 */
	public static int transactionOfMessageWhoseAnswerIsBeingWaited = -1;
	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
	private int errorState = 0;
	private int maxWifiTrials = 3;


	//scanning variables
	private BroadcastReceiver scanDevicesReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			SmartLog.e(TAG, "CALLING scanBLEDevices 3");
			scanBLEDevices2();
		}
	};


	//disconnect variables
	private BroadcastReceiver disconnectReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			SmartLog.d(TAG, "BLETEST Received a disconnect request");
			disconnecting = true;
			disconnectGatt();
		}
	};


	private BroadcastReceiver resetLastAnswerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			SmartLog.e(TAG, "SOCKET - Received a request to reset the last answer to command received");
			lastAnswer = null;
		}
	};

	/**
	 * Holds one command name with its parameters and the requestor it came from.
	 */
	class Command {
		private String command;
		private HashMap<String, String> params;
		private String requestor;

		public Command(String command, HashMap<String, String> params, String requestor) {
			this.command = command;
			this.params = params;
			this.requestor = requestor;
		}

		public String getCommand() {
			return command;
		}

		public HashMap<String, String> getParams() {
			return params;
		}

		public String getRequestor() {
			return requestor;
		}

		public void setCommand(String command) {
			this.command = command;
		}

		public void setParams(HashMap<String, String> params) {
			this.params = params;
		}

		public void setRequestor(String requestor) {
			this.requestor = requestor;
		}
	}

	/**
	 * The timer is created inside handler.post so its callbacks run on the handler's thread. Any
	 * earlier connect timer is cancelled first, so only one is live.
	 */
	private void startConnectTimer()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(connectTimer!=null)
				{
					connectTimer.cancel();
				}
				connectTimer = new CountDownTimer(connectTimeoutMs, 1000)
				{
					@Override
					public void onFinish()
					{
						SmartLog.e(TAG, "BLETEST Timer expired for connection!");
						cancelConnectTimer();
						// After connectTimeoutMs (40000 ms) without a connection,
						// characteristicWriting is set so the polling loop sends nothing, then the
						// device is searched for again.
						if (connectionState != BluetoothProfile.STATE_CONNECTED)
						{
							boardRequestPending = true;
							connected = false;
							characteristicWriting = true;
							connecting2 = false;
							reSearchDeviceAfterDisconnection();
						}
						else
						{
							SmartLog.d(TAG, "BLETEST Already connected to device.");
						}
					}

					@Override
					public void onTick(long millisUntilFinished)
					{

					}
				};
				connectTimer.start();
				connectTimerRunning = true;
			}
		});
	}

	private void startDeviceReadyTimer()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(connectionTimer!=null)
				{
					connectionTimer.cancel();
				}
				connectionTimer = new CountDownTimer(answerTimeout, 1000)
				{
					@Override
					public void onFinish()
					{
						// Runs answerTimeout (20000 ms) after start. It forces a disconnection
						// only if no answer has arrived by then.
						if (answerReceived==false)
						{
							SmartLog.e(TAG, "BLETEST Timer expired for device is ready!");
							cancelDeviceReadyTimer();
							SmartLog.d(TAG, "BLETEST Calling manageDisconnection 1");
							manageDisconnection();
						} else {
							SmartLog.e(TAG, "BLETEST Timer expired for device is ready, but the app is already subscribed to data out notification, so the event is ignored!");

						}
					}

					@Override
					public void onTick(long millisUntilFinished)
					{

					}
				};
				connectionTimer.start();
				readyTimerRunning = true;
				SmartLog.d(TAG, "Timer started for device is ready");
			}
		});
	}

	private void retryConnectToAP(final String SSID, final String pwd, final String value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				connectToAP(SSID, pwd, value);
				SmartLog.d(TAG, "Run " + errorState + " out of " + maxWifiTrials);
			}
		});
	}

	/**
	 * Drops the head of commandQueue2 and clears isResendingCommand, so the next transaction
	 * number is a fresh one.
	 */
	private void resetAnswerWait()
	{
		if (commandQueue2.size() > 0) {
			commandQueue2.remove(0);
		}
		isResendingCommand = false;
		if (answerTimerRunning)
		{
			answerTimeoutTimer.cancel();
			answerTimerRunning = false;
		}
	}

	/**
	 * The running flag prevents cancelling a timer that was never created. Clearing it makes a
	 * second call do nothing.
	 */
	private void cancelConnectTimer()
	{
		if(connectTimerRunning)
		{
			connectTimer.cancel();
			connectTimerRunning = false;
		}
	}

	/**
	 * Same guard as cancelConnectTimer, for the device-ready timer.
	 */
	private void cancelDeviceReadyTimer()
	{
		if(readyTimerRunning)
		{
			connectionTimer.cancel();
			readyTimerRunning = false;
		}
	}



	private void subscribeToNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, UUID clientCharacteristicConfig)
	{
		boolean success = gatt.setCharacteristicNotification(characteristic, true);
		if (!success)
		{
			SmartLog.e(TAG, "BLETEST Notification request failed for characteristic " + clientCharacteristicConfig.toString());
		}
		else
		{
			SmartLog.i(TAG, "subscribeToNotifications for characteristic: " + characteristic.getUuid());
			// The peripheral sends notifications only once its client configuration descriptor
			// holds ENABLE_NOTIFICATION_VALUE; setCharacteristicNotification alone only enables
			// them locally. The descriptor write goes through the same queue as characteristic
			// writes.
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientCharacteristicConfig);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			enqueueDescriptorWrite(descriptor);
		}
	}

	private void enqueueCharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] bytes)
	{
        if (characteristic != null) {
			queueCommand(new WriteCharacteristicCommand(characteristic, bytes));
		}
		else
		{
			SmartLog.e(TAG, "BLETEST The characteristic to be written is null!");
		}
	}

	/**
	 * Transaction numbers run from 0 to 255 and wrap, so 255 is followed by 0. The first call
	 * gives 0 because the field starts at -1. While a command is being resent, the number of the
	 * message still awaiting its answer is reused instead of taking a new one.
	 */
	public static int getAndUpdateTransaction() {
		if (isResendingCommand) {
			transaction = transactionOfMessageWhoseAnswerIsBeingWaited;
		} else {
			transaction = transaction + 1;
			if (transaction == 256) {
				transaction = 0;
			}
		}
		SmartLog.d(TAG, "Transaction computed: " + transaction);
		return transaction;
	}

	private void enqueueDescriptorWrite(BluetoothGattDescriptor descriptor)
	{
		if (descriptor != null)
		{
			queueCommand(new WriteDescriptorCommand(descriptor));
		}
		else
		{
			SmartLog.e(TAG, "BLETEST The descriptor to be written is null!");
		}
	}

	/**
	 * Each of these checks is true only when its bit is set in getProperties().
	 */
	public static boolean isCharacterisitcReadable(BluetoothGattCharacteristic characteristic) {
		return ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
	}

	public static boolean isCharacteristicWriteable(BluetoothGattCharacteristic characteristic) {
		return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE)) != 0;
	}

	public static boolean isCharacteristicWriteableNoResponse(BluetoothGattCharacteristic characteristic) {
		return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
	}


	final LinkedList<BluetoothCommand> bleOperationQueue = new LinkedList<>();
	Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Single permit, handed out in request order because the semaphore is fair; dequeueCommand
	 * releases it.
	 */
	Semaphore commandSemaphore = new Semaphore(1,true);
	int executedCommandCount = 0;
	private ArrayList<ExecuteCommandRunnable> commandQueue2 = new ArrayList<>();

	/**
	 * Base for queued GATT operations; execute does nothing unless a subclass overrides it.
	 */
	public abstract class BluetoothCommand
	{
		public void execute(BluetoothGatt bluetoothGatt) {
		}
	}



	public void connectToAP(final String SSID, final String pwd, final String value) {
		SmartLog.d(TAG, "OTA_TEST: SOCKET - looking for the Smart Wi-Fi network: " + SSID);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo();
		// getSSID() returns the name wrapped in double quotes, so they are removed before
		// comparing.
		if (!wifiInfo.getSSID().replace("\"", "").equals(SSID)) {
			SmartLog.d(TAG, "OTA_TEST: Searching the WiFi network...");

			// Without fine location permission, scan results are not read. Instead status "-2" is
			// broadcast carrying the network name, password and value.
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				final Intent firmwareUpdateIntent2 = new Intent("BLE_INTENT_FILTER");
				firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_FIRMWARE_UPDATE_STATUS");
				firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_STATUS", "-2");
				firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_NAME", SSID);
				firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_PWD", pwd);
				firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_CHARACTERISTIC_VALUE_STRING", value);

				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(firmwareUpdateIntent2);
			}
			else {
				Iterator<ScanResult> SSIDS = wifiManager.getScanResults().iterator();
				boolean found = false;
				while ((SSIDS.hasNext()) && (!found)) { // look for the network
					// between the
					// results
					ScanResult network = SSIDS.next();
					if (network.SSID.equals(SSID)) {
						// the SSID is among the scan results
						found = true;
						break;
					}
				}
				if (found) {
					// From Android 10 (Q) the connection is made through a WifiNetworkSpecifier
					// request; older versions edit the saved configurations directly. In both
					// paths an empty password means an open network.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder().setSsid(SSID);

						if (!"".equals(pwd)) {
							builder.setWpa2Passphrase(pwd);
						}
						final WifiNetworkSpecifier specifier = builder.build();
						NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).setNetworkSpecifier(specifier).build();
						ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

						connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
							@Override
							public void onAvailable(Network network) {
								SmartLog.d(TAG, "OTA_TEST: Connected to Smart Wi-Fi network!");

								broadcastOtaStarted(value);
							}

							@Override
							public void onUnavailable() {
								Intent firmwareUpdateIntent2 = new Intent("BLE_INTENT_FILTER");
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_FIRMWARE_UPDATE_STATUS");
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_STATUS", "-2");
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_NAME", SSID);
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_PWD", pwd);
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_CHARACTERISTIC_VALUE_STRING", value);

								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(firmwareUpdateIntent2);
							}
						});
					} else {
						WifiConfiguration wifiConfig = new WifiConfiguration();
						wifiConfig.SSID = String.format("\"%s\"", SSID);

						// check whether there is the need for password (empty
						// password => open network)
						if (!"".equals(pwd)) {
							wifiConfig.preSharedKey = String.format("\"%s\"", pwd);
						}

						// remove existing network configuration (if present)
						for (WifiConfiguration wifiNetwork : wifiManager.getConfiguredNetworks()) {
							if (wifiNetwork.SSID != null && wifiNetwork.SSID.equals("\"" + SSID + "\"")) {
								wifiManager.removeNetwork(wifiNetwork.networkId);
								wifiManager.saveConfiguration();
								break;
							}
						}

						int netId = wifiManager.addNetwork(wifiConfig);
						// Disconnect, enable the new id with the other networks disabled, then
						// reconnect, in this order.
						wifiManager.disconnect();
						wifiManager.enableNetwork(netId, true);
						wifiManager.reconnect();

						ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

						// This request has no network specifier, so it matches any Wi-Fi network.
						NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();


						connectivityManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
							@Override
							public void onAvailable(Network network) {
								SmartLog.d(TAG, "OTA_TEST: Connected to Smart Wi-Fi network!");
								broadcastOtaStarted(value);
							}

							@Override
							public void onLost(Network network) {
								Intent firmwareUpdateIntent2 = new Intent("BLE_INTENT_FILTER");
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_FIRMWARE_UPDATE_STATUS");
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_STATUS", "-2");
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_NAME", SSID);
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_PWD", pwd);
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_CHARACTERISTIC_VALUE_STRING", value);

								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(firmwareUpdateIntent2);
							}
						});
					}
				} else {
					// errorState is incremented before the check. With maxWifiTrials 3, the
					// network is looked for three times: the first call and two retries. Only then
					// is error "401" broadcast and the socket closed.
					if ((++errorState) < maxWifiTrials) { // if you can still try
						SmartLog.e(TAG, "SOCKET - The network is not in range. Trial n. " + errorState + " out of " + maxWifiTrials);

						retryConnectToAP(SSID, pwd, value);
					} else {
						SmartLog.e(TAG, "SOCKET - The network is not in range (already tried the max number of times)");

						Intent firmwareUpdateIntent2 = new Intent("BLE_INTENT_FILTER_FIRMWARE_UPDATE");
						firmwareUpdateIntent2.putExtra("ERROR_TYPE", "401");
						firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_WIFI_SSID", SSID);
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(firmwareUpdateIntent2);
						NetworkCommunicationUtils.closeSocket();
						connectingToWifi = false;
					}
				}
			}
		} else {
			SmartLog.d(TAG, "OTA_TEST: SOCKET The device is already connected to the Smart Analysis device's network");

			broadcastOtaStarted(value);
		}
	}

	/**
	 * The 50 ms sleep delays the permit release. The permit is released and executedCommandCount
	 * lowered even when the queue is already empty.
	 */
	protected void dequeueCommand() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			if (bleOperationQueue.size() > 0) {
				bleOperationQueue.pop();
			}
			commandSemaphore.release();
			executedCommandCount -= 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getScanResultSecurity(ScanResult scanResult) {
		final String cap = scanResult.capabilities;
		final String[] securityModes = { "WEP", "PSK", "EAP" };
		// Modes are checked from the end, so "EAP" wins over "PSK" and "PSK" over "WEP". For
		// example, "[WPA2-PSK-CCMP][ESS]" gives "PSK". A capabilities string with none of them
		// gives "OPEN".
		for (int i = securityModes.length - 1; i >= 0; i--) {
			if (cap.contains(securityModes[i])) {
				return securityModes[i];
			}
		}

		return "OPEN";
	}
	public boolean isCharacterisiticNotifiable(BluetoothGattCharacteristic characteristic)
	{
		return ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0);
	}

	@Override
	public void onDestroy()
	{
		SmartLog.d(TAG, "TESTSERVICE: In BLEMessageDispatcherService onDestroy()");
		if (disconnectRequested == true) {
			SmartLog.d(TAG, "SOCKET - UNREGISTERING IN onDestroy()");
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(newCommandReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(emptyQueueReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectDeviceReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(disconnectReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(scanDevicesReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userLoggedOutReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(firmwareUpdateReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(startOtaReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(notifyLastAnswerReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(resetLastAnswerReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(firmwareContinueReceiver);
			disconnectRequested = false;
		}
		// Setting connecting stops the polling loop from reposting and ends the wait at the end of
		// onHandleIntent.
		connecting = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		SmartLog.d(TAG, "TESTSERVICE: starting...");

		preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		dbDataSource = new MainDbDataSource(context);

		// The receivers are registered only once. disconnectRequested stays true while they are
		// registered, and onDestroy unregisters them and clears it, so registering and
		// unregistering stay paired.
		if (disconnectRequested == false) {
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(newCommandReceiver, new IntentFilter("NEW_COMMAND"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(emptyQueueReceiver, new IntentFilter("EMPTY_QUEUE"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectDeviceReceiver, new IntentFilter("BLE_CONNECT_TO_DEVICE_INTENT_FILTER"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(disconnectReceiver, new IntentFilter("BLE_USER_ASKED_TO_DISCONNECT_INTENT_FILTER"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(scanDevicesReceiver, new IntentFilter("BLE_SCAN_FOR_DEVICES_INTENT_FILTER"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(userLoggedOutReceiver, new IntentFilter("BLE_USER_LOGGED_OUT_INTENT_FILTER"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(startOtaReceiver, new IntentFilter("START_OTA_TEST"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(firmwareUpdateReceiver, new IntentFilter("BLE_INTENT_FILTER_FIRMWARE_UPDATE"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(notifyLastAnswerReceiver, new IntentFilter("NOTIFY_LAST_ANSWER_TO_COMMAND"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(resetLastAnswerReceiver, new IntentFilter("RESET_LAST_ANSWER_TO_COMMAND"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(firmwareContinueReceiver, new IntentFilter("BLE_INTENT_FILTER_FIRMWARE_CONTINUE_PRESSED"));

			disconnectRequested = true;
		}

		// Polling loop. At most one queued command is sent per tick, and only while connected, not
		// writing a characteristic and with no answer pending. It reposts itself every
		// commandDelay ms until connecting turns true. The catch also reposts, so one failing
		// command does not end the loop.
		final Runnable runnable = new Runnable() {
			@Override
			public void run()
			{
				try {
					// Send the next queued command when connected and not busy writing
					if ((connectionState == BluetoothProfile.STATE_CONNECTED) && (!characteristicWriting)) {

						if ((commandQueue.size()>0) && (!NetworkCommunicationUtils.waitingForMessageAnswer))
						{
							currentCommand = commandQueue.remove(0);
							// errorCount restarts only for a fresh command; a resend keeps its
							// count.
							if (!isResendingCommand) {
								SmartLog.d(TAG, "Resetting trials to 0");
								errorCount = 0;
							} else {
								SmartLog.d(TAG, "BLETEST Resending "+currentCommand.getCommand()+" ...");
							}
							executeCommand(currentCommand);
						}

					}

					if(connecting==false)
					{
						handler.postDelayed(this, commandDelay);
					}

				} catch (Exception e)
				{
					handler.postDelayed(this, commandDelay);
				}
			}
		};
		// The first poll runs after DEFAULT_CONNECTION_TIMEOUT, 2000 ms.
		handler.postDelayed(runnable, DEFAULT_CONNECTION_TIMEOUT);

		// onHandleIntent must not return while the service is in use, because IntentService stops
		// itself once it returns. This loop spins until onDestroy sets connecting to true.
		while (!connecting)
		{
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		super.onStartCommand(intent, startId, startId);

		context = getApplicationContext();
		SmartLog.e(TAG, "CALLING scanBLEDevices 3");
		scanBLEDevices(true);



        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }


	public void queueCommand(BluetoothCommand command) {
		// Queue insertion, executor submission and the commandQueue2 entry happen under one lock,
		// so callers of this method keep the same order in all three. The single-thread executor
		// runs the submitted runnables one at a time in that order.
		synchronized (bleOperationQueue) {
			// Check if this is a write characteristic operation that is trying to queue
			if (command instanceof WriteCharacteristicCommand) {
				byte[] byteMessage = ((WriteCharacteristicCommand) command).getBytes();
				char[] charMessage = new char[byteMessage.length];
				for (int i = 0; i < byteMessage.length; i++) {
					charMessage[i] = (char) byteMessage[i];
				}
				String translated = new String(charMessage);

				// Messages of one byte or less skip this check. Otherwise "<" and ">" are stripped
				// and the text is split on ".". Characters 1 and 2 of the first field must be hex:
				// "<A0F.x>" gives "A0F", then "0F", which parses to 15. A first field shorter than
				// three characters, or a non-hex pair, throws here, so nothing is queued.
				if (translated.length() > 1) {
					// Remove starting and ending characters
					String str = translated.replace("<", "");
					str = str.replace(">", "");

					// Get the command and parse its hexadecimal code
					String[] responseSplit = str.split("\\.");
					String cmdString = responseSplit[0].substring(1, 3);
					Integer.parseInt(cmdString, 16);
				}
			} else if (command instanceof ReadCharacteristicCommand) {
				// Nothing to do in particular
			} else if (command instanceof WriteDescriptorCommand) {
				// Nothing to do in particular
			}

			bleOperationQueue.add(command);
			ExecuteCommandRunnable eCR = new ExecuteCommandRunnable(command);
			executor.execute(eCR);
			commandQueue2.add(eCR);
		}
	}



}
