/*
 * One test that records two starts of the app as the user would see them. The first launches from
 * the launcher and steps the harness 600 times; each step presses OK on an alert dialog and
 * records the screen when it changed. The second uses a new harness with the service started
 * directly, signs in and records every tab. The show and changed methods share lastScreen, a key
 * made of the top activity's name and its visible texts, and shot numbers the PNG files across
 * both parts. A crash in the first part is logged, not rethrown, so the second part still runs.
 */
package com.melridex.synapse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.melridex.synapse.SignView.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Starts the app under Robolectric, its host here, and shows what is on screen (texts printed,
 * PNGs under target/start/). Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * 1. The first start as a user makes it: the launcher activity, the service, the permission chain
 *    (the user allows), onReady with the licence check, which refuses: what the app does then.
 * 2. Behind the check, where tries begin: sign-in screen, sign-in with an account of the engine
 *    stand-in's data (-Dstart.org=..., -Dstart.id=..., -Dstart.password=..., default emc1,
 *    hong@emc1.example / hong1234), the tabs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private AppHarness host;
    /**
     * Numbers screenshots across both parts, so file names keep their order: 01-, 02-, and so on.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        File dir = new File("target/start");
        dir.mkdirs();
        // Clears files from earlier runs, so the folder holds only this run's output.
        for (File old : dir.listFiles()) old.delete();
        // Autoflush is on so each log line, the stack trace below included, reaches the file as it
        // is written.
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/start/log.txt"), true);
        host = new AppHarness();

        say("1. First start: " + host.app.getClass().getSimpleName() + " created; tap on the launcher icon");
        // Every permission prompt the launcher raises is answered yes.
        host.userAllowsPermissions = true;
        try {
            Activity launcher = host.launch();
            show("launcher activity " + launcher.getClass().getSimpleName());
            // Each of the 600 steps answers any alert with OK and records the screen only if its
            // key changed.
            for (int t = 0; t < 600; t++) {
                host.step();
                pressOkOnDialog();
                if (changed()) show(null);
            }
        } catch (RuntimeException e) {
            say("The app crashed: " + e);
            e.printStackTrace(ShadowLog.stream);
        }
        if (AppHarness.lastToast() != null) say("Toast shown: " + AppHarness.lastToast());
        say("MainActivity: " + (MainActivity.getInstance() == null ? "gone" : "still there")
                + "; on top: " + name(host.topActivity()));

        say("");
        say("2. Behind the licence check (tests and tries begin here)");
        // The first harness is closed before the second is made, so the two starts share no
        // screens.
        host.close();
        host = new AppHarness();
        host.startService();
        SignInActivity signIn = host.openSignIn();
        host.idle(200);
        show("sign-in screen");
        // System properties override the default org, id and password.
        String org = System.getProperty("start.org", AppHarness.ORG);
        String id = System.getProperty("start.id", AppHarness.USER);
        String password = System.getProperty("start.password", AppHarness.PASSWORD);
        say("Signing in: org " + org + ", ID " + id);
        host.typeSignIn(signIn, org, id, password);
        // Ends on whichever comes first, an initialized main screen or any dialog; the result is
        // not checked, so either outcome gets shown.
        host.waitFor(() -> host.main != null && host.main.isInitialized() || AppHarness.shownDialog() != null, 10000);
        host.idle(1000);
        show("after signing in");
        // If the notice popup is on top, it is closed before the tabs are recorded.
        if (host.topActivity() instanceof com.melridex.synapse.MiscCommonView.IMPopupActivity) {
            say("   (the notices waiting at sign-in raised the popup; the user closes it)");
            host.closeSignInPopup();
            show(null);
        }
        if (host.main != null && host.main.isInitialized()) {
            // The tab count comes from mNumOfTabs by reflection; each tab is selected and
            // recorded.
            for (int tab = 0; tab < (int) AppHarness.get(host.main, "mNumOfTabs"); tab++) {
                host.selectTab(tab);
                host.idle(300);
                show("tab " + tab);
            }
        }
        host.close();
    }

    /**
     * Key of the last recorded screen: top activity name followed by its visible texts joined with
     * a bar.
     */
    private String lastScreen = "";

    private boolean changed() {
        return !(name(host.topActivity()) + String.join("|", host.visibleTexts())).equals(lastScreen);
    }

    /** The user answers the launcher's permission dialogs with OK. */
    private void pressOkOnDialog() {
        Dialog d = AppHarness.shownDialog();
        // Only an AlertDialog with a positive button is answered; any other dialog is left alone
        // and checked again on the next step.
        if (d instanceof AlertDialog && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            show("dialog");
            say("   (the user presses OK)");
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    private void show(String what) {
        Activity top = host.topActivity();
        lastScreen = name(top) + String.join("|", host.visibleTexts());
        say("-- screen: " + name(top) + (what != null ? " (" + what + ")" : ""));
        for (String t : host.visibleTexts()) say("   " + t);
        // With no activity on top only the texts are printed, with no PNG.
        if (top == null) return;
        try {
            // Increments shot before formatting, so the third shot of the sign-in screen becomes
            // target/start/03-SignInActivity.png.
            File f = host.screenshot(String.format("target/start/%02d-%s.png", ++shot, name(top)));
            say("   png: " + f.getPath());
        } catch (Exception e) {
            say("   png failed: " + e);
        }
    }

    private static String name(Activity a) {
        return a == null ? "none" : a.getClass().getSimpleName();
    }

    private static void say(String s) {
        System.out.println(s);
    }
}
