/*
 * Holds the phone client's local configuration. It offers typed reads and writes of the engine's
 * config sections, and it keeps four key-value documents stored as .skv files under dataDir (app
 * settings, profile, objects and cnumbers) plus the user's two photo files. Each document has one
 * parser field, built from the file or from bytes handed in, destroyed before it is replaced, and
 * reloaded by its getter whenever it is null or not ready. Successful profile, objects, cnumbers
 * or photo updates clear cachedPerson, so getMyPerson rebuilds the Person from the current
 * parsers, metadata versions and image files. App settings must be loaded before the profile,
 * because a profile refresh copies its schedule values into the app settings writer and saves that
 * file.
 */
package app.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ericssonlg.emc.R;
import com.melridex.neutron.android.SKVParser;
import com.melridex.neutron.android.SKVWriter;
import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public final class SnailPhoneConfig {
    public static final String TAG = "SnailPhoneManager";
    /**
     * Host whose engine field serves every config get and set in this class; its config field is
     * also read for the SIP realm and domain in several methods.
     */
    public final SnailPhoneManager engineContext;
    /**
     * IPv4 address of the audio media server as an int, from SynapseUtils.Network.ipv4AddrToInt.
     * It stays 0 until a non-empty ip_addr is found, and it keeps its last value when a later
     * refresh finds the setting empty.
     */
    public int audioMpIpAddrInt;
    /**
     * Parser for my_profile.skv; null when the file is missing or failed to parse, and replaced
     * only through refreshMyProfile.
     */
    public SKVParser profileParser;
    public SKVParser objectsParser;
    public SKVParser cNumbersParser;
    public SKVParser appSettingsParser;
    /**
     * Writer seeded from the app settings document; its setters change only memory until
     * saveAppSettingsFile writes the document to disk.
     */
    public SKVWriter appSettingsWriter;
    /**
     * Eight string resource ids indexed by the stored legacy-call choice: indices 0 to 4 are fixed
     * texts, and 5 to 7 are the slots whose user text is kept in shared preferences.
     */
    public final int[] legacyCallStringIds;
    public final String dataDir;
    /**
     * Person built by getMyPerson; null means it must be rebuilt, and each successful document
     * refresh or photo save sets it back to null.
     */
    public Person cachedPerson;
    /**
     * Created with this instance in the constructor; releaseAllParsers clears its parser field
     * under that object's own lock.
     */
    public final SnailPhoneAppSpec parserHolder;

    public SnailPhoneConfig(SnailPhoneManager engineHost, String dataDir) {
        this.engineContext = engineHost;
        this.audioMpIpAddrInt = 0;
        this.profileParser = null;
        this.objectsParser = null;
        this.cNumbersParser = null;
        this.appSettingsParser = null;
        this.appSettingsWriter = null;
        this.legacyCallStringIds = new int[]{
                R.string.text_settings_call_sms_for_decling_incoming_lecgacy_call_no_use,
                R.string.text_settings_call_sms_for_decling_incoming_lecgacy_call_str_1,
                R.string.text_settings_call_sms_for_decling_incoming_lecgacy_call_str_2,
                R.string.text_settings_call_sms_for_decling_incoming_lecgacy_call_str_3,
                R.string.text_settings_call_sms_for_decling_incoming_lecgacy_call_str_4,
                R.string.text_settings_call_sms_for_decling_incoming_lecgacy_call_custom_1,
                R.string.text_settings_call_sms_for_decling_incoming_lecgacy_call_custom_2,
                R.string.text_settings_call_sms_for_decling_incoming_lecgacy_call_custom_3
        };
        this.dataDir = dataDir;
        this.cachedPerson = null;
        // App settings load first: the refreshMyProfile call below writes through
        // getAppSettingsWriter and saves app_settings.skv.
        loadAppSettings();
        refreshAudioMPServerIp();
        this.parserHolder = new SnailPhoneAppSpec(this);
        // A missing or unparsable profile zeroes every stored metadata version and saves the User
        // config.
        if (!refreshMyProfile(null)) {
            resetVersions();
        }
        // Failures here only log; the fields stay null and their getters try again on the next
        // call.
        refreshMyObjects(null);
        refreshMyCNumbers(null);
    }

    /**
     * Reads section external_sipserver_<i> of the Server config into an AccountInfo, reusing its
     * fields: id holds the title, active the outbound flag, verified the B2BUA flag, label the
     * domain, count the port, domain the transport, and photoUrl and note the two call prefixes.
     */
    public AccountInfo getExternalSipServer(int i) {
        AccountInfo accountInfo = new AccountInfo();
        String section = "external_sipserver_" + i;
        accountInfo.id = getConfigString(SnailPhoneEngine.ConfigType.Server, section, "title");
        accountInfo.active = getConfigBoolean(SnailPhoneEngine.ConfigType.Server, section, "enable_outbound.b");
        getConfigBoolean(SnailPhoneEngine.ConfigType.Server, section, "enable_inbound.b");
        boolean b2buaEnabled = getConfigBoolean(SnailPhoneEngine.ConfigType.Server, section, "enable_b2bua.b");
        accountInfo.verified = b2buaEnabled;
        String priority = getConfigString(SnailPhoneEngine.ConfigType.Server, section, "priority");
        if (b2buaEnabled) {
            // B2BUA entries take their address, port and transport from the main sipserver
            // section, preferring the realm over the domain.
            accountInfo.label = this.engineContext.config.getSipRealm();
            if (accountInfo.label == null) {
                accountInfo.label = getSipDomain();
            }
            accountInfo.count = getSipServerPort();
            accountInfo.domain = getSipTransportType();
            // Both prefixes are built from the priority, padded to two digits: no priority gives
            // F00 and L00, "7" gives F07 and L07, and "12" gives F12 and L12. Longer values are
            // used as they are.
            if (priority == null || priority.length() == 0) {
                accountInfo.photoUrl = "F00";
                accountInfo.note = "L00";
            } else if (priority.length() == 1) {
                accountInfo.photoUrl = "F0" + priority;
                accountInfo.note = "L0" + priority;
            } else {
                accountInfo.photoUrl = "F" + priority;
                accountInfo.note = "L" + priority;
            }
        } else {
            // Entries without B2BUA take domain, port, transport and both prefixes from their own
            // section; absent prefixes become empty strings, so these two fields are never null
            // here.
            accountInfo.label = getConfigString(SnailPhoneEngine.ConfigType.Server, section, "domain");
            accountInfo.count = getConfigUInt16(SnailPhoneEngine.ConfigType.Server, section, "port.ui16");
            accountInfo.domain = getConfigString(SnailPhoneEngine.ConfigType.Server, section, "transport");
            accountInfo.photoUrl = getConfigString(SnailPhoneEngine.ConfigType.Server, section, "fext_call_prefix");
            if (accountInfo.photoUrl == null) {
                accountInfo.photoUrl = "";
            }
            accountInfo.note = getConfigString(SnailPhoneEngine.ConfigType.Server, section, "legacy_call_prefix");
            if (accountInfo.note == null) {
                accountInfo.note = "";
            }
        }
        return accountInfo;
    }

    /**
     * Read from the generic section; zero or a negative count makes every server scan below return
     * an empty or null result.
     */
    public int getExternalSipServerCount() {
        return getConfigInt32(SnailPhoneEngine.ConfigType.Server, "generic", "num_of_external_sipservers.i32");
    }

    public int getSipServerPort() {
        return getConfigUInt16(SnailPhoneEngine.ConfigType.Server, "sipserver", "port.ui16");
    }

    public String getSipTransportType() {
        int transportType = getConfigInt32(SnailPhoneEngine.ConfigType.Server, "sipserver", "transport_type.i32");
        // Maps transport_type 1 to tcp, 2 to tls and 3 to dtls; any other value, 0 included,
        // yields null.
        return transportType != 1 ? transportType != 2 ? transportType != 3 ? null : "dtls" : "tls" : "tcp";
    }

    /**
     * Returns null when the file is missing, when opening or reading throws an IOException, or
     * when BitmapFactory cannot decode the stream.
     */
    public synchronized Bitmap loadSmallImage() {
        File file = new File(this.dataDir + "/my_small_image.jpg");
        try {
            if (file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
                fileInputStream.close();
                return bitmap;
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Returns the first server, in index order, whose outbound flag is set, or null when none is.
     */
    public AccountInfo findOutboundEnabledServer() {
        int externalSipServerCount = getExternalSipServerCount();
        if (externalSipServerCount > 0) {
            for (int i = 0; i < externalSipServerCount; i++) {
                AccountInfo externalSipServer = getExternalSipServer(i);
                if (externalSipServer.active) {
                    return externalSipServer;
                }
            }
        }
        return null;
    }

    /**
     * Builds one type and name pair per board section notibd_<i>.
     */
    public ArrayList getNotiBoards() {
        ArrayList boards = new ArrayList();
        // The board count is read again from the config on every loop test rather than once.
        for (int i = 0; i < getConfigInt32(SnailPhoneEngine.ConfigType.Server, "generic", "num_of_noti_boards.i32"); i++) {
            StringPair stringPair = new StringPair();
            String section = "notibd_" + i;
            stringPair.first = getConfigString(SnailPhoneEngine.ConfigType.Server, section, "type");
            // A missing type or name falls back to a fixed default, so every pair holds two
            // non-null strings.
            if (stringPair.first == null) {
                stringPair.first = "default";
            }
            stringPair.second = getConfigString(SnailPhoneEngine.ConfigType.Server, section, "name");
            if (stringPair.second == null) {
                stringPair.second = "일반";
            }
            boards.add(stringPair);
        }
        return boards;
    }

    public String getSipSncc() {
        return getConfigString(SnailPhoneEngine.ConfigType.Server, "sipserver", "sncc");
    }

    public String getLegacyCallText(Activity activity, boolean resourceOnly) {
        // Null or empty counts as choice "1". A non-numeric value makes Integer.valueOf throw
        // NumberFormatException, and an index outside 0 to 7 throws ArrayIndexOutOfBoundsException
        // on the array lookups below.
        String setting = getAppSettingsParser().getString("call", "sms_for_decling_incoming_legacy_call");
        if (setting == null || setting.length() == 0) {
            setting = "1";
        }
        int index = Integer.valueOf(setting).intValue();
        int[] stringIds = this.legacyCallStringIds;
        // When resourceOnly is true, the resource string is returned even for slots 5-7, not the user's
        // custom text.
        if (resourceOnly) {
            return activity.getString(stringIds[index]);
        }
        String customTextKey = null;
        // Indices 0 to 4 always give the resource text. For 5 to 7 the text comes from the
        // "sms_custom" shared preferences in mode 0, and a missing key yields null.
        if (index < 5) {
            return activity.getString(stringIds[index]);
        }
        // The slot is chosen by comparing the raw string, so a value that parses to 5 but is
        // written differently, such as "05", reaches the final return null.
        if (setting.equals("5")) {
            customTextKey = "sms_custom_text_1";
        } else if (setting.equals("6")) {
            customTextKey = "sms_custom_text_2";
        } else if (setting.equals("7")) {
            customTextKey = "sms_custom_text_3";
        }
        if (customTextKey != null) {
            return activity.getSharedPreferences("sms_custom", 0).getString(customTextKey, null);
        }
        return null;
    }

    /**
     * These engine accessors are synchronized on this instance, so config access through this
     * class is serialized with the document refreshes.
     */
    public synchronized String getConfigString(SnailPhoneEngine.ConfigType configType, String section, String key) {
        return this.engineContext.engine.configGetString(configType, section, key);
    }

    public synchronized int getConfigUInt16(SnailPhoneEngine.ConfigType configType, String section, String key) {
        return this.engineContext.engine.configGetUInt16(configType, section, key);
    }

    public synchronized int getConfigUInt32(SnailPhoneEngine.ConfigType configType, String section, String key) {
        return this.engineContext.engine.configGetUInt32(configType, section, key);
    }

    public HandoverPolicy getUsrNetMode() {
        // Maps call/usr_net_mode as follows: od gives OS_DEPENDENT, mo gives CELLULAR_ONLY and mf
        // gives CELLULAR_FIRST. The value ah, null and any other value all give AUTO_HANDOVER.
        String mode = getAppSettingsParser().getString("call", "usr_net_mode");
        HandoverPolicy netMode = HandoverPolicy.AUTO_HANDOVER;
        if (mode != null) {
            if (mode.equals("od")) {
                return HandoverPolicy.OS_DEPENDENT;
            }
            if (mode.equals("mo")) {
                return HandoverPolicy.CELLULAR_ONLY;
            }
            if (mode.equals("ah")) {
                return netMode;
            }
            if (mode.equals("mf")) {
                return HandoverPolicy.CELLULAR_FIRST;
            }
        }
        return netMode;
    }

    /**
     * Replaces my_objects.skv with a minimal document holding section objName with os_type "and" and
     * status "off". Any existing objects file is overwritten.
     */
    public synchronized void createDefaultSettings(String objName) {
        SKVWriter writer = new SKVWriter();
        writer.setString(objName, "os_type", "and");
        writer.setString(objName, "status", "off");
        refreshMyObjects(writer.getDoc());
        writer.destroy();
    }

    /**
     * The buffer is sized by available() and filled with one read. The old parser and writer are
     * released only after that read succeeds, so an IOException is logged and both are kept. A
     * parse failure leaves both fields null.
     */
    public synchronized void loadAppSettings() {
        File file = new File(this.dataDir + "/app_settings.skv");
        SynapseUtils.ASSERT(file.exists());
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] appSettingsDoc = new byte[fileInputStream.available()];
            fileInputStream.read(appSettingsDoc, 0, fileInputStream.available());
            fileInputStream.close();
            releaseAppSettingsParser();
            releaseAppSettingsWriter();
            this.appSettingsParser = new SKVParser(appSettingsDoc);
            if (!this.appSettingsParser.isReady()) {
                Log.e(TAG, "AppSettingsSKVParser creation failed.");
                this.appSettingsParser = null;
                this.appSettingsWriter = null;
            } else {
                // The writer starts from the parser's document, so both describe the same settings
                // until the writer is changed.
                this.appSettingsWriter = new SKVWriter(this.appSettingsParser.getSKV());
            }
        } catch (IOException e) {
            Log.e(TAG, "initializeAppSettings failed. (e: " + e.toString() + ")");
        }
    }

    public boolean isAnonymousIdUsed() {
        String useAnonymousId = getConfigString(SnailPhoneEngine.ConfigType.User, "authinfo", "use_anonymous_id");
        // Only the exact string "1" counts; null or any other value gives false.
        return useAnonymousId != null && useAnonymousId.equals("1");
    }

    public boolean isDevContactsUsed() {
        // The eMC flavor always uses device contacts; otherwise contacts/use_dev_contacts.b
        // decides.
        if (SynapseUtils.isFlavorname_eMC()) {
            return true;
        }
        return getAppSettingsParser().getBoolean("contacts", "use_dev_contacts.b");
    }

    public boolean isExternalSipDomain(String domain) {
        SnailPhoneManager engineHost = this.engineContext;
        Log.i(TAG, "[isExternalSIPDomain]  domain=" + domain + " vs. (myRealm=" + engineHost.config.getSipRealm()
                + " or myDomain=" + engineHost.config.getSipDomain() + ")");
        // The client's own realm or domain is never external. A null domain skips this check, but
        // findExternalServerByDomain returns null for it, so the result is false.
        if (domain != null && (domain.equals(engineHost.config.getSipRealm()) || domain.equals(engineHost.config.getSipDomain()))) {
            return false;
        }
        return findExternalServerByDomain(domain) != null;
    }

    /**
     * Tells whether the current local time falls inside the schedule stored in app settings: a set
     * of weekdays plus a daily window in minutes since midnight.
     */
    public boolean isInTaficTime() {
        SnailPhoneManager engineHost = this.engineContext;
        int weeks = engineHost.config.getAppSettingsParser().getUInt32("tafic", "weeks.ui32");
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // one byte each: start hour, start minute, end hour, end minute
        int times = engineHost.config.getAppSettingsParser().getUInt32("tafic", "times.ui32");
        // Example: times 0x16000700 gives start 22*60 = 1320 and end 7*60 = 420, which is a window
        // from 22:00 to 07:00.
        int start = ((((-16777216) & times) >> 24) * 60) + ((16711680 & times) >> 16);
        int end = (((65280 & times) >> 8) * 60) + (times & 255);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // The current time in minutes since midnight, 0 to 1439.
        int now = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
        // before the end of a window spanning midnight, the window started on the previous day
        if (now < end && end < start && --day == 0) {
            day = 7;
        }
        // Sunday is bit 0, Monday bit 6 down to Saturday bit 1
        int dayBit = day == 1 ? 1 : 1 << (8 - day);
        // The day's bit must be set in weeks; a weeks value of 0 makes every day fail here.
        if ((weeks & dayBit) != dayBit) {
            return false;
        }
        // A same-day window is half-open, [start, end). A window crossing midnight excludes only
        // [end, start). Equal start and end matches the whole day.
        if (start < end) {
            if (start > now || now >= end) {
                return false;
            }
        } else if (start != end && end <= now && now < start) {
            return false;
        }
        return true;
    }

    public boolean isTaficWeekFlagSet() {
        // Tests bit 7 (128) of weeks, which the day mapping in isInTaficTime never uses.
        return (this.engineContext.config.getAppSettingsParser().getUInt32("tafic", "weeks.ui32") & 128) == 128;
    }

    public boolean isUsrNetModeEnabled() {
        return getAppSettingsParser().getBoolean("call", "enable_usr_net_mode.b");
    }

    public void refreshAudioMPServerIp() {
        // Any exception from reading or converting the address is logged, and audioMpIpAddrInt
        // keeps its previous value.
        try {
            String ipAddr = getConfigString(SnailPhoneEngine.ConfigType.Server, "audio_mpserver", "ip_addr");
            if (ipAddr != null && ipAddr.length() > 0) {
                Log.i(TAG, "++ refreshAudioMPServerIPAddrInt >>> audioMPServerIPAddr : " + ipAddr);
                this.audioMpIpAddrInt = SynapseUtils.Network.ipv4AddrToInt(ipAddr);
            }
            Log.i(TAG, "++ AudioMPServerIPAddrInt : " + this.audioMpIpAddrInt);
        } catch (Exception e) {
            Log.i(TAG, "refreshAudioMPServerIPAddrInt >>>> Exception: " + e.toString());
        }
    }

    /**
     * Works like refreshMyProfile, but for my_cnumbers.skv, with no return value and no change to
     * app settings. A failure leaves cNumbersParser null and keeps cachedPerson; only success
     * clears it.
     */
    public synchronized void refreshMyCNumbers(byte[] cNumbersDoc) {
        if (this.cNumbersParser != null) {
            this.cNumbersParser.destroy();
            this.cNumbersParser = null;
        }
        File file = new File(this.dataDir + "/my_cnumbers.skv");
        if (cNumbersDoc == null) {
            if (!file.exists()) {
                Log.e(TAG, "File Not Found: " + this.dataDir + "/my_cnumbers.skv");
                return;
            }
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                // The buffer is sized by available() and filled with one read; the parser receives
                // whatever that read filled in.
                byte[] storedDoc = new byte[fileInputStream.available()];
                fileInputStream.read(storedDoc, 0, fileInputStream.available());
                fileInputStream.close();
                this.cNumbersParser = new SKVParser(storedDoc);
                if (!this.cNumbersParser.isReady()) {
                    Log.e(TAG, "MyCNumbersSKVParser creation failed.");
                    this.cNumbersParser = null;
                    return;
                }
            } catch (IOException e) {
                Log.e(TAG, "FileInputStream - IOException: " + this.dataDir + "/my_cnumbers.skv");
                return;
            }
        } else {
            // The new bytes are written before they are parsed, so a document that fails to parse
            // still replaces the file on disk.
            if (file.exists()) {
                file.delete();
            }
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    fileOutputStream.write(cNumbersDoc);
                } finally {
                    fileOutputStream.close();
                }
                this.cNumbersParser = new SKVParser(cNumbersDoc);
                if (!this.cNumbersParser.isReady()) {
                    Log.e(TAG, "MyCNumbersSKVParser creation failed.");
                    this.cNumbersParser = null;
                    return;
                }
            } catch (IOException e2) {
                Log.e(TAG, "FileOutputStream - IOException: " + this.dataDir + "/my_cnumbers.skv");
                return;
            }
        }
        this.cachedPerson = null;
    }

    /**
     * Same flow as refreshMyCNumbers, applied to my_objects.skv and objectsParser;
     * createDefaultSettings passes a freshly built document here.
     */
    public synchronized void refreshMyObjects(byte[] objectsDoc) {
        if (this.objectsParser != null) {
            this.objectsParser.destroy();
            this.objectsParser = null;
        }
        File file = new File(this.dataDir + "/my_objects.skv");
        if (objectsDoc == null) {
            if (!file.exists()) {
                Log.e(TAG, "File Not Found: " + this.dataDir + "/my_objects.skv");
                return;
            }
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] storedDoc = new byte[fileInputStream.available()];
                fileInputStream.read(storedDoc, 0, fileInputStream.available());
                fileInputStream.close();
                this.objectsParser = new SKVParser(storedDoc);
                if (!this.objectsParser.isReady()) {
                    Log.e(TAG, "MyObjectsSKVParser creation failed.");
                    this.objectsParser = null;
                    return;
                }
            } catch (IOException e) {
                Log.e(TAG, "FileInputStream - IOException: " + this.dataDir + "/my_objects.skv");
                return;
            }
        } else {
            // The existing file is deleted first, then the new document is written in its place.
            if (file.exists()) {
                file.delete();
            }
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    fileOutputStream.write(objectsDoc);
                } finally {
                    fileOutputStream.close();
                }
                this.objectsParser = new SKVParser(objectsDoc);
                if (!this.objectsParser.isReady()) {
                    Log.e(TAG, "MyObjectsSKVParser creation failed.");
                    this.objectsParser = null;
                    return;
                }
            } catch (IOException e2) {
                Log.e(TAG, "FileOutputStream - IOException: " + this.dataDir + "/my_objects.skv");
                return;
            }
        }
        // Reached only after a successful parse; every failure path returns before this line.
        this.cachedPerson = null;
    }

    /**
     * With profileDoc null, reloads my_profile.skv from disk. Otherwise it replaces that file with profileDoc
     * and parses it. The old parser is destroyed first, so on any failure profileParser is null
     * and false is returned.
     */
    public synchronized boolean refreshMyProfile(byte[] profileDoc) {
        if (this.profileParser != null) {
            this.profileParser.destroy();
            this.profileParser = null;
        }
        File file = new File(this.dataDir + "/my_profile.skv");
        if (profileDoc == null) {
            if (!file.exists()) {
                Log.e(TAG, "[refreshMyProfileSKVParser]  File Not Found: " + this.dataDir + "/my_profile.skv");
                return false;
            }
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] storedDoc = new byte[fileInputStream.available()];
                fileInputStream.read(storedDoc, 0, fileInputStream.available());
                fileInputStream.close();
                this.profileParser = new SKVParser(storedDoc);
                if (!this.profileParser.isReady()) {
                    Log.e(TAG, "[refreshMyProfileSKVParser] MyProfileSKVParser creation failed.");
                    this.profileParser = null;
                    return false;
                }
                Log.i(TAG, "[refreshMyProfileSKVParser] skvDoc = null --> mMyProfileSKVParser " + storedDoc);
            } catch (IOException e) {
                Log.e(TAG, "[refreshMyProfileSKVParser] FileInputStream - IOException: " + this.dataDir + "/my_profile.skv");
                return false;
            }
        } else {
            if (file.exists()) {
                file.delete();
            }
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    fileOutputStream.write(profileDoc);
                } finally {
                    fileOutputStream.close();
                }
                this.profileParser = new SKVParser(profileDoc);
                if (!this.profileParser.isReady()) {
                    Log.e(TAG, "[refreshMyProfileSKVParser]  MyProfileSKVParser creation failed.");
                    this.profileParser = null;
                    return false;
                }
                Log.i(TAG, "[refreshMyProfileSKVParser] mMyProfileSKVParser " + this.profileParser.getString("up", "sm"));
            } catch (IOException e2) {
                Log.e(TAG, "[refreshMyProfileSKVParser] FileOutputStream - IOException: " + this.dataDir + "/my_profile.skv");
                return false;
            }
        }
        // After either path, keys tw and tt of section "up", when both are present, are parsed as
        // decimal ints and stored as the schedule's weeks and times, and app_settings.skv is then
        // saved. A non-numeric value throws NumberFormatException before any of this is saved.
        String taficWeeks = this.profileParser.getString("up", "tw");
        String taficTimes = this.profileParser.getString("up", "tt");
        if (taficWeeks != null && taficTimes != null) {
            getAppSettingsWriter().setUInt32("tafic", "weeks.ui32", Integer.parseInt(taficWeeks));
            getAppSettingsWriter().setUInt32("tafic", "times.ui32", Integer.parseInt(taficTimes));
            saveAppSettingsFile();
        }
        // The Person is rebuilt on its next request, with the new profile.
        this.cachedPerson = null;
        return true;
    }

    /**
     * Each release method destroys its object once and sets the field to null; calling it again
     * with the field already null does nothing.
     */
    public synchronized void releaseAppSettingsParser() {
        if (this.appSettingsParser != null) {
            this.appSettingsParser.destroy();
            this.appSettingsParser = null;
        }
    }

    public synchronized void releaseAppSettingsWriter() {
        if (this.appSettingsWriter != null) {
            this.appSettingsWriter.destroy();
            this.appSettingsWriter = null;
        }
    }

    public synchronized void releaseCNumbersParser() {
        if (this.cNumbersParser != null) {
            this.cNumbersParser.destroy();
            this.cNumbersParser = null;
        }
    }

    public synchronized void releaseObjectsParser() {
        if (this.objectsParser != null) {
            this.objectsParser.destroy();
            this.objectsParser = null;
        }
    }

    /**
     * Deletes the app spec, profile, objects and cnumbers files and both images, then zeroes the
     * versions. The in-memory parsers and cachedPerson stay as they are until their next refresh
     * or release.
     */
    public synchronized void resetProfileData() {
        File file = new File(this.dataDir + "/my_app_spec.skv");
        File file2 = new File(this.dataDir + "/my_profile.skv");
        File file3 = new File(this.dataDir + "/my_objects.skv");
        File file4 = new File(this.dataDir + "/my_cnumbers.skv");
        if (file.exists()) {
            file.delete();
        }
        if (file2.exists()) {
            file2.delete();
        }
        if (file3.exists()) {
            file3.delete();
        }
        if (file4.exists()) {
            file4.delete();
        }
        deleteMyImages();
        resetVersions();
    }

    public synchronized void releaseProfileParser() {
        if (this.profileParser != null) {
            this.profileParser.destroy();
            this.profileParser = null;
        }
    }

    public synchronized void resetVersions() {
        // Each version key in the User metadata section is set to 0 and app_spec_type is set to
        // "default"; the User config is saved once, at the end.
        setMetadataVersion(SnailPhoneEngine.ConfigType.User, "server_info_version.ui32");
        setMetadataVersion(SnailPhoneEngine.ConfigType.User, "ext_sips_version.ui32");
        setConfigString(SnailPhoneEngine.ConfigType.User, "metadata", "app_spec_type", "default");
        setMetadataVersion(SnailPhoneEngine.ConfigType.User, "app_spec_version.ui32");
        setMetadataVersion(SnailPhoneEngine.ConfigType.User, "profile_version.ui32");
        setMetadataVersion(SnailPhoneEngine.ConfigType.User, "photo_version.ui32");
        setMetadataVersion(SnailPhoneEngine.ConfigType.User, "objects_version.ui32");
        setMetadataVersion(SnailPhoneEngine.ConfigType.User, "cnumbers_version.ui32");
        setMetadataVersion(SnailPhoneEngine.ConfigType.User, "org_tbl_version.ui32");
        setMetadataVersion(SnailPhoneEngine.ConfigType.User, "org_version.ui32");
        setMetadataVersion(SnailPhoneEngine.ConfigType.User, "div_tbl_version.ui32");
        setMetadataVersion(SnailPhoneEngine.ConfigType.User, "rank_tbl_version.ui32");
        setMetadataVersion(SnailPhoneEngine.ConfigType.User, "root_cnl_version.ui32");
        saveConfig(SnailPhoneEngine.ConfigType.User);
    }

    public synchronized void deleteCNumbersFile() {
        // The parser is destroyed before the file is deleted, so the next getCNumbersParser call
        // finds no file and returns null; cachedPerson is not cleared here.
        if (this.cNumbersParser != null) {
            this.cNumbersParser.destroy();
            this.cNumbersParser = null;
        }
        File file = new File(this.dataDir + "/my_cnumbers.skv");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * includeOrgVersion also zeroes org_version. The table and root versions are zeroed either way, and the config
     * is saved.
     */
    public synchronized void resetOrgVersions(boolean includeOrgVersion) {
        if (includeOrgVersion) {
            setMetadataVersion(SnailPhoneEngine.ConfigType.User, "org_version.ui32");
        }
        setMetadataVersion(SnailPhoneEngine.ConfigType.User, "div_tbl_version.ui32");
        setMetadataVersion(SnailPhoneEngine.ConfigType.User, "rank_tbl_version.ui32");
        setMetadataVersion(SnailPhoneEngine.ConfigType.User, "root_cnl_version.ui32");
        saveConfig(SnailPhoneEngine.ConfigType.User);
    }

    /**
     * Deletes both photo files if they exist; cachedPerson keeps any images it already holds.
     */
    public synchronized void deleteMyImages() {
        File file = new File(this.dataDir + "/my_small_image.jpg");
        File file2 = new File(this.dataDir + "/my_large_image.jpg");
        if (file.exists()) {
            file.delete();
        }
        if (file2.exists()) {
            file2.delete();
        }
    }

    public void releaseAllParsers() {
        SnailPhoneAppSpec appSpec = this.parserHolder;
        // The parserHolder parser is cleared under that object's lock, not this one. Each later
        // release takes this instance's lock on its own, so the whole sequence does not run as one
        // atomic step.
        synchronized (appSpec) {
            SKVParser parser = appSpec.parser;
            if (parser != null) {
                parser.destroy();
                appSpec.parser = null;
            }
        }
        releaseProfileParser();
        releaseObjectsParser();
        releaseCNumbersParser();
        releaseAppSettingsParser();
        releaseAppSettingsWriter();
    }

    public synchronized SnailPhoneEngine.RetVal saveConfig(SnailPhoneEngine.ConfigType configType) {
        // Returns the engine's result without checking it; the setters in this class leave saving
        // to the callers of this method.
        return this.engineContext.engine.configSave(configType);
    }

    public synchronized SKVParser getAppSettingsParser() {
        // Reloads from disk when the parser is missing or not ready, and can still return null
        // when that load fails.
        if (this.appSettingsParser == null || !this.appSettingsParser.isReady()) {
            loadAppSettings();
        }
        return this.appSettingsParser;
    }

    /**
     * Writes the writer's current document to a temporary file, then replaces app_settings.skv
     * with it. An IOException is logged and the old file is kept, so callers get no result.
     */
    public synchronized void saveAppSettingsFile() {
        // When the settings cannot be loaded, getAppSettingsWriter returns null and this line
        // throws NullPointerException.
        byte[] doc = getAppSettingsWriter().getDoc();
        File file = new File(this.dataDir + "/app_settings.skv");
        File tmpFile = new File(this.dataDir + "/app_settings.skv.tmp");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
            try {
                fileOutputStream.write(doc);
            } finally {
                fileOutputStream.close();
            }
            // The old file is deleted only after the temporary file has been fully written and
            // closed.
            if (file.exists()) {
                file.delete();
            }
            if (!tmpFile.renameTo(file)) {
                Log.e(TAG, "saveAppSettingsFile rename failed.");
            }
        } catch (IOException e) {
            Log.e(TAG, "saveAppSettingsFile failed. (e: " + e.toString() + ")");
            tmpFile.delete();
        }
    }

    public synchronized SKVWriter getAppSettingsWriter() {
        if (this.appSettingsWriter == null || !this.appSettingsWriter.isReady()) {
            loadAppSettings();
        }
        return this.appSettingsWriter;
    }

    public synchronized boolean saveMyPhoto(byte[] smallImage, byte[] largeImage) {
        File file = new File(this.dataDir + "/my_small_image.jpg");
        File file2 = new File(this.dataDir + "/my_large_image.jpg");
        try {
            // The lengths are logged first, so a null array throws NullPointerException here. The
            // small image is written before the large one; if writing the large one fails, the
            // method returns false with the new small image already on disk and cachedPerson
            // unchanged.
            Log.i(TAG, "[saveMyPhotoToFile] mySmallImage.length= " + smallImage.length + " myLargeImage.length= " + largeImage.length);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                fileOutputStream.write(smallImage);
            } finally {
                fileOutputStream.close();
            }
            fileOutputStream = new FileOutputStream(file2);
            try {
                fileOutputStream.write(largeImage);
            } finally {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            return false;
        }
        // Cleared only after both images are written, so the next getMyPerson call reads the new
        // files.
        this.cachedPerson = null;
        return true;
    }

    public synchronized boolean getConfigBoolean(SnailPhoneEngine.ConfigType configType, String section, String key) {
        return this.engineContext.engine.configGetBoolean(configType, section, key);
    }

    public synchronized void setConfigBoolean(SnailPhoneEngine.ConfigType configType, String section, String key, boolean value) {
        this.engineContext.engine.configSetBoolean(configType, section, key, value);
    }

    /**
     * Scans in index order and returns the first server whose label equals domain, or the first
     * B2BUA server reached while domain is neither the own realm nor the own domain. Example: with
     * a plain server labelled a.example at index 0 and a B2BUA server at index 1, domain a.example
     * returns index 0 and b.example returns index 1.
     */
    public AccountInfo findExternalServerByDomain(String domain) {
        // A null or empty domain returns null without reading the server count.
        if (domain != null && domain.length() > 0) {
            int externalSipServerCount = getExternalSipServerCount();
            if (externalSipServerCount > 0) {
                for (int i = 0; i < externalSipServerCount; i++) {
                    AccountInfo externalSipServer = getExternalSipServer(i);
                    if (domain.equals(externalSipServer.label)) {
                        return externalSipServer;
                    }
                    if (externalSipServer.verified && !domain.equals(getSipRealm()) && !domain.equals(getSipDomain())) {
                        return externalSipServer;
                    }
                }
            }
        }
        return null;
    }

    public synchronized void setGcmRegId(String regId) {
        // Writes to the android section of the Main config; no save is issued here.
        this.engineContext.engine.configSetString(SnailPhoneEngine.ConfigType.Main, "android", "gcm_reg_id", regId);
    }

    public AccountInfo findExternalServerByTitle(String title) {
        // The title must match id exactly, and the first match in index order wins; a null or
        // empty title returns null.
        if (title != null && title.length() > 0) {
            int externalSipServerCount = getExternalSipServerCount();
            if (externalSipServerCount > 0) {
                for (int i = 0; i < externalSipServerCount; i++) {
                    AccountInfo externalSipServer = getExternalSipServer(i);
                    if (title.equals(externalSipServer.id)) {
                        return externalSipServer;
                    }
                }
            }
        }
        return null;
    }

    public synchronized void setConfigString(SnailPhoneEngine.ConfigType configType, String section, String key, String value) {
        this.engineContext.engine.configSetString(configType, section, key, value);
    }

    /**
     * Returns the first server with the B2BUA flag, or null when none has it.
     */
    public AccountInfo findB2buaServer() {
        int externalSipServerCount = getExternalSipServerCount();
        if (externalSipServerCount > 0) {
            for (int i = 0; i < externalSipServerCount; i++) {
                AccountInfo externalSipServer = getExternalSipServer(i);
                if (externalSipServer.verified) {
                    return externalSipServer;
                }
            }
        }
        return null;
    }

    public synchronized void setConfigUInt16(SnailPhoneEngine.ConfigType configType, String section, String key, int value) {
        this.engineContext.engine.configSetUInt16(configType, section, key, value);
    }

    /**
     * Despite its name, it always writes 0 to the given key in the metadata section; the caller
     * must call saveConfig to keep the change.
     */
    public synchronized void setMetadataVersion(SnailPhoneEngine.ConfigType configType, String key) {
        this.engineContext.engine.configSetUInt32(configType, "metadata", key, 0);
    }

    /**
     * Collects active servers in index order and drops one whose id equals the id of the last
     * server added. Only neighbours in the result are compared, so ids A, A, B, A give A, B, A,
     * and two null ids in a row also collapse into one.
     */
    public ArrayList getEnabledOutboundServers() {
        boolean addServer;
        ArrayList servers = new ArrayList();
        int externalSipServerCount = getExternalSipServerCount();
        if (externalSipServerCount > 0) {
            for (int i = 0; i < externalSipServerCount; i++) {
                AccountInfo externalSipServer = getExternalSipServer(i);
                if (externalSipServer.active) {
                    // With nothing added yet there is no id to compare against, so the server is
                    // taken.
                    if (i <= 0 || servers.size() <= 0) {
                        addServer = true;
                    } else {
                        String prevId = ((AccountInfo) servers.get(servers.size() - 1)).id;
                        addServer = prevId == null ? externalSipServer.id != null : !prevId.equals(externalSipServer.id);
                    }
                    if (addServer) {
                        servers.add(externalSipServer);
                    }
                }
            }
        }
        return servers;
    }

    public synchronized void setConfigInt32(SnailPhoneEngine.ConfigType configType, String section, String key, int value) {
        this.engineContext.engine.configSetInt32(configType, section, key, value);
    }

    public synchronized String getGcmRegId() {
        return this.engineContext.engine.configGetString(SnailPhoneEngine.ConfigType.Main, "android", "gcm_reg_id");
    }

    public synchronized int getConfigInt32(SnailPhoneEngine.ConfigType configType, String section, String key) {
        return this.engineContext.engine.configGetInt32(configType, section, key);
    }

    public synchronized SKVParser getCNumbersParser() {
        // Reloads from my_cnumbers.skv when the parser is missing or not ready; this returns null
        // when the file is absent or unparsable.
        if (this.cNumbersParser == null || !this.cNumbersParser.isReady()) {
            refreshMyCNumbers(null);
        }
        return this.cNumbersParser;
    }

    public synchronized String getFwdNumber(String objName) {
        // Unlike the other getters this does not reload. It returns null when the objects are not
        // loaded, and an empty string when the section has no fwd_num.
        if (this.objectsParser == null || !this.objectsParser.isReady()) {
            return null;
        }
        return this.objectsParser.getString(objName, "fwd_num", "");
    }

    public String getSipDomain() {
        return getConfigString(SnailPhoneEngine.ConfigType.Server, "sipserver", "domain");
    }

    public String getEmailAddr() {
        return getConfigString(SnailPhoneEngine.ConfigType.User, "authinfo", "email_addr");
    }

    /**
     * Builds the Person only when none is cached; until a refresh or photo save clears the cache,
     * each later call returns the same object.
     */
    public synchronized Person getMyPerson() {
        if (this.cachedPerson == null) {
            // loading a parser clears cachedPerson: the three are loaded before it is built
            getProfileParser();
            getObjectsParser();
            getCNumbersParser();
            this.cachedPerson = new Person();
            this.cachedPerson.setEmailAddr(getEmailAddr());
            // The realm is preferred for the Person's domain, and the domain is used only when no
            // realm is set.
            if (getSipRealm() == null) {
                this.cachedPerson.setDomain(getSipDomain());
            } else {
                this.cachedPerson.setDomain(getSipRealm());
            }
            this.cachedPerson.setVersion(getConfigUInt32(SnailPhoneEngine.ConfigType.User, "metadata", "profile_version.ui32"));
            this.cachedPerson.setProfileWithSKVParser(getProfileParser());
            this.cachedPerson.setObjectsVersion(getConfigUInt32(SnailPhoneEngine.ConfigType.User, "metadata", "objects_version.ui32"));
            this.cachedPerson.setObjectsWithSKVParser(getObjectsParser());
            this.cachedPerson.setCNumbersVersion(getConfigUInt32(SnailPhoneEngine.ConfigType.User, "metadata", "cnumbers_version.ui32"));
            this.cachedPerson.setCNumbersWithSKVParser(getCNumbersParser());
            // The stored photo_version is used only when the small image decodes; a missing or
            // undecodable image gives version 0.
            if (this.engineContext.config.loadSmallImage() == null) {
                this.cachedPerson.getPhoto().setVersion(0);
            } else {
                this.cachedPerson.getPhoto().setVersion(getConfigUInt32(SnailPhoneEngine.ConfigType.User, "metadata", "photo_version.ui32"));
            }
            File file = new File(this.dataDir + "/my_small_image.jpg");
            File file2 = new File(this.dataDir + "/my_large_image.jpg");
            byte[] largeImage = null;
            byte[] smallImage = null;
            try {
                // The buffers are sized to the file lengths and each is filled with one read; a
                // missing file leaves its buffer null.
                if (file.exists()) {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    smallImage = new byte[(int) file.length()];
                    fileInputStream.read(smallImage);
                    fileInputStream.close();
                }
                if (file2.exists()) {
                    FileInputStream fileInputStream2 = new FileInputStream(file2);
                    largeImage = new byte[(int) file2.length()];
                    fileInputStream2.read(largeImage);
                    fileInputStream2.close();
                }
            } catch (IOException e) {
                // keep whatever buffers were allocated before the failure
            }
            this.cachedPerson.getPhoto().setSmallImage(smallImage);
            this.cachedPerson.getPhoto().setLargeImage(largeImage);
        }
        return this.cachedPerson;
    }

    public String getObjName() {
        return getConfigString(SnailPhoneEngine.ConfigType.User, "authinfo", "obj_name");
    }

    public synchronized SKVParser getObjectsParser() {
        // Same lazy reload as the other parser getters, through refreshMyObjects(null).
        if (this.objectsParser == null || !this.objectsParser.isReady()) {
            refreshMyObjects(null);
        }
        return this.objectsParser;
    }

    public String getOrgCode() {
        return getConfigString(SnailPhoneEngine.ConfigType.User, "authinfo", "org_code");
    }

    public synchronized SKVParser getProfileParser() {
        // A reload here also reapplies the profile's schedule values to app settings and clears
        // cachedPerson.
        if (this.profileParser == null || !this.profileParser.isReady()) {
            refreshMyProfile(null);
        }
        return this.profileParser;
    }

    public String getSipRealm() {
        return getConfigString(SnailPhoneEngine.ConfigType.Server, "sipserver", "realm");
    }

    /**
     * Counts active servers with the same index-order scan as findOutboundEnabledServer, without
     * stopping at the first match; a count of zero or less gives 0.
     */
    public static int countEnabledOutboundServers(SnailPhoneConfig snailPhoneConfig) {
        int iCountEnabledServer = 0;
        int externalSipServerCount = snailPhoneConfig.getExternalSipServerCount();
        if (externalSipServerCount > 0) {
            for (int i = 0; i < externalSipServerCount; i++) {
                if (snailPhoneConfig.getExternalSipServer(i).active) {
                    iCountEnabledServer++;
                }
            }
        }
        return iCountEnabledServer;
    }
}
