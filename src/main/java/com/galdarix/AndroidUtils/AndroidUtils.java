/*
 * Bridges a Unity game to Android services: the device language, store links, saving an image into
 * the shared Pictures folder, query parameters of the launch URI, and native dialogs. Every call
 * that needs a Context gets the current activity from getActivity, which reads UnityPlayer's
 * static currentActivity field by reflection. These methods therefore work only once Unity has set
 * that field. Dialog answers go back to the game through UnitySendMessage, not through return
 * values.
 */
package com.galdarix.AndroidUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AndroidUtils
{
	/**
	 * Returns the ISO 639-2 three-letter code of the default locale's language, for example "eng"
	 * rather than "en".
	 */
	public String GetLanguage()
	{
		return Locale.getDefault().getISO3Language();
	}
	
	/**
	 * packageName is appended to the store URL. The market scheme opens the Play
	 * Store app. If nothing handles it, the web URL is tried, and if that also fails the call does
	 * nothing.
	 */
	public void OpenGooglePlayUrl( final String packageName)
	{
		try
		{
			getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName )));
		}
		catch (Exception e)
		{
			try
			{
				getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
			}
			catch (Exception e2)
			{
				// neither Google Play nor a browser could handle the link
			}
		}		
	}
	
	
	public void OpenAmazonUrl( final String packageName )
	{
		try
		{
			getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName)));
		}
		catch (Exception e)
		{
			// noop
		}
	}

	
	/**
	 * Resolves albumName as a subfolder of the shared Pictures directory; the folder is not
	 * created here.
	 */
	private File getAlbumStorageDir(String albumName)
	{
		return new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES), albumName);
	}


	public void SaveImageToGallery(String imagePath, String galleryName)
	{
	    try
	    {
	    	String state = Environment.getExternalStorageState();
	    	if (!Environment.MEDIA_MOUNTED.equals(state))
				return;
	    	
	    	File storageDir = getAlbumStorageDir(galleryName);
	    	if (storageDir != null)
	    	{
				// mkdirs returns false both when it fails and when the folder already exists, so
				// the exists check tells the two apart and only a truly missing folder stops the
				// save.
				if (! storageDir.mkdirs())
				{
					if (! storageDir.exists())
					{
						return;
					}
				}
	    	}
	    	
			// Create an image file name	
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "IMG_" + timeStamp;
			// createTempFile puts a generated number between the prefix and ".jpg", so two saves
			// within the same second still get distinct files.
			File image = File.createTempFile(imageFileName, ".jpg", storageDir);
			String absoluteImagePath = image.getAbsolutePath();
	
			File tmp = new File(imagePath);
			copy(tmp, image);
			
			// The scan broadcast asks the media scanner to index the new file so gallery apps list
			// it without waiting for a rescan.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			File f = new File(absoluteImagePath);
			Uri contentUri = Uri.fromFile(f);
			mediaScanIntent.setData(contentUri);
			getActivity().sendBroadcast(mediaScanIntent);
			
	    }catch(Exception e){
	    	
	    	// Any failure, including a missing source file, is logged and swallowed, and the
	    	// caller gets no indication.
	    	Log.w("Unity", "error saving image to gallery", e);
	    }

	
	}
	
	/**
	 * Streams src into dst in 1 KB chunks until read reports end of stream; dst is written from
	 * the start.
	 */
	private void copy(File src, File dst) throws IOException 
	{
	    // Both streams close whether or not the copy throws.
	    try (InputStream in = new FileInputStream(src);
	         OutputStream out = new FileOutputStream(dst)) {
	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    }
	}

	public String GetPackageName()
	{
		return getActivity().getPackageName();
	}
	
	/**
	 * Turns the query string of the URI that launched the activity into a JSON object string; for
	 * a URI ending in ?a=1&a=2&b=x the result is {"a":"1","b":"x"}, in no fixed key order. With no
	 * data URI it returns "{}".
	 */
	public String GetReferrer()
	{
		final Activity activity = getActivity();
		final Intent intent = activity.getIntent();
		final Uri data = intent.getData();
        final Map<String, String> referrerMap = getReferrerMapFromUri(data);
        final JSONObject json = new JSONObject();
        for( Map.Entry<String, String> entry : referrerMap.entrySet())
        {
        	try
        	{
        		json.put( entry.getKey(), entry.getValue());
        	}
        	catch( Exception e )
        	{
        		// noop
        	}
        }
		return json.toString();
	}
	
    /**
     * Keeps only the first value of each repeated parameter; a null URI yields an empty map.
     */
    protected Map<String, String> getReferrerMapFromUri( Uri uri )
    {
        final Map<String, String> referrerMap = new HashMap<String, String>();
        
        if( uri == null )
        	return referrerMap;

        final Set<String> queryParamKeys = uri.getQueryParameterNames();
        for( final String key : queryParamKeys )
        {
        	final List<String> queryParamValues = uri.getQueryParameters( key );
        	if( queryParamValues.size() > 0 )
        		referrerMap.put( key, queryParamValues.get( 0 ) );
        }
        return referrerMap;
    }
	
	/**
	 * Returns null after logging a warning when UnityPlayer or its currentActivity field cannot be
	 * read.
	 */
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
	 * Builds and shows the dialog on the UI thread. The answer goes to the Unity object
	 * AndroidNativeManager as YesNoDialogResult with "yes" or "no". Cancelling the dialog, for
	 * example with the back button, also reports "no".
	 */
	public void YesNoDialog( final String message, final String yesButtonText, final String noButtonText )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder( getActivity() ).setMessage( message ).setPositiveButton( yesButtonText, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						UnityPlayer.UnitySendMessage("AndroidNativeManager", "YesNoDialogResult", "yes");
					}
				}).setNegativeButton( noButtonText, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						UnityPlayer.UnitySendMessage("AndroidNativeManager", "YesNoDialogResult", "no");
					}
				}).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public void onCancel( DialogInterface dialog )
					{
						UnityPlayer.UnitySendMessage("AndroidNativeManager", "YesNoDialogResult", "no");
					}
				}).create().show();
			}
		});
	}

	/**
	 * Shows a single-button notice; the button only dismisses it, and nothing is reported back to
	 * Unity.
	 */
	public void OkDialog( final String message, final String okButtonText )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder( getActivity() ).setMessage( message ).setNeutralButton( okButtonText, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						
					}
				}).create().show();
			}
		});
	}
}
