/*
 * Picks and loads the native engine library for the device's ABI. prepareEnginePath reads the ABI
 * folder name from the app's native library directory and maps it to one of four paths from
 * VgResources. It stores that path in the static enginePath. loadEngine calls System.load on the
 * path it is given and retries once. The static loaded flag is shared by all instances, so after
 * one success every later call returns true without loading again.
 */
package com.branovex.sdk.vguard3;

import android.content.Context;

/*
 엔진로딩 관리
    - isLoaded 최종 로드 여부
    - enginePath 엔진 경로
*/
class EngineLoader {
    private static final String LOG_PREFIX = "[VG3-SDK][ELM] ";

    private static boolean loaded;
    private static String enginePath;

    /**
     * 엔진 로딩 여부
     */
    public boolean isLoaded() {
        return loaded;
    }


    /**
     * 엔진 로드 경로 설정
     */
    public String prepareEnginePath(Context context) {
        detectRunningMode(context);
        return enginePath;
    }


    /**
     * 라이브러리 로딩
     *   - loaded 변수 사용
     */
    public boolean loadEngine(String appDataPath) {
        // 이미 로딩이 되었다면 진행 안함
        if (loaded)  return true;

        boolean result = loadEngineLibrary(appDataPath);
        if (!result) {
            // A single retry with the same path.
            result = loadEngineLibrary(appDataPath);
        }

        return result;

    }


    /****** ***** ******/
    /***** Private *****/
    /****** ***** ******/

    /*
        엔진 로딩 - 실제 로딩 부분
     */
    private boolean loadEngineLibrary(String path) {
        if (loaded) return true;

        try {
            // System.load takes an absolute file path and signals failure with
            // UnsatisfiedLinkError.
            System.load(path);
            loaded = true;
            System.out.println(LOG_PREFIX + "Engine Load Complete");
        } catch (UnsatisfiedLinkError e) {
            loaded = false;
            System.err.println(LOG_PREFIX + "Engine Load Failed : " + e.getMessage());
        }

        return loaded;
    }


    /**
     * NativeLibraryDir 기반으로 실행 모드(ABI) 확인
     */
    private void detectRunningMode(Context context) {
        String abi = getAbi(context);
        System.out.println(LOG_PREFIX + "RunningMode Check : " + abi);

        enginePath = selectEnginePath(abi);
    }

    private String selectEnginePath(String abi) {
        // Level trace: "arm64" gives 0 then 1 (variant A, true); "armeabi-v7a" stays 0 (variant A,
        // false); "x86" gives 2 (variant B, false); "x86_64" gives 3 (variant B, true).
        int engineLevel = abi.contains("arm") ? 0 : 2;
        engineLevel     = (abi.contains("64")) ? ++engineLevel : engineLevel;

        return (engineLevel < 1) ? VgResources.decodeVariantA(false) :
                (engineLevel < 2) ? VgResources.decodeVariantA(true) :
                        (engineLevel < 3) ? VgResources.decodeVariantB(false) : VgResources.decodeVariantB(true);
    }

    private String getAbi(Context context) {
        String abi;


        try {
            abi = context.getApplicationContext().getApplicationInfo().nativeLibraryDir;
        } catch (NullPointerException e) {
            abi = null;
        }

        if (abi != null) {
            String startKey = "lib/";
            // Takes the text after "lib/", e.g. a directory ending in lib/arm64 gives "arm64".
            String find = abi.substring(abi.indexOf(startKey) + startKey.length(), abi.length());
            if (find.contains("/")) {
                find = find.substring(0, find.indexOf("/"));
            }
            abi = find;
        }

        if (abi == null) {
            abi = getDefaultAbi(context);
        }
        // Any name containing neither "arm" nor "x86" falls back to the default.
        if ((!abi.contains("arm")) && (!abi.contains("x86"))) {
            abi = getDefaultAbi(context);
        }

        return abi;
    }

    private String getDefaultAbi(Context context) {
        // The context is unused; the default "arm" selects level 0, the 32-bit ARM variant.
        return "arm";
    }


}
