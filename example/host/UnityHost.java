/*
 * Replays a script of SDK calls against the app under Robolectric and prints each result. play
 * launches the app, reports what start-up set up, then hands each calls-file line to run. run
 * handles a host command itself, or resolves an LCXSDK method by name, builds its arguments and
 * runs it on a separate thread. While that thread waits, the main looper is pumped, and any
 * activity started for a result is played by a Screen whose result goes back to the Unity
 * activity.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.adjust.sdk.SharedPreferencesManager;
import com.google.firebase.FirebaseApp;
import com.obtarel.lcx.android.nativeplugin.core.LCXSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import devicekeystore.AndroidKeyStoreProvider;
import jp.co.obtarel.pyxis.PyxisUnityActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Unity host's part, played under Robolectric: Android creates the app (CustomApplication)
 * and launches PyxisUnityActivity, then the game's scripts call LCXSDK from their own thread,
 * one call a line of the calls file (-Dcalls), each a JSON array: the method's name, then its
 * arguments (the Unity activity goes first where the method takes an Activity), then whatever
 * the player does on a screen that the call opens. A name starting with '#' is the host's own:
 * ["#newIntent", uri], ["#restart"], ["#rotate"], ["#setting", name, int value], ["#assets", apk].
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * A library's screen that a call opens for a result, played as its user would.
     */
    public interface Screen {
        /**
         * True when this screen handles the activity the intent starts; SCREENS is searched in
         * order and the first match plays.
         */
        boolean plays(Intent intent);

        /**
         * Plays the screen with the call's extra elements and gives back the finished screen,
         * whose result goes to the Unity activity.
         */
        Activity play(Intent intent, List<String> extras) throws Exception;
    }

    static final List<Screen> SCREENS = List.of(new AppleSignInScreen(), new GoogleSignInScreen());
    /**
     * Budget for one call, screens included; it is checked only after a 10 ms wait times out, so a
     * long screen can overrun it.
     */
    private static final long CALL_SECONDS = 30;

    public static void main(String[] args) {
        // Running through JUnit lets RobolectricTestRunner set up the Android environment before
        // play runs; the process exits 0 only when every test passed, after printing each
        // failure's trace.
        org.junit.runner.Result result = new JUnitCore().run(UnityHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        ActivityController<PyxisUnityActivity> unity = launch(System.getProperty("deeplink"));
        System.out.println("started: " + started(unity.get()));
        // Lines run in order against the same activity, so state left by one call carries into the
        // next; a call that throws stops the run.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.jsonl")))) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                // A void SDK method prints as "< null".
                System.out.println("< " + run(unity, new JSONArray(line)));
            }
        }
    }

    /**
     * Starts the app as Android launches it, with the deep link (if any) as the launch intent's
     * data, after registering the device's key store and the app's signing certificate.
     */
    public static ActivityController<PyxisUnityActivity> launch(String deepLink) throws IOException {
        // Both registrations come before the activity is built, so they are in place when setup
        // drives it through creation and resume.
        AndroidKeyStoreProvider.install();
        sign(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (deepLink != null && !deepLink.isEmpty()) {
            intent.setData(Uri.parse(deepLink));
        }
        return Robolectric.buildActivity(PyxisUnityActivity.class, intent).setup();
    }

    /**
     * What the app's start set up: Firebase, the notification channels and Adjust's deep link.
     */
    public static String started(Activity unity) {
        List<String> firebase = new ArrayList<>();
        for (FirebaseApp app : FirebaseApp.getApps(unity)) {
            firebase.add(app.getOptions().getApplicationId() + " " + app.getOptions().getApiKey());
        }
        List<String> channels = new ArrayList<>();
        for (NotificationChannel channel : unity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            channels.add(channel.getId() + " " + channel.getName() + " " + channel.getImportance());
        }
        return "Firebase " + firebase + ", channels " + channels + ", Adjust deep link "
                + new SharedPreferencesManager(unity).getDeeplinkUrl();
    }

    /**
     * Android knows the certificate that the app was signed with: the example's certificate.pem.
     */
    private static void sign(Application app) throws IOException {
        // The regex removes the BEGIN and END armor lines and all whitespace, leaving only the
        // Base64 body, which decodes to the certificate's bytes.
        String pem = new String(Files.readAllBytes(Paths.get("example/certificate.pem")), StandardCharsets.US_ASCII);
        String body = pem.replaceAll("-----[A-Z ]+-----|\\s", "");
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ShadowSigningInfo shadow = Shadow.extract(signingInfo);
        shadow.setSignatures(new Signature[]{new Signature(Base64.decode(body, Base64.DEFAULT))});
        // This is the package manager's own record for the app, so setting signingInfo here
        // changes what later package queries for the app report.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = signingInfo;
    }

    /**
     * Runs one line of the calls file and gives what the call returned.
     */
    public static String run(ActivityController<? extends Activity> unity, JSONArray line) throws Exception {
        String name = line.getString(0);
        switch (name) {
            case "#newIntent":
                // The intent goes to the running activity's onNewIntent, as Android delivers a
                // link to an activity already in front.
                unity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.getString(1))));
                // Peeking leaves the started service queued, so a later #newIntent that starts
                // none would report the same service again.
                Intent forwarded = shadowOf(unity.get().getApplication()).peekNextStartedService();
                return "Adjust deep link " + new SharedPreferencesManager(unity.get()).getDeeplinkUrl()
                        + ", forwarded " + (forwarded == null ? null : forwarded.getComponent().getClassName()
                        + " " + forwarded.getAction() + " " + forwarded.getData());
            case "#restart":
                // Takes the activity through a full stop and back, which includes onRestart,
                // without recreating it.
                unity.pause().stop().restart().start().resume();
                return "restarted";
            case "#rotate":
                Configuration config = new Configuration(unity.get().getResources().getConfiguration());
                // Landscape becomes portrait; portrait or an undefined orientation becomes
                // landscape, so repeated #rotate alternates.
                config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                unity.configurationChange(config);
                return "rotated";
            case "#assets":
                // The app as built with other assets (the pom's example-cn.ap_ has the CN region).
                ReflectionHelpers.callInstanceMethod(unity.get().getAssets(), "addAssetPath",
                        ReflectionHelpers.ClassParameter.from(String.class, line.getString(1)));
                return "assets of " + line.getString(1);
            case "#setting":
                Settings.Global.putInt(unity.get().getContentResolver(), line.getString(1), line.getInt(2));
                return "set";
            default:
                return call(unity.get(), name, line);
        }
    }

    private static String call(Activity activity, String name, JSONArray line) throws Exception {
        // Matches by name only, ignoring parameters; if the name is overloaded, the method that
        // getMethods lists last is used.
        Method method = null;
        for (Method candidate : LCXSDK.class.getMethods()) {
            if (candidate.getName().equals(name)) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException("LCXSDK." + name);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        int next = 1;
        for (int i = 0; i < types.length; i++) {
            // An Activity parameter takes the Unity activity and uses up no element; every other
            // parameter uses one, even when argument ignores it. For (Activity, String, int) and
            // the line ["m", "a", 3, "p"], args become [activity, "a", 3] and "p" is left as an
            // extra.
            args[i] = types[i] == Activity.class ? activity : argument(types[i], line.opt(next++), activity);
        }
        List<String> extras = new ArrayList<>();
        // The remaining elements go to the screens; a JSON null stays null and other values become
        // their text.
        for (; next < line.length(); next++) {
            extras.add(line.isNull(next) ? null : line.getString(next));
        }
        Method target = method;
        // The static method is invoked with a null receiver, and its result is cast to String.
        return onScriptingThread(() -> (String) target.invoke(null, args), activity, extras);
    }

    /**
     * A calls file element as the parameter's type: a JSON object or array stands for its text.
     */
    private static Object argument(Class<?> type, Object value, Activity activity) throws Exception {
        // A Configuration parameter always gets the activity's current configuration, whatever
        // element the line holds there.
        if (type == Configuration.class) {
            return activity.getResources().getConfiguration();
        }
        // opt returns null past the end of the line, so missing trailing arguments become null, as
        // a JSON null does.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == int.class) {
            return Integer.parseInt(value.toString());
        }
        if (type == String[].class || type == int[].class) {
            // The element must be a JSON array. A String[] takes each element's text, while an
            // int[] needs every element to be a number or numeric text.
            JSONArray array = (JSONArray) value;
            String[] strings = new String[array.length()];
            int[] ints = new int[array.length()];
            for (int i = 0; i < array.length(); i++) {
                strings[i] = array.getString(i);
                ints[i] = type == int[].class ? array.getInt(i) : 0;
            }
            return type == int[].class ? ints : strings;
        }
        if (type == Intent.class) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(value.toString()));
        }
        return value.toString();
    }

    /**
     * Runs the call on a thread of its own, as Unity's scripting thread does, while Android's main
     * looper keeps running and the player plays each screen that the call opens for a result.
     */
    public static String onScriptingThread(Callable<String> call, Activity unity, List<String> extras) throws Exception {
        FutureTask<String> task = new FutureTask<>(call);
        new Thread(task, "UnityMain").start();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(CALL_SECONDS);
        while (true) {
            // Idling runs whatever the call has posted to the main thread so far; without it, a
            // call waiting on main-thread work would never finish.
            shadowOf(Looper.getMainLooper()).idle();
            // Each activity started for a result is taken off the queue, so it plays once; a call
            // that opens several gets them one per pass.
            ShadowActivity.IntentForResult started = shadowOf(unity).getNextStartedActivityForResult();
            if (started != null) {
                playScreen(unity, started, extras);
            }
            try {
                return task.get(10, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (System.nanoTime() > deadline) {
                    throw new TimeoutException("no answer in " + CALL_SECONDS + " s");
                }
            } catch (java.util.concurrent.ExecutionException e) {
                // The SDK's exception arrives inside InvocationTargetException inside
                // ExecutionException; both layers are removed so the caller sees it directly, and
                // an Error is wrapped to fit the throws clause.
                Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
                throw cause instanceof Exception ? (Exception) cause : new IllegalStateException(cause);
            }
        }
    }

    private static void playScreen(Activity unity, ShadowActivity.IntentForResult started, List<String> extras) throws Exception {
        for (Screen screen : SCREENS) {
            if (screen.plays(started.intent)) {
                // Every screen opened during one call gets the same extras.
                Activity finished = screen.play(started.intent, extras);
                ShadowActivity result = shadowOf(finished);
                // The finished screen's result code and intent are delivered to the Unity activity
                // as the result of the request that started it.
                shadowOf(unity).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
                return;
            }
        }
        throw new IllegalStateException("no player for " + started.intent);
    }
}
