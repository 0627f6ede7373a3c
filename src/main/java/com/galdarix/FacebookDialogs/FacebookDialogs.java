/*
 * Shows a Facebook game request dialog on behalf of Unity, building it on the UI thread of the
 * current activity, which is found by reflection on UnityPlayer.
 */
package com.galdarix.FacebookDialogs;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.lang.reflect.Field;

public class FacebookDialogs {

	public static void showGameRequestDialog(final String message, final String to, final String objectId, final String actionType) 
	{
		FacebookDialogs.getActivity().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
			    try {
			    	GameRequestDialog gameRequestDialog = new GameRequestDialog( getActivity() );
			    	GameRequestContent.Builder builder = new GameRequestContent.Builder()
		        		.setMessage(message)
		        		.setTo(to);
					
					// An empty objectId leaves the request without an object; a null one throws
					// and is logged by the catch below.
					if(!objectId.equals(""))
					{
						builder.setObjectId(objectId);
					}
					// Only "send", "askfor" and "turn" set an action type; any other string,
					// including an empty one, leaves it unset.
					if(actionType.equals("send"))
					{
						builder.setActionType(GameRequestContent.ActionType.SEND);
					}
					else if(actionType.equals("askfor"))
					{
						builder.setActionType(GameRequestContent.ActionType.ASKFOR);
					}
					else if(actionType.equals("turn"))
					{
						builder.setActionType(GameRequestContent.ActionType.TURN);
					}
					GameRequestContent g = builder.build();
					gameRequestDialog.show(g);
				
			    } catch (Exception e) {
			      Log.e("Prime31", "Exception running dialog on UI thread: " + e.getMessage());
			    }
		    }
  		});
	}
	
	/**
	 * Same reflective lookup as in the other plugin classes; returns null after logging when it
	 * fails.
	 */
	private static Activity getActivity() {
		try {
			Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
			Field activityField = classtype.getField("currentActivity");
			return (Activity) activityField.get(classtype);
		} catch (Exception e) {
			
			Log.w("Unity", "error getting activity!");
			return null;
		}
	}
}
