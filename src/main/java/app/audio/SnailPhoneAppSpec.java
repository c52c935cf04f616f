/*
 * Answers the app's feature switches and settings from an SKV spec document held in parser. Every
 * query goes through getSpec, which reloads from disk whenever parser is null or not ready, so a
 * failed load is retried on the next query. Called without bytes, reloadSpec reads the merged
 * my_app_spec.skv, or app_spec.skv when that file is absent. Given new spec bytes, it carries two
 * sign-up keys over from app_spec.skv, writes the result to my_app_spec.skv and parses it. After
 * each successful load it pushes the encryption mode and transcoding switch into engine config
 * through core, and every method is synchronized so a reload never interleaves with a read.
 */
package app.audio;

import android.util.Log;

import app.util.CallMethodMapper;

import com.melridex.neutron.android.SKVParser;
import com.melridex.neutron.android.SKVWriter;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Spec flags come in four forms: unset means off and only "1" turns on; unset means on but a
 * present value must be "1"; unset means off and anything but "0" turns on; or unset means on and
 * anything but "0" stays on.
 */
public final class SnailPhoneAppSpec {
    /**
     * Owner supplying the data directory, engine config setters, the engine context read by
     * several queries, and the outbound server count.
     */
    public final SnailPhoneConfig core;
    /**
     * Current parsed spec; it is null between a failed load and the next successful one, and
     * reloadSpec destroys it before replacing it.
     */
    public SKVParser parser;

    public SnailPhoneAppSpec(SnailPhoneConfig owner) {
        this.core = owner;
        this.parser = null;
        // Loads from disk at once; parser was just set to null, so there is no old parser to
        // destroy.
        reloadSpec(null);
    }

    // Mode 0 matches by prefix ("ocmspf"), mode 1 by regular expression ("ocmsre"), any other mode always matches
    public synchronized boolean matchesPatternL(int matchType, String value) {
        boolean result;
        boolean matched;
        int mode = CallMethodMapper.mapMode(matchType);
        if (mode != 0) {
            if (mode == 1) {
                // An empty or whitespace-only regex never matches, and String.matches needs the
                // whole value to match, so pattern "02" accepts "02" but not "0212".
                String pattern = getSpec().getString("ocmsre", "l", "").trim();
                matched = pattern.length() > 0 && value.matches(pattern);
                return matched;
            }
            result = true;
        } else {
            String prefix = getSpec().getString("ocmspf", "l", "").trim();
            // An unset prefix trims to "" and never matches; prefix "070" accepts "0701234" but
            // not "1070".
            matched = prefix.length() > 0 && value.startsWith(prefix);
            return matched;
        }
        return result;
    }

    /**
     * Same three-way check as matchesPatternL, reading the "l2" key of ocmspf or ocmsre.
     */
    public synchronized boolean matchesPatternL2(int matchType, String value) {
        boolean result;
        boolean matched;
        int mode = CallMethodMapper.mapMode(matchType);
        if (mode != 0) {
            if (mode == 1) {
                String pattern = getSpec().getString("ocmsre", "l2", "").trim();
                matched = pattern.length() > 0 && value.matches(pattern);
                return matched;
            }
            result = true;
        } else {
            String prefix = getSpec().getString("ocmspf", "l2", "").trim();
            matched = prefix.length() > 0 && value.startsWith(prefix);
            return matched;
        }
        return result;
    }

    /**
     * Same three-way check as matchesPatternL, reading the "v" key of ocmspf or ocmsre.
     */
    public synchronized boolean matchesPatternV(int matchType, String value) {
        boolean result;
        boolean matched;
        int mode = CallMethodMapper.mapMode(matchType);
        if (mode != 0) {
            if (mode == 1) {
                String pattern = getSpec().getString("ocmsre", "v", "").trim();
                matched = pattern.length() > 0 && value.matches(pattern);
                return matched;
            }
            result = true;
        } else {
            String prefix = getSpec().getString("ocmspf", "v", "").trim();
            matched = prefix.length() > 0 && value.startsWith(prefix);
            return matched;
        }
        return result;
    }

