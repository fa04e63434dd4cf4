/*
 * Drives the bottle screens end to end under Robolectric against a local HTTP server, then checks
 * what that server recorded: items, uploaded files and the player's balance. Each test starts
 * activities from intents, feeds them taps, drags, pinches and activity results by hand, and waits
 * for the screen or the server state to change. Two shadows stand in for the device: the camera
 * hands back prepared JPEG bytes, and the public-folder lookup returns the path without creating
 * it. The @Before method arms both, together with the location providers. Bottles for the list and
 * edit tests are created directly over HTTP with the signed-in token, so those tests know the ids.
 */
package com.misavex.btlmsg.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonParser;
import com.misavex.btlmsg.R;
import com.misavex.btlmsg.ScreenTest;
import com.misavex.btlmsg.model.database.TokenDataBase;
import com.misavex.btlmsg.view.module.game.map.MapActivity;
import com.misavex.btlmsg.view.module.game.message.CreateBottleMapActivity;
import com.misavex.btlmsg.view.module.game.message.MessageStatisticActivity;
import com.misavex.btlmsg.view.module.game.message.camera.CameraActivity;
import com.misavex.btlmsg.view.module.start_app.register.RegisterActivity;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServerState;
import stubserver.StubServer;

/** My bottles (issue 8): create, drop to the sea, list, stop/start/delete and edit, from the screens, against the server. */
@Config(shadows = {MyBottlesTest.DeviceCamera.class, MyBottlesTest.DeviceStorage.class})
public class MyBottlesTest extends ScreenTest {
    // The permissions the camera flow asks for, in the order the app requests them. The first test
    // grants only the first two, so one is still missing and the request fires.
    private static final String[] CAMERA = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    // First user found in the server state after sign-in; tests set its phone and balance directly
    // and read its lat.
    private ServerState.User user;
    // Access token read after sign-in; http() sends it as a Bearer header, and sends no header
    // while it is null.
    private String token;

    /** Robolectric's camera, which answers takePicture with its callbacks as a device's camera service does. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow instance itself, so device() sets the
         * bytes on the class before any capture.
         */
        static byte[] jpeg;

