package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which is not served here: it records and
 * sends nothing, so the app's calls run.
 */
public class Crashlytics {

	/**
	 * Both setters have empty bodies, so the identifier and name are dropped; Crashlytics itself
	 * attaches them to its crash reports.
	 */
	public static void setUserIdentifier(String identifier) {
	}

	public static void setUserName(String name) {
	}
}
