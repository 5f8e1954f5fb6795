/*
 * Robolectric shadows that make tab screens behave as they do on a device. Group and Tabs send
 * getCurrentActivity, getTabHost and getTabWidget to the real framework methods through @Direct
 * reflectors. Host and Spec add no behaviour, so the real TabHost and TabSpec code runs. The real
 * ActivityGroup asks its LocalActivityManager for the current activity, and Children answers: it
 * builds each tab's activity once per id with Robolectric and remembers the one started last.
 */
package jp.lordarex;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test host setting: TabActivity, ActivityGroup and TabHost that work as on a device (Robolectric's
 * own shadows hand out a detached TabHost, no current activity and tabs that start nothing).
 * Named in robolectric.properties.
 */
public final class ShadowTabActivityAsOnDevice {
    private ShadowTabActivityAsOnDevice() {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
        @RealObject
        ActivityGroup group;

        @Implementation
        protected Activity getCurrentActivity() {
            // Calling the method on group itself would come back to this shadow and recurse, so
            // the reflector's @Direct call runs the framework method instead.
            return reflector(GroupReflector.class, group).getCurrentActivity();
        }
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Group {
        /**
         * Injected with the TabActivity this shadow stands behind.
         */
        @RealObject
        TabActivity tabs;

        @Implementation
        protected TabHost getTabHost() {
            return reflector(TabsReflector.class, tabs).getTabHost();
        }

        @Implementation
        protected TabWidget getTabWidget() {
            return reflector(TabsReflector.class, tabs).getTabWidget();
        }
    }

    /** A TabHost with no stand-in behaviour: its tabs hold their indicators and start their activities. */
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /**
     * The tabs' activities, started through Robolectric: the platform's way (ActivityThread
     * .startActivityNow) does not run under it.
     */
    @Implements(LocalActivityManager.class)
    public static class Children {
        /**
         * Activities keyed by the id the tab gave, kept in start order. current is the one
         * startActivity returned last.
         */
        private final Map<String, Activity> started = new LinkedHashMap<>();
        private Activity current;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            // A second start with the same id reuses the activity already built instead of
            // creating another.
            Activity child = started.get(id);
            if (child == null) {
                try {
                    // The intent must name its component. A class that is not an Activity fails in
                    // asSubclass with ClassCastException, and an unknown class becomes
                    // IllegalArgumentException.
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    // setup() takes the activity through create, start, post-create, resume and
                    // visible, so its window has content when it is returned.
                    child = Robolectric.buildActivity(type, intent).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
                started.put(id, child);
            }
            // The reused or new activity becomes current either way, and getCurrentActivity
            // reports it.
            current = child;
            return child.getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            // An id that was never started gives null.
            return started.get(id);
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current;
        }

        @Implementation
        protected void removeAllActivities() {
            // Forgets every activity, so the next startActivity for any id builds a fresh one.
            started.clear();
            current = null;
        }
    }

    @ForType(ActivityGroup.class)
    interface GroupReflector {
        @Direct
        Activity getCurrentActivity();
    }

    @ForType(TabActivity.class)
    interface TabsReflector {
        @Direct
        TabHost getTabHost();

        @Direct
        TabWidget getTabWidget();
    }
}
