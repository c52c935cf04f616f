/*
 * Wraps one native engine instance behind the SnailPhoneEngine interface. The constructor asks the
 * native create routine for a handle and keeps it as a long in nobj; every interface method then
 * checks that handle with isValid and forwards its arguments, with the handle in front, to a
 * private native method of the same name. Typed arguments such as ConfigType, SID, StreamType and
 * the control, update, logout and search enums are reduced to ints through id() or value(). Int
 * results are turned back into RetVal, CallState, MediaConnectType, RegisterState or SID, or are
 * returned unchanged. The handle is the only state all methods share: destroy releases it and sets
 * it to zero, and after that every interface method, a second destroy included, throws.
 */
package com.melridex.snailphone;

import java.io.File;
import java.io.IOException;

/**
 *  This is the implementation for the SnailPhoneEngine, backed by the native library.
 */
public class SnailPhoneEngineImpl implements SnailPhoneEngine {

    /**
     * Passes host, lnpRoot and lnpKey unchanged to the native create routine and keeps the long it
     * returns as the handle for every later call. The constructor does not test that value, so a
     * zero handle is only noticed at the first interface call, when isValid throws.
     */
    public SnailPhoneEngineImpl(String host, String lnpRoot, String lnpKey) throws IOException {
        // Java runs the field initializer "nobj = 0" before this constructor body, even though the
        // field is declared further down. The handle assigned here is therefore not overwritten by
        // that initializer.
        nobj = create(host, lnpRoot, lnpKey);
    }

    // The instance pointer for the part implementation
    // in native library.
    private long nobj = 0;
    /**
     * Written only by init. It keeps a Java reference to the listener that was handed to native
     * init, so that listener stays reachable for as long as this engine object does. Each init
     * call replaces it.
     */
    private Listener mListener;

    /**
     * Guard run as the first statement of every interface method. It returns nothing and either
     * passes or throws an unchecked RuntimeException. Zero counts as "destroyed", which is also
     * the field's value until create's result has been assigned.
     */
    private void isValid() {
        if (nobj == 0)
            throw new RuntimeException("The native object already destroyed!!");
    }

    /**
     * Shows the pattern most wrappers follow: check the handle, call the native twin with nobj
     * first and the arguments in the same order, then map the native int status through
     * RetVal.fromInt. timeoutInMS is passed on without any range check.
     */
    @Override
    public RetVal checkNetAddrsSetupStatus(int timeoutInMS) {
        isValid();
        return RetVal.fromInt(checkNetAddrsSetupStatus(nobj, timeoutInMS));
    }

    /**
     * Returns the native boolean as is. The password string is handed over unchanged, null
     * included.
     */
    @Override
    public boolean checkUserPassword(String password) {
        isValid();
        return checkUserPassword(nobj, password);
    }

    /**
     * ConfigType is reduced to its id() int, which is the "config" argument of the native getter.
     * A null type throws NullPointerException here, after isValid and before any native call.
     * Section and item are forwarded as given.
     */
    @Override
    public boolean configGetBoolean(ConfigType type, String section, String item) {
        isValid();
        return configGetBoolean(nobj, type.id(), section, item);
    }

    @Override
    public int configGetInt32(ConfigType type, String section, String item) {
        isValid();
        return configGetInt32(nobj, type.id(), section, item);
    }

    @Override
    public String configGetString(ConfigType type, String section, String item) {
        isValid();
        return configGetString(nobj, type.id(), section, item);
    }

    /**
     * The native result comes back in a Java int with no masking or range check in this wrapper,
     * the same as configGetUInt32 below.
     */
    @Override
    public int configGetUInt16(ConfigType type, String section, String item) {
        isValid();
        return configGetUInt16(nobj, type.id(), section, item);
    }

    @Override
    public int configGetUInt32(ConfigType type, String section, String item) {
        isValid();
        return configGetUInt32(nobj, type.id(), section, item);
    }

    /**
     * Passes the same type.id() value that the get and set wrappers use, so save and the accessors
     * refer to a config by one shared number.
     */
    @Override
    public RetVal configSave(ConfigType type) {
        isValid();
        return RetVal.fromInt(configSave(nobj, type.id()));
    }

    /**
     * The setters return a RetVal mapped from the native status, while the getters above return
     * the raw value with no status.
     */
    @Override
    public RetVal configSetBoolean(ConfigType type, String section, String item, boolean value) {
        isValid();
        return RetVal.fromInt(configSetBoolean(nobj, type.id(), section, item, value));
    }

    @Override
    public RetVal configSetInt32(ConfigType type, String section, String item, int value) {
        isValid();
        return RetVal.fromInt(configSetInt32(nobj, type.id(), section, item, value));
    }

    @Override
    public RetVal configSetString(ConfigType type, String section, String item, String value) {
        isValid();
        return RetVal.fromInt(configSetString(nobj, type.id(), section, item, value));
    }

    /**
     * The value is not limited to 16 bits before the native call. For example, 70000 reaches the
     * native configSetUInt16 as 70000, and what happens to it depends on the native side alone.
     */
    @Override
    public RetVal configSetUInt16(ConfigType type, String section, String item, int value) {
        isValid();
        return RetVal.fromInt(configSetUInt16(nobj, type.id(), section, item, value));
    }

    @Override
    public RetVal configSetUInt32(ConfigType type, String section, String item, int value) {
        isValid();
        return RetVal.fromInt(configSetUInt32(nobj, type.id(), section, item, value));
    }

    /**
     * The three longs are forwarded without any interpretation on the Java side. The meaning of
     * controlId is defined entirely by the native library.
     */
    @Override
    public RetVal debugControl(long controlId, long arg0, long arg1) {
        isValid();
        return RetVal.fromInt(debugControl(nobj, controlId, arg0, arg1));
    }

    /**
     * Synchronized, so two threads calling destroy at once cannot both pass isValid with the same
     * handle; the second one finds zero and throws. init holds the same lock, so init and destroy
     * never overlap on one instance. The other wrappers read nobj without taking this lock.
     */
    @Override
    synchronized public void destroy() {
        isValid();
        // The native release runs before the field is cleared. If it throws, nobj keeps its old
        // value and isValid still passes afterwards.
        destroy(nobj);
        // Clearing the handle makes every later interface call fail in isValid, instead of passing
        // the destroyed handle back into native code.
        nobj = 0;
    }

    /**
     * The addToFMQ flag is forwarded unchanged. The down- and up-stream cancels are separate
     * native calls with the same shape.
     */
    @Override
    public RetVal fmCancelAllDownStreams(boolean addToFMQ) {
        isValid();
        return RetVal.fromInt(fmCancelAllDownStreams(nobj, addToFMQ));
    }

