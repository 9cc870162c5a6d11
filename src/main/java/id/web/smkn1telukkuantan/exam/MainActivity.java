/*
 * Runs a locked-down exam screen. The student picks a class and subject loaded from a web
 * endpoint, then checks a token, which returns the exam link to open in the WebView. Starting the
 * exam sets the active flags, records a monotonic start time and posts two monitor runnables.
 * Leaving the screen, losing focus or a monitor report calls triggerViolation, which counts and
 * persists the violation and returns to the login screen after two seconds. Screen pinning is
 * retried on resume and when focus returns. Exit is allowed only through a confirm dialog once 30
 * minutes have passed since the start, or through the admin code dialog.
 */
package id.web.smkn1telukkuantan.exam;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExamBackPressedCallback;
import unnamed.ExamMonitorRunnable;
import unnamed.ExamWebViewClient;
import unnamed.ItemSelectedListener;

public class MainActivity extends AppCompatActivity {
    /**
     * Base endpoint. Each request adds an action query: getData for the exam list, checkToken for
     * the link.
     */
    private static final String API_URL = "https://script.google.com/macros/s/DEPLOYMENT_ID/exec";
    private static final String KODE_ADMIN = "00000";
    /**
     * Minimum gap in milliseconds between two startLockTask attempts in paksaSematkan.
     */
    private static final long PIN_COOLDOWN = 2000;
    /**
     * The 30-minute wait before exit is allowed. resetToHome uses it as its delay, measured from
     * startTime.
     */
    public static final long EXAM_LOCK_TIME_MS = 30 * 60 * 1000;
    /**
     * Measured on the wall clock against the persisted violation_start. An older violation count
     * is dropped after 80 minutes with no new violation.
     */
    private static final long VIOLATION_RESET_TIME = 80 * 60 * 1000;
    /**
     * API_URL unless the system property exam.api.url points this launch elsewhere.
     */
    private final String apiUrl = System.getProperty("exam.api.url", API_URL);

    /**
     * True from mulaiUjian until resetToHome. The monitors, the exit-button rules and the home
     * button all check it.
     */
    private boolean isUjianActive = false;
    /**
     * Violations fire only while this, isUjianActive and !sudahMelanggar all hold and no dialog is
     * showing.
     */
    private boolean isAntiCheatActive = false;
    private boolean isGoogleForm = false;
    /**
     * Set while an admin or exit dialog is open. It stops violations and re-pinning, so the dialog
     * itself never counts as leaving the app.
     */
    private boolean isDialogShowing = false;
    /**
     * Latch that allows at most one violation per run. mulaiUjian, resetTimer and resetToHome
     * clear it.
     */
    private boolean sudahMelanggar = false;
    /**
     * Cleared when startLockTask throws. After that paksaSematkan gives up on re-pinning.
     */
    private boolean isPinningSupported = true;
    /**
     * Read once in onCreate and exposed only through its accessor.
     */
    private boolean isDeveloperModeEnabled = false;
    
    /**
     * Read and written only through the static accessors.
     */
    private long lastPinPromptTime = 0;
    /**
     * SystemClock.elapsedRealtime() when the exam started. Elapsed time and the 30-minute exit
     * rule are measured from it.
     */
    private long startTime = 0;
    private long violationTime = 0;
    /**
     * Mirrors the "violation_count" preference. loadViolationData reloads it on create and on
     * every resume.
     */
    private int violationCount = 0;
    /**
     * Set only when startLockTask returns without throwing. Used for the PIN_COOLDOWN throttle.
     */
    private long lastPinAttemptTime = 0;
    
    /**
     * Exam entries, each a map with "kls" and "mpl". It is only changed on the UI thread after a
     * background load.
     */
    private List<Map<String, String>> ujianList = new ArrayList<>();
    /**
     * Holds "kelas" and "mapel" from the last successful token check. It fills the header and the
     * saved preferences.
     */
    private Map<String, String> selectedUjian = new HashMap<>();
    /**
     * Empty until a token check succeeds. mulaiUjian refuses to start while it is empty.
     */
    private String linkUjian = "";

