/*
 * Tests the notification plug-in end to end on a Robolectric activity. ScheduleLocalNotification
 * must register an RTC_WAKEUP alarm whose PendingIntent, once sent, posts a notification under the
 * given id. ClearAllNotifications must remove posted notifications, pending alarms and the saved
 * alarm list. The shadow AlarmManager only records alarms, so fire sends them by hand. The
 * alarm-event helpers are also checked directly as a newest-first list of Uris.
 */
package com.galdarix.NotificationsPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.prime31.UnityPlayerNativeActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationsAndroidTest
{
	private final NotificationsAndroid notifications = new NotificationsAndroid();
	private UnityPlayerNativeActivity activity;
	private AlarmManager alarmManager;
	private NotificationManager notificationManager;

	@Before
	public void startPlayer()
	{
		activity = Robolectric.buildActivity( UnityPlayerNativeActivity.class ).setup().get();
		alarmManager = (AlarmManager) activity.getSystemService( Context.ALARM_SERVICE );
		notificationManager = (NotificationManager) activity.getSystemService( Context.NOTIFICATION_SERVICE );
	}

	/**
	 * Encodes as the game does: UTF-8 bytes, then Base64 without line breaks, so non-ASCII text
	 * such as the check mark survives the trip.
	 */
	private static String base64( String text )
	{
		return Base64.encodeToString( text.getBytes( StandardCharsets.UTF_8 ), Base64.NO_WRAP );
	}

	private List<ScheduledAlarm> alarms()
	{
		return shadowOf( alarmManager ).getScheduledAlarms();
	}

	/**
	 * Sends the alarm's PendingIntent as the system would at trigger time, then runs the looper so
	 * the notification is posted before it is inspected.
	 */
	private void fire( ScheduledAlarm alarm ) throws Exception
	{
		alarm.operation.send();
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void aScheduledAlarmPostsTheNotificationWhenItFires() throws Exception
	{
		long before = System.currentTimeMillis();
		notifications.ScheduleLocalNotification( 60, "Lives", base64( "Your lives are full ✓" ), 7 );

		assertEquals( 1, alarms().size() );
		ScheduledAlarm alarm = alarms().get( 0 );
		assertEquals( AlarmManager.RTC_WAKEUP, alarm.getType() );
		// The delay is in seconds: 60 must land 60000 ms after the call. The bounds come from
		// clock readings taken before and after, since the exact call time is unknown.
		assertTrue( alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000 );

		fire( alarm );

		// The last ScheduleLocalNotification argument, 7, is the id the notification is posted
		// under.
		Notification notification = shadowOf( notificationManager ).getNotification( 7 );
		assertEquals( "Lives", notification.extras.getCharSequence( Notification.EXTRA_TITLE ).toString() );
		assertEquals( "Your lives are full ✓", notification.extras.getCharSequence( Notification.EXTRA_TEXT ).toString() );
		// The small icon must be the drawable notif_icon in the app package. getIdentifier returns
		// 0 when it is absent, so that case is rejected first.
		int iconId = activity.getResources().getIdentifier( "notif_icon", "drawable", activity.getPackageName() );
		assertNotEquals( 0, iconId );
		assertEquals( iconId, notification.getSmallIcon().getResId() );
		// The masks keep only the bits under test, so other defaults or flags may also be set.
		assertEquals( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults & ( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE ) );
		assertEquals( Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL );
		// Tapping the notification must open the Unity player activity.
		assertEquals( UnityPlayerNativeActivity.class.getName(),
				shadowOf( notification.contentIntent ).getSavedIntent().getComponent().getClassName() );

		// Scheduling again with another id adds a second alarm instead of replacing the first.
		notifications.ScheduleLocalNotification( 120, "Chest", base64( "Open it" ), 8 );
		assertEquals( 2, alarms().size() );
	}

	@Test
	public void textThatIsNotBase64PostsNothing() throws Exception
	{
		// "abcde" is not valid Base64, since five characters leave one over. Scheduling still sets
		// the alarm, but firing it posts nothing.
		notifications.ScheduleLocalNotification( 1, "Lives", "abcde", 7 );
		fire( alarms().get( 0 ) );
		assertTrue( shadowOf( notificationManager ).getAllNotifications().isEmpty() );
	}

	@Test
	public void clearAllNotificationsRemovesShownAndPendingOnes() throws Exception
	{
		// Leaves one shown notification and two pending alarms, so the clear covers both kinds as
		// well as the saved list.
		notifications.ScheduleLocalNotification( 1, "Lives", base64( "full" ), 7 );
		fire( alarms().get( 0 ) );
		notifications.ScheduleLocalNotification( 60, "Chest", base64( "Open it" ), 8 );
		notifications.ScheduleLocalNotification( 90, "Gift", base64( "A gift" ), 9 );

		notifications.ClearAllNotifications();

		assertTrue( shadowOf( notificationManager ).getAllNotifications().isEmpty() );
		assertTrue( alarms().isEmpty() );
		assertTrue( NotificationsAndroid.getAlarmEvents( activity ).isEmpty() );
	}

	@Test
	public void theSavedAlarmListIsNewestFirst()
	{
		// addAlarmEvent returns the stored string form, which getUriFromString turns back into the
		// same Uri, percent-encoded query value included.
		NotificationsAndroid.addAlarmEvent( activity, "http://ocean.com?id=1" );
		String second = NotificationsAndroid.addAlarmEvent( activity, "http://ocean.com?id=2&title=a%7Cb" );

		assertEquals( Arrays.asList( Uri.parse( "http://ocean.com?id=2&title=a%7Cb" ), Uri.parse( "http://ocean.com?id=1" ) ),
				NotificationsAndroid.getAlarmEvents( activity ) );
		assertEquals( Uri.parse( "http://ocean.com?id=2&title=a%7Cb" ), NotificationsAndroid.getUriFromString( second ) );

		NotificationsAndroid.clearAlarmEvents( activity );
		assertTrue( NotificationsAndroid.getAlarmEvents( activity ).isEmpty() );
	}
}
