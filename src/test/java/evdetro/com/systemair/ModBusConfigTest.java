package evdetro.com.systemair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModBusConfigTest {
    UnitStandIn unit;

    @After
    public void tearDown() {
        if (unit != null) {
            unit.close();
        }
    }

    static ModBusConfig start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModBusConfig.class)
                .putExtra(ModBusConfig.EXTRA_HOTSPOT_IP, "127.0.0.1");
        return Robolectric.buildActivity(ModBusConfig.class, intent).setup().get();
    }

    /** Lets the unit's answers reach the screen until the list holds the given number of rows, then a while longer. */
    static List<Object> rows(ListView list, int expected) throws InterruptedException {
        // Up to 160 polls at 50 ms, about 8 seconds. The extra 500 ms afterwards gives late
        // answers time to arrive, so rows the list should not add are seen to be absent.
        for (int i = 0; i < 160 && list.getCount() < expected; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        return rows;
    }

    @Test
    public void listsEachNonBlankNameOnceAndRefreshScansAgain() throws Exception {
        unit = new UnitStandIn("127.0.0.1", 502, "Home", "", "Office", "Home");
        ModBusConfig screen = start();
        ListView list = screen.findViewById(R.id.listview);
        assertEquals(Arrays.asList("Home", "Office"), rows(list, 2));

        unit.close();
        unit = new UnitStandIn("127.0.0.1", 502, "Cafe", "Office");
        screen.findViewById(R.id.buttonRefresh).performClick();
        assertEquals(Arrays.asList("Home", "Office", "Cafe"), rows(list, 3));
    }

    @Test
    public void saveWritesSsidThenPasswordThenLeavesHotspotMode() throws Exception {
        unit = new UnitStandIn("127.0.0.1", 502, "Home", "Office");
        ModBusConfig screen = start();
        ListView list = screen.findViewById(R.id.listview);
        rows(list, 2);
        // Save with no row selected only toasts. 300 ms later, register 1752 still reads 0, so
        // nothing was written.
        screen.findViewById(R.id.buttonSave).performClick();
        assertEquals("Select a network first", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertEquals(0, unit.read(1752, 1)[0]);
        // Selects position 1, Office.
        list.performItemClick(null, 1, 1);
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText("secret pass");
        screen.findViewById(R.id.buttonSave).performClick();
        assertEquals("Saving and restarting...", ShadowToast.getTextOfLatestToast());
        // The writes happen asynchronously, so this polls up to 100 times at 50 ms for register
        // 1752 to read 1.
        for (int i = 0; i < 100 && unit.read(1752, 1)[0] != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, unit.read(1752, 1)[0]);
        // Office is padded by nullify to 33 registers starting at 1753. The password's 64
        // registers start at 1786, right after them (1753 + 33).
        assertArrayEquals(screen.nullify("Office", 33), unit.read(1753, 33));
        assertArrayEquals(screen.nullify("secret pass", 64), unit.read(1786, 64));
    }

    @Test
    public void refusedConnectionLeavesTheListEmpty() throws Exception {
        ModBusConfig screen = start();
        assertTrue(rows((ListView) screen.findViewById(R.id.listview), 1).isEmpty());
    }

    @Test
    public void losingTheHotspotRestartsTheAppAfterThreeSeconds() {
        Context app = RuntimeEnvironment.getApplication();
        ModBusConfig screen = start();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        // After 2900 ms the toast is shown but no restart has been started yet. 100 ms more, 3000
        // in all, starts PermissionsActivity with CLEAR_TOP and finishes this screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals("Disconnected from IAM", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