    @Override
    public RetVal fmCancelAllUpStreams(boolean addToFMQ) {
        isValid();
        return RetVal.fromInt(fmCancelAllUpStreams(nobj, addToFMQ));
    }

    /**
     * requestId, url and size go to native code unchecked. An empty url or a negative size is
     * passed through exactly as given.
     */
    @Override
    public RetVal fmDownloadStream(long requestId, String url, long size) {
        isValid();
        return RetVal.fromInt(fmDownloadStream(nobj, requestId, url, size));
    }

    @Override
    public RetVal fmReset() {
        isValid();
        return RetVal.fromInt(fmReset(nobj));
    }

    /**
     * fileName is passed exactly as given. Unlike loadDynamicSBoxes, this wrapper does not make
     * the path canonical, so any relative path is resolved by the native side.
     */
    @Override
    public RetVal fmUploadStream(long requestId, String fileName, long size, int quality) {
        isValid();
        return RetVal.fromInt(fmUploadStream(nobj, requestId, fileName, size, quality));
    }

    @Override
    public RetVal getMyRoomsNParticipants(long requestId) {
        isValid();
        return RetVal.fromInt(getMyRoomsNParticipants(nobj, requestId));
    }

    @Override
    public RetVal imCancelAll(boolean addToIMQ) {
        isValid();
        return RetVal.fromInt(imCancelAll(nobj, addToIMQ));
    }

    /**
     * operation is a plain long with no Java-side enum, so valid values are defined only by the
     * native library.
     */
    @Override
    public RetVal imControl(long operation, String roomURI, String who) {
        isValid();
        return RetVal.fromInt(imControl(nobj, operation, roomURI, who));
    }

    @Override
    public RetVal imDisconnect() {
        isValid();
        return RetVal.fromInt(imDisconnect(nobj));
    }

    @Override
    public RetVal imGetAvailFileServerURI(long requestId) {
        isValid();
        return RetVal.fromInt(imGetAvailFileServerURI(nobj, requestId));
    }

    /**
     * lastId is forwarded unchanged. The wrapper keeps no record of which id was last requested,
     * so callers must track it themselves.
     */
    @Override
    public RetVal imGetMsgs(long lastId) {
        isValid();
        return RetVal.fromInt(imGetMsgs(nobj, lastId));
    }

    @Override
    public RetVal imReset() {
        isValid();
        return RetVal.fromInt(imReset(nobj));
    }

    /**
     * The wrapper passes the same byte array reference it received; it neither copies it nor
     * checks its contents.
     */
    @Override
    public RetVal imSendMsg(long requestId, byte[] json) {
        isValid();
        return RetVal.fromInt(imSendMsg(nobj, requestId, json));
    }

    /**
     * Stores the listener first and then calls native init. Because the method holds the instance
     * lock, this cannot overlap with destroy. A null listener is stored and forwarded as is.
     */
    @Override
    synchronized public RetVal init(Listener listener) {
        isValid();
        // Assigned before the native call, so the field already holds the listener while native
        // init is running.
        this.mListener = listener;
        return RetVal.fromInt(init(nobj, listener));
    }

    @Override
    public boolean isObjectAuthInfoNeeded() {
        isValid();
        return isObjectAuthInfoNeeded(nobj);
    }

    @Override
    public boolean isReady() {
        isValid();
        return isReady(nobj);
    }

    @Override
    public boolean isUserAuthInfoNeeded() {
        isValid();
        return isUserAuthInfoNeeded(nobj);
    }

    /**
     * Takes nothing but the handle. Each call performs one native step and returns its status as a
     * RetVal; this class never calls it by itself.
     */
    @Override
    public RetVal iterateProc() {
        isValid();
        return RetVal.fromInt(iterateProc(nobj));
    }

    /**
     * Resolves fileName to a canonical absolute path before the native call. For example,
     * "boxes.bin" with a working directory of /opt/app reaches native code as
     * "/opt/app/boxes.bin", with any symbolic links resolved.
     */
    @Override
    public RetVal loadDynamicSBoxes(String fileName) throws IOException {
        isValid();
        // Creating a File does not touch the file system. Only getCanonicalPath below may do so,
        // and an IOException it throws propagates before the native method is reached.
        File f = new File(fileName);
        return RetVal.fromInt(loadDynamicSBoxes(nobj, f.getCanonicalPath()));
    }

    @Override
    public RetVal loadSavedAuthInfo() {
        isValid();
        return RetVal.fromInt(loadSavedAuthInfo(nobj));
    }

    /**
     * controlId is reduced with value(), while arg0, arg1 and arg2 are forwarded as given. A null
     * controlId throws NullPointerException before the native call.
     */
    @Override
    public RetVal meControl(MediaEngineControlType controlId, int arg0, int arg1, String arg2) {
        isValid();
        return RetVal.fromInt(meControl(nobj, controlId.value(), arg0, arg1, arg2));
    }

    /**
     * Returns the native long directly, with no RetVal mapping and no unit conversion in Java.
     */
    @Override
    public long meGetCallRunningTime() {
        isValid();
        return meGetCallRunningTime(nobj);
    }

    /**
     * streamType is reduced to its value(); the packet array reference is passed on without
     * copying or a length check.
     */
    @Override
    public RetVal mePutSendingRTPPacket(StreamType streamType, byte[] pkt) {
        isValid();
        return RetVal.fromInt(mePutSendingRTPPacket(nobj, streamType.value(), pkt));
    }

    /**
     * Returns the raw native int rather than a RetVal, as do the other nc methods typed int here,
     * so callers have to interpret those codes themselves.
     */
    @Override
    public int ncBigFileInit(String path) {
        isValid();
        return ncBigFileInit(nobj, path);
    }

    @Override
    public int ncBigFileInitSuccess() {
        isValid();
        return ncBigFileInitSuccess(nobj);
    }

    @Override
    public int ncBigFileProgress(String path) {
        isValid();
        return ncBigFileProgress(nobj, path);
    }

    /**
     * ip_port is one string. Java does not split or check it, whereas spalMPPing takes ip and port
     * as separate arguments.
     */
    @Override
    public int ncConnect(String ip_port) {
        isValid();
        return ncConnect(nobj, ip_port);
    }

    /**
     * Void on both sides, so the only failure this wrapper can report is the isValid exception.
     */
    @Override
    public void ncEnableRTPKeyCB(boolean enable) {
        isValid();
        ncEnableRTPKeyCB(nobj, enable);
    }

    @Override
    public int ncEraseByForce() {
        isValid();
        return ncEraseByForce(nobj);
    }

    @Override
    public int ncFinishRemoteErase() {
        isValid();
        return ncFinishRemoteErase(nobj);
    }

