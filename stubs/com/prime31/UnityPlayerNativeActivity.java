/*
 * Stand-in for the game's Unity player activity, which the game brings at run time: an empty
 * activity that makes itself UnityPlayer.currentActivity when it is created, as the player does.
 */
package com.prime31;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		UnityPlayer.currentActivity = this;
	}
}