    public synchronized boolean isEicallAlarmEnabled() {
        String string = getSpec().getString("call", "use_eicall_alarm");
        // Any value but "0" turns the alarm on, so "2" counts as enabled; unset stays off.
        return string != null && !string.equals("0");
    }

    public synchronized boolean isGcmEnabled() {
        String string = getSpec().getString("net", "gcm");
        // Unset means on; a present value must be exactly "1", so "0" or "2" reads as off.
        return string == null ? true : string.equals("1");
    }

    public synchronized boolean isMohOnFailure() {
        String string = getSpec().getString("call", "failure_res_moh");
        return string != null && !string.equals("0");
    }

    public synchronized boolean isFavoritesEnabled() {
        String string = getSpec().getString("contacts", "use_favorites");
        return string != null && string.equals("1");
    }

    public synchronized boolean isFextEnabled() {
        String string = getSpec().getString("call", "use_fext");
        // Needs both the spec flag and a count above zero from
        // SnailPhoneConfig.countEnabledOutboundServers; with zero servers the flag alone does
        // nothing.
        return string != null && string.equals("1") && SnailPhoneConfig.countEnabledOutboundServers(this.core) > 0;
    }

    public synchronized boolean isImOrNoticeEnabled() {
        String string = getSpec().getString("im", "enabled");
        // True when either im or notice is enabled; the notice key is read only when im is not
        // "1".
        if (string != null && string.equals("1")) {
            return true;
        }
        String noticeString = getSpec().getString("notice", "enabled");
        return noticeString != null && noticeString.equals("1");
    }

    public synchronized boolean isImEnabled() {
        String string = getSpec().getString("im", "enabled");
        return string != null && string.equals("1");
    }

    public synchronized boolean isDevContactsIntent() {
        String string = getSpec().getString("contacts", "intent_dev_contacts");
        return string != null && string.equals("1");
    }

    public synchronized boolean isJointContactsSupported() {
        String string = getSpec().getString("contacts", "use_joint_contacts");
        return string != null && string.equals("1");
    }

    public synchronized boolean isDevContactFavoriteEnabled() {
        String string = getSpec().getString("contacts", "use_dev_favorites");
        return string == null ? true : string.equals("1");
    }

    /**
     * Presence status of contacts. An unset key means on. A present key must be exactly "1".
     */
    public synchronized boolean isStatusEnabled() {
        String string = getSpec().getString("contacts", "use_status");
        return string == null ? true : string.equals("1");
    }

    public synchronized boolean isThumbnailClickable() {
        String string = getSpec().getString("contacts", "thumb_clickable");
        return string == null ? true : string.equals("1");
    }

    public synchronized boolean isContactEditEnabled() {
        String string = getSpec().getString("contacts", "use_edit");
        return string == null ? true : string.equals("1");
    }

    /** Whether a contact's object ids are listed on its detail screen; off unless the spec sets "1". */
    public synchronized boolean isObjectIdShown() {
        String string = getSpec().getString("contacts", "disp_objid");
        return string != null && string.equals("1");
    }

    public synchronized void checkFlavor() {
        SynapseUtils.isFlavorNameSmartbiz();
    }

    public synchronized boolean isKpadEnabled() {
        String string = getSpec().getString("call", "kpad");
        return string != null && string.equals("1");
    }

    public synchronized boolean isCallMethodAlertEnabled() {
        String string = getSpec().getString("call", "call_method_alert");
        return string != null && string.equals("1");
    }

    public synchronized boolean isLegEnabled() {
        String string = getSpec().getString("call", "use_leg");
        return string != null && string.equals("1") && SnailPhoneConfig.countEnabledOutboundServers(this.core) > 0;
    }

    public synchronized boolean isLiCallInfoPopupDefault() {
        // Read from the app settings parser rather than the spec, defaulting to true.
        return this.core.engineContext.config.getAppSettingsParser().getBoolean("contacts", "li_call_info_popup.b", true);
    }

