package com.misavex.btlmsg.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.birbit.android.jobqueue.Job;
import com.misavex.btlmsg.application.App;
import com.misavex.btlmsg.model.database.TokenDataBase;
import com.misavex.btlmsg.model.entity.BLocation;
import com.misavex.btlmsg.model.entity.Bottle;
import com.misavex.btlmsg.model.entity.BottleLocation;
import com.misavex.btlmsg.model.entity.ImageUrlBody;
import com.misavex.btlmsg.model.entity.MessageBody;
import com.misavex.btlmsg.model.entity.MessagesBottle;
import com.misavex.btlmsg.model.entity.PayPalEmailBody;
import com.misavex.btlmsg.model.entity.ResendPhoneBody;
import com.misavex.btlmsg.model.entity.TempUserToken;
import com.misavex.btlmsg.model.entity.TokenBody;
import com.misavex.btlmsg.model.entity.UserLocationsBody;
import com.misavex.btlmsg.model.entity.UserLoginBody;
import com.misavex.btlmsg.model.entity.UserProfile;
import com.misavex.btlmsg.model.entity.UserSettings;
import com.misavex.btlmsg.model.entity.WalletObject;
import com.misavex.btlmsg.model.events.*;
import com.misavex.btlmsg.model.jobs.*;
import com.misavex.btlmsg.model.server.util.ErrorResponseHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit2.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerState;
import stubserver.StubServer;

