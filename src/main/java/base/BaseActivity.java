package base;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's screens. The up arrow of the action bar ends the screen.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
