/*
 * Receives every callback of the phone engine's Listener interface and forwards it to application
 * listeners chosen by interface type. Listeners sit in one list guarded by this object's lock:
 * addListener skips duplicates, removeListener drops one entry, and getListenerList hands back a
 * filtered copy. Each callback asks the manager's engineListener for the listeners of one
 * interface and converts raw engine ints into SID, ErrorType, ReasonType, StreamType or
 * CallUpdateType values. It then calls every match, calls matches until one returns a failing
 * RetVal, or calls only the last or only the first match. A few callbacks do more: reloading the
 * app spec, chaining urgent logout into plain logout, and notifying the hosting service.
 */
package app.audio;

import android.util.Log;

import com.melridex.snailphone.SnailPhoneEngine;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One instance serves as the engine's Listener. Every method is final. The only state is the
 * listener list and the manager reference, and only the add, remove and lookup methods take the
 * object lock; the callbacks themselves are unsynchronized.
 */
public final class EngineListenerDispatcher implements SnailPhoneEngine.Listener {

    /**
     * Stores the manager, which every callback uses for listener lookups and a few use for config
     * or context access. Starts with an empty list.
     */
    public EngineListenerDispatcher(SnailPhoneManager context) {
        this.context = context;
        // Raw ArrayList, so elements come back as Object. That is why every dispatch site casts to
        // the specific listener interface before calling it.
        listeners = new ArrayList();
    }

    /**
     * Synchronized with removeListener and getListenerList, so concurrent registrations cannot
     * corrupt the list or interleave with a lookup's copy.
     */
    public final synchronized void addListener(EngineListener enginelistener) {
        // contains compares with equals, so a listener equal to one already present is ignored and
        // never receives an event twice from a broadcast. Adding the same object repeatedly leaves
        // its original position unchanged.
        if (listeners.contains(enginelistener)) {
            return;
        } else {
            // New listeners go to the end. getListenerList preserves this order, so in lists it
            // builds the newest matching registration is the element that the size - 1 lookups
            // below pick.
            listeners.add(enginelistener);
            return;
        }
    }

    /**
     * Broadcasts to every ObjectAccountAuthListener. j and k are raw engine codes turned into
     * ErrorType and ReasonType through fromInt. l, i and both strings pass through in the same
     * order; the engine argument itself is never forwarded.
     */
    @Override
    public final void authObjectAccountUrgentlyFailure(SnailPhoneEngine engine, long l, int i, int j, int k, String s, String s1) {
        // The listener list is fetched on every event rather than cached, so registrations made
        // between events take effect on the next one.
        Iterator iterator = context.engineListener.getListenerList(ObjectAccountAuthListener.class).iterator();
        while (iterator.hasNext()) {
            ((ObjectAccountAuthListener) iterator.next()).onAuthObjectAccountUrgentlyFailure(l, i, SnailPhoneEngine.ErrorType.fromInt(j), SnailPhoneEngine.ReasonType.fromInt(k), s, s1);
        }
    }

    /**
     * Broadcast carrying only the long value. With no ObjectAccountAuthListener registered, the
     * loop body never runs and the event is dropped without any trace.
     */
    @Override
    public final void authObjectAccountUrgentlySuccess(SnailPhoneEngine engine, long l) {
        Iterator iterator = context.engineListener.getListenerList(ObjectAccountAuthListener.class).iterator();
        while (iterator.hasNext()) {
            ((ObjectAccountAuthListener) iterator.next()).onAuthObjectAccountUrgentlySuccess(l);
        }
    }

