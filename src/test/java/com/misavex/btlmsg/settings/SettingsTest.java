/*
 * Drives settings, account, background location, push handling and screens that nothing in the app
 * starts, through Robolectric against the server. Screens live on a deque of controllers. show
 * builds the class named in an intent, pausing the screen below before the build and stopping it
 * afterwards, and closes every screen first for a CLEAR_TASK intent. shown drains started intents
 * and shows the newest one, waitForNext waits until a screen is started, and back returns results
 * down the stack. The test registers itself on the default EventBus before each test and records
 * every event, so waitForEvent can wait for server replies delivered to screens.
 */
package com.misavex.btlmsg.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import android.support.v4.app.NotificationCompat;

import com.misavex.btlmsg.R;
import com.misavex.btlmsg.ScreenTest;
import com.misavex.btlmsg.application.LocalData;
import com.misavex.btlmsg.model.database.TokenDataBase;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeAppCallAttachmentStore;
import com.misavex.btlmsg.application.service.BMFireBaseMessagingService;
import com.misavex.btlmsg.application.service.CLocationService;
import com.misavex.btlmsg.model.events.ConfirmDeleteAccountEvent;
import com.misavex.btlmsg.model.events.LogOutEvent;
import com.misavex.btlmsg.view.module.game.facebook.FaceBookSharingActivity;
import com.misavex.btlmsg.view.module.game.info.InfoLimitCodeActivity;
import com.misavex.btlmsg.view.module.game.info.InfoUnFreezeAccount;
import com.misavex.btlmsg.view.module.game.info.InfoUpdateAppActivity;
import com.misavex.btlmsg.view.module.game.info.old.InfoWentWrongActivity;
import com.misavex.btlmsg.view.module.game.logout.LogOutActivity;
import com.misavex.btlmsg.view.module.game.map.MapActivity;
import com.misavex.btlmsg.view.module.game.settings.SettingsActivity;
import com.misavex.btlmsg.view.module.registration.private_police.PrivatePoliceActivity;
import com.misavex.btlmsg.view.module.registration.type_number.TypeNumberActivity;
import com.misavex.btlmsg.view.module.start_app.onboarding.BackGroundModeFaqActivity;
import com.misavex.btlmsg.view.module.start_app.start.StartActivity;
import com.misavex.btlmsg.view.module.start_app.welcome.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.UUID;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubserver.ServerState;

