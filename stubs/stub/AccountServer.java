package stub;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.snailphone.SnailPhoneEngine.ConfigType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the account side of the UAM server at login, as the engine stand-in
 * (ShadowSnailPhoneEngineImpl) reaches it: what the engine keeps of the logged-in account beside
 * its config files, my_profile.skv (section "up"), my_objects.skv (one section per object, item
 * "status") and my_cnumbers.skv (sections "0", "1", … with type, title, cnumber), with their
 * versions in the user config's metadata. Built from the data file's "user.&lt;email&gt;" and
 * "cnumbers.&lt;email&gt;" sections, each item with its SKV type; the profile carries the privacy
 * policy (picont) while the account's consent (pits.ui32) is older than the policy's date
 * (privacy/date). At sign-up it creates the user account (a new "user.&lt;email&gt;"
 * section, in the top division of the org it is made in, with the "account.default" items) and
 * then its object account (item obj_name).
 */
final class AccountServer {
    private AccountServer() {
    }

    /** Writes the account's documents next to the user config, as the engine does after a login. */
    static void saveMyDocuments(ShadowSnailPhoneEngineImpl shadow, SkvDoc data, String email, boolean objectOn) {
        String account = "user." + email;
        int version = data.getInt(account, "version", "u32", 1);
        SkvDoc profile = new SkvDoc();
        profile.set("up", "e", "s", email);
        for (String item : data.itemNames(account)) {
            if (item.equals("passwd") || item.equals("obj_name") || item.equals("version") || item.equals("photo")) continue;
            data.copy(account, item, profile, "up");
        }
        // The privacy policy to consent to, until the account's consent (pits) is as new as the policy's date.
        String policy = data.getString("privacy", "content", null);
        long consent = data.getInt(account, "pits.ui32", "u32", 0) & 0xFFFFFFFFL;
        if (policy != null && consent < (data.getInt("privacy", "date", "u32", 0) & 0xFFFFFFFFL)) {
            profile.set("up", "picont", "s", policy);
        }
        SkvDoc objects = new SkvDoc();
        String objName = data.getString(account, "obj_name", null);
        if (objName != null) objects.set(objName, "status", "s", objectOn ? "on" : "off");
        SkvDoc cnumbers = new SkvDoc();
        int index = 0;
        for (String type : data.itemNames("cnumbers." + email)) {
            String section = Integer.toString(index++);
            cnumbers.set(section, "type", "s", type);
            cnumbers.set(section, "title", "s", "");
            cnumbers.set(section, "cnumber", "s", data.getString("cnumbers." + email, type, ""));
        }
        File dir = shadow.configFolder();
        SkvDoc user = shadow.config(ConfigType.User);
        try {
            Files.write(new File(dir, "my_profile.skv").toPath(), profile.toBytes());
            Files.write(new File(dir, "my_objects.skv").toPath(), objects.toBytes());
            Files.write(new File(dir, "my_cnumbers.skv").toPath(), cnumbers.toBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        user.set("metadata", "profile_version.ui32", "u32", version);
        user.set("metadata", "objects_version.ui32", "u32", version);
        user.set("metadata", "cnumbers_version.ui32", "u32", version);
    }

    /**
     * A new user account of orgCode (null: the server config's uamserver/org_code), in any org the
     * data holds ("org" or "org.&lt;code&gt;" section): it joins the org's top division (an account's
     * org is that of its division) and gets the profile items of the data's "account.default"
     * section (the allowed times every account has unless set otherwise). An account that exists
     * already answers DuplicateAccount, an org the data does not hold UnknownOrgCode.
     */
    static int createUserAccount(ShadowSnailPhoneEngineImpl shadow, SkvDoc data, String orgCode, String email,
                                 String password, String name) {
        if (orgCode == null) orgCode = shadow.config(ConfigType.Server).getString("uamserver", "org_code", null);
        String account = "user." + email;
        String org = null;
        for (String section : data.sectionNames()) {
            if ((section.equals("org") || section.startsWith("org.")) && data.getString(section, "code", "").equals(orgCode)) {
                org = section;
            }
        }
        SnailPhoneEngine.ReasonType reason = org == null
                ? SnailPhoneEngine.ReasonType.UnknownOrgCode
                : data.getString(account, "passwd", null) != null ? SnailPhoneEngine.ReasonType.DuplicateAccount : null;
        if (reason != null) {
            shadow.post(l -> l.createUserAccountFailure(shadow.engine, SnailPhoneEngine.ErrorType.Protocol.value(),
                    reason.value(), reason.toString()));
            return ShadowSnailPhoneEngineImpl.OK;
        }
        data.set(account, "passwd", "s", password);
        for (String item : data.itemNames("account.default")) {
            data.copy("account.default", item, data, account);
        }
        data.set(account, "n", "s", name);
        for (String section : data.sectionNames()) {
            String div = section.startsWith("div.") ? section.substring(4) : null;
            if (div != null && data.getString(section, "parent", "").isEmpty() && org.equals(SpecServer.orgOfDivision(data, div))) {
                data.set(account, "di", "s", div);
                data.set(account, "dn", "s", data.getString(section, "name", null));
            }
        }
        data.set(account, "cn", "s", data.getString(org, "name", null));
        shadow.post(l -> l.createUserAccountSuccess(shadow.engine));
        return ShadowSnailPhoneEngineImpl.OK;
    }

    /** The object account objName of the logged-in user; a name another account holds answers DuplicateAccount. */
    static int createObjectAccount(ShadowSnailPhoneEngineImpl shadow, SkvDoc data, String user, String objName) {
        SnailPhoneEngine.ReasonType reason = user == null ? SnailPhoneEngine.ReasonType.Unauthorized : null;
        for (String section : data.sectionNames()) {
            if (section.startsWith("user.") && objName.equals(data.getString(section, "obj_name", null))) {
                reason = SnailPhoneEngine.ReasonType.DuplicateAccount;
            }
        }
        if (reason != null) {
            SnailPhoneEngine.ReasonType failure = reason;
            shadow.post(l -> l.createObjectAccountFailure(shadow.engine, SnailPhoneEngine.ErrorType.Protocol.value(),
                    failure.value(), failure.toString()));
            return ShadowSnailPhoneEngineImpl.OK;
        }
        data.set("user." + user, "obj_name", "s", objName);
        shadow.post(l -> l.createObjectAccountSuccess(shadow.engine));
        return ShadowSnailPhoneEngineImpl.OK;
    }
}
