package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;

import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandInBoard;

/**
 * The real dispatcher keeps the link: when the board goes off, the device says so and searches
 * again, and it connects to the board once it is back.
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
}
