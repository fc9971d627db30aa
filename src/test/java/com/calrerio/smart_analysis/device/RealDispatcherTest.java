package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.activities.InfoActivity;
import com.calrerio.smart_analysis.activities.SelectAnalysisBetweenListOrQRActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandInBoard;

/**
 * The real dispatcher keeps the link: when the board goes off, the device says so and searches
 * again, and it connects to the board once it is back; an answer for a screen the user left is
 * kept for it until the user comes back.
 */
public class RealDispatcherTest extends BoardTest {

    @Test
    public void aLostBoardIsSearchedForAgainAndReconnectedWhenItIsBack() throws Exception {
        openHome("anna");
        connect();
        warmingUp();

        board.switchOff();
        await("the disconnection", () -> !ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE);
        assertEquals("The device disconnected unexpectedly.", ShadowToast.getTextOfLatestToast());

        statuses.clear();
        board = StandInBoard.switchOn();
        await("the board connected again and diagnosed", () -> ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE && statuses.contains(0));
    }

    /**
     * A colour analysis waits for the board to switch its sensor; the board answers while the
     * user is on another screen, and the analysis goes on when the user comes back.
     */
    @Test
    public void anAnswerThatCameWhileTheUserWasOnAnotherScreenReachesTheAnalysis() throws Exception {
        home();
        server.user("anna").licences.add("color");
        server.user("anna").licences.add("cielab");
        List<String> answers = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra("MESSAGE_TYPE_DELIVERED"));
            }
        }, new IntentFilter("MESSAGE_DELIVERED"));
        driver.top().findViewById(R.id.mainSection).performClick();
        await("the start screen", () -> driver.top() instanceof SelectAnalysisBetweenListOrQRActivity
                && preferences().contains(context.getString(R.string.smart_ring_enabled_shared_pref)));
        driver.top().findViewById(R.id.startColorAnalysis).performClick();
        await("the analysis", () -> driver.top() instanceof ExecutorActivity);
        assertEquals(context.getString(R.string.please_wait), dialogMessage());

        Activity info = driver.start(new Intent(context, InfoActivity.class));
        await("the board's answer", () -> answers.contains("switch_between_hamamatsu_and_280"));
        info.finish();
        driver.settle();
        assertNull(dialog());
    }
}
