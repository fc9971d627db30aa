/*
 * Shows the video tutorials by placing a VideoTutorialsFragment in its container under a toolbar
 * with a back arrow; tapping the arrow closes the screen.
 */
package com.calrerio.smart_analysis.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.VideoTutorialsFragment;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Screen of the video tutorials, opened from the communications: it hosts the
 * VideoTutorialsFragment, which plays the tutorials playlist.
 */
public class VideoTutorialsActivity extends AppCompatActivity {

    /**
     * Wrapping the base context with ViewPump lets its interceptors act on every view this
     * activity inflates, so it has to happen before any layout is set.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_tutorials_activity_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        // The title goes into the toolbar's own TextView, and the up arrow is turned on only when
        // the toolbar became the action bar.
        if (getSupportActionBar() != null) {
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(getString(R.string.video_tutorials_title_exec));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // On re-creation the fragment manager restores the fragment itself, so adding it again
        // here would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new VideoTutorialsFragment(), "VideoTutorialsFragment").commit();
        }
    }

    /**
     * Returning true without inflating anything keeps the options menu enabled but gives it no
     * items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home-up closes this screen; every other item gets the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