    /**
     * Whatever array the native method returns, null included, reaches the caller unchanged. The
     * same holds for the CR and CS key getters below.
     */
    @Override
    public byte[] ncGetCPSKey() {
        isValid();
        return ncGetCPSKey(nobj);
    }

    @Override
    public byte[] ncGetCRKey() {
        isValid();
        return ncGetCRKey(nobj);
    }

    @Override
    public byte[] ncGetCSKey() {
        isValid();
        return ncGetCSKey(nobj);
    }

    @Override
    public long ncGetFwVersion() {
        isValid();
        return ncGetFwVersion(nobj);
    }

    @Override
    public long ncGetGroup() {
        isValid();
        return ncGetGroup(nobj);
    }

    @Override
    public int ncGetLevel() {
        isValid();
        return ncGetLevel(nobj);
    }

    /**
     * The basic and high module ids are fetched by two separate native calls and are not combined
     * on the Java side.
     */
    @Override
    public long ncGetModuleIDBasic() {
        isValid();
        return ncGetModuleIDBasic(nobj);
    }

    @Override
    public long ncGetModuleIDHigh() {
        isValid();
        return ncGetModuleIDHigh(nobj);
    }

    @Override
    public String ncGetModuleKey() {
        isValid();
        return ncGetModuleKey(nobj);
    }

    /**
     * idx and length are forwarded without bounds checks; the returned array comes straight from
     * native code.
     */
    @Override
    public byte[] ncGetMsgDecKss(int idx, int length) {
        isValid();
        return ncGetMsgDecKss(nobj, idx, length);
    }

    @Override
    public byte[] ncGetMsgEncHash(byte[] data) {
        isValid();
        return ncGetMsgEncHash(nobj, data);
    }

    @Override
    public byte[] ncGetMsgEncKss(int idx, int length) {
        isValid();
        return ncGetMsgEncKss(nobj, idx, length);
    }

    /**
     * The short array is passed by reference as received, and the result array is returned
     * unchanged.
     */
    @Override
    public byte[] ncGetMsgEncSKey(int idx, short[] op) {
        isValid();
        return ncGetMsgEncSKey(nobj, idx, op);
    }

    @Override
    public byte[] ncGetRemoteEraseRes() {
        isValid();
        return ncGetRemoteEraseRes(nobj);
    }

    /**
     * Forwards six values in the same order as the native signature. None of the arrays is checked
     * for null or length here, and the native int is mapped through RetVal.
     */
    @Override
    public RetVal ncInitMsgDec(int idx, byte[] data, byte[] iv, byte[] kss, byte[] sskey, int ver) {
        isValid();
        return RetVal.fromInt(ncInitMsgDec(nobj, idx, data, iv, kss, sskey, ver));
    }

    @Override
    public RetVal ncInitMsgEnc(byte[] data, int ver) {
        isValid();
        return RetVal.fromInt(ncInitMsgEnc(nobj, data, ver));
    }

    /**
     * length is forwarded independently of data.length. The wrapper does not compare the two, so a
     * mismatch is left to the native side.
     */
    @Override
    public RetVal ncInputCPSKey(byte[] data, int length, int enable_csp) {
        isValid();
        return RetVal.fromInt(ncInputCPSKey(nobj, data, length, enable_csp));
    }

    /**
     * Same shape as ncInputCPSKey: size travels separately from the array and enable_csp is a
     * plain int.
     */
    @Override
    public RetVal ncInputCRKeyAndPrepareCPSKey(byte[] data, int size, int enable_csp) {
        isValid();
        return RetVal.fromInt(ncInputCRKeyAndPrepareCPSKey(nobj, data, size, enable_csp));
    }

    @Override
    public RetVal ncInputCSKeyAndPrepareCRKey(byte[] data) {
        isValid();
        return RetVal.fromInt(ncInputCSKeyAndPrepareCRKey(nobj, data));
    }

    /**
     * The four installed and integrity checks each return the native boolean directly, with no
     * status code.
     */
    @Override
    public boolean ncIsCSPInstalled() {
        isValid();
        return ncIsCSPInstalled(nobj);
    }

    @Override
    public boolean ncIsCSPIntegritySuccess() {
        isValid();
        return ncIsCSPIntegritySuccess(nobj);
    }

    @Override
    public boolean ncIsKeyTableInstalled() {
        isValid();
        return ncIsKeyTableInstalled(nobj);
    }

    @Override
    public boolean ncIsKeyTableIntegritySuccess() {
        isValid();
        return ncIsKeyTableIntegritySuccess(nobj);
    }

    /**
     * The certificate bytes come back as the native array. ncReleaseRootCACert is a separate call
     * returning a RetVal.
     */
    @Override
    public byte[] ncLoadRootCACert() {
        isValid();
        return ncLoadRootCACert(nobj);
    }

    @Override
    public RetVal ncPrepareCSKey() {
        isValid();
        return RetVal.fromInt(ncPrepareCSKey(nobj));
    }

    @Override
    public RetVal ncPrepareDiagResult() {
        isValid();
        return RetVal.fromInt(ncPrepareDiagResult(nobj));
    }

    @Override
    public int ncPrepareModuleInfo() {
        isValid();
        return ncPrepareModuleInfo(nobj);
    }

    /**
     * dataIn is passed by reference and the native int is returned raw. ncGetRemoteEraseRes is a
     * separate call that returns bytes.
     */
    @Override
    public int ncPrepareRemoteEraseRes(byte[] dataIn) {
        isValid();
        return ncPrepareRemoteEraseRes(nobj, dataIn);
    }

    @Override
    public RetVal ncReleaseRootCACert() {
        isValid();
        return RetVal.fromInt(ncReleaseRootCACert(nobj));
    }

    /**
     * The three key setters are void and return no status; each passes its array reference
     * unchanged.
     */
    @Override
    public void ncSetCPSKey(byte[] cpskey) {
        isValid();
        ncSetCPSKey(nobj, cpskey);
    }

    @Override
    public void ncSetCRKey(byte[] crkey) {
        isValid();
        ncSetCRKey(nobj, crkey);
    }

    @Override
    public void ncSetCSKey(byte[] cskey) {
        isValid();
        ncSetCSKey(nobj, cskey);
    }

    /**
     * The deep flag is forwarded unchanged and its effect is defined natively.
     */
    @Override
    public RetVal removeAuthInfo(boolean deep) {
        isValid();
        return RetVal.fromInt(removeAuthInfo(nobj, deep));
    }

    @Override
    public RetVal resetTLSContext() {
        isValid();
        return RetVal.fromInt(resetTLSContext(nobj));
    }

