/*
 * Drives the wallet, withdrawal and favourites screens under Robolectric against a stub server,
 * whose state the tests both read and change directly. Every test first calls signInAndSave, which
 * signs in once and saves discounts through the app's own LikeBottle jobs, so each screen loads
 * what the server holds. The user field is set by signIn and read by most helpers and assertions,
 * so signing in must come first. The helpers advance the paused main looper by hand: settle runs
 * everything that falls due, frames runs one task at a time. Others synthesize touches and draw
 * lists so that swipes and animations progress, and an @After check fails a test in which an
 * EventBus handler logged an error.
 */
package com.misavex.btlmsg.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.misavex.btlmsg.R;
import com.misavex.btlmsg.ScreenTest;
import com.misavex.btlmsg.application.App;
import com.misavex.btlmsg.application.LocalData;
import com.misavex.btlmsg.model.entity.DiscountEntity;
import com.misavex.btlmsg.model.entity.PayPalEmailBody;
import com.misavex.btlmsg.model.jobs.LikeBottle;
import com.misavex.btlmsg.model.jobs.PayPal;
import com.misavex.btlmsg.presenter.game.map.MapPresenter;
import com.misavex.btlmsg.view.module.game.bottles.discount.BottleDiscountActivity;
import com.misavex.btlmsg.view.module.game.info.InfoRateUsActivity;
import com.misavex.btlmsg.view.module.game.likes.LikeActivity;
import com.misavex.btlmsg.view.module.game.map.MapActivity;
import com.misavex.btlmsg.view.module.game.wallet.DeleteCardActivity;
import com.misavex.btlmsg.view.module.game.wallet.SuccessFeedbackActivity;
import com.misavex.btlmsg.view.module.game.wallet.WalletActivity;
import com.misavex.btlmsg.view.module.game.wallet.WalletSuccessSentMoneyActivity;
import com.misavex.btlmsg.view.module.game.wallet.WalletWithdrawActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import stubserver.ServerState;

/** The wallet, the withdrawal and the favourites, driven as a user taps and swipes, against the server. */
public class WalletTest extends ScreenTest {
    /**
     * The stub server's record of the signed-in user; tests set its balance and unseen set before
     * opening a screen, and read its wallet, deleted and transactions afterwards to see what the
     * app sent.
     */
    private ServerState.User user;

    /** Signs in (once) and saves the seeded discounts (by index) through the app's own jobs; answers their ids. */
    private List<Long> signInAndSave(int... indexes) throws Exception {
        // Sign-in runs only while user is null, so a second call in the same test keeps the
        // session and only saves more discounts.
        if (user == null) signIn();
        List<Long> seeded = new ArrayList<>(), saved = new ArrayList<>();
        // Indexes pick from this list in the order the server's item map yields its discount
        // items, so index 0 means the first discount found, not an item id.
        for (ServerState.Item it : server.state().items.values()) if (it.discount) seeded.add(it.id);
        for (int i : indexes) {
            long id = seeded.get(i);
            App.Companion.getJobManager().addJobInBackground(new LikeBottle(String.valueOf(id), null, null));
            // Waiting on the server's wallet rather than on the job means each save has reached
            // the server before the next job is queued.
            waitUntil(() -> user.wallet.contains(id));
            saved.add(id);
        }
        return saved;
    }

    @Override
    protected void signIn() throws Exception {
        super.signIn();
        // Takes the first user the server's map yields, which the tests treat as the one just
        // signed in.
        user = server.state().users.values().iterator().next();
    }

    /** The wallet as the map's wallet button (LikesButtonClickListener) opens it, once its list has come. */
    private WalletActivity openWallet() throws Exception {
        // A plain intent with no extras, so the wallet starts on its own rather than for a result
        // from the map.
        return openWallet(new Intent(RuntimeEnvironment.getApplication(), WalletActivity.class));
    }

    private WalletActivity openWallet(Intent intent) throws Exception {
        WalletActivity wallet = start(intent);
        // A zero item count is also true before the list has loaded, so an empty wallet counts as
        // ready only once the empty-list block is showing.
        waitUntil(() -> list(wallet).getAdapter().getItemCount() == user.wallet.size()
                && (user.wallet.size() > 0 || wallet.findViewById(R.id.wallet_activity_item_empty_list_block).isShown()));
        // Gives the pending layout passes time to run, so the rows have view holders when tests
        // look them up.
        settle(50);
        return wallet;
    }

