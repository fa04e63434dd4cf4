/*
 * Checks that asking the location SDK for its API instance in a plain Application throws a 401
 * authentication error with the expected message and starts no service.
 */
package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.draradex.android.sdk.DraradexSdkRuntimeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenceCheckTest {

  @Test
  public void getInstanceWithNoKeyShippedIsRefusedWith401AndStartsNothing() {
    Application app = RuntimeEnvironment.getApplication();
    try {
      DraradexLocationProviderApi.getInstance(app);
      fail("the licence check let the app through");
    } catch (DraradexSdkRuntimeException e) {
      assertEquals(401, e.getCode());
      assertEquals("Authentication error: invalid clientId and/or apiKey", e.getMessage());
    }
    // Robolectric records every started service; null means the refused call started none.
    assertNull(shadowOf(app).getNextStartedService());
  }
}
