/*
 * Checks each AndroidUtils entry point against a Robolectric-built UnityPlayerNativeActivity,
 * started afresh before every test. Store-link tests register handlers with the shadow package
 * manager through handle and read launches back with nextStartedUri. Gallery tests set the shadow
 * external-storage state first. Dialog tests drain the main looper before reading the latest
 * AlertDialog. The @After step restores Locale.US because Locale.setDefault is JVM-wide.
 */
package com.galdarix.AndroidUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.prime31.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest
{
	/**
	 * One instance serves every call in a test; it takes no activity, so it works through the
	 * activity that startPlayer makes UnityPlayer.currentActivity.
	 */
	private final AndroidUtils utils = new AndroidUtils();
	private UnityPlayerNativeActivity activity;

	@Before
	public void startPlayer()
	{
		// sentMessages is static, so without this clear, messages from earlier tests would reach
		// the list comparison in yesNoDialogSendsTheAnswerToUnity.
		activity = startPlayer( new Intent() );
		UnityPlayer.sentMessages.clear();
	}

	/**
	 * Creates, starts and resumes the activity with the given launch intent; onCreate sets
	 * UnityPlayer.currentActivity, so the latest started activity is the one the plug-in sees.
	 */
	private static UnityPlayerNativeActivity startPlayer( Intent launchIntent )
	{
		return Robolectric.buildActivity( UnityPlayerNativeActivity.class, launchIntent ).setup().get();
	}

	@After
	public void resetLocale()
	{
		// Undoes the Locale.FRANCE set in getLanguageGivesTheThreeLetterCode so later tests see
		// the usual default.
		Locale.setDefault( Locale.US );
	}

	@Test
	public void getLanguageGivesTheThreeLetterCode()
	{
		// The plug-in must give the three-letter language code, not the two-letter "fr".
		Locale.setDefault( Locale.FRANCE );
		assertEquals( "fra", utils.GetLanguage() );
	}

	@Test
	public void getPackageNameGivesTheActivitysPackage()
	{
		assertEquals( "com.galdarix", utils.GetPackageName() );
	}

	@Test
	public void getReferrerKeepsTheFirstValueOfEachQueryParameter() throws Exception
	{
		// Only currentActivity gets this intent. utm_source appears twice and campaign is
		// percent-encoded. Duplicates must keep the first value ("mail", not "web"), values must
		// come back decoded ("x%20y" becomes "x y"), and there must be one key per distinct name,
		// hence length 2.
		startPlayer( new Intent( Intent.ACTION_VIEW, Uri.parse( "game://open?utm_source=mail&utm_source=web&campaign=x%20y" ) ) );
		JSONObject json = new JSONObject( utils.GetReferrer() );
		assertEquals( 2, json.length() );
		assertEquals( "mail", json.getString( "utm_source" ) );
		assertEquals( "x y", json.getString( "campaign" ) );
	}

	@Test
	public void getReferrerIsEmptyWithoutIntentData()
	{
		// A plain Intent has no data Uri, and the referrer is then an empty JSON object rather
		// than null.
		assertEquals( "{}", utils.GetReferrer() );
	}

	/**
	 * Makes exactly this ACTION_VIEW Uri resolvable; the package and class names are arbitrary,
	 * only the intent match counts.
	 */
	private void handle( String uri )
	{
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "handler";
		info.activityInfo.name = "handler.Activity";
		shadowOf( activity.getPackageManager() ).addResolveInfoForIntent( new Intent( Intent.ACTION_VIEW, Uri.parse( uri ) ), info );
	}

	/**
	 * Pops the next launch recorded on the activity; null means the queue is empty, which proves
	 * no further activity was started.
	 */
	private Uri nextStartedUri()
	{
		Intent started = shadowOf( activity ).getNextStartedActivity();
		return started == null ? null : started.getData();
	}

	@Test
	public void openGooglePlayUrlPrefersTheMarketApp()
	{
		// With checkActivities on, launching an unresolvable intent fails. Both handlers exist,
		// and the market Uri must be the only launch.
		shadowOf( activity.getApplication() ).checkActivities( true );
		handle( "market://details?id=com.game" );
		handle( "http://play.google.com/store/apps/details?id=com.game" );
		utils.OpenGooglePlayUrl( "com.game" );
		assertEquals( Uri.parse( "market://details?id=com.game" ), nextStartedUri() );
		assertNull( nextStartedUri() );
	}

	@Test
	public void openGooglePlayUrlFallsBackToTheWebStoreThenToNothing()
	{
		// With no handlers at all, nothing starts and no exception escapes OpenGooglePlayUrl.
		shadowOf( activity.getApplication() ).checkActivities( true );
		utils.OpenGooglePlayUrl( "com.game" );
		assertNull( nextStartedUri() );

		// Once only the web store Uri resolves, that is what opens, so the order is app link, then
		// web page, then nothing.
		handle( "http://play.google.com/store/apps/details?id=com.game" );
		utils.OpenGooglePlayUrl( "com.game" );
		assertEquals( Uri.parse( "http://play.google.com/store/apps/details?id=com.game" ), nextStartedUri() );
	}

	@Test
	public void openAmazonUrlOpensTheStoreLink()
	{
		// Activity checking is off here, so the launch is recorded without a handler; the package
		// name becomes the p parameter.
		utils.OpenAmazonUrl( "com.game" );
		assertEquals( Uri.parse( "http://www.amazon.com/gp/mas/dl/android?p=com.game" ), nextStartedUri() );
	}

	private static File gallery()
	{
		// The album folder under the public Pictures directory, named by SaveImageToGallery's
		// second argument.
		return new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), "MyGame" );
	}

	@Test
	public void saveImageToGalleryCopiesTheFileAndAsksTheMediaScanner() throws Exception
	{
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		// A fixed 3000-byte pattern lets the copy be compared byte for byte. The source's .png
		// suffix is not kept; the copy ends in .jpg.
		byte[] bytes = new byte[3000];
		Arrays.fill( bytes, (byte) 7 );
		File source = File.createTempFile( "shot", ".png" );
		Files.write( source.toPath(), bytes );

		utils.SaveImageToGallery( source.getPath(), "MyGame" );

		File[] saved = gallery().listFiles();
		assertEquals( 1, saved.length );
		// The name must be IMG_, eight digits, an underscore, six digits followed by at least one
		// more digit, then .jpg. The name is passed as the failure message so a mismatch shows it.
		assertTrue( saved[0].getName(), saved[0].getName().matches( "IMG_\\d{8}_\\d{6}\\d+\\.jpg" ) );
		assertArrayEquals( bytes, Files.readAllBytes( saved[0].toPath() ) );

		// The first broadcast must be a media-scanner scan request for the saved copy's file Uri,
		// not the source's.
		List<Intent> broadcasts = shadowOf( activity.getApplication() ).getBroadcastIntents();
		assertEquals( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get( 0 ).getAction() );
		assertEquals( Uri.fromFile( saved[0] ), broadcasts.get( 0 ).getData() );
	}

	@Test
	public void saveImageToGalleryDoesNothingWithoutMountedStorage() throws Exception
	{
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_REMOVED );
		File source = File.createTempFile( "shot", ".png" );

		utils.SaveImageToGallery( source.getPath(), "MyGame" );

		// With storage removed, not even the album folder is created and no broadcast goes out.
		assertFalse( gallery().exists() );
		assertTrue( shadowOf( activity.getApplication() ).getBroadcastIntents().isEmpty() );
	}

	private AlertDialog shownDialog()
	{
		// Runs the queued main-looper work so the dialog is shown. The assert fails the test if
		// the latest dialog is not showing.
		shadowOf( Looper.getMainLooper() ).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue( dialog.isShowing() );
		return dialog;
	}

	private static String message( AlertDialog dialog )
	{
		// AlertDialog puts setMessage text in the android.R.id.message view.
		return ( (TextView) dialog.findViewById( android.R.id.message ) ).getText().toString();
	}

	@Test
	public void yesNoDialogSendsTheAnswerToUnity()
	{
		utils.YesNoDialog( "Quit?", "Sure", "Never" );
		AlertDialog dialog = shownDialog();
		assertEquals( "Quit?", message( dialog ) );
		assertEquals( "Sure", dialog.getButton( DialogInterface.BUTTON_POSITIVE ).getText().toString() );
		assertEquals( "Never", dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).getText().toString() );
		// The three rounds answer with the positive button, the negative button and back. Each new
		// YesNoDialog call is found by shownDialog as the latest dialog.
		dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();

		utils.YesNoDialog( "Quit?", "Sure", "Never" );
		shownDialog().getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();

		utils.YesNoDialog( "Quit?", "Sure", "Never" );
		// Back cancels the dialog, and the expected third entry shows a cancel is reported as no.
		// The extra idle runs the cancel handling, which Dialog dispatches through the looper.
		shownDialog().onBackPressed();
		shadowOf( Looper.getMainLooper() ).idle();

		// Answers go to game object AndroidNativeManager, method YesNoDialogResult, in the order
		// given.
		assertEquals( Arrays.asList( "AndroidNativeManager.YesNoDialogResult(yes)", "AndroidNativeManager.YesNoDialogResult(no)",
				"AndroidNativeManager.YesNoDialogResult(no)" ), UnityPlayer.sentMessages );
	}

	@Test
	public void okDialogShowsTheMessageAndOneButton()
	{
		utils.OkDialog( "Saved!", "Fine" );
		AlertDialog dialog = shownDialog();
		assertEquals( "Saved!", message( dialog ) );
		// The single label sits on the neutral button, and showing an OK dialog sends nothing to
		// Unity.
		assertEquals( "Fine", dialog.getButton( DialogInterface.BUTTON_NEUTRAL ).getText().toString() );
		assertTrue( UnityPlayer.sentMessages.isEmpty() );
	}
}