    /**
     * All three handlers post to the main looper, so their callbacks run on the UI thread with no
     * locking.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Handler focusHandler = new Handler(Looper.getMainLooper());
    private final Handler securityHandler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable;
    private Runnable focusRunnable;
    private Runnable securityRunnable;

    private LinearLayout loginContainer, headerFrame, footerFrame, layoutLockTimer, layoutOffline;
    private FrameLayout ujianContentFrame;
    private WebView webView;
    private TextView splashText, txtTimer, txtStatus, txtJudulHeader, txtCountdownLock, txtViolationCounter;
    private Spinner spinnerKelas, spinnerUjian;
    private EditText edtToken;
    private Button btnCekToken, btnMulaiUjian;
    private ProgressBar progressBar;
    private LinearLayout btnKeluar, btnRefresh, btnDashboard;

    // Accessors used by the exam runnables, the web view client and the listeners.
    public static LinearLayout getFooterFrame(MainActivity activity) {
        return activity.footerFrame;
    }

    public static boolean isAntiCheatActive(MainActivity activity) {
        return activity.isAntiCheatActive;
    }

    public static boolean isDeveloperModeEnabled(MainActivity activity) {
        return activity.isDeveloperModeEnabled;
    }

    public static boolean isDialogShowing(MainActivity activity) {
        return activity.isDialogShowing;
    }

    public static boolean isGoogleForm(MainActivity activity) {
        return activity.isGoogleForm;
    }

    public static boolean isPinningSupported(MainActivity activity) {
        return activity.isPinningSupported;
    }

    public static boolean isUjianActive(MainActivity activity) {
        return activity.isUjianActive;
    }

    public static long getLastPinPromptTime(MainActivity activity) {
        return activity.lastPinPromptTime;
    }

    public static LinearLayout getLayoutLockTimer(MainActivity activity) {
        return activity.layoutLockTimer;
    }

    public static LinearLayout getLayoutOffline(MainActivity activity) {
        return activity.layoutOffline;
    }

    public static Handler getSecurityHandler(MainActivity activity) {
        return activity.securityHandler;
    }

    public static TextView getSplashText(MainActivity activity) {
        return activity.splashText;
    }

    public static long getStartTime(MainActivity activity) {
        return activity.startTime;
    }

    public static boolean isSudahMelanggar(MainActivity activity) {
        return activity.sudahMelanggar;
    }

    public static Handler getTimerHandler(MainActivity activity) {
        return activity.timerHandler;
    }

    public static TextView getTxtCountdownLock(MainActivity activity) {
        return activity.txtCountdownLock;
    }

    public static TextView getTxtTimer(MainActivity activity) {
        return activity.txtTimer;
    }

    public static WebView getWebView(MainActivity activity) {
        return activity.webView;
    }

    /**
     * Only resetToHome clears the flag again.
     */
    public static void activateAntiCheat(MainActivity activity) {
        activity.isAntiCheatActive = true;
    }

    public static void setGoogleForm(MainActivity activity, boolean isGoogleForm) {
        activity.isGoogleForm = isGoogleForm;
    }

    /**
     * Once pinning is disabled, paksaSematkan stops trying. Only tryPinningNow sets the flag back
     * to true.
     */
    public static void disablePinning(MainActivity activity) {
        activity.isPinningSupported = false;
    }

    public static void setLastPinPromptTime(MainActivity activity, long lastPinPromptTime) {
        activity.lastPinPromptTime = lastPinPromptTime;
    }

    public static void accessBlokTombolKirim(MainActivity activity, boolean blocked) {
        activity.blokTombolKirim(blocked);
    }

    public static boolean accessIsAccessibilitySuspicious(MainActivity activity) {
        return activity.isAccessibilitySuspicious();
    }

    public static boolean accessIsOverlayPermissionOn(MainActivity activity) {
        return activity.isOverlayPermissionOn();
    }

    public static boolean accessIsUsbDebuggingOn(MainActivity activity) {
        return activity.isUsbDebuggingOn();
    }

    /**
     * Subject to the sudahMelanggar latch, so a second call in the same run does nothing.
     */
    public static void accessTriggerViolation(MainActivity activity, String reason) {
        activity.triggerViolation(reason);
    }

    public static void accessUpdateBtnKeluarState(MainActivity activity, int timeSpent) {
        activity.updateBtnKeluarState(timeSpent);
    }

    public static void accessUpdateSpinnerUjian(MainActivity activity) {
        activity.updateSpinnerUjian();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays. It is set
        // before the content view is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        // Views must exist before loadViolationData, which writes to txtViolationCounter. The
        // setup calls must also create timerRunnable and securityRunnable before any lifecycle
        // callback posts them.
        checkDeveloperMode();
        setupScreenPinning();
        initializeViews();
        loadViolationData();  
        updateViolationCounter();
        disableBtnReset();
        setupLoginScreen();
        setupUjianScreen();
        setupBackButton();
        // Starts the background fetch of the exam list. The spinners show only the placeholder
        // until it arrives.
        loadDataUjian();
        setupFullscreen();
        headerFrame.setVisibility(View.VISIBLE);
        footerFrame.setVisibility(View.VISIBLE);
    }

