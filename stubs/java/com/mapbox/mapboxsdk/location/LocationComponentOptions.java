/*
 * Stand-in for the Mapbox Maps SDK's LocationComponentOptions (com.mapbox.mapboxsdk.location): how the user's
 * location is drawn. Only the foreground drawable is drawn here; the builder takes the other options and keeps none.
 */
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
    final int foregroundDrawable;

    LocationComponentOptions(Builder b) {
        foregroundDrawable = b.foregroundDrawable;
    }

    /**
     * The context is ignored, so the foreground starts at 0 and getForeground() gives null unless
     * one is set; the SDK's builder starts from its default style.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private int foregroundDrawable;

        public Builder foregroundDrawable(int drawable) {
            foregroundDrawable = drawable;
            return this;
        }

        public Builder backgroundDrawable(int drawable) {
            return this;
        }

        public Builder bearingDrawable(int drawable) {
            return this;
        }

        public Builder enableStaleState(boolean enable) {
            return this;
        }

        public Builder elevation(float elevation) {
            return this;
        }

        public Builder minZoom(double minZoom) {
            return this;
        }

        public Builder maxZoom(double maxZoom) {
            return this;
        }

        public Builder accuracyAlpha(float alpha) {
            return this;
        }

        public Builder accuracyColor(int color) {
            return this;
        }

        public Builder trackingInitialMoveThreshold(float threshold) {
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
