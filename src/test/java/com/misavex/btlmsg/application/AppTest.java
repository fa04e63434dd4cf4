/*
 * Checks the application object against ScreenTest's stub server: the services App sets up at
 * start, the token store, the refresh of an expired access token during a real request, and the
 * parsing of a server error body.
 */
package com.misavex.btlmsg.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.misavex.btlmsg.ScreenTest;
import com.misavex.btlmsg.model.database.TokenDataBase;
import com.misavex.btlmsg.model.entity.ErrorData;
import com.misavex.btlmsg.model.entity.TokenBody;
import com.misavex.btlmsg.model.entity.UserToken;
import com.misavex.btlmsg.model.jobs.SentToken;
import com.misavex.btlmsg.model.server.util.ErrorResponseHelper;

import io.realm.Realm;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;

import stubserver.ServerState;

public class AppTest extends ScreenTest {

    /**
     * Robolectric creates the Application class the manifest names, so the context must be App,
     * with its job manager, default Realm and notification channel already in place.
     */
    @Test
    public void appStartsFromTheManifestWithJobsStoreAndChannel() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof App);
        assertNotNull(App.Companion.getJobManager());
        assertNotNull(Realm.getDefaultInstance());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(App.CHANNEL_ID));
    }

    /**
     * Setting the constant token twice must leave a single UserToken row, holding the second pair.
     */
    @Test
    public void aTokenTableKeepsOnlyTheLastTokenSet() {
        TokenDataBase tokens = TokenDataBase.INSTANCE;
        tokens.setConstantUserToken(new UserToken("a1", "r1"));
        tokens.setConstantUserToken(new UserToken("a2", "r2"));
        assertEquals(1, Realm.getDefaultInstance().where(UserToken.class).findAll().size());
        assertEquals("a2", tokens.getConstantUserToken().getAccess_token());
    }

    @Test
    public void expiredAccessTokenIsRefreshedByTheInterceptor() throws Exception {
        // signIn leaves the app with a constant token, which the server is then told to refuse.
        signIn();
        String old = TokenDataBase.INSTANCE.getConstantUserToken().getAccess_token();
        server.expireAccessToken(old);
        // signIn creates the only user the server knows, so the first one is it.
        ServerState.User user = server.state().users.values().iterator().next();

        App.Companion.getJobManager().addJobInBackground(new SentToken(new TokenBody("push-2", "android")));
        // The push token reaches the server only after the refused request has been retried with a
        // refreshed token.
        waitUntil(() -> "push-2".equals(user.pushToken));    // the request went through again
        String fresh = TokenDataBase.INSTANCE.getConstantUserToken().getAccess_token();
        assertNotEquals(old, fresh);
        // The server must know the new access token and have forgotten the old one.
        assertTrue(server.state().tokens.containsKey(fresh));
        assertFalse(server.state().tokens.containsKey(old));
    }

    @Test
    public void errorBodyIsReadFromItsFirstLine() {
        ErrorResponseHelper helper = new ErrorResponseHelper();
        // The body ends in a newline; its first line is the JSON object carrying code 29.
        ErrorData error = helper.parseErrorBody(ResponseBody.create(MediaType.parse("application/json"),
                "{\"error_code\":29,\"message\":\"frozen\"}\n"));
        assertEquals(Integer.valueOf(29), error.getErrorCode());
        // An empty body with no media type must give null, not an error.
        assertEquals(null, helper.parseErrorBody(ResponseBody.create(null, "")));
    }
}
