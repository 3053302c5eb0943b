// The device's part (not the app's): runs the app's activities and services on Robolectric as a phone would,
// and shows what is on screen. The start's console and the tests drive the app through it.
package aviv.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps its own back stack of ActivityControllers. pump turns the starts the app records with
 * Robolectric into built activities, started services and delivered results. Every action on the
 * screen ends in settle, which runs pump.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities in start order. The last one is in front, and it is the only one resumed.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Maps an activity started for a result to the activity that started it, and requestCodes
     * holds the matching request code. Both are filled in launchActivity and emptied in finish,
     * which delivers the result.
     */
    private final Map<Activity, Activity> startedFor = new HashMap<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /**
     * One instance per service class, created on its first start and reused after that. It is
     * public so tests can reach a running service.
     */
    public final Map<Class<?>, Service> services = new HashMap<>();
    /** Screens of other apps (a picker, the store) that an activity of the app waits on: {activity, intent}. */
    private final List<Object[]> foreign = new ArrayList<>();

    /** Sets up the phone's own parts: contacts, SIP support, the ringtone's media, the store behind the billing bind. */
    public Phone() {
        // Clears and registers the contacts provider, so each Phone starts without contacts.
        DeviceContacts.install();
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                "5e1f0a2b3c4d6789"); // every phone has one; the backend knows a customer's device by it
        try { // as on Android, which has no image content handlers: URL.getContent() of a picture is its stream
            // The factory handles only image/ types and returns null for the rest, leaving those
            // to the JVM's own handlers. It holds for the whole JVM.
            java.net.URLConnection.setContentHandlerFactory(type -> type == null || !type.startsWith("image/") ? null
                    : new java.net.ContentHandler() {
                        public Object getContent(java.net.URLConnection c) throws java.io.IOException {
                            return c.getInputStream();
                        }
                    });
        } catch (Error setBefore) { // once a JVM
        }
        // These feature flags make the package manager report SIP and SIP VoIP support.
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.sip", true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.sip.voip", true);
        // Gives the ringtone resource a 500 ms duration and no preparation delay, so a MediaPlayer
        // can prepare and play it under Robolectric.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                "android.resource://" + app.getPackageName() + "/" + com.lanvazo.aviv.R.raw.samsung),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        // A bindService with this intent connects to a StoreStandIn built on the app.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        android.content.ComponentName store = new android.content.ComponentName("com.android.vending", "Store");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store,
                new com.android.vending.billing.StoreStandIn(app));
        // The intent is also registered as resolving to that service, so a query for services
        // answering the bind finds one.
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.serviceInfo = new android.content.pm.ServiceInfo();
        info.serviceInfo.packageName = store.getPackageName();
        info.serviceInfo.name = store.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
    }

    /** Launches the manifest's launcher activity. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher);
    }

    public Activity start(Intent intent) {
        // NEW_TASK is set because the start comes from the application context. Robolectric only
        // records the intent, and settle's pump builds the activity. The returned top is whatever
        // is in front afterwards, which need not be the started activity.
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle(Duration.ofMillis(300));
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets the phone run for a while: the main looper's clock follows, started activities and services come up. */
    public void settle(Duration time) {
        // The main looper's clock follows real elapsed time in 20 ms steps, so the app's posted
        // delays run at about their real pace. The do-while makes even a zero duration do one
        // pass, and the final idle and pump run whatever is due at the end.
        long end = System.currentTimeMillis() + time.toMillis();
        long last = System.currentTimeMillis();
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, without the final idle.
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        pump();
    }

    /** Lets the phone run, 100 ms at a time, until done holds or max has passed; whether it holds. */
    public boolean until(Duration max, java.util.function.BooleanSupplier done) {
        // done is checked before each 100 ms settle. A max of 1 s allows at most 10 settles, and a
        // max under 100 ms only checks once, at the end.
        for (long i = 0; i < max.toMillis() / 100 && !done.getAsBoolean(); i++)
            settle(Duration.ofMillis(100));
        return done.getAsBoolean();
    }

    /** Moves the phone's clock on without waiting (timers, alarms). */
    public void advance(Duration time) {
        // Moves the looper clock, and with it SystemClock, in one step, running whatever falls
        // due. System.currentTimeMillis keeps real time, so the jump is added to wallClockAhead
        // for wall-clock alarms.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        wallClockAhead += time.toMillis();
        pump();
    }

    /**
     * The total milliseconds that advance has moved on. Only fireDueAlarms reads it.
     */
    private long wallClockAhead;

    /** The alarm service: alarms that are due go off (wall-clock ones by the time that advance moved on). */
    private boolean fireDueAlarms() {
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        boolean fired = false;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            boolean rtc = a.getType() == android.app.AlarmManager.RTC || a.getType() == android.app.AlarmManager.RTC_WAKEUP;
            // Wall-clock alarms compare with real time plus wallClockAhead; elapsed ones compare
            // with SystemClock.elapsedRealtime, which the looper clock moves. For example, after
            // advance(10 minutes), an RTC alarm set 5 minutes ahead is due.
            if (a.getTriggerAtMs() <= (rtc ? System.currentTimeMillis() + wallClockAhead : android.os.SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(a);
                fired = true;
            }
        }
        return fired;
    }

    private void pump() {
        // Repeats until a whole pass changes nothing, since each step can set off the others. An
        // alarm can start a service, an activity can start another or finish, and the looper idle
        // runs the messages they posted.
        boolean changed = true;
        while (changed) {
            changed = fireDueAlarms();
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // Read right after the started intent, so the request code goes with the start it
                // belongs to. -1 marks a plain start.
                IntentForResult forResult = nextForResult();
                launchActivity(next, forResult == null ? -1 : forResult.requestCode);
                changed = true;
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                changed = true;
            }
            // Goes top down, so activities finishing in the same pass close newest first.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing()) {
                    finish(c);
                    changed = true;
                }
            }
            if (changed)
                shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Robolectric keeps the for-result starts on the instrumentation's shadow, and its method is
     * reached by reflection. If that fails, every start is handled as a plain one.
     */
    private static IntentForResult nextForResult() {
        try {
            Object instr = org.robolectric.shadow.api.Shadow.extract(
                    androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
            java.lang.reflect.Method m = instr.getClass().getDeclaredMethod("getNextStartedActivityForResult");
            m.setAccessible(true);
            return (IntentForResult) m.invoke(instr);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private void launchActivity(Intent intent, int requestCode) {
        Class<? extends Activity> cls;
        try {
            // A start without a component, or outside the app's package, is never built. Only one
            // that waits for a result, with an activity in front to receive it, is kept in foreign
            // for answer.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                if (requestCode >= 0 && top() != null) // another app's screen: the device answers it
                    foreign.add(new Object[] {top(), intent});
                return;
            }
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // A component class that isn't on the classpath is skipped without a message.
            return;
        }
        // The activity in front is paused and stopped before the new one is built, as on a phone.
        Activity caller = top();
        if (caller != null)
            caller = pauseTop();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        // Only a for-result start from an existing activity is tied to its caller, for finish to
        // answer.
        if (caller != null && requestCode >= 0) {
            startedFor.put(c.get(), caller);
            requestCodes.put(c.get(), requestCode);
        }
        try {
            // setup creates, starts and resumes the activity and makes it visible. If that throws,
            // the error is printed and the activity stays on the stack.
            c.setup();
        } catch (RuntimeException e) {
            report(e);
        }
    }

    /**
     * Returns the top activity even when pausing it failed.
     */
    private Activity pauseTop() {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        try {
            c.pause().stop();
        } catch (RuntimeException e) {
            report(e);
        }
        return c.get();
    }

    private void finish(ActivityController<? extends Activity> c) {
        // Only the activity in front is resumed, so only it needs pausing; those below are already
        // stopped.
        boolean wasTop = top() == c.get();
        stack.remove(c);
        try {
            if (wasTop)
                c.pause();
            c.stop().destroy();
        } catch (RuntimeException e) {
            report(e);
        }
        Activity caller = startedFor.remove(c.get());
        Integer requestCode = requestCodes.remove(c.get());
        // The caller gets the finished activity's result code and data, with the intent that
        // started it, unless the caller is finishing too.
        if (caller != null && requestCode != null && !caller.isFinishing())
            shadowOf(caller).receiveResult(c.get().getIntent(), shadowOf(c.get()).getResultCode(),
                    shadowOf(c.get()).getResultIntent());
        // When the top activity went, the next one down restarts and resumes. Removing one further
        // down leaves the front as it is.
        if (wasTop && !stack.isEmpty()) {
            try {
                stack.get(stack.size() - 1).restart().start().resume();
            } catch (RuntimeException e) {
                report(e);
            }
        }
    }

    private void startService(Intent intent) {
        if (intent.getComponent() == null) // another app's service that the app binds by action (the store)
            return;
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // A service class is created once, and every later start calls onStartCommand on the
            // same instance, always with start id 1.
            Service s = services.get(cls);
            if (s == null) {
                s = Robolectric.buildService(cls, intent).create().get();
                services.put(cls, s);
            }
            s.onStartCommand(intent, 0, 1);
        } catch (Exception e) {
            report(e);
        }
    }

    /** Answers a screen of another app that the top activity started for a result (a picker, the store). */
    public void answer(int resultCode, Intent data) {
        // Called first so that an empty foreign throws IllegalStateException before anything is
        // removed. The newest request is answered and dropped, so older ones wait longest.
        pendingAnswer();
        Object[] pending = foreign.remove(foreign.size() - 1);
        shadowOf((Activity) pending[0]).receiveResult((Intent) pending[1], resultCode, data);
        // The phone then runs for 300 ms, so whatever the result sets off comes up.
        settle(Duration.ofMillis(300));
    }

    /** The newest request to another app's screen. */
    public Intent pendingAnswer() {
        if (foreign.isEmpty())
            throw new IllegalStateException("no screen of another app is waiting for an answer");
        return (Intent) foreign.get(foreign.size() - 1)[1];
    }

    private void report(Throwable e) {
        System.out.println("! " + e);
        e.printStackTrace(System.out);
    }

    // ---- what is on screen

    /** The newest dialog still showing: closing a dialog shown over another one leaves that one in front. */
    public static Dialog shownDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Activity owner = shown.get(i).getOwnerActivity();
            // A dialog whose owner activity is finishing or destroyed counts as gone even while
            // still marked showing. A dialog without an owner counts whenever it shows.
            if (shown.get(i).isShowing() && (owner == null || !owner.isFinishing() && !owner.isDestroyed()))
                return shown.get(i);
        }
        return null;
    }

    /** The view tree in front: the newest showing dialog or popup window, else the top activity. */
    public View screen() {
        // Checks dialogs first, then the newest popup window, then the top activity. Returns null
        // when no activity is up and nothing else shows.
        Dialog d = shownDialog();
        if (d != null && d.getWindow() != null)
            return d.getWindow().getDecorView();
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        if (p != null && p.isShowing() && p.getContentView() != null)
            return p.getContentView().getRootView();
        Activity a = top();
        return a == null ? null : a.getWindow().getDecorView();
    }

    public View view(String idName) {
        // The search runs in order: the front view tree, the top activity's own window (a dialog
        // may cover the id), the current tab activity of an ActivityGroup, then a visible TextView
        // showing exactly that text. When all fail it throws IllegalArgumentException.
        View root = screen();
        View v = find(root, idName);
        if (v == null && top() != null)
            v = find(top().getWindow().getDecorView(), idName);
        Activity tab = top() instanceof android.app.ActivityGroup ? ((android.app.ActivityGroup) top()).getCurrentActivity() : null;
        if (v == null && tab != null) // the activity of the tab in front has a window of its own, which findViewById skips
            v = find(tab.getWindow().getDecorView(), idName);
        if (v == null) // a view without an id (a key of the emoji panel): the one that shows this text
            v = withText(root, idName);
        if (v == null)
            throw new IllegalArgumentException("no view " + idName + " on screen");
        return v;
    }

    private static View withText(View v, String text) {
        // Invisible or gone views are skipped along with their children, and the first match
        // depth-first wins.
        if (v == null || v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private View find(View root, String idName) {
        if (root == null)
            return null;
        // The app's id of that name is tried first, with a plain findViewById.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View v = id == 0 ? null : root.findViewById(id);
        if (v != null) // else the platform's id of that name (a dialog's button1 when the app has a button1 too)
            return v;
        id = app.getResources().getIdentifier(idName, "id", "android");
        // The platform's id is searched with deep.
        return id == 0 ? null : deep(root, id);
    }

    /** findViewById, also inside the windows embedded in this one (the tab activities of a TabActivity). */
    private static View deep(View v, int id) {
        // Each level calls findViewById and then goes down into the children, reaching views in
        // embedded windows that one call on the root misses.
        View found = v.findViewById(id);
        if (found == null && v instanceof ViewGroup)
            for (int i = 0; found == null && i < ((ViewGroup) v).getChildCount(); i++)
                found = deep(((ViewGroup) v).getChildAt(i), id);
        return found;
    }

    /** The text that a view on screen shows. */
    public String text(String idName) {
        // Throws ClassCastException when the view is not a TextView.
        return String.valueOf(((TextView) view(idName)).getText());
    }

    public void tap(String idName) {
        view(idName).performClick();
        settle(Duration.ofMillis(300));
    }

    public void longTap(String idName) {
        view(idName).performLongClick();
        settle(Duration.ofMillis(300));
    }

    /** Taps (or long-taps) a row of a list view, or a tab ("tabs"); without an id, the first list view on screen. */
    public void tapRow(String idName, int position, boolean longTap) {
        // Without a list id, the first visible AdapterView on the front screen is taken.
        View target = idName == null ? first(screen(), AdapterView.class) : view(idName);
        if (target instanceof android.widget.TabWidget) { // "tabs": the tab of that position takes the tap
            ((android.widget.TabWidget) target).getChildTabViewAt(position).performClick();
            settle(Duration.ofMillis(300));
            return;
        }
        AdapterView<?> list = (AdapterView<?>) target;
        if (list instanceof android.widget.Spinner) { // picks that entry of the spinner's drop-down
            list.setSelection(position);
            settle(Duration.ofMillis(300));
            return;
        }
        // populateItems lays out the rows, so getChildAt has children to return.
        if (list instanceof ListView)
            shadowOf((ListView) list).populateItems();
        // Rows are children only while on screen, so the child index is the position minus the
        // first visible one. With rows from 3 on showing, position 5 is child 2, and an off-screen
        // row is null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        long id = list.getAdapter().getItemId(position);
        // A long tap goes to the list's item long-click listener when one is set, else to the
        // row's own. A tap goes through performItemClick when an item listener is set, else the
        // row itself is clicked.
        if (longTap) {
            if (list.getOnItemLongClickListener() != null)
                list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
            else if (row != null)
                row.performLongClick();
        } else if (list.getOnItemClickListener() != null)
            list.performItemClick(row, position, id);
        else if (row != null)
            row.performClick();
        settle(Duration.ofMillis(300));
    }

    public void type(String idName, String text) {
        TextView v = (TextView) view(idName);
        // Focus comes first, as a user's tap would give it. The text then replaces what was there,
        // and the cursor goes to its end.
        v.requestFocus();
        v.setText(text);
        if (v instanceof EditText)
            ((EditText) v).setSelection(text.length());
        settle(Duration.ofMillis(100));
    }

    public void back() {
        // Back goes to what is in front: a dialog, else a showing popup, else the top activity.
        Dialog d = shownDialog();
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        if (d != null)
            d.onBackPressed();
        else if (p != null && p.isShowing())
            p.dismiss();
        else if (top() != null)
            top().onBackPressed();
        settle(Duration.ofMillis(300));
    }

    public boolean menu(String title) {
        Activity a = top();
        // With no options menu yet, openOptionsMenu makes the activity build one. Titles match
        // ignoring case, a match is passed straight to onOptionsItemSelected, and false means no
        // item has that title.
        android.view.Menu m = shadowOf(a).getOptionsMenu();
        if (m == null) {
            a.openOptionsMenu();
            m = shadowOf(a).getOptionsMenu();
        }
        for (int i = 0; m != null && i < m.size(); i++)
            if (title.equalsIgnoreCase(String.valueOf(m.getItem(i).getTitle()))) {
                a.onOptionsItemSelected(m.getItem(i));
                settle(Duration.ofMillis(300));
                return true;
            }
        return false;
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @SuppressWarnings("unchecked")
    static <T> T first(View v, Class<T> type) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE)
            return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** The texts and ids that show, one a line, indented by depth. */
    public String describe() {
        // Lines, in order: the activity class, the view tree, whether a dialog shows, the action
        // of the newest request to another app, the newest posted notification and the latest
        // toast's text.
        StringBuilder b = new StringBuilder();
        Activity a = top();
        b.append("activity: ").append(a == null ? "none" : a.getClass().getName()).append('\n');
        describe(screen(), 0, b);
        if (shownDialog() != null)
            b.append("dialog: showing\n");
        if (!foreign.isEmpty())
            b.append("waiting on another app: ").append(pendingAnswer().getAction()).append('\n');
        List<android.app.Notification> posted = shadowOf((android.app.NotificationManager) app.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (!posted.isEmpty())
            b.append("notification: ").append(notification(posted.get(posted.size() - 1))).append('\n');
        b.append("toast: ").append(toast()).append('\n');
        return b.toString();
    }

    private void describe(View v, int depth, StringBuilder b) {
        if (v == null || v.getVisibility() != View.VISIBLE)
            return;
        String id = "";
        // Only positive ids are named. An id with no resource entry, such as one made at run time,
        // leaves the view unnamed.
        if (v.getId() > 0) {
            try {
                id = app.getResources().getResourceEntryName(v.getId());
            } catch (Exception ignored) {
            }
        }
        String text = v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
        // A WebView shows the text of the HTML it last loaded with loadDataWithBaseURL.
        if (v instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) v).getLastLoadDataWithBaseURL() != null)
            text = android.text.Html.fromHtml(shadowOf((android.webkit.WebView) v).getLastLoadDataWithBaseURL().data, 0).toString().trim();
        // An empty field shows its hint in parentheses, e.g. "(Number)".
        if (v instanceof EditText && text.isEmpty() && ((EditText) v).getHint() != null)
            text = "(" + ((EditText) v).getHint() + ")";
        if (v instanceof android.widget.Checkable && ((android.widget.Checkable) v).isChecked())
            text += " [checked]";
        // A view with neither an id nor text is left out, but its children still go one level
        // deeper, so indentation always follows the tree.
        if (!id.isEmpty() || !text.isEmpty())
            b.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(id.isEmpty() ? "" : " #" + id)
                    .append(text.isEmpty() ? "" : " \"" + text + "\"").append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                describe(((ViewGroup) v).getChildAt(i), depth + 1, b);
    }

    /** The title and text of a posted notification. */
    public static String notification(android.app.Notification n) {
        // A missing title or text prints as "null".
        return n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": "
                + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
    }

    /** A PNG of what is in front. */
    public File screenshot(File file) throws Exception {
        View v = screen();
        // No file is written when nothing is on screen or the screen has not been laid out yet
        // (width 0); Device then prints no screen line.
        if (v == null || v.getWidth() == 0)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // The front view tree draws itself into a bitmap of its own size.
        v.draw(new Canvas(bitmap));
        // Makes the parent directories, so the first shot creates the directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
