/*
 * Checks that KettleListManager and HisRecordListManager write what they hold to app storage and
 * read it back. Each test fills a manager, calls AppHost.reset to drop the singleton, and asserts
 * on what getInstance returns afterwards.
 */
package com.norderen.www.yidingkettle.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norderen.www.yidingkettle.AppHost;
import com.norderen.www.yidingkettle.model.HisRecordObject;
import com.norderen.www.yidingkettle.model.KettleObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The kettle list and the use history are kept in XML files in app storage. */
@RunWith(RobolectricTestRunner.class)
public class ListManagerTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    /**
     * Builds a kettle with a fixed address, SSID, password and version 2; only id and name differ.
     */
    private static KettleObject kettle(String id, String name) {
        KettleObject k = new KettleObject();
        k.setId(id);
        k.setName(name);
        k.setAppName("phone1");
        k.setIp("127.0.0.1");
        k.setSSID("home");
        k.setPassword("123456");
        k.setKettleVersion((byte) 2);
        return k;
    }

    @Test
    public void kettleListAndActiveKettleSurviveAFreshLoad() throws Exception {
        KettleListManager m = KettleListManager.getInstance(AppHost.app());
        m.appendKettle(kettle("0A0B0C0D0E", "kitchen"));
        m.appendKettle(kettle("0102030405", "office"));
        // Activating 1 and then 0 checks that after the reload kitchen is the active kettle and
        // kettle 1 is inactive.
        m.setActivateKettle(1);
        m.setActivateKettle(0);

        AppHost.reset();
        KettleListManager loaded = KettleListManager.getInstance(AppHost.app());
        assertEquals(2, loaded.getKettleCount());
        assertEquals("kitchen", loaded.getActivateKettle().getName());
        assertFalse(loaded.getKettle(1).isActivate());
        KettleObject k = loaded.getKettle(1);
        assertEquals("0102030405", k.getId());
        assertEquals("127.0.0.1", k.getIp());
        assertEquals("123456", k.getPassword());
        assertEquals(2, k.getKettleVersion());
    }

    @Test
    public void historyKeepsTheNewestTenRecordsAcrossAFreshLoad() throws Exception {
        HisRecordListManager m = HisRecordListManager.getInstance(AppHost.app());
        // Twelve records, mode0 to mode11, each with destination 40 + i. The seconds digit i % 10
        // keeps the time string two digits wide.
        for (int i = 0; i < 12; i++) {
            m.append(new HisRecordObject(HisRecordObject.ACTION_TYPE_IMMEDI, (short) i, "mode" + i, (byte) 1, (byte) 3,
                    (byte) (40 + i), (byte) 0, "07:30", "lv_cha.png", "2026-12-15 10:00:0" + (i % 10), ""));
        }
        // submit writes the list and must report success before the reload.
        assertTrue(m.submit());

        AppHost.reset();
        HisRecordListManager loaded = HisRecordListManager.getInstance(AppHost.app());
        // Only ten survive and the oldest two are gone: index 0 is mode2, and index 9 is mode11
        // with destination 40 + 11 = 51.
        assertEquals(10, loaded.getHisRecordCount());
        assertEquals("mode2", loaded.getHisRecord(0).getName());
        HisRecordObject last = loaded.getHisRecord(9);
        assertEquals("mode11", last.getName());
        assertEquals(51, last.getDestTemperature());
        assertTrue(last.getIsBoil());
        assertFalse(last.getIsKeepWarm());
        assertEquals(3, last.getPurifyTime());
        assertEquals("lv_cha.png", last.getIcon());
    }
}
