package com.melridex.synapse.SignView;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

/**
 * The Class TargetOrgInfoBuilder.
 */
public class TargetOrgInfoBuilder {

    /**
     * The Class TargetOrgInfo.
     */
    public static class TargetOrgInfo {

        /** The m email domain. */
        String mEmailDomain;

        /** The m uam port. */
        Integer mUAMPort;

        /** The m uam addr. */
        String mUAMAddr;

        /** The m uam realm. */
        String mUAMRealm;

        /**
         * Instantiates a new target org info.
         *
         * @param realm the realm
         */
        public TargetOrgInfo(final String realm) {
            // Realm-only entries use the realm as the address too. A null realm leaves both realm
            // and address null, and the port stays at the 5160 default.
            this.mEmailDomain = null;
            this.mUAMPort = Integer.valueOf(5160);
            if(realm != null) {
                this.mUAMRealm = realm;
                this.mUAMAddr = realm;
            }
        }

        /**
         * Instantiates a new target org info.
         *
         * @param realm the realm
         * @param addr the addr
         */
        public TargetOrgInfo(final String realm, final String addr) {
            this.mEmailDomain = null;
            this.mUAMPort = Integer.valueOf(5160);
            this.mUAMRealm = realm;
            // A null addr falls back to the realm, so the address is null only when both are null.
            if (addr != null) {
                this.mUAMAddr = addr;
            } else {
                this.mUAMAddr = realm;
            }
        }

        /**
         * Instantiates a new target org info.
         *
         * @param realm the realm
         * @param addr the addr
         * @param port the port
         * @param emailDomain the email domain
         */
        public TargetOrgInfo(final String realm, final String addr, final Integer port, final String emailDomain) {
            this.mEmailDomain = null;
            this.mUAMPort = Integer.valueOf(5160);
            this.mUAMRealm = realm;
            if (addr != null) {
                this.mUAMAddr = addr;
            } else {
                this.mUAMAddr = realm;
            }
            this.mEmailDomain = emailDomain;
            // port must be non-null. Zero or negative keeps 5160. For example, 15160 replaces the
            // default and 0 leaves 5160.
            if (port.intValue() > 0) {
                this.mUAMPort = port;
            }
        }

        /**
         * Instantiates a new target org info.
         *
         * @param realm the realm
         * @param addr the addr
         * @param port the port
         */
        public TargetOrgInfo(final String realm, final String addr, final Integer port) {
            this.mEmailDomain = null;
            this.mUAMPort = Integer.valueOf(5160);
            this.mUAMRealm = realm;
            if (addr != null) {
                this.mUAMAddr = addr;
            } else {
                this.mUAMAddr = realm;
            }
            if (port.intValue() > 0) {
                this.mUAMPort = port;
            }
            Log.i("SignInActivity", "TargetOrgInfo :  addr = " + this.mUAMAddr + " realm = " + this.mUAMRealm + " port = " + port);
        }

        /**
         * Instantiates a new target org info.
         *
         * @param realm the realm
         * @param addr the addr
         * @param emailDomain the email domain
         * @param force the force
         */
        public TargetOrgInfo(final String realm, final String addr, final String emailDomain, final boolean force) {
            // No port argument here, so the port is always 5160.
            this.mEmailDomain = null;
            this.mUAMPort = Integer.valueOf(5160);
            this.mUAMRealm = realm;
            if(addr != null) {
                this.mUAMAddr = addr;
            } else {
                this.mUAMAddr = realm;
            }
            this.mEmailDomain = emailDomain;
        }

        /**
         * Gets the email domain.
         *
         * @return the email domain
         */
        public String getEmailDomain() {
            return this.mEmailDomain;
        }

        /**
         * Gets the uAM addr.
         *
         * @return the uAM addr
         */
        public String getUAMAddr() {
            return this.mUAMAddr;
        }

        /**
         * Gets the uAM port.
         *
         * @return the uAM port
         */
        public Integer getUAMPort() {
            return this.mUAMPort;
        }

