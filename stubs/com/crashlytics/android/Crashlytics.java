// Stand-in for the Crashlytics kit, which no registry here serves: it records and sends nothing.
package com.crashlytics.android;

public class Crashlytics {
}
