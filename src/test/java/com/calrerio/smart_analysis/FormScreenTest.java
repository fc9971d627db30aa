package com.calrerio.smart_analysis;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

/**
 * Steps of the tests of the screens that fill forms and wait for the backend: the main looper
 * runs while background threads answer, in real time.
 */
public abstract class FormScreenTest extends AppTest {

    protected static final String USERNAME = "anna@example.com";
    protected static final String PASSWORD = "Secret-123";

    /** Starts an activity of the app the way its screens do, and returns its root view. */
    protected View open(Class<?> activity) {
        driver.start(new Intent(context, activity));
        return driver.top().getWindow().getDecorView();
    }

    /** The parent of the first text view under view whose text starts with prefix, or null. */
    protected static ViewGroup rowOf(View view, String prefix) {
        for (View found : views(view, any -> true)) {
            if (found instanceof TextView && ((TextView) found).getText().toString().startsWith(prefix)) {
                return (ViewGroup) found.getParent();
            }
        }
        return null;
    }

    /** What the screen and a dialog over it show, one line each. */
    protected String screen() {
        return String.join("\n", driver.visibleTexts());
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
