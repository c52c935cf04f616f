/*
 * Callbacks for an incoming call invitation, whose handler returns a RetVal to the engine, and for
 * a declined invitation with its reason type.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine.ReasonType;
import com.melridex.snailphone.SnailPhoneEngine.RetVal;
import com.melridex.snailphone.SnailPhoneEngine.SID;

public interface CallInvitedListener extends EngineListener {
    RetVal onCallInvited(
            SID sid, long invitaionid, long callid, String callername, String dirNumber,
            int contentType);

    void onCallInvitedDeclined(SID sid, ReasonType reasontype);
}
