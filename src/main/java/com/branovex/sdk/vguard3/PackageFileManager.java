/*
 * Installs engine files from the app's assets and checks them against decrypted hash lists before
 * they are used. verifyEngine reads an encrypted block and decrypts it with
 * XCrypt.decryptVerified, then parses it into file-name-to-hash pairs. It compares each pair with
 * the digest of the matching file under the given directory, and only then writes the decrypted
 * list to a file named by VgResources.decodeG. resolveEnginePath copies one named engine into the
 * app data directory and checks its digest against the list from AssetsUtil.readAssetVersion,
 * making at most two attempts. Failures return false or null rather than throwing.
 */
package com.branovex.sdk.vguard3;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * 엔진 파일 설치 및 무결성 검증
 */
class PackageFileManager {
    private final String logPrefix   = "[VG3-SDK][PFMgr] ";
    private final String fileName    = VgResources.decodeG();


    /*
     ===== [ public ] =====
     */

    /**
     *  엔진 무결성 검증
     */
    public boolean verifyEngine(String filePath) {
        // null means no readable block, so verification fails at once.
        String engineBlock = PatternFileLoader.readPatternFile(filePath);
        if (engineBlock == null) {
            return false;
        }

        String hashJson = XCrypt.decryptVerified(engineBlock);
        if (hashJson == null) {
            return false;
        }

        HashMap<String, String> hashMap = PatternFileLoader.parseDexaMap(hashJson);
        boolean installed = verifyFileHashes(hashMap, filePath);

        // The list is written only after every listed file matches; writeFile's result becomes the
        // method's result, so a write failure also reports the engine as not verified.
        return installed ? writeFile(hashJson, filePath) : false;
    }


    /**
     * 엔진 설치 + 엔진 무결성 검증
     *   - from assets
     */
    public boolean isEngineReady(Context context, String filePath) {
        boolean ready;

        // copyEnginesToDir reports a count; zero or less counts as a failed copy.
        boolean copied = (AssetsUtil.copyEnginesToDir(context, filePath) > 0);
        if (copied) {
            boolean installed = verifyEngine(filePath);
            ready = installed;
        } else {
            ready = false;
        }

        return ready;
    }


    /**
     * 엔진 설치 + 엔진 무결성 검증 (Default 엔진 복원 시도 포함)
     *   - from assets
     */
    public String resolveEnginePath(Context context, String engineName) {
        // || short-circuits, so the second attempt runs only if the first fails; each attempt
        // copies the asset again before checking it.
        if (doInstallEngine(context, engineName) || doInstallEngine(context, engineName)) {
            return CommUtil.getDataDir(context) + File.separator + engineName;
        }

        return null;
    }


    /*
     ===== [ Private ] =====
     */

    /** 엔진 설치 + 엔진 무결성 검증 - from assets
     *      엔진 설치 단위
     */
    private boolean doInstallEngine(Context context, String engineName) {
        boolean result = false;

        String dataDir = CommUtil.getDataDir(context);
        if (AssetsUtil.copyNamedEngine(context, dataDir, engineName)) {
            String filePath = dataDir + File.separator + engineName;
            result = checkFileHash(context, filePath, engineName);
            if (!result) {
                System.out.println(logPrefix + "Engine is Invalid checked, Try to Restore Default Engine");
            }
        }

        return result;
    }


    /**
     * 엔진 무결성 검증
     */
    private boolean verifyFileHashes(HashMap<String, String> hashMap, String filePath) {
        if (hashMap == null) return false;

        boolean failed = false;

        // Stops at the first mismatch; an empty map passes, since no entry can fail.
        for (String key : hashMap.keySet()) {
            String savedHash = hashMap.get(key);
            // Keys are file names taken relative to filePath.
            String targetFileName = filePath + File.separator + key;
            String currHash = XCrypt.fileDigestHex(targetFileName);

            // A null saved hash counts as a mismatch.
            if (savedHash == null || !savedHash.equals(currHash)) {
                System.err.println(logPrefix + "[VerifyFile] " + key + " is Invalid");
                failed = true;
                break;
            }
        }

        return !failed;
    }


    /**
     * 패턴파일(엔진) 생성
     *   - 기존 파일 덮어씀
     */
    private boolean writeFile(String data, String filePath) {
        BufferedWriter bw = null;
        boolean result = false;

        try {
            // Without the append flag, an existing file is truncated and replaced.
            bw = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(
                                    filePath + File.separator + fileName
                            ),
                            StandardCharsets.UTF_8
                    )
            );
            bw.write(data);
            bw.flush();
            result = true;
        } catch (IOException e) {
            System.err.println(logPrefix + "Error Pos-1 : " + e.getMessage());
            result = false;
        } finally {
            try {
                if (bw != null) bw.close();
            } catch (IOException e) {
                System.err.println(logPrefix + "Error Pos-2 : " + e);
                // A failure while closing also counts as a failed write.
                result = false;
            }
        }

        return result;
    }


    /**
     * 설치 명세 무결성 검사
     *   - 설치한 명세정보 복호화
     *   - 엔진 파일 Hash <-> 명세 Hash 비교
     */
    private boolean checkFileHash(Context context, String filePath, String fileName) {
        // The expected hashes come from the assets, not from the copied directory.
        String encryptedHashMap = AssetsUtil.readAssetVersion(context);
        if (encryptedHashMap == null) {
            return false;
        }

        String jsonData = XCrypt.decryptVerified(encryptedHashMap);
        if (jsonData == null) {
            return false;
        }

        HashMap<String, String> hashMap = PatternFileLoader.parsePrefixedMap(jsonData);
        if (hashMap == null) {
            return false;
        }

        boolean result = false;
        String currFileHash = XCrypt.fileDigestHex(filePath);
        // An empty digest is treated as no match and leaves the result false.
        if (!currFileHash.isEmpty()) {
            //compare!!!
            String hash = hashMap.get(fileName);
            // A file name absent from the list also fails the check.
            result = (hash != null && hash.equals(currFileHash));
        }

        return result;
    }

}
