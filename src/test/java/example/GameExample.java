/*
 * Every plug-in call goes through reflection alone, so a renamed or re-typed method fails only
 * when play runs. After calls that post work, idle drains the main looper. Results are read back
 * from Robolectric shadows or from the static lists in UnityPlayer and GameRequestDialog. Order
 * matters: the activity exists before the first call, storage is mounted before saving, and each
 * dialog is read before the next one is shown.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.prime31.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The game's part, played once: starts the Unity player activity stand-in and calls the plug-ins
 * by class and method name, as a game's C# scripts do through AndroidJavaObject and
 * AndroidJavaClass, printing what each call returned, showed or sent back. It is not one of the
 * tests; run it with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
	/** new AndroidJavaObject(className) */
	private static Object javaObject( String className ) throws Exception
	{
		// The class needs a public no-argument constructor; a constructor exception comes back
		// wrapped by reflection.
		return Class.forName( className ).getConstructor().newInstance();
	}

	/** AndroidJavaObject.Call, or AndroidJavaClass.CallStatic when target is a class name. */
	private static Object call( Object target, String method, Object... args ) throws Exception
	{
		// A String target is taken as a class name for a static call, so a String can never be the
		// instance called on; any other target is searched through its runtime class.
		Class<?> type = target instanceof String ? Class.forName( (String) target ) : target.getClass();
		// getMethods lists only public methods, inherited ones included, and the first match on
		// name and argument count wins. Argument types are not compared, and invoke unboxes
		// Integer arguments such as 60 into int parameters.
		for( Method m : type.getMethods() )
			if( m.getName().equals( method ) && m.getParameterCount() == args.length )
				return m.invoke( target instanceof String ? null : target, args );
		// Reached when no public method has this name and argument count.
		throw new NoSuchMethodException( method );
	}

	private static void idle()
	{
		// Runs everything queued on the main looper, which dialogs and posted plug-in work need
		// before their effects can be read.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** The game sends the notification text Base64-encoded. */
	private static String base64( String text )
	{
		return Base64.encodeToString( text.getBytes( StandardCharsets.UTF_8 ), Base64.NO_WRAP );
	}

	private static String dialogText( AlertDialog dialog, int button )
	{
		// Gives the message in quotes, then the chosen button's label in brackets, e.g. "Progress
		// saved." [OK].
		return "\"" + ( (TextView) dialog.findViewById( android.R.id.message ) ).getText() + "\" ["
				+ dialog.getButton( button ).getText() + "]";
	}

	@Test
	public void play() throws Exception
	{
		// The launch intent carries two utm parameters, so GetReferrer has a query to report.
		Activity activity = Robolectric.buildActivity( UnityPlayerNativeActivity.class,
				new Intent( Intent.ACTION_VIEW, Uri.parse( "mygame://open?utm_source=example&utm_campaign=winter" ) ) ).setup().get();

		Object utils = javaObject( "com.galdarix.AndroidUtils.AndroidUtils" );
		System.out.println( "GetLanguage -> " + call( utils, "GetLanguage" ) );
		System.out.println( "GetPackageName -> " + call( utils, "GetPackageName" ) );
		System.out.println( "GetReferrer -> " + call( utils, "GetReferrer" ) );
		call( utils, "OpenGooglePlayUrl", "com.example.mygame" );
		// getNextStartedActivity returns null when nothing was started, and this line would then
		// throw.
		System.out.println( "OpenGooglePlayUrl opened " + shadowOf( activity ).getNextStartedActivity().getData() );
		call( utils, "OpenAmazonUrl", "com.example.mygame" );
		System.out.println( "OpenAmazonUrl opened " + shadowOf( activity ).getNextStartedActivity().getData() );

		// Storage is mounted first, since SaveImageToGallery copies nothing otherwise.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		File screenshot = File.createTempFile( "screenshot", ".png" );
		Files.write( screenshot.toPath(), new byte[] { 1, 2, 3 } );
		call( utils, "SaveImageToGallery", screenshot.getPath(), "MyGame" );
		// list() names the album's files, and the first recorded broadcast is the media-scan
		// request for the copy.
		System.out.println( "SaveImageToGallery saved " + Arrays.toString( new File(
				Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), "MyGame" ).list() )
				+ ", media scanner asked for " + shadowOf( activity.getApplication() ).getBroadcastIntents().get( 0 ).getData() );

		call( utils, "YesNoDialog", "Leave the game?", "Yes", "No" );
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println( "YesNoDialog showed " + dialogText( dialog, DialogInterface.BUTTON_POSITIVE ) + " ["
				+ dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).getText() + "]; the player taps Yes" );
		// Clicking the positive button answers yes; the idle after it lets queued work finish
		// before the sent messages are printed.
		dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		idle();
		System.out.println( "UnitySendMessage got " + UnityPlayer.sentMessages );
		call( utils, "OkDialog", "Progress saved.", "OK" );
		idle();
		// The OK label sits on the neutral button.
		System.out.println( "OkDialog showed " + dialogText( ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL ) );

		// A String target makes call invoke the static method on that class.
		call( "com.galdarix.FacebookDialogs.FacebookDialogs", "showGameRequestDialog", "Send me a life!", "100001", "life", "askfor" );
		idle();
		// Index 0 assumes the static list was empty before this call.
		GameRequestContent request = GameRequestDialog.shown.get( 0 );
		System.out.println( "showGameRequestDialog showed a request: message \"" + request.message + "\", to " + request.to
				+ ", object " + request.objectId + ", action " + request.actionType );

		Object notifications = javaObject( "com.galdarix.NotificationsPlugin.NotificationsAndroid" );
		// The delays are 60 s and 3600 s, with ids 1 and 2; the int arguments are boxed here and
		// unboxed by invoke.
		call( notifications, "ScheduleLocalNotification", 60, "Lives", base64( "Your lives are full." ), 1 );
		call( notifications, "ScheduleLocalNotification", 3600, "Chest", base64( "Your chest is ready." ), 2 );
		AlarmManager alarms = (AlarmManager) activity.getSystemService( Context.ALARM_SERVICE );
		NotificationManager shown = (NotificationManager) activity.getSystemService( Context.NOTIFICATION_SERVICE );
		System.out.println( "ScheduleLocalNotification x2 -> " + shadowOf( alarms ).getScheduledAlarms().size() + " alarms pending" );
		// Sends the first recorded alarm's PendingIntent by hand, as the system would when it is
		// due; the idle after it lets the notification be posted.
		shadowOf( alarms ).getScheduledAlarms().get( 0 ).operation.send();
		idle();
		Notification posted = shadowOf( shown ).getAllNotifications().get( 0 );
		System.out.println( "the first alarm fired and posted \"" + posted.extras.get( Notification.EXTRA_TITLE ) + "\": \""
				+ posted.extras.get( Notification.EXTRA_TEXT ) + "\"" );
		// Clears posted notifications, pending alarms and the saved list; the saved list is
		// printed last through a static call on the class name.
		call( notifications, "ClearAllNotifications" );
		System.out.println( "ClearAllNotifications left " + shadowOf( shown ).getAllNotifications().size() + " notifications, "
				+ shadowOf( alarms ).getScheduledAlarms().size() + " alarms and saved list "
				+ call( "com.galdarix.NotificationsPlugin.NotificationsAndroid", "getAlarmEvents", activity ) );
	}
}
