/*
 * Maps a device model string to a CaptureSettings profile for audio capture. The constructor
 * builds two fallback profiles, fills a model-keyed table through register with some rows chosen
 * by the running SDK level, and then fills a table of model substrings that point at registered
 * model keys. findProfile reads that state in three steps: the exact model key, then a substring
 * alias, then a manufacturer/brand prefix check that returns one of the two fallback objects. All
 * state is built in the constructor. Profiles are handed out as the stored instances, so a change
 * made by a caller shows up in every later lookup of that model.
 */
package app.audio;

import android.os.Build;

import com.melridex.neutron.android.SystemInfo;

import java.util.HashMap;

/**
 * One instance carries the whole table. The SDK-dependent rows are fixed when it is constructed,
 * from the SDK level reported at that moment.
 */
public final class DeviceProfileRegistry {
    /**
     * Model string to CaptureSettings, filled only through register. A second register call with
     * the same model replaces the earlier entry. The map is raw, so findProfile casts what it
     * reads back. The field is final but the map stays mutable, so code holding the instance can
     * still add entries.
     */
    public final HashMap profilesByModel = new HashMap();
    /**
     * Maps a model substring to a model key held in profilesByModel. Checked case by case, every
     * target here is registered in both SDK branches, so an alias hit always yields a profile. It
     * is assigned after all register calls, which works because register never reads it.
     */
    public final HashMap modelAliases;
    /**
     * Returned when neither an exact key nor an alias matches and both the manufacturer and brand
     * checks fail. It is never put into profilesByModel, so no model key maps to it.
     */
    public final CaptureSettings defaultProfile;
    /**
     * Returned for unmatched models whose Build.MANUFACTURER or Build.BRAND starts with the
     * checked prefix. Its arguments differ from defaultProfile only in the second, third and
     * seventh positions: 80, 3 and -3 against 120, 1 and 0.
     */
    public final CaptureSettings samsungFallbackProfile;

