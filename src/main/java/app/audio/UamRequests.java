/*
 * Wraps the engine's UAM account calls for the manager it is given: cancelling requests, object
 * and user account login, call forward updates and user info updates. Each method reads
 * manager.engine when called, so initEngine must have run first. Object login adds a device string
 * built here, and user login resets stored versions when the org code or the email changes.
 */
package app.audio;

import android.os.Build;
import android.util.Log;

import com.ericssonlg.emc.R;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.Utilities.SynapseUtils;

public final class UamRequests {
    public final SnailPhoneManager manager;

    public UamRequests(SnailPhoneManager snailPhoneManager) {
        manager = snailPhoneManager;
    }

    public final SnailPhoneEngine.RetVal cancelAllRequests(int messageId) {
        return this.manager.engine.uamCancelAll(messageId, false);
    }

    public final SnailPhoneEngine.RetVal loginObjectAccount(
            long timeout,
            boolean enableDivChecker,
            String oauthtype,
            String accesstoken,
            String phonenum,
            String encchallengeinput,
            String devinfoinput) {
        SnailPhoneManager manager = this.manager;
        // For eMC builds, the version keeps only the text after the last '-'; for example,
        // "3.1-build-77" becomes "77", and a version without '-' stays whole.
        String appVersionString = SynapseUtils.getAppVersionString(manager.context);
        if (SynapseUtils.isFlavorname_eMC()) {
            String[] split_version = appVersionString.split("-");
            appVersionString = split_version[split_version.length - 1];
        }
        // When security functions are on for the default org code, "/vguard3" is appended to the
        // version.
        if (SynapseUtils.enabledSecurityFunctions(
                manager.context.getString(R.string.default_org_code))) {
            appVersionString = appVersionString + "/vguard3";
        }
        // The result has the form "and <release>|<version>|<model>", for example "and
        // 13|77/vguard3|<model>", and is sent alongside the caller's own devinfoinput.
        StringBuilder sb = new StringBuilder();
        sb.append("and ");
        String release = Build.VERSION.RELEASE;
        sb.append(release);
        sb.append("|");
        sb.append(appVersionString);
        sb.append("|");
        sb.append(Build.MODEL);
        String devinfoinput1 = sb.toString();
        // With push enabled, a non-empty registration id is sent as the device token. A null or
        // empty id, or push disabled, sends "" instead; the three calls differ only in that
        // argument.
        if (manager.config.parserHolder.isGcmEnabled()) {
            String deviceToken = manager.config.getGcmRegId();
            Log.i("SnailPhoneManager", "mCfgHandler.getFCMRegisterID() = " + deviceToken);
            if (deviceToken == null || deviceToken.length() <= 0) {
                return this.manager.engine.uamLoginObjectAccount(
                        timeout, enableDivChecker, oauthtype, accesstoken, phonenum,
                        encchallengeinput, devinfoinput, devinfoinput1, "", null, true);
            }
            return this.manager.engine.uamLoginObjectAccount(timeout, enableDivChecker, oauthtype,
                                                             accesstoken, phonenum,
                                                             encchallengeinput, devinfoinput,
                                                             devinfoinput1, deviceToken, null,
                                                             true);
        }
        return this.manager.engine.uamLoginObjectAccount(timeout, enableDivChecker, oauthtype,
                                                         accesstoken, phonenum, encchallengeinput,
                                                         devinfoinput, devinfoinput1, "", null,
                                                         true);
    }

    public final SnailPhoneEngine.RetVal loginUserAccount(String email, String password) {
        SnailPhoneManager manager = this.manager;
        // A null email skips the check and logs in with null. Otherwise, stored versions are reset
        // before login when the server org_code or the email differs from the stored one.
        if (email != null) {
            String serverOrgCode =
                    manager.config.getConfigString(SnailPhoneEngine.ConfigType.Server, "uamserver",
                                                   "org_code");
            if (!serverOrgCode.equals(manager.config.getOrgCode()) ||
                    !email.equals(manager.config.getEmailAddr())) {
                manager.config.resetVersions();
            }
        }
        return manager.engine.uamLoginUserAccount(null, email, password, true);
    }

    public final void updateCallForwardNumber(String forwardnum) {
        Log.i("SnailPhoneManager",
              "[SnailPhoneManager updateObjectCallForwardNumber] " + forwardnum);
        // The engine call's result is not returned to the caller.
        manager.engine.uamUpdateObjectCallForwardNumber(forwardnum);
    }

    public final SnailPhoneEngine.RetVal updateUserAccountInfo(String oauthtype, String accessToken,
                                                               byte[] devPropertiesH,
                                                               byte[] encProfileInput,
                                                               byte[] encDimgMetadata,
                                                               int oauthexpirytstamp) {
        // A null is passed between encDimgMetadata and the expiry timestamp.
        return this.manager.engine.uamUpdateUserAccountInfo(oauthtype, accessToken, devPropertiesH,
                                                            encProfileInput, encDimgMetadata, null,
                                                            oauthexpirytstamp);
    }
}
