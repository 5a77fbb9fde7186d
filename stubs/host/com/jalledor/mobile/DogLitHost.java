/*
 * Host stand-in: no phone or emulator here, so Robolectric is Android. This starts the account
 * server stand-in, points the app at it and launches MainActivity as the launcher would. It does
 * the host's part and no more: grants the VPN consent that the app asks for, starts JalleDorVpn
 * when the app starts it (and stops it when the service stops itself), and runs the main looper
 * while the app's own threads run. A person drives it from the terminal; it asserts nothing.
 *
 * Commands, one per line: tap <text> | type <hint>=<value> | back | wait <seconds> | shot <file.png>
 * | quit. After each, the texts on the screen are printed.
 */
package com.jalledor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import portal.AccountServer;

public class DogLitHost {
    private static HttpServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<JalleDorVpn> service;
    private long clock = System.nanoTime();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs the host as its one test; the screen is drawn for real so shots show it. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void run() throws Exception {
            new DogLitHost().session();
        }
    }

    void session() throws Exception {
        launch();
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = input.readLine()) != null; ) commands.add(line.trim());
            } catch (Exception ignored) {
                // End of input ends the session.
            }
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        run(500);
        System.out.println("Dog Lit is running; accounts are in stubs/accounts.json.\n" + texts());
        while (true) {
            String command = commands.poll(20, TimeUnit.MILLISECONDS);
            if (command == null) {
                step();
                continue;
            }
            System.out.println("> " + command);
            String argument = command.replaceFirst("^\\S+\\s*", "");
            if (command.equals("quit")) break;
            else if (command.startsWith("tap ")) System.out.println(tap(argument) ? "" : "no " + argument);
            else if (command.startsWith("type ") && argument.contains("="))
                System.out.println(type(argument.substring(0, argument.indexOf('=')),
                        argument.substring(argument.indexOf('=') + 1)) ? "" : "no field " + argument);
            else if (command.equals("back")) activity.onBackPressed();
            else if (command.startsWith("wait ")) run((long) (Double.parseDouble(argument) * 1000));
            else if (command.startsWith("shot ")) shot(argument);
            else if (!command.isEmpty()) System.out.println("tap <text> | type <hint>=<value> | back | wait <seconds> | shot <file.png> | quit");
            run(300);
            System.out.println(texts());
        }
        if (service != null) service.destroy();
        controller.pause().stop().destroy();
        server.stop(0);
    }

    /** Starts a fresh account server stand-in, points the app at it and opens the launcher activity. */
    MainActivity launch() throws Exception {
        if (server != null) server.stop(0);
        server = AccountServer.start(0);
        System.setProperty("jalledor.api", "http://127.0.0.1:" + server.getAddress().getPort());
        clock = System.nanoTime();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Lets the main looper and the app's threads run for the given wall-clock time. */
    void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(20);
        }
    }

    /** One turn of the host: runs the main looper, answers VPN consent, starts and stops JalleDorVpn. */
    void step() {
        // The app's clock (SystemClock) and delayed messages keep pace with the wall clock.
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        // The only activity the app starts for a result is the system VPN consent screen: the user
        // agrees, and from then on prepare answers null, as Android does once consent is given.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).callOnActivityResult(consent.requestCode, Activity.RESULT_OK, null);
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(JalleDorVpn.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean tap(String text) {
        // A label inside a tappable row, list item or button passes the tap on, as a finger would.
        for (View view = find(text); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                return list.performItemClick(view, list.getPositionForView(view), 0);
            }
            if (view.isClickable()) {
                // A switch toggles without a click listener, so performClick's answer is not checked.
                view.performClick();
                return true;
            }
        }
        return false;
    }

    boolean type(String hint, String value) {
        for (View view : views()) {
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
                ((EditText) view).setText(value);
                return true;
            }
        }
        return false;
    }

    /**
     * The deepest shown TextView whose text is the given one (a page's own before the tab bar's),
     * else the first that contains it. Open dialogs come before the activity.
     */
    TextView find(String text) {
        TextView exact = null, found = null;
        for (View view : views()) {
            if (!(view instanceof TextView) || !view.isShown()) continue;
            String shown = ((TextView) view).getText().toString();
            if (shown.equals(text)) exact = (TextView) view;
            if (found == null && shown.contains(text)) found = (TextView) view;
        }
        return exact != null ? exact : found;
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View view : views()) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0)
                texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** Saves the activity and any open dialog over it as a PNG. */
    void shot(String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots()) {
            canvas.save();
            canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    /** The activity's window and then each dialog shown over it. */
    List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    /** Every view, dialogs first, each window breadth first. */
    List<View> views() {
        List<View> views = new ArrayList<>();
        List<View> roots = roots();
        for (int index = roots.size() - 1; index >= 0; index -= 1) views.addAll(views(roots.get(index)));
        return views;
    }

    static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int index = 0; index < views.size(); index += 1) {
            if (views.get(index) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(index);
                for (int child = 0; child < group.getChildCount(); child += 1) views.add(group.getChildAt(child));
            }
        }
        return views;
    }
}
