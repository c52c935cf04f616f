/*
 * Hosts a malware scan screen that runs the VGuard progress scan on a worker thread and shows each
 * detection in a list as it arrives. onCreate reads the scan option from the launching intent,
 * builds the ScanStateListener and wires the four buttons. Start resets the counters and list,
 * then hands the listener to a new ScanThreadForeground. Pause, resume and cancel only send a
 * status to the shared VGuard instance. When a finished scan reports at least one item, the result
 * is stored and the screen moves to ScanResultActivity after one second.
 */
package com.melridex.vguard3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.branovex.sdk.vguard3.VGuard;
import com.branovex.sdk.vguard3.data.DetectInfo;
import com.branovex.sdk.vguard3.exception.InvalidFileException;
import com.branovex.sdk.vguard3.exception.InvalidParamException;
import com.branovex.sdk.vguard3.exception.LicenseErrorException;
import com.branovex.sdk.vguard3.listener.ScanStateListener;
import com.melridex.synapse.R;

import java.util.ArrayList;
import java.util.List;

public class ProgressScanActivity extends AppCompatActivity {
    private static final String TAG = "[VGuard3 - Sample][ProgressScanActivity] ";
    /**
     * Default option, replaced in onCreate by the intent's "opt" extra or by NORMAL_APP_SCAN
     * again.
     */
    VGuard.MalwareScanOpt scanOpt = VGuard.MalwareScanOpt.NORMAL_APP_SCAN;

    //스캔 상태 인터페이스
    ScanStateListener mScanCallback;

    private final String STR_SCAN_STATUS_CANCEL = "CANCELED";
    private final String STR_SCAN_STATUS_IDLE = "IDLE";
    private final String STR_SCAN_STATUS_FINISH = "FINISHED";
    private final String STR_SCAN_STATUS_PAUSE = "PAUSED";
    private final String STR_SCAN_STATUS_SCANNING = "SCANNING";

    private final String STR_DEFAULT_VALUE_TOTAL_SCAN_LIST_CNT = "00";
    private final String STR_DEFAULT_VALUE_CURRENT_INDEX = "00";
    private final String STR_DEFAULT_VALUE_DETECTED_CNT = "00";
    /**
     * Counters written by the listener callbacks and set back to zero by init before each scan.
     */
    int DETECTED_CNT = 0;
    int CURRENT_SCAN_INDEX = 0;
    int TOTAL_SCAN_LIST_CNT = 0;

    @Override
    public void onBackPressed() {
        // On Android 12 (API 31) and later, the activity is also finished explicitly after the
        // default back handling.
        super.onBackPressed();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity is also removed from ActivityStackController. A status of CANCEL goes to
        // the shared scanner, so a scan still running on the worker thread is asked to stop once
        // this screen is gone.
        ActivityStackController.removeActivity(this);
        //스캔 종료
        VGuard.getInstance().setUIProgressMalwareScanStatus(VGuard.ScanStatus.CANCEL);
    }

    private void init(){
        // Clears the previous run's counters and swaps in a new empty list, so a second start does
        // not mix old detections with new ones. simpleAdapter is set by a field initializer, so it
        // already exists when onCreate calls this.
        DETECTED_CNT = 0;
        CURRENT_SCAN_INDEX = 0;
        TOTAL_SCAN_LIST_CNT = 0;
        simpleAdapter.setLists(new ArrayList<>());
    }
    
    void startScan(View view){
        //현재 진행상황 초기화
        init();
        System.out.println(TAG + "Start Clicked");

        //Progress 형태의 악성앱 검사 시작
        //스레드로 호출 필요
        ScanThreadForeground scanThreadForeground = new ScanThreadForeground(getApplicationContext(), scanOpt, mScanCallback);
        // Every press creates and starts a new thread, which passes the application context rather
        // than the activity to the scan.
        scanThreadForeground.start();
    }

