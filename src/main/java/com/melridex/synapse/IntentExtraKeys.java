/*
 * Constants naming Intent extras, grouped in nested classes by the screen or feature that uses
 * them. Sender and receiver must use the same constant, since the value, not the Java name, is
 * what the Intent stores. Most values are the package name followed by the group path, but some
 * are not: the Notif keys use only the IM prefix, and WebView.TopBarTitle ends in Title.
 */
package com.melridex.synapse;

/**
 * Final with a private constructor, so it is never instantiated or extended.
 */
public final class IntentExtraKeys {
	/**
	 * Ungrouped keys used across several screens.
	 */
	public static final String Person = "com.melridex.synapse.Person";
	public static final String DivisionItem = "com.melridex.synapse.DivisionItem";
	public static final String PersonDomain = "com.melridex.synapse.PersonDomain";
	public static final String PersonEmail = "com.melridex.synapse.PersonEmail";
	public static final String PersonItemArray = "com.melridex.synapse.PersonItemArray";
	public static final String IMMsg = "com.melridex.synapse.IMMsg";

	/**
	 * Keys read by the main screen.
	 */
	public final class Main {
		/**
		 * These two values omit the Main segment that TabIndex carries.
		 */
		public static final String IsServiceForegroundNotifPendingIntent = "com.melridex.synapse.IsServiceForegroundNotifPendingIntent";
		public static final String IsMissedCallNotifPendingIntent = "com.melridex.synapse.IsMissedCallNotifPendingIntent";
		public static final String TabIndex = "com.melridex.synapse.Main.TabIndex";

		private Main() {
		}
	}

	/**
	 * Options for the contact selection screen.
	 */
	public final class ContactSelect {
		public static final String UseScreenOnOffByProximitySensor = "com.melridex.synapse.ContactSelect.UseScreenOnOffByProximitySensor";
		public static final String SelectionContactsType = "com.melridex.synapse.ContactSelect.SelectionContactsType";
		public static final String TopBarTitle = "com.melridex.synapse.ContactSelect.TopBarTitle";
		public static final String DoneButtonTitle = "com.melridex.synapse.ContactSelect.DoneButtonTitle";
		public static final String HiddenContactType = "com.melridex.synapse.ContactSelect.HiddenContactType";
		/**
		 * Key names alone do not show the type stored under them; sender and receiver must agree
		 * on it.
		 */
		public static final String IsSynapsePersonItem = "com.melridex.synapse.ContactSelect.IsSynapsePersonItem";
		public static final String ExcludedPersonItems = "com.melridex.synapse.ContactSelect.ExcludedPersonItems";
		public static final String IsExcPersonItemsChecked = "com.melridex.synapse.ContactSelect.IsExcPersonItemsChecked";
		public static final String ViewMode = "com.melridex.synapse.ContactSelect.ViewMode";
		public static final String CalledFromCallActivity = "com.melridex.synapse.ContactSelect.CalledFromCallActivity";
		public static final String ExcludeDevContactsByForce = "com.melridex.synapse.ContactSelect.ExcludeDevContactsByForce";
		/**
		 * Last key in this group.
		 */
		public static final String ContactInfoCustomizer = "com.melridex.synapse.ContactSelect.ContactInfoCustomizer";

		private ContactSelect() {
		}
	}

	/**
	 * Key for passing one recent entry.
	 */
	public final class RecentInfo {
		public static final String RecentItem = "com.melridex.synapse.RecentInfo.RecentItem";

		private RecentInfo() {
		}
	}

	/**
	 * Keys for the base info screen.
	 */
	public final class BaseInfo {
		public static final String Customizer = "com.melridex.synapse.BaseInfo.Customizer";
		public static final String IsSyncNeeded = "com.melridex.synapse.BaseInfo.IsSyncNeeded";

		private BaseInfo() {
		}
	}

	/**
	 * Photo viewer keys. A photo is passed either as bytes or as a file path, each under its own
	 * key.
	 */
	public final class PhotoView {
		/**
		 * Byte arrays travel inside the Intent itself.
		 */
		public static final String PhotoByteArray = "com.melridex.synapse.PhotoView.PhotoByteArray";
		public static final String FilePathName = "com.melridex.synapse.PhotoView.FilePathName";
		public static final String Title = "com.melridex.synapse.PhotoView.Title";
		public static final String IsSavingToAlbumEnabled = "com.melridex.synapse.PhotoView.IsSavingToAlbumEnabled";
		public static final String IsIMMsg = "com.melridex.synapse.PhotoView.IsIMMsg";

