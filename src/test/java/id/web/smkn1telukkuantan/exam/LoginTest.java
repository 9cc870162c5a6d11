package id.web.smkn1telukkuantan.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;

import examserver.ExamServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Opening the app and loading the exam list, picking a class, checking the token. */
public class LoginTest extends ExamAppTest {
    @Test
    public void openingLoadsTheExamListIntoASecurePortraitWindow() {
        launch(server.url());
        assertEquals("✅ Data dimuat", text(R.id.txtStatus));
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, visibility(R.id.loginContainer));
        idleFor(Duration.ofSeconds(2));
        assertEquals("", text(R.id.txtStatus));
        assertTrue(shadowOf(activity).isLockTask());
    }

    @Test
    public void anEmptyExamListIsReported() throws Exception {
        Path empty = Files.createTempFile("exams", ".tsv");
        ExamServer emptyServer = new ExamServer(0, empty);
        try {
            launch(emptyServer.url());
            assertEquals("❌ Data ujian kosong", text(R.id.txtStatus));
        } finally {
            emptyServer.stop();
            Files.delete(empty);
        }
    }

    @Test
    public void aServerThatDoesNotAnswerIsAnError() {
        server.stop();
        launch(server.url());
        assertEquals("❌ Error", text(R.id.txtStatus));
    }

    @Test
    public void aClassShowsOnlyItsOwnGradesExams() {
        launch(server.url());
        Spinner kelas = activity.findViewById(R.id.spinnerKelas);
        Spinner ujian = activity.findViewById(R.id.spinnerUjian);
        select(kelas, "KELAS XI");
        assertEquals(List.of("-- Pilih Ujian --", "XI TKJ 1 - Matematika", "XI AKL 2 - Bahasa Inggris"), items(ujian));
        select(kelas, "-- Pilih Kelas --");
        assertEquals(List.of("-- Pilih Ujian --"), items(ujian));
    }

    @Test
    public void theRightTokenInAnyCaseShowsTheStartButton() {
        launch(server.url());
        assertEquals("✅ TOKEN BENAR!", checkToken("KELAS XI", "XI TKJ 1 - Matematika", " mtk11 "));
        assertEquals(View.VISIBLE, visibility(R.id.btnMulaiUjian));
    }

    @Test
    public void aWrongTokenShowsTheServersMessage() {
        launch(server.url());
        assertEquals("❌ Token salah", checkToken("KELAS XI", "XI TKJ 1 - Matematika", "SALAH"));
        assertEquals(View.GONE, visibility(R.id.btnMulaiUjian));
    }

    @Test
    public void aTokenCheckWithoutExamOrTokenIsRefused() {
        launch(server.url());
        click(R.id.btnCekToken);
        assertEquals("Pilih Ujian dan isi Token!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        select(activity.findViewById(R.id.spinnerKelas), "KELAS XI");
        select(activity.findViewById(R.id.spinnerUjian), "XI TKJ 1 - Matematika");
        click(R.id.btnCekToken);
        assertEquals("Pilih Ujian dan isi Token!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTokenCheckWithTheServerGoneIsAnError() {
        launch(server.url());
        server.stop();
        assertEquals("❌ Error", checkToken("KELAS XI", "XI TKJ 1 - Matematika", "MTK11"));
    }
}
