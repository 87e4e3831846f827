package net.dorrilin.common.model;

import java.util.EnumSet;

/** The alerts a user may have sent to him. */
public class AlertTrigger {

	public enum AlertType {
		Attendance, MissingAssignment, ClassGradeDropped, LowAssignmentScore, ClassGradeUpdate, AssignmentGraded,
		CafeteriaBalance, ReachNotification, NewMessage, OrgStatusChange;

		/** The types the inbox shows: all but the organizations' status and Reach. */
		public static EnumSet<AlertType> inboxAlertTypes() {
			return EnumSet.complementOf(EnumSet.of(OrgStatusChange, ReachNotification));
		}
	}
}
