package org.talberio.studio.vis.avgRespondTime;

/** The response time values of one actor (or of the group) in one timeslot, in minutes. */
public class ARTParam {

	/** Average response time. */
	public long art;

	/** Median of the response times. */
	public long median;

	/** Standard deviation of the response times. */
	public long deviation;

	/** Number of mails the values rest on. */
	public int numberMails;
}
