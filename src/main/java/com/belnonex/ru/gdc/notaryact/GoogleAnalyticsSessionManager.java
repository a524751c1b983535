package com.belnonex.ru.gdc.notaryact;

import android.app.Application;
import android.content.Context;

/**
 * Keeps track of running activities of the application to be able to track activity made within a session.
 * The instance is held in a static field; both getInstance methods return it as is.
 */
@Deprecated
public class GoogleAnalyticsSessionManager {
	/** Wrapped Application context */
	protected Context context;
	/** API Key from Google Analytics */
	protected String apiKey;
	/** Dispatch interval between internet request in seconds */
	protected Integer dispatchIntervalSecs;

	/** How many activities the application has at a time. Used to decide if it's the start of the session */
	protected int activityCount = 0;

	/** Shared instance of the class */
	protected static GoogleAnalyticsSessionManager INSTANCE;

	/**
	 * Creates a new GoogleAnalyticsSessionManager
	 * 
	 * @param apiKey
	 *            The API Key from Google Analytics
	 * @param dispatchIntervalSecs
	 *            The dispatch interval in seconds
	 * @param context
	 *            The context of the Application (Do not use Activity context)
	 */
	protected GoogleAnalyticsSessionManager(String apiKey, int dispatchIntervalSecs, Application context) {
		this.apiKey = apiKey;
		// Auto-boxed into an Integer. The two-argument constructor leaves this field null, so
		// unboxing it there would throw a NullPointerException.
		this.dispatchIntervalSecs = dispatchIntervalSecs;
		this.context = context;
	}

	/**
	 * Creates a new GoogleAnalyticsSessionManager
	 * 
	 * @param apiKey
	 *            The API Key from Google Analytics
	 * @param context
	 *            The context of the Application (Do not use Activity context)
	 */
	protected GoogleAnalyticsSessionManager(String apiKey, Application context) {
		this.apiKey = apiKey;
		this.context = context;
	}

	/**
	 * This method has to be called at the beginning of onStart on every activity
	 */
	public void incrementActivityCount() {
		// Every started activity is counted, so the session ends only when the last one stops
		activityCount++;
	}

	/**
	 * This method has to be called at the ending of onStop on every activity
	 */
	public void decrementActivityCount() {
		// Clamped at 0, so an unmatched decrement never makes the count negative.
		activityCount = Math.max(activityCount - 1, 0);
	}

	/**
	 * Returns the shared instance of GoogleAnalyticsSessionManager
	 * 
	 * @return The shared instance, possibly null
	 */
	public static GoogleAnalyticsSessionManager getInstance(Application context) {
		// The context argument is not used. Nothing in this class assigns INSTANCE.
		return INSTANCE;
	}

	/**
	 * Gets instance of GoogleAnalyticsSessionManager
	 * 
	 * @return The shared instance, possibly null
	 */
	public static GoogleAnalyticsSessionManager getInstance() {
		return INSTANCE;
	}

}
