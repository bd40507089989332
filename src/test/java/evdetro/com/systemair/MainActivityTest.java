package evdetro.com.systemair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onTheUnitsHotspotItOpensModBusConfigWithTheHotspotAddress() {
        Launch.onWifi(app, "IAM_Unit", 0x0100007F);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ModBusConfig.class.getName(), next.getComponent().getClassName());
        assertEquals("127.0.0.1", next.getStringExtra(ModBusConfig.EXTRA_HOTSPOT_IP));
        assertNull(main.myWebView);
    }
}
