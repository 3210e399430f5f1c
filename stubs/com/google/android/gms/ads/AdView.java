package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's banner view, which no registry here serves. The screen only
 * declares a field of this type, so it has no members.
 */
public class AdView {
}
