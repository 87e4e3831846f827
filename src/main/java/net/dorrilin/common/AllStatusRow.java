package net.dorrilin.common;

/** A status that all the organizations share: its name, description and start time. */
public class AllStatusRow {

	public final String status;
	public final String statusDescription;
	public final String statusStartTime;

	public AllStatusRow(String status, String statusDescription, String statusStartTime) {
		this.status = status;
		this.statusDescription = statusDescription;
		this.statusStartTime = statusStartTime;
	}
}
