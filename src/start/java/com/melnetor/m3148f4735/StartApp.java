/*
 * Launches the main activity, starts the player service and waits for the screen. It then prints
 * the title, now-playing text, tab labels and drawer contents. Finally it renders the window, with
 * any showing dialog centered on top, into a bitmap and saves it as a PNG.
 */
package com.melnetor.m3148f4735;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app as Android's launcher would, in Robolectric (its host here), against the
 * Radio.co stand-in; prints what the screen shows and writes target/screen.png.
 * Run by the README's start command; its name keeps it out of the plain test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch(Intent.ACTION_MAIN);
        startPlayerService();
        waitForScreen(activity);

        System.out.println("== " + activity.getTitle() + " ==");
        System.out.println("Now playing: " + text(activity, R.id.nowPlayingTitle) + " / " + text(activity, R.id.nowPlayingArtist));
        TabWidget tabs = ((android.widget.TabHost) activity.findViewById(R.id.tabHost)).getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
        }
        System.out.println("Drawer: " + text(activity, R.id.radioTitle) + " " + text(activity, R.id.radioWeb));
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Drawer item: " + menu.getItem(i).getTitle());
        }

        View screen = activity.getWindow().getDecorView();
        // The view must already be laid out, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Only the most recent dialog is checked, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            System.out.println("Dialog: " + text(box, android.support.v7.appcompat.R.id.alertTitle) + ": " + text(box, android.R.id.message));
            // Centers the dialog: for a 1080 by 1920 screen and an 800 by 400 box the canvas
            // shifts by 140 and 760.
            canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        // A relative path, resolved against the working directory; the target folder must exist or
        // FileOutputStream throws.
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Returns an empty string when the id is missing or the view is not a TextView.
     */
    private static String text(View root, int id) {
        View view = root.findViewById(id);
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
    }
}
