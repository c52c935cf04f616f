package com.branovex.sdk.vguard3;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

class CommUtil {

    private static final String LOG_PREFIX = "[VG3-SDK][CommUtil] ";
    /**
     * Shared random source, used only by randomLetters.
     */
    private static final SecureRandom RANDOM =  new SecureRandom();


    /**
     * 내부 디렉터리 경로
     */
    public static String getDataDir(Context context) {
        ApplicationInfo appInfo = context.getApplicationContext().getApplicationInfo();
        return appInfo.dataDir;
    }


    /**
     * 외부 디렉토리 경로 모두 가져오기
     */
    public static String getExternalCachePaths(Context context) {
        StringBuilder sb = new StringBuilder();

        if (context != null) {
            // Returns one entry per storage volume; an entry can be null when its volume is
            // unavailable, hence the check below.
            File[] cacheDirs = context.getExternalCacheDirs();

            if (cacheDirs != null) {
                for (File dir : cacheDirs) {
                    if (dir != null) {
                        String path = dir.getAbsolutePath();
                        // Keeps only the text before "/Android", so
                        // /storage/emulated/0/Android/data/pkg/cache becomes /storage/emulated/0.
                        // Every entry, the last included, is followed by a comma, e.g.
                        // "/storage/emulated/0,/storage/ABCD-1234,".
                        sb.append(path, 0, path.indexOf("/Android")).append(",");
                    }
                }
            }

        }

        return sb.toString();
    }


    /**
     * 장치 고유값
     */
    public static String getDeviceKey(Context context) {
        // A non-null key is 32 hex characters, a UUID with its dashes removed.
        String key = buildDeviceUuid(context);
        if (key == null) return null;

        int[] result = new int[8];

        // Splits the 32 characters into eight 4-character groups, each parsed as a 16-bit value;
        // the i == 0 branch computes the same thing as the general one.
        for (int i = 0; i < key.length(); i += 4) {
            if (i == 0) {
                result[0] = Integer.parseInt(
                        key.substring(0, 4),
                        16
                );
            } else {
                result[i / 4] = Integer.parseInt(
                        key.substring(i, i + 4),
                        16
                );
            }
        }

        // Folds 128 bits into 64 by XORing group n with group n+4, e.g. 0x1234 ^ 0x00ff = 0x12cb.
        Integer ret0 = result[0] ^ result[4];
        Integer ret1 = result[1] ^ result[5];
        Integer ret2 = result[2] ^ result[6];
        Integer ret3 = result[3] ^ result[7];

        // %04x zero-pads each value, so the key is always 16 lowercase hex characters.
        return String.format("%04x%04x%04x%04x", ret0, ret1, ret2, ret3);
    }


    /**
     * 외부 저장소 마운트 상태 확인
     */
    public static boolean isExternalStorageMounted(Context context) {
        // Checks only the primary external storage; the context argument is not used.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }


    /**
     * [Helper] SD카드, 외부저장소 경로 확인
     */
    public static void printSdPathCheck(String paths, String type) {
        // Expects the comma-separated form built by getExternalCachePaths; split drops the
        // trailing empty entry left by the final comma.
        String[] pathArr = paths.split(",");

        for (String path : pathArr) {
            // Writable paths are reported on stdout, all others on stderr.
            boolean scannable = new File(path).canWrite();
            if (scannable) {
                System.out.println(
                        type + " " + "SDPath Scannable Check : " + "[" + path + "]" + "- True"
                );
            } else {
                System.err.println(
                        type + " " + "SDPath Scannable Check : " + "[" + path + "]" + "- False"
                );
            }
        }
    }


    /**
     * [Helper] 공백 확인
     */
    public static boolean isBlank(String str) {
        // Only ASCII spaces are removed, so a string of tabs counts as not blank; str must not be
        // null.
        return (!(str.replaceAll(" ", "").length() > 0));
    }


    /**
     * [Helper] 파일 복사하기
     */
    public static int copyFile(String from, String to) {
        // Returns 1 on success and 0 on failure; a null or empty name fails before any file is
        // opened.
        if (from == null || from.equals(""))  {
            System.err.println("File name is not Available, return error");
            return 0;
        }
        if (to == null || to.equals("")) {
            System.err.println("File name is not Available, return error");
            return 0;
        }

        FileInputStream in = null;
        FileOutputStream out = null;
        int readLen = 0;
        boolean ret = false;

        try {
            in = new FileInputStream(from);
            // false truncates an existing destination instead of appending to it.
            out = new FileOutputStream(to, false);

            byte[] buf = new byte[1024];

            while(true) {
                readLen = in.read(buf);
                // read returns -1 at end of stream; a result of 0 is also taken as the end.
                if(readLen <= 0) {
                    break;
                }
                out.write(buf, 0, readLen);
            }
            out.flush();

            ret = true;
        } catch (Exception e) {
            System.err.println(LOG_PREFIX + "Error Pos-1 : " + e.getMessage());
            ret = false;
        } finally {
            // 닫기 실패 시 복사 실패로 처리
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    System.err.println(LOG_PREFIX + "Error Pos-2 : " + e);
                    ret = false;
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    System.err.println(LOG_PREFIX + "Error Pos-3 : " + e);
                    ret = false;
                }
            }
        }


