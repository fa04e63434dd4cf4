/*
 * Stand-in for EasingInterpolator's Ease (com.daasuu.ei): not served. Holds the curves the app uses.
 */
package com.daasuu.ei;

public enum Ease {
    CIRC_OUT
}
