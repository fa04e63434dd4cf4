package com.draradex.android.sdk.authapk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The last answer of the licence check, for the credentials it was given, kept in a file of the
 * authenticator's directory. timestamp is in epoch seconds.
 */
public class AuthState {
    static final String FILE_NAME = "auth_state";

    public enum Status {
        UNKNOWN, AUTHORIZED, DENIED
    }

    public Status status = Status.UNKNOWN;
    public long timestamp;
    public String clientId;
    public String apiKey;

    /**
     * False when there is no readable state in the directory; the fields are then left as they
     * were.
     */
    public boolean load(String directory) {
        Properties properties = new Properties();

        try (InputStream in = new FileInputStream(new File(directory, FILE_NAME))) {
            properties.load(in);
            Status status = Status.valueOf(properties.getProperty("status"));
            long timestamp = Long.parseLong(properties.getProperty("timestamp"));
            this.status = status;
            this.timestamp = timestamp;
            this.clientId = properties.getProperty("clientId");
            this.apiKey = properties.getProperty("apiKey");
            return true;

        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public boolean save(String directory) {
        Properties properties = new Properties();
        properties.setProperty("status", status.name());
        properties.setProperty("timestamp", String.valueOf(timestamp));

        if (clientId != null) {
            properties.setProperty("clientId", clientId);
        }

        if (apiKey != null) {
            properties.setProperty("apiKey", apiKey);
        }

        try (OutputStream out = new FileOutputStream(new File(directory, FILE_NAME))) {
            properties.store(out, null);
            return true;

        } catch (IOException e) {
            return false;
        }
    }
}