        /**
         * Runs the callbacks synchronously on the calling thread: shutter first, then the JPEG
         * callback with the prepared bytes and a null camera. The raw and postview callbacks are
         * never called.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, Camera.PictureCallback jpegCallback) {
            if (shutter != null) shutter.onShutter();
            if (jpegCallback != null) jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    /** The device's storage: a public folder is where it is, not made on the way (Robolectric makes it). */
    @Implements(Environment.class)
    public static class DeviceStorage extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            // Joins the type onto the storage root without mkdirs, so the DCIM folder exists only
            // while device() has made it and no test has deleted it.
            return new File(Environment.getExternalStorageDirectory(), type);
        }
    }

    /** A signed-in player on a device with a back and a front camera, a flash, storage and location on. */
    @Before
    public void device() throws Exception {
        // Must come first: the token and the user are read from what sign-in left behind.
        signIn();
        token = TokenDataBase.INSTANCE.getConstantUserToken().getAccess_token();
        user = server.state().users.values().iterator().next();

        // Two cameras with facing equal to id, so id 0 faces back and id 1 faces front; the camera
        // test relies on this when it compares the last opened id with CAMERA_FACING_FRONT.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Declares a flash so the camera screen has flash modes to cycle through.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Created here because DeviceStorage no longer creates it on lookup.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        // These bytes are what every takePicture call hands back, so a captured photo is a real
        // JPEG.
        DeviceCamera.jpeg = java.nio.file.Files.readAllBytes(picture(Bitmap.Config.ARGB_8888).toPath());
        // A non-zero secure location mode, so the device reports location as switched on.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE, 3);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void aBottleWithAPhotoIsCreatedAtThePlaceSetOnTheMap() throws Exception {
        // The account has a phone; the unregistered test leaves it unset and is sent to
        // RegisterActivity instead.
        user.phone = "41791234567";
        // Camera and write are granted, read is not, so the first tap must ask for all three.
        shadowOf(app()).grantPermissions(CAMERA[0], CAMERA[1]);
        Activity map = openMap();
        click(map, R.id.map_activity_create_bottle_now);
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(shadowOf(map).getLastRequestedPermission().requestedPermissions));
        // Takes the dialog's intent off the queue so the later peek sees only the camera screen.
        shadowOf(map).getNextStartedActivity(); // the permission dialog
        shadowOf(app()).grantPermissions(CAMERA);
        click(map, R.id.map_activity_create_bottle_now);
        // The camera screen starts after the permission check completes, not inside the click, so
        // the test waits for it.
        waitUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
        CameraActivity camera = start(shadowOf(map).getNextStartedActivity());

        CreateBottleMapActivity create = photo(camera, false);
        assertTrue(camera.isFinishing());
        View tutorial = create.findViewById(R.id.bottle_message_tutorial);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        click(create, R.id.first_message_tutorial_close_btn);
        assertEquals(View.GONE, tutorial.getVisibility());

        this.<EditText>view(create, R.id.create_message_description).setText("Meet me at the lake");
        swipe(create.findViewById(R.id.create_bottle_main_container), 500);
        assertEquals(View.VISIBLE, create.findViewById(R.id.create_bottle_content).getVisibility());
        click(create, R.id.create_bottle_map_activity_zoom_plus);    // one step in from the 17 the map opened at
        // 17 plus one tap gives 18, compared with zero tolerance.
        assertEquals(18, map(create).getCameraPosition().zoom, 0);
        // A 150-pixel drag to the left moves the map centre away from the default longitude.
        swipe(create.findViewById(R.id.create_bottle_mapView), -150);
        LatLng centre = map(create).getCameraPosition().target;
        assertNotEquals(StubServer.DEFAULT_LON, centre.getLongitude(), 1e-6);
        click(create, R.id.create_bottle_confirm_btn);
        waitUntil(create::isFinishing);

        // Fails if the player owns no bottle or more than one.
        ServerState.Item bottle = mine();
        assertEquals("Meet me at the lake", bottle.description);
        assertTrue(bottle.image.startsWith(server.baseUrl() + "files/u" + user.id));
        // The text after the last slash is the file name the server stored the upload under; its
        // first byte is read from the stored bytes.
        assertEquals((byte) 0xFF, server.state().files.get(bottle.image.substring(bottle.image.lastIndexOf('/') + 1))[0]);    // a JPEG
        // The coordinates sent are exactly the map centre read before confirming.
        assertEquals(centre.getLatitude(), bottle.lat, 1e-9);
        assertEquals(centre.getLongitude(), bottle.lon, 1e-9);
    }

    @Test
    public void anUnregisteredPlayerRegistersFirstThenDropsABottleFromTheGalleryIntoTheSea() throws Exception {
        // Every permission is granted, but the account has no phone, so the tap opens registration
        // for a result instead of the camera.
        shadowOf(app()).grantPermissions(CAMERA);
        MapActivity map = openMap();
        click(map, R.id.map_activity_create_bottle_now);
        waitUntil(() -> shadowOf(map).peekNextStartedActivityForResult() != null);
        IntentForResult register = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());
        // Robolectric does not deliver results between activities, so RESULT_OK is fed back by
        // hand; after it the map starts the camera.
        shadowOf(map).receiveResult(register.intent, Activity.RESULT_OK, null);
        CameraActivity camera = start(shadowOf(map).getNextStartedActivity());

        CreateBottleMapActivity create = photo(camera, true);
        this.<EditText>view(create, R.id.create_message_description).setText("Into the sea");
        // A left drag drops the bottle into the sea: no map, no confirm button, and the screen
        // closes by itself.
        swipe(create.findViewById(R.id.create_bottle_main_container), -500);
        waitUntil(create::isFinishing);

        ServerState.Item bottle = mine();
        assertEquals("Into the sea", bottle.description);
        assertTrue(bottle.image.startsWith(server.baseUrl() + "files/"));
        // A sea bottle has no place, so no latitude reaches the server.
        assertNull(bottle.lat);
    }

    @Test
    public void myBottlesShowTheirCountsStatusAndBalanceAndTheEmptyListOffersToCreate() throws Exception {
        user.phone = "41791234567";
        // Shown in the coin counter, which is compared as the string "7".
        user.balance = 7;
        MessageStatisticActivity empty = start(statistics());
        waitUntil(() -> empty.findViewById(R.id.bottle_statistic_empty_block).getVisibility() == View.VISIBLE);
        waitUntil(() -> "7".equals(text(empty, R.id.bottle_statistic_coin)));
        click(empty, R.id.bottle_statistic_create_msg_btn);
        // The request code is checked as a fixed value.
        assertEquals(10001, shadowOf(empty).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(shadowOf(empty).getLastRequestedPermission().requestedPermissions));
        shadowOf(app()).grantPermissions(CAMERA);
        // The callback is invoked directly with two grants; the activity then finishes and starts
        // the camera screen.
        empty.onRequestPermissionsResult(10001, new String[]{CAMERA[0], CAMERA[1]},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitUntil(empty::isFinishing);
        assertEquals(CameraActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

        // Bottle a has a place one step north of the default, bottle b has none.
        long a = createOnServer("At the lake", true), b = createOnServer("In the sea", false);
        // Changed under the state's lock, the same lock mine() takes to read it.
        synchronized (server.state()) {
            ServerState.Item first = server.state().items.get(a);
            first.opened = 3;
            first.liked = 2;
            first.saved = 1;
            // Status 4 is displayed as "Stopped" in the row checked below.
            server.state().items.get(b).status = 4;
        }
        MapActivity map = openMap();
        click(map, R.id.map_activity_statistic_bottle);
        MessageStatisticActivity list = start(shadowOf(map).getNextStartedActivity());
        waitUntil(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() == 2);
        // Lets the adapter bind its view holders so row() can read them.
        idle();
        assertEquals(View.GONE, list.findViewById(R.id.bottle_statistic_empty_block).getVisibility());
        assertEquals("2", text(list, R.id.bottle_statistic_number_of_message));
        assertEquals(asRow("At the lake", "3", "2", "1", "Active"), row(list, 0));
        assertEquals(asRow("In the sea", "0", "0", "0", "Stopped"), row(list, 1));

        synchronized (server.state()) {
            server.state().items.get(a).opened = 4;
            server.state().items.get(a).image = null;
            // Status 1 is displayed as "Active", so the stopped overlay of the second row must be
            // hidden after refresh.
            server.state().items.get(b).status = 1;
        }
        list.onRefresh();    // the pull of the SwipeRefreshLayout
        // Matches the opened-count cell, the second column of the row string.
        waitUntil(() -> row(list, 0).contains("|4|"));
        // A null image on the server leaves the row's image view with no drawable.
        assertNull(((ImageView) rows(list).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message_img)).getDrawable());
        assertEquals(View.GONE, rows(list).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.message_stopped_frame).getVisibility());
    }

    @Test
    public void aBottleIsStoppedStartedWhenCoinsAllowAndDeletedFromItsRowMenu() throws Exception {
        // Two bottles, so the menu acts on row 0 while another row stays in the list.
        long id = createOnServer("Stop and go", true);
        createOnServer("Stays", false);
        MessageStatisticActivity list = start(statistics());
        waitUntil(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() == 2);
        idle();

        menu(list, 0, R.id.stop_message);
        waitUntil(() -> row(list, 0).endsWith("Stopped"));
        // Stopping is stored on the server as status 4.
        assertEquals(4, server.state().items.get(id).status);

        menu(list, 0, R.id.start_message);    // no coins: error 13, and the screen stays as it is
        // The refused start changes nothing visible to wait for, so the request gets a fixed time
        // to return.
        Thread.sleep(300);
        idle();
        assertEquals(4, server.state().items.get(id).status);
        // The refused start adds no error view to the whoops block.
        assertEquals(0, ((ViewGroup) list.findViewById(R.id.bottle_statistic_whoops_block)).getChildCount());

        // Exactly the cost of a start, so a successful start leaves a balance of 0.
        user.balance = ServerState.START_COST;
        menu(list, 0, R.id.start_message);
        waitUntil(() -> row(list, 0).endsWith("Active"));
        assertEquals(1, server.state().items.get(id).status);
        assertEquals(0, user.balance);

        menu(list, 0, R.id.delete);
        waitUntil(() -> rows(list).getAdapter().getItemCount() == 1);
        // Deletion sets the removed flag; the item stays in the server state and leaves the list.
        assertTrue(server.state().items.get(id).removed);
    }

    @Test
    public void aBottleIsEditedWithANewTextAndPhotoAndKeepsItsPlace() throws Exception {
        long id = createOnServer("Old text", true);
        String oldImage = server.state().items.get(id).image;
        MessageStatisticActivity list = start(statistics());
        waitUntil(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() == 1);
        idle();
        // Tapping a row opens the edit screen for a result.
        rows(list).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message_item_main_container).performClick();
        waitUntil(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        Intent editIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        CreateBottleMapActivity edit = start(editIntent);
        assertEquals("Change Bottle", text(edit, R.id.create_bottle_map_activity_toolbar_title));
        EditText description = view(edit, R.id.create_message_description);
        assertEquals("Old text", description.getText().toString());

        click(edit, R.id.create_bottle_image_container);
        IntentForResult cameraRequest = shadowOf(edit).getNextStartedActivityForResult();
        CameraActivity camera = start(cameraRequest.intent);
        // The returned screen is ignored; in this flow the camera's result goes back to the edit
        // screen below.
        photo(camera, true);
        assertTrue(camera.isFinishing());
        shadowOf(edit).receiveResult(cameraRequest.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        description.setText("New text");
        swipe(edit.findViewById(R.id.create_bottle_main_container), 500);
        click(edit, R.id.create_bottle_confirm_btn);    // the map untouched: the bottle keeps its place
        waitUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        ServerState.Item bottle = server.state().items.get(id);
        assertEquals("New text", bottle.description);
        assertNotEquals(oldImage, bottle.image);
        // The place createOnServer gave it, one step north of the default latitude.
        assertEquals(StubServer.DEFAULT_LAT + 0.001, bottle.lat, 1e-9);
        assertEquals(StubServer.DEFAULT_LON, bottle.lon, 1e-9);
        // Feeding RESULT_OK back to the list makes it reload and show the new text.
        shadowOf(list).receiveResult(editIntent, Activity.RESULT_OK, null);
        waitUntil(() -> row(list, 0).startsWith("New text|"));
    }

    @Test
    public void anEmptyTextIsRefusedAndAFailedUploadLeavesTheRetryViewFree() throws Exception {
        // Started directly with a location and a photo path, skipping the map and camera screens.
        CreateBottleMapActivity create = start(new Intent(app(), CreateBottleMapActivity.class)
                .putExtra("currentlocation", here()).putExtra("path", picture(Bitmap.Config.RGB_565).getPath()));
        Intent gps = new Intent(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Receivers for the providers-changed broadcast before the pause.
        int listening = shadowOf(app()).getReceiversForIntent(gps).size();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(create);    // a dialog over it: paused, not stopped
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(create);
        // A pause followed by a resume must leave the same number of receivers, not one more.
        assertEquals(listening, shadowOf(app()).getReceiversForIntent(gps).size());
        click(create, R.id.first_message_tutorial_close_btn);
        // With empty text the right drag marks the description block with the error background and
        // does not open the content panel.
        swipe(create.findViewById(R.id.create_bottle_main_container), 500);
        assertEquals(R.drawable.error_description_create_message,
                shadowOf(create.findViewById(R.id.create_message_description_block).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, create.findViewById(R.id.create_bottle_content).getVisibility());
        assertFalse(create.isFinishing());

        this.<EditText>view(create, R.id.create_message_description).setText("Lost");
        swipe(create.findViewById(R.id.create_bottle_main_container), 100);    // a short drag does not take the refused swipe again
        assertEquals(View.GONE, create.findViewById(R.id.create_bottle_content).getVisibility());
        // With the server down the upload fails.
        server.stop();
        swipe(create.findViewById(R.id.create_bottle_main_container), -500);
        ViewGroup whoops = view(create, R.id.create_bottle_whoops_block);
        waitUntil(() -> whoops.getChildCount() > 0);
        idle();
        Fragment loading = create.getSupportFragmentManager().findFragmentByTag("loading");
        // The loading dialog is gone or detached after the failure, so it does not cover the retry
        // button.
        assertTrue(loading == null || !loading.isAdded());
        assertEquals(View.VISIBLE, whoops.findViewById(R.id.went_wrong_retry_btn).getVisibility());
        // Nothing was saved for this player.
        assertTrue(server.state().items.values().stream().noneMatch(it -> it.ownerId == user.id));
    }

    @Test
    public void theCameraSwitchesFlashAndCameraAndPinchZoomsInAndOut() throws Exception {
        // The assertions read flash and zoom from this object after the activity has set them.
        Camera.Parameters back = Camera.open(0).getParameters();    // the device's back camera
        back.set("zoom-supported", "true");
        // Zoom is declared supported with a maximum of 5, so the pinch has room to move.
        back.set("max-zoom", 5);
        back.setZoom(0);
        CameraActivity camera = start(new Intent(app(), CameraActivity.class)
                .putExtra("currentlocation", here()).putExtra("mode", CameraActivity.TYPE.CREATE));
        // The screen opens with flash on; each tap moves it on one mode, so on, off, then auto.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, back.getFlashMode());
        click(camera, R.id.camera_activity_flash_btn);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getFlashMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(camera, R.id.camera_activity_flash_btn);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, back.getFlashMode());

        pinch(camera, 0, 100, 200, 120);    // in, in, out
        // Zoom starts at 0 and ends at 1 after the gesture.
        assertEquals(1, back.getZoom());

        click(camera, R.id.camera_activity_type_camera_btn);
        // Id 1 is opened, the front camera as set up in device().
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    // ------------------------------------------------------------------ screens

    /** The map with a location fix, as MapActivity starts after registration. */
    private MapActivity openMap() throws Exception {
        // Location is granted and a fix is fed in before the map starts, so the map has a position
        // at launch.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here());
        MapActivity map = start(new Intent(app(), MapActivity.class));
        // The map reports the fix to the server, which stores it on the user; waiting for that
        // means the map is ready.
        waitUntil(() -> user.lat != null);
        return map;
    }

    /** On the camera screen: takes the photo or picks it from the gallery, then crops it; the screen it opens next. */
    private CreateBottleMapActivity photo(CameraActivity camera, boolean gallery) throws Exception {
        if (gallery) {
            click(camera, R.id.camera_activity_gallery_btn);
            Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // Answers the gallery pick with a file URI to a fresh RGB_565 JPEG.
            shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(Bitmap.Config.RGB_565))));
        } else {
            click(camera, R.id.camera_activity_capture_img_btn);
        }
        // Capture and pick both lead to the crop screen, opened for a result.
        Intent cropIntent = shadowOf(camera).getNextStartedActivityForResult().intent;
        Activity crop = start(cropIntent);
        // Presses the first Button found in the crop window, since its id is not known here.
        button(crop.getWindow().getDecorView()).performClick();
        // Hands the crop screen's result back to the camera, which Robolectric does not do by
        // itself.
        shadowOf(camera).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
        // Peeked, not taken, so the intent stays queued for callers that look at it again.
        Intent created = shadowOf(camera).peekNextStartedActivity();
        // Returns null when the camera started anything other than the create screen.
        return created.getComponent().getClassName().equals(CreateBottleMapActivity.class.getName()) ? start(created) : null;
    }

    private Intent statistics() {
        // The list screen takes the current location as an extra.
        return new Intent(app(), MessageStatisticActivity.class).putExtra("currentlocation", here());
    }

    /** Taps the row's settings icon and the sheet's button. */
    private void menu(MessageStatisticActivity list, int position, int button) {
        rows(list).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.message_settings).performClick();
        idle();
        Fragment sheet = list.getSupportFragmentManager().findFragmentByTag("bottomSheet");
        // Fails when the option is hidden, rather than clicking an invisible button unnoticed.
        assertEquals(View.VISIBLE, sheet.getView().findViewById(button).getVisibility());
        sheet.getView().findViewById(button).performClick();
        idle();
    }

    private static RecyclerView rows(Activity list) {
        return list.findViewById(R.id.bottle_statistic_table_data);
    }

    /** A row as title|opened|liked|saved|status. */
    private static String row(Activity list, int position) {
        RecyclerView.ViewHolder holder = rows(list).findViewHolderForAdapterPosition(position);
        // A row that is off screen or not yet bound reads as empty, so waitUntil conditions such
        // as endsWith stay false and keep waiting.
        if (holder == null) return "";
        View v = holder.itemView;
        return asRow(text(v, R.id.message_description), text(v, R.id.message_view_img_text), text(v, R.id.message_like_img_text),
                text(v, R.id.message_fav_img_text), text(v, R.id.message_status_text));
    }

    private static String asRow(String... cells) {
        return String.join("|", cells);
    }

    // ------------------------------------------------------------------ gestures

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A finger drag across the view by dx, released after it, then the release animation. */
    private static void swipe(View view, float dx) {
        // Every event shares one down time, with event times 20 ms apart.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Runs the release animation, up to 500 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Two fingers put down at x, then moved to the given spacings. */
    private static void pinch(Activity activity, float x, float... spacings) {
        long t = SystemClock.uptimeMillis();
        // Only one pointer goes down; the two-finger state comes solely from the move events.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        for (float spacing : spacings) {
            MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            for (int i = 0; i < 2; i++) {
                props[i].id = i;
                // Finger 0 stays at x and finger 1 sits at x + spacing, so the distance between
                // them equals the spacing.
                coords[i].x = x + i * spacing;
                coords[i].y = 300;
            }
            // Each move is stamped 20 ms after the previous one; no up event is sent.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        idle();
    }

    // ------------------------------------------------------------------ helpers

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Location here() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(StubServer.DEFAULT_LAT);
        l.setLongitude(StubServer.DEFAULT_LON);
        l.setAccuracy(5);
        // Time and elapsed time are set so the fix carries current timestamps.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** A photo in the gallery: a JPEG file. */
    private static File picture(Bitmap.Config config) throws Exception {
        // An 80 by 60 bitmap in one colour, saved as a JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, config);
        bitmap.eraseColor(0xff2a7ab0);
        // The file name includes the config, so the ARGB_8888 and RGB_565 photos are separate
        // files.
        File file = new File(app().getFilesDir(), "photo-" + config + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static MapboxMap map(Activity activity) {
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) activity.findViewById(R.id.create_bottle_mapView)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** The one bottle this player owns on the server. */
    private ServerState.Item mine() {
        synchronized (server.state()) {
            // The reduce throws as soon as a second bottle is found; with none, get() throws
            // NoSuchElementException.
            return server.state().items.values().stream().filter(it -> it.ownerId == user.id).reduce((x, y) -> {
                throw new AssertionError("more than one bottle");
            }).get();
        }
    }

    private long createOnServer(String description, boolean atAPlace) throws Exception {
        // At a place, the location goes one step north of the default; otherwise the location
        // field is left out entirely.
        String location = atAPlace ? ",\"location\":{\"lat\":" + (StubServer.DEFAULT_LAT + 0.001) + ",\"lon\":" + StubServer.DEFAULT_LON + "}" : "";
        String body = http("POST", "message/create", "{\"description\":\"" + description + "\",\"image_url\":\""
                + server.baseUrl() + "files/bottle.png\"" + location + "}");
        // The server's answer carries the new item's id, used by tests to reach the item in the
        // state.
        return new JsonParser().parse(body).getAsJsonObject().get("id").getAsLong();
    }

    private String http(String method, String path, String json) throws Exception {
        Request.Builder b = new Request.Builder().url(server.baseUrl() + path);
        if (token != null) b.header("Authorization", "Bearer " + token);
        // Only POST carries a body; any other method goes out as OkHttp's default GET.
        if (method.equals("POST")) b.post(RequestBody.create(MediaType.parse("application/json"), json));
        try (okhttp3.Response r = new OkHttpClient().newCall(b.build()).execute()) {
            // The body is read fully before the try closes the response.
            return r.body().string();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(Activity activity, int id) {
        // The caller picks the view type; a wrong choice fails when the view is used, not here.
        return (T) activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        // String.valueOf turns null text into "null" instead of throwing.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    private static Button button(View view) {
        // Depth-first over children in order; the first Button found wins, and null comes back if
        // there is none.
        if (view instanceof Button) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i));
                if (b != null) return b;
            }
        return null;
    }

    @Test
    public void aPhotoThatCannotBeSavedIsNotCropped() throws Exception {
        CameraActivity camera = start(new Intent(app(), CameraActivity.class)
                .putExtra("currentlocation", here()).putExtra("mode", CameraActivity.TYPE.CREATE));
        // Deleting works only because the folder is empty; DeviceStorage will not recreate it.
        assertTrue(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).delete());    // no DCIM to save in
        click(camera, R.id.camera_activity_capture_img_btn);
        // The capture cannot be saved, so an error toast is shown and no crop screen is opened.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR"));
        assertNull(shadowOf(camera).getNextStartedActivityForResult());
    }
}
