package telrano.viavienna;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: lets TabHost and its TabSpec run their own code under Robolectric, as on a device,
 * in place of Robolectric's ShadowTabHost, which neither adds indicators to the TabWidget nor hides
 * the other tabs' content.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
