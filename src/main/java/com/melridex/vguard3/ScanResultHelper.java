/*
 * Static holder for the last detection list, null until it is set; ScanResultActivity copies it in
 * the auto and foreground/background modes.
 */
package com.melridex.vguard3;

import com.branovex.sdk.vguard3.data.DetectInfo;

import java.util.List;

public class ScanResultHelper
{
    private static List<DetectInfo> mDetectedList = null;

    public static List<DetectInfo> getLastDetectedList()
    {
        return mDetectedList;
    }

    public static void setLastDetectedList(List<DetectInfo> detectedList)
    {
        mDetectedList = detectedList;
    }
}
