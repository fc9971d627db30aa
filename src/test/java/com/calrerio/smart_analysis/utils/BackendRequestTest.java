package com.calrerio.smart_analysis.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.calrerio.smart_analysis.model.User;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The plain requests the backend reads (notes/hosts.md) and the body encryption around them.
 * The builders the internet monitor calls (/lb, /gsr, /gb, /upn) are checked through it, against
 * the stand-in, by InternetMonitorTest.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BackendRequestTest {

    @Test
    public void requestBuildersGiveTheShapesTheBackendReads() {
        String username = "{\"username\":\"ada@example.com\"}";
        assertJson(username, ConstantsAndUtils.createGetUserDataJsonRequest("ada@example.com"));
        assertJson(username, ConstantsAndUtils.createAcceptedConditionsJsonRequest("ada@example.com"));
        assertJson(username, ConstantsAndUtils.createCatalogueJsonRequest("ada@example.com"));
        assertJson("{\"username\":\"ada@example.com\",\"password\":\"pw\"}",
                ConstantsAndUtils.createSendPwdJsonRequest("ada@example.com", "pw"));
        assertJson("{\"username\":\"ada@example.com\",\"userFirstName\":\"Ada\",\"userLastName\":\"Rossi\","
                        + "\"userEmail\":\"ada.r@example.com\",\"userInstitution\":\"Cantina\",\"userPhone\":\"+39012\","
                        + "\"userCountry\":\"it\",\"kind\":\"WINE\"}",
                ConstantsAndUtils.createUpdateExistingUserDataJsonRequest("ada@example.com", "Ada", "Rossi",
                        "ada.r@example.com", "Cantina", "+39012", "it"));

        User user = new User(1, "Ada", "Rossi", "ada@example.com", "Cantina", "ada.r@example.com", "pw", "", "", "",
                "", "", "", "it", "{}", "", "", "+39012");
        assertJson("{\"id\":\"17\",\"username\":\"ada@example.com\",\"userFirstName\":\"Ada\",\"userLastName\":\"Rossi\","
                        + "\"userEmail\":\"ada.r@example.com\",\"serial\":\"SN1\",\"language\":\"it\","
                        + "\"friendName\":\"Bob\",\"friendEmail\":\"bob@example.com\",\"kind\":\"WINE\"}",
                ConstantsAndUtils.createSharePlatformJsonRequest("17", user, "SN1", "it", "Bob", "bob@example.com"));
        // The order content goes in as JSON, not as text
        assertJson("{\"id\":\"18\",\"username\":\"ada@example.com\",\"userFirstName\":\"Ada\",\"userLastName\":\"Rossi\","
                        + "\"userEmail\":\"ada.r@example.com\",\"userPhone\":\"+39012\",\"userInstitution\":\"Cantina\","
                        + "\"userCountry\":\"it\",\"serial\":\"SN1\",\"language\":\"it\",\"kind\":\"WINE\","
                        + "\"order\":{\"content\":[{\"product_id\":\"TOTAL_SO2\",\"quantity\":2}],\"total_cost\":\"30\"}}",
                ConstantsAndUtils.createOrderJsonRequest("18", user, "SN1", "it",
                        "{\"content\":[{\"product_id\":\"TOTAL_SO2\",\"quantity\":2}],\"total_cost\":\"30\"}"));
    }

    @Test
    public void bodiesRoundTripOnOneLineAndMalformedOnesGiveEmptyText() {
        String plain = "{\"username\":\"zo\u00eb@example.com\",\"feedback\":\"first line\nsecond line\"}";
        String encrypted = NetworkCommunicationUtils.encryptOtaRequest(plain);

        assertFalse(encrypted.contains("\n"));
        assertEquals(plain, NetworkCommunicationUtils.decryptOtaRequest(encrypted));
        // As the callers read a reply: lines joined, maybe a line end left
        assertEquals(plain, NetworkCommunicationUtils.decryptOtaRequest(encrypted + "\n"));
        // A random IV: the same body never gives the same text twice
        assertNotEquals(encrypted, NetworkCommunicationUtils.encryptOtaRequest(plain));

        assertEquals("", NetworkCommunicationUtils.decryptOtaRequest("{\"l\":\"not encrypted\"}"));
        assertEquals("", NetworkCommunicationUtils.decryptOtaRequest(""));
        assertEquals("", NetworkCommunicationUtils.decryptOtaRequest(encrypted.substring(0, encrypted.length() - 4)));
    }

    private static void assertJson(String expected, String actual) {
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(actual));
    }
}