    @Override
    public RetVal setupNetAddrs() {
        isValid();
        return RetVal.fromInt(setupNetAddrs(nobj));
    }

    /**
     * The SID is unwrapped with value() into the int the native call expects. A null sid throws
     * NullPointerException before native code runs.
     */
    @Override
    public RetVal spalAcceptCall(SID sid) {
        isValid();
        return RetVal.fromInt(spalAcceptCall(nobj, sid.value()));
    }

    @Override
    public RetVal spalAddHeaderWithValueToMsg(long requestId, String headerName, String headerValue) {
        isValid();
        return RetVal.fromInt(spalAddHeaderWithValueToMsg(nobj, requestId, headerName, headerValue));
    }

    @Override
    public RetVal spalCloseCall(SID sid) {
        isValid();
        return RetVal.fromInt(spalCloseCall(nobj, sid.value()));
    }

    /**
     * The native int is mapped through CallState.fromInt instead of RetVal, so this call returns a
     * state and no status.
     */
    @Override
    public CallState spalGetCallState(SID sid) {
        isValid();
        return CallState.fromInt(spalGetCallState(nobj, sid.value()));
    }

    /**
     * Both sid and streamType are reduced to ints, and the result is mapped through
     * MediaConnectType.fromInt.
     */
    @Override
    public MediaConnectType spalGetMediaConnectType(SID sid, StreamType streamType) {
        isValid();
        return MediaConnectType.fromInt(spalGetMediaConnectType(nobj,
                sid.value(), streamType.value()));
    }

    /**
     * The count is returned raw. spalGetNumOfCalls below has the same form.
     */
    @Override
    public int spalGetNumOfActiveCalls() {
        isValid();
        return spalGetNumOfActiveCalls(nobj);
    }

    @Override
    public int spalGetNumOfCalls() {
        isValid();
        return spalGetNumOfCalls(nobj);
    }

    /**
     * The native int is mapped through RegisterState.fromInt.
     */
    @Override
    public RegisterState spalGetRegisterState() {
        isValid();
        return RegisterState.fromInt(spalGetRegisterState(nobj));
    }

    @Override
    public RetVal spalGetRetValForPrepareInvite() {
        isValid();
        return RetVal.fromInt(spalGetRetValForPrepareInvite(nobj));
    }

    /**
     * The header value string comes back unchanged from native code, null included.
     */
    @Override
    public String spalGetValueWithHeaderFromMsg(long requestId, String headerName) {
        isValid();
        return spalGetValueWithHeaderFromMsg(nobj, requestId, headerName);
    }

    /**
     * Both SIDs are unwrapped with value(), so passing null for either throws NullPointerException
     * before the native call.
     */
    @Override
    public RetVal spalInvite(SID sid, SID referCallingSid, boolean showVideo) {
        isValid();
        return RetVal.fromInt(spalInvite(nobj, sid.value(), referCallingSid.value(), showVideo));
    }

    /**
     * Unwraps three SIDs in order: sid, referCallingSid, referredSid. The native signature depends
     * on that order.
     */
    @Override
    public RetVal spalInviteWithReferredCall(SID sid, SID referCallingSid,
            SID referredSid, boolean showVideo) {
        isValid();
        return RetVal.fromInt(spalInviteWithReferredCall(nobj, sid.value(), referCallingSid.value(),
                referredSid.value(), showVideo));
    }

    @Override
    public RetVal spalKeepAlive() {
        isValid();
        return RetVal.fromInt(spalKeepAlive(nobj));
    }

    @Override
    public RetVal spalMPDisconnectCtrlSession(SID sid, StreamType streamType) {
        isValid();
        return RetVal.fromInt(spalMPDisconnectCtrlSession(nobj, sid.value(), streamType.value()));
    }

    /**
     * ip and port travel separately here, while spalMPUpdateMediaSocket takes one ip_port string.
     */
    @Override
    public RetVal spalMPPing(SID sid, StreamType streamType, String ip, int port) {
        isValid();
        return RetVal.fromInt(spalMPPing(nobj, sid.value(), streamType.value(), ip, port));
    }

    /**
     * expires is forwarded as a plain int with no range check.
     */
    @Override
    public RetVal spalMPRefresh(SID sid, StreamType streamType, int expires) {
        isValid();
        return RetVal.fromInt(spalMPRefresh(nobj, sid.value(), streamType.value(), expires));
    }

    @Override
    public RetVal spalMPUpdateMediaSocket(SID sid, StreamType streamType, String ip_port) {
        isValid();
        return RetVal.fromInt(spalMPUpdateMediaSocket(nobj, sid.value(), streamType.value(), ip_port));
    }

    /**
     * The native int is wrapped in a new SID instead of a RetVal, whatever its value, so this call
     * itself returns no status code.
     */
    @Override
    public SID spalPrepareInvite(String callerId, String calleeId, int bitWiseVideoClient, String jsonString) {
        isValid();
        return new SID(spalPrepareInvite(nobj, callerId, calleeId, bitWiseVideoClient, jsonString));
    }

    /**
     * Takes calleeId before callerId, in both this signature and the native one, which is the
     * reverse of spalPrepareInvite. Swapped strings still compile, so the order has to be checked
     * by eye.
     */
    @Override
    public RetVal spalReferCall(SID sid, String calleeId, String callerId, int bitWiseVideoClient, String jsonString) {
        isValid();
        return RetVal.fromInt(spalReferCall(nobj, sid.value(), calleeId, callerId, bitWiseVideoClient, jsonString));
    }

    @Override
    public RetVal spalReferCallWithReplaceCall(SID sid, SID referredSid) {
        isValid();
        return RetVal.fromInt(spalReferCallWithReplaceCall(nobj, sid.value(), referredSid.value()));
    }

    @Override
    public RetVal spalRegister() {
        isValid();
        return RetVal.fromInt(spalRegister(nobj));
    }

    @Override
    public RetVal spalRegisterRefresh() {
        isValid();
        return RetVal.fromInt(spalRegisterRefresh(nobj));
    }

    /**
     * Same as spalRegisterRefresh, plus an expires value passed through unchanged.
     */
    @Override
    public RetVal spalRegisterRefresh2(int expires) {
        isValid();
        return RetVal.fromInt(spalRegisterRefresh2(nobj, expires));
    }

    @Override
    public RetVal spalRemoveInvitePrepared(SID sid) {
        isValid();
        return RetVal.fromInt(spalRemoveInvitePrepared(nobj, sid.value()));
    }

    @Override
    public RetVal spalReset() {
        isValid();
        return RetVal.fromInt(spalReset(nobj));
    }