        /**
         * Gets the uAM realm.
         *
         * @return the uAM realm
         */
        public String getUAMRealm() {
            return this.mUAMRealm;
        }
    }

    /** The m activity. */
    private Activity mActivity;

    /** The m custom org code. */
    private String mCustomOrgCode;

    /** The m target org info map. */
    private HashMap<String, TargetOrgInfo> mTargetOrgInfoMap;

    /**
     * Instantiates a new target org info builder.
     *
     * @param activity the activity
     */
    public TargetOrgInfoBuilder(final Activity activity) {

        // org_code -> realm, address, port
        this.mActivity = activity;
        // Built-in table keyed by org code. Keys are case-sensitive, so "netKTI" matches only with
        // that exact casing.
        this.mTargetOrgInfoMap = new HashMap<String, TargetOrgInfo>();
        this.mTargetOrgInfoMap.put("melridex", new TargetOrgInfo("main.vendor.example", "main.vendor.example"));
        this.mTargetOrgInfoMap.put("synapse-demo", new TargetOrgInfo("main.vendor.example", "main.vendor.example"));
        this.mTargetOrgInfoMap.put("melridex-aes", new TargetOrgInfo("main.vendor.example", "main.vendor.example"));
        this.mTargetOrgInfoMap.put("ns3", new TargetOrgInfo("backup.vendor.example", "backup.vendor.example"));
        this.mTargetOrgInfoMap.put("melridex-156", new TargetOrgInfo("203.0.113.156", "203.0.113.156"));
        this.mTargetOrgInfoMap.put("ns", new TargetOrgInfo("main.vendor.example", "main.vendor.example"));

        this.mTargetOrgInfoMap.put("emc1", new TargetOrgInfo("203.0.113.155", "203.0.113.155"));
        // This is the only built-in entry with a non-default port.
        this.mTargetOrgInfoMap.put("emc2", new TargetOrgInfo("203.0.113.155", "203.0.113.155", Integer.valueOf(15160)));
        this.mTargetOrgInfoMap.put("ekr", new TargetOrgInfo("203.0.113.155", "203.0.113.155"));
        this.mTargetOrgInfoMap.put("ajoumc", new TargetOrgInfo("203.0.113.186", "203.0.113.186"));

        this.mTargetOrgInfoMap.put("lse", new TargetOrgInfo("client-a.example", "client-a.example"));
        this.mTargetOrgInfoMap.put("yonsei", new TargetOrgInfo("client-b.example", "client-b.example"));
        this.mTargetOrgInfoMap.put("ckd", new TargetOrgInfo("client-c.example", "client-c.example"));
        this.mTargetOrgInfoMap.put("hyundai", new TargetOrgInfo("client-d.example", "client-d.example"));
        // Single-argument entries reuse the realm as the address.
        this.mTargetOrgInfoMap.put("comwel", new TargetOrgInfo("client-e.example"));

        this.mTargetOrgInfoMap.put("dkp", new TargetOrgInfo("client-f.example", "client-f.example"));
        this.mTargetOrgInfoMap.put("skbb", new TargetOrgInfo("203.0.113.11", "203.0.113.11"));
        this.mTargetOrgInfoMap.put("dkuh", new TargetOrgInfo("client-g.example", "client-g.example"));
        this.mTargetOrgInfoMap.put("gbgs", new TargetOrgInfo("client-h.example", "client-h.example"));
        this.mTargetOrgInfoMap.put("hynix", new TargetOrgInfo("10.100.8.99", "10.100.8.99"));
        // Realm and address differ for this entry.
        this.mTargetOrgInfoMap.put("cb21", new TargetOrgInfo("client-i.example", "203.0.113.45"));
        this.mTargetOrgInfoMap.put("netKTI", new TargetOrgInfo("client-j.example"));

        // This is the only built-in entry that carries an email domain.
        this.mTargetOrgInfoMap.put("jj", new TargetOrgInfo("client-k.example", "client-k.example", Integer.valueOf(5160), "domain-k.example"));
        this.mTargetOrgInfoMap.put("police", new TargetOrgInfo("10.0.78.207"));
        this.mTargetOrgInfoMap.put("police-test", new TargetOrgInfo("203.0.113.47"));
        this.mTargetOrgInfoMap.put("nobland", new TargetOrgInfo("client-l.example"));

        this.mTargetOrgInfoMap.put("ggmvoip", new TargetOrgInfo("client-m.example", "client-m.example"));

        // The saved custom org is read after the built-ins, so a saved code equal to a built-in
        // one replaces that entry.
        this.mCustomOrgCode = null;
        if (this.mActivity != null) {
            final SharedPreferences sp = this.mActivity.getSharedPreferences("generic", Context.MODE_PRIVATE);
            final String previousOrgInfo = sp.getString("generic_custom_target_org_dialog", null);
            if (previousOrgInfo != null) {
                final String[] arr = previousOrgInfo.split("/");
                if (arr.length == 2) {
                    this.mTargetOrgInfoMap.put(arr[0], new TargetOrgInfo(arr[1]));
                } else if (arr.length >= 3) {
                    this.mTargetOrgInfoMap.put(arr[0], new TargetOrgInfo(arr[1]));
                }
                // This is set even when the value had no "/". In that case no entry is added, and
                // getCustomOrgInfo returns null unless the code matches a built-in.
                this.mCustomOrgCode = arr[0];
            }
        }
    }

