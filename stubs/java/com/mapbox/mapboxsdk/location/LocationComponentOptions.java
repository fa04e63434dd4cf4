/*
 * Stand-in for the Mapbox Maps SDK's LocationComponentOptions (com.mapbox.mapboxsdk.location): how the user's
 * location is drawn.
 */
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
    final int foregroundDrawable;
    final int backgroundDrawable;
    final int bearingDrawable;
    final boolean enableStaleState;
    final float elevation;
    final double minZoom;
    final double maxZoom;
    final float accuracyAlpha;
    final int accuracyColor;
    final float trackingInitialMoveThreshold;

    LocationComponentOptions(Builder b) {
        foregroundDrawable = b.foregroundDrawable;
        backgroundDrawable = b.backgroundDrawable;
        bearingDrawable = b.bearingDrawable;
        enableStaleState = b.enableStaleState;
        elevation = b.elevation;
        minZoom = b.minZoom;
        maxZoom = b.maxZoom;
        accuracyAlpha = b.accuracyAlpha;
        accuracyColor = b.accuracyColor;
        trackingInitialMoveThreshold = b.trackingInitialMoveThreshold;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private int foregroundDrawable;
        private int backgroundDrawable;
        private int bearingDrawable;
        private boolean enableStaleState = true;
        private float elevation;
        private double minZoom;
        private double maxZoom = 18;
        private float accuracyAlpha = 0.15f;
        private int accuracyColor;
        private float trackingInitialMoveThreshold;

        public Builder foregroundDrawable(int drawable) {
            foregroundDrawable = drawable;
            return this;
        }

        public Builder backgroundDrawable(int drawable) {
            backgroundDrawable = drawable;
            return this;
        }

        public Builder bearingDrawable(int drawable) {
            bearingDrawable = drawable;
            return this;
        }

        public Builder enableStaleState(boolean enable) {
            enableStaleState = enable;
            return this;
        }

        public Builder elevation(float elevation) {
            this.elevation = elevation;
            return this;
        }

        public Builder minZoom(double minZoom) {
            this.minZoom = minZoom;
            return this;
        }

        public Builder maxZoom(double maxZoom) {
            this.maxZoom = maxZoom;
            return this;
        }

        public Builder accuracyAlpha(float alpha) {
            accuracyAlpha = alpha;
            return this;
        }

        public Builder accuracyColor(int color) {
            accuracyColor = color;
            return this;
        }

        public Builder trackingInitialMoveThreshold(float threshold) {
            trackingInitialMoveThreshold = threshold;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
