/*
 * Stand-in for Google Play services' PendingResult: the requests it answers complete at once.
 */
package com.google.android.gms.common.api;

public class PendingResult {
}