    public synchronized boolean isLiCallInfoPopupEnabled() {
        String string = getSpec().getString("contacts", "li_call_info_popup");
        return string != null && string.equals("1");
    }

    public synchronized boolean isMtransferAvailable() {
        // Available only when the own person record has a "legm" number, the spec flag is anything
        // but "0", and the enable_mtransfer.b app setting (default true) holds.
        String legmNumber = this.core.engineContext.config.getMyPerson().getCNumberStringWithType("legm");
        if (legmNumber != null) {
            boolean mtransferEnabled = isMtransferEnabled();
            boolean mtransferAllowed = this.core.engineContext.config.getAppSettingsParser().getBoolean("call", "enable_mtransfer.b", true);
            return mtransferEnabled && mtransferAllowed;
        }
        return false;
    }

    public synchronized boolean isMtransferEnabled() {
        String string = getSpec().getString("call", "use_mtransfer");
        return string != null && !string.equals("0");
    }

    public synchronized boolean isMyInfoEnabled() {
        String string = getSpec().getString("myinfo", "enabled");
        return string != null && string.equals("1");
    }

    public synchronized boolean isPhotoEditable() {
        String string = getSpec().getString("myinfo", "use_photo_edit");
        return string == null ? true : string.equals("1");
    }

    public synchronized boolean isNoticeSearchEnabled() {
        // App setting defaulting to false; isNoticeSearchAllowed reads the spec key instead.
        return this.core.engineContext.config.getAppSettingsParser().getBoolean("notice", "notice_search.b", false);
    }

    public synchronized boolean isNoticeEnabled() {
        String string = getSpec().getString("notice", "enabled");
        return string != null && string.equals("1");
    }

    public synchronized boolean isNoticeSearchAllowed() {
        String string = getSpec().getString("notice", "use_search");
        return string != null && string.equals("1");
    }

    public synchronized boolean useNoticeWebView() {
        String string = getSpec().getString("notice", "use_webview");
        return string != null && string.equals("1");
    }

    public synchronized boolean isImInfoPopupDefault() {
        return this.core.engineContext.config.getAppSettingsParser().getBoolean("chatting", "im_info_popup.b", true);
    }

    public synchronized boolean isImInfoPopupEnabled() {
        String string = getSpec().getString("im", "im_info_popup");
        return string != null && string.equals("1");
    }

    public synchronized boolean isContactSharingEnabled() {
        String string = getSpec().getString("im", "contact_share");
        // On when unset and on for any value except "0".
        return string == null || !string.equals("0");
    }

    public synchronized boolean isRecentsEnabled() {
        String string = getSpec().getString("call", "recents");
        return string != null && string.equals("1");
    }

    public synchronized boolean isSafeNumberEnabled() {
        String string = getSpec().getString("call", "use_safe_number");
        return string != null && !string.equals("0");
    }

    public synchronized boolean isScreenCaptureEnabled() {
        String string = getSpec().getString("launcher", "use_screen_capture");
        return string != null && string.equals("1");
    }

    public synchronized int getAppLockTryCount() {
        String string = getSpec().getString("launcher", "app_lock_try");
        // Unset gives 10 tries; a present value must parse as an integer, or Integer.valueOf
        // throws NumberFormatException out of this method.
        return string != null ? Integer.valueOf(string).intValue() : 10;
    }

    public synchronized boolean isSpeakerphoneEnabled() {
        String string = getSpec().getString("call", "spkphone");
        // On for "1" or when unset; any other present value, such as "0", turns it off.
        if (string != null && string.equals("1")) {
            return true;
        }
        return string == null;
    }

    public synchronized String getAppLockType() {
        String string = getSpec().getString("launcher", "app_lock_type");
        // Returns the raw spec string, or "0" when unset.
        return string == null ? "0" : string;
    }

    public synchronized boolean isFmTlsEnabled() {
        String string = getSpec().getString("sec", "fm_tls");
        return string == null ? true : string.equals("1");
    }

