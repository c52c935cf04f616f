package com.melridex.neutron.android;

import android.media.AudioManager;
import android.os.Build;
import android.view.Display;

import java.util.Arrays;
import java.util.List;

/**
 * Facts about the running system and device that the audio and video code branches on.
 */
public final class SystemInfo {

    public static final class Version {
        public static boolean sdkAboveOrEqual(int sdk) {
            return Build.VERSION.SDK_INT >= sdk;
        }

        public static boolean sdkStrictlyBelow(int sdk) {
            return Build.VERSION.SDK_INT < sdk;
        }
    }

    public static final class Device {
        /** The models of the "GALAXY S" family in app.audio.DeviceProfileRegistry. */
        private static final List<String> GALAXY_S_MODELS =
                Arrays.asList("SHW-M110S", "GT-I9000", "SGH-I896", "SPH-D700", "SC-02B");

        public static String getModel() {
            return Build.MODEL;
        }

        /** OpenSL ES came with API 9. */
        public static boolean hasOpenSLES() {
            return Version.sdkAboveOrEqual(9);
        }

        public static boolean isGalaxyS() {
            return GALAXY_S_MODELS.contains(Build.MODEL);
        }

        /** The Galaxy S plays call audio to the loudspeaker only in MODE_NORMAL. */
        public static boolean needSpeakerHackForGalaxyS() {
            return isGalaxyS();
        }

        /** Before API 5 the speaker is switched with AudioManager.setRouting. */
        public static boolean needRoutingAPI() {
            return Version.sdkStrictlyBelow(5);
        }
    }

    public static final class Compatibility {
        /** The broadcast that carries AudioManager.EXTRA_SCO_AUDIO_STATE. */
        public static String getAudioManagerEventForBluetoothConnectionStateChangedEvent() {
            return AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED;
        }

        public static int getRotationDegree(Display display) {
            return display.getRotation() * 90;
        }
    }
}
