package com.branovex.sdk.vguard3.data;

/** One package of a remote-app check: its id and whether the loaded list names it. */
public class RemoteAppInfo {
    public final String pkgID;
    public final boolean listed;

    public RemoteAppInfo(String pkgID, boolean listed) {
        this.pkgID = pkgID;
        this.listed = listed;
    }
}