    /**
     * Static because it only sends a status to the VGuard singleton and needs nothing from this
     * activity. resumeScan and cancelScan follow the same pattern.
     */
    static void pauseScan(View view){
        System.out.println(TAG + "Pause Clicked");
        VGuard.getInstance().setUIProgressMalwareScanStatus(VGuard.ScanStatus.PAUSE);
    }

    static void resumeScan(View view){
        System.out.println(TAG + "Resume Clicked");
        VGuard.getInstance().setUIProgressMalwareScanStatus(VGuard.ScanStatus.RESUME);
    }

    static void cancelScan(View view){
        System.out.println(TAG + "Cancel Clicked");
        VGuard.getInstance().setUIProgressMalwareScanStatus(VGuard.ScanStatus.CANCEL);
    }

    Button btnStart, btnPause, btnResume, btnCancel;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStackController.addActivity(this);
        setContentView(R.layout.vg3_progress_scan);
        btnStart = findViewById(R.id.btnStart);
        btnPause = findViewById(R.id.btnPause);
        btnResume = findViewById(R.id.btnResume);
        btnCancel = findViewById(R.id.btnCancel);
        RecyclerView list = findViewById(R.id.vg3_progress_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(simpleAdapter);

        init();

        if(getIntent() != null){
            // The extra is matched by exact enum constant name. For example, "NORMAL_APP_SCAN"
            // maps to that constant, while a missing extra (null, giving NullPointerException) or
            // any other text (IllegalArgumentException) ends in the fallback below.
            String optString = getIntent().getStringExtra("opt");
            // Starts from null so that a missing extra or a name valueOf rejects leaves null, and
            // the check below falls back to NORMAL_APP_SCAN.
            scanOpt = null;
            try {
                scanOpt = VGuard.MalwareScanOpt.valueOf(optString);
            } catch (IllegalArgumentException | NullPointerException e) {
            }
            if(scanOpt ==null){
                scanOpt = VGuard.MalwareScanOpt.NORMAL_APP_SCAN;
            }
        }else{
            scanOpt = VGuard.MalwareScanOpt.NORMAL_APP_SCAN;
        }

        mScanCallback = new ScanStateListener() {
            @Override
            public void onStarted(int totalScanCnt) {
                //전체 검사대상 개수 획득
                TOTAL_SCAN_LIST_CNT = totalScanCnt;
                Toast.makeText(ProgressScanActivity.this, "검사를 시작합니다.",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int curScanIndex, String curScanPkgName) {
                CURRENT_SCAN_INDEX = curScanIndex;
                //현재 검사 대상 정보 노출
                System.out.println(TAG + "onProgress : " + curScanIndex + "/" + curScanPkgName);

            }

            @Override
            public void onDetected(DetectInfo detect_Info) {
                //악성이 검출될 경우 검출된 앱 정보 노출
                DETECTED_CNT++;
                // Each detection is shown at once at the top of the list, ahead of the full list
                // given to onFinished.
                simpleAdapter.addList(detect_Info);

            }

            @Override
            public void onFinished(List<DetectInfo> list) {
                System.out.println(TAG + list.size() + " Items detected");

                //최근 검사 결과 저장
                ScanResultHelper.setLastDetectedList(list);
                //검사 종료
                Toast.makeText(ProgressScanActivity.this, list.size() + "개의 항목이 검출되었습니다.",Toast.LENGTH_SHORT).show();

                //결과창으로 이동
                if(list.size() > 0){
                    // The handler is bound to the main looper, so the screen change runs on the UI
                    // thread after a delay of 1000 ms. If nothing was detected, the user stays on
                    // this screen.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        Intent intent = new Intent(ProgressScanActivity.this, ScanResultActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Mode value 3 tells ScanResultActivity which kind of scan produced the
                        // saved list.
                        intent.putExtra("SCAN_MODE", 3);
                        startActivity(intent);

                        // Finishing removes the progress screen from the back stack, and onDestroy
                        // then sends CANCEL.
                        finish();
                    }, 1000);
                }
            }

            @Override
            public void onCanceled() {
                //검사 취소 처리
                Toast.makeText(ProgressScanActivity.this, "검사가 취소되었습니다.",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int errorCode) {
                //오류 발생시 errorCode 노출
                System.out.println(TAG + "Error Occured, errCode : " + errorCode);
            }

            @Override
            public void onPaused() {
                //검사중지 처리
                Toast.makeText(ProgressScanActivity.this, "검사가 일시중지 되었습니다. Resume버튼을 누르면 이어서 진행 가능합니다.",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResumed() {
                Toast.makeText(ProgressScanActivity.this, "검사가 진행 중입니다.",Toast.LENGTH_SHORT).show();
            }
        };
        // The cast picks View.OnClickListener as the target for the bound instance method
        // startScan(View). The static methods below fit the same single-View signature directly.
        btnStart.setOnClickListener((View.OnClickListener) this::startScan);

        btnPause.setOnClickListener(ProgressScanActivity::pauseScan);

        btnResume.setOnClickListener(ProgressScanActivity::resumeScan);

        btnCancel.setOnClickListener(ProgressScanActivity::cancelScan);
    }

    /**
     * 스캔 동작을 위한 스레드
     */
    public class ScanThreadForeground extends Thread {

        /**
         * These fields hold the constructor arguments until run, so the scan uses the option and
         * listener captured when start was pressed.
         */
        Context mContext;
        ScanStateListener mInterface;
        VGuard.MalwareScanOpt scanOpt;

        public ScanThreadForeground(Context context, VGuard.MalwareScanOpt opt, ScanStateListener listener) {
            mContext = context;
            mInterface = listener;
            scanOpt = opt;
        }

        @Override
        public void run() {
            System.out.println("[VGuard3 - ScanThreadFG ] is start");
            //Progress 형태의 악성앱 검사 시작
            try {
                // This call runs on this worker thread rather than on the UI thread. Any of the
                // three checked exceptions is printed, and the thread then ends without a retry.
                VGuard.getInstance().startUIProgressMalwareScan(mContext, scanOpt, mInterface);
            } catch (InvalidParamException | InvalidFileException | LicenseErrorException e) {
                System.out.println("[VGuard3 - ScanThreadFG ] InvalidParamException : " + e.getMessage());
                e.printStackTrace();
            }
            System.out.println("[VGuard3 - ScanThreadFG ] is Ended");
            super.run();
        }
    }

    /**
     * Binds the detections to rows, showing the newest first. Detections reach it through addList,
     * and setLists replaces the whole list.
     */
    public class SimpleAdapter extends RecyclerView.Adapter<SimpleAdapter.ViewHolder>{

        private List<DetectInfo> lists = new ArrayList<>();

        public class ViewHolder extends RecyclerView.ViewHolder{
            private TextView path;
            private TextView pkg;
            private TextView detectName;

            public ViewHolder(View view){
                super(view);
                path = view.findViewById(R.id.path);
                pkg = view.findViewById(R.id.pkg);
                detectName = view.findViewById(R.id.detectName);
            }

            /**
             * Fills one row with the file path, package name and detection name of one result.
             */
            public void bind(DetectInfo item){
                path.setText(item.getFilePath());
                pkg.setText(item.getPkgName());
                detectName.setText(item.getDetectName());
            }
        }

        @Override
        public int getItemCount(){
            return lists.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vg3_progress_scan_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            holder.bind(lists.get(position));
        }

        public void addList(DetectInfo item){
            // Inserting at index 0 keeps the newest detection first. notifyItemInserted(0) lets
            // the RecyclerView animate only that row instead of rebinding every row.
            lists.add(0, item);
            notifyItemInserted(0);
        }

        public void setLists(List<DetectInfo> list){
            // The given list object is kept and changed directly by later addList calls.
            // notifyDataSetChanged then redraws every row.
            lists = list;
            notifyDataSetChanged();
        }
    }

    /**
     * Created by a field initializer so it exists before onCreate attaches it to the RecyclerView.
     */
    SimpleAdapter simpleAdapter = new SimpleAdapter();
}