    private void setupFullscreen() {
        // With immersive-sticky, a swipe shows the system bars only briefly before they hide
        // again. This is applied once, at creation.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    private void initializeViews() {
        loginContainer = findViewById(R.id.loginContainer);
        spinnerKelas = findViewById(R.id.spinnerKelas);
        spinnerUjian = findViewById(R.id.spinnerUjian);
        edtToken = findViewById(R.id.edtToken);
        btnCekToken = findViewById(R.id.btnCekToken);
        btnMulaiUjian = findViewById(R.id.btnMulaiUjian);
        progressBar = findViewById(R.id.progressBar);
        txtStatus = findViewById(R.id.txtStatus);
        headerFrame = findViewById(R.id.headerFrame);
        footerFrame = findViewById(R.id.footerFrame);
        ujianContentFrame = findViewById(R.id.ujianContentFrame);
        webView = findViewById(R.id.webView);
        splashText = findViewById(R.id.splashText);
        txtTimer = findViewById(R.id.txtTimer);
        txtJudulHeader = findViewById(R.id.txtJudulHeader);
        txtCountdownLock = findViewById(R.id.txtCountdownLock);
        layoutLockTimer = findViewById(R.id.layoutLockTimer);
        layoutOffline = findViewById(R.id.layoutOffline);
        btnKeluar = findViewById(R.id.btnKeluar);
        btnRefresh = findViewById(R.id.btnRefresh);
        btnDashboard = findViewById(R.id.btnDashboard);
        txtViolationCounter = findViewById(R.id.txtViolationCounter);
    }

    /**
     * Reads the persisted count. It keeps the count within 80 minutes of the last violation and
     * otherwise deletes both keys. Example: violation at time T, relaunch at T+79 min keeps the
     * count, relaunch at T+80 min resets it to 0.
     */
    private void loadViolationData() {
        SharedPreferences prefs = getSharedPreferences("exam", MODE_PRIVATE);
        int savedCount = prefs.getInt("violation_count", 0);
        long violationStart = prefs.getLong("violation_start", 0);
        
        if (violationStart != 0) {
            long elapsed = System.currentTimeMillis() - violationStart;
            if (elapsed >= VIOLATION_RESET_TIME) {
                prefs.edit().remove("violation_count").remove("violation_start").apply();
                violationCount = 0;
            } else {
                violationCount = savedCount;
            }
        } else {
            violationCount = savedCount;
        }
        updateViolationCounter();
    }

    /**
     * Outside an exam the button is always enabled. During an exam it stays disabled while
     * timeSpent is below 30, in whatever unit the caller passes. resetToHome passes minutes.
     */
    private void updateBtnKeluarState(int timeSpent) {
        if (!isUjianActive) {
            enableBtnKeluar();
            return;
        }
        if (timeSpent < 30) {
            disableBtnKeluar();
        } else {
            enableBtnKeluar();
        }
    }

    /**
     * The alpha value only dims the button. setEnabled and setClickable are what block the clicks.
     */
    private void disableBtnKeluar() {
        btnKeluar.setEnabled(false);
        btnKeluar.setAlpha(0.5f);
        btnKeluar.setClickable(false);
    }

    private void enableBtnKeluar() {
        btnKeluar.setEnabled(true);
        btnKeluar.setAlpha(1.0f);
        btnKeluar.setClickable(true);
    }

    /**
     * btnDashboard returns to the login screen. It is usable only between mulaiUjian and
     * resetToHome.
     */
    private void disableBtnReset() {
        btnDashboard.setEnabled(false);
        btnDashboard.setClickable(false);
        btnDashboard.setAlpha(0.3f);
    }

    private void enableBtnReset() {
        btnDashboard.setEnabled(true);
        btnDashboard.setClickable(true);
        btnDashboard.setAlpha(1.0f);
    }

