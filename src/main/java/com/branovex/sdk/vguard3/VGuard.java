package com.branovex.sdk.vguard3;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.branovex.sdk.vguard3.data.DetectInfo;
import com.branovex.sdk.vguard3.data.RemoteAppInfo;
import com.branovex.sdk.vguard3.exception.InvalidFileException;
import com.branovex.sdk.vguard3.exception.InvalidParamException;
import com.branovex.sdk.vguard3.exception.LicenseErrorException;
import com.branovex.sdk.vguard3.exception.RTCheckServiceNotRegisteredException;
import com.branovex.sdk.vguard3.listener.PatternUpdateStateListener;
import com.branovex.sdk.vguard3.listener.RootCheckListener;
import com.branovex.sdk.vguard3.listener.ScanStateListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * VGuard 3.0 SDK 기능을 제공하는 클래스이다.
 *
 */
public class VGuard {
    private static final String LOG_PREFIX = "[VG3-SDK] ";

    /**
     * 악성행위 탐지 서비스 기동시 사용하는 Intent Param Name
     */
    public static final String VG3_RTS_START_PARAM_NAME = "VG3-RTS-CMD";
    /**
     * 악성행위 탐지 서비스 기동시 사용하는 Intent Param Value
     */
    public static final String VG3_RTS_START_PARAM_VALUE = "START_VG3_SERVICE";

    /**
     * Pattern 업데이트 실행 결과를 나타내기 위해서 정의된 Enum 값으로 실제 업데이트 실행시 아래 Enum 값 중 하나가 Return Parameter로 사용
     *
     */
    public enum PatternUpdateResult {
        /**
         * 최신 버전으로 이미 업데이트가 된 경우
         */
        LAST_VERSION,
        /**
         * Pattern 업데이트 성공시, 완료된 경우
         */
        SUCC,
        /**
         * Pattern 업데이트를 실패한 경우
         */
        FAIL
    }

    /**
     * 루팅 탐지시 선택 가능한 스캔 옵션
     *
     *
     * - NORMAL : 보통 수준
     *
     * - MIDDLE : 중간 수준
     *
     * - HIGH : 높은 수준
     *
     * - HIGHEST : 최고 수준
     *
     */
    public enum RootScanOpt {
        NORMAL, MIDDLE, HIGH, HIGHEST
    }

    /**
     * 악성코드 검사시 선택 가능한 스캔 옵션
     *
     *
     * - NORMAL_APP_SCAN 옵션: Normal 패턴을 기반으로 설치된 App 스캔
     *
     * - NORMAL_SD_SCAN 옵션: Normal 패턴을 기반으로 SD 폴더 스캔
     *
     * - NORMAL_TOTAL_SCAN 옵션: Normal 패턴을 기반으로 App,SD폴더 스캔
     *
     * - DETAIL_APP_SCAN 옵션: Detail 패턴을 기반으로 설치된 App 스캔
     *
     * - DETAIL_SD_SCAN 옵션: Detail 패턴을 기반으로 SD 폴더 스캔
     *
     * - DETAIL_TOTAL_SCAN 옵션: Detail 패턴을 기반으로 App,SD폴더 스캔
     *
     */
    public enum MalwareScanOpt {
        NORMAL_APP_SCAN, NORMAL_SD_SCAN, NORMAL_TOTAL_SCAN, DETAIL_APP_SCAN, DETAIL_SD_SCAN, DETAIL_TOTAL_SCAN
    }

    /**
     * 악성코드 검사의 상태를 결정하기 위해 사용되는 Enum값
     *
     *
     * - PAUSE : 현재 실행중인 악성코드 검사를 일시 중지할 것을 VG3 SDK에 요청하는 Enum 값
     *
     * - RESUME : 현재 실행중인 악성코드 검사를 다시 실행할 것을 VG3 SDK에 요청하는 Enum 값
     *
     * - CANCEL : 현재 실행중인 악성코드 검사를 취소할 것을 VG3 SDK에 요청하는 Enum 값
     *
     */
    public enum ScanStatus {
        PAUSE, RESUME, CANCEL
    }

    /**
     * Holder idiom: INSTANCE is built when this class is first loaded. JVM class initialization
     * makes that happen once, even when several threads call getInstance() at the same time.
     */
    public static class InstanceHolder {
        private static final VGuard INSTANCE = new VGuard();

        public static VGuard getInstance() {
            return INSTANCE;
        }

