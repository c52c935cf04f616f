/*
 * Callbacks for a paged child-node request. Both echo nodeId, offset and count; success adds a
 * total, a size and payload bytes.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface OrgChildNodeListListener extends EngineListener {
    void onGetOrgChildNodeListFailure(long nodeId, int offset, int count,
            SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String message);

    void onGetOrgChildNodeListSuccess(long nodeId, int offset, int count,
            int total, int size, byte[] data);
}
