// Stand-in for the Android support library's NotificationCompat (support-v4 beyond r7, which has
// InboxStyle, setStyle, setGroupSummary and build(), is not served): the members the app calls,
// handing on to android.app.Notification.Builder and Notification.InboxStyle.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/**
		 * A null style throws NullPointerException in this stub, unlike the support library, which
		 * accepts null.
		 */
		public Builder setStyle(InboxStyle style) {
			builder.setStyle(style.style);
			return this;
		}

		public Builder setSound(Uri sound) {
			builder.setSound(sound);
			return this;
		}

		public Builder setGroupSummary(boolean isGroupSummary) {
			builder.setGroupSummary(isGroupSummary);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}

	public static class InboxStyle {
		final Notification.InboxStyle style = new Notification.InboxStyle();

		public InboxStyle setBigContentTitle(CharSequence title) {
			style.setBigContentTitle(title);
			return this;
		}

		public InboxStyle addLine(CharSequence line) {
			style.addLine(line);
			return this;
		}
	}
}