/** Issue 9: settings, account, background mode and notifications, driven as a user taps, against the server. */
public class SettingsTest extends ScreenTest {
    /**
     * Every event the default EventBus delivers to onEvent. It is read and written under its own
     * lock, because onEvent may run on a posting thread while the test is reading.
     */
    private final List<Object> events = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Before
    public void listen() {
        // Registration needs at least one @Subscribe method. Because onEvent takes Object,
        // EventBus's default event inheritance delivers every posted event to it.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        // Unregistering after each test keeps the bus from holding test instances across runs.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        synchronized (events) {
            events.add(event);
        }
    }

    // ------------------------------------------------------------------ job 1: settings

    @Test
    public void settingsShowsTheRegisterViewThenTheNumberOpensAboutAndMailAndChangesTheNumber() throws Exception {
        signIn();
        SettingsActivity anonymous = openSettings();
        // An account without a phone sees the register button and not the account button.
        waitUntil(() -> visible(anonymous, R.id.settings_activity_register_btn));
        assertFalse(visible(anonymous, R.id.settings_activity_account_btn));
        registerPhone(anonymous, "41791110002");
        // A fresh settings screen is needed, because registerPhone ends with the old one finished.
        SettingsActivity settings = openSettings();
        waitUntil(() -> "+41791110002".equals(text(settings, R.id.settings_activity_phone_number)));
        assertFalse(visible(settings, R.id.settings_activity_register_btn));

        click(settings, R.id.settings_activity_about_btn);
        // The about screen's three buttons each open a web screen loading a static page from the
        // server's base URL, and back closes that web screen again.
        Activity about = shown();
        String[] pages = {"terms", "privacy", "impressum"};
        int[] buttons = {R.id.terms_btn, R.id.police_btn, R.id.impressum_btn};
        for (int i = 0; i < 3; i++) {
            click(about, buttons[i]);
            WebView page = shown().findViewById(R.id.webview);
            assertEquals(server.baseUrl() + "static/" + pages[i] + ".html", shadowOf(page).getLastLoadedUrl());
            back();
        }
        back();

        click(settings, R.id.settings_activity_contact_us_btn);
        // The contact button starts a chooser that wraps a SENDTO mail intent.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@company.example", mail.getDataString());

        click(settings, R.id.settings_activity_change_number_btn);
        // Only the national digits are typed, while the server keys the code by country code plus
        // digits.
        Activity confirm = sendNumber(shown(), "791110003");
        typeCode(confirm, server.lastCode("41791110003"));
        Activity done = waitForNext();
        // The confirmation screen shows the new number with its plus sign.
        assertTrue(visibleTexts(done).toString().contains("+41791110003"));
        click(done, R.id.update_phone_activity_ok_btn);
        Intent map = shadowOf(done).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // CLEAR_TOP returns to the map already open instead of stacking a new one.
        assertTrue("back to the open map", (map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The server stores the new phone without a plus sign.
        assertEquals("41791110003", user().phone);
    }

    // ------------------------------------------------------------------ job 2: background mode

    @Test
    public void backgroundModeAsksOnceAndSendsLocationBatchesWhileAway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system creates this manifest provider at start: it lets ProcessLifecycleOwner count the screens.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.misavex.btlmsg.lifecycle-trojan");
        signIn();
        SettingsActivity settings = openSettings();
        Switch background = settings.findViewById(R.id.settings_activity_switcher_background);
        // The first tap on the switch opens the background-mode FAQ, and "activate later" closes
        // it.
        background.performClick();
        click(shown(), R.id.onboarding_faq_activate_later);
        back();
        assertTrue("later leaves the switch as it was set", background.isChecked() && LocalData.INSTANCE.isBackgroundMode());
        // Two more taps turn the mode off and on again. No screen may start, because the FAQ only
        // appears once.
        background.performClick();
        background.performClick();
        assertNull("the FAQ shows once", shadowOf(app).peekNextStartedActivity());
        assertTrue(LocalData.INSTANCE.isBackgroundMode());
        // The map opens the same FAQ: "activate now" turns the mode on.
        Activity fromMap = show(new Intent(app, BackGroundModeFaqActivity.class));
        click(fromMap, R.id.onboarding_faq_activate_background_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(fromMap).getResultCode());
        back();
        while (shadowOf(app).getNextStoppedService() != null) ;

        // Stopping the last screen sends the app to the background. ProcessLifecycleOwner reports
        // this only after a short delay, so the looper is advanced by one second.
        screens.peek().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Going to the background starts CLocationService. The test builds that service itself
        // from the recorded intent, after granting location permission.
        Intent run = shadowOf(app).getNextStartedService();
        assertEquals(CLocationService.class.getName(), run.getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<CLocationService> service = Robolectric.buildService(CLocationService.class, run).create().startCommand(0, 1);
        idle();
        // The service runs in the foreground with notification id 1, a "Location Service" title
        // and a small badge icon.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Location Service", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationCompat.BADGE_ICON_SMALL, shadowOf(service.get()).getLastForegroundNotification().getBadgeIconType());
        ServerState.User user = user();
        LocationManager locations = app.getSystemService(LocationManager.class);
        // The first fix goes through the location manager, and its batch is sent to the server.
        shadowOf(locations).simulateLocation(fix(0));
        idle();
        // The next fix comes in offline while the reply to the first batch still waits on the main thread.
        for (long end = System.currentTimeMillis() + 20_000; user.bgLocations.isEmpty() || shadowOf(Looper.getMainLooper()).isIdle(); )
            assertTrue("no reply to the first batch", System.currentTimeMillis() < end);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, fix 1 reaches the service offline. The network is restored
        // before the looper runs the pending reply.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        service.get().onLocationChanged(fix(1));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        idle();
        shadowOf(locations).simulateLocation(fix(2));
        // Three stored fixes show that the offline fix was kept and sent later.
        waitUntil(() -> user.bgLocations.size() == 3);
        // fix(i) uses latitude 47.1 + i, so the first two batches hold 47.1 and then 48.1, proving
        // the offline fix kept its order.
        assertEquals(47.1, user.bgLocations.get(0).get("lat").getAsDouble(), 1e-9);
        assertEquals(48.1, user.bgLocations.get(1).get("lat").getAsDouble(), 1e-9);

        // Bringing the screen back to the foreground stops the location service.
        screens.peek().restart().resume();
        idle();
        assertEquals(CLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    // ------------------------------------------------------------------ job 3: account

    @Test
    public void logOutEndsTheSessionAndAStaleSessionsErrorTwoStaysSilent() throws Exception {
        signIn();
        registerPhone(openSettings(), "41791110004");
        Activity account = openAccount();
        click(account, R.id.account_activity_logout_btn);
        Activity logout = shown();
        // The access token is read before logging out, because logging out clears the stored
        // token.
        String access = TokenDataBase.INSTANCE.getConstantUserToken().getAccess_token();
        click(logout, R.id.log_out_activity_log_out_btn);
        assertTrue(waitForNext() instanceof WelcomeActivity);
        // The server no longer knows the token, and the app holds none.
        assertFalse(server.state().tokens.containsKey(access));
        assertNull(TokenDataBase.INSTANCE.getConstantUserToken());

        // A second log-out screen opened with no session left gets a 401 from the server.
        Activity stale = show(new Intent(RuntimeEnvironment.getApplication(), LogOutActivity.class));
        // Clearing the list ensures waitForEvent returns the reply to this tap and not an earlier
        // one.
        events.clear();
        click(stale, R.id.log_out_activity_log_out_btn);
        assertEquals(401, waitForEvent(LogOutEvent.class).getResponseUserLogOut().code());
        // Error 401 shows no error block, does not finish the screen and starts nothing.
        assertFalse(visible(stale, R.id.log_out_activity_whoops_block));
        assertFalse(stale.isFinishing());
        assertNull(shadowOf(stale).getNextStartedActivity());
    }

    @Test
    public void deleteAccountAtOnceOrWithTheSmsCode() throws Exception {
        signIn();
        SettingsActivity settings = openSettings();
        waitUntil(() -> visible(settings, R.id.settings_activity_delete_account_btn));
        click(settings, R.id.settings_activity_delete_account_btn);
        Activity delete = shown();
        // The id is taken before deleting, since user needs the token that deleting removes.
        long anonymous = user().id;
        // An account without a phone is deleted at once, without a code.
        click(delete, R.id.delete_acc_btn);
        assertTrue(waitForNext() instanceof WelcomeActivity);
        assertFalse(server.state().users.containsKey(anonymous));
        assertNull(TokenDataBase.INSTANCE.getConstantUserToken());

        closeAll();    // Welcome goes, or it would answer the next sign-in
        signIn();
        registerPhone(openSettings(), "41791110005");
        long registered = user().id;
        Activity account = openAccount();
        click(account, R.id.account_activity_delete_account_btn);
        Activity deleteRegistered = shown();
        click(deleteRegistered, R.id.delete_acc_btn);
        Activity confirm = waitForNext();
        // A phone account needs the code the server sent to that phone before it is deleted.
        String code = server.lastCode("41791110005");
        // Types a code that surely differs from the sent one: 1111 when the code is 0000,
        // otherwise 0000.
        typeCode(confirm, code.equals("0000") ? "1111" : "0000");
        waitForEvent(ConfirmDeleteAccountEvent.class);
        assertEquals(R.drawable.background_error_edit,
                shadowOf(confirm.findViewById(R.id.confirmation_screen_activity_code).getBackground()).getCreatedFromResId());
        // A wrong code marks the field with the error background and leaves the account in place.
        assertTrue(server.state().users.containsKey(registered));
        typeCode(confirm, code);
        assertTrue(waitForNext() instanceof WelcomeActivity);
        assertFalse(server.state().users.containsKey(registered));
    }

    @Test
    public void freezeSignsOutAndRegisteringThatPhoneAgainUnfreezes() throws Exception {
        signIn();
        registerPhone(openSettings(), "41791110006");
        long frozen = user().id;
        Activity account = openAccount();
        click(account, R.id.account_activity_freeze_btn);
        Activity freeze = shown();
        click(freeze, R.id.freeze_btn);
        assertTrue(waitForNext() instanceof WelcomeActivity);
        // Freezing keeps the account on the server, flags it as frozen and signs the app out.
        assertTrue(server.state().users.get(frozen).frozen);
        assertNull(TokenDataBase.INSTANCE.getConstantUserToken());

        closeAll();
        signIn();
        SettingsActivity settings = openSettings();
        waitUntil(() -> visible(settings, R.id.settings_activity_register_btn));
        click(settings, R.id.settings_activity_register_btn);
        Activity register = shown();
        click(register, R.id.register_btn);
        // Registering a frozen account's phone from a new anonymous session leads to the unfreeze
        // screen.
        Activity unfreeze = sendNumber(shown(), "791110006");
        assertTrue(unfreeze instanceof InfoUnFreezeAccount);
        click(unfreeze, R.id.unfreeze_btn);
        Activity confirm = waitForNext();
        typeCode(confirm, server.lastCode("41791110006"));
        // The right code finishes the confirmation screen, and back hands its result to the
        // unfreeze screen, which then finishes.
        waitUntil(confirm::isFinishing);
        back();
        assertTrue(unfreeze.isFinishing());
        assertFalse(server.state().users.get(frozen).frozen);
        // Unfreezing moves the session back onto the frozen account, so its id is the current user
        // again.
        assertEquals(frozen, user().id);
    }

    // ------------------------------------------------------------------ job 4: push

    @Test
    public void pushMessageNotifiesAndAHiddenOneOnlySetsTheBadge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Push fields arrive as string extras on the messaging intent, including the badge count
        // and the is_hidden flag.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, BMFireBaseMessagingService.class)
                .putExtra("title", "A bottle").putExtra("subtitle", "near you").putExtra("badge", "2")
                .putExtra("message", "Open it").putExtra("is_hidden", "false");
        Robolectric.buildService(BMFireBaseMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("A bottle", shown.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens StartActivity.
        assertEquals(StartActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // A launcher that shows badges.
        Intent badgeUpdate = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = launcher.resolvePackageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.Badges";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(badgeUpdate, launcher);
        // Reuses the same intent as a hidden push with badge 5.
        push.putExtra("badge", "5").putExtra("is_hidden", "true");
        Robolectric.buildService(BMFireBaseMessagingService.class, push).create().startCommand(0, 2);
        // A hidden push adds no notification and only broadcasts BADGE_COUNT_UPDATE with
        // badge_count 5.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent ->
                badgeUpdate.getAction().equals(sent.getAction()) && sent.getIntExtra("badge_count", 0) == 5));
        // A push without message and is_hidden is shown with its title.
        Intent plain = new Intent(push.getAction()).setClass(app, BMFireBaseMessagingService.class).putExtra("title", "News");
        Robolectric.buildService(BMFireBaseMessagingService.class, plain).create().startCommand(0, 3);
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> "News".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    // ------------------------------------------------------------------ job 5: screens no code starts

    @Test
    public void screensThatNoCodeStartsDoTheirJob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The update screen's OK opens the app's store page through a market URI and finishes.
        Activity update = show(new Intent(app, InfoUpdateAppActivity.class));
        click(update, R.id.confirmations_error_ok_btn);
        assertEquals("market://details?id=com.misavex.btlmsg", shadowOf(update).getNextStartedActivity().getDataString());
        assertTrue(update.isFinishing());

        Activity limit = show(new Intent(app, InfoLimitCodeActivity.class));
        click(limit, R.id.confirmations_error_ok_btn);
        assertTrue(limit.isFinishing());

        // The privacy screen's Next does nothing until the read box is ticked, and then it starts
        // the number screen.
        Activity police = show(new Intent(app, PrivatePoliceActivity.class));
        click(police, R.id.private_police_activity_base_btn_next);
        assertNull("not accepted yet", shadowOf(police).getNextStartedActivity());
        police.findViewById(R.id.private_police_is_read_block).performClick();
        click(police, R.id.private_police_activity_base_btn_next);
        assertEquals(TypeNumberActivity.class.getName(), shadowOf(police).getNextStartedActivity().getComponent().getClassName());

        // The went-wrong screen offers a retry button.
        Activity wrong = show(new Intent(app, InfoWentWrongActivity.class));
        assertTrue(visible(wrong, R.id.went_wrong_retry_btn));
    }

    @Test
    public void facebookSharingOpensTheShareDialogWithTheDaysPicture() throws Exception {
        // The picture is named after today's date inside the misavex folder of external storage,
        // where the sharing screen looks for the day's picture.
        File picture = new File(new File(Environment.getExternalStorageDirectory(), "misavex"),
                DateFormat.format("yyyy-MM-dd", new Date()) + "_bottle.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Activity sharing = show(new Intent(RuntimeEnvironment.getApplication(), FaceBookSharingActivity.class));
        // The person is signed in to Facebook, so the SDK can share a photo through its web dialog.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-user",
                null, null, null, null, null, null));
        click(sharing, R.id.facebook_activity_share_btn);
        // The share button launches FacebookActivity for a result, carrying the share arguments as
        // a bundle.
        Intent dialog = shadowOf(sharing).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        Bundle share = dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        // The media URI's path holds the call id and the attachment name, which
        // NativeAppCallAttachmentStore uses to find the stored copy.
        Uri media = Uri.parse(share.getStringArray("media")[0]);
        File attached = NativeAppCallAttachmentStore.openAttachment(
                UUID.fromString(media.getPathSegments().get(0)), media.getPathSegments().get(1));
        assertTrue("the picture goes with the dialog", attached.length() > 0);
        // The original picture is deleted once it has been attached.
        assertFalse(picture.exists());
    }

    // ------------------------------------------------------------------ helpers

    /** Registers the phone from settings' register view as a player does: Register, number, SMS code, success. */
    private void registerPhone(SettingsActivity settings, String phone) throws Exception {
        // Register, number, code, success. Each back pops one finished screen: confirmation,
        // number, success, and finally the register screen, whose result finishes settings.
        waitUntil(() -> visible(settings, R.id.settings_activity_register_btn));
        click(settings, R.id.settings_activity_register_btn);
        click(shown(), R.id.register_btn);
        // substring(2) drops the two-digit country code, because the number screen already shows
        // +41.
        Activity confirm = sendNumber(shown(), phone.substring(2));
        typeCode(confirm, server.lastCode(phone));
        waitUntil(confirm::isFinishing);
        back();
        back();
        click(shown(), R.id.register_success_btn);
        back();
        back();
        assertTrue(settings.isFinishing());
        assertEquals(phone, user().phone);
    }

    /** The server's account behind the token the app holds now. */
    private ServerState.User user() {
        // Looks up the account through the token the app holds now, so it stays correct when the
        // server has more than one account.
        ServerState.Token t = server.state().tokens.get(TokenDataBase.INSTANCE.getConstantUserToken().getAccess_token());
        return server.state().users.get(t.userId);
    }

    /** Opens settings with the intent the map's settings button sends. */
    private SettingsActivity openSettings() throws Exception {
        return show(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
    }

    /** Settings in the account view of a registered user, then its account screen. */
    private Activity openAccount() throws Exception {
        SettingsActivity settings = openSettings();
        waitUntil(() -> visible(settings, R.id.settings_activity_account_btn));
        click(settings, R.id.settings_activity_account_btn);
        return shown();
    }

    /** Types the number once the default country is in and taps Next: answers the next screen. */
    private Activity sendNumber(Activity number, String digits) throws Exception {
        // Waits only for a code of any value, not for +41 specifically.
        waitUntil(() -> !text(number, R.id.type_your_number_count_code).isEmpty());
        ((EditText) number.findViewById(R.id.type_your_number_count_number)).setText(digits);
        click(number, R.id.type_your_number_next_btn);
        return waitForNext();
    }

    private void typeCode(Activity confirm, String code) {
        ((EditText) confirm.findViewById(R.id.confirmation_screen_activity_code)).setText(code);
        idle();
    }

    /** Waits for a server reply to make the top screen start another one, and shows that one. */
    private Activity waitForNext() throws Exception {
        // peek leaves the intent in the queue, so shown still finds it.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shown();
    }

    /**
     * Shows the screen over the current one, which pauses and stops as on a device (and so leaves
     * EventBus); a finished screen below goes, and a new task clears them all.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T show(Intent intent) throws Exception {
        // CLEAR_TASK empties the stack first, as Android does for such an intent.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) closeAll();
        ActivityController<? extends Activity> under = screens.peek();
        // The screen below is paused before the new one is built and stopped only afterwards,
        // following the order Android uses when one activity covers another.
        if (under != null) under.pause();
        ActivityController<T> screen = Robolectric.buildActivity(
                (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        if (under != null) {
            under.stop();
            // A screen below that has already finished is destroyed and dropped, so back never
            // returns to it.
            if (under.get().isFinishing()) screens.pop().destroy();
        }
        screens.push(screen);
        idle();
        return screen.get();
    }

    /** The screen that the app started last, shown. */
    private Activity shown() throws Exception {
        Intent intent = null;
        // Drains every started intent and keeps the newest, dropping any older ones.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) intent = i;
        assertNotNull("no screen was started", intent);
        return show(intent);
    }

    /** The top screen closes: the one below comes back with its result, if it asked for one. */
    private void back() {
        ActivityController<? extends Activity> top = screens.pop();
        ActivityController<? extends Activity> under = screens.peek();
        // Pauses the top, restarts the one below, hands it the result, resumes it, and only then
        // stops and destroys the top, as Android does when a screen closes.
        top.pause();
        under.restart();
        try {
            shadowOf(under.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(),
                    shadowOf(top.get()).getResultIntent());
        } catch (NullPointerException noResultAskedFor) {
            // Robolectric knows no request code for this screen.
        }
        under.resume();
        top.stop().destroy();
        idle();
    }

    @After
    public void closeAll() {
        // Only the top screen is resumed, so it alone needs pausing and stopping before being
        // destroyed. This also runs mid-test, after which the deque is empty.
        if (!screens.isEmpty()) screens.pop().pause().stop().destroy();
        while (!screens.isEmpty()) screens.pop().destroy();
    }

    /** A GPS fix, three minutes after the one before. */
    private static Location fix(int i) {
        // For example, fix(2) has latitude 49.1, a time 360000 ms ahead and an elapsed time 360
        // seconds ahead, in nanoseconds.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.1 + i);
        fix.setLongitude(8.5);
        fix.setTime(System.currentTimeMillis() + i * 180_000L);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 180_000_000_000L);
        return fix;
    }

    /** Waits until the app's EventBus has carried a reply of this type to the screens. */
    private <T> T waitForEvent(Class<T> type) throws Exception {
        // The wait reads the list under its lock, because delivery may happen on another thread.
        waitUntil(() -> {
            synchronized (events) {
                return events.stream().anyMatch(type::isInstance);
            }
        });
        // Running the looper afterwards lets the screen's own handling of the event finish before
        // the test checks the screen.
        idle();
        synchronized (events) {
            // Returns the first recorded event of that type, which is why callers clear the list
            // before the action they are waiting on.
            return type.cast(events.stream().filter(type::isInstance).findFirst().get());
        }
    }

    private static void click(Activity activity, int id) {
        // When the id is missing, the failure message names the screen and its visible texts.
        assertNotNull(activity.getClass().getSimpleName() + " " + visibleTexts(activity), activity.findViewById(id));
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails the test.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
