/*
 * Plain stand-in of the crash-reporting kit that SplashActivity hands to Fabric.with.
 */
package com.crashlytics.android;

public class Crashlytics {
}