		private PhotoView() {
		}
	}


	/**
	 * Video viewer keys, shaped like the photo ones but without a Title.
	 */
	public final class VideoView {
		public static final String VideoByteArray = "com.melridex.synapse.VideoView.VideoByteArray";
		public static final String FilePathName = "com.melridex.synapse.VideoView.FilePathName";
		public static final String IsSavingToAlbumEnabled = "com.melridex.synapse.VideoView.IsSavingToAlbumEnabled";
		public static final String IsIMMsg = "com.melridex.synapse.VideoView.IsIMMsg";

		private VideoView() {
		}
	}

	/**
	 * Chat keys; nested classes hold message and notification keys.
	 */
	public final class IM {
		public static final String Room = "com.melridex.synapse.IM.Room";
		public static final String RoomID = "com.melridex.synapse.IM.RoomID";
		public static final String PersonItemArrayInRoom = "com.melridex.synapse.IM.PersonItemArrayInRoom";
		/**
		 * Distinct from Msg.Index, whose value is com.melridex.synapse.IM.Msg.Index.
		 */
		public static final String MsgIdx = "com.melridex.synapse.IM.MsgIdx";
		/**
		 * Read alongside Room or RoomID when opening a chat.
		 */
		public static final String IsNewRoom = "com.melridex.synapse.IM.IsNewRoom";

		private IM() {
		}

		/**
		 * Per-message keys; their values carry the full IM.Msg path.
		 */
		public final class Msg {
			public static final String FullText = "com.melridex.synapse.IM.Msg.FullText";
			public static final String Index = "com.melridex.synapse.IM.Msg.Index";
			public static final String AttLocalURIString = "com.melridex.synapse.IM.Msg.AttLocalURIString";
			public static final String AttURIString = "com.melridex.synapse.IM.Msg.AttURIString";
			public static final String AttIdentifier = "com.melridex.synapse.IM.Msg.AttIdentifier";

			private Msg() {
			}
		}


		/**
		 * Notification keys. Their values drop the Notif segment, so the Java path and the string
		 * differ.
		 */
		public final class Notif {
			/**
			 * Value is the IM prefix plus Timestamp.
			 */
			public static final String Timestamp = "com.melridex.synapse.IM.Timestamp";
			public static final String Title = "com.melridex.synapse.IM.Title";
			public static final String Text = "com.melridex.synapse.IM.Text";
			public static final String SmallImage = "com.melridex.synapse.IM.SmallImage";
			public static final String BadgeNum = "com.melridex.synapse.IM.BadgeNum";
			public static final String IsIMNotifPendingIntent = "com.melridex.synapse.IM.IsIMNotifPendingIntent";
			public static final String IsNoticeNotifPendingIntent = "com.melridex.synapse.IM.IsNoticeNotifPendingIntent";
			public static final String IsNotice = "com.melridex.synapse.IM.IsNotice";

			private Notif() {
			}
		}
	}

	/**
	 * Passcode screen key; its one key selects the mode.
	 */
	public final class Passcode {
		public static final String Mode = "com.melridex.synapse.Passcode.Mode";

		private Passcode() {
		}
	}

	/**
	 * Embedded web page keys.
	 */
	public final class WebView {
		public static final String Url = "com.melridex.synapse.WebView.Url";
		/**
		 * The Java name says TopBarTitle, but the value ends in WebView.Title.
		 */
		public static final String TopBarTitle = "com.melridex.synapse.WebView.Title";

		private WebView() {
		}
	}

	/**
	 * Privacy policy alert keys.
	 */
	public final class AlertPrivacyPolicy {
		public static final String Type = "com.melridex.synapse.AlertPrivacyPolicy.Type";
		public static final String Content = "com.melridex.synapse.AlertPrivacyPolicy.Content";
		/**
		 * Paired with Content.
		 */
		public static final String Content_idx = "com.melridex.synapse.AlertPrivacyPolicy.Content_idx";

		private AlertPrivacyPolicy() {
		}
	}

	/**
	 * Blocks instantiation of the outer holder.
	 */
	private IntentExtraKeys() {
	}
}