/** The app's model jobs run through App.jobManager, Retrofit and the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private StubServer server;
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        server = new StubServer(0).start();
        System.setProperty("btlmsg.server", server.baseUrl());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        System.clearProperty("btlmsg.server");
        server.stop();
    }

    @Subscribe
    public void onEvent(Object event) {
        synchronized (events) {
            events.add(event);
        }
    }

    /** Adds the job to App.jobManager and answers the Response that its event carries. */
    @SuppressWarnings("unchecked")
    private <T> Response<T> run(Job job, Class<?> eventType) throws Exception {
        App.Companion.getJobManager().addJobInBackground(job);
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                for (Object e : events) {
                    if (!eventType.isInstance(e)) continue;
                    events.remove(e);
                    for (Method m : eventType.getMethods())
                        if (m.getParameterCount() == 0 && m.getReturnType() == Response.class)
                            return (Response<T>) m.invoke(e);
                }
            }
            Thread.sleep(5);
        }
        fail("no " + eventType.getSimpleName());
        return null;
    }

    private static int errorCode(Response<?> response) {
        return new ErrorResponseHelper().parseErrorBody(response.errorBody()).getErrorCode();
    }

    private Response<TempUserToken> signIn() throws Exception {
        UserLoginBody body = new UserLoginBody();
        body.setCountryId(1);
        body.setLanguageId(2);
        body.setDevice("robolectric");
        body.setOs("android");
        return run(new SignIn(body, null, null), UserSignInEvent.class);
    }

    private ServerState.User user() {
        return server.state().users.values().iterator().next();
    }

    /** Seeded bottle ids, the discounts or the messages. */
    private List<String> seeded(boolean discount) {
        List<String> ids = new ArrayList<>();
        for (ServerState.Item it : server.state().items.values())
            if (it.discount == discount && it.ownerId == 0) ids.add(String.valueOf(it.id));
        return ids;
    }

    private void open(List<String> ids) throws Exception {
        for (String id : ids) assertEquals(200, run(new OpenBottle(id, null, null), OpenBottleEvent.class).code());
    }

    private List<MessagesBottle> messages() throws Exception {
        return this.<List<MessagesBottle>>run(new GetMessages(null, null), GetMessagesEvent.class).body();
    }

    private static String http(String method, String url, String token) throws Exception {
        Request.Builder b = new Request.Builder().url(url);
        if (token != null) b.header("Authorization", "Bearer " + token);
        if (method.equals("POST")) b.post(RequestBody.create(MediaType.parse("application/json"), "{}"));
        try (okhttp3.Response r = new OkHttpClient().newCall(b.build()).execute()) {
            return r.body().string();
        }
    }

    @Test
    public void signInThenSentTokenPromotesTheTemporaryToken() throws Exception {
        Response<TempUserToken> signIn = signIn();
        assertEquals(200, signIn.code());
        TempUserToken temp = TokenDataBase.INSTANCE.getTempUserToken();
        assertEquals(signIn.body().getTemp_access_token(), temp.getTemp_access_token());
        assertNull(TokenDataBase.INSTANCE.getConstantUserToken());

        assertEquals(200, run(new SentToken(new TokenBody("push-1", "android")), SetTokenEvent.class).code());
        assertEquals(temp.getTemp_access_token(), TokenDataBase.INSTANCE.getConstantUserToken().getAccess_token());
        assertEquals(temp.getTemp_refresh_token(), TokenDataBase.INSTANCE.getConstantUserToken().getRefresh_token());
        assertNull(TokenDataBase.INSTANCE.getTempUserToken());
        assertEquals("push-1", user().pushToken);
        assertEquals(2, user().languageId);
    }

    @Test
    public void phoneIsBoundWithTheSentCodeAndAWrongCodeGivesError6() throws Exception {
        signIn();
        ResendPhoneBody body = new ResendPhoneBody();
        body.setPhone("41791234567");
        assertEquals(200, run(new SetPhone(body, null, null), SetPhoneEvent.class).code());
        String code = server.lastCode("41791234567");

        body.setCode(code.equals("0000") ? "1111" : "0000");
        Response<?> wrong = run(new SetPhone(body, null, null), SetPhoneEvent.class);
        assertEquals(400, wrong.code());
        assertEquals(6, errorCode(wrong));
        assertNull(user().phone);

        body.setCode(code);
        assertEquals(200, run(new SetPhone(body, null, null), SetPhoneEvent.class).code());
        Response<UserSettings> settings = run(new GetPhoneNumber(), GetPhoneEvent.class);
        assertEquals("41791234567", settings.body().getPhone());
    }

    @Test
    public void locationAnswersNearbyBottlesUntilOpenedSavedOrDeleted() throws Exception {
        signIn();
        List<String> discounts = seeded(true), messages = seeded(false);
        Response<List<BottleLocation>> near = run(new UpdateLocation(new BLocation(StubServer.DEFAULT_LAT, StubServer.DEFAULT_LON)), UpdateLocationEvent.class);
        assertEquals(discounts.size() + messages.size(), near.body().size());

        Response<Bottle> opened = run(new OpenBottle(discounts.get(0), null, null), OpenBottleEvent.class);
        assertEquals(Integer.valueOf(5), opened.body().getCoins());
        assertTrue(opened.body().getImage().startsWith(server.baseUrl()));
        Response<UserProfile> balance = run(new GetUserBalance(), UserGetBalanceEvent.class);
        assertEquals(Integer.valueOf(5), balance.body().getBalance());

        assertEquals(200, run(new LikeBottle(messages.get(0), null, null), BottleSaveEvent.class).code());
        assertEquals(1, server.state().items.get(Long.valueOf(messages.get(0))).liked);
        // the wallet holds five: a like of a sixth discount is refused with 9 until one is deleted
        for (String id : Arrays.asList(messages.get(0), messages.get(1), messages.get(2), discounts.get(0), discounts.get(1)))
            assertEquals(200, run(new AddToFavBottle(id, null, null), BottleSaveEvent.class).code());
        Response<?> full = run(new LikeBottle(discounts.get(2), null, null), BottleSaveEvent.class);
        assertEquals(400, full.code());
        assertEquals(9, errorCode(full));
        assertEquals(200, run(new BottleDelete(messages.get(0), null, null), DeleteCardEvent.class).code());
        assertEquals(200, run(new SaveBottleLimit(discounts.get(2)), BottleSaveLimitEvent.class).code());

        near = run(new UpdateLocation(new BLocation(StubServer.DEFAULT_LAT, StubServer.DEFAULT_LON)), UpdateLocationEvent.class);
        assertTrue(near.body().isEmpty());

        LinkedList<UserLocationsBody> fixes = new LinkedList<>();
        fixes.add(new UserLocationsBody(47.1, 8.1, "2024-05-01T10:00:00.120Z"));
        fixes.add(new UserLocationsBody(47.2, 8.2, "2024-05-01T10:05:00.120Z"));
        assertEquals(200, run(new UpdateLocationInBackGround(fixes), UpdateLocationInBackgroundEvent.class).code());
        fixes.add(new UserLocationsBody(47.3, 8.3, "2024-05-01T10:10:00.120Z"));
        assertEquals(200, run(new UpdateLocationInBackGround(fixes), UpdateLocationInBackgroundEvent.class).code());
        assertEquals(3, user().bgLocations.size());
    }

    @Test
    public void walletListsSavedDiscountsAndWithdrawRecordsAPendingTransaction() throws Exception {
        signIn();
        assertEquals(400, run(new PayPal(new PayPalEmailBody("ann@example.com"), null), PayPalEvent.class).code());
        List<String> discounts = seeded(true);
        open(discounts);
        open(seeded(false).subList(0, 1));
        assertEquals(200, run(new LikeBottle(discounts.get(0), null, null), BottleSaveEvent.class).code());

        Response<WalletObject> wallet = run(new GetAllDiscount(null, null), GetAllDiscountEvent.class);
        assertEquals(20, wallet.body().getBalance());
        assertEquals(1, wallet.body().getDiscounts().size());
        assertEquals(Integer.parseInt(discounts.get(0)), wallet.body().getDiscounts().get(0).getId());
        assertEquals(20, wallet.body().getWithdrawCoinLimit());

        assertEquals(200, run(new PayPal(new PayPalEmailBody("ann@example.com"), null), PayPalEvent.class).code());
        wallet = run(new GetAllDiscount(null, null), GetAllDiscountEvent.class);
        assertEquals(0, wallet.body().getBalance());
        WalletObject.Transaction tx = wallet.body().getTransactions().get(0);
        assertEquals("pending", tx.getStatus());
        assertEquals(1.0f, tx.getCurrency(), 0.001f);
    }

    @Test
    public void messagesAreUploadedCreatedListedStoppedStartedEditedAndDeleted() throws Exception {
        signIn();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        MultipartBody.Part part = MultipartBody.Part.createFormData("image", "bottle.png", RequestBody.create(MediaType.parse("image/*"), png));
        Response<ImageUrlBody> image = run(new SentImageToServer(part, null, null), SentBottleImgToServerEvent.class);
        String url = image.body().getUrl();
        assertEquals(new String(png, "ISO-8859-1"), new String(new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes(), "ISO-8859-1"));

        double lat = StubServer.DEFAULT_LAT + 0.001;
        assertEquals(200, run(new CreateBottle(new MessageBody(null, "Hello", url, new MessageBody.Location(lat, StubServer.DEFAULT_LON))), CreateBottleEvent.class).code());
        MessagesBottle mine = messages().get(0);
        String id = String.valueOf(mine.getId());
        assertEquals("Hello", mine.getTitle());
        assertEquals(1, mine.getStatus());

        // another player opens and likes it
        String other = new com.google.gson.JsonParser().parse(http("POST", server.baseUrl() + "user/signin", null)).getAsJsonObject().get("access_token").getAsString();
        http("POST", server.baseUrl() + "bottle/open?id=" + id, other);
        http("POST", server.baseUrl() + "bottle/like?id=" + id, other);
        mine = messages().get(0);
        assertEquals(1, mine.getOpened());
        assertEquals(1, mine.getLiked());

        assertEquals(200, run(new StopMessage(id), StopMessagesEvent.class).code());
        Response<?> start = run(new StartMessage(id), StartMessagesEvent.class);
        assertEquals(400, start.code());
        assertEquals(13, errorCode(start));
        open(seeded(true).subList(0, 2));
        assertEquals(200, run(new StartMessage(id), StartMessagesEvent.class).code());
        assertEquals(1, messages().get(0).getStatus());
        assertEquals(0, user().balance);

        Response<MessageBody> got = run(new EditMessage(id, null, null), EditMessageEvent.class);
        assertEquals(lat, got.body().getLocation().getLat(), 1e-9);
        assertEquals(200, run(new ConfirmEditMessage(id, new MessageBody(got.body().getId(), "Hello sea", url, null)), ConfirmEditMessageEvent.class).code());
        mine = messages().get(0);
        assertEquals("Hello sea", mine.getTitle());
        assertEquals(Boolean.TRUE, mine.isFromSea());

        assertEquals(200, run(new DeleteMessage(id), DeleteMessagesEvent.class).code());
        assertTrue(messages().isEmpty());
    }

    @Test
    public void expiredAccessTokenIsRefreshedByTheInterceptor() throws Exception {
        signIn();
        run(new SentToken(new TokenBody("push-1", "android")), SetTokenEvent.class);
        String old = TokenDataBase.INSTANCE.getConstantUserToken().getAccess_token();
        server.expireAccessToken(old);

        Response<UserProfile> balance = run(new GetUserBalance(), UserGetBalanceEvent.class);
        assertEquals(200, balance.code());
        String fresh = TokenDataBase.INSTANCE.getConstantUserToken().getAccess_token();
        assertNotEquals(old, fresh);
        assertTrue(server.state().tokens.containsKey(fresh));
        assertFalse(server.state().tokens.containsKey(old));
    }
}
