/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android): Fabric is not served. A kit here does nothing.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
