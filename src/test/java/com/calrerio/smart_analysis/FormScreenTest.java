package com.calrerio.smart_analysis;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Steps of the tests of the screens that fill forms and wait for the backend: the main looper
 * runs while background threads answer, in real time.
 */
public abstract class FormScreenTest extends AppTest {

    protected static final String USERNAME = "anna@example.com";
    protected static final String PASSWORD = "Secret-123";

    /** Lets time pass on the main looper until the condition holds, for at most 10 s of real time. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            driver.run(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Starts an activity of the app the way its screens do, and returns its root view. */
    protected View open(Class<?> activity) {
        driver.start(new Intent(context, activity));
        return driver.top().getWindow().getDecorView();
    }

    /** A tap as the finger gives it: down, then up at the same point. */
    protected static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 1, 0));
    }

    /** The parent of the first text view under view whose text starts with prefix, or null. */
    protected static ViewGroup rowOf(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (ViewGroup) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewGroup row = rowOf(((ViewGroup) view).getChildAt(i), prefix);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** What the screen and a dialog over it show, one line each. */
    protected String screen() {
        return String.join("\n", driver.visibleTexts());
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected SharedPreferences preferences() {
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), 0);
    }
}
