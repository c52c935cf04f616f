/*
 * Reads files from the root of the app's asset directory and copies some of them into a local
 * folder. Each public method lists the asset root with AssetManager.list(""), picks entries by
 * name, and reads each match into memory in one piece, sized by the stream's available() count.
 * readAssetText and readAssetVersion return the matched content as UTF-8 text. copyEnginesToDir
 * and copyNamedEngine write matches through copyAssetFile, which returns 1 on success and 0 on
 * failure. IOExceptions are caught and printed to standard error instead of being thrown.
 */
package com.branovex.sdk.vguard3;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

class AssetsUtil {
    private static final String LOG_PREFIX = "[VG3-SDK][AssetsUtil] ";

    public AssetsUtil() {
    }

    /**
     * 소문자 이름이 filename과 일치하는 asset 파일의 내용을 줄바꿈 없이 읽어온다.
     * 일치하는 파일이 없으면 "NonExist"를 반환한다.
     */
    public static String readAssetText(Context ctx, String filename) {
        // A null context gives null, which callers can tell apart from the "NonExist" result that
        // means no asset matched.
        if (ctx == null) return null;

        final AssetManager am = ctx.getResources().getAssets();
        if (am == null) return null;

        String ret = "NonExist";
        try {

            String[] sdkFiles = am.list("");
            if (null == sdkFiles) return ret;
            for (String file : sdkFiles) {
                // Only the asset name is lowercased, so a filename argument with capital letters
                // never matches. For example, the asset "Key.TXT" matches "key.txt". The loop does
                // not break, so if two names lowercase to the same value, the last one read wins.
                if (file.toLowerCase().equals(filename)) {
                    InputStream is = am.open(file, AssetManager.ACCESS_BUFFER);
                    byte[] data = new byte[(int) is.available()];
                    is.read(data);
                    is.close();
                    ret = new String(data, StandardCharsets.UTF_8);
                    // Line breaks are stripped wherever they occur, not only at the end:
                    // "AB\r\nCD\n" becomes "ABCD".
                    ret = ret.replace("\r", "").replace("\n", "");
                }
            }
        } catch (IOException e) {
            System.err.println(LOG_PREFIX + "Error Pos-1 : " + e.getMessage());
        }
        return ret;
    }

    /**
     * assets 폴더의 엔진 파일을 지정된 폴더로 복사한다.
     * - 파일 명이 "dexa"로 시작하고 ".czp"로 끝나거나, VgResources.decodeF()와 일치하는 파일만 처리
     * - 디렉토리는 제외
     *
     * @param ctx              Application Context
     * @param destPathFilename 복사할 폴더 경로
     * @return 처리한 엔진 파일 수 (복사 실패시 실패한 파일까지의 수)
     */
    public static int copyEnginesToDir(Context ctx, String destPathFilename) {
        // 입력 검증
        if (ctx == null) return 0;

        final AssetManager am = ctx.getResources().getAssets();
        if (am == null) return 0;

        try {
            destPathFilename += File.separator;
            String[] files = am.list("");

            int rsltCnt = 0;
            if (null == files) return rsltCnt;

            for (String filename : files) {

                // Only names that pass isEngineFile get the directory check; every other entry is
                // skipped before it is counted.
                if (isEngineFile(filename)) {
                    // 디렉토리 복사 제외
                    if (isDirectoryInAssets(filename, am)) continue;
                }
                else continue;

                // The count is raised before the copy, so a failed copy is included. If the third
                // engine file fails, the method returns 3.
                rsltCnt++;

                int rslt = copyAssetFile(ctx, destPathFilename, filename, am);
                // The first failed copy ends the loop, and later engine files are not attempted.
                if (rslt == 0) {
                    System.err.println("moveEngine is failed");
                    return rsltCnt;
                }
            }
            return rsltCnt;
        } catch (IOException e) {
            System.err.println(LOG_PREFIX + "Error Pos-2 : " + e.getMessage());
            // A failure to list the assets returns 0, the same value as having no engine files.
            return 0;
        }
    }

    /**
     * 엔진 파일은 dexa로 시작하고 .czp로 끝나거나, VgResources.decodeF()와 일치
     */
    private static boolean isEngineFile(String filename) {
        // The match is case-sensitive: "dexa01.czp" qualifies, but "DEXA01.czp" and "dexa01.CZP"
        // do not.
        return (filename.startsWith("dexa") && filename.endsWith(".czp")) || filename.equals(VgResources.decodeF());
    }

