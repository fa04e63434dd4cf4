/*
 * Drives the app's first-run and registration screens under Robolectric, one activity at a time,
 * against the server that the base test class provides. Each test taps views through click and
 * type, then follows the intent the app started. go shows the newest started screen as a
 * controller pushed on the screens deque, open starts a screen directly, and back pops a finished
 * top screen, hands its result to the screen below and resumes it. The field last carries the
 * newest started intent between lastStarted, waitFor and go, and go clears it once that screen is
 * shown. closeScreens tears down whatever screens are still open after each test.
 */
package com.misavex.btlmsg.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonParser;
import com.misavex.btlmsg.R;
import com.misavex.btlmsg.ScreenTest;
import com.misavex.btlmsg.application.LocalData;
import com.misavex.btlmsg.model.database.TokenDataBase;
import com.misavex.btlmsg.model.entity.ResendPhoneBody;
import com.misavex.btlmsg.view.module.game.info.InfoResendCodeCompleteActivity;
import com.misavex.btlmsg.view.module.game.info.InfoUnFreezeAccount;
import com.misavex.btlmsg.view.module.game.info.change_number.InfoDuplicatePhoneActivity;
import com.misavex.btlmsg.view.module.game.map.MapActivity;
import com.misavex.btlmsg.view.module.game.web.WebActivity;
import com.misavex.btlmsg.view.module.registration.confirmation.ConfirmationScreenActivity;
import com.misavex.btlmsg.view.module.registration.terms_user.TermsOfUseActivity;
import com.misavex.btlmsg.view.module.registration.type_name.TypeNameActivity;
import com.misavex.btlmsg.view.module.registration.type_number.CountryCodeActivity;
import com.misavex.btlmsg.view.module.registration.type_number.TypeNumberActivity;
import com.misavex.btlmsg.view.module.start_app.onboarding.OnBoardingActivity;
import com.misavex.btlmsg.view.module.start_app.register.RegisterActivity;
import com.misavex.btlmsg.view.module.start_app.register.RegisterSuccessActivity;
import com.misavex.btlmsg.view.module.start_app.welcome.WelcomeActivity;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServerState;

/** First run and registration (issue 5), screen by screen against the stand-in server. */
public class RegistrationTest extends ScreenTest {
    /** The server's default country is Switzerland (+41). */
    private static final String NUMBER = "791234567", PHONE = "41" + NUMBER;

    /** The open screens, top first: the one below stops while another covers it, as on a device. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Newest started intent seen by lastStarted. It is kept across calls because
     * getNextStartedActivity consumes each intent it returns. go, or the test itself, sets it back
     * to null once that screen is handled.
     */
    private Intent last;

    @After
    public void closeScreens() {
        // Only the top screen is still resumed. show has already paused and stopped every screen
        // below it, so those only need destroying.
        if (!screens.isEmpty()) screens.peek().pause().stop();
        while (!screens.isEmpty()) screens.pop().destroy();
    }

    @Test
    public void firstLaunchRunsFromWelcomeThroughOnboardingTermsAndRegistrationToTheMap() throws Exception {
        launchApp();
        // go asserts that the app started WelcomeActivity, then shows it with the very intent the
        // app sent.
        WelcomeActivity welcome = go(WelcomeActivity.class);
        click(welcome, R.id.welcome_activity_start_game_btn);     // terms not ticked: red box, no sign-in
        assertRed(welcome, R.id.welcome_activity_check_box);
        // Tapping Start with the box unticked must not reach the server, so it still holds no
        // account.
        assertTrue(server.state().users.isEmpty());
        signIn(welcome);
        // The account created by signing in must carry the device's current push token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user().pushToken);
        assertNotNull(TokenDataBase.INSTANCE.getConstantUserToken());

        OnBoardingActivity onBoarding = go(OnBoardingActivity.class);
        // Tapping this bottle switches the onboarding screen to its second page.
        click(onBoarding, R.id.bottle4);
        assertEquals(View.VISIBLE, onBoarding.findViewById(R.id.onboarding_second_page).getVisibility());
        ViewPager pager = onBoarding.findViewById(R.id.pager);
        // Visits pages 1 and 2 in turn and leaves the pager on page 2, where the indicator is
        // expected to be gone.
        for (int page = 1; page < 3; page++) {
            pager.setCurrentItem(page, false);                          // a swipe, without the scroll animation
            idle();
        }
        assertEquals(View.GONE, onBoarding.findViewById(R.id.indicator).getVisibility());   // last page: no more swiping
        click(onBoarding, R.id.onboarding_create_message_btn);
        // Advances the main looper by one second before the adventure button is expected to be
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, onBoarding.findViewById(R.id.onboarding_lets_start_adventure_btn).getVisibility());
        click(onBoarding, R.id.onboarding_lets_start_adventure_btn);

