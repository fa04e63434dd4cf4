/*
 * Runs the map screen and the bottle cards end to end under Robolectric against the stub server.
 * openMap signs in, grants location, adds the two compass sensors, starts MapActivity and captures
 * its MapboxMap; fix then feeds GPS positions, which the app uploads and answers with bottle
 * markers. Taps and swipes are synthesised as MotionEvents, and each screen the app starts is
 * built with following or next. When a screen finishes, back hands its result to the screen below
 * it. Main-looper time is moved forward with later, which lets the app's 30 s upload timer and
 * animations run.
 */
package com.misavex.btlmsg.map;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.misavex.btlmsg.R;
import com.misavex.btlmsg.ScreenTest;
import com.misavex.btlmsg.push.manager.PushNotificationManager;
import com.misavex.btlmsg.view.module.game.bottles.MisaVexActivity;
import com.misavex.btlmsg.view.module.game.bottles.discount.BottleDiscountActivity;
import com.misavex.btlmsg.view.module.game.map.MapActivity;
import com.misavex.btlmsg.view.module.game.wallet.SuccessFeedbackActivity;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubserver.ServerState;
import stubserver.StubServer;

/**
 * The map and the bottles: fixes fed to Android's LocationManager reach the map through mapbox-android-core's engine
 * (it picks its Google engine, the Play services stand-in hands on to LocationManager), markers are tapped and cards
 * swiped as a user does, against the replacement server.
 */
public class MapTest extends ScreenTest {
    /**
     * The stub server's default position; here it returns six items, which together with the
     * user's own marker gives the seven markers the tests wait for.
     */
    private static final double LAT = StubServer.DEFAULT_LAT, LON = StubServer.DEFAULT_LON;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields are filled by openMap; mapboxMap is set only when the getMapAsync callback runs.
     */
    private MapActivity map;
    private MapboxMap mapboxMap;