    /**
     * The spinner text has the form "kls - mpl", as built by updateSpinnerUjian. Splitting on " -
     * " recovers both parts. Example: "XI A - Biologi" gives kelas "XI A" and mapel "Biologi". The
     * token is trimmed and upper-cased first.
     */
    private void cekToken() {
        String selected = spinnerUjian.getSelectedItem().toString();
        String token = edtToken.getText().toString().trim().toUpperCase();
        if (selected.equals("-- Pilih Ujian --") || token.isEmpty()) {
            Toast.makeText(this, "Pilih Ujian dan isi Token!", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The button stays disabled until a result or error handler re-enables it, so only one
        // check runs at a time.
        btnCekToken.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        txtStatus.setText("🔍 Memeriksa...");
        
        String[] parts = selected.split(" - ");
        final String kelas = parts[0].trim();
        final String mapel = parts.length > 1 ? parts[1].trim() : "";
        
        // Android forbids network calls on the main thread, so the request runs on a new thread
        // and results come back through runOnUiThread.
        new Thread(() -> runTokenCheckInBackground(kelas, mapel, token)).start();
    }

    /**
     * Any failure ends in the generic error status: a connection error, an HTTP error status
     * (getInputStream throws on these) or a body that is not JSON.
     */
    private void runTokenCheckInBackground(String kelas, String mapel, String token) {
        try {
            String query = "?action=checkToken&kelas=" + encodeUrlParam(kelas) + 
                    "&mapel=" + encodeUrlParam(mapel) + "&token=" + encodeUrlParam(token);
            JSONObject json = new JSONObject(makeApiRequest(apiUrl + query));
            runOnUiThread(() -> handleTokenResult(json, kelas, mapel));
        } catch (Exception e) {
            runOnUiThread(this::showTokenErrorStatus);
        }
    }

    /**
     * Runs on the UI thread. Success needs both "status" equal to "success" and a "link" field. If
     * either field is missing, parsing fails and the start button stays hidden.
     */
    private void handleTokenResult(JSONObject json, String kelas, String mapel) {
        progressBar.setVisibility(View.GONE);
        btnCekToken.setEnabled(true);
        try {
            if (json.getString("status").equals("success")) {
                // Kept until resetToHome. A later failed check hides the start button but does not
                // clear this value.
                linkUjian = json.getString("link");
                selectedUjian.put("kelas", kelas);
                selectedUjian.put("mapel", mapel);
                txtStatus.setText("✅ TOKEN BENAR!");
                btnMulaiUjian.setVisibility(View.VISIBLE);
                new Handler(Looper.getMainLooper()).postDelayed(this::clearTokenStatusText, 2000);
            } else {
                txtStatus.setText("❌ " + json.getString("message"));
                btnMulaiUjian.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            txtStatus.setText("❌ Error parsing");
            btnMulaiUjian.setVisibility(View.GONE);
        }
    }

    private void loadDataUjian() {
        progressBar.setVisibility(View.VISIBLE);
        txtStatus.setText("⏳ Memuat Data...");
        new Thread(this::loadDataInBackground).start();
    }

    /**
     * Expects a JSON array of objects with "kls" and "mpl". Both values are trimmed, and
     * updateSpinnerUjian relies on that.
     */
    private void loadDataInBackground() {
        try {
            String response = makeApiRequest(apiUrl + "?action=getData");
            JSONArray array = new JSONArray(response);
            // The entries are parsed into a new list, which replaces ujianList on the UI thread,
            // where the spinner reads it. Any entry lacking "kls" or "mpl" throws, and the whole
            // load reports an error.
            List<Map<String, String>> loaded = new ArrayList<>();
            
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Map<String, String> item = new HashMap<>();
                item.put("kls", obj.getString("kls").trim());
                item.put("mpl", obj.getString("mpl").trim());
                loaded.add(item);
            }
            runOnUiThread(() -> {
                ujianList.clear();
                ujianList.addAll(loaded);
                handleDataLoaded();
            });
        } catch (Exception e) {
            runOnUiThread(this::handleDataLoadFailed);
        }
    }

    /**
     * Rebuilds the subject list from ujianList for the selected class. It adds every entry whose
     * upper-cased "kls" starts with the class prefix followed by a space.
     */
    private void updateSpinnerUjian() {
        String kelasItem = spinnerKelas.getSelectedItem().toString();
        if (kelasItem.equals("-- Pilih Kelas --")) {
            spinnerUjian.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{"-- Pilih Ujian --"}));
            return;
        }
        
        List<String> filtered = new ArrayList<>();
        filtered.add("-- Pilih Ujian --");
        
        // The labels must match the strings added in setupLoginScreen exactly. Any other label
        // gives an empty prefix, and trimmed entries never start with a space, so only the
        // placeholder shows.
        String prefix = kelasItem.equals("KELAS X") ? "X" : kelasItem.equals("KELAS XI") ? "XI" : kelasItem.equals("KELAS XII") ? "XII" : "";
        
        for (Map<String, String> item : ujianList) {
            String kls = item.get("kls");
            // The trailing space keeps the prefixes apart. For "XI A", prefix "X" tests
            // startsWith("X ") and fails, while "XI" tests startsWith("XI ") and matches.
            if (kls != null && kls.trim().toUpperCase().startsWith(prefix + " ")) {
                filtered.add(kls + " - " + item.get("mpl"));
            }
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, filtered);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUjian.setAdapter(adapter);
    }

    private void setupLoginScreen() {
        List<String> kelasList = new ArrayList<>();
        // The placeholder strings are compared literally in updateSpinnerUjian and cekToken.
        kelasList.add("-- Pilih Kelas --");
        kelasList.add("KELAS X");
        kelasList.add("KELAS XI");
        kelasList.add("KELAS XII");
        
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, kelasList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerKelas.setAdapter(adapter);
        spinnerKelas.setOnItemSelectedListener(new ItemSelectedListener(1, this));
        btnCekToken.setOnClickListener(this::handleCekTokenClick);
        btnMulaiUjian.setOnClickListener(this::handleMulaiClick);
    }

