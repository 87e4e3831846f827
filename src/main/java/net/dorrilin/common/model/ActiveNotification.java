package net.dorrilin.common.model;

import android.app.NotificationManager;
import android.content.Context;

import java.util.Collection;
import java.util.EnumSet;

import net.dorrilin.common.PLApplication;

/** The notifications shown for alerts: each alert type's is posted with the type's name as tag and id 0, so seeing the type's screen removes it. */
public class ActiveNotification {

	public static void deleteNotificationsWithType(AlertTrigger.AlertType type) {
		deleteNotificationsWithTypes(EnumSet.of(type));
	}

	public static void deleteNotificationsWithTypes(Collection<AlertTrigger.AlertType> types) {
		NotificationManager manager = (NotificationManager) PLApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		for(AlertTrigger.AlertType type : types) manager.cancel(type.name(), 0);
	}
}
