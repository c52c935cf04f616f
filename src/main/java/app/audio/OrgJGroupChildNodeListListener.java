/*
 * Paged group child-node callbacks. Both echo nodeId, offset and count; success adds a total, a
 * size and payload bytes.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public interface OrgJGroupChildNodeListListener extends EngineListener {
    void onGetOrgJGroupChildNodeListFailure(long nodeId, int offset, int count,
            SnailPhoneEngine.ErrorType error, SnailPhoneEngine.ReasonType reason, String message);

    void onGetOrgJGroupChildNodeListSuccess(long nodeId, int offset, int count,
            int total, int size, byte[] data);
}
