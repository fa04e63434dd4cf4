/*
 * Stand-in for EasingInterpolator (com.daasuu.ei): not served. Robert Penner's easing curve for the given Ease.
 */
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {
    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float input) {
        switch (ease) {
            case CIRC_OUT:
            default:
                // sqrt(1 - (t - 1)^2): fast start, slow end
                float t = input - 1;
                return (float) Math.sqrt(1 - t * t);
        }
    }
}