    @Override
    public RetVal spalResetTransport() {
        isValid();
        return RetVal.fromInt(spalResetTransport(nobj));
    }

    /**
     * keyCode and duration are forwarded as plain ints with no validation.
     */
    @Override
    public RetVal spalSendDTMF(SID sid, int keyCode, int duration) {
        isValid();
        return RetVal.fromInt(spalSendDTMF(nobj, sid.value(), keyCode, duration));
    }

    @Override
    public RetVal spalSendTextInCall(SID sid, String message) {
        isValid();
        return RetVal.fromInt(spalSendTextInCall(nobj, sid.value(), message));
    }

    @Override
    public RetVal spalSetItfIPAddrForMedia(SID sid, StreamType streamType, String itfIPAddr) {
        isValid();
        return RetVal.fromInt(spalSetItfIPAddrForMedia(nobj, sid.value(), streamType.value(), itfIPAddr));
    }

    @Override
    public RetVal spalUnregister() {
        isValid();
        return RetVal.fromInt(spalUnregister(nobj));
    }

    /**
     * CallUpdateType is reduced with value(); a null type throws NullPointerException before
     * native code.
     */
    @Override
    public RetVal spalUpdateCall(SID sid, CallUpdateType type) {
        isValid();
        return RetVal.fromInt(spalUpdateCall(nobj, sid.value(), type.value()));
    }

    @Override
    public RetVal spalUpdateCallMOH(SID sid, String sdpString) {
        isValid();
        return RetVal.fromInt(spalUpdateCallMOH(nobj, sid.value(), sdpString));
    }

    /**
     * Seven values are forwarded by position, six of them strings. Reordering parameters here or
     * in the native declaration compiles without error but silently swaps values.
     */
    @Override
    public RetVal uamAuthObjectAccountUrgently(long requestId, String objectId, String challenge, String response, String algorithm,
                                               String nonce, String opaque) {
        isValid();
        return RetVal.fromInt(uamAuthObjectAccountUrgently(nobj, requestId, objectId, challenge, response, algorithm, nonce, opaque));
    }

    /**
     * Returns the digest string computed by the native side. No hashing happens in Java.
     */
    @Override
    public String uamCalculateAuthNumberDigest(String nonce, String opaque, String userPassword) {
        isValid();
        return uamCalculateAuthNumberDigest(nobj, nonce, opaque, userPassword);
    }

    /**
     * what and force are forwarded unchanged; valid values for what are defined natively.
     */
    @Override
    public RetVal uamCancelAll(int what, boolean force) {
        isValid();
        return RetVal.fromInt(uamCancelAll(nobj, what, force));
    }

    @Override
    public RetVal uamConfirmMissedCalls(long requestId) {
        isValid();
        return RetVal.fromInt(uamConfirmMissedCalls(nobj, requestId));
    }

    @Override
    public RetVal uamCreateJContactInfo(String name, String staffID, int qid, String excludeClassId) {
        isValid();
        return RetVal.fromInt(uamCreateJContactInfo(nobj, name, staffID, qid, excludeClassId));
    }

    @Override
    public RetVal uamCreateObjectAccount(String userIMEI) {
        isValid();
        return RetVal.fromInt(uamCreateObjectAccount(nobj, userIMEI));
    }

    /**
     * The four strings keep their positions in the native call. null values are not rejected here.
     */
    @Override
    public RetVal uamCreateUserAccount(
            String authNumber, String password, String staffNumber, String staffName) {
        isValid();
        return RetVal.fromInt(uamCreateUserAccount(
                nobj, authNumber, password, staffNumber, staffName));
    }

    @Override
    public RetVal uamDeleteJContactInfo(String qid) {
        isValid();
        return RetVal.fromInt(uamDeleteJContactInfo(nobj, qid));
    }

    @Override
    public RetVal uamDeleteObjectAccount(String userIMEI, String userPassword) {
        isValid();
        return RetVal.fromInt(uamDeleteObjectAccount(nobj, userIMEI, userPassword));
    }

    @Override
    public RetVal uamDeleteUserAccount(String userPassword) {
        isValid();
        return RetVal.fromInt(uamDeleteUserAccount(nobj, userPassword));
    }

    @Override
    public RetVal uamDisconnect(int what) {
        isValid();
        return RetVal.fromInt(uamDisconnect(nobj, what));
    }

    @Override
    public RetVal uamGetAllStreamData(int type, long requestId, byte[] key) {
        isValid();
        return RetVal.fromInt(uamGetAllStreamData(nobj, type, requestId, key));
    }

    /**
     * Eight values are forwarded positionally. begin and count are not range-checked.
     */
    @Override
    public RetVal uamGetJContactInfo(int type, long phoneNumber, String qid, int college, int begin, int count, int flags) {
        isValid();
        return RetVal.fromInt(uamGetJContactInfo(
                nobj, type, phoneNumber, qid, college, begin, count, flags));
    }

    @Override
    public RetVal uamGetMissedCalls(long lastCseq) {
        isValid();
        return RetVal.fromInt(uamGetMissedCalls(nobj, lastCseq));
    }

    @Override
    public RetVal uamGetOrgChildNodeList(
            long requestId, int bitwiseOrgPrivFlags, int flags) {
        isValid();
        return RetVal.fromInt(uamGetOrgChildNodeList(
                nobj, requestId, bitwiseOrgPrivFlags, flags));
    }

    /**
     * begin and count go straight to the native call with no bounds checks.
     */
    @Override
    public RetVal uamGetOrgDivisionAndRankTable(int begin, int count) {
        isValid();
        return RetVal.fromInt(uamGetOrgDivisionAndRankTable(nobj, begin, count));
    }

    @Override
    public RetVal uamGetOrgJGroupChildNodeList(
            long requestId, int bitwiseJGroupPrivFlags, int flags) {
        isValid();
        return RetVal.fromInt(uamGetOrgJGroupChildNodeList(
                nobj, requestId, bitwiseJGroupPrivFlags, flags));
    }

    @Override
    public RetVal uamGetOrgJGroupTable(int level) {
        isValid();
        return RetVal.fromInt(uamGetOrgJGroupTable(nobj, level));
    }

    @Override
    public RetVal uamGetOrgTable(int level) {
        isValid();
        return RetVal.fromInt(uamGetOrgTable(nobj, level));
    }

    @Override
    public RetVal uamGetPrivInfoCont(int bitwisePrivFlags, long requestId) {
        isValid();
        return RetVal.fromInt(uamGetPrivInfoCont(nobj, bitwisePrivFlags, requestId));
    }

    @Override
    public RetVal uamGetUAMRealm(String location) {
        isValid();
        return RetVal.fromInt(uamGetUAMRealm(nobj, location));
    }

