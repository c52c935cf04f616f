/*
 * Updates the local pattern files from a server. It fetches an encrypted pattern-info pack and
 * decrypts and parses it into a version string and a map of file name to expected hash. It then
 * compares that map with the digests of the files in the update directory and downloads each file
 * that differs, checking the digest of each download. Both entry points follow the same sequence;
 * the listener variant also reports progress and results through a PatternUpdateCallback created
 * on first use. When every download verifies, the raw pack is written under the update directory
 * and FileManager.ensureUpdateFiles is called; when a download fails verification,
 * FileManager.restoreFunction is called instead, and in both cases the outcome is reported through
 * AsyncLogSender.
 */
package com.branovex.sdk.vguard3;

import android.content.Context;

import com.branovex.sdk.vguard3.listener.PatternUpdateStateListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class PatternUpdateManager {
    private final String LOG_PREFIX = "[VG3-SDK][PtrnUpdateMgr] ";
    private final String FAIL_PREFIX = "FAIL:";
    private final String SUCCESS_TAG = "SUCC";
    /**
     * Obtained once per instance from VgResources. It is sent with each pattern-info request, used
     * as the file name for the saved pack in saveFile, and embedded in the failure message when
     * the pack cannot be parsed.
     */
    private final String keyHash = VgResources.decodeF();
    /**
     * Created on first use by getNotifier; every listener-based run on this manager calls
     * setListener on this same object.
     */
    private PatternUpdateCallback notifier;

    /**
     * Return codes of update: LATEST_VERSION when every listed file already matches its hash,
     * UPDATE_SUCCESS after verified downloads and a nonzero ensureUpdateFiles result, and
     * UPDATE_FAILED otherwise.
     */
    public static final int LATEST_VERSION = 2;
    public static final int UPDATE_SUCCESS = 1;
    public static final int UPDATE_FAILED = -1;

    private PatternUpdateCallback getNotifier() {
        if (notifier == null)
            notifier = new PatternUpdateCallback();
        return notifier;
    }

    /**
     * Blocking entry that returns one of the three codes, with no listener involved.
     */
    public int update(Context context, FileManager fileManager, String type, String licenseKey) {
        return runUpdate(context, fileManager,type, licenseKey);
    }

    /**
     * The worker's int result is discarded, so callers of this variant learn the outcome only
     * through listener callbacks.
     */
    public void updateWithListener(Context context, FileManager fileManager, String type, String licenseKey, PatternUpdateStateListener listener) {
        runUpdateWithListener(context, fileManager, type, licenseKey, listener);
    }

    /**
     * Returns UPDATE_FAILED early, without sending any log, for a null context, a null or empty
     * license key, or an unreachable server.
     */
    private int runUpdate(Context context, FileManager fileManager, String type, String licenseKey) {
        if (context == null) {
            return UPDATE_FAILED;
        }
        if (licenseKey == null || licenseKey.isEmpty()) {
            return UPDATE_FAILED;
        }

        boolean isUpdateSuccess = false;
        String logMsg = "";

        String packageName = context.getPackageName();
        String deviceKey = CommUtil.getDeviceKey(context);
        PatternApi patternApi = new PatternApi();
        List<String> versionCode = null;
        String lastPtrnInfo = null;
        HashMap<String, String> lastHashMap = null;

        String save_path = fileManager.getUpdateDir(context);

        //check network status
        if (!patternApi.isServerReachable()) {
            return UPDATE_FAILED;
        }

        // get latest PatternInfo
        System.out.println(LOG_PREFIX + "Get Lastest PatternInfo Start");
        // The pack is fetched and parsed at most twice. A null response or a failed decrypt or
        // parse triggers one retry, because parsePatternInfo returns null for all three cases.
        lastPtrnInfo = patternApi.getLastPatternInfo(licenseKey, deviceKey, packageName, keyHash);
        PatternInfo patternInfo = parsePatternInfo(lastPtrnInfo);
        // After a second failure, a message naming keyHash is logged and the method returns before
        // any local file is touched.
        if (patternInfo == null) {
            System.out.println(LOG_PREFIX + "[Error 1-1] Get Lastest PatternInfo Restart");
            lastPtrnInfo = patternApi.getLastPatternInfo(licenseKey, deviceKey, packageName, keyHash); // retry
            patternInfo = parsePatternInfo(lastPtrnInfo);
            if (patternInfo == null) {
                System.out.println(LOG_PREFIX + "Parsing LastestPatternInfo Failed, Finish to Pattern Update");
                // error message for logger
                logMsg = FAIL_PREFIX + "Different " + keyHash + " SHA-256 Error";

                //send log and result
                AsyncLogSender.submitUpdateResult(licenseKey, deviceKey, packageName, type, logMsg);
                return UPDATE_FAILED;
            }
        }

        // update pattern files
        isUpdateSuccess = true;
        HashMap<String, String> latestFileInfoList = patternInfo.getFileHashes();
        if (latestFileInfoList != null) {
            lastHashMap = latestFileInfoList;
            System.out.println(LOG_PREFIX + "Parsing LastestPatternInfo Finished");

            // An empty outdated list returns LATEST_VERSION at once, before any success log is
            // sent or the pack is saved.
            if ((versionCode = findOutdatedFiles(save_path, lastHashMap)).isEmpty()) {
                System.out.println(LOG_PREFIX + "Local Pattern Set is Lastest Version Checked, return to Last Version Code");
                return LATEST_VERSION;
            } else {
                int updateFileCnt = versionCode.size();
                String fileName = "";
                String recvFileHash = "";
                System.out.println(LOG_PREFIX + "Local Pattern Set is Old Version Checked, Trying to Download FileCnt : " + updateFileCnt);
                // Files are processed in the order returned by findOutdatedFiles, which is the
                // HashMap's key order. Each file gets at most two download-and-verify attempts; a
                // second failure stops the loop, so later files are not attempted and
                // isUpdateSuccess stays false.
                for (int i = 0; i < updateFileCnt; i++) {
                    recvFileHash = lastHashMap.get(versionCode.get(i));
                    fileName = versionCode.get(i);

                    isUpdateSuccess = verifyDownloadedFile(patternApi, fileName, recvFileHash, save_path, licenseKey, deviceKey, packageName);

                    if (!isUpdateSuccess) {
                        // second trying when failed
                        isUpdateSuccess = verifyDownloadedFile(patternApi, fileName, recvFileHash, save_path, licenseKey, deviceKey, packageName);
                        if (!isUpdateSuccess) {
                            System.out.println(LOG_PREFIX + "Downloaded File was confirmed to invalid, Finish to Pattern Update.");
                            // error message for logger
                            logMsg = FAIL_PREFIX + "Different " + fileName + " SHA-256 Error";
                            break;
                        }
                    }
                }
            }
        }

        // save files and return to update result
        if (isUpdateSuccess) {
            //send log and result
            AsyncLogSender.submitUpdateResult(licenseKey, deviceKey, packageName, type, SUCCESS_TAG);

            //save ptrninfo file
            boolean isSaveSuccess = saveFile(lastPtrnInfo, save_path);
            // A failed save is only logged and does not change the returned code.
            System.out.println(LOG_PREFIX + "Save lastest Pattern Files : " + isSaveSuccess);

            // Any nonzero result from ensureUpdateFiles counts as success here, while the listener
            // variant requires exactly 1. A zero result falls through to UPDATE_FAILED after
            // SUCCESS_TAG has already been sent.
            if (fileManager.ensureUpdateFiles(context) != 0) {
                return UPDATE_SUCCESS;
            }
        } else {
            // Rollback to previous files
            //send log and result
            AsyncLogSender.submitUpdateResult(licenseKey, deviceKey, packageName, type, logMsg);

            // recover to recent files
            fileManager.restoreFunction(context, 4);
        }

        // Also reached after restoreFunction in the failure branch.
        return UPDATE_FAILED;
    }

    /**
     * Follows runUpdate step for step and adds callbacks. It calls notifyInitialize first,
     * notifyFailed with a reason on each exit that fails, notifyUpdating after each file, and
     * notifyFinished with the pack's version on success. Every callback is guarded by listener !=
     * null.
     */
    private int runUpdateWithListener(Context context, FileManager fileManager, String type, String licenseKey, PatternUpdateStateListener listener) {
        if (listener != null) {
            getNotifier().setListener(listener);
            getNotifier().notifyInitialize();
        }
        if (context == null) {
            if (listener != null)
                getNotifier().notifyFailed("Update Failed, context is null");
            return UPDATE_FAILED;
        }
        if (licenseKey == null || licenseKey.isEmpty()) {
            if (listener != null)
                getNotifier().notifyFailed("Update Failed, licenseKey is null");
            return UPDATE_FAILED;
        }

        boolean isUpdateSuccess = false;
        String logMsg = "";

        String packageName = context.getPackageName();
        String deviceKey = CommUtil.getDeviceKey(context);
        PatternApi patternApi = new PatternApi();
        List<String> versionCode = null;
        String lastPtrnInfo = null;
        HashMap<String, String> lastHashMap = null;

        String save_path = fileManager.getUpdateDir(context);

        //check network status
        if (!patternApi.isServerReachable()) {
            if (listener != null)
                getNotifier().notifyFailed("Update Failed, Cannot to connect Pattern Update Server");
            return UPDATE_FAILED;
        }

        // get latest PatternInfo
        System.out.println(LOG_PREFIX + "Get Lastest PatternInfo Start");
        lastPtrnInfo = patternApi.getLastPatternInfo(licenseKey, deviceKey, packageName, keyHash);
        PatternInfo patternInfo = parsePatternInfo(lastPtrnInfo);
        if (patternInfo == null) {
            System.out.println(LOG_PREFIX + "[Error 1-1] Get Lastest PatternInfo Restart");
            lastPtrnInfo = patternApi.getLastPatternInfo(licenseKey, deviceKey, packageName, keyHash); // retry
            patternInfo = parsePatternInfo(lastPtrnInfo);
            if (patternInfo == null) {
                System.out.println(LOG_PREFIX + "Parsing LastestPatternInfo Failed, Finish to Pattern Update");
                // error message for logger
                logMsg = FAIL_PREFIX + "Different " + keyHash + " SHA-256 Error";

                //send log and result
                AsyncLogSender.submitUpdateResult(licenseKey, deviceKey, packageName, type, logMsg);
                if (listener != null)
                    getNotifier().notifyFailed("Update Failed, Invalid Stream Downloaded");
                return UPDATE_FAILED;
            }
        }

        // update pattern files
        isUpdateSuccess = true;
        String recvFileHash = "";
        String fileName = "";
        HashMap<String, String> latestFileInfoList = patternInfo.getFileHashes();
        if (latestFileInfoList != null) {
            lastHashMap = latestFileInfoList;
            System.out.println(LOG_PREFIX + "Parsing LastestPatternInfo Finished");

            if ((versionCode = findOutdatedFiles(save_path, lastHashMap)).isEmpty()) {
                System.out.println(LOG_PREFIX + "Local Pattern Set is Lastest Version Checked, return to Last Version Code");
                // When there is no listener, this return is skipped and execution falls through to
                // the success path, which sends SUCCESS_TAG, rewrites the pack and calls
                // ensureUpdateFiles. notifyFinished receives true here and false after real
                // downloads.
                if (listener != null) {
                    String cpn = patternInfo.getHash();
                    getNotifier().notifyUpdating(100);
                    getNotifier().notifyFinished(cpn, true);
                    return LATEST_VERSION;
                }
            } else {
                int updateFileCnt = versionCode.size();
                System.out.println(LOG_PREFIX + "Local Pattern Set is Old Version Checked, Trying to Download FileCnt : " + updateFileCnt);
                for (int i = 0; i < updateFileCnt; i++) {
                    recvFileHash = lastHashMap.get(versionCode.get(i));
                    fileName = versionCode.get(i);

                    isUpdateSuccess = verifyDownloadedFile(patternApi, fileName, recvFileHash, save_path, licenseKey, deviceKey, packageName);
                    if (listener != null) {
                        int val;
                        // Progress is the share of files processed, using integer division, and is
                        // capped at 99 on the last file so that 100 is sent only on finish. With 3
                        // files the values are 33, 66, then 99. It is reported after the first
                        // attempt and before any retry.
                        if (i + 1 == updateFileCnt)
                            val = 99;
                        else
                            val = ((i + 1) * 100) / updateFileCnt;
                        getNotifier().notifyUpdating(val);
                    }

                    if (!isUpdateSuccess) {
                        // second trying when failed
                        isUpdateSuccess = verifyDownloadedFile(patternApi, fileName, recvFileHash, save_path, licenseKey, deviceKey, packageName);
                        if (!isUpdateSuccess) {
                            System.out.println(LOG_PREFIX + "Downloaded File was confirmed to invalid, Finish to Pattern Update.");
                            // error message for logger
                            logMsg = FAIL_PREFIX + "Different " + fileName + " SHA-256 Error";
                            break;
                        }
                    }
                }
            }
        }

        // save files and return to update result
        if (isUpdateSuccess) {
            //send log and result
            AsyncLogSender.submitUpdateResult(licenseKey, deviceKey, packageName, type, SUCCESS_TAG);

            //save ptrninfo file
            boolean isSaveSuccess = saveFile(lastPtrnInfo, save_path);
            System.out.println(LOG_PREFIX + "Save lastest Pattern Files : " + isSaveSuccess);

            // Only a result of exactly 1 counts as success here.
            if (fileManager.ensureUpdateFiles(context) == 1) {
                if (listener != null) {
                    String cpn = patternInfo.getHash();
                    getNotifier().notifyUpdating(100);
                    getNotifier().notifyFinished(cpn, false);
                }
                return UPDATE_SUCCESS;
            } else {
                if (listener != null)
                    getNotifier().notifyFailed("Update Failed, last PatternFile Backup failed by IOException, Recovery to Initial files");
                return UPDATE_FAILED;
            }
        } else {
            //send log and result
            AsyncLogSender.submitUpdateResult(licenseKey, deviceKey, packageName, type, logMsg);

            // recover to recent files
            fileManager.restoreFunction(context, 4);

            if (listener != null) {
                // fileName still holds the last file attempted, which is the one that failed
                // verification twice.
                getNotifier().notifyFailed("Update Failed, " + fileName + " is Invalid, Rollback to Recent PatternFiles");
            }
        }

        return UPDATE_FAILED;
    }

    /**
     * Downloads one file into dir and returns true only when the download call succeeds and the
     * hex digest of the file on disk equals recvHash. recvHash must be non-null; the callers take
     * it from the map, and findOutdatedFiles lists only names whose hash is non-null.
     */
    private boolean verifyDownloadedFile(PatternApi api, String fileName, String recvHash, String dir, String licenseKey, String devKey, String pkgName) {
        boolean isUpdateSuccess = api.downloadPatternFile(dir, fileName, licenseKey, devKey, pkgName);
        if (isUpdateSuccess) {
            // get local file hash digest
            String fileHash = XCrypt.fileDigestHex(dir + File.separator + fileName);
            // update success if filehash same with recvFileHash
            return recvHash.equals(fileHash);
        } else {
            return false;
        }
    }

    /**
     * Pairs the pack's version string from PatternFileLoader.getVersion with its map of file name
     * to expected digest; the map reference is stored and returned as given.
     */
    public static class PatternInfo {
        private final String hash;
        private final HashMap<String, String> fileHashes;

        public PatternInfo(String hash, HashMap<String, String> fileHashes) {
            this.hash = hash;
            this.fileHashes = fileHashes;
        }

        public String getHash() {
            return hash;
        }

        public HashMap<String, String> getFileHashes() {
            return fileHashes;
        }
    }

    /**
     * Lists each file whose expected hash differs from the digest of dir/name. Entries whose
     * expected hash is null are skipped, and a null map yields an empty list.
     */
    private List<String> findOutdatedFiles(final String dir, HashMap<String, String> hashMap) {
        List<String> fileList = new ArrayList<>();
        String latestHash = "";
        String localHash = "";

        // set file tobe update list
        if (hashMap != null) {
            for (String fName : hashMap.keySet()) {
                latestHash = hashMap.get(fName);
                localHash = XCrypt.fileDigestHex(dir + File.separator + fName);
                if (latestHash != null) { //Tobe Update Filename in List
                    if (!latestHash.equals(localHash)) {
                        fileList.add(fName);
                    }
                }
            }
        }

        return fileList;
    }

    /**
     * Returns null instead of throwing in three cases: null input, a pack that
     * XCrypt.decryptVerified rejects, or decrypted text that lacks either the file map or the
     * version. Both callers rely on this null to trigger their single retry.
     */
    private PatternInfo parsePatternInfo(final String packEnc) {
        if (packEnc == null) {
            System.out.println(LOG_PREFIX + "cannot parsePatternInfo, inputted data is null");
            return null;
        }

        String packStr = XCrypt.decryptVerified(packEnc);

        if (packStr == null) {
            System.out.println(LOG_PREFIX + "cannot parsePatternInfo, checked to invalid data pos-1");
            return null;
        } else {
            HashMap<String, String> map = PatternFileLoader.parseDexaMap(packStr);
            String cpn = PatternFileLoader.getVersion(packStr);
            if (map != null && cpn != null) {
                System.out.println(LOG_PREFIX + "parsePatternInfo success");
                return new PatternInfo(cpn, map);
            } else {
                System.out.println(LOG_PREFIX + "cannot parsePatternInfo, checked to invalid data pos-2");
                return null;
            }
        }
    }

    /**
     * Writes the fetched pack, still in its encrypted form, as UTF-8 to save_path/keyHash and
     * replaces any existing file. The result is true only if write, flush and close all succeed,
     * because a failing close resets it to false.
     */
    private boolean saveFile(final String infoPack, final String save_path) {
        boolean ret = false;
        BufferedWriter fileWriter = null;
        try {
            fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(save_path + File.separator + keyHash), StandardCharsets.UTF_8));
            fileWriter.write(infoPack);
            fileWriter.flush();
            ret = true;
        } catch (IOException e) {
            System.err.println(LOG_PREFIX + "Error Pos-1 : " + e.getMessage());
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    System.err.println(LOG_PREFIX + "Error Pos-2 : " + e.getMessage());
                    ret = false;
                }
            }
        }

        return ret;
    }
}
