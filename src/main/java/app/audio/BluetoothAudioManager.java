/*
 * Keeps Bluetooth headset audio working: it opens the headset profile proxy, decides whether a
 * connected headset or an A2DP link can carry audio, starts and stops the SCO link, and reacts to
 * system broadcasts. HeadsetProfileListener writes the headset proxy and headsetConnected into
 * this object, startSco and stopSco own scoActive, and stateListener is told each change as an
 * integer code. connectHeadsetProfile has to run, and its listener has to connect, before
 * isHeadsetAvailable can report a device, because a null headset gives false. An adapter
 * disconnect, or repeated SCO drops soon after a connect, go through stopBluetooth, which closes
 * the proxy and re-applies the current audio route.
 */
package app.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.melridex.neutron.android.SystemInfo;

import java.util.List;

public final class BluetoothAudioManager extends BroadcastReceiver
{

    private static final String TAG = "BluetoothManager";

    public Context context;
    /**
     * Audio route manager whose current route is re-applied when Bluetooth stops or the headset
     * profile disconnects.
     */
    public AudioRouteManager connectionState;
    /**
     * Headset profile proxy, set by HeadsetProfileListener on connect; it is null before that and
     * after a profile disconnect, and then isHeadsetAvailable returns false.
     */
    public BluetoothHeadset headset;
    /**
     * Listener passed to getProfileProxy; when it is non-null a proxy was requested and may need
     * closing before a new request.
     */
    public HeadsetProfileListener headsetListener;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Optional; it receives 0 after an adapter disconnect, 1 when the headset proxy connects, 2
     * after SCO stops and 3 after SCO starts.
     */
    public BluetoothStateListener stateListener;
    public AudioManager audioManager;

    /**
     * Wall-clock milliseconds of the last SCO connected broadcast; it stays 0 until one arrives,
     * so a first drop counts as a long gap and resets the counter.
     */
    public long lastScoConnectTime;
    /**
     * Number of SCO drops, each within 2000 ms of a connect; above 3 Bluetooth is shut down, and
     * isHeadsetAvailable sets it back to 0.
     */
    public int scoRetryCount;
    /**
     * True from startSco until stopSco; stopSco does nothing while it is false.
     */
    public boolean scoActive;
    /**
     * Set by the profile listener on connect and cleared by stopBluetooth or a profile disconnect;
     * connectHeadsetProfile does nothing while it is true.
     */
    public boolean headsetConnected;

    /**
     * When true, an active A2DP link counts as an available headset in isHeadsetAvailable, while
     * isAudioRouteAvailable then requires A2DP to be off.
     */
    public boolean useA2dp;		// false
    /**
     * Pause in milliseconds between starting SCO and turning SCO routing on; there is no pause
     * unless it is positive.
     */
    public long scoDelayMs;		// = 0


    /**
     * Runs its checks in order: the app-level Bluetooth setting, the adapter, the A2DP shortcut,
     * off-call SCO support, the headset proxy, the connect permission, then the connected devices;
     * the first check that fails returns false.
     */
    public boolean isHeadsetAvailable()
    {
        if (SnailPhoneManager.getInstance().config.parserHolder.isBluetoothEnabled() == false)
        {
            return false;
        }

        // Every call that passes the setting check resets the drop counter, so onReceive shuts
        // down only after more than three quick drops with no availability check in between.
        scoRetryCount = 0;

        Log.d(TAG, "[isBluetoothHeadsetAvailable] BluetoothAdapter isEnalbed: " + bluetoothAdapter.isEnabled());

        if (bluetoothAdapter.isEnabled() == false)
        {
            return false;
        }

        // With A2DP preferred and active, SCO is switched off so audio stays on A2DP, and the
        // headset counts as available without looking at devices.
        if ((useA2dp) && (audioManager.isBluetoothA2dpOn()))
        {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);

            Log.d(TAG, "[isBluetoothHeadsetAvailable] isBluetoothA2dpOn: " + audioManager.isBluetoothA2dpOn());

            return true;
        }

        // SCO must be usable outside a call; otherwise no headset route is offered.
        if (audioManager.isBluetoothScoAvailableOffCall())
        {
            Log.d(TAG, "[isBluetoothHeadsetAvailable] isBluetoothScoAvailableOffCall: " + audioManager.isBluetoothScoAvailableOffCall());
        }
        else
        {
            return false;
        }

        if (headset != null) {
            boolean isAnyBluetoothHeadsetDevicesConnected = false;

            // 0 is PackageManager.PERMISSION_GRANTED; without BLUETOOTH_CONNECT the device list is
            // not read and the result is false.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") != 0) {
                Log.e(TAG, "*** Bluetooth Device Class = BLUETOOH_CONNECT Is NOT PERMISSION_Granted");
                return false;
            }

