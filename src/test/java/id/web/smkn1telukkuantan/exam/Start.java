package id.web.smkn1telukkuantan.exam;

import org.junit.Test;

/**
 * The app's start: `mvn -B -q test -Dtest=Start` launches MainActivity in Robolectric against
 * the exam server stand-in and prints the loaded screen. Not run with the tests.
 */
public class Start extends ExamAppTest {
    @Test
    public void start() {
        launch(server.url());
        System.out.println("Exam server stand-in: " + server.url());
        System.out.println("Header: " + text(R.id.txtJudulHeader) + "  " + text(R.id.txtTimer));
        System.out.println("Status: " + text(R.id.txtStatus));
    }
}
