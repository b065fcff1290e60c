/*
 * Runs the start test from a plain main and reports its result as the exit code. The test follows
 * the app from its launcher activity, screen by screen. Each activity it starts is built in turn
 * until one starts none, and the visible texts and buttons of that last screen are printed.
 */
package com.synetia.meetcrunch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.synetia.mc.AppTestBase;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric, its host here, against the API server replacement.
 * The application is created, MainActivity is started as the launcher intent starts it, the
 * activities it starts are followed, and the screen reached is printed.
 */
public class Launcher extends AppTestBase {

    public static void main(String[] args) {
        // The class is run as a JUnit test, so start runs under the test class's runner.
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exit code 0 only when every test passed, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @org.junit.Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity screen = null;
        // Only the first activity a screen started is followed; the loop ends at a screen that
        // started none, which screen then holds.
        while (intent != null) {
            screen = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            waitFor(() -> true);
            intent = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Title: " + screen.getTitle());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Button extends TextView, so a button reaches this branch and gets its own label.
            System.out.println((view instanceof Button ? "Button: " : "Text: ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
