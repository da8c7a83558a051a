package com.mitetia.t4android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mitetia.t4android.login.RunningApp;
import com.mitetia.t4android.login.SessionJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The program's start (see README): the replacement server, then the app from its launcher under
 * Robolectric. Each screen it reaches is printed (its visible texts) and saved as
 * target/screens/NN-NAME.png. With -Dfirm, -Duser and -Dpassword it logs in on the login screen,
 * waits for the main screen's quote board and answers the position-updates question with "No".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    private int shots;
    private String shown;

    @Test public void start() throws Exception {
        try (RunningApp app = new RunningApp()) {
            app.onScreen = a -> { if (!a.getClass().getSimpleName().equals(shown)) show(app, shown = a.getClass().getSimpleName()); };
            app.launch();
            String firm = System.getProperty("firm"), user = System.getProperty("user"), password = System.getProperty("password");
            if (firm == null) return;
            app.logIn(firm, user, password);
            app.waitFor(MainActivity.class);
            SessionJobsTest.answerPositionUpdatesQuestion(app);
            show(app, "MainActivity-quotes");
        }
    }

    private void show(RunningApp app, String name) {
        System.out.println("=== " + name + " ===");
        for (String t : app.texts()) System.out.println("  " + t);
        View screen = app.current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = app.dialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File file = new File("target/screens", String.format("%02d-%s.png", ++shots, name));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        System.out.println("  (screenshot " + file + ")");
    }
}
