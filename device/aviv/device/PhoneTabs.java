// The device's part (not the app's): tabs as a phone runs them. Robolectric's own shadows of TabHost, TabSpec,
// TabActivity and ActivityGroup are fakes (getTabHost() makes a new detached TabHost, addTab starts no tab activity);
// these replace them with shadows that leave the platform's own code to run, so a TabActivity shows its tabs. The
// platform's LocalActivityManager launches a tab's activity through parts of ActivityThread that Robolectric lacks:
// Local runs it the way the phone's other activities run here, as a child of the tab activity, and passes the
// parent's resume, pause, stop and destroy on to it. Registered in robolectric.properties.
package aviv.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the shadows that make tabs run the platform's own code.
 */
public class PhoneTabs {
    /**
     * Has no overrides, so every TabHost method is the platform's own.
     */
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    /**
     * Declares no implementations, so TabSpec keeps the platform's methods.
     */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /**
     * Extends PhoneBack, so an ActivityGroup also pops fragments before finishing on Back.
     */
    @Implements(ActivityGroup.class)
    public static class Group extends PhoneBack {
    }

    /**
     * Inherits Group's Back behaviour and leaves getTabHost to the platform, so the host comes
     * from the content view.
     */
    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }

    /**
     * Keeps its own controllers for child activities in place of the manager's records.
     * startActivity builds or reuses a child, and the dispatch methods forward the parent's
     * lifecycle to every child.
     */
    @Implements(LocalActivityManager.class)
    public static class Local {
        /**
         * Read only for its mParent field.
         */
        @RealObject
        private LocalActivityManager real;
        /**
         * Maps a tab id to its child's controller. Insertion order means lifecycle calls reach
         * children in the order they were first started.
         */
        private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
        /**
         * The id given to the latest startActivity; null before the first call.
         */
        private String current;
        /**
         * Record the parent's state, so a child started later is brought to the same state and
         * dispatchResume knows whether to restart first.
         */
        private boolean resumed, stopped;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> c = started.get(id);
            // filterEquals ignores extras, so an intent that differs only in extras reuses the
            // running child.
            if (c != null && !c.getIntent().filterEquals(intent)) { // another activity under the same id replaces it
                // Only a resumed child is paused, keeping the order pause, stop, destroy.
                if (resumed)
                    c.pause();
                c.stop().destroy();
                // Clearing it makes the block below build the replacement.
                c = null;
            }
            if (c == null) {
                // The intent must name a component, because the class is loaded from its name.
                c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                        intent);
                Activity parent = ReflectionHelpers.getField(real, "mParent");
                // The child's getParent() now returns the tab activity, so AllContacts can show
                // its dialog on it.
                shadowOf(c.get()).setParent(parent);
                // Attaches by reflection before create, so getWindow() below already has a window.
                ReflectionHelpers.callInstanceMethod(c, "attach", ReflectionHelpers.ClassParameter.from(Bundle.class, null));
                c.get().getWindow().setContainer(parent.getWindow()); // an embedded window: no title or action bar
                // The child is started but not resumed; it is resumed only if the parent already
                // is.
                c.create().start().postCreate(null);
                if (resumed)
                    c.resume();
                started.put(id, c);
            }
            // Set on reuse too, so selecting a tab again makes that child current.
            current = id;
            // The child's own window is returned, as the platform method does.
            return c.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // Looks up the child of the last startActivity id.
            return current == null ? null : started.get(current).get();
        }

        @Implementation
        protected String getCurrentId() {
            return current;
        }

        @Implementation
        protected Activity getActivity(String id) {
            // Returns null for an id that was never started.
            return started.containsKey(id) ? started.get(id).get() : null;
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            // After a stop each child goes restart, start, resume, like a phone's return to an
            // activity. Otherwise it only resumes.
            for (ActivityController<? extends Activity> c : started.values())
                (stopped ? c.restart().start() : c).resume();
            // Cleared afterwards, so a later resume with no stop in between does not restart.
            stopped = false;
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            // Cleared first, so a child started while paused is not resumed.
            resumed = false;
            for (ActivityController<? extends Activity> c : started.values())
                c.pause();
        }

        @Implementation
        protected void dispatchStop() {
            // Marks that the next dispatchResume must restart each child.
            stopped = true;
            for (ActivityController<? extends Activity> c : started.values())
                c.stop();
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> c : started.values())
                c.destroy();
            // Emptied, so a later startActivity builds fresh children.
            started.clear();
        }
    }
}
