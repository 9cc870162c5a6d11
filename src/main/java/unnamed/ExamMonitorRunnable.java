package unnamed;

import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import id.web.smkn1telukkuantan.exam.MainActivity;

/**
 * The exam's monitors, reposting themselves every second while the exam runs. Mode 1 is the timer
 * (elapsed time, exit button state, 30-minute lock countdown); mode 0 is the security monitor
 * (USB debugging, developer mode, overlay and accessibility checks, and the screen pin).
 */
public class ExamMonitorRunnable implements Runnable {
    private static final long INTERVAL = 1000;
    /** In milliseconds of elapsedRealtime, the minimum spacing between pin prompts. */
    private static final long PIN_PROMPT_INTERVAL = 5000;

    private final MainActivity activity;
    private final int mode;

    public ExamMonitorRunnable(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (!MainActivity.isUjianActive(activity)) return;
        if (mode == 1) {
            tick();
        } else {
            checkSecurity();
        }
    }

    private void tick() {
        if (MainActivity.isSudahMelanggar(activity)) return;
        long elapsed = SystemClock.elapsedRealtime() - MainActivity.getStartTime(activity);
        int seconds = (int) (elapsed / 1000);
        MainActivity.getTxtTimer(activity).setText(formatMinutes(seconds));
        MainActivity.accessUpdateBtnKeluarState(activity, seconds / 60);

        LinearLayout lock = MainActivity.getLayoutLockTimer(activity);
        int lockSeconds = (int) (MainActivity.EXAM_LOCK_TIME_MS / 1000) - seconds;
        if (lockSeconds > 0) {
            lock.setVisibility(View.VISIBLE);
            MainActivity.getTxtCountdownLock(activity).setText(formatMinutes(lockSeconds));
        } else if (lock.getVisibility() == View.VISIBLE) {
            // The lock has just ended: release a Google Form's submit button once.
            lock.setVisibility(View.GONE);
            if (MainActivity.isGoogleForm(activity)) {
                MainActivity.accessBlokTombolKirim(activity, false);
            }
        }
        // Aimed at the next whole second since the start, so late ticks do not add up.
        MainActivity.getTimerHandler(activity).postDelayed(this, INTERVAL - elapsed % INTERVAL);
    }

    private void checkSecurity() {
        if (MainActivity.isAntiCheatActive(activity) && !MainActivity.isDialogShowing(activity)
                && !MainActivity.isSudahMelanggar(activity)) {
            String reason = violationReason();
            if (reason != null) {
                MainActivity.accessTriggerViolation(activity, reason);
            } else if (MainActivity.isPinningSupported(activity)) {
                promptPin();
            }
        }
        MainActivity.getSecurityHandler(activity).postDelayed(this, INTERVAL);
    }

    private String violationReason() {
        if (MainActivity.accessIsUsbDebuggingOn(activity)) return "USB Debugging aktif!";
        if (MainActivity.isDeveloperModeEnabled(activity)) return "Mode Developer aktif!";
        if (MainActivity.accessIsOverlayPermissionOn(activity)) return "Izin overlay aktif!";
        if (MainActivity.accessIsAccessibilitySuspicious(activity)) return "Layanan aksesibilitas mencurigakan!";
        return null;
    }

    private void promptPin() {
        long now = SystemClock.elapsedRealtime();
        if (now - MainActivity.getLastPinPromptTime(activity) < PIN_PROMPT_INTERVAL) return;
        MainActivity.setLastPinPromptTime(activity, now);
        try {
            activity.startLockTask();
        } catch (Exception e) {
            MainActivity.disablePinning(activity);
        }
    }

    private static String formatMinutes(int seconds) {
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
