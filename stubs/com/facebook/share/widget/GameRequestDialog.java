/*
 * Stand-in for the Facebook SDK's game request dialog, the client of a sign-in service that is not
 * rebuilt here. show keeps each request in shown, for the example and the tests to read, instead
 * of sending it to Facebook.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog
{
	public static final List<GameRequestContent> shown = new ArrayList<GameRequestContent>();

	public GameRequestDialog( Activity activity )
	{
	}

	public void show( GameRequestContent content )
	{
		shown.add( content );
	}
}
