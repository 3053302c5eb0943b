// The device's part (not the app's): what Back does on a phone. Robolectric's activity shadow finishes the activity
// at once; a phone's Activity.onBackPressed first pops the activity's fragment back stack and finishes only when
// there is nothing to pop. Registered in robolectric.properties, so the tests and the start's console both use it.
package aviv.device;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Replaces Robolectric's Activity shadow for every activity, so Back follows the phone's order:
 * first pop a fragment, then finish.
 */
@Implements(Activity.class)
public class PhoneBack extends ShadowActivity {
    @Override
    @Implementation
    protected void onBackPressed() {
        // This is the platform fragment manager of the shadowed activity, not the support
        // library's.
        FragmentManager fragments = realActivity.getFragmentManager();
        // Nothing is popped once state is saved, so in that state Back finishes the activity.
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate())
            return;
        // There was nothing to pop, so the activity finishes.
        super.onBackPressed();
    }
}