    private static RecyclerView list(Activity a) {
        // Any activity that is not a LikeActivity is taken to be the wallet.
        return a.findViewById(a instanceof LikeActivity ? R.id.like_activity_recycler : R.id.wallet_activity_recycler);
    }

    private static View row(Activity a, int position) {
        // findViewHolderForAdapterPosition answers null for a row that is not laid out, so callers
        // scroll a row into view before asking for it.
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void settle(long ms) {
        // idleFor moves the paused looper's clock forward by ms and runs every task due by then,
        // including animation frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper's tasks one at a time for ms of its clock; settle would run animation frames to the animations' end. */
    private static void frames(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        // The loop ends at the time budget or once no task is queued; runOneTask moves the clock
        // to each task's time, so repeating animators advance step by step instead of jumping to
        // their end.
        while (SystemClock.uptimeMillis() < end && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** The expanded copy of the last tapped card. */
    private static View expanded(Activity a) {
        ViewGroup copy = a.findViewById(R.id.wallet_activity_item_copy_container);
        // While one copy is folding and another is growing, both sit in the container and the
        // newest is the last child; on an empty container getChildAt answers null.
        return copy.getChildAt(copy.getChildCount() - 1);
    }

    /** Taps a button of the bottom sheet that the screen shows. */
    private static void tapSheet(AppCompatActivity a, int button) {
        // The sheet is found by its tag, so it must already be shown and attached (callers idle
        // first), or getView is reached on a null fragment.
        Fragment sheet = a.getSupportFragmentManager().findFragmentByTag("bottomSheet");
        sheet.getView().findViewById(button).performClick();
        idle();
    }

    private static Intent startedBy(Activity a) throws InterruptedException {
        // The start follows a server reply, so the helper waits for it; peek leaves it queued and
        // get then removes it, so later checks see only later starts.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void touch(Activity a, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime and no meta keys are set;
        // dispatching through the decor view routes the event the way a real touch would reach the
        // list.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        a.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    private static void draw(View v) {
        // Nothing draws on its own under Robolectric, so whatever a list updates only while
        // drawing happens only through this call; the view must have a non-zero size for the
        // bitmap.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** EventBus swallows what a screen's handler throws; it only logs it. */
    @After
    public void noHandlerThrew() {
        // Entries below ERROR pass; an error entry fails the test, showing its message and stack
        // trace.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventBus"))
            assertTrue(item.msg + "\n" + android.util.Log.getStackTraceString(item.throwable), item.type < android.util.Log.ERROR);
    }

    @Test
    public void walletShowsTheSavedDiscountsTheBalanceAndTheRateOrTheEmptyBlock() throws Exception {
        // Saves nothing, leaving the signed-in user's wallet empty.
        signInAndSave();
        WalletActivity empty = openWallet();
        assertTrue(empty.findViewById(R.id.wallet_activity_item_empty_list_block).isShown());

        List<Long> ids = signInAndSave(0, 1);
        // The first card is marked seen, so only row 1 should show the new badge.
        user.unseen.remove(ids.get(0));
        // Set on the server before the wallet opens, so the toolbar coin must show exactly this
        // balance.
        user.balance = 10;
        WalletActivity wallet = openWallet();
        assertFalse(wallet.findViewById(R.id.wallet_activity_item_empty_list_block).isShown());
        assertEquals(String.valueOf(user.balance), text(wallet.getWindow().getDecorView(), R.id.wallet_activity_toolbar_coin));
        assertEquals("0.5 CHF", text(wallet.getWindow().getDecorView(), R.id.wallet_activity_toolbar_transactions_rate));
        // Expected discount text and colour resource for rows 0 and 1, in that order.
        int[] percent = {20, 15}, colour = {R.color.discount_30, R.color.discount_20};
        for (int i = 0; i < 2; i++) {
            ServerState.Item item = server.state().items.get(ids.get(i));
            View row = row(wallet, i);
            assertEquals(item.name, text(row, R.id.item_discount_wallet_activity_brand_name));
            assertEquals(percent[i] + "%", text(row, R.id.item_discount_wallet_activity_discount));
            assertEquals("Expires " + item.expireDate, text(row, R.id.item_discount_wallet_activity_expire_date));
            assertEquals(ContextCompat.getColor(wallet, colour[i]), ((ColorDrawable) row.findViewById(
                    R.id.item_discount_wallet_activity_discount_color).getBackground()).getColor());
            assertEquals(i == 1, row.findViewById(R.id.item_discount_wallet_activity_ic_isNew).isShown());
        }
    }

    @Test
    public void transactionsToggleShowsTheServersTransactions() throws Exception {
        signInAndSave(0);
        // At the limit the withdrawal goes through, which is why exactly one transaction is
        // awaited.
        user.balance = ServerState.WITHDRAW_LIMIT;
        App.Companion.getJobManager().addJobInBackground(new PayPal(new PayPalEmailBody("ann@example.com"), null));
        waitUntil(() -> user.transactions.size() == 1);
        WalletActivity wallet = openWallet();
        settle(500);
        RecyclerView transactions = wallet.findViewById(R.id.wallet_activity_toolbar_transactions_recycler);
        assertTrue(wallet.findViewById(R.id.wallet_activity_toolbar_transactions_block).getHeight() > 0);
        // The transactions block has height, but its list starts collapsed to zero.
        assertEquals(0, transactions.getLayoutParams().height);

        wallet.findViewById(R.id.wallet_activity_toolbar_transactions_btn).performClick();
        settle(300);
        // After the first tap the list opens to the height the test expects.
        assertEquals(100, transactions.getLayoutParams().height);
        View tx = transactions.findViewHolderForAdapterPosition(0).itemView;
        ServerState.Transaction sent = user.transactions.get(0);
        assertEquals(sent.date, text(tx, R.id.wallet_transaction_date_text));
        // The amount is shown as "$" followed by the float form of money, so money 5 reads "$5.0".
        assertEquals("$" + (float) sent.money, text(tx, R.id.wallet_transaction_currency_text));
        assertEquals(sent.status, text(tx, R.id.wallet_transaction_status_text));
        assertEquals(sent.description, text(tx, R.id.wallet_transaction_status_error_text));
        // Each transaction row's description starts collapsed.
        assertEquals(0, tx.findViewById(R.id.item_transaction_description_block).getLayoutParams().height);

        wallet.findViewById(R.id.wallet_activity_toolbar_transactions_btn).performClick();
        settle(300);
        assertEquals(0, transactions.getLayoutParams().height);
    }

    @Test
    public void expandedCardOpensItsLinkReportsRemovesAndTakesItsLocationToTheMap() throws Exception {
        List<Long> ids = signInAndSave(0, 1);
        ServerState.Item first = server.state().items.get(ids.get(0)), second = server.state().items.get(ids.get(1));
        // A numeric code on the first card; the last test gives a card a lettered one.
        first.code = "2020";
        // Without coordinates the second card's expanded view hides its location block.
        second.lat = second.lon = null;
        MapActivity map = start(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        map.findViewById(R.id.map_activity_wallet).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(map).getNextStartedActivityForResult();
        shadowOf(map).clearNextStartedActivities();   // Robolectric also logs it among the plain starts
        assertEquals(MapPresenter.OPEN_WALLET_REQUEST_CODE, opened.requestCode);
        // Opening the wallet from the map's own intent means its result goes back to the map.
        WalletActivity wallet = openWallet(opened.intent);

        row(wallet, 0).performClick();
        settle(300);
        assertEquals(first.name, text(expanded(wallet), R.id.item_expand_discount_wallet_activity_brand_name));
        expanded(wallet).findViewById(R.id.item_expand_discount_wallet_activity_web_block).performClick();
        // The web start is immediate, so no wait is needed before reading it.
        Intent web = shadowOf(wallet).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(first.link, web.getDataString());

        expanded(wallet).findViewById(R.id.item_expand_discount_wallet_activity_btn_feedback).performClick();
        // Lets the bottom sheet attach before tapSheet looks it up.
        idle();
        tapSheet(wallet, R.id.report);
        waitUntil(() -> first.reports.size() == 1);
        // The thanks screen opens only once the report has reached the server.
        assertEquals(SuccessFeedbackActivity.class.getName(), startedBy(wallet).getComponent().getClassName());

        row(wallet, 1).performClick();
        settle(300);
        assertEquals(View.GONE, expanded(wallet).findViewById(R.id.item_expand_discount_wallet_activity_location_block).getVisibility());
        expanded(wallet).findViewById(R.id.item_expand_discount_wallet_activity_btn_remove).performClick();
        // Remove only asks DeleteCardActivity for confirmation; it is never confirmed here, so the
        // card stays.
        ShadowActivity.IntentForResult delete = shadowOf(wallet).getNextStartedActivityForResult();
        assertEquals(DeleteCardActivity.class.getName(), delete.intent.getComponent().getClassName());
        // The id goes as an int extra, so the long id is compared through its int value.
        assertEquals(second.id, delete.intent.getIntExtra("arg_map_discount_id", -1));
        assertEquals(1, delete.intent.getIntExtra("position", -1));

        // Lets the second card's fold finish before the first is expanded again.
        settle(300);
        row(wallet, 0).performClick();
        settle(300);
        expanded(wallet).findViewById(R.id.item_expand_discount_wallet_activity_location_block).performClick();
        assertTrue(wallet.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wallet).getResultCode());
        Intent back = shadowOf(wallet).getResultIntent();
        // The destination is packed as longitude first, then latitude.
        assertArrayEquals(new double[]{first.lon, first.lat}, back.getDoubleArrayExtra("arg_map_location_point_route_destination"), 1e-9);
        assertEquals(first.id, back.getIntExtra("arg_map_discount_id", -1));
        assertEquals(Long.valueOf(first.id), back.<DiscountEntity>getParcelableExtra("discount").getId());

        // back on the map, its popup opens the discount's card, which its button closes
        shadowOf(map).receiveResult(opened.intent, Activity.RESULT_OK, back);
        // Runs the map's result handling so the popup is shown.
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.popup_open_discount_open_btn).performClick();
        // Robolectric does not start the requested activity itself, so the card is started from
        // the intent the popup asked for.
        BottleDiscountActivity card = start(shadowOf(map).getNextStartedActivityForResult().intent);
        assertEquals(first.name, ((TextView) card.findViewById(R.id.bottle_discount_activity_brand_name)).getText().toString());
        TextView close = card.findViewById(R.id.bottle_discount_activity_save_btn);
        // A card opened from the map offers closing in place of saving.
        assertEquals("Close discount card", close.getText().toString());
        close.performClick();
        assertTrue(card.isFinishing());
    }

    @Test
    public void swipingARowAndTappingRemoveDeletesItOnTheServer() throws Exception {
        List<Long> ids = signInAndSave(0, 1, 2);
        user.unseen.remove(ids.get(1));
        // Only the first card stays unseen; once it is deleted no remaining card is new, which the
        // last assertion relies on.
        user.unseen.remove(ids.get(2));
        WalletActivity wallet = openWallet();
        RecyclerView list = list(wallet);
        View first = row(wallet, 0);
        int[] at = new int[2];
        first.getLocationOnScreen(at);
        // The finger lands at 90% of the row's width, halfway down; for a row 1000 wide at x 0
        // that is x 900.
        float y = at[1] + first.getHeight() / 2f, x = at[0] + first.getWidth() * 0.9f;
        touch(wallet, MotionEvent.ACTION_DOWN, x, y);
        // Eight moves of 10% each carry the finger to 80% of the width left of the start, 900 to
        // 100 in that example; each move is spaced by one frame and the list is drawn so the swipe
        // takes effect.
        for (int step = 1; step <= 8; step++) {
            settle(16);
            touch(wallet, MotionEvent.ACTION_MOVE, x - step * first.getWidth() * 0.1f, y);
            draw(list);
        }
        touch(wallet, MotionEvent.ACTION_UP, x - first.getWidth() * 0.8f, y);
        // Thirty frames of 16 ms, about 480 ms, let the release animation run with drawing.
        for (int frame = 0; frame < 30; frame++) {
            settle(16);
            draw(list);
        }
        // A tap 10 pixels inside the row's right edge, over the area the swipe uncovered.
        float button = at[0] + first.getWidth() - 10;
        touch(wallet, MotionEvent.ACTION_DOWN, button, y);
        touch(wallet, MotionEvent.ACTION_UP, button, y);
        settle(400);

        ShadowActivity.IntentForResult asked = shadowOf(wallet).getNextStartedActivityForResult();
        assertEquals(4000, asked.requestCode);
        assertEquals(ids.get(0).intValue(), asked.intent.getIntExtra("arg_map_discount_id", -1));
        // The confirmation screen is built from the requested intent, as Robolectric does not
        // launch it.
        ActivityController<DeleteCardActivity> confirm = Robolectric.buildActivity(DeleteCardActivity.class, asked.intent).setup();
        confirm.get().findViewById(R.id.delete_card_btn).performClick();
        // The screen finishes only after the server has handled the delete, so the server state is
        // checked after this wait.
        waitUntil(() -> confirm.get().isFinishing());
        assertFalse(user.wallet.contains(ids.get(0)));
        assertTrue(user.deleted.contains(ids.get(0)));

        // Hands the confirmation's result to the wallet, which drops the row.
        shadowOf(wallet).receiveResult(asked.intent, shadowOf(confirm.get()).getResultCode(), shadowOf(confirm.get()).getResultIntent());
        settle(50);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(server.state().items.get(ids.get(1)).name, text(row(wallet, 0), R.id.item_discount_wallet_activity_brand_name));
        // the row that showed the new first card shows no "new" badge for the card recycled into it
        assertFalse(row(wallet, 0).findViewById(R.id.item_discount_wallet_activity_ic_isNew).isShown());
    }

    @Test
    public void withdrawalBelowTheLimitShowsTheBannerAndAtItPaysByPayPal() throws Exception {
        signInAndSave(0);
        // One coin short of the limit.
        user.balance = ServerState.WITHDRAW_LIMIT - 1;
        WalletActivity poor = openWallet();
        poor.findViewById(R.id.wallet_activity_toolbar_withdraw_btn).performClick();
        assertTrue(poor.findViewById(R.id.wallet_error_withdrow_block).isShown());
        assertTrue(visibleTexts(poor).contains(poor.getString(R.string.minimum_withdrawal, "" + ServerState.WITHDRAW_LIMIT)));
        // Below the limit no screen is started, only the banner.
        assertNull(shadowOf(poor).getNextStartedActivity());
        // The banner hides again within three seconds.
        settle(3000);
        assertFalse(poor.findViewById(R.id.wallet_error_withdrow_block).isShown());

        user.balance = ServerState.WITHDRAW_LIMIT;
        WalletActivity wallet = openWallet();
        wallet.findViewById(R.id.wallet_activity_toolbar_withdraw_btn).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(wallet).getNextStartedActivityForResult();
        // The withdraw screen is asked for a result, so its outcome comes back to this wallet.
        assertEquals(3000, asked.requestCode);
        // left by back: the focus loss that comes with it rebuilds the coin animators, and none runs on once destroyed
        ActivityController<WalletWithdrawActivity> left = Robolectric.buildActivity(WalletWithdrawActivity.class, asked.intent).setup();
        // Focus gain starts the coin animators; frames then steps them for five seconds.
        left.get().onWindowFocusChanged(true);
        frames(5000);
        left.get().findViewById(R.id.withdraw_activity_back_btn).performClick();
        left.get().onWindowFocusChanged(false);
        left.pause().stop().destroy();
        // Its offset, read after destroy, must not move over the next 500 ms.
        View coins = left.get().findViewById(R.id.withdraw_activity_header_coin_group_two_copy);
        float at = coins.getTranslationY();
        frames(500);
        assertEquals(at, coins.getTranslationY(), 0f);
        ActivityController<WalletWithdrawActivity> withdraw = Robolectric.buildActivity(WalletWithdrawActivity.class, asked.intent).setup();
        EditText email = withdraw.get().findViewById(R.id.withdraw_type_your_email);
        // An address with no dot after the domain is refused on the device: the error icon shows
        // and no transaction reaches the server.
        email.setText("ann@example");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(100);
        assertTrue(withdraw.get().findViewById(R.id.withdraw_error_img).isShown());
        assertTrue(user.transactions.isEmpty());

        email.setText("ann@example.com");
        // The error icon clears as soon as the text changes, before any resubmit.
        assertFalse(withdraw.get().findViewById(R.id.withdraw_error_img).isShown());
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> withdraw.get().isFinishing());
        assertEquals(0, user.balance);
        assertEquals(ServerState.WITHDRAW_LIMIT, user.transactions.get(0).coins);
        assertEquals("ann@example.com", user.transactions.get(0).email);
        Intent sent = shadowOf(withdraw.get()).getNextStartedActivity();
        // The success screen forwards its result, so it goes to the wallet that started the
        // withdraw screen, not to the withdraw screen.
        assertTrue((sent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        withdraw.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(withdraw.get()));

        // the third success screen asks for a rating, and closes once it has
        LocalData.INSTANCE.setBottleCount(3);
        WalletSuccessSentMoneyActivity success = start(sent);
        success.findViewById(R.id.money_sent_ok_btn).performClick();
        assertFalse(success.isFinishing());
        settle(1000);
        assertEquals(InfoRateUsActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, LocalData.INSTANCE.getBottleCount());
        success.findViewById(R.id.money_sent_ok_btn).performClick();
        assertTrue(success.isFinishing());

        // On the forwarded result the wallet finishes and starts itself again, so the new wallet
        // reloads the zero balance.
        shadowOf(wallet).receiveResult(asked.intent, shadowOf(success).getResultCode(), null);
        assertTrue(wallet.isFinishing());
        assertEquals(WalletActivity.class.getName(), shadowOf(wallet).peekNextStartedActivity().getComponent().getClassName());
        WalletActivity refreshed = openWallet();
        assertEquals("0", text(refreshed.getWindow().getDecorView(), R.id.wallet_activity_toolbar_coin));
    }

    @Test
    @Config(qualifiers = "h200dp")
    public void favouritesOpenARowRemoveOneAndReportOne() throws Exception {
        List<Long> ids = signInAndSave(0, 1, 2);
        LikeActivity likes = start(new Intent(RuntimeEnvironment.getApplication(), LikeActivity.class));
        waitUntil(() -> list(likes).getAdapter().getItemCount() == 3);
        settle(50);

        // on a small screen, scrolled to the end: the adapter position of the last row is past its child index
        list(likes).scrollBy(0, 2000);
        settle(50);
        row(likes, 2).findViewById(R.id.like_settings).performClick();
        idle();
        tapSheet(likes, R.id.delete);
        waitUntil(() -> list(likes).getAdapter().getItemCount() == 2);
        settle(50);
        assertFalse(user.wallet.contains(ids.get(2)));
        // After the delete, both remaining rows are laid out.
        assertEquals(2, list(likes).getChildCount());

        // Row 0 must be on screen again before it can be looked up.
        list(likes).scrollToPosition(0);
        settle(50);
        // Favourites expand the row itself rather than a copy in a separate container.
        row(likes, 0).findViewById(R.id.like_main_container).performClick();
        settle(50);
        View open = row(likes, 0);
        assertTrue(open.findViewById(R.id.like_expanded_item).isShown());
        assertEquals(server.state().items.get(ids.get(0)).description, text(open, R.id.like_description_expanded));
        open.findViewById(R.id.like_setting_report_expanded).performClick();
        idle();
        tapSheet(likes, R.id.report);
        waitUntil(() -> server.state().items.get(ids.get(0)).reports.size() == 1);
        assertEquals(SuccessFeedbackActivity.class.getName(), startedBy(likes).getComponent().getClassName());

        // a report the server refuses (the bottle is gone) shows the whoops view, not the thanks
        server.state().items.get(ids.get(0)).removed = true;
        open.findViewById(R.id.like_setting_report_expanded).performClick();
        idle();
        tapSheet(likes, R.id.report);
        // Waits for either outcome so a wrong one fails at once instead of timing out, then
        // requires that no thanks screen was started.
        waitUntil(() -> likes.findViewById(R.id.like_activity_whoops_block).isShown() || shadowOf(likes).peekNextStartedActivity() != null);
        assertNull(shadowOf(likes).peekNextStartedActivity());
    }

    @Test
    public void aCardTappedWhileAnotherFoldsGrowsFromItsPlaceAndOneWithALetteredCodeTakesItsLocationToTheMap() throws Exception {
        List<Long> ids = signInAndSave(0, 1);
        // A lettered code, which must not stop the location from returning to the map.
        server.state().items.get(ids.get(1)).code = "SUMMER";
        WalletActivity wallet = openWallet();
        // Kept so its height can be read in the middle of the fold.
        ViewGroup copy = wallet.findViewById(R.id.wallet_activity_item_copy_container);
        row(wallet, 0).performClick();
        settle(300);
        copy.performClick();    // folds it back
        row(wallet, 1).performClick();    // while it folds
        assertTrue(copy.getLayoutParams().height > 0);    // it grows from the card's place, not from nothing
        settle(300);
        assertTrue(copy.isShown());
        expanded(wallet).findViewById(R.id.item_expand_discount_wallet_activity_location_block).performClick();
        // Even with a lettered code the location tap ends the wallet with an OK result.
        assertEquals(Activity.RESULT_OK, shadowOf(wallet).getResultCode());
    }
}
