package com.misavex.btlmsg;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.misavex.btlmsg.view.module.start_app.welcome.WelcomeActivity;

import org.junit.Test;

public class StartTest extends ScreenTest {
    @Test
    public void firstLaunchFromTheManifestShowsWelcome() throws Exception {
        Activity splash = launchApp();
        assertTrue(splash.isFinishing());
        assertTrue(next() instanceof WelcomeActivity);
    }
}