    /**
     * Nine profile values are forwarded in the order of the native signature. Java applies no
     * defaults or checks.
     */
    @Override
    public RetVal uamGetUserAccountInfo(
            int gender, long birthday, String nick, String photoURL,
            int maritalStatus, int weight, int height, int bloodType, int flags) {
        isValid();
        return RetVal.fromInt(uamGetUserAccountInfo(nobj, gender, birthday, nick,
                photoURL, maritalStatus, weight, height, bloodType, flags));
    }

    @Override
    public RetVal uamGetUserAccountStatus(int portraitCS, long hpCS, String regionCodeCS, String origIMEICS) {
        isValid();
        return RetVal.fromInt(uamGetUserAccountStatus(nobj, portraitCS, hpCS, regionCodeCS, origIMEICS));
    }

    /**
     * Eleven arguments, nine of them strings, are forwarded in the same order as the native
     * declaration. Matching positions here is the only thing that keeps challenge, response,
     * nonce, cnonce and the rest where native code expects them.
     */
    @Override
    public RetVal uamLoginObjectAccount(
            long requestId, boolean isServer, String objectId, String challenge, String response,
            String algorithm, String nonce, String cnonce, String opaque, String qop, boolean forceSW) {
        isValid();
        return RetVal.fromInt(uamLoginObjectAccount(nobj, requestId, isServer, objectId,
                challenge, response, algorithm, nonce, cnonce, opaque, qop, forceSW));
    }

    @Override
    public RetVal uamLoginUserAccount(String authCode, String simIMEI, String origIMEI, boolean forceSW) {
        isValid();
        return RetVal.fromInt(uamLoginUserAccount(nobj, authCode, simIMEI, origIMEI, forceSW));
    }

    @Override
    public RetVal uamLoginUserAccountUrgently(String serverName, String authNumber, String password, boolean forceSW) {
        isValid();
        return RetVal.fromInt(uamLoginUserAccountUrgently(nobj, serverName, authNumber, password, forceSW));
    }

    /**
     * LogoutType is reduced with id(), and simIMEI is forwarded as given.
     */
    @Override
    public RetVal uamLogout(LogoutType type, String simIMEI) {
        isValid();
        return RetVal.fromInt(uamLogout(nobj, type.id(), simIMEI));
    }

    @Override
    public RetVal uamLogoutUrgently() {
        isValid();
        return RetVal.fromInt(uamLogoutUrgently(nobj));
    }

    @Override
    public RetVal uamRequestNewAuthCode(String authCode) {
        isValid();
        return RetVal.fromInt(uamRequestNewAuthCode(nobj, authCode));
    }

    @Override
    public RetVal uamRequestNewAuthNumber(String simIMEI) {
        isValid();
        return RetVal.fromInt(uamRequestNewAuthNumber(nobj, simIMEI));
    }

    @Override
    public RetVal uamRequestNewAuthNumberUrgently() {
        isValid();
        return RetVal.fromInt(uamRequestNewAuthNumberUrgently(nobj));
    }

    @Override
    public RetVal uamReset() {
        isValid();
        return RetVal.fromInt(uamReset(nobj));
    }

    /**
     * requestId is an int here, while the other request-taking wrappers use long. SearchType is
     * reduced with id().
     */
    @Override
    public RetVal uamSearch(
            int requestId, long bitwiseOpt, SearchType type, String keyword, int maxCount) {
        isValid();
        return RetVal.fromInt(uamSearch(nobj, requestId, bitwiseOpt, type.id(), keyword, maxCount));
    }

    /**
     * The four byte arrays and changeQID are forwarded by reference and value without any check.
     */
    @Override
    public RetVal uamUpdateJContactInfo(String staffID, byte[] uploadPhoto, byte[] uploadSound, byte[] removeFiles, byte[] customNickName, int changeQID) {
        isValid();
        return RetVal.fromInt(uamUpdateJContactInfo(nobj, staffID, uploadPhoto, uploadSound,
                removeFiles, customNickName, changeQID));
    }

    @Override
    public RetVal uamUpdateObjectAccountInfo(String sip, String origIMEI, String imOri, String password) {
        isValid();
        return RetVal.fromInt(uamUpdateObjectAccountInfo(nobj, sip, origIMEI, imOri, password));
    }

    @Override
    public RetVal uamUpdateObjectBlockFlags(String blockStrangerInCall, int bitwiseRejectControl, String overrideFilterSIP, String allowOverrideFlags) {
        isValid();
        return RetVal.fromInt(uamUpdateObjectBlockFlags(nobj, blockStrangerInCall,
                bitwiseRejectControl, overrideFilterSIP, allowOverrideFlags));
    }

    @Override
    public RetVal uamUpdateObjectCallForwardNumber(String targetNumber) {
        isValid();
        return RetVal.fromInt(uamUpdateObjectCallForwardNumber(nobj, targetNumber));
    }

    @Override
    public RetVal uamUpdateObjectDeclineMsgIdx(int idx) {
        isValid();
        return RetVal.fromInt(uamUpdateObjectDeclineMsgIdx(nobj, idx));
    }

    @Override
    public RetVal uamUpdateObjectRingTone(String removeTone) {
        isValid();
        return RetVal.fromInt(uamUpdateObjectRingTone(nobj, removeTone));
    }

    /**
     * nick and photoURL are strings, the four following values are byte arrays, and
     * acceptQIDReffer is an int; all keep their positions.
     */
    @Override
    public RetVal uamUpdateUserAccountInfo(String nick, String photoURL, byte[] uploadPhoto, byte[] uploadSound, byte[] customNickName, byte[] referQID, int acceptQIDReffer) {
        isValid();
        return RetVal.fromInt(uamUpdateUserAccountInfo(nobj, nick, photoURL,
                uploadPhoto, uploadSound, customNickName, referQID, acceptQIDReffer));
    }

    @Override
    public RetVal uamUpdateUserAccountTAFIC(int country, int flags) {
        isValid();
        return RetVal.fromInt(uamUpdateUserAccountTAFIC(nobj, country, flags));
    }

    @Override
    public RetVal uamUpdateUserPassphraseUrgently(String newPassphrase) {
        isValid();
        return RetVal.fromInt(uamUpdateUserPassphraseUrgently(nobj, newPassphrase));
    }

    /**
     * local and remote are plain Objects with no type check in Java. codecId becomes the native
     * method's fourth argument, which that declaration names mode.
     */
    @Override
    public void vlStart(Object local, Object remote, int codecId) {
        isValid();
        vlStart(nobj, local, remote, codecId);
    }

    /**
     * Void on both sides; only the isValid exception can signal failure.
     */
    @Override
    public void vlStop() {
        isValid();
        vlStop(nobj);
    }