            List<BluetoothDevice> connectedBtDevices = headset.getConnectedDevices();
            // The first device in the connected state that is not a wearable makes the result true
            // and ends the loop; every other major class is only logged.
            for (BluetoothDevice btDevice : connectedBtDevices) {
                if (headset.getConnectionState(btDevice) == BluetoothProfile.STATE_CONNECTED) {
                    switch (btDevice.getBluetoothClass().getMajorDeviceClass()) {
                        case BluetoothClass.Device.Major.AUDIO_VIDEO:
                            Log.d(TAG, "*** Bluetooth Device Class = Major.AUDIO_VIDEO");
                            break;
                        case BluetoothClass.Device.Major.COMPUTER:
                            Log.d(TAG, "*** Bluetooth Device Class = Major.COMPUTER");
                            break;
                        case BluetoothClass.Device.Major.HEALTH:
                            Log.d(TAG, "*** Bluetooth Device Class = Major.HEALTH");
                            break;
                        case BluetoothClass.Device.Major.IMAGING:
                            Log.d(TAG, "*** Bluetooth Device Class = Major.IMAGING");
                            break;
                        case BluetoothClass.Device.Major.MISC:
                            Log.d(TAG, "*** Bluetooth Device Class = Major.MISC");
                            break;
                        case BluetoothClass.Device.Major.NETWORKING:
                            Log.d(TAG, "*** Bluetooth Device Class = Major.NETWORKING");
                            break;
                        case BluetoothClass.Device.Major.PERIPHERAL:
                            Log.d(TAG, "*** Bluetooth Device Class = Major.PERIPHERAL");
                            break;
                        case BluetoothClass.Device.Major.PHONE:
                            Log.d(TAG, "*** Bluetooth Device Class = Major.PHONE");
                            break;
                        case BluetoothClass.Device.Major.TOY:
                            Log.d(TAG, "*** Bluetooth Device Class = Major.TOY");
                            break;
                        case BluetoothClass.Device.Major.WEARABLE:

                            switch (btDevice.getBluetoothClass().getDeviceClass()) {
                                case BluetoothClass.Device.WEARABLE_GLASSES:
                                    Log.d(TAG, "*** Bluetooth Device Class = Major.WEARABLE (WEARABLE_GLASSES) : Dev Name = " + btDevice.getName());
                                    break;
                                case BluetoothClass.Device.WEARABLE_HELMET:
                                    Log.d(TAG, "*** Bluetooth Device Class = Major.WEARABLE (WEARABLE_HELMET) : Dev Name = " + btDevice.getName());
                                    break;
                                case BluetoothClass.Device.WEARABLE_JACKET:
                                    Log.d(TAG, "*** Bluetooth Device Class = Major.WEARABLE (WEARABLE_JACKET) : Dev Name = " + btDevice.getName());
                                    break;
                                case BluetoothClass.Device.WEARABLE_PAGER:
                                    Log.d(TAG, "*** Bluetooth Device Class = Major.WEARABLE (WEARABLE_PAGER) : Dev Name = " + btDevice.getName());
                                    break;
                                case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
                                    Log.d(TAG, "*** Bluetooth Device Class = Major.WEARABLE (WEARABLE_UNCATEGORIZED) : Dev Name = " + btDevice.getName());
                                    break;
                                case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
                                    Log.d(TAG, "*** Bluetooth Device Class = Major.WEARABLE (WEARABLE_WRIST_WATCH) : Dev Name = " + btDevice.getName());
                                    break;
                                default:
                                    Log.d(TAG, "*** Bluetooth Device Class = Major.WEARABLE : Dev Name = " + btDevice.getName());
                                    break;
                            }
                            // wearable devices are not taken as a headset
                            continue;
                        case BluetoothClass.Device.Major.UNCATEGORIZED:
                            Log.d(TAG, "*** Bluetooth Device Class = Major.UNCATEGORIZED");
                            break;
                    }

                    // The device type is only logged and does not change the result.
                    switch (btDevice.getType())
                    {
                        case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                            Log.d(TAG, "*** Bluetooth Dev : Classic - BR/EDR devices : " + btDevice.getName() + ", with address: " + btDevice.getAddress() + ", BluetoothClass:" + btDevice.getBluetoothClass().getDeviceClass());
                            break;
                        case BluetoothDevice.DEVICE_TYPE_DUAL:
                            Log.d(TAG, "*** Bluetooth Dev : Dual Mode - BR/EDR/LE: " + btDevice.getName() + ", with address: " + btDevice.getAddress() + ", BluetoothClass:" + btDevice.getBluetoothClass().getDeviceClass());
                            break;
                        case BluetoothDevice.DEVICE_TYPE_LE:
                            Log.d(TAG, "*** Bluetooth Dev :  Low Energy - LE-only " + btDevice.getName() + ", with address: " + btDevice.getAddress());
                            break;
                        default:
                            Log.d(TAG, "*** Paired DEVICE_TYPE_UNKNOWN : " + btDevice.getName() + ", with address: " + btDevice.getAddress());
                            break;
                    }

                    isAnyBluetoothHeadsetDevicesConnected = true; // if found any one connected device, break
                    break;
                }
            }

