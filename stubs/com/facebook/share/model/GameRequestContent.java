/*
 * Stand-in for the Facebook SDK's game request content, the client of a sign-in service that is
 * not rebuilt here. It only holds what FacebookDialogs sets through its Builder.
 */
package com.facebook.share.model;

public final class GameRequestContent
{
	public enum ActionType { SEND, ASKFOR, TURN }

	public final String message;
	public final String to;
	public final String objectId;
	public final ActionType actionType;

	private GameRequestContent( Builder builder )
	{
		message = builder.message;
		to = builder.to;
		objectId = builder.objectId;
		actionType = builder.actionType;
	}

	public static class Builder
	{
		private String message;
		private String to;
		private String objectId;
		private ActionType actionType;

		public Builder setMessage( String message ) { this.message = message; return this; }

		public Builder setTo( String to ) { this.to = to; return this; }

		public Builder setObjectId( String objectId ) { this.objectId = objectId; return this; }

		public Builder setActionType( ActionType actionType ) { this.actionType = actionType; return this; }

		public GameRequestContent build() { return new GameRequestContent( this ); }
	}
}
