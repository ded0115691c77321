// Part of the host: Robolectric's own ShadowTabHost fakes TabHost (it adds the tab indicators to the
// TabHost itself and never switches the tab content). These shadows, named in robolectric.properties,
// implement nothing, so TabHost and its TabSpec run their real code, as on a device.
package stub.device;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
