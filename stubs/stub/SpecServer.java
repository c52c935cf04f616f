package stub;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.snailphone.SnailPhoneEngine.ConfigType;

import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the org side of the UAM server at login, as the engine stand-in
 * (ShadowSnailPhoneEngineImpl) reaches it: which organisation an account belongs to, and the
 * organisation's app spec, which the engine hands to the app in a getAllStreamDataAppSpec callback
 * (stream 0) when the user config's metadata/app_spec_type and app_spec_version.ui32 are not the
 * org's code and its spec version.
 *
 * Data: an account's org is named by the "org" item of the top division above its division ("di");
 * none is the "org" section, another code "org.&lt;code&gt;". The spec of org X is the sections
 * "appspec.X.&lt;section&gt;", its version the item X of section "spec". The administrator's side
 * can also hand a changed spec to the app the engine runs (pushAppSpec).
 */
public final class SpecServer {
    private SpecServer() {
    }

    /** The data file's section of the organisation of account email ("org" or "org.&lt;code&gt;"). */
    static String orgSection(SkvDoc data, String email) {
        return orgOfDivision(data, data.getString("user." + email, "di", null));
    }

    /** The data file's section of the organisation of division div. */
    static String orgOfDivision(SkvDoc data, String div) {
        String org = null;
        for (int hops = 0; div != null && !div.isEmpty() && hops < 32; hops++) {
            org = data.getString("div." + div, "org", org);
            div = data.getString("div." + div, "parent", null);
        }
        return org == null ? "org" : "org." + org;
    }

    /** After a login to orgCode: the org's spec, when the app's is another one or older. */
    static void deliverAppSpec(ShadowSnailPhoneEngineImpl shadow, SkvDoc data, String orgCode) {
        SkvDoc user = shadow.config(ConfigType.User);
        int version = data.getInt("spec", orgCode, "u32", 0);
        String prefix = "appspec." + orgCode + ".";
        SkvDoc spec = new SkvDoc();
        for (String section : data.sectionNames()) {
            if (!section.startsWith(prefix)) continue;
            for (String item : data.itemNames(section)) {
                data.copy(section, item, spec, section.substring(prefix.length()));
            }
        }
        if (spec.sectionNames().isEmpty() || orgCode.equals(user.getString("metadata", "app_spec_type", null))
                && version == user.getInt("metadata", "app_spec_version.ui32", "u32", 0)) {
            return;
        }
        user.set("metadata", "app_spec_type", "s", orgCode);
        user.set("metadata", "app_spec_version.ui32", "u32", version);
        byte[] bytes = spec.toBytes();
        shadow.post(l -> l.getAllStreamDataAppSpec(shadow.engine, 0L, 0, orgCode, bytes));
        shadow.post(l -> l.getAllStreamDataSuccess(shadow.engine, 0L, false));
    }

    /** The org's administrator changes its spec: the server hands the whole new spec to the logged-in app. */
    public static void pushAppSpec(SnailPhoneEngine engine, byte[] spec) {
        ShadowSnailPhoneEngineImpl shadow = Shadow.extract(engine);
        String orgCode = shadow.config(ConfigType.User).getString("authinfo", "org_code", null);
        shadow.post(l -> l.getAllStreamDataAppSpec(shadow.engine, 0L, 0, orgCode, spec));
        shadow.post(l -> l.getAllStreamDataSuccess(shadow.engine, 0L, false));
    }
}
