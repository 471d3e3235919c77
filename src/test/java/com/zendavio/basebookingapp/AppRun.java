/*
 * Drives the app once from its launcher to the login screen under Robolectric, against the local
 * StubServer, and records each screen on the way. The steps are the launcher, the provider choice
 * with a shortcut typed in, and the login form. Each activity is launched from the intent that the
 * previous one started, so the steps must run in this order. show prints the visible texts, found
 * by a depth-first walk of the view tree, and draws the window's decor view into a PNG under
 * target/screens.
 */
package com.zendavio.basebookingapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.ProviderSelectionActivity;
import com.zendavio.basebookingapp.activities.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app here (the README's start command): the stand-in server, then the launcher under Robolectric, through
 * the provider choice to the login. Prints what each screen shows and saves a screenshot of it in target/screens.
 * Not part of the test suite (its name matches none of Surefire's test patterns).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        // The server must be up before the launcher runs, since the app's first requests go to
        // AppTestSupport.PORT.
        AppTestSupport.startServer();
        StartActivity start = AppTestSupport.launch(StartActivity.class, new Intent());
        show("launcher", start);
        ProviderSelectionActivity providers = AppTestSupport.launch(ProviderSelectionActivity.class,
                AppTestSupport.waitForStarted(start, ProviderSelectionActivity.class));
        show("provider-choice", providers);
        EditText shortcut = providers.findViewById(R.id.provider_selection_editText_shortcut);
        // The shortcut comes from the system property "shortcut", defaulting to "demo", so a run
        // can choose another provider with -Dshortcut=...
        shortcut.setText(System.getProperty("shortcut", "demo"));
        // Submits the field as the keyboard's Go key would; the provider screen then starts the
        // login, whose intent is awaited below.
        shortcut.onEditorAction(EditorInfo.IME_ACTION_GO);
        LoginActivity login = AppTestSupport.launch(LoginActivity.class,
                AppTestSupport.waitForStarted(providers, LoginActivity.class));
        // The screenshot is taken only once the login activity is running and not finishing.
        AppTestSupport.waitFor("the login form", () -> !login.isFinishing());
        show("login", login);
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")" + text);
        // The bitmap takes the decor view's laid-out size. With the native graphics mode set on
        // the class, draw produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on the first screen and does nothing once it exists.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("   screenshot: " + out.getAbsolutePath());
    }

    private static void collectText(View view, StringBuilder text) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // EditText contents are wrapped in brackets to set input apart from labels; a filled
            // shortcut field prints as "[demo]".
            text.append("\n   ").append(view instanceof EditText ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
