/*
 * Stand-in for the Unity engine's player class, which the game brings at run time. It holds only
 * what the plug-ins use: the current activity, and UnitySendMessage, which here keeps each message
 * in sentMessages for the example and the tests to read instead of reaching a game object.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;

	/** Each message as "gameObject.methodName(message)", oldest first. */
	public static final List<String> sentMessages = new ArrayList<String>();

	public static void UnitySendMessage( String gameObject, String methodName, String message )
	{
		sentMessages.add( gameObject + "." + methodName + "(" + message + ")" );
	}
}
