package unnamed;

import android.view.View;
import android.widget.AdapterView;

import id.web.smkn1telukkuantan.exam.MainActivity;

/**
 * A spinner's selection listener; the number says which spinner. 1 is the class spinner, whose
 * selection refills the exam spinner with that grade's exams.
 */
public class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    private final int which;
    private final MainActivity activity;

    public ItemSelectedListener(int which, MainActivity activity) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (which == 1) {
            MainActivity.accessUpdateSpinnerUjian(activity);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
