package com.google.ads;

/**
 * Stand-in for the legacy AdMob SDK's Ad type (not to be had here): what an AdListener is told about.
 */
public interface Ad {
}