    /**
     * Needs a link from a successful token check. It resets the run state, persists the session
     * keys, shows the exam frame and posts each monitor runnable once. Any repeating is up to the
     * runnables.
     */
    private void mulaiUjian() {
        if (linkUjian.isEmpty()) {
            Toast.makeText(this, "Cek Token dulu!", Toast.LENGTH_SHORT).show();
            return;
        }
        
        isUjianActive = true;
        isAntiCheatActive = true;
        enableBtnReset();  
        sudahMelanggar = false;
        violationTime = 0;
        updateViolationCounter();
        // resetTimer sets startTime, which the second preference write below then stores again.
        resetTimer();
        
        getSharedPreferences("exam", MODE_PRIVATE).edit()
                .putLong("start_time", SystemClock.elapsedRealtime())
                .apply();
        
        getSharedPreferences("exam", MODE_PRIVATE).edit()
                .putString("link_ujian", linkUjian)
                .putString("kelas", selectedUjian.get("kelas"))
                .putString("mapel", selectedUjian.get("mapel"))
                .putLong("start_time", startTime)
                .apply();
        
        loginContainer.setVisibility(View.GONE);
        ujianContentFrame.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        splashText.setVisibility(View.VISIBLE);
        txtJudulHeader.setText("ASESMEN - " + selectedUjian.get("kelas") + " (" + selectedUjian.get("mapel") + ")");
        txtTimer.setText("00:00");
        
        String urlToLoad = linkUjian;
        // Adds embedded=true to links containing "viewform". Example: ".../viewform" becomes
        // ".../viewform?embedded=true", and ".../viewform?usp=x" becomes
        // ".../viewform?usp=x&embedded=true".
        if (urlToLoad.contains("viewform") && !urlToLoad.contains("embedded=true")) {
            urlToLoad += (urlToLoad.contains("?") ? "&" : "?") + "embedded=true";
        }
        
        webView.loadUrl(urlToLoad);
        timerHandler.post(timerRunnable);
        securityHandler.post(securityRunnable);
    }

