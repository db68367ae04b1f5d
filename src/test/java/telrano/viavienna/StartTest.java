/*
 * Checks that the main screen starts with a loaded network, four tabs with Route selected first,
 * and the version text shown.
 */
package telrano.viavienna;

import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import telrano.viavienna.ui.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsWithNetworkTabsAndVersion() {
        MainActivity activity = AppTest.startMain(true);
        assertTrue(AppTest.app().network.stationCount > 0);
        TabHost tabs = activity.findViewById(R.id.tabHost);
        assertEquals(4, tabs.getTabWidget().getTabCount());
        // Compares the tab tag rather than its label, so renaming only the label would not fail
        // this.
        assertEquals("Route", tabs.getCurrentTabTag());
        assertEquals("Version 1.0", AppTest.text(activity, R.id.infoAppVersion));
    }
}
