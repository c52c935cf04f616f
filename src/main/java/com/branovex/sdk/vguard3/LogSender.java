/*
 * Builds and sends three kinds of report over HTTPS, each on a new connection to baseUrl plus a
 * per-report path from VgConstants. Update and root results go as GET query strings, and the
 * malware list goes as a form-encoded POST body. Each method blocks its caller for up to the 2000
 * ms connect timeout plus the 2000 ms read timeout, reads only the status code, and disconnects on
 * every exit path. The submit methods of AsyncLogSender run these on a background thread.
 */
package com.branovex.sdk.vguard3;

import android.os.Build;

import com.branovex.sdk.vguard3.data.DetectInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends report calls to VgConstants.decodeB(). Every value passes through XCrypt.encrypt(...,
 * 2) first, and network failures are logged, never thrown.
 */
class LogSender {
    private final String logTag = "[VG3-SDK][LogSendAPI] ";
    /**
     * Read once per instance; AsyncLogSender creates a new LogSender for each report, so the value
     * is fetched again every time.
     */
    private final String baseUrl;

    public LogSender() {
        this.baseUrl = VgConstants.decodeB();
    }

    public void sendUpdateResult(String key, String model, String mno, String ver, String res) {
        // The query begins with "?" because it is appended straight after the path, e.g. base +
        // path + "?KEY=k&MID=m&PKG=p&SDK=v&RES=r", with each value already passed through XCrypt;
        // note that mno is sent as PKG.
        StringBuilder urlParamBuilder = new StringBuilder();
        urlParamBuilder.append("?KEY=");
        urlParamBuilder.append(XCrypt.encrypt(key, 2));
        urlParamBuilder.append("&MID=");
        urlParamBuilder.append(XCrypt.encrypt(model, 2));
        urlParamBuilder.append("&PKG=");
        urlParamBuilder.append(XCrypt.encrypt(mno, 2));
        urlParamBuilder.append("&SDK=");
        urlParamBuilder.append(XCrypt.encrypt(ver, 2));
        urlParamBuilder.append("&RES=");
        urlParamBuilder.append(XCrypt.encrypt(res, 2));
        HttpsURLConnection httpAgent = null;
        try {
            try {
                String url = this.baseUrl + VgConstants.decodeG() + urlParamBuilder.toString();
                URL requestUrl = new URL(url);
                httpAgent = (HttpsURLConnection) requestUrl.openConnection();
                httpAgent.setConnectTimeout(2000);
                httpAgent.setReadTimeout(2000);
                httpAgent.setRequestMethod("GET");
                httpAgent.setRequestProperty("Content-Type", "text/html; charset=UTF-8");
                httpAgent.setRequestProperty("Connection", "close");
                // getResponseCode is what actually sends the request and waits for the reply; the
                // status is ignored, so any HTTP status counts as done.
                httpAgent.getResponseCode();
                System.out.println("[VG3-SDK][LogSendAPI] UpdateResult sending done");
                if (httpAgent != null) {
                    httpAgent.disconnect();
                }
            } catch (IOException e) {
                System.err.println("[VG3-SDK][LogSendAPI] Error pos-1 : " + e.getMessage());
                if (httpAgent != null) {
                    httpAgent.disconnect();
                }
            }
        } catch (Throwable th) {
            if (httpAgent != null) {
                httpAgent.disconnect();
            }
            throw th;
        }
    }