            if (!isAnyBluetoothHeadsetDevicesConnected) {
                Log.d(TAG, "No headset found, bluetooth audio route unavailable");
            }
            return isAnyBluetoothHeadsetDevicesConnected;
        }

        // There is no proxy yet, for example before HeadsetProfileListener has connected, so
        // nothing can be checked.
        return false;
    }


    /**
     * In A2DP mode a route is offered only when A2DP is off and a headset is available; because of
     * the short-circuit, isHeadsetAvailable and its counter reset run only when A2DP is off.
     */
    public boolean isAudioRouteAvailable()
    {
        if (useA2dp)
        {
            return (!audioManager.isBluetoothA2dpOn() && isHeadsetAvailable());
        }
        else
        {
            return isHeadsetAvailable();
        }
    }

    /**
     * Requests the headset profile proxy asynchronously; the headset field and headsetConnected
     * are set later, in HeadsetProfileListener.onServiceConnected.
     */
    public void connectHeadsetProfile()
    {
        if (headsetConnected)
        {
            Log.e(TAG, "Bluetooth already started");
            return;
        }

        if (bluetoothAdapter.isEnabled() == false) {
            Log.w(TAG, "Bluetooth interface disabled on device");
            return;
        }

        // A leftover listener means an earlier request, so its proxy is closed before a new one is
        // requested.
        if (headsetListener != null)
        {
            Log.w(TAG, "Bluetooth headset profile was already opened, let's close it");
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }

        headsetListener = new HeadsetProfileListener(this);

        // A false return means the request was not started and no callback follows; the new
        // listener stays assigned.
        if (bluetoothAdapter.getProfileProxy(context, headsetListener, BluetoothProfile.HEADSET) == false)
        {
            Log.e(TAG, "Bluetooth getProfileProxy failed !");
        }
    }


    /**
     * Restarts the SCO link: any active link is stopped first, including stopSco's 300 ms pause,
     * then SCO is started and routed, scoActive is set and the listener is told 3.
     */
    public void startSco()
    {
        if (SnailPhoneManager.getInstance().config.parserHolder.isBluetoothEnabled() == false)
        {
            return;
        }

        stopSco();

        Log.i(TAG, "==== START Bluetooth SCO ====");

        audioManager.startBluetoothSco();
        // An interrupt only ends the pause early; SCO routing is still turned on.
        if (scoDelayMs > 0)
        {
            try
            {
                Thread.sleep(scoDelayMs);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        audioManager.setBluetoothScoOn(true);

        scoActive = true;

        if (stateListener != null)
        {
            stateListener.onBluetoothStateChanged(3);
        }
    }

    /**
     * Tears down Bluetooth audio: it clears headsetConnected so connectHeadsetProfile can run
     * again, stops SCO, closes the proxy, then re-applies the current audio route.
     */
    public void stopBluetooth()
    {
        headsetConnected = false;
        stopSco();
        // The proxy is closed and the listener cleared only when both are set; with a listener but
        // no headset the listener stays, so the next connectHeadsetProfile takes its
        // already-opened path.
        if (headsetListener != null)
        {
            if (headset != null)
            {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                headsetListener = null;
            }
        }
        Log.w(TAG, "Bluetooth stopped!");
        AudioRouteManager audioRouteManager = connectionState;
        AudioRoute audioRoute;
        // The route is read under the route manager's lock, but setRoute is called after the lock
        // is released.
        synchronized (audioRouteManager) {
            audioRoute = audioRouteManager.audioRoute;
        }
        audioRouteManager.setRoute(audioRoute, false);
    }

    /**
     * Acts only while scoActive: it turns SCO routing off before stopping the link, waits, then
     * clears the flag and tells the listener 2.
     */
    public void stopSco()
    {
        if (scoActive)
        {
            Log.i(TAG, "==== STOP Bluetooth SCO ====");
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            try
            {
                // A fixed 300 ms pause on the calling thread before SCO counts as stopped; an
                // interrupt only shortens it.
                Thread.sleep(300);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            scoActive = false;
            if (stateListener != null)
            {
                stateListener.onBluetoothStateChanged(2);
            }
        }
    }

    /**
     * Dispatches on the broadcast action: SCO audio state changes feed the drop counter, adapter
     * connection changes stop Bluetooth or reconnect the headset profile, and vendor headset
     * events are only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action != null)
        {
            Log.d(TAG, "BluetoothManager.java : onReceive : action =  " + action);

            // The SCO state action string comes from the compatibility helper, not from a fixed
            // constant.
            if (SystemInfo.Compatibility.getAudioManagerEventForBluetoothConnectionStateChangedEvent().equals(action))
            {
                // 0 and 1 match AudioManager.SCO_AUDIO_STATE_DISCONNECTED and
                // SCO_AUDIO_STATE_CONNECTED; a missing extra reads as 0, and any other state
                // leaves the counter alone.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);

                if (state == 0)
                {
                    Log.d(TAG, "Bluetooth SCO state => disconnected [" + scoRetryCount + "]");
                    // count SCO drops that follow a connect quickly; reset after a stable period
                    long dt = System.currentTimeMillis() - lastScoConnectTime;
                    // Example: a connect at time t followed by a drop at t+1500 raises the count,
                    // a drop at t+3000 leaves it unchanged, and a drop at t+6000 resets it to 0.
                    if (dt <= 2000)
                    {
                        scoRetryCount++;
                    }
                    else
                    {
                        if (dt >= 5000)	// 5000ms = 5s
                        {
                            scoRetryCount = 0;
                        }
                    }
                }
                else
                {
                    if (state == 1)
                    {
                        lastScoConnectTime = System.currentTimeMillis();
                        Log.d(TAG, "Bluetooth SCO state => connected [" + scoRetryCount + "]");
                    }
                }

                // Checked after every SCO state broadcast; the fourth quick drop, count 4, shuts
                // Bluetooth down, and the counter itself is not reset here.
                if (scoRetryCount > 3)
                {
                    stopBluetooth();
                }
            }
            else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action))
            {
                // A missing extra reads as 0, which is BluetoothAdapter.STATE_DISCONNECTED, so it
                // tears down; the connecting and disconnecting states are ignored.
                int btHeadsetState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);

                if (btHeadsetState == BluetoothAdapter.STATE_DISCONNECTED)
                {
                    Log.d(TAG, "BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED => disconnected");

                    stopBluetooth();
                    Log.d(TAG, ">>>> Bluetooth headset disconnected.");

                    // The listener gets 0 after stopBluetooth, so if SCO was active it has already
                    // received 2.
                    if (stateListener != null)
                    {
                        stateListener.onBluetoothStateChanged(0);
                    }
                }
                else if (btHeadsetState == BluetoothAdapter.STATE_CONNECTED)
                {
                    Log.d(TAG, "BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED => connected");
                    // connectHeadsetProfile returns early while the profile is still marked
                    // connected.
                    connectHeadsetProfile();
                }

            }
            else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action))
            {
                // A vendor event only produces a log line; nothing is stored.
                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    String command = extras.getString(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
                    Object[] vendorArgs = (Object []) extras.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
                    // The first argument is the vendor id, either a String or an Integer; any
                    // other type leaves it null and nothing is logged.
                    if (vendorArgs.length > 0)
                    {
                        String vendorId;

                        if (vendorArgs[0] instanceof String)
                        {
                            vendorId = (String) vendorArgs[0];
                        }
                        else
                        {
                            if (vendorArgs[0] instanceof Integer)
                            {
                                vendorId = String.valueOf((Integer) vendorArgs[0]);
                            }
                            else
                            {
                                vendorId = null;
                            }
                        }

                        // Logging needs the id and at least three arguments; the second and third
                        // are shown as text, or as "none" when they are neither String nor
                        // Integer.
                        if (vendorId != null && vendorArgs.length >= 3)
                        {
                            String args = "none";
                            if (vendorArgs[1] instanceof String)
                            {
                                args = (String) vendorArgs[1];
                            }
                            else
                            {
                                if (vendorArgs[1] instanceof Integer)
                                {
                                    args = String.valueOf((Integer) vendorArgs[1]);
                                }
                            }
                            String battery = "none";
                            if (vendorArgs[2] instanceof String)
                            {
                                battery = (String) vendorArgs[2];
                            }
                            else
                            {
                                if (vendorArgs[2] instanceof Integer)
                                {
                                    battery = String.valueOf((Integer) vendorArgs[2]);
                                }
                            }
                            Log.d(TAG, "Bluetooth event: " + command + " : " + vendorId + ", id = " + args + " (" + battery + ")");
                        }
                    }
                }
            }
        }
    }
}