        return (ret) ? 1 : 0;
    }


    /**
     * 파일 갱신기준(일)
     */
    public static boolean isOlderThanDays(long lastUpdatedMillis) {
        long currentMillis = System.currentTimeMillis();
        long diff = currentMillis - lastUpdatedMillis;

        // Integer division by 86,400,000 ms: 23 hours ago gives 0 days and false, 25 hours gives 1
        // and true; a timestamp in the future gives a negative difference and false.
        long daysAgo = diff / (24 * 60 * 60 * 1000);
        return (daysAgo > 0) ? true : false;
    }


    /**
     * 임의 문자열 생성
     */
    private static String randomLetters() {
        StringBuilder sb = new StringBuilder();

        int length;

        for (length = 0; length < 16; ++length) {
            // nextInt(25) yields 0 to 24, so only the letters 'a' through 'y' appear.
            sb.append((char)(97 + RANDOM.nextInt(25)));
        }

        return sb.toString();
    }


    /****** ***** ******/
    /***** Private *****/
    /****** ***** ******/


    /**
     * 디바이스 고유 ID 생성
     *   - 고유 ID 및 장치의 여러가지 특성값 조합 (버전, 보드명, 디바이스명, 모델명, 제조사)
     */
    private static String buildDeviceUuid(Context context) {
        if (context == null) return null;

        StringBuffer sb = new StringBuffer("");
        String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID
        );
        // With no Android ID, random letters are used, so the derived key differs on every call.
        if (androidId == null) androidId = randomLetters();

        sb.append(androidId);
        sb.append(Integer.toString(Build.VERSION.SDK_INT));
        sb.append(Build.BOARD);
        sb.append(Build.DEVICE);
        sb.append(Build.MODEL);
        sb.append(Build.MANUFACTURER);

        // nameUUIDFromBytes derives an MD5-based version 3 UUID, so identical inputs always give
        // the same UUID.
        UUID uuid = UUID.nameUUIDFromBytes(sb.toString().getBytes(StandardCharsets.UTF_8));
        // Dropping the dashes leaves the 32 hex characters that getDeviceKey splits.
        String deviceUuid = uuid.toString().replace("-", "");

        return deviceUuid;
    }


    /**
     * 로그 파일 저장
     */
    public static boolean writeLogFile(Context context, String logText) {
        Date date = new Date();
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String strCurDate = sdfNow.format(date);
        // The name has one-second resolution, so a second write within the same second overwrites
        // the first.
        String fileName = "VGuard-Log_" + strCurDate + ".txt";
        boolean resultFlag = false;

        File[] fileDirs = context.getApplicationContext().getExternalFilesDirs(null);
        // Index 0 is the primary external volume.
        File externalStorageDir = fileDirs == null ? null : fileDirs[0];

        if (externalStorageDir != null) {
            File logFile = new File(externalStorageDir.getAbsolutePath(), fileName);

            // Write Log File
            FileOutputStream fos = null;
            try {
                // false overwrites any existing file of the same name.
                fos = new FileOutputStream(logFile, false);
                fos.write(logText.getBytes(StandardCharsets.UTF_8));
                fos.flush();
                resultFlag = true;
            } catch (FileNotFoundException e) {
                System.err.println(LOG_PREFIX + "Log Error Pos 1 : " + e.getMessage());
            } catch (IOException e) {
                System.err.println(LOG_PREFIX + "Log Error Pos 2 : " + e.getMessage());
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                    System.err.println(LOG_PREFIX + "Log Error Pos 3 : " + e);
                }
            }

        } else {
            System.err.println(LOG_PREFIX + "External Storage is not available state");
        }

        return resultFlag;
    }


}
