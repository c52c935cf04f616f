/*
 * Lists the detections from a malware scan and lets the user remove them one by one. The scan mode
 * in the launching intent picks where entries come from: the auto and foreground/background modes
 * copy the list last stored in ScanResultHelper, and the real-time mode appends one DetectInfo per
 * intent, so entries build up over repeated onNewIntent calls. mDetectMalwareList is the only list
 * this activity edits, and the adapter reads that same list object, so each change is followed by
 * showDetectedMalwares. Tapping a row either opens the system uninstall screen for an app, which
 * onActivityResult checks afterwards, or deletes a plain file at once.
 */
package com.melridex.vguard3;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.branovex.sdk.vguard3.data.DetectInfo;
import com.melridex.synapse.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScanResultActivity extends AppCompatActivity {
    private final static String TAG = "[VGuard3 - Sample][ScanResultActivity] ";

    public static final int SCAN_MODE_AUTO_PROCEDURE = 1;
    public static final int SCAN_MODE_REALTIME_SCAN_SERVICE_THREAD = 2;
    public static final int SCAN_MODE_FG_BG_SCAN = 3;
    public static final String SCAN_MODE_PARAM_NAME = "SCAN_MODE";
    public static final String DETECTED_PARAM_NAME = "DETECT_INFO";

    private List<DetectInfo> mDetectMalwareList = new ArrayList<>();


    /**
     * 0 matches no mode, so an intent without SCAN_MODE shows nothing and adds no entries.
     */
    private int mScanMode = 0;

    // 검사 화면 진입 전의 Statusbar 색상 (종료 시 복원)
    private int mOriginStatusBarColor = 0;

    /**
     * Records the current status bar color so that restoreStatusBarColor can set it back in
     * onDestroy.
     */
    private void changeStatusBarColor()
    {
        Window window = getWindow();
        mOriginStatusBarColor = window.getStatusBarColor();
    }

    private void restoreStatusBarColor()
    {
        Window window = getWindow();
        window.setStatusBarColor(mOriginStatusBarColor);
    }

    /**
     * Linear search that matches entries by file path only, so two DetectInfo objects with the
     * same path count as one entry. It returns -1 for null input or when nothing matches.
     */
    private int getDetectedListIndex(DetectInfo info)
    {
        if(info == null)
            return -1;

        int i = 0;
        while(i < mDetectMalwareList.size()) {
            DetectInfo detecedInfo = mDetectMalwareList.get(i);
            if(detecedInfo.getFilePath().equals(info.getFilePath()))
                return i;
            ++i;
        }

        return -1;
    }

    /**
     * Runs for the first intent and for every later one, and overwrites mScanMode each time, so a
     * later intent can switch the mode.
     */
    private void showDetectedMalwareList(Intent intent)
    {
        if(intent == null)
            return;

        mScanMode = intent.getIntExtra(SCAN_MODE_PARAM_NAME, 0);
        switch(mScanMode)
        {
            case SCAN_MODE_AUTO_PROCEDURE:
            case SCAN_MODE_FG_BG_SCAN:
                List<DetectInfo> lastDetectedList = ScanResultHelper.getLastDetectedList();

                // The copy keeps deletions made here out of the shared list. When the helper holds
                // null, the current list is kept and shown again.
                if(lastDetectedList != null)
                    mDetectMalwareList = new ArrayList<>(lastDetectedList);
                showDetectedMalwares(mDetectMalwareList);
                break;
            case SCAN_MODE_REALTIME_SCAN_SERVICE_THREAD:
                checkAndAddDetectedMalwareList(intent);
                break;
            default:
                break;
        }
    }

    private void checkAndAddDetectedMalwareList(Intent param)
    {
        if(mScanMode != SCAN_MODE_REALTIME_SCAN_SERVICE_THREAD)
        {
            System.out.println(TAG+"[checkAndAddDetectedMalwareList] mScanMode is not RTS, "+ mScanMode);
            return;
        }

        DetectInfo realtimeScanServiceDetectResult = param.getParcelableExtra(ScanResultActivity.DETECTED_PARAM_NAME);
        System.out.println(TAG+"realtimeScanServiceDetectResult : "+realtimeScanServiceDetectResult);
        if(realtimeScanServiceDetectResult != null) {

            System.out.println(TAG+"realtimeScanServiceDetectResult is Non null");
            // An empty list has nothing to look up, so both branches end in the same add.
            if (mDetectMalwareList.isEmpty() == false) {
                System.out.println(TAG+"[checkAndAddDetectedMalwareList] list is not Empty, size : "+mDetectMalwareList.size());
                int pos = getDetectedListIndex(realtimeScanServiceDetectResult);
                if(pos < 0) {
                    System.out.println(TAG+"[checkAndAddDetectedMalwareList] list add pos1");
                    mDetectMalwareList.add(realtimeScanServiceDetectResult);
                } else {
                    // 이미 목록에 있으면 화면을 갱신하지 않음
                    System.out.println(TAG+"[checkAndAddDetectedMalwareList] is Founded: "+realtimeScanServiceDetectResult.toString());
                    return;
                }
            } else {
                System.out.println(TAG+"[checkAndAddDetectedMalwareList] list add pos2");
                mDetectMalwareList.add(realtimeScanServiceDetectResult);
            }

            System.out.println(TAG+"[checkAndAddDetectedMalwareList] call to showDetectedMalwares");

            // The view is refreshed only after a new entry is added. A null extra leaves both the
            // list and the view unchanged.
            showDetectedMalwares(mDetectMalwareList);
        } else {
            System.out.println(TAG+"realtimeScanServiceDetectResult is null");
        }
    }

    private void showDetectedMalwares(List<DetectInfo> malwareList)
    {
        int size = malwareList.size();
        mAdapter.setMalwareList(malwareList);
    }

    ScanResultAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        System.out.println(TAG+"onCreate");
        super.onCreate(savedInstanceState);
        ActivityStackController.addActivity(this);

        changeStatusBarColor();

        mAdapter = new ScanResultAdapter(getApplicationContext());
        // The adapter reports the tapped row's position, and invokeDeleteMalware passes it on as
        // the uninstall request code.
        mAdapter.setOnItemClickListener((info, position) -> invokeDeleteMalware(info, position));
        setContentView(R.layout.vg3_scan_result);
        RecyclerView list = findViewById(R.id.vg3_result_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);
        showDetectedMalwareList(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        System.out.println(TAG+"onNewIntent");
        showDetectedMalwareList(intent);
        super.onNewIntent(intent);
    }

    /**
     * For apps, the tapped position is passed as the request code so that onActivityResult can
     * find the entry again. Other files are deleted and, once gone, dropped from the list right away.
     */
    private void deleteMalware(DetectInfo info, int requestCode) {
        if (info.getFileType() == DetectInfo.FileType.APP) {
            Uri packageUri;
            packageUri = Uri.parse("package:" + info.getPkgName());
            Intent uninstallIntent =
                    new Intent(Intent.ACTION_DELETE, packageUri);
            startActivityForResult(uninstallIntent, requestCode);
        } else {
            File file = new File(info.getFilePath());
            // A file that is already gone also counts as deleted. If deletion fails and the file
            // is still there, the row stays. remove(info) drops the first entry equal to info.
            if (file.delete() || !file.exists()) {
                mDetectMalwareList.remove(info);
                showDetectedMalwares(mDetectMalwareList);
            }
        }
    }

    // 클릭된 항목을 Delete
    void invokeDeleteMalware(DetectInfo info, int requestCode)
    {
        deleteMalware(info, requestCode);
    }

    @Override
    public void onDestroy()
    {
        restoreStatusBarColor();
        System.out.println(TAG+" onDestroy");

        // Only an auto-procedure screen whose list has been fully emptied reports back. Other
        // modes, or any entries left over, skip the call.
        if ((mScanMode == SCAN_MODE_AUTO_PROCEDURE)
                && (mDetectMalwareList.isEmpty())) {
            AutoBackgroundProcedure.malwaresAllDeleted();
        }
        super.onDestroy();
        ActivityStackController.removeActivity(this);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // From API 31 the default back handling can move a root activity's task to the background
        // instead of finishing it. Calling finish here makes sure onDestroy runs, restores the
        // status bar and reports the result.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            this.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println(TAG+" onActivityResult : " + requestCode + "/" + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is the row position at tap time, so it indexes the list as it stood then.
        // For example, tapping the third row sends 2, and this line reads entry 2.
        DetectInfo info = mDetectMalwareList.get(requestCode);
        PackageInfo pInfo = null;

        try {
            // A package that can no longer be found throws NameNotFoundException and leaves pInfo
            // null, which is taken to mean the uninstall succeeded.
            pInfo = getPackageManager().getPackageInfo(info.getPkgName(), PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (pInfo == null) {
            System.err.println("Malware Delete Checked");
            mDetectMalwareList.remove(requestCode);
            showDetectedMalwares(mDetectMalwareList);

            if(mDetectMalwareList.isEmpty()) {
                System.out.println(TAG+" onActivityResult, mDetectMalwarelist is Empty");
                // Closes the screen once the last detection is removed; in auto mode, onDestroy
                // then reports that all of them were deleted.
                finish();
            }
        } else {
            System.err.println("Malware is not Delete Checked");
        }
    }
};
