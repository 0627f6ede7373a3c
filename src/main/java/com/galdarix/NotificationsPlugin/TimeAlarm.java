/*
 * Receives the alarm broadcasts scheduled by NotificationsAndroid and turns each one into a
 * status-bar notification. Title, text and id come from the query string of the intent's data URI.
 * Tapping the notification launches UnityPlayerNativeActivity.
 */
package com.galdarix.NotificationsPlugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.prime31.UnityPlayerNativeActivity;

public class TimeAlarm extends BroadcastReceiver
{	
	public void onReceive(Context context, Intent intent)
	{	
		try
		{
		    Uri data = intent.getData();
	
		    String title = data.getQueryParameter("title");
		    
		    String text = data.getQueryParameter("text");
		    // The text parameter is read as Base64 in the default alphabet and decoded to UTF-8
		    // before display; a decoding failure lands in the catch below, so nothing is posted.
		    byte[] textBytes = Base64.decode(text, Base64.DEFAULT);
		    text = new String(textBytes, "UTF-8");
		    
		    // A missing or non-numeric id also throws, and no notification is posted.
		    int id = Integer.parseInt(data.getQueryParameter("id"));
		    
		    Log.w("Unity", "adding notif - \"" + title + "\", \"" + text + "\", " + id );	
		    
		    // Looks up the app's drawable named notif_icon; the result is 0 when it is absent.
		    int smallIconId = getDrawableIdByName(context, "notif_icon");
		    
		    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		    
		    Intent i = new Intent(Intent.ACTION_MAIN);
		    i.addCategory(Intent.CATEGORY_LAUNCHER);
		    i.setClass(context, UnityPlayerNativeActivity.class);
		    
		        //    resume the existing task when the notification is tapped
		    i.setFlags( Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
              
	            // Reference to notification which will call the corresponding activity
	        PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
	
	            // Create the notification
	            Notification.Builder b = new Notification.Builder(context)
	                .setContentTitle(title)
	                .setContentText(text)
	                .setContentIntent(pi)
	                .setSmallIcon(smallIconId);

	            Notification notif = b.build();
	            
	            // Sound and vibration follow the user's defaults; auto-cancel removes the
	            // notification once it is tapped.
	            notif.defaults |= Notification.DEFAULT_SOUND;
	            notif.defaults |= Notification.DEFAULT_VIBRATE;
	            notif.flags |= Notification.FLAG_AUTO_CANCEL;

	            Log.w("Unity", "sending notification");	            
	            // Posting again with the same id replaces the earlier notification rather than
	            // adding a second one.
	            notificationManager.notify( id, notif);
	            Log.w("Unity", "notification sent!");
	        }
	        catch( Exception e )
	        {
	        	Log.w("Unity", "error sending notif!", e);
					
	        }
	    }
	        
		/**
		 * Same lookup as in NotificationsAndroid, except that it also logs the exception.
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
				Log.e("Unity", "Failure to get drawable id.", e);
			}
			return id;
		}	
}