        TermsOfUseActivity terms = go(TermsOfUseActivity.class);
        TextView text = terms.findViewById(R.id.terms_use_activity_base_textview);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);   // the "Terms of Use" link
        idle();
        assertEquals(WebActivity.class.getName(), lastStarted().getComponent().getClassName());
        // Clears the web screen's intent, so the next lastStarted reports only screens started
        // after this point.
        last = null;
        click(terms, R.id.terms_use_activity_base_btn_next);       // not ticked: red box, stays
        assertRed(terms, R.id.terms_use_check_is_read_block);
        // Nothing new was started and last is null, so lastStarted returns null.
        assertNull(lastStarted());
        click(terms, R.id.terms_use_check_is_read_block);
        click(terms, R.id.terms_use_activity_base_btn_next);
        // The number and then the code the server issued for that phone, read back from its state.
        // A right code finishes the confirmation screen.
        enterCode(askCode(go(TypeNumberActivity.class), NUMBER), server.lastCode(PHONE));
        // back asserts that the popped screen finished, so both the confirmation and the number
        // screens must have closed, leaving the terms screen on top.
        assertTrue(back() instanceof TypeNumberActivity);
        assertTrue(back() instanceof TermsOfUseActivity);

        // By this point the profile screen is the newest started one, so go can show it.
        fillProfile(go(TypeNameActivity.class));
        waitFor(MapActivity.class);
        // The server stores the phone as country code plus digits, without a plus sign.
        assertEquals(PHONE, user().phone);
        assertEquals("Anna Muster", user().name);
    }

    @Test
    public void laterLaunchWithTheStoredTokenOpensTheMap() throws Exception {
        launchApp();
        signIn(go(WelcomeActivity.class));
        // A second launch finds the token stored by signIn, finishes at once and starts the map
        // instead of the welcome screen.
        assertTrue(launchApp().isFinishing());
        assertEquals(MapActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void numberScreenFillsTheDefaultCountryAndGetsACodeOrNamesTheError() throws Exception {
        launchApp();
        signIn(go(WelcomeActivity.class));
        TypeNumberActivity number = open(TypeNumberActivity.class);
        // The default country code is only filled in after the screen has loaded it, so the test
        // waits for it before checking the country name.
        waitUntil(() -> "+41".equals(text(number, R.id.type_your_number_count_code)));
        assertEquals("Switzerland", text(number, R.id.type_your_number_country));

        type(number, R.id.type_your_number_count_number, "12345");   // too short: marked, nothing sent
        click(number, R.id.type_your_number_next_btn);
        assertEquals(View.VISIBLE, number.findViewById(R.id.type_your_number_error_img).getVisibility());
        assertEquals(R.drawable.background_error_edit, backgroundOf(number, R.id.type_your_number_count_edit_num_block));
        // No entry in lastCodes shows that no code request reached the server.
        assertTrue(server.state().lastCodes.isEmpty());

        type(number, R.id.type_your_number_count_number, NUMBER);
        click(number, R.id.type_your_number_next_btn);
        waitFor(ConfirmationScreenActivity.class);
        // The confirmation screen receives the full number, with a plus sign, in the
        // arg_phone_number extra.
        assertEquals("+" + PHONE, last.getStringExtra("arg_phone_number"));
        assertNotNull(server.lastCode(PHONE));

        account("41790000005", false);                               // 5: the number is another account's
        type(number, R.id.type_your_number_count_number, "790000005");
        click(number, R.id.type_your_number_next_btn);
        waitFor(InfoDuplicatePhoneActivity.class);

        account("41790000029", true);                                // 29: that account is frozen
        type(number, R.id.type_your_number_count_number, "790000029");
        click(number, R.id.type_your_number_next_btn);
        waitFor(InfoUnFreezeAccount.class);
        // The unfreeze screen is handed the refused number, without a plus, inside a
        // ResendPhoneBody.
        assertEquals("41790000029", ((ResendPhoneBody) last.getSerializableExtra("object")).getPhone());
    }

    @Test
    public void countryPickedFromTheServersListComesBackToTheNumberScreen() throws Exception {
        // The app is neither launched nor signed in here; the number screen loads its country list
        // without either.
        TypeNumberActivity number = open(TypeNumberActivity.class);
        waitUntil(() -> "+41".equals(text(number, R.id.type_your_number_count_code)));
        click(number, R.id.type_your_number_country);
        CountryCodeActivity list = go(CountryCodeActivity.class);
        RecyclerView rows = list.findViewById(R.id.country_code_activity_recycler);
        // The list fills from the server, and the wait ends once the adapter holds every country
        // the server knows.
        waitUntil(() -> rows.getAdapter().getItemCount() == server.state().countries.size());
        // Only rows laid out as child views can be tapped, so the loop taps the row named Germany
        // among those.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.item_country_code_name)).getText().toString().equals("Germany")) row.performClick();
        }
        // The tapped row finishes the list, and its result, delivered by back, sets the code and
        // country on the number screen.
        assertTrue(back() instanceof TypeNumberActivity);
        assertEquals("+49", text(number, R.id.type_your_number_count_code));
        assertEquals("Germany", text(number, R.id.type_your_number_country));
    }

    @Test
    public void smsCodeWrongIsMarkedResentAndRightRegisters() throws Exception {
        launchApp();
        signIn(go(WelcomeActivity.class));
        ConfirmationScreenActivity confirmation = askCode(open(TypeNumberActivity.class), NUMBER);
        String code = server.lastCode(PHONE);
        // Types a code that surely differs from the one sent: 1111 when the sent code is 0000,
        // otherwise 0000.
        type(confirmation, R.id.confirmation_screen_activity_code, code.equals("0000") ? "1111" : "0000");
        waitUntil(() -> backgroundOf(confirmation, R.id.confirmation_screen_activity_code) == R.drawable.background_error_edit);
        assertFalse(confirmation.isFinishing());
        assertFalse(LocalData.INSTANCE.isAuthSuccess());

        // Removing the sent code means the check after the resend can only pass if a new code was
        // issued.
        server.state().lastCodes.remove(PHONE);
        click(confirmation, R.id.confirmation_screen_activity_resend_code);
        waitFor(InfoResendCodeCompleteActivity.class);
        assertNotNull(server.lastCode(PHONE));

        enterCode(confirmation, server.lastCode(PHONE));
        // The code screen answers RESULT_OK to whatever opened it, and the phone is kept locally
        // with its plus sign.
        assertEquals(Activity.RESULT_OK, shadowOf(confirmation).getResultCode());
        assertTrue(LocalData.INSTANCE.isAuthSuccess());
        assertEquals("+" + PHONE, LocalData.INSTANCE.getPhoneNumber());
        assertEquals(PHONE, user().phone);
    }

    @Test
    public void profileChecksNameAgeAndGenderThenIsSavedWithThePushTokenAndOpensTheMap() throws Exception {
        launchApp();
        signIn(go(WelcomeActivity.class));
        TypeNameActivity profile = open(TypeNameActivity.class);
        // A name containing digits is refused with the error image, before any date or gender is
        // set.
        type(profile, R.id.type_your_name_count_number, "R2D2");
        click(profile, R.id.type_your_name_next_btn);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.type_your_name_error_img).getVisibility());

        // A birth date exactly thirteen years back (month 0, day 1) makes the age error appear.
        Calendar tooYoung = Calendar.getInstance();
        tooYoung.add(Calendar.YEAR, -13);
        pickBirthDate(profile, tooYoung.get(Calendar.YEAR), 0, 1);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.age_message_error).getVisibility());

        type(profile, R.id.type_your_name_count_number, "Anna Muster");
        // DatePicker months count from zero, so month 0 is the first month. The server later
        // receives the date as day.month.year with the month plus one.
        pickBirthDate(profile, 2000, 0, 1);
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.age_message_error).getVisibility());
        click(profile, R.id.type_your_name_next_btn);                 // no gender yet
        assertEquals(View.VISIBLE, profile.findViewById(R.id.type_your_name_gender_error_img).getVisibility());

        // The push token is cleared on the server's record, so the final assert proves that saving
        // the profile sends it again.
        ServerState.User u = user();
        u.pushToken = null;
        click(profile, R.id.type_your_name_female_btn);
        server.state().users.remove(u.id);                            // the server refuses the first try
        click(profile, R.id.type_your_name_next_btn);
        waitUntil(() -> profile.findViewById(R.id.type_your_name_whoops_block).getVisibility() == View.VISIBLE);
        server.state().users.put(u.id, u);                            // Next works again after the error
        click(profile, R.id.type_your_name_next_btn);
        waitFor(MapActivity.class);
        // The profile screen finishes once it has started the map.
        assertTrue(profile.isFinishing());
        assertEquals("Anna Muster", u.name);
        assertEquals("female", u.gender);
        assertEquals("01.01.2000", u.age);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), u.pushToken);
    }

    @Test
    public void registerFromTheGameAnswersOkAfterTheCodeAndLaterJustCloses() throws Exception {
        launchApp();
        signIn(go(WelcomeActivity.class));
        RegisterActivity later = open(RegisterActivity.class);
        // Later closes the register screen with RESULT_CANCELED and starts nothing.
        click(later, R.id.register_later_btn);
        assertTrue(later.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(later).getResultCode());

        RegisterActivity register = open(RegisterActivity.class);
        click(register, R.id.register_btn);
        enterCode(askCode(go(TypeNumberActivity.class), NUMBER), server.lastCode(PHONE));
        // Pops the finished confirmation screen; the next back pops the number screen and returns
        // to the register screen with its result.
        back();
        assertTrue(back() instanceof RegisterActivity);
        // Having received the number screen's result, the register screen starts the success
        // screen.
        RegisterSuccessActivity success = go(RegisterSuccessActivity.class);
        click(success, R.id.register_success_btn);
        // Closing the success screen hands its result to the register screen, which then finishes
        // with RESULT_OK.
        back();
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals(PHONE, user().phone);
    }

    // ------------------------------------------------------------------ steps a user takes

    /** Welcome: tick the terms, Start; the server signs the device in and takes its push token. */
    private void signIn(WelcomeActivity welcome) throws Exception {
        // The box must be ticked before Start, or the start button only reddens it.
        click(welcome, R.id.welcome_activity_check_box);
        click(welcome, R.id.welcome_activity_start_game_btn);
        // waitFor leaves the onboarding intent in last, so the caller's go can show it.
        waitFor(OnBoardingActivity.class);
    }

    /** Number screen: the number behind the default country code, Next; the server sends a code. */
    private ConfirmationScreenActivity askCode(TypeNumberActivity number, String digits) throws Exception {
        // The digits are typed only after +41 appears, so they go behind the default country code.
        waitUntil(() -> "+41".equals(text(number, R.id.type_your_number_count_code)));
        type(number, R.id.type_your_number_count_number, digits);
        click(number, R.id.type_your_number_next_btn);
        // waitFor keeps the confirmation intent in last, and go then asserts its type and shows
        // it.
        waitFor(ConfirmationScreenActivity.class);
        return go(ConfirmationScreenActivity.class);
    }

    /** Code screen: the code as typed; four characters send it, a right one closes the screen. */
    private void enterCode(ConfirmationScreenActivity confirmation, String code) throws Exception {
        type(confirmation, R.id.confirmation_screen_activity_code, code);
        // Four typed characters send the code. Only a right code makes the screen finish, so a
        // wrong one leaves this wait to time out.
        waitUntil(confirmation::isFinishing);
    }

    /**
     * A valid name, an adult birth date and a gender, then Next; the caller waits for the map
     * itself.
     */
    private void fillProfile(TypeNameActivity profile) {
        type(profile, R.id.type_your_name_count_number, "Anna Muster");
        pickBirthDate(profile, 2000, 0, 1);
        click(profile, R.id.type_your_name_female_btn);
        click(profile, R.id.type_your_name_next_btn);
    }

    private static void pickBirthDate(Activity profile, int year, int month, int day) {
        click(profile, R.id.type_your_name_edit_age);
        // Tapping the age field opened a date picker, which is the latest dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // Confirming through the positive button delivers the date to the profile screen's
        // listener.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int backgroundOf(Activity activity, int id) {
        // Reports the drawable resource the view's background was created from, so tests can
        // compare it with R.drawable ids such as background_error_edit.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static void assertRed(Activity activity, int checkBox) {
        // An unticked box that blocks progress is tinted with material_red_400.
        assertEquals(ContextCompat.getColor(activity, R.color.material_red_400),
                ((CheckBox) activity.findViewById(checkBox)).getButtonTintList().getDefaultColor());
    }

    // ------------------------------------------------------------------ screens and server

    /** The screen the app started last since the last look, or null. */
    private Intent lastStarted() {
        // Drains every started intent that Robolectric has recorded and keeps the newest in last.
        // With none new it returns the one kept before, which is null after go has cleared it.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    private void waitFor(Class<? extends Activity> screen) throws InterruptedException {
        // Each check drains the queue, so the wait ends once the newest started screen is of the
        // given class, even if other screens were started before it.
        waitUntil(() -> lastStarted() != null && screen.getName().equals(last.getComponent().getClassName()));
    }

    /** Shows the screen the app started last, which must be of that type. */
    private <T extends Activity> T go(Class<T> type) {
        Intent intent = lastStarted();
        assertNotNull("no screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Clearing last means the next lastStarted reports only screens started after this one.
        last = null;
        return show(type, intent);
    }

    /** Opens a screen the way another part of the app would. */
    private <T extends Activity> T open(Class<T> type) {
        return show(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private <T extends Activity> T show(Class<T> type, Intent intent) {
        // The current top is paused and stopped before the new screen is built, as on a device. A
        // top that has already finished is destroyed and dropped, so back never returns to it.
        ActivityController<? extends Activity> below = screens.peek();
        if (below != null) {
            below.pause().stop();
            if (below.get().isFinishing()) screens.pop().destroy();
        }
        // setup takes the new activity through create, start and resume.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.push(screen);
        idle();
        return screen.get();
    }

    /** The top screen has finished: the one it covered gets its result and comes back. */
    private Activity back() {
        // Takes the finished screen off the deque and asserts it really finished before its result
        // is used.
        ActivityController<? extends Activity> top = screens.pop();
        assertTrue(top.get().isFinishing());
        top.pause().stop().destroy();
        ShadowActivity done = shadowOf(top.get());
        ActivityController<? extends Activity> below = screens.peek();
        // The screen below restarts, gets the result and only then resumes, matching the order in
        // which Android calls onActivityResult before onResume.
        below.restart();                                       // onRestart and onStart
        shadowOf(below.get()).receiveResult(top.get().getIntent(), done.getResultCode(), done.getResultIntent());
        below.resume();
        idle();
        return below.get();
    }

    private ServerState.User user() {
        // Returns the first account in the server's users map. That is the app's own account only
        // while account has not added others.
        return server.state().users.values().iterator().next();
    }

    /** Another device's account holding the phone, made over the server's API; frozen when asked. */
    private void account(String phone, boolean frozen) throws Exception {
        // Signing in with an empty body creates a separate account and returns its access_token.
        String token = new JsonParser().parse(post("user/signin", "{}", null)).getAsJsonObject()
                .get("access_token").getAsString();
        // Setting a phone takes two calls: the first makes the server issue a code, and the second
        // sends that code back with the phone.
        post("user/phone/set", "{\"phone\":\"" + phone + "\"}", token);
        post("user/phone/set", "{\"phone\":\"" + phone + "\",\"code\":\"" + server.lastCode(phone) + "\"}", token);
        // Freezing the account makes the number screen route to InfoUnFreezeAccount for that
        // phone.
        if (frozen) post("user/freeze", "{}", token);
    }

    /**
     * POSTs json to the server's base URL plus path, with a bearer token when one is given, and
     * returns the body text. try-with-resources closes the response.
     */
    private String post(String path, String json, String token) throws Exception {
        Request.Builder request = new Request.Builder().url(server.baseUrl() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json));
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        }
    }
}
