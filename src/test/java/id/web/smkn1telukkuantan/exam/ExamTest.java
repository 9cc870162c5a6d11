package id.web.smkn1telukkuantan.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Starting, the timer and lock, the security monitor, the exam page, violations, reload and home, back. */
public class ExamTest extends ExamAppTest {
    private static final String FORM = "https://docs.google.com/forms/d/e/ujian-xi-tkj-1-mtk/viewform";

    private WebView webView() {
        return activity.findViewById(R.id.webView);
    }

    private String lastUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    @Test
    public void startingNeedsACheckedToken() {
        launch(server.url());
        click(R.id.btnMulaiUjian);
        assertEquals("Cek Token dulu!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(R.id.ujianContentFrame));
    }

    @Test
    public void startingShowsTheExamAndEmbedsAGoogleForm() {
        startExam();
        assertEquals("ASESMEN - XI TKJ 1 (Matematika)", text(R.id.txtJudulHeader));
        assertEquals(View.GONE, visibility(R.id.loginContainer));
        assertEquals(FORM + "?embedded=true", lastUrl());
    }

    @Test
    public void theTimerLocksExitAndSubmitForThirtyMinutes() {
        startExam();
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), FORM);
        assertTrue(lastUrl().contains("new MutationObserver"));
        idleFor(Duration.ofSeconds(65));
        assertEquals("01:05", text(R.id.txtTimer));
        assertEquals("28:55", text(R.id.txtCountdownLock));
        assertEquals(View.VISIBLE, visibility(R.id.layoutLockTimer));
        assertFalse(activity.findViewById(R.id.btnKeluar).isEnabled());
        idleFor(Duration.ofMinutes(29));
        assertEquals("30:05", text(R.id.txtTimer));
        assertEquals(View.GONE, visibility(R.id.layoutLockTimer));
        assertTrue(activity.findViewById(R.id.btnKeluar).isEnabled());
        assertTrue(lastUrl().contains("_observerKirim.disconnect()"));
    }

    @Test
    public void theSecurityMonitorKeepsThePinAndCatchesUsbDebugging() {
        startExam();
        idleFor(Duration.ofSeconds(1));
        activity.stopLockTask();
        idleFor(Duration.ofSeconds(10));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(R.id.txtViolationCounter));
        assertTrue("the monitor pins the screen again", shadowOf(activity).isLockTask());
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        idleFor(Duration.ofSeconds(1));
        assertEquals("🚫 PELANGGARAN: USB Debugging aktif!", ShadowToast.getTextOfLatestToast());
        assertEquals("Kemungkinan Pelanggaran : 1", text(R.id.txtViolationCounter));
    }

    @Test
    public void theExamPageIsWatched() {
        startExam();
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        client.onPageStarted(webView(), FORM, null);
        assertEquals(View.VISIBLE, visibility(R.id.splashText));
        client.onPageFinished(webView(), FORM);
        assertEquals(View.GONE, visibility(R.id.splashText));
        assertTrue(MainActivity.isGoogleForm(activity));
        assertTrue(lastUrl().startsWith("javascript:") && lastUrl().contains("btn.disabled = true"));

        String page = "https://ujian.example.org/xi-akl-2/bahasa-inggris";
        webView().loadUrl(page);
        client.onPageFinished(webView(), page);
        assertFalse(MainActivity.isGoogleForm(activity));
        assertEquals(page, lastUrl());

        client.onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals(View.VISIBLE, visibility(R.id.layoutOffline));
        client.onPageStarted(webView(), page, null);
        client.onPageFinished(webView(), page);
        assertEquals(View.GONE, visibility(R.id.layoutOffline));
    }

    @Test
    public void leavingTheAppIsAViolationKeptForEightyMinutes() {
        startExam();
        controller.pause();
        assertEquals("🚫 PELANGGARAN: Anda meninggalkan layar ujian!", ShadowToast.getTextOfLatestToast());
        assertEquals("Kemungkinan Pelanggaran : 1", text(R.id.txtViolationCounter));
        controller.resume();
        idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, visibility(R.id.loginContainer));
        assertEquals(View.GONE, visibility(R.id.ujianContentFrame));

        launch(server.url());
        assertEquals("Kemungkinan Pelanggaran : 1", text(R.id.txtViolationCounter));
        activity.getSharedPreferences("exam", Context.MODE_PRIVATE).edit()
                .putLong("violation_start", System.currentTimeMillis() - 80 * 60 * 1000).commit();
        controller.pause().resume();
        assertEquals(View.GONE, visibility(R.id.txtViolationCounter));
    }

    @Test
    public void losingFocusDuringTheExamIsAViolation() {
        startExam();
        activity.onWindowFocusChanged(false);
        idleFor(Duration.ofMillis(500));
        assertEquals("🚫 PELANGGARAN: Keluar aplikasi!", ShadowToast.getTextOfLatestToast());
        assertEquals("Kemungkinan Pelanggaran : 1", text(R.id.txtViolationCounter));
        idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, visibility(R.id.loginContainer));
    }

    @Test
    public void reloadAndHomeWorkDuringTheExam() {
        startExam();
        click(R.id.btnRefresh);
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
        click(R.id.btnDashboard);
        assertEquals("Kembali ke Home - Tunggu 30 menit untuk keluar", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.loginContainer));
        assertEquals("about:blank", lastUrl());
        assertEquals("ASESMEN SEKOLAH CONTOH", text(R.id.txtJudulHeader));
        assertFalse(activity.findViewById(R.id.btnKeluar).isEnabled());
        idleFor(Duration.ofMinutes(30));
        assertTrue("exit opens 30 minutes after the exam's start", activity.findViewById(R.id.btnKeluar).isEnabled());
    }

    @Test
    public void backNeverLeavesTheApp() {
        startExam();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, visibility(R.id.ujianContentFrame));
        click(R.id.btnDashboard);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, visibility(R.id.loginContainer));
    }
}