    public void sendRootDetectResult(String key, String mno, VGuard.RootScanOpt opt, int res) {
        // Example: a device at API level 30 gives "MANUFACTURER/MODEL/ApiLv30", with the Build
        // values filled in.
        String deviceInfo = Build.MANUFACTURER + "/" + Build.MODEL + "/ApiLv" + Build.VERSION.SDK_INT;
        StringBuilder urlParamBuilder = new StringBuilder();
        urlParamBuilder.append("?KEY=");
        urlParamBuilder.append(XCrypt.encrypt(key, 2));
        urlParamBuilder.append("&PKG=");
        urlParamBuilder.append(XCrypt.encrypt(mno, 2));
        urlParamBuilder.append("&OPT=");
        // opt is sent by its enum constant name and res as its decimal text, so opt must be
        // non-null.
        urlParamBuilder.append(XCrypt.encrypt(opt.name(), 2));
        urlParamBuilder.append("&RES=");
        urlParamBuilder.append(XCrypt.encrypt(Integer.toString(res), 2));
        urlParamBuilder.append("&INFO=");
        urlParamBuilder.append(XCrypt.encrypt(deviceInfo, 2));
        HttpsURLConnection httpAgent = null;
        try {
            try {
                String url = this.baseUrl + VgConstants.decodeH() + urlParamBuilder.toString();
                URL requestUrl = new URL(url);
                httpAgent = (HttpsURLConnection) requestUrl.openConnection();
                httpAgent.setConnectTimeout(2000);
                httpAgent.setReadTimeout(2000);
                httpAgent.setRequestMethod("GET");
                httpAgent.setRequestProperty("Content-Type", "text/html; charset=UTF-8");
                httpAgent.setRequestProperty("Connection", "close");
                httpAgent.getResponseCode();
                System.out.println("[VG3-SDK][LogSendAPI] rootDetectResult sending done");
                if (httpAgent != null) {
                    httpAgent.disconnect();
                }
            } catch (IOException e) {
                System.err.println("[VG3-SDK][LogSendAPI] Error pos-2 : " + e.getMessage());
                if (httpAgent != null) {
                    httpAgent.disconnect();
                }
            }
        } catch (Throwable th) {
            if (httpAgent != null) {
                httpAgent.disconnect();
            }
            throw th;
        }
    }

    public void postMalwareDetectList(String mno, String model, String key, List<DetectInfo> maliciousList) {
        // There is no leading "?" here because this string becomes the POST body. Each list entry
        // adds MPn, with n starting at 1, holding "path,package,detectName" encrypted as one
        // value. A list of two adds MP1 and MP2, and an empty list sends only KEY, MID and PKG.
        StringBuilder urlParamBuilder = new StringBuilder();
        urlParamBuilder.append("KEY=");
        urlParamBuilder.append(XCrypt.encrypt(key, 2));
        urlParamBuilder.append("&MID=");
        urlParamBuilder.append(XCrypt.encrypt(model, 2));
        urlParamBuilder.append("&PKG=");
        urlParamBuilder.append(XCrypt.encrypt(mno, 2));
        // maliciousList must be non-null, since size() is called before any network work.
        for (int i = 0; i < maliciousList.size(); i++) {
            urlParamBuilder.append("&MP");
            urlParamBuilder.append(i + 1);
            urlParamBuilder.append("=");
            urlParamBuilder.append(XCrypt.encrypt(maliciousList.get(i).getFilePath() + "," + maliciousList.get(i).getPkgName() + "," + maliciousList.get(i).getDetectName(), 2));
        }
        DataOutputStream dos = null;
        HttpsURLConnection httpAgent = null;
        try {
            try {
                String url = this.baseUrl + VgConstants.decodeI();
                URL requestUrl = new URL(url);
                httpAgent = (HttpsURLConnection) requestUrl.openConnection();
                httpAgent.setConnectTimeout(2000);
                httpAgent.setReadTimeout(2000);
                // setDoOutput must come before getOutputStream, which opens the connection so the
                // body can be written.
                httpAgent.setDoOutput(true);
                httpAgent.setRequestMethod("POST");
                httpAgent.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpAgent.setRequestProperty("Connection", "close");
                dos = new DataOutputStream(httpAgent.getOutputStream());
                dos.write(urlParamBuilder.toString().getBytes(StandardCharsets.UTF_8));
                dos.flush();
                // Reading the response code completes the POST; unlike the GET methods, this one
                // logs the status.
                int responseCode = httpAgent.getResponseCode();
                System.out.println("[VG3-SDK][LogSendAPI] sendMalwareDetectListLog sending done /" + responseCode);
                try {
                    dos.close();
                } catch (IOException e) {
                    System.err.println("[VG3-SDK][LogSendAPI] Error pos-4 : " + e.getMessage());
                }
            } catch (IOException e2) {
                System.err.println("[VG3-SDK][LogSendAPI] Error pos-3 : " + e2.getMessage());
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e3) {
                        System.err.println("[VG3-SDK][LogSendAPI] Error pos-4 : " + e3.getMessage());
                    }
                }
            }
            // Runs after both the success path and the IOException path, so the connection is
            // released whether or not the body was sent.
            if (httpAgent != null) {
                httpAgent.disconnect();
            }
        } catch (Throwable th) {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e4) {
                    System.err.println("[VG3-SDK][LogSendAPI] Error pos-4 : " + e4.getMessage());
                }
            }
            if (httpAgent != null) {
                httpAgent.disconnect();
            }
            throw th;
        }
    }
}
