/*
 * Stand-in for Crashlytics (com.crashlytics.android): not served. A no-op Fabric kit.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
