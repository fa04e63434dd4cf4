package com.misavex.btlmsg;

import android.app.Activity;

import org.junit.Test;

/**
 * The README's start command: starts the app as Android would, under Robolectric, against the
 * replacement server, and prints the screen that came up with its visible text. Its name keeps it
 * out of the test run.
 */
public class AppLauncher extends ScreenTest {
    @Test
    public void start() throws Exception {
        launchApp();
        Activity screen = next();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : visibleTexts(screen)) System.out.println("  " + text);
    }
}