    public synchronized int getDefaultCarrier() {
        // Default "1" is passed to getString, so an unset key yields carrier 1; a non-numeric
        // value throws NumberFormatException.
        return Integer.valueOf(getSpec().getString("default", "a_carrier", "1")).intValue();
    }

    public synchronized boolean isImTlsEnabled() {
        String string = getSpec().getString("sec", "im_tls");
        return string == null ? true : string.equals("1");
    }

    public synchronized int getCodecList() {
        // Returns 18 when the key is absent.
        return getSpec().getUInt32("call", "codec_list.ui32", 18);
    }

    public synchronized boolean isMpTlsEnabled() {
        String string = getSpec().getString("sec", "mp_tls");
        return string == null ? true : string.equals("1");
    }

    public synchronized HandoverPolicy getNetworkMode() {
        HandoverPolicy handoverPolicy;
        // Default "ah" is passed to getString, so the null check below is a second fallback. Codes
        // map "od" to OS_DEPENDENT, "mo" to CELLULAR_ONLY, "ah" to AUTO_HANDOVER and "mf" to
        // CELLULAR_FIRST; any other code, say "xx", gives AUTO_HANDOVER.
        String string = getSpec().getString("call", "nm", "ah");
        HandoverPolicy defaultPolicy = HandoverPolicy.AUTO_HANDOVER;
        if (string == null) {
            return defaultPolicy;
        }
        if (string.equals("od")) {
            handoverPolicy = HandoverPolicy.OS_DEPENDENT;
        } else if (string.equals("mo")) {
            handoverPolicy = HandoverPolicy.CELLULAR_ONLY;
        } else if (string.equals("ah")) {
            handoverPolicy = HandoverPolicy.AUTO_HANDOVER;
        } else if (!string.equals("mf")) {
            return defaultPolicy;
        } else {
            handoverPolicy = HandoverPolicy.CELLULAR_FIRST;
        }
        return handoverPolicy;
    }

    public synchronized boolean isSipTlsEnabled() {
        String string = getSpec().getString("sec", "sip_tls");
        return string == null ? true : string.equals("1");
    }

    public synchronized String getCallTransferMode() {
        String string = getSpec().getString("call", "transfer_mode");
        try {
            // String.concat rejects a null argument, so the ternary supplies the text "null"
            // instead.
            Log.i("SnailPhoneManager", "getCallTransferMode : ".concat(string != null ? string : "null"));
        } catch (NullPointerException e) {
            Log.i("SnailPhoneManager", "isUserPhotoDisplayed : null");
        }
        // Unset gives "0"; other values are returned unchanged.
        return string == null ? "0" : string;
    }

    public synchronized boolean isUamTlsEnabled() {
        String string = getSpec().getString("sec", "uam_tls");
        return string == null ? true : string.equals("1");
    }

    public synchronized String getEmailDomain() {
        return getSpec().getString("default", "email_domain");
    }

    public synchronized boolean isUserNmEnabled() {
        // Passes "0" as the default, so only an explicit "1" enables it.
        String string = getSpec().getString("call", "ena_u_nm", "0");
        return string != null && string.equals("1");
    }

    public synchronized int getOcmstMode() {
        // Maps "pf" to 1, "re" to 2 and "mn" to 3; unset (default "mn") or any unknown code also
        // gives 3.
        String string = getSpec().getString("call", "ocmst", "mn");
        if (string != null) {
            if (string.equals("pf")) {
                return 1;
            }
            if (string.equals("re")) {
                return 2;
            }
            if (string.equals("mn")) {
                return 3;
            }
        }
        return 3;
    }

    public synchronized boolean isUserPhotoDisplayed() {
        String string = getSpec().getString("call", "disp_userphoto");
        try {
            Log.i("SnailPhoneManager", "isUserPhotoDisplayed : ".concat(string != null ? string : "null"));
        } catch (NullPointerException e) {
            Log.i("SnailPhoneManager", "isUserPhotoDisplayed : null");
        }
        // Same rule as isSpeakerphoneEnabled: on for "1" or when unset, off for any other value.
        if (string != null && string.equals("1")) {
            return true;
        }
        return string == null;
    }

