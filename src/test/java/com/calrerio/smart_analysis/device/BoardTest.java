package com.calrerio.smart_analysis.device;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.StandInBoard;

/**
 * The device jobs through the real BLE dispatcher: the stand-in board (stubs/board) is on beside
 * the device; the signed-in user finds it, connects to it and has it diagnosed from the home
 * screen.
 */
public abstract class BoardTest extends DeviceTest {

    protected StandInBoard board;

    /** The dispatcher keeps its link's state in static fields, which a test's new application would inherit. */
    @Before
    public void switchBoardOn() {
        ReflectionHelpers.setStaticField(BLEMessageDispatcherService.class, "connectionState", 0);
        ReflectionHelpers.setStaticField(BLEMessageDispatcherService.class, "isResendingCommand", false);
        ConstantsAndUtils.NO_DEVICE_MODE = false;
        board = StandInBoard.switchOn();
    }

    @After
    public void switchBoardOff() {
        board.switchOff();
    }

    /** Signs in, opens the app and waits until its first search lists the board. */
    @Override
    protected HomeActivity openHome(String username) throws Exception {
        HomeActivity home = super.openHome(username);
        await("the board listed", () -> dialog() == null && row() != null);
        return home;
    }

    /** The board's row in the home screen's list of devices, or null. */
    protected View row() {
        RecyclerView list = driver.top().findViewById(R.id.bleDiscoveredDevicesList);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.nameTextView);
            if (StandInBoard.NAME.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The home screen's turn-off button (each row of the list has one of its own). */
    protected View turnOffButton() {
        return views(driver.top().getWindow().getDecorView(), view -> !(view instanceof RecyclerView)).stream()
                .filter(view -> view.getId() == R.id.turnOffButton).findFirst().get();
    }

    /** Taps the listed board and confirms: the device connects and its diagnostics start. */
    protected void connect() {
        row().performClick();
        driver.settle();
        pressDialogButton(android.R.id.button1);
        await("the board connected", () -> ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE && statuses.contains(0));
    }

    /** The diagnostics up to the warm-up, whose countdown leaves the home screen to the user. */
    protected void warmingUp() {
        await("the warm-up", () -> statuses.contains(8));
    }

    /** The home screen with the board connected and diagnosed: the device is ready. */
    @Override
    protected HomeActivity home(String username) throws Exception {
        HomeActivity home = openHome(username);
        connect();
        warmingUp();
        // The warm-up takes 15 minutes
        await("the diagnostics to end", () -> statuses.contains(10), Duration.ofMinutes(15));
        driver.run(Duration.ofSeconds(2));
        return home;
    }
}