    // creation method.
    native private long create(String host, String lnpRoot, String lnpKey);
    //destroy the instance created in the native method.
    native private void destroy(long nobj);
    // The real init function in native library.
    native private int init(long nobj, Listener listener);

    /**
     * Each private native method takes the handle as its first argument. It shares its name with
     * an interface wrapper and is told apart from it by that leading long, so only the wrappers
     * call it.
     */
    native private int iterateProc(long nobj);

    /**
     * Returns the raw status int that the wrapper maps through RetVal.fromInt.
     */
    native private int checkNetAddrsSetupStatus(long nobj, int timeoutInMS);
    native private boolean checkUserPassword(long nobj, String password);

    // interfaces for config operations.
    native private boolean configGetBoolean(long nobj, int config, String section, String item);
    /**
     * config carries the ConfigType id() value that the public wrappers compute.
     */
    native private int configGetInt32(long nobj, int config, String section, String item);
    native private String configGetString(long nobj, int config, String section, String item);
    native private int configGetUInt16(long nobj, int config, String section, String item);
    native private int configGetUInt32(long nobj, int config, String section, String item);
    native private int configSave(long nobj, int config);
    native private int configSetBoolean(long nobj, int config, String section, String item, boolean value);
    native private int configSetInt32(long nobj, int config, String section, String item, int value);
    native private int configSetString(long nobj, int config, String section, String item, String value);
    native private int configSetUInt16(long nobj, int config, String section, String item, int value);
    native private int configSetUInt32(long nobj, int config, String section, String item, int value);

    // interfaces for debug operations.
    native private int debugControl(long nobj, long controlId, long arg0, long arg1);

    // interfaces for FM
    native private int fmCancelAllDownStreams(long nobj, boolean addToFMQ);
    native private int fmCancelAllUpStreams(long nobj, boolean addToFMQ);
    /**
     * requestId and size are longs here, matching the wrapper signature one-to-one.
     */
    native private int fmDownloadStream(long nobj, long requestId, String url, long size);
    native private int fmReset(long nobj);
    native private int fmUploadStream(long nobj, long requestId, String fileName, long size, int quality);

    // Interfaces for IM
    native private int getMyRoomsNParticipants(long nobj, long requestId);
    native private int imCancelAll(long nobj, boolean addToIMQ);
    native private int imControl(long nobj, long operation, String roomURI, String who);
    native private int imDisconnect(long nobj);
    native private int imGetAvailFileServerURI(long nobj, long requestId);
    native private int imGetMsgs(long nobj, long lastId);
    native private int imReset(long nobj);
    native private int imSendMsg(long nobj, long requestId, byte[] json);

    // interfaces for authentication
    native private boolean isObjectAuthInfoNeeded(long nobj);
    native private boolean isReady(long nobj);
    native private boolean isUserAuthInfoNeeded(long nobj);
    /**
     * Receives the canonical path built by the wrapper, not the caller's original string.
     */
    native private int loadDynamicSBoxes(long nobj, String fileName);
    native private int loadSavedAuthInfo(long nobj);

    // interfaces for ME
    native private int meControl(long nobj, int controlId, int arg0, int arg1, String arg2);
    native private long meGetCallRunningTime(long nobj);
    native private int mePutSendingRTPPacket(long nobj, int streamType, byte[] pkt);

    // interfaces for NC
    native private int ncBigFileInit(long nobj, String path);
    native private int ncBigFileInitSuccess(long nobj);
    native private int ncBigFileProgress(long nobj, String path);
    native private int ncConnect(long nobj, String ip_port);
    native private void ncEnableRTPKeyCB(long nobj, boolean enable);
    native private int ncEraseByForce(long nobj);
    native private int ncFinishRemoteErase(long nobj);
    native private byte[] ncGetCPSKey(long nobj);
    native private byte[] ncGetCRKey(long nobj);
    native private byte[] ncGetCSKey(long nobj);
    native private long ncGetFwVersion(long nobj);
    native private long ncGetGroup(long nobj);
    native private int ncGetLevel(long nobj);
    native private long ncGetModuleIDBasic(long nobj);
    native private long ncGetModuleIDHigh(long nobj);
    native private String ncGetModuleKey(long nobj);
    native private byte[] ncGetMsgDecKss(long nobj, int idx, int length);
    native private byte[] ncGetMsgEncHash(long nobj, byte[] data);
    native private byte[] ncGetMsgEncKss(long nobj, int idx, int length);
    /**
     * The short array received by the wrapper arrives here unchanged.
     */
    native private byte[] ncGetMsgEncSKey(long nobj, int idx, short[] op);
    native private byte[] ncGetRemoteEraseRes(long nobj);
    native private int ncInitMsgDec(long nobj, int idx, byte[] data, byte[] iv, byte[] kss, byte[] sskey, int ver);
    native private int ncInitMsgEnc(long nobj, byte[] data, int ver);
    native private int ncInputCPSKey(long nobj, byte[] data, int length, int enable_csp);
    native private int ncInputCRKeyAndPrepareCPSKey(long nobj, byte[] data, int size, int enable_csp);
    native private int ncInputCSKeyAndPrepareCRKey(long nobj, byte[] data);
    native private boolean ncIsCSPInstalled(long nobj);
    native private boolean ncIsCSPIntegritySuccess(long nobj);
    native private boolean ncIsKeyTableInstalled(long nobj);
    native private boolean ncIsKeyTableIntegritySuccess(long nobj);
    native private byte[] ncLoadRootCACert(long nobj);
    native private int ncPrepareCSKey(long nobj);
    native private int ncPrepareDiagResult(long nobj);
    native private int ncPrepareModuleInfo(long nobj);
    native private int ncPrepareRemoteEraseRes(long nobj, byte[] dataIn);
    native private int ncReleaseRootCACert(long nobj);
    native private void ncSetCPSKey(long nobj, byte[] cpskey);
    native private void ncSetCRKey(long nobj, byte[] crkey);
    native private void ncSetCSKey(long nobj, byte[] cskey);

    // interfaces for authentication
    native private int removeAuthInfo(long nobj, boolean deep);
    native private int resetTLSContext(long nobj);
    native private int setupNetAddrs(long nobj);