    public synchronized String getPatternF() {
        // Trimmed ocmspf prefix for "f", the same value matchesPatternF compares in prefix mode;
        // "" when unset.
        return getSpec().getString("ocmspf", "f", "").trim();
    }

    public synchronized boolean isVoipEnabled() {
        String string = getSpec().getString("call", "use_voip");
        return string != null && string.equals("1");
    }

    public synchronized String getPatternL2() {
        return getSpec().getString("ocmspf", "l2", "").trim();
    }

    public synchronized boolean isRecEnabled() {
        String string = getSpec().getString("call", "rec");
        return string != null && string.equals("1");
    }

    public synchronized String getPatternL() {
        return getSpec().getString("ocmspf", "l", "").trim();
    }

    public synchronized boolean isWatermarkEnabled() {
        String string = getSpec().getString("sec", "watermark");
        return string != null && !string.equals("0");
    }

    public synchronized String getPatternV() {
        return getSpec().getString("ocmspf", "v", "").trim();
    }

    public synchronized boolean isWebEnabled() {
        String string = getSpec().getString("web", "enabled");
        return string != null && string.equals("1");
    }

    public synchronized String getPiVersion() {
        String string = getSpec().getString("sec", "pi_ver");
        // An empty value is reported as null, so callers see one absent value.
        return (string == null || string.length() <= 0) ? null : string;
    }

