/*
 * Host stand-in: no phone or emulator here, so Robolectric is Android. This starts the account
 * server stand-in, points the app at it and launches MainActivity as the launcher would. It does
 * the host's part and no more: grants the VPN consent that the app asks for, starts JalleDorVpn
 * when the app starts it (and stops it when the service stops itself), and runs the main looper
 * while the app's own threads run. Of what the phone shows outside the app it reports toasts,
 * opened pages, the clipboard and the VPN notification; it can close and reopen the app, take
 * back the VPN consent and press a notification action. A person drives it from the terminal; it
 * asserts nothing.
 *
 * Commands, one per line: tap <text> | type <hint>=<value> | back | wait <seconds> | shot <file.png>
 * | restart | revoke | press <notification action> | quit. After each, the texts on the screen are
 * printed, then any toast, opened page, clipboard text and notification text that is new.
 */
package com.jalledor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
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
    private final List<String> opened = new ArrayList<>();
    private int toasts;
    private String clip, notice;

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
            else if (command.equals("restart")) {
                close();
                open();
            } else if (command.equals("revoke")) {
                // The system takes the consent back, as when another VPN app starts.
                if (service != null) service.get().onRevoke();
                else System.out.println("no VPN");
            } else if (command.startsWith("press ")) System.out.println(press(argument) ? "" : "no action " + argument);
            else if (!command.isEmpty()) System.out.println("tap <text> | type <hint>=<value> | back | wait <seconds>"
                    + " | shot <file.png> | restart | revoke | press <action> | quit");
            run(300);
            System.out.println(texts());
            outside();
        }
        if (service != null) service.destroy();
        close();
        server.stop(0);
    }

    /** Prints what the phone showed outside the app since the last command. */
    void outside() {
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        for (String page : opened) System.out.println("opened: " + page);
        opened.clear();
        String text = clipboard();
        if (!Objects.equals(text, clip)) System.out.println("clipboard: " + text);
        clip = text;
        Notification shown = notification();
        String body = shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (!Objects.equals(body, notice)) System.out.println(body == null ? "notification: gone" : "notification: " + body);
        notice = body;
    }

    /** The clipboard's text, or null while it is empty. */
    String clipboard() {
        ClipData data = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        return data == null ? null : String.valueOf(data.getItemAt(0).getText());
    }

    /** The VPN service's notification as the notification shade shows it, or null. */
    Notification notification() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(47);
    }

    /** Presses the VPN notification's action with the given title, as from the notification shade. */
    boolean press(String title) throws Exception {
        Notification shown = notification();
        for (Notification.Action action : shown == null ? new Notification.Action[0] : shown.actions) {
            if (title.equals(String.valueOf(action.title))) {
                action.actionIntent.send();
                return true;
            }
        }
        return false;
    }

    /** Starts a fresh account server stand-in, points the app at it and opens the launcher activity. */
    MainActivity launch() throws Exception {
        if (server != null) server.stop(0);
        server = AccountServer.start(0);
        System.setProperty("jalledor.api", "http://127.0.0.1:" + server.getAddress().getPort());
        clock = System.nanoTime();
        return open();
    }

    /** Opens the app from the launcher; the account server, stored data and a running VPN stay. */
    MainActivity open() {
        Context app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
        return activity;
    }

    /** Closes the app as a swipe from the recent apps does: the activity and its dialogs go. */
    void close() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        controller.pause().stop().destroy();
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
        // Every activity the app starts is listed here. The only one started for a result is the
        // system VPN consent screen: the user agrees, and from then on prepare answers null, as
        // Android does once consent is given. Any other is a page the app opened.
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.requestCode < 0) {
                opened.add(started.intent.getDataString());
                continue;
            }
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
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
