package com.misavex.btlmsg.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.misavex.btlmsg.model.database.TokenDataBase;
import com.misavex.btlmsg.model.entity.ErrorData;
import com.misavex.btlmsg.model.entity.TempUserToken;
import com.misavex.btlmsg.model.entity.UserToken;
import com.misavex.btlmsg.model.server.util.ErrorResponseHelper;

import io.realm.Realm;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsFromTheManifestWithJobsStoreAndChannel() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof App);
        assertNotNull(App.Companion.getJobManager());
        assertNotNull(Realm.getDefaultInstance());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(App.CHANEL_ID));
    }

    @Test
    public void localDataReadsThePreferencesFileOnEveryAccess() {
        LocalData data = LocalData.INSTANCE;
        assertTrue(data.isFirstBottle());
        assertFalse(data.isAuthSuccess());
        data.setAuthSuccess(true);
        data.setBackgroundMode(true);
        data.setFirstBottle(false);
        assertTrue(App.Companion.getPreferences().getBoolean("auth_success", false));
        assertTrue(data.isBackgroundMode());

        // The presenters that log out wipe the file directly: every value falls back to its default.
        App.Companion.getPreferences().edit().clear().commit();
        assertFalse(data.isAuthSuccess());
        assertFalse(data.isBackgroundMode());
        assertTrue(data.isFirstBottle());
        assertEquals(java.util.Locale.getDefault().getLanguage(), data.getDefaultLocale());
    }

    @Test
    public void tokenTablesKeepOneRowThatOutlivesTheProcess() {
        TokenDataBase tokens = TokenDataBase.INSTANCE;
        tokens.setConstantUserToken(new UserToken("a1", "r1"));
        tokens.setConstantUserToken(new UserToken("a2", "r2"));
        tokens.setTemptUserToken(new TempUserToken("t1", "tr1"));
        tokens.updateConstantUserAccessToken("a3");
        assertEquals(1, Realm.getDefaultInstance().where(UserToken.class).findAll().size());

        // A fresh process reads the same rows back from the file.
        Realm.init(RuntimeEnvironment.getApplication());
        assertEquals("a3", tokens.getConstantUserToken().getAccess_token());
        assertEquals("r2", tokens.getConstantUserToken().getRefresh_token());
        assertEquals("t1", tokens.getTempUserToken().getTemp_access_token());
        tokens.removeTempUserToken();
        assertEquals(null, tokens.getTempUserToken());
    }

    @Test
    public void errorBodyIsReadFromItsFirstLine() {
        ErrorResponseHelper helper = new ErrorResponseHelper();
        ErrorData error = helper.parseErrorBody(ResponseBody.create(MediaType.parse("application/json"),
                "{\"error_code\":29,\"message\":\"frozen\"}\n"));
        assertEquals(Integer.valueOf(29), error.getErrorCode());
        assertEquals(null, helper.parseErrorBody(ResponseBody.create(null, "")));
    }
}