    /**
     * Adds the target org info.
     *
     * @param orgCode the org code
     * @param addr the addr
     * @param isCustomOrg the is custom org
     */
    public void addTargetOrgInfo(final String orgCode, final String addr, final boolean isCustomOrg) {
        // Replaces any existing entry for orgCode. Neither the custom code nor the saved
        // preference changes.
        this.mTargetOrgInfoMap.put(orgCode, new TargetOrgInfo(addr));
    }

    /**
     * Gets the custom org code.
     *
     * @return the custom org code
     */
    public String getCustomOrgCode() {
        return this.mCustomOrgCode;
    }

    /**
     * Gets the custom org info.
     *
     * @return the custom org info
     */
    public TargetOrgInfo getCustomOrgInfo() {
        // Returns null when no custom code was set or restored, or when the restored code has no
        // entry.
        return this.mTargetOrgInfoMap.get(this.mCustomOrgCode);
    }

    /**
     * Gets the target org info.
     *
     * @param orgCode the org code
     * @return the target org info
     */
    public TargetOrgInfo getTargetOrgInfo(final String orgCode) {
        return this.mTargetOrgInfoMap.get(orgCode);
    }

    /**
     * Sets the custom target org info.
     *
     * @param orgCode the org code
     * @param addr the addr
     * @param emailDomain the email domain
     */
    public void setCustomTargetOrgInfo(final String orgCode, final String addr, final String emailDomain) {
        // orgCode and addr must be non-null, and an empty value in either leaves everything
        // unchanged. The entry uses addr as both realm and address with port 5160. emailDomain is
        // only written to the preference, and the builder must have been created with a non-null
        // activity.
        if(orgCode.length() > 0 && addr.length() > 0) {
            this.mCustomOrgCode = orgCode;
            this.mTargetOrgInfoMap.put(orgCode, new TargetOrgInfo(addr));

            // 가장 마지막으로 입력한 접속조직 정보를 보관
            final SharedPreferences sp = this.mActivity.getSharedPreferences("generic", Context.MODE_PRIVATE);
            final SharedPreferences.Editor edt = sp.edit();
            // Only the latest custom org is kept, and each call overwrites the previous one.
            final String upOrgInfo = orgCode + "/" + addr + "/" + emailDomain;
            edt.putString("generic_custom_target_org_dialog", upOrgInfo);
            // commit writes synchronously, so a builder created afterwards reads this value.
            edt.commit();
        }
    }
}
