package com.draradex.android.sdk.authapk;

/**
 * Checks the app's licence before a geofence is added.
 *
 * STAND-IN: the Draradex licence server cannot be had, so authenticate() stands in for it and
 * always refuses; it records the refusal in the state. No key is made for it.
 */
public class AppAuthenticator {
    public boolean initialized;
    public AuthClientConfig clientConfig;
    public final AuthState state = new AuthState();
    public final String directory;
    public final boolean production;

    public AppAuthenticator(String directory, boolean production) {
        this.directory = directory;
        this.production = production;
    }

    /**
     * Without a network the server cannot be asked and the check fails; with one, the stand-in
     * server's answer is always DENIED.
     */
    public boolean authenticate(boolean networkConnected) {
        if (!initialized || clientConfig == null || !networkConnected) {
            return false;
        }

        state.status = AuthState.Status.DENIED;
        state.timestamp = System.currentTimeMillis() / 1000L;
        state.save(directory);
        return false;
    }
}
