/*
 * Sends Firebase Analytics events through the FirebaseAnalytics object held by the application,
 * which must be an EnglishVocabApp or the cast throws ClassCastException. logActionEvent logs the
 * given event name with a single "Action" parameter. logScreenView logs a VIEW_ITEM event with
 * category "screen" and the screen name as the item name.
 */
package app.lesson;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralvivex.englishvocab.activity.EnglishVocabApp;

public class AnalyticsLogger
{
	public static void logActionEvent(Application application,
			String event, String action)
	{
		EnglishVocabApp ebApp = (EnglishVocabApp)application;

		Bundle params = new Bundle();
		params.putString( "Action", action );

		FirebaseAnalytics fa = ebApp.getAnalytics();
		fa.logEvent(event, params);
	}

	public static void logScreenView(Application application,
			String name)
	{
		EnglishVocabApp ebApp = (EnglishVocabApp)application;
		
		Bundle params = new Bundle();
		params.putString( FirebaseAnalytics.Param.ITEM_CATEGORY, "screen" );
		params.putString( FirebaseAnalytics.Param.ITEM_NAME, name );
		
		FirebaseAnalytics fa = ebApp.getAnalytics();
		fa.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
	}
}