    /**
     * The int call id is wrapped in a SID inside the loop, so each CallListener receives its own
     * SID object built from the same id.
     */
    @Override
    public final void callCancelled(SnailPhoneEngine engine, int i) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallCancelled(new SnailPhoneEngine.SID(i));
        }
    }

    /**
     * Unlike the void call callbacks, this one returns a RetVal to the engine. Listeners are asked
     * in list order and the chain stops at the first failing answer.
     */
    @Override
    public final SnailPhoneEngine.RetVal callConnected(SnailPhoneEngine engine, int i, long l, long l1) {
        // OK is the answer given when no CallListener is registered, because the loop breaks on
        // its very first pass with result still holding this value.
        SnailPhoneEngine.RetVal retval = SnailPhoneEngine.RetVal.OK;
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        SnailPhoneEngine.RetVal result;
        // The loop runs body first: copy the running value, stop if no listener remains, otherwise
        // ask the next listener and test its answer.
        do {
            // result is refreshed from retval before the hasNext test, so a break returns the last
            // listener's answer, or OK if none ran.
            result = retval;
            if (!iterator.hasNext()) {
                break;
            }
            // Each listener's RetVal replaces the running result. Example with three listeners
            // answering OK, then a failing value: the second answer isFail, the loop exits, the
            // third listener is never called, and that failing value goes back.
            result = ((CallListener) iterator.next()).onCallConnected(new SnailPhoneEngine.SID(i), l, l1);
            // Keeping retval in step matters only for the next pass, where it is copied back into
            // result before the hasNext check.
            retval = result;
        } while (!result.isFail());
        // The engine sees either the first failing answer or, when none failed, the final
        // listener's non-failing answer.
        return result;
    }

    /**
     * Broadcast to all CallListeners. The call id becomes a SID, j and k become ErrorType and
     * ReasonType, and the message string s is passed through untouched.
     */
    @Override
    public final void callFailure(SnailPhoneEngine engine, int i, int j, int k, String s) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallFailure(new SnailPhoneEngine.SID(i), SnailPhoneEngine.ErrorType.fromInt(j), SnailPhoneEngine.ReasonType.fromInt(k), s);
        }
    }

    /**
     * Only the last CallInvitedListener in the list decides an incoming invitation; earlier ones
     * are never told. Its RetVal goes straight back to the engine without any chaining.
     */
    @Override
    public final SnailPhoneEngine.RetVal callInvited(SnailPhoneEngine engine, int i, long l, long l1, String s, String s1, int j) {
        // The whole list is kept, not just an iterator, because the code needs its size to reach
        // the final element.
        ArrayList list = context.engineListener.getListenerList(CallInvitedListener.class);
        // size() > 0 guards get(size - 1). With an empty list the index would be -1 and get would
        // throw IndexOutOfBoundsException.
        if (list.size() > 0) {
            return ((CallInvitedListener) list.get(list.size() - 1)).onCallInvited(new SnailPhoneEngine.SID(i), l, l1, s, s1, j);
        } else {
            // With no listener the invitation is answered Fail. This differs from the chained call
            // callbacks, which answer OK when nothing is registered.
            return SnailPhoneEngine.RetVal.Fail;
        }
    }

    /**
     * Goes to the same last CallInvitedListener that handled the invitation path. j becomes a
     * ReasonType. If the list is empty, the decline is silently dropped.
     */
    @Override
    public final void callInvitedDeclined(SnailPhoneEngine engine, int i, int j) {
        ArrayList list = context.engineListener.getListenerList(CallInvitedListener.class);
        if (list.size() > 0) {
            ((CallInvitedListener) list.get(list.size() - 1)).onCallInvitedDeclined(new SnailPhoneEngine.SID(i), SnailPhoneEngine.ReasonType.fromInt(j));
        }
    }

    /**
     * Same stop-at-first-failure chain as callConnected. The long l, string s and int j pass
     * through unchanged to each CallListener's onCallInviting.
     */
    @Override
    public final SnailPhoneEngine.RetVal callInviting(SnailPhoneEngine engine, int i, long l, String s, int j) {
        // Starting value for the empty-list case: with no CallListener the engine receives OK for
        // the inviting stage.
        SnailPhoneEngine.RetVal retval = SnailPhoneEngine.RetVal.OK;
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        SnailPhoneEngine.RetVal result;
        do {
            result = retval;
            if (!iterator.hasNext()) {
                break;
            }
            // A failing answer here ends the chain; later listeners do not see this inviting event
            // at all.
            result = ((CallListener) iterator.next()).onCallInviting(new SnailPhoneEngine.SID(i), l, s, j);
            retval = result;
        } while (!result.isFail());
        return result;
    }

    /**
     * Single-target callback: only the last CallItfIpAddrListener is asked for the media address.
     * j is converted to a StreamType, so its meaning depends on StreamType.fromInt.
     */
    @Override
    public final void callItfIPAddrForMediaNeeded(SnailPhoneEngine engine, int i, int j) {
        ArrayList list = context.engineListener.getListenerList(CallItfIpAddrListener.class);
        if (list.size() > 0) {
            ((CallItfIpAddrListener) list.get(list.size() - 1)).onCallItfIPAddrForMediaNeeded(new SnailPhoneEngine.SID(i), SnailPhoneEngine.StreamType.fromInt(j));
        }
    }

    /**
     * Broadcast of a media proxy ping acknowledgement. j becomes a StreamType, while k is handed
     * over as a plain int without conversion.
     */
    @Override
    public final void callMediaProxyPingAck(SnailPhoneEngine engine, int i, int j, int k) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallMediaProxyPingAck(new SnailPhoneEngine.SID(i), SnailPhoneEngine.StreamType.fromInt(j), k);
        }
    }

    /**
     * Broadcast with only the call id, wrapped in a fresh SID per listener.
     */
    @Override
    public final void callMsgRequestAnswered(SnailPhoneEngine engine, int i) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallMsgRequestAnswered(new SnailPhoneEngine.SID(i));
        }
    }

    /**
     * Broadcast of a failed in-call message request. Same conversion pattern as callFailure: SID,
     * ErrorType, ReasonType, then the raw string.
     */
    @Override
    public final void callMsgRequestFailure(SnailPhoneEngine engine, int i, int j, int k, String s) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallMsgRequestFailure(new SnailPhoneEngine.SID(i), SnailPhoneEngine.ErrorType.fromInt(j), SnailPhoneEngine.ReasonType.fromInt(k), s);
        }
    }

    /**
     * Chained like callConnected. The boolean flag is forwarded unchanged with l, s and j, and the
     * first failing CallListener answer ends the chain and is returned.
     */
    @Override
    public final SnailPhoneEngine.RetVal callProceeding(SnailPhoneEngine engine, int i, long l, String s, int j, boolean flag) {
        // With no CallListener the engine gets OK for the proceeding stage.
        SnailPhoneEngine.RetVal retval = SnailPhoneEngine.RetVal.OK;
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        SnailPhoneEngine.RetVal result;
        do {
            result = retval;
            if (!iterator.hasNext()) {
                break;
            }
            // Each listener sees the same arguments, but a fresh SID object, because the SID is
            // built inside the loop.
            result = ((CallListener) iterator.next()).onCallProceeding(new SnailPhoneEngine.SID(i), l, s, j, flag);
            retval = result;
        } while (!result.isFail());
        return result;
    }

    /**
     * Broadcast of an accepted refer, carrying only the call id as a SID.
     */
    @Override
    public final void callReferAccepted(SnailPhoneEngine engine, int i) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallReferAccepted(new SnailPhoneEngine.SID(i));
        }
    }

    /**
     * Broadcast of a refer failure with the usual SID, ErrorType, ReasonType and message
     * conversions.
     */
    @Override
    public final void callReferFailure(SnailPhoneEngine engine, int i, int j, int k, String s) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallReferFailure(new SnailPhoneEngine.SID(i), SnailPhoneEngine.ErrorType.fromInt(j), SnailPhoneEngine.ReasonType.fromInt(k), s);
        }
    }

    /**
     * Broadcast of a refer notification. j is passed as a raw int, not converted to any enum.
     */
    @Override
    public final void callReferNotified(SnailPhoneEngine engine, int i, int j) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallReferNotified(new SnailPhoneEngine.SID(i), j);
        }
    }

    /**
     * Broadcast of an incoming refer request. The three strings and int j pass through in their
     * original order after the SID.
     */
    @Override
    public final void callReferRequested(SnailPhoneEngine engine, int i, String s, String s1, int j, String s2) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallReferRequested(new SnailPhoneEngine.SID(i), s, s1, j, s2);
        }
    }

    /**
     * Broadcast of call release, carrying only the call id.
     */
    @Override
    public final void callReleased(SnailPhoneEngine engine, int i) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallReleased(new SnailPhoneEngine.SID(i));
        }
    }

    /**
     * Chained: ringing is reported to CallListeners in order until one answers with a failing
     * RetVal, which is returned. The boolean flag and long l are forwarded untouched.
     */
    @Override
    public final SnailPhoneEngine.RetVal callRinging(SnailPhoneEngine engine, int i, long l, boolean flag) {
        // Empty-list answer is OK, so ringing proceeds from the engine's view when nobody listens.
        SnailPhoneEngine.RetVal retval = SnailPhoneEngine.RetVal.OK;
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        SnailPhoneEngine.RetVal result;
        do {
            result = retval;
            if (!iterator.hasNext()) {
                break;
            }
            result = ((CallListener) iterator.next()).onCallRinging(new SnailPhoneEngine.SID(i), l, flag);
            retval = result;
        } while (!result.isFail());
        return result;
    }

    /**
     * Chained with only the call id. The first listener to fail stream preparation stops the
     * remaining listeners from being asked.
     */
    @Override
    public final SnailPhoneEngine.RetVal callStreamPrepared(SnailPhoneEngine engine, int i) {
        // As with the other chains, OK is returned when no CallListener exists.
        SnailPhoneEngine.RetVal retval = SnailPhoneEngine.RetVal.OK;
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        SnailPhoneEngine.RetVal result;
        do {
            result = retval;
            if (!iterator.hasNext()) {
                break;
            }
            // The returned value of the last listener asked is what the engine gets back from this
            // method.
            result = ((CallListener) iterator.next()).onCallStreamPrepared(new SnailPhoneEngine.SID(i));
            retval = result;
        } while (!result.isFail());
        return result;
    }

    /**
     * Broadcast. j becomes a CallUpdateType via fromInt, and flag is forwarded as given.
     */
    @Override
    public final void callStreamUpdated(SnailPhoneEngine engine, int i, int j, boolean flag) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallStreamUpdated(new SnailPhoneEngine.SID(i), SnailPhoneEngine.CallUpdateType.fromInt(j), flag);
        }
    }

    /**
     * Broadcast of termination with the call id only.
     */
    @Override
    public final void callTerminated(SnailPhoneEngine engine, int i) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallTerminated(new SnailPhoneEngine.SID(i));
        }
    }

    /**
     * Broadcast of the terminating stage, distinct from callTerminated above; both carry only the
     * call id.
     */
    @Override
    public final void callTerminating(SnailPhoneEngine engine, int i) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallTerminating(new SnailPhoneEngine.SID(i));
        }
    }

    /**
     * Broadcast of text received within a call. Strings s, s1, s2 and int j keep their order after
     * the SID.
     */
    @Override
    public final void callTextReceived(SnailPhoneEngine engine, int i, String s, String s1, int j, String s2) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallTextReceived(new SnailPhoneEngine.SID(i), s, s1, j, s2);
        }
    }

    /**
     * Broadcast of a finished call update. Same SID, CallUpdateType and flag shape as
     * callStreamUpdated and callUpdateReady.
     */
    @Override
    public final void callUpdateDone(SnailPhoneEngine engine, int i, int j, boolean flag) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallUpdateDone(new SnailPhoneEngine.SID(i), SnailPhoneEngine.CallUpdateType.fromInt(j), flag);
        }
    }

    /**
     * Broadcast of a failed call update. j becomes a CallUpdateType, k and l become ErrorType and
     * ReasonType; note that l here is an int code, not the usual long id.
     */
    @Override
    public final void callUpdateFailure(SnailPhoneEngine engine, int i, int j, boolean flag, int k, int l, String s) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallUpdateFailure(new SnailPhoneEngine.SID(i), SnailPhoneEngine.CallUpdateType.fromInt(j), flag, SnailPhoneEngine.ErrorType.fromInt(k), SnailPhoneEngine.ReasonType.fromInt(l), s);
        }
    }

    /**
     * Broadcast of a call update being ready, with the same argument shape as callUpdateDone.
     */
    @Override
    public final void callUpdateReady(SnailPhoneEngine engine, int i, int j, boolean flag) {
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        while (iterator.hasNext()) {
            ((CallListener) iterator.next()).onCallUpdateReady(new SnailPhoneEngine.SID(i), SnailPhoneEngine.CallUpdateType.fromInt(j), flag);
        }
    }

    /**
     * Chained. j is converted to a CallUpdateType on every pass, since fromInt is called inside
     * the loop, and the first failing answer is returned.
     */
    @Override
    public final SnailPhoneEngine.RetVal callUpdated(SnailPhoneEngine engine, int i, long l, int j) {
        // OK is returned if no CallListener is registered.
        SnailPhoneEngine.RetVal retval = SnailPhoneEngine.RetVal.OK;
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        SnailPhoneEngine.RetVal result;
        do {
            result = retval;
            if (!iterator.hasNext()) {
                break;
            }
            result = ((CallListener) iterator.next()).onCallUpdated(new SnailPhoneEngine.SID(i), l, SnailPhoneEngine.CallUpdateType.fromInt(j));
            retval = result;
        } while (!result.isFail());
        return result;
    }

    /**
     * Chained with the call id and long l; the earliest failing CallListener answer is what the
     * engine receives.
     */
    @Override
    public final SnailPhoneEngine.RetVal callUpdating(SnailPhoneEngine engine, int i, long l) {
        // Same empty-list default of OK as the other chained call callbacks.
        SnailPhoneEngine.RetVal retval = SnailPhoneEngine.RetVal.OK;
        Iterator iterator = context.engineListener.getListenerList(CallListener.class).iterator();
        SnailPhoneEngine.RetVal result;
        do {
            result = retval;
            if (!iterator.hasNext()) {
                break;
            }
            result = ((CallListener) iterator.next()).onCallUpdating(new SnailPhoneEngine.SID(i), l);
            retval = result;
        } while (!result.isFail());
        return result;
    }

    /**
     * Broadcast to every MissedCallsCallback. l passes through; i and j become ErrorType and
     * ReasonType.
     */
    @Override
    public final void confirmMissedCallsFailure(SnailPhoneEngine engine, long l, int i, int j, String s) {
        Iterator iterator = context.engineListener.getListenerList(MissedCallsCallback.class).iterator();
        while (iterator.hasNext()) {
            ((MissedCallsCallback) iterator.next()).onConfirmMissedCallsFailure(l, SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Broadcast of successful confirmation, carrying only l.
     */
    @Override
    public final void confirmMissedCallsSuccess(SnailPhoneEngine engine, long l) {
        Iterator iterator = context.engineListener.getListenerList(MissedCallsCallback.class).iterator();
        while (iterator.hasNext()) {
            ((MissedCallsCallback) iterator.next()).onConfirmMissedCallsSuccess(l);
        }
    }

    /**
     * Single-target: only the last CreateJContactInfoCallback hears the failure. With no such
     * callback registered, the result is dropped.
     */
    @Override
    public final void createJContactInfoFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(CreateJContactInfoCallback.class);
        if (list.size() > 0) {
            ((CreateJContactInfoCallback) list.get(list.size() - 1)).onCreateJContactInfoFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success goes to the same last-registered CreateJContactInfoCallback, so one listener
     * receives both outcomes.
     */
    @Override
    public final void createJContactInfoSuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(CreateJContactInfoCallback.class);
        if (list.size() > 0) {
            ((CreateJContactInfoCallback) list.get(list.size() - 1)).onCreateJContactInfoSuccess();
        }
    }

    /**
     * Last CreateObjectAccountCallback only; the int codes become ErrorType and ReasonType first.
     */
    @Override
    public final void createObjectAccountFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(CreateObjectAccountCallback.class);
        if (list.size() > 0) {
            ((CreateObjectAccountCallback) list.get(list.size() - 1)).onCreateObjectAccountFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success counterpart, also delivered to the last CreateObjectAccountCallback only.
     */
    @Override
    public final void createObjectAccountSuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(CreateObjectAccountCallback.class);
        if (list.size() > 0) {
            ((CreateObjectAccountCallback) list.get(list.size() - 1)).onCreateObjectAccountSuccess();
        }
    }

    /**
     * Last CreateUserAccountCallback only, with the usual error conversion.
     */
    @Override
    public final void createUserAccountFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(CreateUserAccountCallback.class);
        if (list.size() > 0) {
            ((CreateUserAccountCallback) list.get(list.size() - 1)).onCreateUserAccountFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success counterpart for user account creation, last listener only.
     */
    @Override
    public final void createUserAccountSuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(CreateUserAccountCallback.class);
        if (list.size() > 0) {
            ((CreateUserAccountCallback) list.get(list.size() - 1)).onCreateUserAccountSuccess();
        }
    }

    /**
     * Last DeleteJContactInfoCallback only. Nothing happens if the list is empty.
     */
    @Override
    public final void deleteJContactInfoFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(DeleteJContactInfoCallback.class);
        if (list.size() > 0) {
            ((DeleteJContactInfoCallback) list.get(list.size() - 1)).onDeleteJContactInfoFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success counterpart for contact deletion, last listener only.
     */
    @Override
    public final void deleteJContactInfoSuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(DeleteJContactInfoCallback.class);
        if (list.size() > 0) {
            ((DeleteJContactInfoCallback) list.get(list.size() - 1)).onDeleteJContactInfoSuccess();
        }
    }

    /**
     * Last DeleteObjectAccountCallback only.
     */
    @Override
    public final void deleteObjectAccountFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(DeleteObjectAccountCallback.class);
        if (list.size() > 0) {
            ((DeleteObjectAccountCallback) list.get(list.size() - 1)).onDeleteObjectAccountFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success counterpart for object account deletion, last listener only.
     */
    @Override
    public final void deleteObjectAccountSuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(DeleteObjectAccountCallback.class);
        if (list.size() > 0) {
            ((DeleteObjectAccountCallback) list.get(list.size() - 1)).onDeleteObjectAccountSuccess();
        }
    }

    /**
     * Last DeleteUserAccountCallback only, with ErrorType and ReasonType conversion.
     */
    @Override
    public final void deleteUserAccountFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(DeleteUserAccountCallback.class);
        if (list.size() > 0) {
            ((DeleteUserAccountCallback) list.get(list.size() - 1)).onDeleteUserAccountFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success counterpart for user account deletion, last listener only.
     */
    @Override
    public final void deleteUserAccountSuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(DeleteUserAccountCallback.class);
        if (list.size() > 0) {
            ((DeleteUserAccountCallback) list.get(list.size() - 1)).onDeleteUserAccountSuccess();
        }
    }

    /**
     * Broadcast to every DownloadStreamCallback. Each receives the same array reference, so a
     * change made by one listener is visible to the listeners after it.
     */
    @Override
    public final void downloadStreamChunkPrepared(SnailPhoneEngine engine, long l, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(DownloadStreamCallback.class).iterator();
        while (iterator.hasNext()) {
            ((DownloadStreamCallback) iterator.next()).onDownloadStreamChunkPrepared(l, data);
        }
    }

    /**
     * Broadcast of a download failure with the long id l and the converted error codes.
     */
    @Override
    public final void downloadStreamFailure(SnailPhoneEngine engine, long l, int i, int j, String s) {
        Iterator iterator = context.engineListener.getListenerList(DownloadStreamCallback.class).iterator();
        while (iterator.hasNext()) {
            ((DownloadStreamCallback) iterator.next()).onDownloadStreamFailure(l, SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Broadcast with two longs passed unchanged.
     */
    @Override
    public final void downloadStreamReady(SnailPhoneEngine engine, long l, long l1) {
        Iterator iterator = context.engineListener.getListenerList(DownloadStreamCallback.class).iterator();
        while (iterator.hasNext()) {
            ((DownloadStreamCallback) iterator.next()).onDownloadStreamReady(l, l1);
        }
    }

    /**
     * Broadcast of completion, carrying only l.
     */
    @Override
    public final void downloadStreamSuccess(SnailPhoneEngine engine, long l) {
        Iterator iterator = context.engineListener.getListenerList(DownloadStreamCallback.class).iterator();
        while (iterator.hasNext()) {
            ((DownloadStreamCallback) iterator.next()).onDownloadStreamSuccess(l);
        }
    }

    /**
     * The org's spec is put in force first, then broadcast to every GetAllStreamDataCallback. The
     * data array instance is shared across listeners, as in all getAllStreamData callbacks.
     */
    @Override
    public final void getAllStreamDataAppSpec(SnailPhoneEngine engine, long l, int i, String s, byte data[]) {
        // reloadSpec runs before any listener call. If it throws, the exception leaves this method
        // and no GetAllStreamDataCallback is told about the spec.
        context.config.parserHolder.reloadSpec(data);
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataAppSpec(l, i, s, data);
        }
    }

    /**
     * Broadcast of one data section. Like the other section callbacks below, it passes l, i and
     * the array unchanged to every GetAllStreamDataCallback.
     */
    @Override
    public final void getAllStreamDataCNumbers(SnailPhoneEngine engine, long l, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataCNumbers(l, i, data);
        }
    }

    /**
     * Same broadcast pattern, for the division table section.
     */
    @Override
    public final void getAllStreamDataDivTable(SnailPhoneEngine engine, long l, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataDivTable(l, i, data);
        }
    }

    /**
     * Same broadcast pattern, for the external SIP server info section.
     */
    @Override
    public final void getAllStreamDataExtSIPServerInfo(SnailPhoneEngine engine, long l, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataExtSIPServerInfo(l, i, data);
        }
    }

    /**
     * Broadcast of a failure for the whole stream-data request; the codes are converted to
     * ErrorType and ReasonType.
     */
    @Override
    public final void getAllStreamDataFailure(SnailPhoneEngine engine, long l, int i, int j, String s) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataFailure(l, SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Same broadcast pattern, for the group table section.
     */
    @Override
    public final void getAllStreamDataJGroupTable(SnailPhoneEngine engine, long l, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataJGroupTable(l, i, data);
        }
    }

    /**
     * Same broadcast pattern, for the notice board section.
     */
    @Override
    public final void getAllStreamDataNotiBoardInfo(SnailPhoneEngine engine, long l, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataNotiBoardInfo(l, i, data);
        }
    }

    /**
     * Same broadcast pattern, for the objects section.
     */
    @Override
    public final void getAllStreamDataObjects(SnailPhoneEngine engine, long l, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataObjects(l, i, data);
        }
    }

    /**
     * Same broadcast pattern, for the org section. Unlike getAllStreamDataAppSpec, nothing is
     * reloaded before listeners are called.
     */
    @Override
    public final void getAllStreamDataOrg(SnailPhoneEngine engine, long l, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataOrg(l, i, data);
        }
    }

    /**
     * Same broadcast pattern, for the org table section.
     */
    @Override
    public final void getAllStreamDataOrgTable(SnailPhoneEngine engine, long l, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataOrgTable(l, i, data);
        }
    }

    /**
     * Same broadcast pattern, for the number list section.
     */
    @Override
    public final void getAllStreamDataPNumberList(SnailPhoneEngine engine, long l, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataPNumberList(l, i, data);
        }
    }

    /**
     * Same broadcast pattern, for the rank table section.
     */
    @Override
    public final void getAllStreamDataRankTable(SnailPhoneEngine engine, long l, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataRankTable(l, i, data);
        }
    }

    /**
     * Same broadcast pattern, for the root CNL section.
     */
    @Override
    public final void getAllStreamDataRootCNL(SnailPhoneEngine engine, long l, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataRootCNL(l, i, data);
        }
    }

    /**
     * Same broadcast pattern, for the root JCNL section.
     */
    @Override
    public final void getAllStreamDataRootJCNL(SnailPhoneEngine engine, long l, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataRootJCNL(l, i, data);
        }
    }

    /**
     * Same broadcast pattern, for the server info section.
     */
    @Override
    public final void getAllStreamDataServerInfo(SnailPhoneEngine engine, long l, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataServerInfo(l, i, data);
        }
    }

    /**
     * Broadcast of completion with l and a boolean flag; no data array accompanies it.
     */
    @Override
    public final void getAllStreamDataSuccess(SnailPhoneEngine engine, long l, boolean flag) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataSuccess(l, flag);
        }
    }

    /**
     * Broadcast with two image arrays. Both are forwarded as received, with no null check, so
     * listeners must handle whatever the engine supplied.
     */
    @Override
    public final void getAllStreamDataUserImage(SnailPhoneEngine engine, long l, int i, boolean flag, byte smallImage[], byte largeImage[]) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataUserImage(l, i, flag, smallImage, largeImage);
        }
    }

    /**
     * Same broadcast pattern, for the user profile section.
     */
    @Override
    public final void getAllStreamDataUserProfile(SnailPhoneEngine engine, long l, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(GetAllStreamDataCallback.class).iterator();
        while (iterator.hasNext()) {
            ((GetAllStreamDataCallback) iterator.next()).onGetAllStreamDataUserProfile(l, i, data);
        }
    }

    /**
     * Broadcast to every ServerControlListener, with the usual error conversion.
     */
    @Override
    public final void getAvailFileServerURIFailure(SnailPhoneEngine engine, long l, int i, int j, String s) {
        Iterator iterator = context.engineListener.getListenerList(ServerControlListener.class).iterator();
        while (iterator.hasNext()) {
            ((ServerControlListener) iterator.next()).onGetAvailFileServerURIFailure(l, SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Broadcast of the file server URI string s with its id l.
     */
    @Override
    public final void getAvailFileServerURISuccess(SnailPhoneEngine engine, long l, String s) {
        Iterator iterator = context.engineListener.getListenerList(ServerControlListener.class).iterator();
        while (iterator.hasNext()) {
            ((ServerControlListener) iterator.next()).onGetAvailFileServerURISuccess(l, s);
        }
    }

    /**
     * Broadcast to every ContactInfoListener. i, l, j and the array are passed in the same order
     * they arrived.
     */
    @Override
    public final void getJContactInfoCNumbersSuccess(SnailPhoneEngine engine, int i, long l, int j, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(ContactInfoListener.class).iterator();
        while (iterator.hasNext()) {
            ((ContactInfoListener) iterator.next()).onGetJContactInfoCNumbersSuccess(i, l, j, data);
        }
    }

    /**
     * Broadcast of a contact lookup failure. i and l pass through; j and k become ErrorType and
     * ReasonType.
     */
    @Override
    public final void getJContactInfoFailure(SnailPhoneEngine engine, int i, long l, int j, int k, String s) {
        Iterator iterator = context.engineListener.getListenerList(ContactInfoListener.class).iterator();
        while (iterator.hasNext()) {
            ((ContactInfoListener) iterator.next()).onGetJContactInfoFailure(i, l, SnailPhoneEngine.ErrorType.fromInt(j), SnailPhoneEngine.ReasonType.fromInt(k), s);
        }
    }

    /**
     * Broadcast with two image arrays, forwarded unchecked like getAllStreamDataUserImage.
     */
    @Override
    public final void getJContactInfoPhotoSuccess(SnailPhoneEngine engine, int i, long l, int j, byte smallImage[], byte largeImage[]) {
        Iterator iterator = context.engineListener.getListenerList(ContactInfoListener.class).iterator();
        while (iterator.hasNext()) {
            ((ContactInfoListener) iterator.next()).onGetJContactInfoPhotoSuccess(i, l, j, smallImage, largeImage);
        }
    }

    /**
     * Broadcast of a contact profile result as a byte array.
     */
    @Override
    public final void getJContactInfoProfileSuccess(SnailPhoneEngine engine, int i, long l, int j, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(ContactInfoListener.class).iterator();
        while (iterator.hasNext()) {
            ((ContactInfoListener) iterator.next()).onGetJContactInfoProfileSuccess(i, l, j, data);
        }
    }

    /**
     * Broadcast naming the determined target in s.
     */
    @Override
    public final void getJContactInfoTargetDetermined(SnailPhoneEngine engine, int i, long l, String s) {
        Iterator iterator = context.engineListener.getListenerList(ContactInfoListener.class).iterator();
        while (iterator.hasNext()) {
            ((ContactInfoListener) iterator.next()).onGetJContactInfoTargetDetermined(i, l, s);
        }
    }

    /**
     * Broadcast to every MissedCallsCallback of a failure to fetch missed calls.
     */
    @Override
    public final void getMissedCallsFailure(SnailPhoneEngine engine, long l, int i, int j, String s) {
        Iterator iterator = context.engineListener.getListenerList(MissedCallsCallback.class).iterator();
        while (iterator.hasNext()) {
            ((MissedCallsCallback) iterator.next()).onGetMissedCallsFailure(l, SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Broadcast of the missed-call data array.
     */
    @Override
    public final void getMissedCallsSuccess(SnailPhoneEngine engine, long l, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(MissedCallsCallback.class).iterator();
        while (iterator.hasNext()) {
            ((MissedCallsCallback) iterator.next()).onGetMissedCallsSuccess(l, data);
        }
    }

    /**
     * Broadcast to every MessageReceiveListener, the same interface that gets progressForRecvMsgs.
     */
    @Override
    public final void getMsgsFailure(SnailPhoneEngine engine, long l, int i, int j, String s) {
        Iterator iterator = context.engineListener.getListenerList(MessageReceiveListener.class).iterator();
        while (iterator.hasNext()) {
            ((MessageReceiveListener) iterator.next()).onGetMsgsFailure(l, SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Broadcast of retrieved messages as a byte array.
     */
    @Override
    public final void getMsgsSuccess(SnailPhoneEngine engine, long l, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(MessageReceiveListener.class).iterator();
        while (iterator.hasNext()) {
            ((MessageReceiveListener) iterator.next()).onGetMsgsSuccess(l, data);
        }
    }

    /**
     * Broadcast to every MyRoomsListener, the same interface that gets
     * progressForRecvMyRoomsNParticipants.
     */
    @Override
    public final void getMyRoomsNParticipantsFailure(SnailPhoneEngine engine, long l, int i, int j, String s) {
        Iterator iterator = context.engineListener.getListenerList(MyRoomsListener.class).iterator();
        while (iterator.hasNext()) {
            ((MyRoomsListener) iterator.next()).onGetMyRoomsNParticipantsFailure(l, SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Broadcast of room and participant data.
     */
    @Override
    public final void getMyRoomsNParticipantsSuccess(SnailPhoneEngine engine, long l, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(MyRoomsListener.class).iterator();
        while (iterator.hasNext()) {
            ((MyRoomsListener) iterator.next()).onGetMyRoomsNParticipantsSuccess(l, data);
        }
    }

    @Override
    public final void getObjectCallCtrlFlagsFailure(SnailPhoneEngine engine, long l, int i, int j, String s) {
    }

    @Override
    public final void getObjectCallCtrlFlagsSuccess(SnailPhoneEngine engine, long l, int i) {
    }

    /**
     * Broadcast to every OrgChildNodeListListener. i and j are raw ints; only k and i1 are
     * converted, to ErrorType and ReasonType.
     */
    @Override
    public final void getOrgChildNodeListFailure(SnailPhoneEngine engine, long l, int i, int j, int k, int i1, String s) {
        Iterator iterator = context.engineListener.getListenerList(OrgChildNodeListListener.class).iterator();
        while (iterator.hasNext()) {
            ((OrgChildNodeListListener) iterator.next()).onGetOrgChildNodeListFailure(l, i, j, SnailPhoneEngine.ErrorType.fromInt(k), SnailPhoneEngine.ReasonType.fromInt(i1), s);
        }
    }

    /**
     * Broadcast where all four ints are forwarded raw alongside the data array.
     */
    @Override
    public final void getOrgChildNodeListSuccess(SnailPhoneEngine engine, long l, int i, int j, int k, int i1, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(OrgChildNodeListListener.class).iterator();
        while (iterator.hasNext()) {
            ((OrgChildNodeListListener) iterator.next()).onGetOrgChildNodeListSuccess(l, i, j, k, i1, data);
        }
    }

    /**
     * Last OrgTableCallback only. The same interface also receives the getOrgTable results below.
     */
    @Override
    public final void getOrgDivisionAndRankTableFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(OrgTableCallback.class);
        if (list.size() > 0) {
            ((OrgTableCallback) list.get(list.size() - 1)).onGetOrgDivisionAndRankTableFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Last OrgTableCallback only. It receives two counts and two arrays in their arrival order: i
     * with divisionData, then j with rankData.
     */
    @Override
    public final void getOrgDivisionAndRankTableSuccess(SnailPhoneEngine engine, int i, byte divisionData[], int j, byte rankData[]) {
        ArrayList list = context.engineListener.getListenerList(OrgTableCallback.class);
        if (list.size() > 0) {
            ((OrgTableCallback) list.get(list.size() - 1)).onGetOrgDivisionAndRankTableSuccess(i, divisionData, j, rankData);
        }
    }

    /**
     * Broadcast to every OrgJGroupChildNodeListListener; same conversion layout as
     * getOrgChildNodeListFailure.
     */
    @Override
    public final void getOrgJGroupChildNodeListFailure(SnailPhoneEngine engine, long l, int i, int j, int k, int i1, String s) {
        Iterator iterator = context.engineListener.getListenerList(OrgJGroupChildNodeListListener.class).iterator();
        while (iterator.hasNext()) {
            ((OrgJGroupChildNodeListListener) iterator.next()).onGetOrgJGroupChildNodeListFailure(l, i, j, SnailPhoneEngine.ErrorType.fromInt(k), SnailPhoneEngine.ReasonType.fromInt(i1), s);
        }
    }

    /**
     * Broadcast with four raw ints and the data array.
     */
    @Override
    public final void getOrgJGroupChildNodeListSuccess(SnailPhoneEngine engine, long l, int i, int j, int k, int i1, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(OrgJGroupChildNodeListListener.class).iterator();
        while (iterator.hasNext()) {
            ((OrgJGroupChildNodeListListener) iterator.next()).onGetOrgJGroupChildNodeListSuccess(l, i, j, k, i1, data);
        }
    }

    /**
     * Last OrgJGroupTableListener only.
     */
    @Override
    public final void getOrgJGroupTableFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(OrgJGroupTableListener.class);
        if (list.size() > 0) {
            ((OrgJGroupTableListener) list.get(list.size() - 1)).onGetOrgJGroupTableFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success counterpart for the group table, last listener only.
     */
    @Override
    public final void getOrgJGroupTableSuccess(SnailPhoneEngine engine, int i, byte data[]) {
        ArrayList list = context.engineListener.getListenerList(OrgJGroupTableListener.class);
        if (list.size() > 0) {
            ((OrgJGroupTableListener) list.get(list.size() - 1)).onGetOrgJGroupTableSuccess(i, data);
        }
    }

    /**
     * Last OrgTableCallback only. It is the same listener chosen for the division and rank table
     * results.
     */
    @Override
    public final void getOrgTableFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(OrgTableCallback.class);
        if (list.size() > 0) {
            ((OrgTableCallback) list.get(list.size() - 1)).onGetOrgTableFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success counterpart for the org table, last listener only.
     */
    @Override
    public final void getOrgTableSuccess(SnailPhoneEngine engine, int i, byte data[]) {
        ArrayList list = context.engineListener.getListenerList(OrgTableCallback.class);
        if (list.size() > 0) {
            ((OrgTableCallback) list.get(list.size() - 1)).onGetOrgTableSuccess(i, data);
        }
    }

    /**
     * Broadcast to every PrivInfoCallback.
     */
    @Override
    public final void getPrivInfoContFailure(SnailPhoneEngine engine, long l, int i, int j, String s) {
        Iterator iterator = context.engineListener.getListenerList(PrivInfoCallback.class).iterator();
        while (iterator.hasNext()) {
            ((PrivInfoCallback) iterator.next()).onGetPrivInfoContFailure(l, SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Broadcast of the PrivInfo data array.
     */
    @Override
    public final void getPrivInfoContSuccess(SnailPhoneEngine engine, long l, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(PrivInfoCallback.class).iterator();
        while (iterator.hasNext()) {
            ((PrivInfoCallback) iterator.next()).onGetPrivInfoContSuccess(l, data);
        }
    }

    /**
     * Last TaskCallback only, with the usual error conversion.
     */
    @Override
    public final void getUAMRealmFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(TaskCallback.class);
        if (list.size() > 0) {
            ((TaskCallback) list.get(list.size() - 1)).onGetUAMRealmFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success delivers the realm string s to the last TaskCallback.
     */
    @Override
    public final void getUAMRealmSuccess(SnailPhoneEngine engine, String s) {
        ArrayList list = context.engineListener.getListenerList(TaskCallback.class);
        if (list.size() > 0) {
            ((TaskCallback) list.get(list.size() - 1)).onGetUAMRealmSuccess(s);
        }
    }

    /**
     * Broadcast to every UserAccountCallback, forwarding the raw ints and the array.
     */
    @Override
    public final void getUserAccountInfoCNumbersSuccess(SnailPhoneEngine engine, int i, long l, int j, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(UserAccountCallback.class).iterator();
        while (iterator.hasNext()) {
            ((UserAccountCallback) iterator.next()).onGetUserAccountInfoCNumbersSuccess(i, l, j, data);
        }
    }

    /**
     * Broadcast of failure. i and l pass through, and j and k are converted.
     */
    @Override
    public final void getUserAccountInfoFailure(SnailPhoneEngine engine, int i, long l, int j, int k, String s) {
        Iterator iterator = context.engineListener.getListenerList(UserAccountCallback.class).iterator();
        while (iterator.hasNext()) {
            ((UserAccountCallback) iterator.next()).onGetUserAccountInfoFailure(i, l, SnailPhoneEngine.ErrorType.fromInt(j), SnailPhoneEngine.ReasonType.fromInt(k), s);
        }
    }

    @Override
    public final void getUserAccountInfoObjectsSuccess(SnailPhoneEngine engine, int i, long l, int j, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(UserAccountCallback.class).iterator();
        while (iterator.hasNext()) {
            ((UserAccountCallback) iterator.next()).onGetUserAccountInfoObjectsSuccess(i, l, j, data);
        }
    }

    @Override
    public final void getUserAccountInfoPhotoSuccess(SnailPhoneEngine engine, int i, long l, int j, byte smallImage[], byte largeImage[]) {
        // The list is kept in a local variable because it is used twice: its size for the log
        // line, then for the dispatch loop.
        ArrayList list = context.engineListener.getListenerList(UserAccountCallback.class);
        int k;
        // k exists only for the log: it is smallImage's length, or 0 when the array is null, so
        // logging cannot throw on a null image. largeImage is not logged, so it needs no check.
        if (smallImage != null) {
            k = smallImage.length;
        } else {
            k = 0;
        }
        // Info-level log under the SnailPhoneManager tag, with the number of listeners about to be
        // called, the tid, and the small image length. A logged size of 0 means the photo reached
        // no listener.
        Log.i("SnailPhoneManager", (new StringBuilder(">> [getUserAccountInfoPhotoSuccess]  mListenerManager.getListenerList(GetUserAccountInfoListener.class).size = ")).append(list.size()).append(" tid=").append(l).append(" smallImage.len = ").append(k).toString());
        // Iterates the same list that was measured, so the logged count matches the number of
        // calls made.
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            ((UserAccountCallback) iterator.next()).onGetUserAccountInfoPhotoSuccess(i, l, j, smallImage, largeImage);
        }
    }

    @Override
    public final void getUserAccountInfoProfileSuccess(SnailPhoneEngine engine, int i, long l, int j, byte data[]) {
        // Kept locally for the same reason as the photo callback: its size is logged before
        // dispatch.
        ArrayList list = context.engineListener.getListenerList(UserAccountCallback.class);
        // Logs listener count, qid and tid before dispatch. Unlike the photo callback, the data
        // array's length is not logged.
        Log.i("SnailPhoneManager", (new StringBuilder(">> [getUserAccountInfoProfileSuccess]  mListenerManager.getListenerList(GetUserAccountInfoListener.class).size = ")).append(list.size()).append(" qid=").append(i).append(" tid=").append(l).toString());
        // Dispatch to every UserAccountCallback in the logged list.
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            ((UserAccountCallback) iterator.next()).onGetUserAccountInfoProfileSuccess(i, l, j, data);
        }
    }

    @Override
    public final void getUserAccountInfoTargetDetermined(SnailPhoneEngine engine, int i, long l, String s, String s1, int j) {
        // Kept locally so the count can be logged before dispatch.
        ArrayList list = context.engineListener.getListenerList(UserAccountCallback.class);
        // Logs listener count, qid and tid. The target strings themselves are not logged.
        Log.i("SnailPhoneManager", (new StringBuilder(">> [getUserAccountInfoTargetDetermined]  mListenerManager.getListenerList(GetUserAccountInfoListener.class).size = ")).append(list.size()).append(" qid=").append(i).append(" tid=").append(l).toString());
        // Every UserAccountCallback receives the two strings and j in their arrival order.
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            ((UserAccountCallback) iterator.next()).onGetUserAccountInfoTargetDetermined(i, l, s, s1, j);
        }
    }

    /**
     * Broadcast to every UserAccountStatusListener. Three strings flank the converted ErrorType
     * and ReasonType.
     */
    @Override
    public final void getUserAccountStatusFailure(SnailPhoneEngine engine, long l, String s, String s1, int i, int j, String s2) {
        Iterator iterator = context.engineListener.getListenerList(UserAccountStatusListener.class).iterator();
        while (iterator.hasNext()) {
            ((UserAccountStatusListener) iterator.next()).onGetUserAccountStatusFailure(l, s, s1, SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s2);
        }
    }

    /**
     * Broadcast of status with three strings.
     */
    @Override
    public final void getUserAccountStatusSuccess(SnailPhoneEngine engine, long l, String s, String s1, String s2) {
        Iterator iterator = context.engineListener.getListenerList(UserAccountStatusListener.class).iterator();
        while (iterator.hasNext()) {
            ((UserAccountStatusListener) iterator.next()).onGetUserAccountStatusSuccess(l, s, s1, s2);
        }
    }

    /**
     * Goes to ServerControlListener's generic onControlFailure, the same interface that handles
     * file server URI results.
     */
    @Override
    public final void imControlFailure(SnailPhoneEngine engine, long l, int i, int j, String s) {
        Iterator iterator = context.engineListener.getListenerList(ServerControlListener.class).iterator();
        while (iterator.hasNext()) {
            ((ServerControlListener) iterator.next()).onControlFailure(l, SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success counterpart: onControlSuccess with only l.
     */
    @Override
    public final void imControlSuccess(SnailPhoneEngine engine, long l) {
        Iterator iterator = context.engineListener.getListenerList(ServerControlListener.class).iterator();
        while (iterator.hasNext()) {
            ((ServerControlListener) iterator.next()).onControlSuccess(l);
        }
    }

    /**
     * Broadcast to every LoginObjectListener. Only j and k are converted. The remaining ints and
     * five strings are forwarded in their original positions.
     */
    @Override
    public final void loginObjectAccountFailure(SnailPhoneEngine engine, long l, int i, int j, int k, String s, String s1, String s2, String s3, int i1, String s4) {
        Iterator iterator = context.engineListener.getListenerList(LoginObjectListener.class).iterator();
        while (iterator.hasNext()) {
            ((LoginObjectListener) iterator.next()).onLoginObjectAccountFailure(l, i, SnailPhoneEngine.ErrorType.fromInt(j), SnailPhoneEngine.ReasonType.fromInt(k), s, s1, s2, s3, i1, s4);
        }
    }

    /**
     * Broadcast of login success with only l.
     */
    @Override
    public final void loginObjectAccountSuccess(SnailPhoneEngine engine, long l) {
        Iterator iterator = context.engineListener.getListenerList(LoginObjectListener.class).iterator();
        while (iterator.hasNext()) {
            ((LoginObjectListener) iterator.next()).onLoginObjectAccountSuccess(l);
        }
    }

    /**
     * Single-target: the last UserLoginListener alone receives the failure. i and j pass raw,
     * while k and l are int codes converted to ErrorType and ReasonType.
     */
    @Override
    public final void loginUserAccountFailure(SnailPhoneEngine engine, int i, int j, int k, int l, String s, String s1) {
        ArrayList list = context.engineListener.getListenerList(UserLoginListener.class);
        if (list.size() > 0) {
            ((UserLoginListener) list.get(list.size() - 1)).onLoginUserAccountFailure(i, j, SnailPhoneEngine.ErrorType.fromInt(k), SnailPhoneEngine.ReasonType.fromInt(l), s, s1);
        }
    }

    /**
     * Success goes to the last UserLoginListener only.
     */
    @Override
    public final void loginUserAccountSuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(UserLoginListener.class);
        if (list.size() > 0) {
            ((UserLoginListener) list.get(list.size() - 1)).onLoginUserAccountSuccess();
        }
    }

    /**
     * Same shape as loginUserAccountFailure, but for the last UrgentUserLoginListener.
     */
    @Override
    public final void loginUserAccountUrgentlyFailure(SnailPhoneEngine engine, int i, int j, int k, int l, String s, String s1) {
        ArrayList list = context.engineListener.getListenerList(UrgentUserLoginListener.class);
        if (list.size() > 0) {
            ((UrgentUserLoginListener) list.get(list.size() - 1)).onLoginUserAccountUrgentlyFailure(i, j, SnailPhoneEngine.ErrorType.fromInt(k), SnailPhoneEngine.ReasonType.fromInt(l), s, s1);
        }
    }

    /**
     * Urgent login success, last UrgentUserLoginListener only.
     */
    @Override
    public final void loginUserAccountUrgentlySuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(UrgentUserLoginListener.class);
        if (list.size() > 0) {
            ((UrgentUserLoginListener) list.get(list.size() - 1)).onLoginUserAccountUrgentlySuccess();
        }
    }

    /**
     * Last LogoutCallback only. logoutUrgentlyFailure also routes through here.
     */
    @Override
    public final void logoutFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(LogoutCallback.class);
        if (list.size() > 0) {
            ((LogoutCallback) list.get(list.size() - 1)).onLogoutFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Last LogoutCallback only. logoutUrgentlySuccess also routes through here.
     */
    @Override
    public final void logoutSuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(LogoutCallback.class);
        if (list.size() > 0) {
            ((LogoutCallback) list.get(list.size() - 1)).onLogoutSuccess();
        }
    }

    /**
     * Two notifications happen in order: first the last LogoutUrgentlyCallback, then the ordinary
     * logout failure path. A listener that is last in both lists therefore hears about the failure
     * twice.
     */
    @Override
    public final void logoutUrgentlyFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(LogoutUrgentlyCallback.class);
        // Guarded so that an empty urgent list still lets the plain logout notification below run.
        if (list.size() > 0) {
            ((LogoutUrgentlyCallback) list.get(list.size() - 1)).onLogoutUrgentlyFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
        // Runs unconditionally with the original raw ints, which logoutFailure converts again. The
        // last LogoutCallback therefore learns of urgent logout failures too.
        logoutFailure(engine, i, j, s);
    }

    /**
     * Mirrors logoutUrgentlyFailure: the urgent listener is told first, then the plain success
     * path runs.
     */
    @Override
    public final void logoutUrgentlySuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(LogoutUrgentlyCallback.class);
        // With no urgent listener the method still reaches logoutSuccess.
        if (list.size() > 0) {
            ((LogoutUrgentlyCallback) list.get(list.size() - 1)).onLogoutUrgentlySuccess();
        }
        // Passes only the engine. The last LogoutCallback gets onLogoutSuccess for every urgent
        // logout success as well.
        logoutSuccess(engine);
    }

    /**
     * Broadcast to every MediaEngineListener. failureType is already an engine enum and is
     * forwarded as is; only the int id is wrapped in a SID.
     */
    @Override
    public final void mediaEngineFailure(SnailPhoneEngine engine, String s, int i, SnailPhoneEngine.MediaEngineFailureType failureType) {
        Iterator iterator = context.engineListener.getListenerList(MediaEngineListener.class).iterator();
        while (iterator.hasNext()) {
            ((MediaEngineListener) iterator.next()).onMediaEngineFailure(s, new SnailPhoneEngine.SID(i), failureType);
        }
    }

    /**
     * Broadcast of a received RTP packet. Here i is passed as a raw int, not as a SID, unlike the
     * neighbouring media callbacks. j becomes a StreamType, and the packet array is shared by all
     * listeners.
     */
    @Override
    public final void mediaEngineReceivedRTPPacketPrepared(SnailPhoneEngine engine, String s, int i, int j, byte packet[]) {
        Iterator iterator = context.engineListener.getListenerList(MediaEngineListener.class).iterator();
        while (iterator.hasNext()) {
            ((MediaEngineListener) iterator.next()).onMediaEngineReceivedRTPPacketPrepared(s, i, SnailPhoneEngine.StreamType.fromInt(j), packet);
        }
    }

    /**
     * Broadcast of receive statistics. The id becomes a SID, and j, k and l stay raw ints.
     */
    @Override
    public final void mediaEngineRxStatistics(SnailPhoneEngine engine, String s, int i, int j, int k, int l) {
        Iterator iterator = context.engineListener.getListenerList(MediaEngineListener.class).iterator();
        while (iterator.hasNext()) {
            ((MediaEngineListener) iterator.next()).onMediaEngineRxStatistics(s, new SnailPhoneEngine.SID(i), j, k, l);
        }
    }

    /**
     * Broadcast of a media state change. The state is forwarded unchanged, and the id is wrapped
     * in a SID.
     */
    @Override
    public final void mediaEngineStateChange(SnailPhoneEngine engine, String s, int i, SnailPhoneEngine.MediaEngineState state) {
        Iterator iterator = context.engineListener.getListenerList(MediaEngineListener.class).iterator();
        while (iterator.hasNext()) {
            ((MediaEngineListener) iterator.next()).onMediaEngineStateChange(s, new SnailPhoneEngine.SID(i), state);
        }
    }

    /**
     * Broadcast of stream info. All ints are forwarded raw, with no SID wrapping.
     */
    @Override
    public final void mediaEngineStreamInfo(SnailPhoneEngine engine, String s, int i, int j, int k, String s1) {
        Iterator iterator = context.engineListener.getListenerList(MediaEngineListener.class).iterator();
        while (iterator.hasNext()) {
            ((MediaEngineListener) iterator.next()).onMediaEngineStreamInfo(s, i, j, k, s1);
        }
    }

    /**
     * Only the first NcKeyListener is called, because an if is used rather than a loop. The engine
     * gets OK whether or not a listener exists.
     */
    @Override
    public final SnailPhoneEngine.RetVal ncCPSKeyPrepared(SnailPhoneEngine engine, int i, byte data[], int j, int k) {
        Iterator iterator = context.engineListener.getListenerList(NcKeyListener.class).iterator();
        if (iterator.hasNext()) {
            ((NcKeyListener) iterator.next()).onNcCPSKeyPrepared(new SnailPhoneEngine.SID(i), data, j, k);
        }
        // A fixed OK: no listener outcome can make this callback report failure, unlike the
        // chained call callbacks.
        return SnailPhoneEngine.RetVal.OK;
    }

    /**
     * First NcKeyListener only. The array and the two ints are forwarded raw, and the engine
     * always gets OK.
     */
    @Override
    public final SnailPhoneEngine.RetVal ncCRKeyPreparedAndCPSKeyNeeded(SnailPhoneEngine engine, int i, byte data[], int j, int k) {
        Iterator iterator = context.engineListener.getListenerList(NcKeyListener.class).iterator();
        if (iterator.hasNext()) {
            ((NcKeyListener) iterator.next()).onNcCRKeyPreparedAndCPSKeyNeeded(new SnailPhoneEngine.SID(i), data, j, k);
        }
        // The answer does not depend on whether any listener was found.
        return SnailPhoneEngine.RetVal.OK;
    }

    /**
     * First NcKeyListener only, with just the call id; the engine always gets OK.
     */
    @Override
    public final SnailPhoneEngine.RetVal ncCSKeyNeeded(SnailPhoneEngine engine, int i) {
        Iterator iterator = context.engineListener.getListenerList(NcKeyListener.class).iterator();
        if (iterator.hasNext()) {
            ((NcKeyListener) iterator.next()).onNcCSKeyNeeded(new SnailPhoneEngine.SID(i));
        }
        // OK is returned even when the list is empty.
        return SnailPhoneEngine.RetVal.OK;
    }

    /**
     * First NcKeyListener only. The array is forwarded and OK is always returned.
     */
    @Override
    public final SnailPhoneEngine.RetVal ncCSKeyPreparedAndCRKeyNeeded(SnailPhoneEngine engine, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(NcKeyListener.class).iterator();
        if (iterator.hasNext()) {
            ((NcKeyListener) iterator.next()).onNcCSKeyPreparedAndCRKeyNeeded(new SnailPhoneEngine.SID(i), data);
        }
        // Fixed answer, as with the other nc key callbacks.
        return SnailPhoneEngine.RetVal.OK;
    }

    /**
     * Only the first DiagResultListener hears the failure, and the int code i is passed raw. Any
     * later listeners are never called.
     */
    @Override
    public final void ncPrepareDiagResultFailure(SnailPhoneEngine engine, int i) {
        Iterator iterator = context.engineListener.getListenerList(DiagResultListener.class).iterator();
        if (iterator.hasNext()) {
            ((DiagResultListener) iterator.next()).onNcPrepareDiagResultFailure(i);
        }
    }

    /**
     * First DiagResultListener only.
     */
    @Override
    public final void ncPrepareDiagResultSuccess(SnailPhoneEngine engine) {
        Iterator iterator = context.engineListener.getListenerList(DiagResultListener.class).iterator();
        if (iterator.hasNext()) {
            ((DiagResultListener) iterator.next()).onNcPrepareDiagResultSuccess();
        }
    }

    /**
     * First OtherMsgRequestListener only. The id becomes a SID and l is forwarded.
     */
    @Override
    public final void otherMsgRequestAnswered(SnailPhoneEngine engine, int i, long l) {
        Iterator iterator = context.engineListener.getListenerList(OtherMsgRequestListener.class).iterator();
        if (iterator.hasNext()) {
            ((OtherMsgRequestListener) iterator.next()).onOtherMsgRequestAnswered(new SnailPhoneEngine.SID(i), l);
        }
    }

    /**
     * First OtherMsgRequestListener only. j and k are converted to ErrorType and ReasonType.
     */
    @Override
    public final void otherMsgRequestFailure(SnailPhoneEngine engine, int i, long l, int j, int k, String s) {
        Iterator iterator = context.engineListener.getListenerList(OtherMsgRequestListener.class).iterator();
        if (iterator.hasNext()) {
            ((OtherMsgRequestListener) iterator.next()).onOtherMsgRequestFailure(new SnailPhoneEngine.SID(i), l, SnailPhoneEngine.ErrorType.fromInt(j), SnailPhoneEngine.ReasonType.fromInt(k), s);
        }
    }

    /**
     * Unlike the other "other message" callbacks, this one is a full broadcast to every
     * OtherTextListener.
     */
    @Override
    public final void otherTextReceived(SnailPhoneEngine engine, String s, String s1, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(OtherTextListener.class).iterator();
        while (iterator.hasNext()) {
            ((OtherTextListener) iterator.next()).onOtherTextReceived(s, s1, i, data);
        }
    }

    /**
     * Broadcast of receive progress as three longs passed unchanged.
     */
    @Override
    public final void progressForRecvMsgs(SnailPhoneEngine engine, long l, long l1, long l2) {
        Iterator iterator = context.engineListener.getListenerList(MessageReceiveListener.class).iterator();
        while (iterator.hasNext()) {
            ((MessageReceiveListener) iterator.next()).onProgressForRecvMsgs(l, l1, l2);
        }
    }

    /**
     * Broadcast of room download progress as three longs.
     */
    @Override
    public final void progressForRecvMyRoomsNParticipants(SnailPhoneEngine engine, long l, long l1, long l2) {
        Iterator iterator = context.engineListener.getListenerList(MyRoomsListener.class).iterator();
        while (iterator.hasNext()) {
            ((MyRoomsListener) iterator.next()).onProgressForRecvMyRoomsNParticipants(l, l1, l2);
        }
    }

    /**
     * Broadcast of send progress to every MessageSendListener.
     */
    @Override
    public final void progressForSendMsg(SnailPhoneEngine engine, long l, long l1, long l2) {
        Iterator iterator = context.engineListener.getListenerList(MessageSendListener.class).iterator();
        while (iterator.hasNext()) {
            ((MessageSendListener) iterator.next()).onProgressForSendMsg(l, l1, l2);
        }
    }

    /**
     * Last RegisterCallback only. The same interface also receives unregister results.
     */
    @Override
    public final void registerFailure(SnailPhoneEngine engine, int i, int j, int k, String s) {
        ArrayList list = context.engineListener.getListenerList(RegisterCallback.class);
        if (list.size() > 0) {
            ((RegisterCallback) list.get(list.size() - 1)).onRegisterFailure(new SnailPhoneEngine.SID(i), SnailPhoneEngine.ErrorType.fromInt(j), SnailPhoneEngine.ReasonType.fromInt(k), s);
        }
    }

    /**
     * Success counterpart, delivered to the last RegisterCallback with the id as a SID.
     */
    @Override
    public final void registerSuccess(SnailPhoneEngine engine, int i) {
        ArrayList list = context.engineListener.getListenerList(RegisterCallback.class);
        if (list.size() > 0) {
            ((RegisterCallback) list.get(list.size() - 1)).onRegisterSuccess(new SnailPhoneEngine.SID(i));
        }
    }

    /**
     * Last RequestNewAuthCodeCallback only.
     */
    @Override
    public final void requestNewAuthCodeFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(RequestNewAuthCodeCallback.class);
        if (list.size() > 0) {
            ((RequestNewAuthCodeCallback) list.get(list.size() - 1)).onRequestNewAuthCodeFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Last RequestNewAuthCodeCallback receives three strings and i in their arrival order.
     */
    @Override
    public final void requestNewAuthCodeSuccess(SnailPhoneEngine engine, String s, String s1, String s2, int i) {
        ArrayList list = context.engineListener.getListenerList(RequestNewAuthCodeCallback.class);
        if (list.size() > 0) {
            ((RequestNewAuthCodeCallback) list.get(list.size() - 1)).onRequestNewAuthCodeSuccess(s, s1, s2, i);
        }
    }

    /**
     * Last RequestNewAuthNumberCallback only. The urgent variants below go to the same interface.
     */
    @Override
    public final void requestNewAuthNumberFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(RequestNewAuthNumberCallback.class);
        if (list.size() > 0) {
            ((RequestNewAuthNumberCallback) list.get(list.size() - 1)).onRequestNewAuthNumberFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success delivers three strings to the last RequestNewAuthNumberCallback.
     */
    @Override
    public final void requestNewAuthNumberSuccess(SnailPhoneEngine engine, String s, String s1, String s2) {
        ArrayList list = context.engineListener.getListenerList(RequestNewAuthNumberCallback.class);
        if (list.size() > 0) {
            ((RequestNewAuthNumberCallback) list.get(list.size() - 1)).onRequestNewAuthNumberSuccess(s, s1, s2);
        }
    }

    /**
     * The urgent failure uses the same last RequestNewAuthNumberCallback as the plain request,
     * through a separate method.
     */
    @Override
    public final void requestNewAuthNumberUrgentlyFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(RequestNewAuthNumberCallback.class);
        if (list.size() > 0) {
            ((RequestNewAuthNumberCallback) list.get(list.size() - 1)).onRequestNewAuthNumberUrgentlyFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * The urgent success also goes to the last RequestNewAuthNumberCallback.
     */
    @Override
    public final void requestNewAuthNumberUrgentlySuccess(SnailPhoneEngine engine, String s, String s1, String s2) {
        ArrayList list = context.engineListener.getListenerList(RequestNewAuthNumberCallback.class);
        if (list.size() > 0) {
            ((RequestNewAuthNumberCallback) list.get(list.size() - 1)).onRequestNewAuthNumberUrgentlySuccess(s, s1, s2);
        }
    }

    /**
     * Broadcast to every SearchListener. l and i pass through, and j and k are converted.
     */
    @Override
    public final void searchFailure(SnailPhoneEngine engine, long l, int i, int j, int k, String s) {
        Iterator iterator = context.engineListener.getListenerList(SearchListener.class).iterator();
        while (iterator.hasNext()) {
            ((SearchListener) iterator.next()).onSearchFailure(l, i, SnailPhoneEngine.ErrorType.fromInt(j), SnailPhoneEngine.ReasonType.fromInt(k), s);
        }
    }

    /**
     * Broadcast of search results as a byte array.
     */
    @Override
    public final void searchSuccess(SnailPhoneEngine engine, long l, int i, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(SearchListener.class).iterator();
        while (iterator.hasNext()) {
            ((SearchListener) iterator.next()).onSearchSuccess(l, i, data);
        }
    }

    /**
     * Broadcast to every MessageSendListener of a send failure.
     */
    @Override
    public final void sendMsgFailure(SnailPhoneEngine engine, long l, int i, int j, String s) {
        Iterator iterator = context.engineListener.getListenerList(MessageSendListener.class).iterator();
        while (iterator.hasNext()) {
            ((MessageSendListener) iterator.next()).onSendMsgFailure(l, SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Broadcast of a send success, with l, i and l1 passed unchanged.
     */
    @Override
    public final void sendMsgSuccess(SnailPhoneEngine engine, long l, int i, long l1) {
        Iterator iterator = context.engineListener.getListenerList(MessageSendListener.class).iterator();
        while (iterator.hasNext()) {
            ((MessageSendListener) iterator.next()).onSendMsgSuccess(l, i, l1);
        }
    }

    /**
     * Last NetAddrsCheckListener only, carrying the boolean result.
     */
    @Override
    public final void setupNetAddrsChecked(SnailPhoneEngine engine, boolean flag) {
        ArrayList list = context.engineListener.getListenerList(NetAddrsCheckListener.class);
        if (list.size() > 0) {
            ((NetAddrsCheckListener) list.get(list.size() - 1)).onSetupNetAddrsChecked(flag);
        }
    }

    @Override
    public final void setupNetAddrsFailure(SnailPhoneEngine engine) {
    }

    /**
     * Bypasses the listener lists and notifies the manager's context directly. The cast requires
     * that field to hold the SynapseService type; any other type throws ClassCastException here.
     */
    @Override
    public final void setupNetAddrsSuccess(SnailPhoneEngine engine) {
        ((com.melridex.synapse.SynapseService) context.context).onSetupNetAddrsSuccess();
    }

    /**
     * Last RegisterCallback only, the same listener that receives register results.
     */
    @Override
    public final void unregisterFailure(SnailPhoneEngine engine, int i, int j, int k, String s) {
        ArrayList list = context.engineListener.getListenerList(RegisterCallback.class);
        if (list.size() > 0) {
            ((RegisterCallback) list.get(list.size() - 1)).onUnregisterFailure(new SnailPhoneEngine.SID(i), SnailPhoneEngine.ErrorType.fromInt(j), SnailPhoneEngine.ReasonType.fromInt(k), s);
        }
    }

    /**
     * Success counterpart for unregistration, last RegisterCallback only.
     */
    @Override
    public final void unregisterSuccess(SnailPhoneEngine engine, int i) {
        ArrayList list = context.engineListener.getListenerList(RegisterCallback.class);
        if (list.size() > 0) {
            ((RegisterCallback) list.get(list.size() - 1)).onUnregisterSuccess(new SnailPhoneEngine.SID(i));
        }
    }

    /**
     * Last UpdateContactInfoListener only.
     */
    @Override
    public final void updateJContactInfoFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(UpdateContactInfoListener.class);
        if (list.size() > 0) {
            ((UpdateContactInfoListener) list.get(list.size() - 1)).onUpdateJContactInfoFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success counterpart for the contact update, last listener only.
     */
    @Override
    public final void updateJContactInfoSuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(UpdateContactInfoListener.class);
        if (list.size() > 0) {
            ((UpdateContactInfoListener) list.get(list.size() - 1)).onUpdateJContactInfoSuccess();
        }
    }

    /**
     * Object account info updates go to the last SpecCallback only.
     */
    @Override
    public final void updateObjectAccountInfoFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(SpecCallback.class);
        if (list.size() > 0) {
            ((SpecCallback) list.get(list.size() - 1)).onUpdateObjectAccountInfoFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success counterpart, last SpecCallback only.
     */
    @Override
    public final void updateObjectAccountInfoSuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(SpecCallback.class);
        if (list.size() > 0) {
            ((SpecCallback) list.get(list.size() - 1)).onUpdateObjectAccountInfoSuccess();
        }
    }

    /**
     * Last ObjectBlockCallback only.
     */
    @Override
    public final void updateObjectBlockFlagsFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(ObjectBlockCallback.class);
        if (list.size() > 0) {
            ((ObjectBlockCallback) list.get(list.size() - 1)).onUpdateObjectBlockFlagsFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success counterpart for block flags, last listener only.
     */
    @Override
    public final void updateObjectBlockFlagsSuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(ObjectBlockCallback.class);
        if (list.size() > 0) {
            ((ObjectBlockCallback) list.get(list.size() - 1)).onUpdateObjectBlockFlagsSuccess();
        }
    }

    @Override
    public final void updateObjectCallCtrlFlagsFailure(SnailPhoneEngine engine, long l, int i, int j, String s) {
    }

    @Override
    public final void updateObjectCallCtrlFlagsSuccess(SnailPhoneEngine engine, long l) {
    }

    /**
     * Last CallForwardCallback only.
     */
    @Override
    public final void updateObjectCallForwardNumberFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(CallForwardCallback.class);
        if (list.size() > 0) {
            ((CallForwardCallback) list.get(list.size() - 1)).onUpdateObjectCallForwardNumberFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success counterpart for the forward number, last listener only.
     */
    @Override
    public final void updateObjectCallForwardNumberSuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(CallForwardCallback.class);
        if (list.size() > 0) {
            ((CallForwardCallback) list.get(list.size() - 1)).onUpdateObjectCallForwardNumberSuccess();
        }
    }

    @Override
    public final void updateObjectDeclineMsgIdxFailure(SnailPhoneEngine engine, int i, int j, String s) {
    }

    @Override
    public final void updateObjectDeclineMsgIdxSuccess(SnailPhoneEngine engine) {
    }

    @Override
    public final void updateObjectRingToneFailure(SnailPhoneEngine engine, int i, int j, String s) {
    }

    @Override
    public final void updateObjectRingToneSuccess(SnailPhoneEngine engine) {
    }

    /**
     * Last UserAccountInfoUpdateListener only.
     */
    @Override
    public final void updateUserAccountInfoFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(UserAccountInfoUpdateListener.class);
        if (list.size() > 0) {
            ((UserAccountInfoUpdateListener) list.get(list.size() - 1)).onUpdateUserAccountInfoFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success counterpart for the account info update, last listener only.
     */
    @Override
    public final void updateUserAccountInfoSuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(UserAccountInfoUpdateListener.class);
        if (list.size() > 0) {
            ((UserAccountInfoUpdateListener) list.get(list.size() - 1)).onUpdateUserAccountInfoSuccess();
        }
    }

    /**
     * Last UserAccountTAFICListener only.
     */
    @Override
    public final void updateUserAccountTAFICFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(UserAccountTAFICListener.class);
        if (list.size() > 0) {
            ((UserAccountTAFICListener) list.get(list.size() - 1)).onUpdateUserAccountTAFICFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success counterpart for the TAFIC update, last listener only.
     */
    @Override
    public final void updateUserAccountTAFICSuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(UserAccountTAFICListener.class);
        if (list.size() > 0) {
            ((UserAccountTAFICListener) list.get(list.size() - 1)).onUpdateUserAccountTAFICSuccess();
        }
    }

    /**
     * Last UserPassphraseUpdateListener only.
     */
    @Override
    public final void updateUserPassphraseUrgentlyFailure(SnailPhoneEngine engine, int i, int j, String s) {
        ArrayList list = context.engineListener.getListenerList(UserPassphraseUpdateListener.class);
        if (list.size() > 0) {
            ((UserPassphraseUpdateListener) list.get(list.size() - 1)).onUpdateUserPassphraseUrgentlyFailure(SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Success counterpart for the passphrase update, last listener only.
     */
    @Override
    public final void updateUserPassphraseUrgentlySuccess(SnailPhoneEngine engine) {
        ArrayList list = context.engineListener.getListenerList(UserPassphraseUpdateListener.class);
        if (list.size() > 0) {
            ((UserPassphraseUpdateListener) list.get(list.size() - 1)).onUpdateUserPassphraseUrgentlySuccess();
        }
    }

    /**
     * Broadcast to every UploadStreamCallback of a failed upload.
     */
    @Override
    public final void uploadStreamFailure(SnailPhoneEngine engine, long l, int i, int j, String s) {
        Iterator iterator = context.engineListener.getListenerList(UploadStreamCallback.class).iterator();
        while (iterator.hasNext()) {
            ((UploadStreamCallback) iterator.next()).onUploadStreamFailure(l, SnailPhoneEngine.ErrorType.fromInt(i), SnailPhoneEngine.ReasonType.fromInt(j), s);
        }
    }

    /**
     * Broadcast that hands the same data array reference to each UploadStreamCallback in turn, so
     * writes made by an earlier listener are visible to later ones.
     */
    @Override
    public final void uploadStreamPrepareChunk(SnailPhoneEngine engine, long l, byte data[]) {
        Iterator iterator = context.engineListener.getListenerList(UploadStreamCallback.class).iterator();
        while (iterator.hasNext()) {
            ((UploadStreamCallback) iterator.next()).onUploadStreamPrepareChunk(l, data);
        }
    }

    /**
     * Broadcast that the upload identified by l is ready.
     */
    @Override
    public final void uploadStreamReady(SnailPhoneEngine engine, long l) {
        Iterator iterator = context.engineListener.getListenerList(UploadStreamCallback.class).iterator();
        while (iterator.hasNext()) {
            ((UploadStreamCallback) iterator.next()).onUploadStreamReady(l);
        }
    }

    /**
     * Broadcast that the upload identified by l has finished.
     */
    @Override
    public final void uploadStreamSuccess(SnailPhoneEngine engine, long l) {
        Iterator iterator = context.engineListener.getListenerList(UploadStreamCallback.class).iterator();
        while (iterator.hasNext()) {
            ((UploadStreamCallback) iterator.next()).onUploadStreamSuccess(l);
        }
    }

    // Returns the registered listeners that are instances of the given type, in registration order.
    public final synchronized ArrayList getListenerList(Class type) {
        // A new list is built on each call while the lock is held. The caller can then iterate it
        // without the lock, and later add or remove calls do not disturb that iteration.
        ArrayList arraylist = new ArrayList();
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            EngineListener enginelistener = (EngineListener) iterator.next();
            // isInstance matches implemented interfaces and subclasses, so a listener implementing
            // both CallListener and MediaEngineListener appears in both lists. It is false for
            // null, so a null entry is never returned.
            if (type.isInstance(enginelistener)) {
                arraylist.add(enginelistener);
            }
        }
        // An empty list, never null, comes back when nothing matches. The callers' size() > 0 and
        // hasNext checks rely on that.
        return arraylist;
    }

    /**
     * Synchronized like addListener, so a removal cannot happen in the middle of a getListenerList
     * copy.
     */
    public final synchronized void removeListener(EngineListener enginelistener) {
        // remove uses equals and drops the first match. addListener refuses duplicates, so at most
        // one entry exists. Removing an unregistered listener changes nothing.
        listeners.remove(enginelistener);
    }

    /**
     * Registration order is kept here. The final modifier fixes only the reference; only the three
     * synchronized methods serialize access to the contents.
     */
    public final ArrayList listeners;
    /**
     * Supplies engineListener for every lookup, config.parserHolder for the spec reload in
     * getAllStreamDataAppSpec, and its context field for setupNetAddrsSuccess.
     */
    public final SnailPhoneManager context;
}
