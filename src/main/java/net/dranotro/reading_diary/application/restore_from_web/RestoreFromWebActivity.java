/*
 * Screen where the user types a URL and starts a restore of photos from it. Both the download
 * button and the keyboard's Done action lead to startDownload, which hands the trimmed text to a
 * new RestoreFromWebTask with this activity as its context. The toolbar's up arrow closes the
 * screen.
 */
package net.dranotro.reading_diary.application.restore_from_web;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.shelf.BaseActivity;

public class RestoreFromWebActivity extends BaseActivity
        implements View.OnClickListener, TextView.OnEditorActionListener {
    private EditText urlEditText;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must be set as the support action bar before getSupportActionBar returns it.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.restore_photos_from_web);
    }

    private void startDownload() {
        // Surrounding spaces are trimmed, and empty text still starts the task, which then shows
        // no progress dialog. Each call starts a separate task.
        String url = urlEditText.getText().toString().trim();
        new RestoreFromWebTask(this, url).execute();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.download_button) {
            startDownload();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_from_web_layout);
        setupToolbar();

        urlEditText = findViewById(R.id.url_edit_text);
        urlEditText.setOnEditorActionListener(this);
        findViewById(R.id.download_button).setOnClickListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getId() == R.id.url_edit_text) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                startDownload();
            }
        }
        // Returning false leaves the key event to the default editor handling as well.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
