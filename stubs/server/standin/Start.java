// The start: stands in for the device's launcher (the host's part, and no more). It runs the stand-in server, points
// the program's server properties at it, starts the app's launcher activity under Robolectric (the host) as a tap on
// its icon would, follows the screens it opens, and prints what each one shows.
// Run: mvn -q test-compile exec:java@start   (-Dexec.arguments=PORT puts the server on that port; default any free port)
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The port goes through a system property: the test below runs in Robolectric's own class loader. */
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("standin.port", args[0]);
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(Integer.getInteger("standin.port", 0));
        server.pointProperties();
        System.out.println("stand-in server on " + server.base());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            for (int screen = 0; intent != null && screen < 5; screen++) {
                Activity activity = Robolectric.buildActivity(activityClass(context, intent), intent).setup().get();
                // the screen's server calls run on their own threads: give them a moment, then run what they posted
                for (int i = 0; i < 10; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("== screen " + (screen + 1) + ": " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
                print(activity.getWindow().getDecorView(), "  ");
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog.isShowing()) {
                        System.out.println("  dialog:");
                        print(dialog.getWindow().getDecorView(), "    ");
                    }
                }
                intent = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }

    /** The activity an intent names, or the one that its action resolves to in the manifest. */
    static Class<? extends Activity> activityClass(Context context, Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            name = info.activityInfo.name;
        }
        return Class.forName(name).asSubclass(Activity.class);
    }

    /** The texts of the visible views, and the ids of the clickable ones without text. */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()).trim() : "";
        if (text.isEmpty() && view instanceof TextView && ((TextView) view).getHint() != null) text = "(" + ((TextView) view).getHint() + ")";
        if (!text.isEmpty()) {
            System.out.println(indent + text.replace('\n', ' '));
        } else if (view.isClickable() && view.getId() >>> 24 == 0x7f) {
            try {
                System.out.println(indent + "[" + view.getResources().getResourceEntryName(view.getId()) + "]");
            } catch (android.content.res.Resources.NotFoundException e) {
                // an id made in code: nothing to show
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
