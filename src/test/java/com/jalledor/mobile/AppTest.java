package com.jalledor.mobile;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import portal.AccountServer;

/** Runs MainActivity against the account server stand-in, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static HttpServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    static synchronized void serve() throws Exception {
        if (server == null) server = AccountServer.start(0);
        System.setProperty("jalledor.api", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    MainActivity launch() throws Exception {
        serve();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    MainActivity logIn(String email) throws Exception {
        launch();
        type("name@example.com", email);
        type("输入登录密码", "dog-lit-1");
        tap("登录");
        await("独享 IP");
        return activity;
    }

    void await(String text) {
        await(() -> find(text) != null, text);
    }

    void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException stop) { break; }
        }
        fail("never saw " + what + " in " + texts());
    }

    void tap(String text) {
        TextView view = find(text);
        if (view == null) fail("no " + text + " in " + texts());
        assertTrue(text, view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(String hint, String value) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
                ((EditText) view).setText(value);
                return;
            }
        }
        fail("no field " + hint + " in " + texts());
    }

    /** The shown TextView whose text is the given one, else the first that contains it. */
    TextView find(String text) {
        TextView found = null;
        for (View view : views(activity.getWindow().getDecorView())) {
            if (!(view instanceof TextView) || !view.isShown()) continue;
            String shown = ((TextView) view).getText().toString();
            if (shown.equals(text)) return (TextView) view;
            if (found == null && shown.contains(text)) found = (TextView) view;
        }
        return found;
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        }
        return texts;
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
