package com.calrerio.smart_analysis.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.NotificationManagerFragment;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Shows a push notification. It is opened by the FirebaseMessagingService, by HomeActivity for a
 * tapped notification and by HomeFragment for a stored one, with the notification (title,
 * content, uuid, id of its row in the database) as extras, which the NotificationManagerFragment
 * reads as its arguments.
 */
public class NotificationManagerActivity extends AppCompatActivity {

    private final String logTag = "NotificationManagerActivity";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_manager_activity_layout);

        SmartLog.d(logTag, "Showing a notification");

        // The fragment closes the activity with its own close button.
        if (savedInstanceState == null) {
            NotificationManagerFragment notificationManagerFragment = new NotificationManagerFragment();
            notificationManagerFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, notificationManagerFragment, "NotificationManagerFragment").commit();
        }
    }
}
