package id.web.smkn1telukkuantan.exam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import examserver.ExamServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the exam server stand-in and launches MainActivity against it, as the phone would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ExamAppTest {
    static final Path EXAMS = Path.of("stubs/examserver/exams.tsv");

    protected ExamServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new ExamServer(0, EXAMS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the app against apiUrl and waits until its exam list has loaded or failed. */
    protected void launch(String apiUrl) {
        System.setProperty("exam.api.url", apiUrl);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> !text(R.id.txtStatus).equals("⏳ Memuat Data..."));
    }

    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void select(Spinner spinner, String item) {
        int position = items(spinner).indexOf(item);
        if (position < 0) throw new AssertionError("no item " + item + " in " + items(spinner));
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i).toString());
        return items;
    }

    /** Picks an exam and sends its token through the Cek Token button; returns the status line. */
    protected String checkToken(String kelas, String exam, String token) {
        select(activity.findViewById(R.id.spinnerKelas), kelas);
        select(activity.findViewById(R.id.spinnerUjian), exam);
        ((TextView) activity.findViewById(R.id.edtToken)).setText(token);
        click(R.id.btnCekToken);
        waitUntil(() -> !text(R.id.txtStatus).equals("🔍 Memeriksa..."));
        return text(R.id.txtStatus);
    }

    /** Launches the app, checks XI TKJ 1's Matematika token and starts that exam. */
    protected void startExam() {
        launch(server.url());
        assertEquals("✅ TOKEN BENAR!", checkToken("KELAS XI", "XI TKJ 1 - Matematika", "MTK11"));
        click(R.id.btnMulaiUjian);
        assertEquals(View.VISIBLE, visibility(R.id.ujianContentFrame));
    }
}
