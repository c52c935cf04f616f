/*
 * Callback that asks the listener for an interface IP address to use for one media stream type.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine.SID;
import com.melridex.snailphone.SnailPhoneEngine.StreamType;

public interface CallItfIpAddrListener extends EngineListener {
    void onCallItfIPAddrForMediaNeeded(SID sid, StreamType streamtype);
}
