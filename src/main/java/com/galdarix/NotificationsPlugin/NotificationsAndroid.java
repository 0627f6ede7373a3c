/*
 * Schedules local notifications as AlarmManager wake-ups that broadcast to TimeAlarm, and can
 * cancel all of them later. Each schedule packs the notification's fields into the query string of
 * a URI and uses it as the data of the broadcast intent. It also stores a Base64 copy of that URI
 * in shared preferences under alarmList. ClearAllNotifications reads those copies back, rebuilds
 * intents that match the scheduled ones, cancels them and then empties the list.
 */
package com.galdarix.NotificationsPlugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class NotificationsAndroid
{
	
	/**
	 * Per-process counter handed out as each alarm's PendingIntent request code, so successive
	 * alarms do not replace one another; being static, it starts again at 1 in a new process.
	 */
	private static int HIGHEST_INTENT_ID = 1;
	private static String PREFS_NAME = "NotificationAlarms";
	
	// starts a notification in delay seconds. updates if already existing
	public void ScheduleLocalNotification( int delay, String title, String description, int id)
	{
		try
		{
			Activity a = getActivity();
			if(a == null)
				return;
			Context c = a.getApplicationContext();
			AlarmManager alarmManager = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
			
			long now = System.currentTimeMillis();
			// The long multiplier keeps large delays from overflowing int: 3,000,000 seconds times
			// 1000 is 3,000,000,000, beyond the int maximum of 2,147,483,647.
			long time = now + (delay*1000L);
			
			int intentId = HIGHEST_INTENT_ID;
			HIGHEST_INTENT_ID++;
			
			Uri.Builder builder = Uri.parse("http://ocean.com").buildUpon();
			
			builder.appendQueryParameter("title", title); 
			builder.appendQueryParameter("text", description); 
			builder.appendQueryParameter("id", Integer.toString(id)); 
			builder.appendQueryParameter("intentId", Integer.toString( intentId ) );
			builder.appendQueryParameter("fireAt", Long.toString(time));
			
			final Uri alarmUri = builder.build();
			Intent intent = new Intent(Intent.ACTION_VIEW, alarmUri, a, TimeAlarm.class);

			// The request code and the intent's action, data and target class are what
			// ClearAllNotifications must reproduce for cancel to find this alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(a.getApplicationContext(), intentId,
										  intent, PendingIntent.FLAG_UPDATE_CURRENT );

			Log.w("Unity", "firing system manager to wake up in " + delay + " (" + time + "); id=" + id + ";  now = " + System.currentTimeMillis());				
			// RTC_WAKEUP counts in wall-clock milliseconds and wakes the device when that time is
			// reached.
			alarmManager.set( AlarmManager.RTC_WAKEUP, time, pendingIntent);
			
			// write out a serialized version of the event for clearing it later
			addAlarmEvent(a, alarmUri.toString());
		}
		catch (Exception e){
			Log.w("Unity", "error scheduling notification", e);
		}
	}
	
	public void ClearAllNotifications()
	{
		Activity a = getActivity();
		if(a == null)
			return;
		
		NotificationManager notificationManager = (NotificationManager)a.getSystemService(Context.NOTIFICATION_SERVICE);
		Log.w("Unity", "clearing all notifications" );	
		notificationManager.cancelAll();
		
		Context c = a.getApplicationContext();
		AlarmManager alarmManager = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		List<Uri> events = getAlarmEvents(a);
		for( Uri event : events )
		{
			try
			{
				// Rebuilding the same action, data URI and receiver class with the stored intentId
				// gives a PendingIntent that matches the scheduled one, which cancel needs.
				Intent intent = new Intent(Intent.ACTION_VIEW, event, a, TimeAlarm.class);
				// A missing or non-numeric intentId throws here; only that event is skipped and
				// the loop goes on.
				int id = Integer.parseInt(event.getQueryParameter("intentId"));		
				PendingIntent pendingIntent = PendingIntent.getBroadcast(a.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT );
				Log.w("Unity", "canceling event" + event.toString() );	
				alarmManager.cancel(pendingIntent);
			}
			catch(Exception e )
			{
				Log.w("Unity", "error clearing alarm event");
			}
		}
		// The stored list is emptied even if some cancels above failed.
		clearAlarmEvents(a);
		
	}

	
	private Activity getActivity() 
	{
		try {
			Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
			Field activityField = classtype.getField("currentActivity");
			return (Activity) activityField.get(classtype);
		} catch (Exception e) {
			
			Log.w("Unity", "error getting activity!");
			return null;
		}
	}
		
	/**
	 * Returns the id of the drawable with this name, or 0 when getIdentifier finds none or the
	 * lookup throws.
	 */
	private int getDrawableIdByName(Context context, String name) 
	{
		int id = 0;
		try 
		{
			Resources resources = context.getResources();
			String packageName = context.getPackageName();
			id = resources.getIdentifier(name, "drawable", packageName);

		} catch (Exception e) 
		{	
			// Failure to find resource, set id to 0
			Log.e("Unity", "Failure to get drawable id.");
		}
		return id;
	}	
	
	/**
	 * Prepends the Base64 form of eventUri and a "|" to the stored list, so with encoded events a
	 * then b it reads "b|a|". The URL_SAFE alphabet never contains "|", so the separator cannot be
	 * confused with data. Returns the encoded string, or null if the encoding itself failed.
	 */
	public static String addAlarmEvent( Context aContext, String eventUri )
	{
		SharedPreferences settings = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settings.edit();
		String serializableEvent = null;
		try
		{
			// URL_SAFE must match the flag used in getUriFromString.
			serializableEvent = Base64.encodeToString( eventUri.getBytes( "UTF8"), Base64.URL_SAFE );
			String serializedListString = settings.getString("alarmList", "");
			serializedListString = serializableEvent + "|" + serializedListString;
			prefsEditor.putString("alarmList", serializedListString);
			prefsEditor.commit();
		}
		catch( Exception e )
		{
			Log.e( "Unity", "Error serializing alarm event", e );
		}
		return serializableEvent;
	}
	
	public static void clearAlarmEvents( Context aContext )
	{
		SharedPreferences settings = aContext.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putString( "alarmList", "" );
		prefsEditor.commit();
	}
	
	/**
	 * The pipe is escaped because split takes a regular expression. "b|a|" splits into b and a
	 * because trailing empty strings are dropped. Entries of length one or less and entries that
	 * fail to decode are skipped, so an empty store gives an empty list.
	 */
	public static List<Uri> getAlarmEvents( Context aContext )
	{
		List<Uri> eventList = new ArrayList<Uri>();
		SharedPreferences settings = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String serializedList = settings.getString("alarmList", "");
		
		String[] eventStrings = serializedList.split("\\|");
		
		for( String eventString : eventStrings )
		{
			if( eventString.length() > 1 )
			{
				Uri event = getUriFromString( eventString );
				if( event != null )
				{
					eventList.add( event );
				}
			}
		}
		return eventList;
	}
	
	/**
	 * Reverses the encoding done by addAlarmEvent; returns null after logging when the string is
	 * not valid Base64.
	 */
	public static Uri getUriFromString( String eventString )
	{
		Uri uri = null;
		try
		{
			final byte[] urlBytes = Base64.decode( eventString, Base64.URL_SAFE );
			uri = Uri.parse(new String(urlBytes, "UTF8"));
			
		}
		catch( Exception e )
		{
			uri = null;
			Log.w("Unity", "Error deserializing alarm event");
		}
		return uri;
	}
}
