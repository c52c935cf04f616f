/*
 * Receives the headset profile proxy that BluetoothAudioManager asks for in connectHeadsetProfile,
 * and writes it into that manager's shared fields. On connect it stores the proxy, marks the
 * headset connected, logs availability and tells the state listener 1. On disconnect it clears
 * both fields and re-applies the current audio route, as stopBluetooth does.
 */
package app.audio;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

public final class HeadsetProfileListener implements BluetoothProfile.ServiceListener {

    private static final String TAG = "BluetoothManager";

    public final BluetoothAudioManager bluetooth;

    public HeadsetProfileListener(BluetoothAudioManager bluetooth) {
        this.bluetooth = bluetooth;
    }

    @Override
    public void onServiceConnected(int bt_headset_profile, BluetoothProfile proxy) {
        final int BT_HEADSET_PROFILE = 1;
        // 1 is the value of BluetoothProfile.HEADSET, so only the headset profile updates the
        // manager's fields.
        if (bt_headset_profile == BT_HEADSET_PROFILE) {
            bluetooth.headset = (BluetoothHeadset) proxy;
            bluetooth.headsetConnected = true;
        }
        // Building this message calls isHeadsetAvailable, which also resets the manager's SCO drop
        // counter.
        Log.d(TAG, "Bluetooth headset connected. " + bluetooth.headset.toString() + " / " + bt_headset_profile
                   + " (isBluetoothHeadsetAvailable: " + bluetooth.isHeadsetAvailable() + ")");

        BluetoothStateListener bluetoothStateListener = bluetooth.stateListener;
        if (bluetoothStateListener != null) {
            bluetoothStateListener.onBluetoothStateChanged(1);
        }
    }

    @Override
    public void onServiceDisconnected(int bt_headset_profile) {
        final int BT_HEADSET_PROFILE = 1;
        if (bt_headset_profile == BT_HEADSET_PROFILE) {
            bluetooth.headset = null;
            bluetooth.headsetConnected = false;
            AudioRouteManager audioRouteManager = bluetooth.connectionState;
            AudioRoute audioRoute;
            // The current route is read under the route manager's lock and re-applied after the
            // lock is released.
            synchronized (audioRouteManager) {
                audioRoute = audioRouteManager.audioRoute;
            }
            audioRouteManager.setRoute(audioRoute, false);
        }
    }
}