    // interfaces for SPAL
    native private int spalAcceptCall(long nobj, int sid);
    native private int spalAddHeaderWithValueToMsg(long nobj, long requestId, String headerName, String headerValue);
    native private int spalCloseCall(long nobj, int sid);
    /**
     * The int returned here is the value the wrapper turns into a CallState.
     */
    native private int spalGetCallState(long nobj, int sid);
    native private int spalGetMediaConnectType(long nobj, int sid, int streamType);
    native private int spalGetNumOfActiveCalls(long nobj);
    native private int spalGetNumOfCalls(long nobj);
    native private int spalGetRegisterState(long nobj);
    native private int spalGetRetValForPrepareInvite(long nobj);
    native private String spalGetValueWithHeaderFromMsg(long nobj, long requestId, String headerName);
    native private int spalInvite(long nobj, int sid, int referCallingSid, boolean showVideo);
    native private int spalInviteWithReferredCall(long nobj, int sid, int referCallingSid, int referredSid, boolean showVideo);
    native private int spalKeepAlive(long nobj);
    native private int spalMPDisconnectCtrlSession(long nobj, int sid, int streamType);
    native private int spalMPPing(long nobj, int sid, int streamType, String ip, int port);
    native private int spalMPRefresh(long nobj, int sid, int streamType, int expires);
    native private int spalMPUpdateMediaSocket(long nobj, int sid, int streamType, String ip_port);
    /**
     * The int returned here becomes the SID handed back by spalPrepareInvite.
     */
    native private int spalPrepareInvite(long nobj, String callerId, String calleeId, int bitWiseVideoClient, String jsonString);
    native private int spalReferCall(long nobj, int sid, String calleeId, String callerId, int bitWiseVideoClient, String jsonString);
    native private int spalReferCallWithReplaceCall(long nobj, int sid, int referredSid);
    native private int spalRegister(long nobj);
    native private int spalRegisterRefresh(long nobj);
    native private int spalRegisterRefresh2(long nobj, int expires);
    native private int spalRemoveInvitePrepared(long nobj, int sid);
    native private int spalReset(long nobj);
    native private int spalResetTransport(long nobj);
    native private int spalSendDTMF(long nobj, int sid, int keyCode, int duration);
    native private int spalSendTextInCall(long nobj, int sid, String message);
    native private int spalSetItfIPAddrForMedia(long nobj, int sid, int streamType, String itfIPAddr);
    native private int spalUnregister(long nobj);
    native private int spalUpdateCall(long nobj, int sid, int type);
    native private int spalUpdateCallMOH(long nobj, int sid, String sdpString);

    // interfaces for user and object authentication.
    native private int uamAuthObjectAccountUrgently(long nobj, long requestId, String objectId, String challenge, String response, String algorithm, String nonce, String opaque);
    native private String uamCalculateAuthNumberDigest(long nobj, String nonce, String opaque, String userPassword);
    native private int uamCancelAll(long nobj, int what, boolean force);
    native private int uamConfirmMissedCalls(long nobj, long requestId);
    native private int uamCreateJContactInfo(long nobj, String name, String staffID, int qid, String excludeClassId);
    native private int uamCreateObjectAccount(long nobj, String userIMEI);
    native private int uamCreateUserAccount(long nobj, String authNumber, String password, String staffNumber, String staffName);
    native private int uamDeleteJContactInfo(long nobj, String qid);
    native private int uamDeleteObjectAccount(long nobj, String userIMEI, String userPassword);
    native private int uamDeleteUserAccount(long nobj, String userPassword);
    native private int uamDisconnect(long nobj, int what);
    native private int uamGetAllStreamData(long nobj, int type, long requestId, byte[] key);
    native private int uamGetJContactInfo(long nobj, int type, long phoneNumber, String qid, int college, int begin, int count, int flags);
    native private int uamGetMissedCalls(long nobj, long lastCseq);
    native private int uamGetOrgChildNodeList(long nobj, long requestId, int bitwiseOrgPrivFlags, int flags);
    native private int uamGetOrgDivisionAndRankTable(long nobj, int begin, int count);
    native private int uamGetOrgJGroupChildNodeList(long nobj, long requestId, int bitwiseJGroupPrivFlags, int flags);
    native private int uamGetOrgJGroupTable(long nobj, int level);
    native private int uamGetOrgTable(long nobj, int level);
    native private int uamGetPrivInfoCont(long nobj, int bitwisePrivFlags, long requestId);
    native private int uamGetUAMRealm(long nobj, String location);
    native private int uamGetUserAccountInfo(long nobj, int gender, long birthday, String nick, String photoURL, int maritalStatus, int weight, int height, int bloodType, int flags);
    native private int uamGetUserAccountStatus(long nobj, int portraitCS, long hpCS, String regionCodeCS, String origIMEICS);
    native private int uamLoginObjectAccount(long nobj, long requestId, boolean isServer, String objectId, String challenge,
                                     String response, String algorithm, String nonce, String cnonce, String opaque, String qop, boolean forceSW);
    native private int uamLoginUserAccount(long nobj, String authCode, String simIMEI, String origIMEI, boolean forceSW);
    native private int uamLoginUserAccountUrgently(long nobj, String serverName, String authNumber, String password, boolean forceSW);
    native private int uamLogout(long nobj, int type, String simIMEI);
    native private int uamLogoutUrgently(long nobj);
    native private int uamRequestNewAuthCode(long nobj, String authCode);
    native private int uamRequestNewAuthNumber(long nobj, String simIMEI);
    native private int uamRequestNewAuthNumberUrgently(long nobj);
    native private int uamReset(long nobj);
    /**
     * requestId is declared int, matching its public wrapper.
     */
    native private int uamSearch(long nobj, int requestId, long bitwiseOpt, int type, String keyword, int maxCount);
    native private int uamUpdateJContactInfo(long nobj, String staffID, byte[] uploadPhoto, byte[] uploadSound, byte[] removeFiles, byte[] customNickName, int changeQID);
    native private int uamUpdateObjectAccountInfo(long nobj, String sip, String origIMEI, String imOri, String password);
    native private int uamUpdateObjectBlockFlags(long nobj, String blockStrangerInCall, int bitwiseRejectControl, String overrideFilterSIP, String allowOverrideFlags);
    native private int uamUpdateObjectCallForwardNumber(long nobj, String targetNumber);
    native private int uamUpdateObjectDeclineMsgIdx(long nobj, int idx);
    native private int uamUpdateObjectRingTone(long nobj, String removeTone);
    native private int uamUpdateUserAccountInfo(long nobj, String nick, String photoURL, byte[] uploadPhoto, byte[] uploadSound, byte[] customNickName, byte[] referQID, int acceptQIDReffer);
    native private int uamUpdateUserAccountTAFIC(long nobj, int country, int flags);
    native private int uamUpdateUserPassphraseUrgently(long nobj, String newPassphrase);

    // Interfaces for VL
    native private void vlStart(long nobj, Object local, Object remote, int mode);
    /**
     * Takes only the handle and returns nothing.
     */
    native private void vlStop(long nobj);
}