        private InstanceHolder() {
        }
    }

    /**
     * Fills the static scanManager and licenseManager. The constructor is private and only
     * InstanceHolder calls it, so both are set exactly once, before any instance method can run.
     */
    private VGuard() {
        scanManager = new VGuardFacade();
        licenseManager = new AuthManager();
    }

    /**
     * Simple name of the service class last passed to startRealtimeScanningService, and null until
     * then. The running check matches it with endsWith, which throws NullPointerException on null,
     * so before the first start the check reports false.
     */
    private static final AtomicReference<String> runningServiceClassName = new AtomicReference<>();

    /**
     * One shared connection is used for every bind and unbind, because unbindService only accepts
     * the same ServiceConnection object that was bound. Its callbacks do nothing, so binding state
     * is never tracked here.
     */
    private static final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // 서비스가 실행되었을 때
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // 서비스가 종료되었을 때
        }

    };

    /**
     * Set only by the private constructor and shared by every caller of the singleton.
     */
    private static VGuardFacade scanManager;

    private static AuthManager licenseManager;

    /**
     * VGuard SDK 인스턴스를 가져오는 API
     *
     * @return VGuard 인스턴스
     */
    public static VGuard getInstance() {
        return InstanceHolder.getInstance();
    }
    
    /*****************************************************
     * VGuard SDK 버전 획득 API 구현 부분
     */
    /**
     * SDK의 버전을 가져오는 API
     * @return SDK Version String
     */
    public String getSDKVersion(){
    	// Also sent as the sdkVersion argument of both pattern update calls.
    	final String version = "VG3-SDK_STD.v3.0.0.release.20250820";
    	return version;
    }
    
    /*****************************************************
     * 필수조건 API 구현 부분 
     */
    /**
     * SDK를 초기화 해주는 API로, 라이선스 체크를 진행 함. 
     *
     * @param context Activity Context
     * @throws InvalidParamException 인자값이 NULL 인경우
     * @throws LicenseErrorException 라이선스 인증 실패 한 경우
     *
     */
    public void initialize(Context context)
        throws InvalidParamException, LicenseErrorException {
    	// Only checks the license. A failure surfaces as LicenseErrorException carrying the
    	// message chosen in checkLicense.
    	if (context == null) {
        	throw new InvalidParamException("Inputted context is null");
        } else {
    	    checkLicense(context);	
        }
    }
    
    /**
     * 기기의 루팅 탐지를 진행하는 API로 탐지 결과값을 반환함.
     *
     * @param context Activity Context
     * @param option 루팅 탐지 스캔 옵션
     * @return 루팅 탐지 결과값
     * @throws InvalidFileException 엔진 파일이 잘못 되었거나 없는 경우에 발생함.
     * @throws InvalidParamException 인자값이 NULL 인경우
     * @throws LicenseErrorException 라이선스 인증 실패 한 경우
     * @throws RTCheckServiceNotRegisteredException RTCheck 서비스가 등록 되지 않은 경우
     *
     */
    public int checkRootDevice(Context context, RootScanOpt option) throws InvalidFileException, InvalidParamException, LicenseErrorException, RTCheckServiceNotRegisteredException {
        if (context == null) {
            throw new InvalidParamException("Inputted context is null");
        } else {
            checkLicense(context);
        }

        // The enum has exactly these four values, so this rejects only null. It runs after
        // checkLicense, so a null option with a bad license reports the license error first.
        if ((option != RootScanOpt.NORMAL) && (option != RootScanOpt.HIGH) && (option != RootScanOpt.MIDDLE) && (option != RootScanOpt.HIGHEST)) {
            throw new InvalidParamException("Inputted opt value is invalid");
        }

        // The key is loaded only when none is held yet; later calls reuse the held key.
        if (licenseManager.getAuthKey() == null)
            licenseManager.loadKey(context);

        String clientAuthKey = licenseManager.getAuthKey();
        return scanManager.scanRoot(context, clientAuthKey, option);
    }
    
    /**
     * Pattern 업데이트가 진행되어져 있는 버전을 가져오는 API
     * 
     * @param context
     *            Activity Context
     * @return 현재 Pattern 의 버전
     * @throws InvalidFileException
     *             엔진 파일이 잘못 되었거나 없는 경우에 발생함.
     * @throws InvalidParamException
     *             인자값이 NULL 인경우
     */
    public String getLocalPatternVersion(Context context) throws InvalidFileException, InvalidParamException {
        // No license check is made here, unlike the scan calls.
        if (context == null) {
            throw new InvalidParamException("Inputted context is null");
        }
        return scanManager.getLocalPatternVersion(context);
    }

    /**
     * 파라미터로 넘어온 scanOpt 값을 기반으로 스캔을 진행할 파일의 수를 가져 오는 API
     * 
     * @param context
     *            Activity Context
     * @param scanOpt
     *            스캔 옵션
     * @return int 값(Integer)
     * @throws InvalidParamException
     *             인자값이 NULL 인경우
     */
    public int getScanListCnt(Context context, MalwareScanOpt scanOpt) throws InvalidParamException {

        if (context == null) {
            throw new InvalidParamException("Inputted context is null");
        }

        // Every enum value is listed, so this rejects only null. No license check is made, and the
        // count uses the application context rather than the one passed in.
        if ((scanOpt != MalwareScanOpt.NORMAL_APP_SCAN) && (scanOpt != MalwareScanOpt.NORMAL_SD_SCAN) && (scanOpt != MalwareScanOpt.NORMAL_TOTAL_SCAN) && (scanOpt != MalwareScanOpt.DETAIL_APP_SCAN) && (scanOpt != MalwareScanOpt.DETAIL_SD_SCAN) && (scanOpt != MalwareScanOpt.DETAIL_TOTAL_SCAN)) {
            throw new InvalidParamException("Inputted opt value is invalid");
        }

        return scanManager.countMalware(context.getApplicationContext(), scanOpt);
    }

    /**
     * 스캔 옵션을 기반으로 악성코드 검사를 진행하고 탐지 결과 리스트를 반환하는 API
     *
     * @param context
     *            Activity Context
     * @param scanOpt
     *            악성코드 스캔 옵션
     * @return 탐지 결과 리스트
     * @throws InvalidFileException
     *             엔진 파일이 잘못 되었거나 없는 경우에 발생함.
     * @throws InvalidParamException
     *             인자값이 NULL 이거나 잘못된 경우
     * @throws LicenseErrorException
     */
    public List<DetectInfo> startMalwareScan(Context context, MalwareScanOpt scanOpt) throws InvalidFileException, InvalidParamException, LicenseErrorException {

        if (context == null) {
            throw new InvalidParamException("Inputted context is null");
        } else {
            checkLicense(context);
        }

        // Same null-only check as in getScanListCnt, but made after the license check.
        if ((scanOpt != MalwareScanOpt.NORMAL_APP_SCAN) && (scanOpt != MalwareScanOpt.NORMAL_SD_SCAN) && (scanOpt != MalwareScanOpt.NORMAL_TOTAL_SCAN) && (scanOpt != MalwareScanOpt.DETAIL_APP_SCAN) && (scanOpt != MalwareScanOpt.DETAIL_SD_SCAN) && (scanOpt != MalwareScanOpt.DETAIL_TOTAL_SCAN)) {
            throw new InvalidParamException("Inputted opt value is invalid");
        }

        return scanManager.scanMalware(context, scanOpt);
    }

    /**
     * UI에서 진행중인 악성코드 검사의 상태를 Pause, Resume, Cancel로 설정하는 API
     * 
     * @param scanStatus
     *            스캔 상태 설정 (Pause, Resume, Cancel)
     */
    public void setUIProgressMalwareScanStatus(ScanStatus scanStatus) {
        // A null status falls to the else branch and is only logged; nothing is thrown. A positive
        // result from getScanProgress counts as accepted and zero or below is logged as invalid.
        // The caller is told of neither outcome.
        if ((scanStatus == ScanStatus.PAUSE) || (scanStatus == ScanStatus.RESUME) || (scanStatus == ScanStatus.CANCEL)) {
            int progressMode = scanManager.getScanProgress(scanStatus);
            if (progressMode > 0) {
                String desc = "setUIProgressMalwareScanStatus " + scanStatus.name() + " is done";
                System.out.println(LOG_PREFIX + desc);
            } else {
                String desc = "setUIProgressMalwareScanStatus " + scanStatus.name() + " is invalid";
                System.out.println(LOG_PREFIX + desc);
            }
        } else {
            System.out.println(LOG_PREFIX + "setUIProgressMalwareScanStatus ignore invalid param :" + scanStatus);
        }
    }
    
    /*****************************************************
     * 필수조건 API 구현 부분
     */

    /*****************************************************
     * 추가기능 API 구현 부분 
     */
    /**
     * 원격에서 앱의 악성여부를 질의하는 API 이 며 SDK에서 결과값은 List<RemoteAppInfo>로 전달되어짐.
     *
     * @param context
     *            Activity Context
     * @param appList
     *            App의 정보가 지정된 형식의 String값으로 담긴 String[]
     * @return List<RemoteAppInfo> 질의 결과 리스트
     * @throws InvalidFileException
     *             엔진 파일이 잘못 되었거나 없는 경우에 발생함.
     * @throws InvalidParamException
     *             인자값이 NULL 인경우
     * @throws LicenseErrorException
     * @see RemoteAppInfo
     */
    public List<RemoteAppInfo> startRemoteAppScan(Context context, String appList[]) throws InvalidFileException, InvalidParamException, LicenseErrorException {

        if (context == null) {
            throw new InvalidParamException("Inputted context is null");
        } else {
            checkLicense(context);
        }

        // appList is passed on as given; only context is checked here.
        return scanManager.queryRemoteApps(context, appList);
    }
    
    /**
     * Pattern 업데이트를 실행해주는 API 이 며 업데이트 결과값은 PatternUpdateResult로 전달되어짐.
     * 
     * @param context
     *            Activity Context
     * @throws InvalidFileException
     *             엔진 파일이 잘못 되었거나 없는 경우에 발생함.
     * @return PatternUpdateResult Enum Value
     * @throws InvalidParamException
     *             인자값이 NULL 인경우
     * @throws LicenseErrorException
     */
    public PatternUpdateResult startPatternUpdate(Context context) throws InvalidFileException, InvalidParamException, LicenseErrorException {

        if (context == null) {
            throw new InvalidParamException("Inputted context is null");
        } else {
            checkLicense(context);
        }

        final String sdkVersion = getSDKVersion();

        // Passes the key held after checkLicense; loadKey is not called here.
        PatternUpdateResult updateResult = scanManager.updatePattern(context, sdkVersion, licenseManager.getAuthKey());

        System.out.println(LOG_PREFIX + "startPatternUpdate SyncMode API Result : " + updateResult);
        return updateResult;
    }

    /**
     * Pattern 업데이트를 비동기로 실행해주는 API 이 며 업데이트 상태는 Listener로 전달되어짐.
     * 
     * @param context
     *            Activity 의 context
     * @param patternUpdateStateListener
     *            Pattern Update 상태 구현 Callback
     * @throws InvalidFileException
     *             엔진 파일이 잘못 되었거나 없는 경우에 발생함.
     * @throws InvalidParamException
     *             인자값이 NULL 인경우
     * @throws LicenseErrorException
     * @see PatternUpdateResult
     * @see PatternUpdateStateListener
     */
    public void startPatternUpdate(Context context, PatternUpdateStateListener patternUpdateStateListener) throws InvalidFileException, InvalidParamException, LicenseErrorException {

        if (context == null) {
            throw new InvalidParamException("Inputted context is null");
        }

        // Both arguments are checked before the license, so a null listener is reported even when
        // the license is bad.
        if (patternUpdateStateListener == null) {
            throw new InvalidParamException("Inputted patternUpdateStateListener is null");
        } else {
            checkLicense(context);
        }

        final String sdkVersion = getSDKVersion();

        // The outcome is reported through the listener, not returned. The log line below only
        // marks that this call has returned.
        scanManager.updatePatternAsync(context, sdkVersion, licenseManager.getAuthKey(), patternUpdateStateListener);

        System.out.println(LOG_PREFIX + "startPatternUpdate AsyncMode API Finished");
    }

    /*****************************************************
     * 추가기능 API 구현 부분
     */

    /*****************************************************
     * 기타기능 API 구현 부분 
     */

    /**
     * 악성코드가 탐지된 파일에 대한 로그를 전송하는 API
     * 
     * @param context
     *            Activity Context
     * @param detectedMalwareList
     *            VG SDK가 제공하는 악성코드 검사 API를 기반으로 악성코드가 검출되었을 경우 전달되는 DetectInfo Model 객체의 리스트
     * @throws InvalidParamException
     *             인자값이 NULL 인경우
     * @see DetectInfo
     */
    public void sendMalwareDetectLog(Context context, List<DetectInfo> detectedMalwareList) throws InvalidParamException {

        if (context == null) {
            throw new InvalidParamException("Inputted context is null");
        }

        if (detectedMalwareList == null) {
            throw new InvalidParamException("Inputted detectedMalwareList is null");
        }

        String packageName = context.getPackageName();

        // This method makes no license check. The key is loaded if missing, and an empty list is
        // not rejected.
        if (licenseManager.getAuthKey() == null) {
            licenseManager.loadKey(context);
        }

        String clientAuthKey = licenseManager.getAuthKey();

        AsyncLogSender.submitMalwareDetectList(packageName, CommUtil.getDeviceKey(context), clientAuthKey, detectedMalwareList);
    }

    /**
     * 로그파일에 문자열을 기록하는 API
     *
     * @param context
     *            엑티비티의 Context
     * @param msg
     *            로그파일에 기록할 문자열
     * @return boolean 값으로 로그파일의 기록이 성공했을 경우 true, 실패한 경우 false를 반환.
     * @throws InvalidParamException
     *             인자값이 NULL 인경우
     */
    public boolean logToFile(Context context, String msg) throws InvalidParamException {

        if (context == null) {
            throw new InvalidParamException("Inputted context is null");
        }

        if (msg == null) {
            throw new InvalidParamException("Inputted msg is null");
        }

        // When external storage is not mounted, nothing is written and false is returned instead
        // of an exception.
        if (CommUtil.isExternalStorageMounted(context)) {
            return CommUtil.writeLogFile(context, msg);
        }

        return false;
    }

    /**
     * 지정된 파일에 대해 악성코드 검사를 진행하는 API
     * 
     * @param context
     *            Activity Context
     * @param filePath
     *            스캔을 하기위한 대상 파일
     * @return 악성코드 검사 결과
     * @throws InvalidFileException
     *             엔진 파일이 잘못 되었거나 없는 경우에 발생함.
     * @throws InvalidParamException
     *             인자값이 NULL 이거나 비어있는 경우
     * @throws LicenseErrorException
     */
    public DetectInfo startMalwareScan(Context context, String filePath) throws InvalidFileException, InvalidParamException, LicenseErrorException {

        if (context == null) {
            throw new InvalidParamException("Inputted context is null");
        }

        // Null, blank or empty paths are rejected before the license is checked.
        if (filePath == null || CommUtil.isBlank(filePath) || filePath.isEmpty()) {
            throw new InvalidParamException("Inputted scanFileAbsolutePath Parameter is null or Empty");
        } else {
            checkLicense(context);
        }

        DetectInfo detectInfo = scanManager.scanFile(context, filePath);

        return detectInfo;
    }

    /*****************************************************
     * 기타기능 API 구현 부분
     */

    /*****************************************************
     * 선택기능 API 구현 부분
     */
    /**
     * 기기의 루팅 탐지를 진행하고 결과를 Callback으로 전달하는 API
     * 
     * @param context
     *            Activity Context
     * @param opt
     *            루팅 탐지 스캔 옵션
     * @param callback
     *            루팅 탐지 결과가 전달되는 Callback
     * @throws InvalidFileException
     *             엔진 파일이 잘못 되었거나 없는 경우에 발생함.
     * @throws InvalidParamException
     *             인자값이 NULL 인경우
     * @throws LicenseErrorException
     * @throws RTCheckServiceNotRegisteredException
     *             RTCheck 서비스가 등록 되지 않은 경우
     * @see RootCheckListener
     */
    public void checkRootDevice(Context context, RootScanOpt opt, RootCheckListener callback) throws InvalidFileException, InvalidParamException, LicenseErrorException, RTCheckServiceNotRegisteredException {
        if (context == null) {
            throw new InvalidParamException("Inputted context is null");
        }

        // Context and callback are checked before the license, and opt after it.
        if (callback == null) {
            throw new InvalidParamException("Inputted callback is null");
        } else {
            checkLicense(context);
        }

        // Rejects only null, the same as the synchronous checkRootDevice.
        if ((opt != RootScanOpt.NORMAL) && (opt != RootScanOpt.HIGH) && (opt != RootScanOpt.MIDDLE) && (opt != RootScanOpt.HIGHEST)) {
            throw new InvalidParamException("Inputted opt value is invalid");
        }

        if (licenseManager.getAuthKey() == null)
            licenseManager.loadKey(context);

        String clientAuthKey = licenseManager.getAuthKey();
        scanManager.scanRootAsync(context, clientAuthKey, opt, callback);
    }
    
    /**
     * 악성코드 검사를 진행하며, 진행 상태를 Callback으로 전달하는 API
     * 
     * @param context
     *            Activity Context
     * @param opt
     *            악성코드 스캔 정책 옵션
     * @param stateListener
     *            악성코드 검사 결과 구현 Callback
     * @throws InvalidFileException
     *             엔진 파일이 잘못 되었거나 없는 경우에 발생함.
     * @throws InvalidParamException
     *             인자값이 NULL 인경우
     * @throws LicenseErrorException
     * @see ScanStateListener
     */
    public synchronized void startUIProgressMalwareScan(Context context, MalwareScanOpt opt, ScanStateListener stateListener) throws InvalidFileException, InvalidParamException, LicenseErrorException {
        // The method is synchronized on this instance, so concurrent start calls run one at a
        // time. checkLicense uses the same monitor and re-enters it without blocking.
        if (context == null) {
            throw new InvalidParamException("Inputted context is null");
        }
        if (stateListener == null) {
            throw new InvalidParamException("Inputted EngineInterface Parameter is null");
        } else {
            checkLicense(context);
        }

        // Every enum value is listed, so this rejects only null.
        if ((opt != MalwareScanOpt.NORMAL_APP_SCAN) && (opt != MalwareScanOpt.NORMAL_SD_SCAN) && (opt != MalwareScanOpt.NORMAL_TOTAL_SCAN) && (opt != MalwareScanOpt.DETAIL_APP_SCAN) && (opt != MalwareScanOpt.DETAIL_SD_SCAN) && (opt != MalwareScanOpt.DETAIL_TOTAL_SCAN)) {
            throw new InvalidParamException("Inputted opt value is invalid");
        }

        scanManager.scanMalwareAsync(context, opt, stateListener);
    }
    
    /*****************************************************
     * 선택기능 API 구현 부분
     */

    /**
     * 악성행위 탐지 서비스 작동 여부를 확인하는 함수<br/>
     * 현재 실행중인 서비스 중 앱 패키지에 속하고 클래스 이름이 기동시 등록된 서비스 클래스 이름으로 끝나는 서비스가 있는지 확인한다.
     *
     * @param context
     *            Activity Context
     * @return 일치하는 작동중인 서비스가 있으면 true 없다면 false를 반환한다.
     * @throws InvalidParamException
     *             인자값이 NULL 인경우
     */
    public boolean isRealtimeScanningServiceRunning(Context context) throws InvalidParamException {

        if (context == null) {
            throw new InvalidParamException("Inputted context is null");
        }

        try {
            boolean bool = false;
            final String pkgName = context.getPackageName();
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every entry with no limit. Results are still filtered to
            // this app's package below.
            final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

            for (ActivityManager.RunningServiceInfo service : services) {

                ComponentName serviceName = service.service;

                if (serviceName.getPackageName().equals(pkgName)) {

                    // The short class name may be a relative ".Name" or a full name. An endsWith
                    // match on the simple name accepts both forms, and also any other service of
                    // this package whose name ends the same way.
                    final String runningServiceName = serviceName.getShortClassName();

                    if (runningServiceName.endsWith(runningServiceClassName.get())) {
                        bool = true;
                        System.out.println(LOG_PREFIX + "[isRealtimeScanningServiceRunning] runningServiceName : " + runningServiceName);
                        break;
                    }
                }
            }
            return bool;

        } catch (NullPointerException | SecurityException e) {
            // Reached on the null class name before any start, a null ActivityManager, or a
            // SecurityException from the query. All of these yield false.
            System.out.println(LOG_PREFIX + "[isRealtimeScanningServiceRunning] Error Occured : " + e.getMessage());
        }
       return false;
    }

    /**
     * 악성행위 탐지 서비스를 기동하기 위한 함수<br/>
     * 서비스 기동시 VG3_RTS_START_PARAM_NAME('VG3-RTS-CMD')으로<br/>
     * VG3_RTS_START_PARAM_VALUE('START_VG3_SERVICE')를 전달하여 서비스를 바인딩한다.<br/>
     * 이미 실행중인 서비스가 있으면 서비스를 기동하지 않는다.
     *
     * @param context Activity Context
     * @param realtimeScanningServiceClass 새로 기동할 서비스 클래스
     *
     * @throws InvalidParamException
     *             인자값이 NULL 인경우
     */
    public void startRealtimeScanningService(Context context, Class<?> realtimeScanningServiceClass) throws InvalidParamException {

        if (context == null) {
            throw new InvalidParamException("Inputted context is null");
        }

        if (realtimeScanningServiceClass == null) {
            throw new InvalidParamException("Inputted realtimeScanningServiceClass is null");
        }

        // If a match is already running, nothing is stored or bound and the earlier class name
        // stays in place.
        if (isRealtimeScanningServiceRunning(context)) {
            System.out.println(LOG_PREFIX + "[startRealtimeScanningService] : VG3 RealtimeScanningService already running");
        } else {
            // Stored before binding, so later running checks look for this class even if the bind
            // below fails.
            runningServiceClassName.set(realtimeScanningServiceClass.getSimpleName());
            // The application context is used for both bind and unbind, because unbindService must
            // be called on the context that bound. This also keeps the binding from being tied to
            // an activity's lifetime.
            Intent intent = new Intent(context.getApplicationContext(), realtimeScanningServiceClass);
            intent.putExtra(VG3_RTS_START_PARAM_NAME, VG3_RTS_START_PARAM_VALUE);
            try {
                // BIND_AUTO_CREATE creates the service if needed. A false result means the system
                // could not bind to it.
                if(context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)){
                    System.out.println(LOG_PREFIX + "[startRealtimeScanningService] : Starting to VG3 RealtimeScanningService");
                } else {
                    System.err.println(LOG_PREFIX + "[startRealtimeScanningService] : StartRealtimeScanningService Failed by Not Support Binding");
                }
             } catch (SecurityException e) {
                System.err.println(LOG_PREFIX + "[startRealtimeScanningService] : StartRealtimeScanningService Failed by Not Have Permission to start this service");
            }
        }
    }

    /**
     * 악성행위 탐지 서비스를 중지시키기 위한 함수<br/>
     * 실행중인 서비스가 있으면 서비스 바인딩을 해제한다.
     * @param context Activity Context
     *
     * @throws InvalidParamException
     *             인자값이 NULL 인경우
     */
    public void stopRealtimeScanningService(Context context) throws InvalidParamException {

        if (context == null) {
            throw new InvalidParamException("Inputted context is null");
        }

        // Unbinds only when the running check finds a matching service; otherwise only a log line
        // is written.
        if(isRealtimeScanningServiceRunning(context)){
            try {
                context.getApplicationContext().unbindService(serviceConnection);
                System.out.println(LOG_PREFIX + "[stopRealtimeScanningService] : Stopping to VG3 RealtimeScanningService");
            } catch (IllegalArgumentException e) {
                System.err.println(LOG_PREFIX + "[stopRealtimeScanningService] : VG3 RealtimeScanningService is Not Bound by this process.");
            }
        } else {
            System.out.println(LOG_PREFIX + "[stopRealtimeScanningService] : VG3 RealtimeScanningService is Not RunningState.");
        }
    }
    
    /*****************************************************
     * 시스템 API 구현 부분 
     */
    /**
     * 라이센스 체크를 진행하는 함수로, synchronized 오브젝트 락을 통해 진행중인 라이센스 체크가 끝나야만 다른 라이센스 체크가 가능하도록 구현함.
     * 
     * @param context
     *            Activity Context
     * @throws LicenseErrorException
     */
    private synchronized void checkLicense(Context context) throws LicenseErrorException {

        // Synchronized on the instance, so one authorization finishes before the next starts. Any
        // positive result passes, and zero or below throws.
        int result = licenseManager.authorize(context);

        System.out.println(LOG_PREFIX + "License : " + result);

        if (result <= 0) {

            StringBuilder stringBuilder = new StringBuilder();

            // Example: -2 gives "Exceed usage detected". An unlisted code such as -7 gives
            // "Unknown Exception - -7".
            switch (result) {

                case -1:
                    stringBuilder.append("Expired license");
                    break;
                case -2:
                    stringBuilder.append("Exceed usage detected");
                    break;
                case -3:
                    stringBuilder.append("License key is not found");
                    break;
                case -4:
                    stringBuilder.append("License Key is Invalid");
                    break;
                case 0:
                    stringBuilder.append("AssetManger IOException Occured");
                    break;
                default:
                    stringBuilder.append("Unknown Exception - ").append(result);
            }

            throw new LicenseErrorException(stringBuilder.toString());
        }
    }
    /*****************************************************
     * 시스템 API 구현 부분
     */
}
