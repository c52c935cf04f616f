/*
 * Callback that receives the integer Bluetooth state codes sent by BluetoothAudioManager and
 * HeadsetProfileListener.
 */
package app.audio;

public interface BluetoothStateListener {
    public void onBluetoothStateChanged(int state);
}