    /** Signs in, then opens the map with location on and both compass sensors; the map promotes the token. */
    private void openMap() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // 3 is Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, so both GPS and network location count
        // as on.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, 3);
        // The sensors are added before the activity starts so that getDefaultSensor returns them,
        // as the compass test needs.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        map = start(new Intent(app, MapActivity.class));
        ((MapView) map.findViewById(R.id.mapView)).getMapAsync(m -> mapboxMap = m);
        // Runs the posted getMapAsync callback so that mapboxMap is set before openMap returns.
        idle();
    }

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    private LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The GPS provider reports a fix. */
    private void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // A 5 m accuracy with current wall-clock and elapsed-realtime stamps, so the fix is
        // neither stale nor coarse.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to every listener registered with LocationManager, then idle runs
        // whatever the delivery posted.
        shadowOf(locations()).simulateLocation(l);
        idle();
    }

    private static void later(long millis) {
        // Advances the main looper's clock by the given time and runs each task that falls due,
        // such as the 30 s upload timer after 31,000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits as waitUntil does, letting frames pass (layout, pre-draw, animations). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each poll first lets 10 ms of looper time pass, so frames and animations advance between
        // checks.
        waitUntil(() -> {
            later(10);
            return condition.getAsBoolean();
        });
    }

    private ServerState.User user() {
        return server.state().users.values().iterator().next();
    }

    private ServerState.Item item(String name) {
        // Fails with the missing name when no server item has it.
        for (ServerState.Item it : server.state().items.values()) if (name.equals(it.name)) return it;
        throw new AssertionError(name);
    }

    private Set<String> titles() {
        Set<String> titles = new HashSet<>();
        // Marker titles are "user" for the user's marker and the item id for each bottle.
        for (Marker m : mapboxMap.getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time 0 and metaState 0; only the action and the coordinates vary.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags the view by (dx, dy) and lets go. */
    private static void swipe(View v, float dx, float dy) {
        // Down at (100, 100), a move halfway, a move to the full offset, then up; 400 ms lets the
        // card's swipe animation finish.
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_MOVE, 100 + dx / 2, 100 + dy / 2);
        touch(v, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        touch(v, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
        later(400);
    }

    private static double mercatorY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        // Web Mercator y scaled to 0..1: 0 at the north edge, 1 at the south, 0.5 at the equator
        // (sin 0 = 0, log 1 = 0).
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Taps the bottle's marker on the map view (north up) and builds the card the map opens for it. */
    private MisaVexActivity open(ServerState.Item bottle) throws Exception {
        MapView view = map.findViewById(R.id.mapView);
        // Pixel width of the whole world at the current zoom: 512 px per world at zoom 0, times
        // density and 2^zoom; at zoom 14 and density 1 that is 512 × 16384 = 8,388,608 px.
        double size = 512 * view.getResources().getDisplayMetrics().density * Math.pow(2, mapboxMap.getCameraPosition().zoom);
        // The longitude difference as a fraction of 360°, scaled to pixels and measured from the
        // view's centre, where the camera target sits.
        double x = view.getWidth() / 2.0 + (bottle.lon - mapboxMap.getCameraPosition().target.getLongitude()) / 360 * size;
        // Mercator y grows southward, so a bottle north of the camera target gets a smaller y,
        // which matches screen coordinates with north up.
        double y = view.getHeight() / 2.0 + (mercatorY(bottle.lat) - mercatorY(mapboxMap.getCameraPosition().target.getLatitude())) * size;
        touch(view, MotionEvent.ACTION_DOWN, (float) x, (float) y - 24);   // the middle of the 48 px bottle icon
        touch(view, MotionEvent.ACTION_UP, (float) x, (float) y - 24);
        // The card starts only after the server has answered the open, so waiting is needed here
        // rather than next.
        MisaVexActivity card = following();
        // The card must be for the tapped bottle; -1 would mean the extra is missing.
        assertEquals(bottle.id, (long) card.getIntent().getLongExtra("arg_map_discount_id", -1));
        return card;
    }

    /** The screen the app starts next, once a server answer has started it. */
    private <T extends Activity> T following() throws Exception {
        // peek leaves the intent queued, so next can still take it once it is there.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return next();
    }

    /** The map with the bottles around the start position drawn, zoomed out so that all are on screen. */
    private void mapWithBottles() throws Exception {
        openMap();
        fix(LAT, LON);
        // Waits for all six bottles and the user marker before zooming.
        waitUntil(() -> mapboxMap.getMarkers().size() == 7);
        // Each click lowers the zoom by one, so three clicks take it from 17 to 14 and every
        // bottle fits on screen.
        for (int i = 0; i < 3; i++) click(map, R.id.map_activity_zoom_minus);
    }

    /** Hands the result the finished screen set to the screen that started it with that intent. */
    private static void back(Activity to, Intent started, Activity from) {
        // The started intent matches the result to the request the receiving screen made.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    private void report(Activity card, int feedbackButton) {
        // The feedback button opens a bottom sheet fragment tagged "bottomSheet"; its report
        // button sends the report.
        click(card, feedbackButton);
        DialogFragment sheet = (DialogFragment) ((android.support.v4.app.FragmentActivity) card)
                .getSupportFragmentManager().findFragmentByTag("bottomSheet");
        sheet.getView().findViewById(R.id.report).performClick();
        idle();
    }

    private BottleDiscountActivity fromPush(long bottleId) throws Exception {
        // The id is narrowed to int for the push; the first active notification's content
        // PendingIntent is then started as a tap on it would start it.
        new PushNotificationManager().send((int) bottleId);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return start(shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent());
    }

    @Test
    public void aFixShowsMeAndTheBottlesNearMeEvenAfterAnEmptyAnswer() throws Exception {
        // a home screen that takes ShortcutBadger's default broadcast (Robolectric has none, so applyCount would do nothing)
        ComponentName launcher = new ComponentName(app, "Launcher");
        // ShortcutBadger sends its count as a broadcast only when some receiver takes that action,
        // so one is registered.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        openMap();
        fix(LAT, LON);
        waitUntil(() -> mapboxMap.getMarkers().size() == 7);
        // The upload carried the fix's coordinates to the server unchanged.
        assertEquals(LAT, user().lat, 0);
        assertEquals(LON, user().lon, 0);
        Set<String> expected = new HashSet<>();
        expected.add("user");
        for (long id : server.state().items.keySet()) expected.add(String.valueOf(id));
        assertEquals(expected, titles());
        // The first marker sits at the fix's latitude.
        assertEquals(LAT, mapboxMap.getMarkers().get(0).getPosition().getLatitude(), 0);
        // The first fix leaves the camera at zoom 17.
        assertEquals(17, mapboxMap.getCameraPosition().zoom, 0);
        int badge = -1;
        // Later broadcasts overwrite earlier ones, so the last badge count wins; -1 stays when
        // none was sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) badge = i.getIntExtra("badge_count", badge);
        // One badge per bottle on the map: six.
        assertEquals(6, badge);

        later(31_000);   // the next upload waits for the 30 s timer
        // One degree north, about 111 km away, the server returns no bottles, leaving only the
        // user's marker.
        fix(LAT + 1, LON);
        waitUntil(() -> mapboxMap.getMarkers().size() == 1);
        assertEquals(LAT + 1, user().lat, 0);
        later(1000);   // the "no bottle" circle pops up, then leaves its note
        assertEquals(View.VISIBLE, map.findViewById(R.id.no_bottle_img).getVisibility());

        later(31_000);
        fix(LAT, LON);
        waitUntil(() -> mapboxMap.getMarkers().size() == 7);
        assertEquals(expected, titles());
        // Back among the bottles, the "no bottle" image is hidden again.
        assertEquals(View.GONE, map.findViewById(R.id.no_bottle_img).getVisibility());
    }

    @Test
    public void theCoinBalanceFollowsEachPositionUpdate() throws Exception {
        openMap();
        // The balance is set on the server before the fix, so the answer to that upload carries
        // 20.
        user().balance = 20;
        fix(LAT, LON);
        TextView coins = map.findViewById(R.id.map_activity_coin_user);
        waitUntil(() -> coins.getText().toString().equals("20"));
        user().balance = 35;
        // The 30 s timer must pass before the next position is uploaded.
        later(31_000);
        // A move of 0.0001° (about 11 m) is enough to upload again and pick up the new balance.
        fix(LAT + 0.0001, LON);
        waitUntil(() -> coins.getText().toString().equals("35"));
    }

    @Test
    public void tappingABottleOpensItForFiveCoinsAndItsMarkerGoes() throws Exception {
        mapWithBottles();
        ServerState.Item lea = item("Lea");
        MisaVexActivity card = open(lea);
        // The server records the opened bottle, and the user's balance ends at 5.
        assertTrue(user().opened.contains(lea.id));
        assertEquals(5, user().balance);
        assertTrue(visibleTexts(card).contains(lea.description));
        assertTrue(visibleTexts(card).contains("+5 coins"));
        // The logo is checked once the progress indicator is gone; the location image loads
        // separately and may arrive later.
        await(() -> card.findViewById(R.id.bottle_message_progress).getVisibility() == View.GONE);
        assertNotNull(((ImageView) card.findViewById(R.id.bottle_message_logo)).getDrawable());
        await(() -> ((ImageView) card.findViewById(R.id.bottle_message_location_img)).getDrawable() != null);

        // A cancelled result from the card still makes the map drop that bottle's marker, seven
        // down to six.
        shadowOf(map).receiveResult(card.getIntent(), Activity.RESULT_CANCELED, null);
        assertFalse(titles().contains(String.valueOf(lea.id)));
        assertEquals(6, mapboxMap.getMarkers().size());
    }

    @Test
    public void anOpenedBottleIsLikedKeptSkippedOrReported() throws Exception {
        mapWithBottles();
        ServerState.Item anna = item("Anna"), marco = item("Marco"), lea = item("Lea"), bike = item("Bike Repair");
        MisaVexActivity card = open(anna);
        // A 300 px swipe right likes the bottle, and the card finishes.
        swipe(card.findViewById(R.id.bottle_message_container), 300, 0);
        waitUntil(card::isFinishing);
        assertEquals(1, anna.liked);

        MisaVexActivity kept = open(marco);
        // A downward swipe keeps the bottle in the wallet.
        swipe(kept.findViewById(R.id.bottle_message_container), 0, 300);
        waitUntil(kept::isFinishing);
        assertTrue(user().wallet.contains(marco.id));

        MisaVexActivity skipped = open(lea);
        // A swipe left skips it: the server deletes it and the card finishes with RESULT_OK.
        swipe(skipped.findViewById(R.id.bottle_message_container), -300, 0);
        waitUntil(skipped::isFinishing);
        assertTrue(user().deleted.contains(lea.id));
        assertEquals(Activity.RESULT_OK, shadowOf(skipped).getResultCode());

        MisaVexActivity reported = open(bike);
        report(reported, R.id.bottle_message_feedback_btn);
        // The thanks screen starts only after the server accepts the report.
        Activity thanks = following();
        assertEquals(1, bike.reports.size());
        click(thanks, R.id.feedback_ok_btn);
        assertTrue(thanks.isFinishing());
        // The thanks screen's result, handed back, is what finishes the reported card and deletes
        // the bottle on the server.
        back(reported, thanks.getIntent(), thanks);
        waitUntil(reported::isFinishing);
        assertTrue(user().deleted.contains(bike.id));
    }

    @Test
    public void aDiscountCardFromAPushIsSavedRemovedOrReported() throws Exception {
        openMap();
        ServerState.Item cafe = item("Cafe Limmat"), book = item("Book Corner"), bike = item("Bike Repair");
        BottleDiscountActivity card = fromPush(cafe.id);
        // On a discount card, a right swipe saves it to the wallet.
        swipe(card.findViewById(R.id.main_discount_container), 300, 0);
        waitUntil(card::isFinishing);
        assertTrue(user().wallet.contains(cafe.id));

        BottleDiscountActivity removed = fromPush(book.id);
        // Remove asks for confirmation first; only the confirm screen's delete button reaches the
        // server.
        click(removed, R.id.bottle_discount_activity_btn_remove);
        Activity confirm = next();
        click(confirm, R.id.delete_card_btn);
        waitUntil(confirm::isFinishing);
        assertTrue(user().deleted.contains(book.id));
        // The confirm screen's result is what finishes the discount card.
        back(removed, confirm.getIntent(), confirm);
        assertTrue(removed.isFinishing());

        BottleDiscountActivity reported = fromPush(bike.id);
        report(reported, R.id.bottle_discount_activity_btn_feedback);
        // Reporting from a discount card ends on SuccessFeedbackActivity, and the server stores
        // one report.
        assertTrue(following() instanceof SuccessFeedbackActivity);
        assertEquals(1, bike.reports.size());
    }

    @Test
    public void savingIntoAFullWalletReplacesACardChosenInTheWallet() throws Exception {
        openMap();
        ServerState.Item book = item("Book Corner");
        // Every other item goes into the wallet, five in all, so saving the sixth is refused.
        for (ServerState.Item it : server.state().items.values()) if (it != book) user().wallet.add(it.id);
        BottleDiscountActivity card = fromPush(book.id);
        click(card, R.id.bottle_discount_activity_save_btn);
        Activity limit = following();   // error 9: the wallet is full
        click(limit, R.id.limit_btn);
        Activity wallet = next();
        RecyclerView cards = wallet.findViewById(R.id.wallet_activity_recycler);
        // Waits for all five cards and for at least two rows to be laid out, since the second row
        // is tapped.
        await(() -> cards.getAdapter().getItemCount() == 5 && cards.getChildCount() > 1);
        cards.getChildAt(1).performClick();
        // Lets the tapped card expand before its remove button is clicked.
        later(1000);
        click(wallet, R.id.item_expand_discount_wallet_activity_btn_remove);
        Activity delete = next();
        click(delete, R.id.delete_card_btn);
        // The saved screen starts only after the server has answered the delete and the save.
        Activity saved = following();
        click(saved, R.id.success_save_ok_btn);
        back(wallet, delete.getIntent(), saved);   // forwarded to the wallet
        // Results unwind one screen at a time: saved to wallet, wallet to the limit screen, limit
        // screen to the card, and that last step finishes the card.
        back(limit, wallet.getIntent(), wallet);
        back(card, limit.getIntent(), limit);
        assertTrue(card.isFinishing());
        assertTrue(user().wallet.contains(book.id));
        // The wallet stays at five: one card was deleted to make room for the book.
        assertEquals(5, user().wallet.size());
        assertEquals(1, user().deleted.size());
    }

    @Test
    public void zoomCompassAndTheNoGpsAndNoInternetPopups() throws Exception {
        openMap();
        fix(LAT, LON);
        waitUntil(() -> mapboxMap.getMarkers().size() == 7);
        click(map, R.id.map_activity_zoom_plus);
        // Each zoom button moves the zoom by exactly one: 17 + 1 = 18, then two steps down to 16.
        assertEquals(18, mapboxMap.getCameraPosition().zoom, 0);
        click(map, R.id.map_activity_zoom_minus);
        click(map, R.id.map_activity_zoom_minus);
        assertEquals(16, mapboxMap.getCameraPosition().zoom, 0);

        Sensor gravity = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER), magnet = sensors().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // This button turns compass mode on; 1000 ms lets its change settle before the sensor
        // readings arrive.
        click(map, R.id.map_activity_navigation);
        later(1000);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 0, 9.81f}).build());
        // Gravity along z means the phone lies flat, face up; the field's horizontal part lies
        // along the device's x axis, so north is to the right of the top edge.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[]{30, 0, -40}).build());
        idle();    // the camera's animation ends on the next frame
        assertEquals(270, mapboxMap.getCameraPosition().bearing, 1);   // the phone's top points west
        // A second click turns compass mode off, so a new reading with north along the top edge
        // must leave the bearing at 270.
        click(map, R.id.map_activity_navigation);
        later(1000);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[]{0, 30, -40}).build());
        assertEquals(270, mapboxMap.getCameraPosition().bearing, 1);

        View noGps = map.findViewById(R.id.popup_info_error_location);
        // GPS is turned off and the change is broadcast, as the system does when providers change.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        later(1000);
        assertEquals(View.VISIBLE, noGps.getVisibility());
        click(map, R.id.popup_info_error_location_btn);
        // The popup's button opens the system's location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        later(1000);
        assertEquals(View.GONE, noGps.getVisibility());

        // offline: the popup's button leaves the popup up; tapped back online, the popup goes and the position is sent again
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        View noInternet = map.findViewById(R.id.popup_no_internet_info_main_info);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        later(1000);
        assertEquals(View.VISIBLE, noInternet.getVisibility());
        // Clearing the stored latitude lets the test see the next upload arrive.
        user().lat = null;
        // A tap while still offline must leave the popup up.
        click(map, R.id.popup_no_internet_btn);
        later(1000);
        assertEquals(View.VISIBLE, noInternet.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, the same tap hides the popup and uploads the position again.
        click(map, R.id.popup_no_internet_btn);
        later(1000);
        assertEquals(View.GONE, noInternet.getVisibility());
        waitUntil(() -> user().lat != null);

        // and when the connection comes back by itself, the last request is replayed
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        later(1000);
        assertEquals(View.VISIBLE, noInternet.getVisibility());
        user().lat = null;
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The connectivity broadcast alone must hide the popup and replay the upload.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        later(1000);
        assertEquals(View.GONE, noInternet.getVisibility());
        waitUntil(() -> user().lat != null);
    }

    @Test
    public void aReportTheServerRefusesShowsTheWhoopsViewNotTheThanks() throws Exception {
        mapWithBottles();
        ServerState.Item bike = item("Bike Repair"), cafe = item("Cafe Limmat");
        MisaVexActivity card = open(bike);
        bike.removed = true;   // the server answers its report 404
        report(card, R.id.bottle_message_feedback_btn);
        // Waits for either outcome, the whoops block or a new screen, so a wrong outcome fails the
        // next check instead of timing out.
        waitUntil(() -> card.findViewById(R.id.bottle_message_whoops_block).isShown() || shadowOf(app).peekNextStartedActivity() != null);
        assertNull(shadowOf(app).peekNextStartedActivity());

        BottleDiscountActivity discount = fromPush(cafe.id);
        cafe.removed = true;
        report(discount, R.id.bottle_discount_activity_btn_feedback);
        // The same check for a discount card opened from a push.
        waitUntil(() -> discount.findViewById(R.id.bottle_discount_activity_whoops_block).isShown() || shadowOf(app).peekNextStartedActivity() != null);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