    /**
     * Stops all three monitors first, so a pending focus check cannot fire a violation after the
     * exam is gone. Then it clears the exam state.
     */
    private void resetToHome() {
        timerHandler.removeCallbacks(timerRunnable);
        securityHandler.removeCallbacks(securityRunnable);
        focusHandler.removeCallbacks(focusRunnable);
        
        isUjianActive = false;
        isAntiCheatActive = false;
        sudahMelanggar = false;
        violationTime = 0;
        linkUjian = "";
        selectedUjian.clear();
        
        // commit writes synchronously. "start_time" and the violation keys are kept, so the exit
        // wait still counts from the original start.
        getSharedPreferences("exam", MODE_PRIVATE).edit()
                .remove("link_ujian")
                .remove("kelas")
                .remove("mapel")
                .commit();
        
        loginContainer.setVisibility(View.VISIBLE);
        ujianContentFrame.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        // Loading a blank page unloads the exam form, so no old content remains in the hidden
        // WebView.
        webView.loadUrl("about:blank");
        
        txtJudulHeader.setText("ASESMEN SEKOLAH CONTOH");
        txtTimer.setText("00:00");
        spinnerKelas.setSelection(0);
        spinnerUjian.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{"-- Pilih Ujian --"}));
        edtToken.setText("");
        txtStatus.setText("");
        btnMulaiUjian.setVisibility(View.GONE);
        layoutLockTimer.setVisibility(View.GONE);
        
        disableBtnKeluar();
        disableBtnReset();
        // With the monitors stopped, this reopens the exit button once 30 minutes since the start
        // have passed.
        timerHandler.postDelayed(() -> updateBtnKeluarState((int) ((SystemClock.elapsedRealtime() - startTime) / 60000)),
                startTime + EXAM_LOCK_TIME_MS - SystemClock.elapsedRealtime());
        
        Toast.makeText(this, "Kembali ke Home - Tunggu 30 menit untuk keluar", Toast.LENGTH_SHORT).show();
    }

    /**
     * The suffix on the user agent lets the exam pages recognise this app. File and content URLs
     * are blocked, and an HTTPS page may not load HTTP resources.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setUserAgentString(settings.getUserAgentString() + " CONTOH-EXAM-APP");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setWebViewClient(new ExamWebViewClient(this));
    }

    private void setupScreenPinning() {
        // Tries pinning once, 500 ms after creation. Later attempts come from onResume and focus
        // changes through paksaSematkan.
        new Handler(Looper.getMainLooper()).postDelayed(this::tryPinningNow, 500);
    }

    /**
     * Pinning counts as supported when the app is already pinned or when startLockTask returns.
     * Only a thrown exception marks it unsupported.
     */
    private void tryPinningNow() {
        try {
            if (!isAppPinned()) {
                startLockTask();
            }
            isPinningSupported = true;
        } catch (Exception e) {
            isPinningSupported = false;
        }
    }

    private boolean isAppPinned() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null) return false;
        // Below API 23 only the older boolean check exists. From 23 on, both pinned and locked
        // states count as pinned.
        return Build.VERSION.SDK_INT < 23 ? am.isInLockTaskMode() : am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    private void setupBackButton() {
        getOnBackPressedDispatcher().addCallback(this, new ExamBackPressedCallback(this));
    }

    private void setupKeyboardDetection() {}

    /**
     * Wires the exam-screen controls and creates the runnables. securityRunnable uses mode 0 and
     * timerRunnable mode 1, both on this activity. A long press on the header title is the only
     * way into the admin dialog.
     */
    private void setupUjianScreen() {
        setupWebView();
        setupKeyboardDetection();
        initTimer();
        webView.setFilterTouchesWhenObscured(true);
        btnKeluar.setOnClickListener(this::handleKeluarClick);
        txtJudulHeader.setOnLongClickListener(v -> {
            showAdminLogin();
            return true;
        });
        btnRefresh.setOnClickListener(this::onReloadClick);
        btnDashboard.setOnClickListener(this::handleHomeClick);
        // Runs 500 ms after focus is lost, unless focus comes back first.
        focusRunnable = this::handleAppLeft;
        securityRunnable = new ExamMonitorRunnable(this, 0);
    }

    private void initTimer() {
        timerRunnable = new ExamMonitorRunnable(this, 1);
    }

    private boolean isAccessibilitySuspicious() {
        AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        // Counts enabled services of every feedback type. More than three is treated as
        // suspicious: for example 4 gives true and 3 gives false.
        return am != null && am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).size() > 3;
    }

    private boolean isOverlayPermissionOn() {
        // Below API 23 this always returns false, because canDrawOverlays does not exist there.
        return Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this);
    }

    private boolean isUsbDebuggingOn() {
        // Reads the ADB setting with 0 as the default, so a missing setting counts as off.
        return Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    private void checkDeveloperMode() {
        isDeveloperModeEnabled = Settings.Secure.getInt(getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
    }

    /**
     * Sets isDialogShowing before the dialog opens, which stops violations and re-pinning while
     * the admin types. The input must equal KODE_ADMIN exactly to leave.
     */
    private void showAdminLogin() {
        isDialogShowing = true;
        final EditText input = new EditText(this);
        input.setHint("Masukkan Kode Admin");
        input.setPadding(50, 20, 50, 20);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        new AlertDialog.Builder(this)
                .setTitle("Akses Admin")
                .setMessage("Masukkan kode untuk keluar paksa:")
                .setView(input)
                .setPositiveButton("KELUAR", (d, w) -> {
                    isDialogShowing = false;
                    if (input.getText().toString().equals(KODE_ADMIN)) {
                        // stopLockTask can throw when the task is not locked. That is ignored so
                        // the exit still goes ahead.
                        try { stopLockTask(); } catch (Exception e) {}
                        // commit finishes the write before finishAffinity closes every activity in
                        // the task.
                        getSharedPreferences("exam", MODE_PRIVATE).edit().remove("start_time").commit();
                        finishAffinity();
                    } else {
                        Toast.makeText(this, "❌ Kode Salah!", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("BATAL", this::onAdminDialogCancelAction)
                .setOnDismissListener(this::handleAdminDialogDismiss)
                .setCancelable(true)
                .show();
    }

    /**
     * The dialog cannot be cancelled, so only its two buttons close it, and each clears
     * isDialogShowing.
     */
    private void showExitDialog() {
        isDialogShowing = true;
        new AlertDialog.Builder(this)
                .setTitle("Keluar dari Ujian")
                .setMessage("Anda yakin ingin keluar?")
                .setPositiveButton("YA, KELUAR", this::onExitDialogConfirm)
                .setNegativeButton("BATAL", this::onExitDialogCancel)
                .setCancelable(false)
                .show();
    }

    /**
     * Counts the violation and persists it. It restarts the 80-minute retention window from the
     * current wall-clock time, then returns to the login screen two seconds later. Example: a
     * third violation shows "Kemungkinan Pelanggaran : 3".
     */
    private void triggerViolation(String reason) {
        if (sudahMelanggar) return;
        sudahMelanggar = true;
        violationTime = SystemClock.elapsedRealtime();
        violationCount++;
        updateViolationCounter();
        txtTimer.setText("00:00");
        Toast.makeText(this, "🚫 PELANGGARAN: " + reason, Toast.LENGTH_LONG).show();
        disableBtnKeluar();
        getSharedPreferences("exam", MODE_PRIVATE).edit()
                .putInt("violation_count", violationCount)
                .putLong("violation_start", System.currentTimeMillis())
                .apply();
        // This delayed post is not tied to any of the three handlers, so onPause and onDestroy do
        // not cancel it.
        new Handler(Looper.getMainLooper()).postDelayed(this::handleViolationReset, 2000);
    }

    private void handleViolationReset() {
        resetToHome();
    }

    /**
     * A count of 0 hides the label.
     */
    private void updateViolationCounter() {
        if (violationCount > 0) {
            txtViolationCounter.setVisibility(View.VISIBLE);
            txtViolationCounter.setText("Kemungkinan Pelanggaran : " + violationCount);
        } else {
            txtViolationCounter.setVisibility(View.GONE);
        }
    }

    /**
     * Re-pins only when all of these hold: pinning is supported, 2000 ms have passed since the
     * last successful attempt, the app is not pinned and no dialog is open. Any exception from
     * startLockTask is ignored.
     */
    private void paksaSematkan() {
        if (!isPinningSupported) return;
        long now = SystemClock.elapsedRealtime();
        if (now - lastPinAttemptTime < PIN_COOLDOWN || isAppPinned() || isDialogShowing) return;
        
        try {
            startLockTask();
            lastPinAttemptTime = now;
        } catch (Exception e) {}
    }

    // Disables the form's submit buttons (leaving "next" buttons usable), or restores them.
    private void blokTombolKirim(boolean blocked) {
        if (webView == null) return;
        if (blocked) {
            // A javascript: URL runs the script in the loaded page. Buttons whose text or
            // aria-label mentions submit/kirim are disabled unless they also mention next/berikut.
            // The observer is created once per page, in window._observerKirim, and reapplies the
            // rule whenever the DOM changes.
            webView.loadUrl("javascript:(function(){" +
                "function processButtons() {" +
                "document.querySelectorAll('button, div[role=\"button\"], input[type=\"submit\"]').forEach(function(btn) {" +
                "var text = (btn.textContent || btn.innerText || '').toLowerCase().trim();" +
                "var label = (btn.getAttribute('aria-label') || '').toLowerCase();" +
                "var isKirim = text.includes('kirim') || text.includes('submit') || label.includes('kirim') || label.includes('submit');" +
                "var isBerikutnya = text.includes('berikut') || text.includes('next') || label.includes('berikut') || label.includes('next');" +
                "if (isKirim && !isBerikutnya) {btn.disabled = true;btn.style.pointerEvents = 'none';btn.style.opacity = '0.5';btn.setAttribute('data-blocked', 'true');}" +
                "if (isBerikutnya) {btn.disabled = false;btn.style.pointerEvents = 'auto';btn.style.opacity = '1';}" +
                "});" +
                "}" +
                "processButtons();" +
                "if (!window._observerKirim) {" +
                "window._observerKirim = new MutationObserver(function() { processButtons(); });" +
                "window._observerKirim.observe(document.body, { childList: true, subtree: true });" +
                "}" +
                "})()");
            return;
        }
        // Unblocking disconnects the observer, re-enables every button and clears form onsubmit
        // handlers. It then swaps each button for a clone, and cloneNode does not copy listeners
        // added with addEventListener, so those listeners are dropped.
        webView.loadUrl("javascript:(function(){" +
            "if (window._observerKirim) {window._observerKirim.disconnect();window._observerKirim = null;}" +
            "document.querySelectorAll('button, div[role=\"button\"], input[type=\"submit\"]').forEach(function(btn) {" +
            "btn.disabled = false;btn.style.pointerEvents = 'auto';btn.style.opacity = '1';" +
            "});" +
            "document.querySelectorAll('form').forEach(function(form) {form.onsubmit = null;});" +
            "document.querySelectorAll('button, input[type=\"submit\"]').forEach(function(btn) {" +
            "var newBtn = btn.cloneNode(true);btn.parentNode.replaceChild(newBtn, btn);" +
            "});" +
            "})()");
    }

    private void resetTimer() {
        // elapsedRealtime keeps counting during sleep and ignores wall-clock changes, so the exam
        // timer cannot be shifted by changing the system time.
        startTime = SystemClock.elapsedRealtime();
        getSharedPreferences("exam", MODE_PRIVATE).edit().putLong("start_time", startTime).apply();
        sudahMelanggar = false;
        violationTime = 0;
        txtTimer.setText("00:00");
    }

    private void clearTokenStatusText() {
        txtStatus.setText("");
    }

    private void clearLoadStatusText() {
        txtStatus.setText("");
    }

    /**
     * Re-enables the check button so the student can retry after a network or parse failure.
     */
    private void showTokenErrorStatus() {
        progressBar.setVisibility(View.GONE);
        btnCekToken.setEnabled(true);
        txtStatus.setText("❌ Error");
    }

    /**
     * An empty but valid list is reported separately from a failed load. The success message
     * clears itself after two seconds.
     */
    private void handleDataLoaded() {
        progressBar.setVisibility(View.GONE);
        if (!ujianList.isEmpty()) {
            txtStatus.setText("✅ Data dimuat");
            new Handler(Looper.getMainLooper()).postDelayed(this::clearLoadStatusText, 2000);
        } else {
            txtStatus.setText("❌ Data ujian kosong");
        }
    }

    private void handleDataLoadFailed() {
        progressBar.setVisibility(View.GONE);
        txtStatus.setText("❌ Error");
    }

    /**
     * Rechecks every condition when it fires, because a dialog may have opened or the exam may
     * have ended during the 500 ms delay.
     */
    private void handleAppLeft() {
        if (isAntiCheatActive && !isDialogShowing && !sudahMelanggar && isUjianActive) {
            triggerViolation("Keluar aplikasi!");
        }
    }

    /**
     * Runs 800 ms after focus returns, or after a loss that does not qualify as a violation, and
     * re-pins if the app is no longer pinned.
     */
    private void handleFocusChanged() {
        if (!isAppPinned()) {
            paksaSematkan();
        }
    }

    private void resumePinningAction() {
        paksaSematkan();
    }

    private void handleAdminDialogDismiss(DialogInterface dialog) {
        isDialogShowing = false;
    }

    /**
     * Stops pinning and removes all session keys, with commit writing synchronously, before
     * closing the task. The violation keys are kept.
     */
    private void onExitDialogConfirm(DialogInterface dialog, int which) {
        try { stopLockTask(); } catch (Exception e) {}
        getSharedPreferences("exam", MODE_PRIVATE).edit()
                .remove("start_time")
                .remove("link_ujian")
                .remove("kelas")
                .remove("mapel")
                .commit();
        isDialogShowing = false;
        finishAffinity();
    }

    private void onExitDialogCancel(DialogInterface dialog, int which) {
        isDialogShowing = false;
    }

    private void onAdminDialogCancelAction(DialogInterface dialog, int which) {
        isDialogShowing = false;
    }

    private void handleCekTokenClick(View view) {
        cekToken();
    }

    private void handleMulaiClick(View view) {
        mulaiUjian();
    }

    private void handleKeluarClick(View view) {
        handleBtnKeluarClick();
    }

    private void onReloadClick(View view) {
        webView.reload();
    }

    /**
     * Ignored outside an exam, even though the button is also disabled then.
     */
    private void handleHomeClick(View view) {
        if (!isUjianActive) return;
        resetToHome();
    }

    /**
     * Outside an exam, exit needs only the confirm dialog. During an exam, the elapsed time since
     * startTime must reach 30 whole minutes first.
     */
    private void handleBtnKeluarClick() {
        if (!isUjianActive) {
            showExitDialog();
            return;
        }
        
        int secondsElapsed = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        int minutesElapsed = secondsElapsed / 60;
        
        // Example: 125 s elapsed gives 2, so exit is refused with (1800 - 125) / 60 = 27 minutes
        // and (60 - 5) % 60 = 55 seconds. At exactly 120 s the seconds part is 0 and the minutes
        // part is 28.
        if (minutesElapsed < 30) {
            int sisaDetik = (60 - (secondsElapsed % 60)) % 60;
            Toast.makeText(this, String.format("⏳ Tunggu %d menit %d detik lagi untuk keluar!", 
                    (30 * 60 - secondsElapsed) / 60, sisaDetik), Toast.LENGTH_SHORT).show();
            return;
        }
        showExitDialog();
    }

    /**
     * UTF-8 is always supported, so the fallback is not expected to run. Spaces become "+", for
     * example "XI A" becomes "XI+A".
     */
    private String encodeUrlParam(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (Exception e) {
            return param;
        }
    }

    /**
     * Plain GET with 10-second connect and read timeouts. Lines are joined without separators,
     * which is fine for a JSON body. The connection is closed in every case.
     */
    private String makeApiRequest(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The monitors stop while paused and onResume posts them again. Leaving the screen during
        // an active exam counts as a violation unless a dialog is open.
        timerHandler.removeCallbacks(timerRunnable);
        securityHandler.removeCallbacks(securityRunnable);
        if (isAntiCheatActive && isUjianActive && !isDialogShowing && !sudahMelanggar) {
            triggerViolation("Anda meninggalkan layar ujian!");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume lets the 80-minute expiry clear the count. Pinning is retried
        // 500 ms later.
        loadViolationData();
        new Handler(Looper.getMainLooper()).postDelayed(this::resumePinningAction, 500);
        
        if (isUjianActive) {
            // The null checks cover a resume before setupUjianScreen has created the runnables.
            if (timerRunnable != null) timerHandler.post(timerRunnable);
            if (securityRunnable != null) securityHandler.post(securityRunnable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending monitor callbacks so none run against the destroyed activity.
        timerHandler.removeCallbacks(timerRunnable);
        securityHandler.removeCallbacks(securityRunnable);
        focusHandler.removeCallbacks(focusRunnable);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A qualifying focus loss schedules the violation check 500 ms later. Any other call
        // cancels it, so a loss shorter than 500 ms is not counted.
        if (!hasFocus && isAntiCheatActive && isUjianActive && !isDialogShowing && !sudahMelanggar) {
            focusHandler.postDelayed(focusRunnable, 500);
        } else {
            // This branch also runs on a focus loss that does not qualify, for example with a
            // dialog open. The re-pin check then returns early in paksaSematkan.
            focusHandler.removeCallbacks(focusRunnable);
            focusHandler.postDelayed(this::handleFocusChanged, 800);
        }
    }
}