    /**
     * 디렉토리인지 확인 (파일로 열 수 없으면 디렉토리로 판단)
     */
    private static boolean isDirectoryInAssets(String filename, AssetManager am) {
        // Only FileNotFoundException marks the entry as a directory. A successful open, or any
        // other IOException, makes it count as a file.
        try {
            InputStream test = am.open(filename, AssetManager.ACCESS_BUFFER);
            if (test != null) {
                test.close();
            }
        } catch (FileNotFoundException e) {
            // 파일이 아니라 디렉토리를 찾은 경우
            System.out.println(LOG_PREFIX + "Directory found in Assets: " + filename);
            return true;
        } catch (IOException ignored) { }
        return false;
    }

    /**
     * Writes the asset to a file of the same name inside destPathFilename, replacing any existing
     * file, and returns 1 on success or 0 on failure.
     */
    private static int copyAssetFile(Context ctx, String destPathFilename, String filename, AssetManager am) {
        File destFile = new File(destPathFilename);
        File cpyFile = new File(destFile, filename);
        FileOutputStream fos = null;
        int result = 0;
        try {
            InputStream fis = am.open(filename, AssetManager.ACCESS_BUFFER);
            final long totalByte = fis.available();
            // An empty asset counts as a failure, and no destination file is created for it.
            if (totalByte == 0) { fis.close(); return 0; }
            if (totalByte > 0) {
                byte[] data = new byte[(int) totalByte];
                fis.read(data);
                fis.close();
                fos = new FileOutputStream(cpyFile);
                fos.write(data);
            }
            result = 1;

        } catch (IOException e) {
            System.err.println(LOG_PREFIX + "Error Pos-3 : " + e.getMessage());
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    System.err.println(LOG_PREFIX + "Error Pos-4 : " + e.getMessage());
                    // If closing the output fails, an otherwise successful copy is reported as 0.
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * 엔진 파일 중 지정된 파일명 하나만 정해진 폴더로 복사한다.
     *
     * @param ctx              Application Context
     * @param destPathFilename 복사할 폴더 경로
     * @param filenameToCopy   복사할 엔진 파일명
     * @return 복사에 성공하면 true
     */
    public static boolean copyNamedEngine(Context ctx, String destPathFilename, String filenameToCopy) {
        // 입력 검증
        if (ctx == null) return false;

        final AssetManager am = ctx.getResources().getAssets();
        if (am == null) return false;

        try {
            destPathFilename = destPathFilename + File.separator;
            String[] files = am.list("");
            boolean rslt_bool = false;
            int rslt_cnt = 0;
            if (null == files) return rslt_bool;

            for (String filename : files) {
                // 비교할 엔진 명과 같다면 복사 결과를 return
                if (filename.equals(filenameToCopy)) {
                    rslt_cnt = copyAssetFile(ctx, destPathFilename, filename, am);
                    if (rslt_cnt > 0) rslt_bool = true;
                    if (rslt_cnt == 0) {
                        System.err.println("moveEngine is failed");
                    }
                    break;
                }
            }

            return rslt_bool;

        } catch (IOException e) {
            System.err.println(LOG_PREFIX + "Error Pos-5 : " + e.getMessage());
            return false;
        }
    }

    /**
     * 소문자 이름이 VgResources.decodeM()과 일치하는 asset 파일의 내용을 읽어온다.
     */
    public static String readAssetVersion(Context ctx) {
        if (ctx == null) return null;

        final AssetManager am = ctx.getResources().getAssets();
        if (am == null) return null;

        String ret = null;
        try {
            final String CompK = VgResources.decodeM();
            String[] sdkFiles = am.list("");
            if (null == sdkFiles) return ret;

            for (String file : sdkFiles) {
                // CompK is compared against the lowercased asset name. Unlike readAssetText, line
                // breaks are kept, and null is returned when nothing matches.
                if (file.toLowerCase().equals(CompK)) {
                    InputStream is = am.open(file, AssetManager.ACCESS_BUFFER);
                    byte[] data = new byte[is.available()];
                    is.read(data);
                    is.close();
                    ret = new String(data, StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            System.err.println(LOG_PREFIX + "Error Pos-5 : " + e.getMessage());
        }
        return ret;
    }
}
