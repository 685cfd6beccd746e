/*
 * Stand-in for the ads SDK (not part of this app, not served): an ad's media. This stand-in
 * serves no ads, so no media ever exists.
 */
package com.google.android.gms.ads;

public interface MediaContent {
}
