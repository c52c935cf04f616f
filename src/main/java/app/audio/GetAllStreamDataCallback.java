package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

/**
 * Receives the pieces of a get-all-stream-data request, each keyed by streamId. Most callbacks
 * pass a chunkId and raw bytes for one kind of table or record, and the implementer must decode
 * them. The success and failure callbacks report the outcome, and success also carries a
 * forceComplete flag.
 */
public interface GetAllStreamDataCallback extends EngineListener {
    void onGetAllStreamDataSuccess(long streamId, boolean forceComplete);
    void onGetAllStreamDataFailure(long streamId, SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String info);
    void onGetAllStreamDataUserProfile(long streamId, int chunkId, byte[] data);
    void onGetAllStreamDataOrg(long streamId, int chunkId, byte[] data);
    void onGetAllStreamDataDivTable(long streamId, int chunkId, byte[] data);
    void onGetAllStreamDataJGroupTable(long streamId, int chunkId, byte[] data);
    void onGetAllStreamDataRankTable(long streamId, int chunkId, byte[] data);
    void onGetAllStreamDataObjects(long streamId, int chunkId, byte[] data);
    void onGetAllStreamDataPNumberList(long streamId, int chunkId, byte[] data);
    void onGetAllStreamDataCNumbers(long streamId, int chunkId, byte[] data);
    /**
     * Unlike the other chunk callbacks, this one also names the appId the bytes belong to.
     */
    void onGetAllStreamDataAppSpec(long streamId, int chunkId, String appId, byte[] data);
    void onGetAllStreamDataServerInfo(long streamId, int chunkId, byte[] data);
    void onGetAllStreamDataExtSIPServerInfo(long streamId, int chunkId, byte[] data);
    /**
     * Carries hasUserImage and two separate arrays, userImage and userSubImage, in place of a
     * single data array.
     */
    void onGetAllStreamDataUserImage(long streamId, int chunkId, boolean hasUserImage, byte[] userImage, byte[] userSubImage);
    void onGetAllStreamDataNotiBoardInfo(long streamId, int chunkId, byte[] data);
    void onGetAllStreamDataRootCNL(long streamId, int chunkId, byte[] data);
    void onGetAllStreamDataRootJCNL(long streamId, int chunkId, byte[] data);
    void onGetAllStreamDataOrgTable(long streamId, int chunkId, byte[] data);
}
