package unnamed;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import id.web.smkn1telukkuantan.exam.MainActivity;

/**
 * The exam page's client: links stay in the WebView (the default once a client is set), the
 * splash text covers a loading page, a Google Form is detected and its submit button blocked
 * during the 30-minute lock, and a failed main page shows the offline panel.
 */
public class ExamWebViewClient extends WebViewClient {
    private final MainActivity activity;

    public ExamWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        MainActivity.getSplashText(activity).setVisibility(View.VISIBLE);
        MainActivity.getLayoutOffline(activity).setVisibility(View.GONE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        MainActivity.getSplashText(activity).setVisibility(View.GONE);
        MainActivity.setGoogleForm(activity, url != null && url.contains("docs.google.com/forms"));
        if (!MainActivity.isUjianActive(activity)) return;
        MainActivity.activateAntiCheat(activity);
        long elapsed = SystemClock.elapsedRealtime() - MainActivity.getStartTime(activity);
        if (MainActivity.isGoogleForm(activity) && elapsed < MainActivity.EXAM_LOCK_TIME_MS) {
            MainActivity.accessBlokTombolKirim(activity, true);
        }
    }

    // Called for the main page only, also by the newer overload on API 23 and up.
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        MainActivity.getLayoutOffline(activity).setVisibility(View.VISIBLE);
    }
}