    public DeviceProfileRegistry() {
        // The family and model labels are set by hand because these two objects never pass through
        // register, which is what labels every table row.
        defaultProfile = new CaptureSettings(0, 120, 1, 1, 32768, 32768, 0, 7, 0L, true);
        CaptureSettings captureSettings = defaultProfile;
        captureSettings.family = "Default";
        captureSettings.model = "Default";
        samsungFallbackProfile = new CaptureSettings(0, 80, 3, 1, 32768, 32768, -3, 7, 0L, true);
        CaptureSettings captureSettings2 = samsungFallbackProfile;
        captureSettings2.family = "samsung unknown device";
        captureSettings2.model = "samsung unknown device";
        // Computed once and reused as the eighth constructor argument by three row groups below: 7
        // when sdkAboveOrEqual(11) is true, otherwise 4. All other rows pass 6 or 7 as literals.
        int directUsbTransferMode = SystemInfo.Version.sdkAboveOrEqual(11) ? 7 : 4;
        // Each row names a family label and a model key. register stamps both onto the settings
        // object, so the family string is only a label and plays no part in lookup. Rows that
        // share a family still get separate objects, so changing one model's profile leaves its
        // siblings untouched. Across the table the seventh argument is always 0 or -3.
        register("GALAXY S", "SHW-M110S", new CaptureSettings(0, 140, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY S", "GT-I9000", new CaptureSettings(0, 140, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY S", "SGH-I896", new CaptureSettings(0, 140, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY S", "SPH-D700", new CaptureSettings(0, 140, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY S", "SC-02B", new CaptureSettings(0, 140, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY S2", "SHW-M250S", new CaptureSettings(0, 120, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY S2", "SHW-M250K", new CaptureSettings(0, 120, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY S2", "SHW-M250L", new CaptureSettings(0, 120, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY S2 LTE", "SHV-E110S", new CaptureSettings(0, 120, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY S2 HD", "SHV-E120S", new CaptureSettings(0, 120, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY S2 HD", "SHV-E120K", new CaptureSettings(0, 120, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY S2 HD", "SHV-E120L", new CaptureSettings(0, 120, 0, 3, 32768, 32768, -3, 6, 0L, true));
        // The second constructor argument ranges from 30 to 280 across the table. The fifth and
        // sixth arguments are equal to each other in every row and in both fallbacks.
        register("GALAXY S3 3G", "SHW-M440S", new CaptureSettings(0, 60, 0, 1, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S3 LTE", "SHV-E210S", new CaptureSettings(0, 60, 0, 3, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S3 LTE", "SHV-E210K", new CaptureSettings(0, 60, 0, 3, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S3 LTE", "SHV-E210L", new CaptureSettings(0, 60, 0, 3, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S4", "SHV-E300S", new CaptureSettings(0, 80, 0, 1, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S4", "SHV-E300K", new CaptureSettings(0, 80, 0, 1, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S4", "SHV-E300L", new CaptureSettings(0, 80, 0, 1, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S4 LTE-A", "SHV-E330S", new CaptureSettings(0, 140, 0, 3, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S4 LTE-A", "SHV-E330K", new CaptureSettings(0, 140, 0, 3, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S4 LTE-A", "SHV-E330L", new CaptureSettings(0, 140, 0, 3, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S5", "SM-G906S", new CaptureSettings(0, 240, 0, 0, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S5", "SM-G906K", new CaptureSettings(0, 240, 0, 0, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S5", "SM-G906L", new CaptureSettings(0, 240, 0, 0, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S7", "SM-G930S", new CaptureSettings(0, 200, 1, 1, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S7", "SM-G930K", new CaptureSettings(0, 200, 1, 1, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S7", "SM-G930L", new CaptureSettings(0, 200, 1, 1, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S7 Edge", "SM-G935S", new CaptureSettings(0, 200, 1, 1, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S7 Edge", "SM-G935K", new CaptureSettings(0, 200, 1, 1, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY S7 Edge", "SM-G935L", new CaptureSettings(0, 200, 1, 1, 32768, 32768, 0, 7, 0L, true));
        // Below SDK 28, these four models get their own second and fourth arguments, for example
        // 140 and 2 for the first row. On 28 and above, all four take 80, 1 and -3 in the second,
        // fourth and seventh places. Both branches register the same four keys, so alias lookups
        // that target them succeed at any SDK level.
        if (Build.VERSION.SDK_INT < 28) {
            register("GALAXY S8", "SM-G950N", new CaptureSettings(0, 140, 2, 2, 32768, 32768, 0, 7, 0L, true));
            register("GALAXY S8+", "SM-G955N", new CaptureSettings(0, 120, 2, 2, 32768, 32768, 0, 7, 0L, true));
            register("GALAXY S9", "SM-G960N", new CaptureSettings(0, 140, 2, 2, 32768, 32768, 0, 7, 0L, true));
            register("GALAXY S9+", "SM-G965N", new CaptureSettings(0, 160, 2, 2, 32768, 32768, 0, 7, 0L, true));
        } else {
            // Example: on SDK 28, a model string with no exact key that contains SM-G950 resolves
            // through modelAliases to SM-G950N. It therefore gets this object, whose second
            // argument is 80 rather than the 140 used below SDK 28.
            register("GALAXY S8", "SM-G950N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
            register("GALAXY S8+", "SM-G955N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
            register("GALAXY S9", "SM-G960N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
            register("GALAXY S9+", "SM-G965N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        }
        // These rows sit outside the SDK branch, so they carry the same values at every SDK level.
        register("GALAXY S10e", "SM-G970N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY S10", "SM-G973N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY S10 5G", "SM-G977N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY S10+", "SM-G975N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY S20 FE", "SM-G781N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY A8 2018", "SM-A530N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY A8 2018", "SM-A530S", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY A8 2018", "SM-A530K", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY A8 2018", "SM-A530L", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY A70", "SM-A7050", new CaptureSettings(0, 80, 1, 1, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY A80", "SM-A805N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY A90", "SM-A908N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY Note", "SHV-E160S", new CaptureSettings(0, 120, 0, 5, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY Note", "SHV-E160K", new CaptureSettings(0, 120, 0, 5, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY Note", "SHV-E160L", new CaptureSettings(0, 120, 0, 5, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY Note 2", "SHV-E250S", new CaptureSettings(0, 60, 0, 5, 32768, 32768, 0, 6, 0L, true));
        register("GALAXY Note 2", "SHV-E250K", new CaptureSettings(0, 60, 0, 5, 32768, 32768, 0, 6, 0L, true));
        register("GALAXY Note 2", "SHV-E250L", new CaptureSettings(0, 60, 0, 5, 32768, 32768, 0, 6, 0L, true));
        register("GALAXY Note 3", "SM-N900S", new CaptureSettings(0, 40, 0, 3, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY Note 3", "SM-N900K", new CaptureSettings(0, 40, 0, 3, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY Note 3", "SM-N900L", new CaptureSettings(0, 40, 0, 3, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY Note 4", "SM-N910S", new CaptureSettings(0, 40, 0, 1, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY Note 4", "SM-N910K", new CaptureSettings(0, 40, 0, 1, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY Note 4", "SM-N910L", new CaptureSettings(0, 40, 0, 1, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY Note FE", "SM-N935S", new CaptureSettings(0, 120, 2, 2, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY Note FE", "SM-N935K", new CaptureSettings(0, 120, 2, 2, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY Note FE", "SM-N935L", new CaptureSettings(0, 120, 2, 2, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY Note 8", "SM-N950N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY Note 8", "SM-N950S", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY Note 8", "SM-N950K", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY Note 8", "SM-N950L", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY Note 9", "SM-N960N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY Note 10", "SM-N971N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY Note 10+", "SM-N9750", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY Note 10+", "SM-N976N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, -3, 7, 0L, true));
        register("GALAXY Note 20", "SM-N986N", new CaptureSettings(0, 80, 2, 1, 32768, 32768, 0, 7, 0L, true));
        register("GALAXY GRAND", "SHV-E270S", new CaptureSettings(0, 60, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY GRAND", "SHV-E270K", new CaptureSettings(0, 60, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY GRAND", "SHV-E270L", new CaptureSettings(0, 60, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY R Style", "SHV-E170S", new CaptureSettings(0, 120, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY R Style", "SHW-E170K", new CaptureSettings(0, 120, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY R Style", "SHV-E170L", new CaptureSettings(0, 120, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY S hoppin", "SHW-M190S", new CaptureSettings(0, 140, 0, 5, 32768, 32768, -3, 6, 0L, true));
        // directUsbTransferMode replaces a literal here, so only the eighth argument of these rows
        // changes with the SDK level. The rest of each row stays fixed.
        register("GALAXY M style", "SHW-M340S", new CaptureSettings(0, 180, 0, 3, 32768, 32768, -3, directUsbTransferMode, 0L, true));
        register("GALAXY M style", "SHW-M340K", new CaptureSettings(0, 180, 0, 3, 32768, 32768, -3, directUsbTransferMode, 0L, true));
        register("GALAXY M style", "SHW-M340L", new CaptureSettings(0, 180, 0, 3, 32768, 32768, -3, directUsbTransferMode, 0L, true));
        register("GALAXY ACE", "SHW-M240S", new CaptureSettings(0, 100, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("GALAXY A", "SHW-M100S", new CaptureSettings(0, 80, 2, 2, 32768, 32768, -3, 7, 0L, true));
        register("Optimus G", "LG-F180S", new CaptureSettings(0, 140, 0, 1, 32768, 32768, -3, 6, 0L, true));
        register("Optimus G", "LG-F180K", new CaptureSettings(0, 140, 0, 1, 32768, 32768, -3, 6, 0L, true));
        register("Optimus G", "LG-F180L", new CaptureSettings(0, 140, 0, 1, 32768, 32768, -3, 6, 0L, true));
        register("Optimus GK", "LG-F220K", new CaptureSettings(0, 140, 0, 5, 32768, 32768, -3, 6, 0L, true));
        register("Optimus G Pro", "LG-F240S", new CaptureSettings(0, 160, 0, 5, 32768, 32768, -3, 6, 0L, true));
        register("Optimus G Pro", "LG-F240K", new CaptureSettings(0, 160, 0, 5, 32768, 32768, -3, 6, 0L, true));
        register("Optimus G Pro", "LG-F240L", new CaptureSettings(0, 160, 0, 5, 32768, 32768, -3, 6, 0L, true));
        register("G2", "LG-F320S", new CaptureSettings(0, 160, 0, 3, 32768, 32768, 0, 6, 0L, true));
        register("G2", "LG-F320K", new CaptureSettings(0, 160, 0, 3, 32768, 32768, 0, 6, 0L, true));
        register("G2", "LG-F320L", new CaptureSettings(0, 160, 0, 3, 32768, 32768, 0, 6, 0L, true));
        // From SDK 21 up, the second argument of all four rows in this branch is half the value
        // used below 21: 60 against 120 for the first three keys, and 30 against 60 for the
        // fourth. The same four keys are registered either way.
        if (SystemInfo.Version.sdkAboveOrEqual(21)) {
            register("G3", "LG-F400S", new CaptureSettings(0, 60, 0, 3, 32768, 32768, 0, 6, 0L, true));
            register("G3", "LG-F400K", new CaptureSettings(0, 60, 0, 3, 32768, 32768, 0, 6, 0L, true));
            register("G3", "LG-F400L", new CaptureSettings(0, 60, 0, 3, 32768, 32768, 0, 6, 0L, true));
            register("Nexus 5", "Nexus 5", new CaptureSettings(0, 30, 0, 5, 32768, 32768, 0, 6, 0L, true));
        } else {
            register("G3", "LG-F400S", new CaptureSettings(0, 120, 0, 3, 32768, 32768, 0, 6, 0L, true));
            register("G3", "LG-F400K", new CaptureSettings(0, 120, 0, 3, 32768, 32768, 0, 6, 0L, true));
            register("G3", "LG-F400L", new CaptureSettings(0, 120, 0, 3, 32768, 32768, 0, 6, 0L, true));
            register("Nexus 5", "Nexus 5", new CaptureSettings(0, 60, 0, 5, 32768, 32768, 0, 6, 0L, true));
        }
        // This is the only row whose ninth argument is nonzero (600L). Every other row and both
        // fallbacks pass 0L.
        register("G3 A", "LG-F410S", new CaptureSettings(0, 120, 0, 1, 32768, 32768, 0, 7, 600L, true));
        register("G3 Cat 6", "LG-F460S", new CaptureSettings(0, 30, 0, 3, 32768, 32768, 0, 6, 0L, true));
        register("G3 Cat 6", "LG-F460K", new CaptureSettings(0, 30, 0, 3, 32768, 32768, 0, 6, 0L, true));
        register("G3 Cat 6", "LG-F460L", new CaptureSettings(0, 30, 0, 3, 32768, 32768, 0, 6, 0L, true));
        register("G4", "LG-F500S", new CaptureSettings(0, 30, 0, 3, 32768, 32768, 0, 6, 0L, true));
        register("G4", "LG-F500K", new CaptureSettings(0, 30, 0, 3, 32768, 32768, 0, 6, 0L, true));
        register("G4", "LG-F500KC", new CaptureSettings(0, 30, 0, 3, 32768, 32768, 0, 6, 0L, true));
        register("G4", "LG-F500L", new CaptureSettings(0, 30, 0, 3, 32768, 32768, 0, 6, 0L, true));
        register("G4", "LG-F500LM", new CaptureSettings(0, 30, 0, 3, 32768, 32768, 0, 6, 0L, true));
        register("G5", "LG-F700S", new CaptureSettings(0, 120, 0, 1, 32768, 32768, 0, 7, 0L, true));
        register("G5", "LG-F700K", new CaptureSettings(0, 120, 0, 1, 32768, 32768, 0, 7, 0L, true));
        register("G5", "LG-F700L", new CaptureSettings(0, 120, 0, 1, 32768, 32768, 0, 7, 0L, true));
        register("G6", "LGM-G600S", new CaptureSettings(0, 120, 2, 2, 32768, 32768, 0, 7, 0L, true));
        register("G6", "LGM-G600K", new CaptureSettings(0, 120, 2, 2, 32768, 32768, 0, 7, 0L, true));
        register("G6", "LGM-G600L", new CaptureSettings(0, 120, 2, 2, 32768, 32768, 0, 7, 0L, true));
        register("G7", "LM-G710N", new CaptureSettings(0, 120, 2, 2, 32768, 32768, 0, 7, 0L, true));
        register("G8", "LM-G820N", new CaptureSettings(0, 120, 2, 2, 32768, 32768, 0, 7, 0L, true));
        register("V20", "LG-F800S", new CaptureSettings(0, 180, 2, 2, 32768, 32768, 0, 7, 0L, true));
        register("V20", "LG-F800K", new CaptureSettings(0, 180, 2, 2, 32768, 32768, 0, 7, 0L, true));
        register("V20", "LG-F800L", new CaptureSettings(0, 180, 2, 2, 32768, 32768, 0, 7, 0L, true));
        register("V30", "LGM-V300S", new CaptureSettings(0, 100, 2, 2, 32768, 32768, 0, 7, 0L, true));
        register("V30", "LGM-V300K", new CaptureSettings(0, 100, 2, 2, 32768, 32768, 0, 7, 0L, true));
        register("V30", "LGM-V300L", new CaptureSettings(0, 100, 2, 2, 32768, 32768, 0, 7, 0L, true));
        register("V40", "LM-V409N", new CaptureSettings(0, 100, 2, 2, 32768, 32768, 0, 7, 0L, true));
        register("G Flex 2", "LG-F510S", new CaptureSettings(0, 80, 0, 1, 32768, 32768, 0, 7, 0L, true));
        register("G Flex 2", "LG-F510K", new CaptureSettings(0, 80, 0, 1, 32768, 32768, 0, 7, 0L, true));
        register("G Flex 2", "LG-F510L", new CaptureSettings(0, 80, 0, 1, 32768, 32768, 0, 7, 0L, true));
        register("PRADA 3.0", "LG-SU540", new CaptureSettings(0, 220, 0, 5, 32768, 32768, -3, 6, 0L, true));
        register("PRADA 3.0", "LG-KU5400", new CaptureSettings(0, 220, 0, 5, 32768, 32768, -3, 6, 0L, true));
        register("PRADA 3.0", "LG-LU5400", new CaptureSettings(0, 220, 0, 5, 32768, 32768, -3, 6, 0L, true));
        // The last argument is false here and in several later groups, while most rows and both
        // fallbacks pass true. The flag is therefore set row by row.
        register("Optimus LTE", "LG-SU640", new CaptureSettings(0, 160, 0, 3, 32768, 32768, -3, 6, 0L, false));
        register("Optimus LTE", "LG-LU6200", new CaptureSettings(0, 160, 0, 3, 32768, 32768, -3, 6, 0L, false));
        register("Optimus LTE 2", "LG-F160S", new CaptureSettings(0, 180, 0, 5, 32768, 32768, -3, 6, 0L, true));
        register("Optimus LTE 2", "LG-F160K", new CaptureSettings(0, 180, 0, 5, 32768, 32768, -3, 6, 0L, true));
        register("Optimus LTE 2", "LG-F160L", new CaptureSettings(0, 180, 0, 5, 32768, 32768, -3, 6, 0L, true));
        register("Optimus 2X", "LG-SU660", new CaptureSettings(0, 120, 0, 5, 32768, 32768, -3, 6, 0L, true));
        register("Optimus 3D", "LG-SU760", new CaptureSettings(0, 100, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("Optimus Vu", "LG-F100S", new CaptureSettings(0, 180, 0, 5, 32768, 32768, -3, 6, 0L, false));
        register("Optimus Vu", "LG-F100L", new CaptureSettings(0, 180, 0, 5, 32768, 32768, -3, 6, 0L, false));
        register("Optimus Vu 2", "LG-F200S", new CaptureSettings(0, 200, 0, 3, 32768, 32768, -3, directUsbTransferMode, 0L, false));
        register("Optimus Vu 2", "LG-F200K", new CaptureSettings(0, 200, 0, 3, 32768, 32768, -3, directUsbTransferMode, 0L, false));
        register("Optimus Vu 2", "LG-F200L", new CaptureSettings(0, 200, 0, 3, 32768, 32768, -3, directUsbTransferMode, 0L, false));
        register("Optimus LTE Tag", "LG-F120S", new CaptureSettings(0, 180, 2, 3, 32768, 32768, -3, 6, 0L, false));
        register("Optimus LTE Tag", "LG-F120K", new CaptureSettings(0, 180, 2, 3, 32768, 32768, -3, 6, 0L, false));
        register("Optimus LTE Tag", "LG-F120L", new CaptureSettings(0, 180, 2, 3, 32768, 32768, -3, 6, 0L, false));
        register("Nexus One", "Nexus One", new CaptureSettings(0, 240, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("Raider", "HTC Raider X710e", new CaptureSettings(0, 260, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("DEFY", "MB525", new CaptureSettings(0, 80, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("One", "HTC_M8x", new CaptureSettings(0, 120, 0, 5, 32768, 32768, 0, 7, 0L, true));
        // These three keys are the only rows whose first argument is 1; every other row and both
        // fallbacks pass 0. They also pass 12288 for the fifth and sixth arguments, as a few later
        // rows do, where most rows pass 32768.
        register("Vega Racer", "IM-A760S", new CaptureSettings(1, 280, 0, 3, 12288, 12288, -3, 6, 0L, false));
        register("Vega Racer", "IM-A770K", new CaptureSettings(1, 280, 0, 3, 12288, 12288, -3, 6, 0L, false));
        register("Vega Racer", "IM-A780L", new CaptureSettings(1, 280, 0, 3, 12288, 12288, -3, 6, 0L, false));
        // This is the only row that passes 16384 for the fifth and sixth arguments.
        register("Vega LTE", "IM-A800S", new CaptureSettings(0, 280, 0, 1, 16384, 16384, -3, 6, 0L, false));
        register("Vega LTE M", "IM-A810S", new CaptureSettings(0, 200, 0, 3, 12288, 12288, -3, 6, 0L, true));
        register("Vega LTE M", "IM-A810K", new CaptureSettings(0, 200, 0, 3, 12288, 12288, -3, 6, 0L, true));
        register("Vega LTE M", "IM-A820L", new CaptureSettings(0, 200, 0, 3, 12288, 12288, -3, 6, 0L, true));
        register("Vega LTE A", "IM-A880S", new CaptureSettings(0, 120, 0, 3, 32768, 32768, 0, 6, 0L, true));
        // Like the other two groups that use directUsbTransferMode, these rows pass -3 in the
        // seventh position. The shared value comes from the single SDK check made near the start
        // of the constructor.
        register("VegaRacer2", "IM-A830S", new CaptureSettings(0, 260, 0, 3, 32768, 32768, -3, directUsbTransferMode, 0L, false));
        register("VegaRacer2", "IM-A830K", new CaptureSettings(0, 260, 0, 3, 32768, 32768, -3, directUsbTransferMode, 0L, false));
        register("VegaRacer2", "IM-A830L", new CaptureSettings(0, 260, 0, 3, 32768, 32768, -3, directUsbTransferMode, 0L, false));
        register("Vega S5", "IM-A840S", new CaptureSettings(0, 260, 0, 3, 12288, 12288, -3, 6, 0L, false));
        register("Vega R3", "IM-A850S", new CaptureSettings(0, 180, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("Vega R3", "IM-A850K", new CaptureSettings(0, 180, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("Vega R3", "IM-A850L", new CaptureSettings(0, 180, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("Vega No.6", "IM-A860S", new CaptureSettings(0, 120, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("Vega No.6", "IM-A860K", new CaptureSettings(0, 120, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("Vega No.6", "IM-A860L", new CaptureSettings(0, 120, 0, 3, 32768, 32768, -3, 6, 0L, true));
        register("Xperia Z2", "D6503", new CaptureSettings(0, 120, 0, 5, 32768, 32768, 0, 6, 0L, true));
        register("Honor 6", "H60-L04", new CaptureSettings(0, 80, 0, 5, 32768, 32768, 0, 6, 0L, true));
        // Each alias key is a registered model key without its trailing letter. Each points at one
        // of the keys registered above, ending in N or S. findProfile matches alias keys with
        // contains, so a key may appear anywhere in the reported model string, not only at its
        // start.
        modelAliases = new HashMap();
        modelAliases.put("SM-G930", "SM-G930S");
        modelAliases.put("SM-G935", "SM-G935S");
        modelAliases.put("SM-G950", "SM-G950N");
        modelAliases.put("SM-G955", "SM-G955N");
        modelAliases.put("SM-G960", "SM-G960N");
        modelAliases.put("SM-G965", "SM-G965N");
        modelAliases.put("SM-G970", "SM-G970N");
        modelAliases.put("SM-G973", "SM-G973N");
        modelAliases.put("SM-G975", "SM-G975N");
        modelAliases.put("SM-G977", "SM-G977N");
        modelAliases.put("SM-G781", "SM-G781N");
        modelAliases.put("SM-N935", "SM-N935S");
        modelAliases.put("SM-N950", "SM-N950N");
        modelAliases.put("SM-N960", "SM-N960N");
        modelAliases.put("SM-N971", "SM-N971N");
        modelAliases.put("SM-N976", "SM-N976N");
        modelAliases.put("SM-N986", "SM-N986N");
        modelAliases.put("LGM-G600", "LGM-G600S");
        modelAliases.put("LM-G710", "LM-G710N");
        modelAliases.put("LM-G820", "LM-G820N");
        modelAliases.put("LG-F800", "LG-F800S");
        modelAliases.put("LGM-V300", "LGM-V300S");
        modelAliases.put("LM-V409", "LM-V409N");
    }

    /**
     * Overwrites the family and model fields of the object passed in. If one object were
     * registered under two models, the second call would relabel it and both keys would share that
     * single instance. The method is public, so entries can be added after construction, and a
     * later entry with an existing model replaces the old one.
     */
    public final void register(String family, String model, CaptureSettings settings) {
        settings.family = family;
        settings.model = model;
        profilesByModel.put(model, settings);
    }

    /**
     * The exact-key lookup comes first, so a registered model never reaches the alias scan. model
     * must be non-null: a null finds no key, and the alias scan then calls model.contains on it.
     */
    public final CaptureSettings findProfile(String model) {
        CaptureSettings settings = (CaptureSettings) profilesByModel.get(model);
        String aliasModel = null;
        if (settings == null) {
            // no exact match: use the first registered model whose alias prefix the name contains
            for (Object aliasKey : modelAliases.keySet()) {
                // Example: a model with no exact key that contains SM-G930 sets aliasModel to
                // SM-G930S, and the scan stops.
                if (model.contains((String) aliasKey)) {
                    aliasModel = (String) modelAliases.get(aliasKey);
                    break;
                }
            }
            // Skipped when no alias matched. settings then stays null and control falls through to
            // the manufacturer and brand checks.
            if (aliasModel != null) {
                settings = (CaptureSettings) profilesByModel.get(aliasModel);
            }
            // settings can be non-null here only through an alias hit, because the exact lookup
            // has already missed.
            if (settings != null) {
                return settings;
            }
            // The manufacturer is tested before the brand. Both values are lowercased before the
            // prefix test, so casing in the build properties does not matter. Either match returns
            // the same shared fallback object.
            if (Build.MANUFACTURER.toLowerCase().startsWith("samsung")) {
                return samsungFallbackProfile;
            }
            if (Build.BRAND.toLowerCase().startsWith("samsung")) {
                return samsungFallbackProfile;
            }
            // Reached for any unmatched model whose manufacturer and brand both fail the prefix
            // test.
            return defaultProfile;
        }
        // Exact match: the stored instance itself is returned, not a copy.
        return settings;
    }
}