    public synchronized void reloadSpec(byte[] spec) {
        // my_app_spec.skv holds the merged spec written below; app_spec.skv is the base file,
        // which this method only reads.
        File mySpecFile = new File(this.core.dataDir + "/my_app_spec.skv");
        File specFile = new File(this.core.dataDir + "/app_spec.skv");
        SKVParser oldParser = this.parser;
        SKVParser baseParser = null;
        // The old parser is destroyed first. Every failed load below therefore leaves parser
        // null, and getSpec retries on its next call.
        if (oldParser != null) {
            oldParser.destroy();
            this.parser = null;
        }
        if (spec == null) {
            // Without new bytes the merged file wins; app_spec.skv is read only when the merged
            // file does not exist.
            if (mySpecFile.exists()) {
                try {
                    FileInputStream fileInputStream = new FileInputStream(mySpecFile);
                    // The whole file is read into a buffer sized by available().
                    byte[] data = new byte[fileInputStream.available()];
                    fileInputStream.read(data, 0, fileInputStream.available());
                    fileInputStream.close();
                    SKVParser loadedParser = new SKVParser(data);
                    this.parser = loadedParser;
                    if (!loadedParser.isReady()) {
                        Log.e("SnailPhoneManager", "MyAppSpecSKVParser creation failed.");
                        this.parser = null;
                        // A merged copy that does not parse is dropped, so the base app_spec.skv
                        // loads instead.
                        mySpecFile.delete();
                        // With the merged file deleted, the recursive call loads app_spec.skv and
                        // does its own config push; returning here keeps this frame from reaching
                        // that push.
                        reloadSpec(null);
                        return;
                    }
                } catch (IOException e) {
                    Log.e("SnailPhoneManager", "FileInputStream - IOException: " + this.core.dataDir + "/app_spec.skv");
                    return;
                }
            } else if (!specFile.exists()) {
                Log.e("SnailPhoneManager", "File Not Found: " + this.core.dataDir + "/app_spec.skv");
                return;
            } else {
                try {
                    FileInputStream fileInputStream = new FileInputStream(specFile);
                    byte[] data = new byte[fileInputStream.available()];
                    fileInputStream.read(data, 0, fileInputStream.available());
                    fileInputStream.close();
                    SKVParser loadedParser = new SKVParser(data);
                    this.parser = loadedParser;
                    if (!loadedParser.isReady()) {
                        Log.e("SnailPhoneManager", "MyAppSpecSKVParser creation failed.");
                        this.parser = null;
                        return;
                    }
                } catch (IOException e) {
                    Log.e("SnailPhoneManager", "FileInputStream - IOException: " + this.core.dataDir + "/app_spec.skv");
                    return;
                }
            }
        } else {
            if (mySpecFile.exists()) {
                // The old merged copy is deleted first, so each failure path below leaves only
                // app_spec.skv for the next getSpec to load.
                mySpecFile.delete();
            }
            SKVParser newParser = new SKVParser(spec);
            // Unparseable new bytes end the call with parser still null.
            if (!newParser.isReady()) {
                Log.e("SnailPhoneManager", "MyAppSpecSKVParser creation failed.");
                return;
            }
            // The writer starts from the new spec's key-value data, so the sign-up keys below are
            // layered onto it.
            SKVWriter writer = new SKVWriter(newParser.getSKV());
            boolean loaded = false;
            // Nothing is loaded without a readable base file: if app_spec.skv is missing or fails
            // to parse, loaded stays false.
            if (specFile.exists()) {
                SKVParser readParser = null;
                try {
                    FileInputStream fileInputStream = new FileInputStream(specFile);
                    byte[] data = new byte[fileInputStream.available()];
                    fileInputStream.read(data, 0, fileInputStream.available());
                    fileInputStream.close();
                    readParser = new SKVParser(data);
                    if (readParser.isReady()) {
                        baseParser = readParser;
                        // Keep the sign-up settings of the base spec in the new spec when both are on
                        String useSignup = readParser.getString("launcher", "use_signup");
                        String useAnonymousId = readParser.getString("launcher", "use_anonymous_id");
                        // Both base values must be "1"; with use_signup "1" and use_anonymous_id
                        // "0", the new spec keeps its own two values.
                        if ("1".equals(useSignup) && "1".equals(useAnonymousId)) {
                            writer.setString("launcher", "use_signup", useSignup);
                            writer.setString("launcher", "use_anonymous_id", useAnonymousId);
                        }
                        byte[] doc = writer.getDoc();
                        // On a write failure the stream is closed, the partial merged file deleted
                        // and the IOException rethrown to the catch below, leaving loaded false.
                        FileOutputStream fileOutputStream = new FileOutputStream(mySpecFile);
                        try {
                            fileOutputStream.write(doc);
                            fileOutputStream.close();
                        } catch (IOException e) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException ignored) {
                            }
                            mySpecFile.delete();
                            throw e;
                        }
                        // Parses the in-memory document rather than reading the written file back.
                        SKVParser mergedParser = new SKVParser(doc);
                        this.parser = mergedParser;
                        if (mergedParser.isReady()) {
                            loaded = true;
                        } else {
                            Log.e("SnailPhoneManager", "MyAppSpecSKVParser creation failed.");
                            this.parser = null;
                        }
                    } else {
                        Log.e("SnailPhoneManager", "MyAppSpecSKVParser creation failed.");
                    }
                } catch (IOException e) {
                    // Keeps the parser built before the failure, if any, so the cleanup below
                    // destroys it.
                    baseParser = readParser;
                    Log.e("SnailPhoneManager", "FileInputStream/FileOutputStream - IOException: " + this.core.dataDir + "/app_spec.skv");
                }
            } else {
                Log.e("SnailPhoneManager", "File Not Found: " + this.core.dataDir + "/app_spec.skv");
            }
            // The temporary parsers and writer are destroyed here; the merged parser now held in
            // this.parser is a separate object and stays in use.
            newParser.destroy();
            writer.destroy();
            if (baseParser != null) {
                baseParser.destroy();
            }
            // Without a loaded merged spec, returns before the config push, leaving parser null.
            if (!loaded) {
                return;
            }
        }
        // Reached only with a ready parser: sec/menc_md, default 1, becomes the engine's audio
        // encrypt_mode.i32, and a non-numeric value throws NumberFormatException.
        String mencMode = this.parser.getString("sec", "menc_md");
        int encryptMode = mencMode != null ? Integer.parseInt(mencMode) : 1;
        this.core.setConfigInt32(SnailPhoneEngine.ConfigType.Main, "audio", "encrypt_mode.i32", encryptMode);
        String transcoding = this.parser.getString("call", "ena_a_tc");
        // Transcoding is enabled only for an exact "1" in call/ena_a_tc.
        this.core.setConfigBoolean(SnailPhoneEngine.ConfigType.Server, "audio_mpserver", "enable_transcoding.b",
                transcoding != null && transcoding.equals("1"));
    }

    public synchronized SKVParser getSpec() {
        SKVParser currentParser = this.parser;
        // A null or not-ready parser triggers a full reload; if that fails too, null is returned.
        if (currentParser == null || !currentParser.isReady()) {
            reloadSpec(null);
        }
        return this.parser;
    }

    public synchronized Integer getSafeCallMode() {
        PersonItem myPerson = this.core.engineContext.config.getMyPerson();
        // Safe call needs the spec's safe-number flag and a "legm" number; otherwise the mode is
        // 0.
        if (isSafeNumberEnabled() && myPerson.getCNumberStringWithType("legm") != null) {
            Integer safeCallMode = this.core.engineContext.config.getAppSettingsParser().getInt32("call", "safe_call_mode_idx.i32", 1);
            // Without VoIP, fext or leg calling the mode is forced to 2; otherwise the app setting
            // safe_call_mode_idx.i32 (default 1) decides. For example, safe number on, legm set,
            // and VoIP, fext and leg all off gives 2.
            return !isVoipOrFextOrLeg() ? 2 : safeCallMode;
        }
        return 0;
    }

    public synchronized int getTopMenuFlag() {
        return getSpec().getUInt32("launcher", "top_menu_flag.ui32");
    }

    public synchronized boolean isAencDbEnabled() {
        String string = getSpec().getString("sec", "aenc_db");
        return string == null ? true : string.equals("1");
    }

    public synchronized boolean isAnonymousIdEnabled() {
        String string = getSpec().getString("launcher", "use_anonymous_id");
        return string != null && string.equals("1");
    }

    public synchronized boolean isRingtoneSelectable() {
        String string = getSpec().getString("call", "sel_ringtone");
        return string != null && string.equals("1");
    }

    public synchronized boolean isBizContactsEnabled() {
        String string = getSpec().getString("contacts", "use_biz_contacts");
        return string != null && string.equals("1");
    }

    public synchronized boolean isBluetoothEnabled() {
        String string = getSpec().getString("call", "bluetooth");
        return string != null && string.equals("1");
    }

    public synchronized boolean isAnyCallEnabled() {
        // True if any of VoIP, fext, leg, def or safe-number calling is enabled; evaluation stops
        // at the first true.
        return isVoipOrFextOrLeg() || isDefEnabled() || isSafeNumberEnabled();
    }

    public synchronized boolean isVoipOrFextOrLeg() {
        // Fext and leg count only when at least one outbound server is enabled, as their getters
        // check.
        return isVoipEnabled() || isFextEnabled() || isLegEnabled();
    }

    public synchronized boolean isDefEnabled() {
        String string = getSpec().getString("call", "use_def");
        return string != null && string.equals("1");
    }

    public synchronized boolean isDevContactsEnabled() {
        String string = getSpec().getString("contacts", "use_dev_contacts");
        return string != null && string.equals("1");
    }

    /**
     * Same three-way check as matchesPatternL, reading the "f" key of ocmspf or ocmsre.
     */
    public synchronized boolean matchesPatternF(int matchType, String value) {
        boolean result;
        boolean matched;
        int mode = CallMethodMapper.mapMode(matchType);
        if (mode != 0) {
            if (mode == 1) {
                String pattern = getSpec().getString("ocmsre", "f", "").trim();
                matched = pattern.length() > 0 && value.matches(pattern);
                return matched;
            }
            result = true;
        } else {
            String prefix = getSpec().getString("ocmspf", "f", "").trim();
            matched = prefix.length() > 0 && value.startsWith(prefix);
            return matched;
        }
        return result;
    }
}
