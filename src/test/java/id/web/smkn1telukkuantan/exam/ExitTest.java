package id.web.smkn1telukkuantan.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Exiting, and the admin exit. */
public class ExitTest extends ExamAppTest {
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog's own view, set with setView, sits in appcompat's custom frame. */
    private static EditText codeField(AlertDialog dialog) {
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        return (EditText) custom.getChildAt(0);
    }

    @Test
    public void exitOutsideAnExamAsksThenClosesAndClearsTheSavedExam() {
        launch(server.url());
        activity.getSharedPreferences("exam", Context.MODE_PRIVATE).edit().putString("link_ujian", "x").commit();
        click(R.id.btnKeluar);
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(activity.getSharedPreferences("exam", Context.MODE_PRIVATE).contains("link_ujian"));
    }

    @Test
    public void exitDuringTheFirstThirtyMinutesIsRefused() {
        startExam();
        idleFor(Duration.ofSeconds(125));
        click(R.id.btnKeluar);
        assertEquals("⏳ Tunggu 27 menit 55 detik lagi untuk keluar!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theAdminCodeClosesTheApp() {
        launch(server.url());
        activity.findViewById(R.id.txtJudulHeader).performLongClick();
        AlertDialog dialog = latestDialog();
        codeField(dialog).setText("12345");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("❌ Kode Salah!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.txtJudulHeader).performLongClick();
        dialog = latestDialog();
        codeField(dialog).setText("00000");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
