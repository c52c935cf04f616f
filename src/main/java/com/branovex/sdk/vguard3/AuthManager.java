/*
 * Decides whether the SDK may run by checking a key read from an app asset, then a cached result
 * file, then a server call. authorize first loads and classifies the key. For a missing,
 * "NonExist" or wrong-length key it returns a zero or negative code, and if the saved record is
 * recent and holds an accepted code it returns 8. Otherwise it starts an AuthThread that asks
 * AuthApiClient, stores the server code through saveRecord, and maps that code to a public RESULT
 * constant. A valid key is cached in authKey, and authorize is synchronized so only one check runs
 * per instance at a time.
 */
package com.branovex.sdk.vguard3;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class AuthManager {
    public static final int RESULT_ERROR_4000 = -4;
    public static final int RESULT_ERROR_4101 = -1;
    public static final int RESULT_ERROR_4201 = -2;
    public static final int RESULT_NON_EXIST = -3;
    public static final int RESULT_NONE = 0;
    public static final int RESULT_NO_RESPONSE = 5;
    public static final int RESULT_UNKNOWN_ERROR = 6;
    public static final int RESULT_AUTHORIZED = 7;
    public static final int RESULT_ROOT_DETECTED = 8;
    private static final String LOG_TAG = "[VG3-SDK][AuthMgr] ";
    private final int CODE_AUTH_2000 = 2000;
    private final int CODE_AUTH_2300 = 2300;
    private final int CODE_AUTH_2301 = 2301;
    private final int CODE_ERROR_4000 = 4000;
    private final int CODE_ERROR_4101 = 4101;
    private final int CODE_ERROR_4201 = 4201;
    private final int CODE_SERVER_5000 = 5000;
    private final int CODE_NO_RESPONSE = 5;
    private final int CODE_NON_EXIST = 17;
    private final int CODE_BAD_KEY_LENGTH = 18;
    private final int CODE_VALID_KEY = 19;
    private final int CODE_NULL_KEY = 20;
    private final String recordFileName = VgResources.decodeH();
    private final String keyName = VgResources.decodeI();
    private String authKey = null;

    public AuthManager() {
    }

    /**
     * Uses the cached key if loadKey stored one; otherwise it reads the asset again, so an invalid
     * key is re-read and reclassified on every call.
     */
    private int canUseState(Context context) {
        String key = getAuthKey();
        String keyFromAssets = key != null ? key : AssetsUtil.readAssetText(context, this.keyName);
        return classifyKey(keyFromAssets);
    }

    // Returns 1 if the saved auth record holds one of the listed codes and is still recent, else 0.
    private int hasValidRecord(Context context) {
        int state = 0;
        StringBuilder contentBuilder = new StringBuilder();
        String dataDir = CommUtil.getDataDir(context);
        File recordFile = new File(dataDir + File.separator + this.recordFileName);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(recordFile), StandardCharsets.UTF_8));
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                contentBuilder.append(line);
            }
        } catch (FileNotFoundException e) {
            System.out.println("[VG3-SDK][AuthMgr] recent AuthRecord is not founded");
        } catch (IOException e3) {
            System.err.println("[VG3-SDK][AuthMgr] Error Pos-2 : " + e3.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e2) {
                    System.err.println("[VG3-SDK][AuthMgr] Error Pos-3 : " + e2.getMessage());
                }
            }
        }
        // The record is one line "T&C", where T is the save time in milliseconds and C is the
        // server code; for example, "T&2301" splits into {"T","2301"}. A missing or empty file
        // splits into one empty element, so state2 stays 0 and the method returns 0.
        String[] contents = contentBuilder.toString().replaceAll("\n", "").split("&");
        long pastTime = System.currentTimeMillis();
        int state2 = 0;
        if (contents.length >= 2) {
            // Both fields must be numeric; a malformed record makes parseLong or parseInt throw
            // NumberFormatException, which this method does not catch.
            pastTime = Long.parseLong(contents[0]);
            state2 = Integer.parseInt(contents[1]);
        }
        // The accepted codes are 5000, 2000, 2300, 2301 and 5, which are the values AuthThread
        // stores after a parse or server error, for the three authorized answers, and when no
        // response came back.
        if (state2 != 5000 && state2 != this.CODE_AUTH_2000 && state2 != this.CODE_AUTH_2300 && state2 != this.CODE_AUTH_2301 && state2 != 5) {
            return 0;
        }
        // Age is judged by CommUtil.isOlderThanDays on the stored time; a record that is too old
        // yields 0 even with an accepted code.
        if (!CommUtil.isOlderThanDays(pastTime)) {
            state = 1;
        }
        return state;
    }

    public void loadKey(Context context) {
        // Only a key classified as 19 (not null, not "NonExist", exactly 36 characters) is cached;
        // otherwise authKey stays null.
        if (this.authKey == null) {
            String key = AssetsUtil.readAssetText(context, this.keyName);
            int keyResult = classifyKey(key);
            if (keyResult == 19) {
                setAuthKey(key);
            }
        }
    }

    public String getAuthKey() {
        return this.authKey;
    }

    public synchronized int authorize(Context context) {
        loadKey(context);
        int keyRet = canUseState(context);
        // Key checks map 18 (wrong length) to -4, 17 ("NonExist") to -3 and 20 (null) to 0; only
        // 19 falls through to the record and server checks.
        if (keyRet == 18) {
            return -4;
        }
        if (keyRet == 17) {
            return -3;
        }
        if (keyRet == 20) {
            return 0;
        }
        int recordRet = hasValidRecord(context);
        // A recent record with an accepted code skips the server call entirely and returns 8.
        if (recordRet > 0) {
            return 8;
        }
        String key = getAuthKey();
        String packageName = context.getPackageName();
        String dataDir = CommUtil.getDataDir(context);
        AuthThread authThread = new AuthThread(key, packageName, dataDir);
        authThread.start();
        try {
            // Waits at most 2000 ms. If the thread has not finished by then, resultCode still
            // holds its initial 0 and the switch below returns 5, while the thread keeps running
            // and may still save a record later.
            authThread.join(2000L);
        } catch (InterruptedException e) {
            System.err.println("[VG3-SDK][AuthMgr] Authorizing Tmout");
        }
        int resultCode = authThread.getResultCode();
        // Example: a response of {"result":"2300"} gives 2300 and returns 7. Codes 4000, 4101 and
        // 4201 map to -4, -1 and -2, and 5000 or any unlisted code returns 6.
        switch (resultCode) {
            case 0:
                return 5;
            case 2000:
            case 2300:
            case 2301:
                return 7;
            case 4000:
                return -4;
            case 4101:
                return -1;
            case 4201:
                return -2;
            case 5000:
                return 6;
            default:
                return 6;
        }
    }

    private void setAuthKey(String key) {
        this.authKey = key;
    }

    /**
     * Order matters: null is checked first, then the literal "NonExist", then length. So any other
     * 36-character string is 19 and any other length is 18.
     */
    private int classifyKey(String key) {
        if (key == null) {
            return 20;
        }
        if (key.equals("NonExist")) {
            return 17;
        }
        if (key.length() != 36) {
            return 18;
        }
        return 19;
    }

    public class AuthThread extends Thread {
        /**
         * Stays 0 until run sets it, which is how authorize tells a timed-out request from a
         * finished one.
         */
        private int resultCode = 0;
        private final String key;
        private final String packageName;
        private final String recordDir;

        public AuthThread(String k, String pkg, String fileDir) {
            this.key = k;
            this.packageName = pkg;
            this.recordDir = fileDir;
        }

        public int getResultCode() {
            return this.resultCode;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            AuthApiClient authApiClient = new AuthApiClient();
            String responseStr = authApiClient.requestAuth(this.key, this.packageName);
            // A null response becomes 5, and an unparseable body or a non-numeric "result" becomes
            // 5000; both are saved just like a server code.
            if (responseStr != null) {
                try {
                    JSONObject authResult = new JSONObject(responseStr);
                    String resultStr = authResult.getString("result");
                    this.resultCode = Integer.parseInt(resultStr);
                    System.out.println("[VG3-SDK][AuthMgr] Auth ResultCode : " + this.resultCode);
                } catch (NumberFormatException | JSONException e) {
                    System.err.println("[VG3-SDK][AuthMgr] Error Pos-6 : " + e.getMessage());
                    this.resultCode = 5000;
                }
            } else {
                this.resultCode = 5;
            }
            // Every run ends by writing its final code, so the next authorize can reuse it through
            // hasValidRecord.
            AuthManager.this.saveRecord(this.recordDir, this.resultCode);
            super.run();
        }
    }

    private void saveRecord(String filePath, int resultCode) {
        String pastTime = String.valueOf(new Date().getTime());
        // Produces "T&C" in the format hasValidRecord parses; FileOutputStream without append
        // replaces any earlier record.
        String content = pastTime + "&" + resultCode;
        File recordFile = new File(filePath, this.recordFileName);
        BufferedWriter bw = null;
        try {
            try {
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(recordFile), StandardCharsets.UTF_8));
                bw.write(content);
                bw.flush();
                try {
                    bw.close();
                } catch (IOException e) {
                    System.err.println("[VG3-SDK][AuthMgr] Error Pos-5 : " + e.getMessage());
                }
            } catch (IOException e2) {
                System.err.println("[VG3-SDK][AuthMgr] Error Pos-4 : " + e2.getMessage());
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e3) {
                        System.err.println("[VG3-SDK][AuthMgr] Error Pos-5 : " + e3.getMessage());
                    }
                }
            }
        } catch (Throwable th) {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e4) {
                    System.err.println("[VG3-SDK][AuthMgr] Error Pos-5 : " + e4.getMessage());
                }
            }
            throw th;
        }
    }
}
