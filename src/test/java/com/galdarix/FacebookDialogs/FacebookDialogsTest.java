/*
 * Checks how FacebookDialogs.showGameRequestDialog turns its four strings into a
 * GameRequestContent, reading GameRequestDialog.shown after draining the main looper. That list is
 * static, so the @Before step clears it after starting the activity.
 */
package com.galdarix.FacebookDialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.GameRequestContent.ActionType;
import com.facebook.share.widget.GameRequestDialog;
import com.prime31.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookDialogsTest
{
	@Before
	public void startPlayer()
	{
		Robolectric.buildActivity( UnityPlayerNativeActivity.class ).setup();
		GameRequestDialog.shown.clear();
	}

	private static GameRequestContent show( String objectId, String actionType )
	{
		// Waits for main-looper work, then returns the newest shown request; it throws if nothing
		// was shown.
		FacebookDialogs.showGameRequestDialog( "Help me!", "1234", objectId, actionType );
		shadowOf( Looper.getMainLooper() ).idle();
		return GameRequestDialog.shown.get( GameRequestDialog.shown.size() - 1 );
	}

	@Test
	public void theRequestCarriesMessageRecipientAndActionType()
	{
		GameRequestContent request = show( "", "send" );
		assertEquals( "Help me!", request.message );
		assertEquals( "1234", request.to );
		assertEquals( ActionType.SEND, request.actionType );
		assertEquals( ActionType.ASKFOR, show( "", "askfor" ).actionType );
		assertEquals( ActionType.TURN, show( "", "turn" ).actionType );
	}

	@Test
	public void emptyObjectIdAndUnknownActionTypeStayUnset()
	{
		// An unmatched action name like "poke" leaves actionType unset rather than failing. An
		// empty object id is left unset instead of being passed on as "".
		GameRequestContent request = show( "", "poke" );
		assertNull( request.objectId );
		assertNull( request.actionType );
		assertEquals( "life", show( "life", "send" ).objectId );
	}

	@Test
	public void aNullObjectIdShowsNothing()
	{
		// A null object id differs from an empty one: no request is shown at all.
		FacebookDialogs.showGameRequestDialog( "Help me!", "1234", null, "send" );
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( GameRequestDialog.shown.isEmpty() );
	}
}
