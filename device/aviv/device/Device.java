// The start's console (the device's part, not the app's): runs the app on Robolectric and reads one command a line
// from standard input; after each command it prints what is on screen and writes a PNG of it. "help" lists the commands.
package aviv.device;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;

/**
 * Runs as a single JUnit test so that Robolectric supplies the Android runtime. The test lasts
 * until standard input closes or a "quit" arrives.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    static final String HELP = String.join("\n",
            "start <Activity class, e.g. .activity.RechargeOptions>   tap <id, or the text of a view without one>   longtap <id>",
            "row <position> [list id, or tabs]   longrow <position> [list id]   type <id> <text>   menu <title>   back",
            "wait <seconds> (the phone's clock moves on)   show   help   quit");

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        DeviceEvents events = new DeviceEvents(phone);
        // Screenshots go to the directory named by the aviv.screens system property, or to
        // target/screens when it is unset. The shot counter numbers the files, and the launch
        // screen is shot 0.
        File screens = new File(System.getProperty("aviv.screens", "target/screens"));
        int shot = 0;
        phone.launch();
        print(phone, screens, shot++);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        System.out.println("> ");
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty())
                continue;
            // Splitting into at most three words keeps the rest of the line whole as the last
            // word, so "type message hello there" gives {"type", "message", "hello there"}. A
            // command missing a word throws ArrayIndexOutOfBoundsException, which the catch below
            // prints.
            String[] w = line.split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "quit":
                        return;
                    case "help":
                        System.out.println(HELP + "\n" + DeviceEvents.HELP);
                        // continue skips the screen print that follows every other command, so
                        // help uses up no shot number.
                        continue;
                    case "start":
                        // A class name starting with a dot is taken relative to the app's package,
                        // so ".activity.Main" becomes the package name followed by
                        // ".activity.Main".
                        String cls = w[1].startsWith(".") ? phone.app.getPackageName() + w[1] : w[1];
                        phone.start(new Intent().setComponent(new ComponentName(phone.app, cls)));
                        break;
                    case "tap":
                        phone.tap(w[1]);
                        break;
                    case "longtap":
                        phone.longTap(w[1]);
                        break;
                    case "row":
                    case "longrow":
                        // row and longrow share one call. The optional third word names the list,
                        // or "tabs" for the tabs, and null means the first list on screen.
                        phone.tapRow(w.length > 2 ? w[2] : null, Integer.parseInt(w[1]), w[0].equals("longrow"));
                        break;
                    case "type":
                        phone.type(w[1], w.length > 2 ? w[2] : "");
                        break;
                    case "menu":
                        // substring(5) drops "menu " and keeps the whole remaining title, spaces
                        // included, where w[1] would stop at the first space.
                        if (!phone.menu(line.substring(5).trim()))
                            System.out.println("! no such menu item");
                        break;
                    case "back":
                        phone.back();
                        break;
                    case "wait":
                        // Seconds may be fractional: "wait 1.5" moves the clock on 1500 ms at
                        // once. The short real-time settle then lets whatever the jump set off
                        // run.
                        phone.advance(Duration.ofMillis((long) (Double.parseDouble(w[1]) * 1000)));
                        phone.settle(Duration.ofMillis(200));
                        break;
                    case "show":
                        phone.settle(Duration.ofMillis(500));
                        break;
                    default:
                        // Anything else goes to the device events, which return false for a word
                        // they don't know either.
                        if (!events.handle(w, line))
                            System.out.println("! unknown command; help lists them");
                }
            } catch (Exception e) {
                // A failing command only prints its exception. The loop goes on, and the screen is
                // still printed and shot.
                System.out.println("! " + e);
            }
            print(phone, screens, shot++);
            System.out.println("> ");
        }
    }

    /**
     * Prints the description, then writes screen-NNN.png with n padded to three digits (7 gives
     * screen-007.png). There is no "screen:" line when screenshot returns null because nothing is
     * laid out. The flush lets a reader of the output see the whole screen before the prompt.
     */
    private static void print(Phone phone, File dir, int n) throws Exception {
        System.out.print(phone.describe());
        File png = phone.screenshot(new File(dir, String.format("screen-%03d.png", n)));
        if (png != null)
            System.out.println("screen: " + png.getPath());
        System.out.flush();
    }
}
