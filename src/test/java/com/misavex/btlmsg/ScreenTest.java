package com.misavex.btlmsg;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misavex.btlmsg.application.App;
import com.misavex.btlmsg.model.database.TokenDataBase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.misavex.btlmsg.model.entity.TokenBody;
import com.misavex.btlmsg.model.entity.UserLoginBody;
import com.misavex.btlmsg.model.jobs.SentToken;
import com.misavex.btlmsg.model.jobs.SignIn;
import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Drives the app's screens as a user would, against the replacement server: every test gets a
 * fresh server on a free port, and each screen a screen starts is built from the intent it sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected StubServer server;
    private final List<Activity> built = new ArrayList<>();

    @Before
    public void startServer() {
        server = new StubServer(0).start();
        System.setProperty("btlmsg.server", server.baseUrl());
        // The system creates the manifest's providers on a device; Picasso takes its context from its own.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.misavex.btlmsg.com.squareup.picasso");
    }

    @After
    public void stopServer() {
        // EventBus outlives the test: a screen left registered would answer the next test's events.
        for (Activity a : built) if (EventBus.getDefault().isRegistered(a)) EventBus.getDefault().unregister(a);
        System.clearProperty("btlmsg.server");
        server.stop();
    }

    /** Starts the app the way the launcher does: the manifest's MAIN/LAUNCHER activity. */
    protected Activity launchApp() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertNotNull("no launcher activity in the manifest", info);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return start(launcher);
    }

    /** Builds, creates and shows the activity that the intent names. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        built.add(activity);
        idle();
        return activity;
    }

    /** The screen that the app started last (Robolectric hands it out first), built and shown; fails when none was started. */
    protected <T extends Activity> T next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) fail("no screen was started");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        return start(intent);
    }

    /** Signs in anonymously through the app's own SignIn and SentToken jobs, as Welcome does, until the app holds its token. */
    protected void signIn() throws Exception {
        UserLoginBody body = new UserLoginBody();
        body.setCountryId(1);
        body.setLanguageId(2);
        body.setDevice("robolectric");
        body.setOs("android");
        App.Companion.getJobManager().addJobInBackground(new SignIn(body, null, null));
        waitUntil(() -> TokenDataBase.INSTANCE.getTempUserToken() != null);
        App.Companion.getJobManager().addJobInBackground(new SentToken(new TokenBody(FirebaseInstanceId.getInstance().getToken(), "android")));
        waitUntil(() -> TokenDataBase.INSTANCE.getConstantUserToken() != null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: server replies arrive on other threads. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            Thread.sleep(5);
        }
    }

    /** The texts a user sees on the screen, in layout order. */
    protected static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
