package unnamed;

import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import id.web.smkn1telukkuantan.exam.MainActivity;

/**
 * Takes every back press, so back never leaves the app: the exam is left only through KELUAR,
 * the admin code or a violation.
 */
public class ExamBackPressedCallback extends OnBackPressedCallback {
    private final MainActivity activity;

    public ExamBackPressedCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        Toast.makeText(activity, "🚫 Tombol kembali tidak diizinkan!", Toast.LENGTH_SHORT).show();
    }
}
