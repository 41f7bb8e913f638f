package org.talberio.studio.vis.avgRespondTime;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.talberio.studio.CharNode;
import org.talberio.studio.Dataset;
import org.talberio.studio.Node;

/**
 * This class calculates the Average Response Time (ART) for each character.
 * The output for ART consists of (1) ART, (2) median of ART, (3) standard
 * deviation of ART and (4) the number of messages for the ART.
 */
public class ComputeART {

	/** Logging object. */
	public static final Log LOG = LogFactory.getLog(ComputeART.class);

	/** Average Response Time object for each character. */
	public ARTParam art[][];

	/** Average Response Time object for each character all time long. */
	private ARTParam overallArts[][];

	/** Average ARTs for each timeframe. */
	public ARTParam averageArts[];

	/** Summed ART values for group. */
	private long summedARTs = 0;

	/** Summed Squared ARTs for group. */
	private long squaredSummedARTs = 0;

	/** Overall number of Mails. */
	private int overallNumberOfMails = 0;

	/** All the chars which are taken from file. */
	private Node[] chars;

	/** Databaseconnection. */
	protected Connection conn;

	/** Dataset from which the charachter has to be extracted. */
	private Dataset[] datasets;

	/** Contains the Datasetnames as Key and the ID as value. */
	private HashMap<String, Integer> DSNamesToId;

	/** Timeslots. */
	private int timeslots;

	/** String for Null values in exportART methode. */
	public String exportNull = "NaN";

	/** Decides if History or TimeSlot approach is used. */
	private boolean withHist;

	/**
	 * Converts the minutes into a day, hour, minutes, ... string.
	 *
	 * @param minutes
	 *            - The minutes to convert to a string.
	 * @return The String which represents the given minutes.
	 */
	public static String minToString(long minutes) {
		// Fixed units: 60 m per h, 24 h per d, 7 d per w, 4 w per mon, 12 mon per y. Units above
		// the largest non-zero one are omitted. Example: 1500 gives "1 d 1 h 0 m".
		String tmp = "";
		long rest = minutes % 60;
		minutes = minutes / 60;
		long hours = minutes % 24;
		minutes = minutes / 24;
		long days = minutes % 7;
		minutes = minutes / 7;
		long weeks = minutes % 4;
		minutes = minutes / 4;
		long months = minutes % 12;
		long years = minutes / 12;

		if (years > 0) {
			tmp = tmp + years + " y " + months + " mon " + weeks + " w "
					+ days + " d " + hours + " h " + rest + " m";
		} else if (months > 0) {
			tmp = tmp + months + " mon " + weeks + " w " + days + " d "
					+ hours + " h " + rest + " m";
		} else if (weeks > 0) {
			tmp = tmp + weeks + " w " + days + " d " + hours + " h " + rest
					+ " m";
		} else if (days > 0) {
			tmp = tmp + days + " d " + hours + " h " + rest + " m";
		} else if (hours > 0) {
			tmp = tmp + hours + " h " + rest + " m";
		} else {
			tmp = tmp + rest + " m";
		}

		return tmp;
	}

	/**
	 * Basic constructor.
	 *
	 * @param sqlconn
	 *            - Databaseconnector object.
	 */
	public ComputeART(Connection sqlconn) {
		// setting database access
		this.conn = sqlconn;

		// Name to id map used to restrict each character's queries to its own datasets. If the
		// query fails, the map stays empty or partly filled.
		DSNamesToId = new HashMap<String, Integer>();
		String query = "SELECT * FROM datasets";

		try {
			ResultSet tmp = conn.createStatement().executeQuery(query);

			while (tmp.next()) {
				DSNamesToId.put(tmp.getString("dataset"),
						tmp.getInt("datasetId"));
			}
			tmp.getStatement().close();

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates for a corpus indices for the given date, this is a prerequirement
	 * for the technique.
	 *
	 * @return true - Indices were created for the given corpus.
	 */
	public boolean createSqlIndices() {
		// The first failing statement, for example an index that already exists, skips the
		// remaining ones and returns false.
		try (Statement stat = conn.createStatement()) {
			stat.execute(
					"CREATE INDEX comm_to_idx ON comm_target(comm_to)");
			stat.execute(
					"CREATE INDEX comm_from_idx ON comm(comm_from)");
			stat.execute(
					"CREATE INDEX comm_subject_idx ON comm(comm_subject)");

		} catch (SQLException e) {
			return false;
		}

		return true;
	}

	/**
	 * Setting Matrix for ART.
	 *
	 * @param chars
	 *            - All existing character.
	 * @param timeslots
	 *            - Number of timeslots.
	 * @param ds
	 *            - The datasets from which the mails are taken.
	 */
	public void setARTMatrix(Node chars[], int timeslots, Dataset ds[]) {
		this.chars = chars;
		this.timeslots = timeslots;
		this.datasets = ds;
	}

	/**
	 * Setting Matrix for ART. In withHist is true than the overall average will
	 * be added. If false than only timeslot approach will be used.
	 *
	 * @param chars
	 *            - All existing characters.
	 * @param timeslots
	 *            - Number of timeslots.
	 * @param ds
	 *            - The datasets from which the mails are taken.
	 * @param withHist
	 *            - if havse histories are used or not.
	 */
	public void setARTMatrix(Node chars[], int timeslots, Dataset ds[],
			boolean withHist) {
		// setting important attributes
		setARTMatrix(chars, timeslots, ds);
		this.withHist = withHist;
	}

	/**
	 * Setting up the ART-Matrix.
	 *
	 * @param times
	 *            - Number of timeslots.
	 * @param persons
	 *            - Number of characters.
	 * @return The empty ARTMatrix.
	 */
	private ARTParam[][] getARTMatrix(int times, int persons) {
		ARTParam art[][] = new ARTParam[times][persons];

		for (int i = 0; i < times; i++) {
			for (int k = 0; k < persons; k++) {
				// Null marks a character with no counted reply in that slot.
				art[i][k] = null;
			}
		}

		return art;
	}

	/**
	 * return the ART on the given day.
	 *
	 * @param dayPosition
	 *            - Index of the timeslot.
	 * @return The ARTParam[] with all the ARTParam object for each character on
	 *         the given day.
	 */
	public ARTParam[] getActorARTatDay(int dayPosition) {
		// Null before computeARTvalues has run, when a query failed or for an index past the last
		// slot. A negative index throws.
		if (art == null) {
			return null;
		} else if (art.length <= dayPosition) {
			return null;
		} else {
			return art[dayPosition];
		}
	}

	/**
	 * Return the averageARTs.
	 *
	 * @return The averaged ART for each time slot.
	 */
	public ARTParam[] getAverageArts() {
		return averageArts;
	}

	/**
	 * Return the overallARTs.
	 *
	 * @return The overall ART.
	 */
	public ARTParam[] getOverallArts() {
		// Null before computeARTvalues or when a query failed.
		return overallArts == null ? null : overallArts[0];
	}

	/**
	 * Calculates the ART for each character.
	 */
	public void computeARTvalues() {
		// Must exist before the timeslot pass, which writes into it. The overall pass runs with
		// computeAverage false and leaves it untouched.
		averageArts = new ARTParam[timeslots];
		art = calculateARTForTimeframe(timeslots, true); // compute the ART for the
												// given timeframes
		if (timeslots > 1) {
			overallArts = calculateARTForTimeframe(1, false); // compute the
																// ART for all
																// the time
																// long
		} else {
			// With one slot the overall and per-slot results are the same array, not a copy.
			overallArts = art;
		}
	}

	/**
	 * Escapes backslashes and single quotes for use inside a quoted SQL
	 * literal.
	 *
	 * @param value
	 *            - The value to escape.
	 * @return The escaped value, or null if the value is null.
	 */
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes must be doubled before quotes are escaped. Reversed, the quote's added
		// backslash would be doubled too, so a'b would become a\\'b and the quote would end the
		// literal; in this order it becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Calculates the ART for the given timeframe.
	 *
	 * @param timeframe
	 *            - The number of timeframes in which the ART has to be
	 *            calculated.
	 * @param computeAverage
	 *            - If the group averages are computed as well.
	 * @return The ARTMatrix which contains all the artvalues in given
	 *         timeframe.
	 */
	private ARTParam[][] calculateARTForTimeframe(int timeframe,
			boolean computeAverage) {
		ARTParam tmpArt[][] = getARTMatrix(timeframe, chars.length); // contains
																		// all
																		// the
																		// values
		Timestamp min = new Timestamp(0);// declare variables for min max and
											// timeslots
		Timestamp max = new Timestamp(0);// declare variables for min max and
											// timeslots
		long timePart = 0;

		try {
			String dsIDQuery = "(";

			for (int d = 0; d < datasets.length; ++d) {
				if (d > 0) {
					dsIDQuery = dsIDQuery + ", ";
				}
				// For example, ids 1 and 2 give "('1', '2') ".
				dsIDQuery = dsIDQuery + "'" + datasets[d].datasetId + "'";
			}

			dsIDQuery = dsIDQuery + ") ";

			String getMinMaxDatesQuery = "SELECT MIN(comm_time) AS min, MAX(comm_time) AS max FROM comm where datasetId IN "
					+ dsIDQuery;

			ResultSet tmp = conn.createStatement().executeQuery(
					getMinMaxDatesQuery);
			long startTime = 0;
			// converting string dates to Date date; with no mails both are null and every slot
			// stays empty
			if (tmp.next() && tmp.getTimestamp("min") != null) {
				// transform to Date format
				min = tmp.getTimestamp("min");
				max = tmp.getTimestamp("max");

				// timeslots
				timePart = (max.getTime() - min.getTime()) / timeframe;
				// timePart is the slot length in milliseconds, truncated. For example, a 10-day
				// range of 864,000,000 ms split into 3 slots gives 288,000,000 ms per slot.
				startTime = min.getTime();
			}
			tmp.getStatement().close();

			for (int time = 0; time < timeframe; time++) {
				// The group sums are reset for each slot, so averageArts[time] covers only that
				// slot.
				summedARTs = 0;
				squaredSummedARTs = 0;
				overallNumberOfMails = 0;
				MedianCalculator avgMedian = new MedianCalculator();
				for (int i = 0; i < chars.length; i++) {
					int numberOfMessages = 0;
					long summedART = 0; // contains the summed ARTs
					long squaredSummedART = 0; // contains the squared summed
												// ARTs
					MedianCalculator medianCalculator = new MedianCalculator();

					// Every entry of chars must be a CharNode or this cast throws.
					CharNode actor = (CharNode) chars[i];
					String actorId = escapeSql(actor.getIdenitity());

					// Only reply subjects count as threads the actor answered; each distinct
					// subject yields at most one response time per slot.
					String restrictionName = "(comm_subject LIKE 'Re:%' OR comm_subject LIKE 'AW:%')";

					ArrayList<String> nodesDatasets = actor.getDatasetNames();

					String nodesIDQuery = "(";

					for (int d = 0; d < nodesDatasets.size(); ++d) {
						if (d > 0) {
							nodesIDQuery = nodesIDQuery + " OR ";
						}
						nodesIDQuery = nodesIDQuery
								+ "comm.datasetId='"
								+ DSNamesToId.get(nodesDatasets.get(d)) + "'";
					}

					nodesIDQuery = nodesIDQuery + ") ";

					Timestamp beginngGrenze;

					/*
					 * If Histories are used, the first timestamp given from
					 * the database is taken as beginning, else the corpus will
					 * be split up in timeslots and for each timeslot the ART
					 * will be calculated.
					 */
					if (this.withHist) {
						// With histories every slot starts at the corpus minimum, so slot k covers
						// everything up to its end and later slots include the earlier ones.
						beginngGrenze = min;
					} else {
						beginngGrenze = new Timestamp(startTime
								+ (time * timePart));

					}
					// The last slot ends at the last mail, which the truncated timePart can miss.
					Timestamp endingGrenze = time == timeframe - 1 ? max : new Timestamp(startTime
							+ ((time + 1) * timePart));

					String dateRes = "comm_time BETWEEN '"
							+ beginngGrenze.toString() + "' AND '"
							+ endingGrenze.toString() + "'";

					// get all the threads with the given subject
					String getThreadsQuery = "SELECT DISTINCT comm_subject FROM comm WHERE comm_from='"
							+ actorId
							+ "' AND "
							+ restrictionName
							+ "AND comm_subject!='AW:' AND comm_subject!='Re:' AND "
							+ nodesIDQuery + " AND " + dateRes;

					ResultSet patterns = conn.createStatement().executeQuery(
							getThreadsQuery);

					while (patterns.next()) {
						// compute the ARTs for these threads
						String getARTQuery = "SELECT DISTINCT comm_to,comm_time FROM comm,comm_target WHERE comm.comm_id=comm_target.comm_id AND comm.datasetId=comm_target.datasetId "
								+ "AND comm_subject='"
								+ patterns.getString("comm_subject").replace(
										"\\", "\\\\").replace("'", "\\'")
								+ "'"
								+ " AND comm_from='"
								+ actorId
								+ "' AND " + dateRes + " ORDER BY comm_time ASC";

						ResultSet artSet = conn.createStatement().executeQuery(
								getARTQuery);
						String actorsQuery = "("; // add every receiver which is
													// matching the condition in
													// the query
						Timestamp dateSentByActor = null;
						boolean first = true; // var that helps to get the time
												// at which the mail is sent by
												// the actor to the receivers

						while (artSet.next()) {
							// Rows are ordered by comm_time, so the first row holds the actor's
							// earliest reply in this thread. Every further row only adds its
							// recipient to the IN list.
							if (first) {
								// get the date for a mail
								dateSentByActor = artSet
										.getTimestamp("comm_time");
								first = false;
							} else {
								actorsQuery += ",";
							}
							actorsQuery += " '"
									+ escapeSql(artSet.getString("comm_to"))
									+ "'";
						}
						artSet.getStatement().close();

						actorsQuery += ")";

						// get the date by the query
						String originalSubject = patterns.getString(
								"comm_subject").substring(3);
						originalSubject = originalSubject.trim();// remove
																			// white
																			// spaces
																			// which
																			// will
																			// allow
																			// to
																			// be
																			// wrong
																			// outputs
						originalSubject = originalSubject.replace("\\",
								"\\\\").replace("'", "\\'");
						// The incoming message has no lower time bound, only the slot end, so it
						// may predate the slot. Ordering ascending makes the first row the
						// earliest mail from any of the reply's recipients.
						String receivingDateQuery = "SELECT comm_from, comm_time FROM comm,comm_target WHERE comm.comm_id=comm_target.comm_id AND comm.datasetId=comm_target.datasetId "
								+ "AND comm_subject='"
								+ originalSubject
								+ "' AND "
								+ "comm_to='"
								+ actorId
								+ "' AND comm_from IN "
								+ actorsQuery
								+ " AND "
								+ nodesIDQuery
								+ " AND comm_time<='"
								+ endingGrenze.toString()
								+ "' ORDER BY comm_time ASC"; // returns the
																// date
																// from which
																// the time is
																// subtracted
						ResultSet receivedBy = conn.createStatement()
								.executeQuery(receivingDateQuery);

						if (receivedBy.next()) {
							// Whole minutes, truncated. Replies within the same minute give 0 and
							// are dropped along with negative differences, so they do not count
							// toward numberMails.
							Timestamp dateReceived = receivedBy
									.getTimestamp("comm_time");
							// compute the time difference
							long timeDifference = (dateSentByActor.getTime() - dateReceived
									.getTime()) / (1000 * 60); // in minutes

							// clear an unwanted effect, timedifferences can be
							// smaler than zero because
							// of missmatching mailadressens. In this case
							// ignored
							if (timeDifference > 0) {
								summedART += timeDifference;
								squaredSummedART += (timeDifference * timeDifference);
								numberOfMessages++; // next
													// thread
								medianCalculator.addElement(timeDifference); // add
																				// the
																				// time
																				// difference
																				// for
																				// the
																				// median
								if (computeAverage) {
									avgMedian.addElement(timeDifference);
								}
							}
						}
						receivedBy.getStatement().close();
					}
					patterns.getStatement().close();

					// getting results and filling table
					if (numberOfMessages > 0) {
						// A cell stays null when no reply was counted. art is truncated integer
						// division, so 7 minutes over 2 mails gives 3. deviation is only set for
						// two or more mails.
						tmpArt[time][i] = new ARTParam();
						tmpArt[time][i].numberMails = numberOfMessages; // fill
																		// with
																		// number
																		// of
																		// mails
						tmpArt[time][i].art = summedART / numberOfMessages; // fill
																			// with
																			// ART
																			// values
						if (numberOfMessages > 1) {
							tmpArt[time][i].deviation = stdDeviation(summedART,
									squaredSummedART, numberOfMessages);
						}
						medianCalculator.calculateMedian();
						tmpArt[time][i].median = medianCalculator.getMedian();

						// summing up the received ARTs
						summedARTs += summedART;
						squaredSummedARTs += squaredSummedART;
						overallNumberOfMails += numberOfMessages;
					}
				}
				if (computeAverage) {
					if (overallNumberOfMails > 0) {
						// The group ART is weighted by mail count, not a mean of per-character
						// ARTs. A with 2 mails summing 20 and B with 1 mail of 40 give 60/3 = 20,
						// not (10+40)/2 = 25.
						averageArts[time] = new ARTParam();
						averageArts[time].numberMails = overallNumberOfMails; // fill
																				// with
																				// number
																				// of
																				// mails
						averageArts[time].art = summedARTs
								/ overallNumberOfMails; // fill with avg ART
														// values
						if (overallNumberOfMails > 1) {
							averageArts[time].deviation = stdDeviation(
									summedARTs, squaredSummedARTs,
									overallNumberOfMails); // fill with dev
						}

						avgMedian.calculateMedian();
						averageArts[time].median = avgMedian.getMedian(); // fill
																			// with
																			// the
																			// median
					}
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
			// A failed query leaves the matrix and the group averages incomplete, so neither is
			// returned; callers see null as before a run.
			if (computeAverage) {
				averageArts = null;
			}
			return null;
		}

		return tmpArt;
	}

	/**
	 * Method which returns the standard deviation.
	 *
	 * @param summedUpARTs
	 *            - values summed Up.
	 * @param squaredSummedUpARTs
	 *            - values squared summed Up.
	 * @param numberOfElements
	 *            - How many elements were summed up.
	 * @return The standard deviation.
	 */
	private long stdDeviation(long summedUpARTs, long squaredSummedUpARTs,
			int numberOfElements) {
		// Sample standard deviation sqrt((n*sum(x^2) - sum(x)^2) / (n*(n-1))), using long
		// arithmetic before the square root. Callers only pass n > 1, since n = 1 divides by zero.
		// Example: 10 and 20 minutes give (500*2 - 900) / 2 = 50, sqrt 7.07, rounded to 7.
		return Math.round(Math.sqrt(((squaredSummedUpARTs * numberOfElements) - (summedUpARTs * summedUpARTs))
				/ (numberOfElements * (numberOfElements - 1))));
	}

	/**
	 * Returns an StringBuffer which contains the data for the ART in one export
	 * file.
	 *
	 * @return The StringBuffer which contains the data for the ART export.
	 */
	public StringBuffer exportART() {
		StringBuffer output = new StringBuffer();

		output.append("Average Response Times for each user in minutes. "
				+ "Broken down into the timeframes if applicable. "
				+ "Use white spaces as delimiter.\n");
		output.append("CHAR ART MEDIAN DEVIATION #mails\n\n");

		output.append("OVERALL\n");

		for (int i = 0; i < chars.length; i++) {
			output.append(chars[i].getIdenitity() + " ");

			// one or more values can also be null
			if (overallArts[0][i] != null) {
				output.append(overallArts[0][i].art + " ");
				output.append(overallArts[0][i].median + " ");
				output.append(overallArts[0][i].deviation + " ");
				output.append(overallArts[0][i].numberMails);
			} else {
				output.append(this.exportNull + " ");
				output.append(this.exportNull + " ");
				output.append(this.exportNull + " ");
				output.append(this.exportNull);
			}

			output.append("\n");
		}
		output.append("Average ");

		// The overall pass computes no group average, so with several slots the overall Average
		// line is exported as NaN. With one slot and no counted mail, the line stays empty after
		// "Average ".
		if (art.length == 1) {
			if (averageArts[0] != null) {
				// if ART is on date than the value for whole corpus is exported
				output.append(averageArts[0].art + " ");
				output.append(averageArts[0].median + " ");
				output.append(averageArts[0].deviation + " ");
				output.append(averageArts[0].numberMails);
			}
		} else {
			// fill with null values
			output.append(this.exportNull + " " + this.exportNull + " "
					+ this.exportNull + " " + this.exportNull);
		}

		output.append("\n\n");

		// handling the char values
		if (art.length > 1) {
			for (int b = 0; b < art.length; b++) {

				output.append("Timeframe_" + b + "\n");

				for (int i = 0; i < chars.length; i++) {
					output.append(chars[i].getIdenitity() + " ");

					if (art[b][i] != null) {
						output.append(art[b][i].art + " ");
						output.append(art[b][i].median + " ");
						output.append(art[b][i].deviation + " ");
						output.append(art[b][i].numberMails);
					} else {
						output.append(this.exportNull + " ");
						output.append(this.exportNull + " ");
						output.append(this.exportNull + " ");
						output.append(this.exportNull);
					}
					output.append("\n");
				}
				output.append("Average ");

				if (averageArts[b] != null) {
					output.append(averageArts[b].art + " ");
					output.append(averageArts[b].median + " ");
					output.append(averageArts[b].deviation + " ");
					output.append(averageArts[b].numberMails);
				}
				output.append("\n");
				output.append("\n\n");
			}
		}

		return output;
	}

	/**
	 * Returns an StringBuffer which contains the data for the ART in an
	 * alternative layout in one export file.
	 *
	 * @return The StringBuffer which contains the data for the alternative ART
	 *         export.
	 */
	public StringBuffer exportARTAlternative() {
		StringBuffer output = new StringBuffer();
		output.append("Average Response Times for each user in minutes. "
				+ "Broken down into the timeframes if applicable. "
				+ "Use white spaces as delimiter.\n");
		output.append("char attribute overall-value");

		if (art.length > 1) {
			// Header slot columns are numbered from 1, while the values below run over slots 0 to
			// length-1, one column per slot.
			for (int b = 1; b <= art.length; b++) {
				output.append(" " + b);
			}
		}

		output.append("\n");

		for (int i = 0; i < chars.length; i++) {
			if (overallArts[0][i] != null) {
				// all time long
				output.append(chars[i].getIdenitity() + " ART "
						+ overallArts[0][i].art);
			} else {
				output.append(chars[i].getIdenitity() + " ART "
						+ this.exportNull);
			}

			if (art.length > 1) {
				for (int b = 0; b < art.length; b++) {

					if (art[b][i] != null) {
						output.append(" " + art[b][i].art);
					} else {
						output.append(" " + this.exportNull);
					}
				}
			}

			output.append("\n");

			if (overallArts[0][i] != null) {
				// all time long
				output.append(chars[i].getIdenitity() + " median "
						+ overallArts[0][i].median);
			} else {
				output.append(chars[i].getIdenitity() + " median "
						+ this.exportNull);
			}

			if (art.length > 1) {
				for (int b = 0; b < art.length; b++) {

					if (art[b][i] != null) {
						output.append(" " + art[b][i].median);
					} else {
						output.append(" " + this.exportNull);
					}
				}
			}

			output.append("\n");

			if (overallArts[0][i] != null) {
				// all time long
				output.append(chars[i].getIdenitity() + " dev "
						+ overallArts[0][i].deviation);
			} else {
				output.append(chars[i].getIdenitity() + " dev "
						+ this.exportNull);
			}

			if (art.length > 1) {
				for (int b = 0; b < art.length; b++) {

					if (art[b][i] != null) {
						output.append(" " + art[b][i].deviation);
					} else {
						output.append(" " + this.exportNull);
					}
				}
			}

			output.append("\n");

			if (overallArts[0][i] != null) {
				// all time long
				output.append(chars[i].getIdenitity() + " #mails "
						+ overallArts[0][i].numberMails);
			} else {
				output.append(chars[i].getIdenitity() + " #mails "
						+ this.exportNull);
			}

			if (art.length > 1) {
				for (int b = 0; b < art.length; b++) {

					if (art[b][i] != null) {
						output.append(" " + art[b][i].numberMails);
					} else {
						output.append(" " + this.exportNull);
					}
				}
			}

			output.append("\n");
		}

		output.append("Group values. The ART values aggregated for one time unit.\n");

		if (art.length == 1) {
			if (averageArts[0] != null) {
				output.append("Average ART " + averageArts[0].art + "\n");
				output.append("Average median " + averageArts[0].median + "\n");
				output.append("Average dev " + averageArts[0].deviation + "\n");
				output.append("Average #mails " + averageArts[0].numberMails
						+ "\n");
			}
		} else {
			// The "-" fills the overall-value column, which has no group value when there are
			// several slots.
			output.append("Average ART -");

			for (int b = 0; b < averageArts.length; b++) {

				if (averageArts[b] == null) {
					output.append(" " + this.exportNull);
				} else {
					output.append(" " + averageArts[b].art);
				}
			}

			output.append("\n");

			output.append("Average median -");

			for (int b = 0; b < averageArts.length; b++) {

				if (averageArts[b] == null) {
					output.append(" " + this.exportNull);
				} else {
					output.append(" " + averageArts[b].median);
				}
			}

			output.append("\n");

			output.append("Average dev -");

			for (int b = 0; b < averageArts.length; b++) {

				if (averageArts[b] == null) {
					output.append(" " + this.exportNull);
				} else {
					output.append(" " + averageArts[b].deviation);
				}
			}

			output.append("\n");

			output.append("Average #mails -");

			for (int b = 0; b < averageArts.length; b++) {

				if (averageArts[b] == null) {
					output.append(" " + this.exportNull);
				} else {
					output.append(" " + averageArts[b].numberMails);
				}
			}

			output.append("\n");
		}

		return output;
	}

	/**
	 * Small class which helps to calculate the median. For it the class allows
	 * to put in new ARTs (addElement). And calculate the median (calculateMedian)
	 * with this element.
	 */
	class MedianCalculator {

		/** All values which were added. */
		ArrayList<Long> values = new ArrayList<Long>();

		/**
		 * Adds a new value to the element.
		 *
		 * @param val
		 *            - New value to add.
		 */
		void addElement(long val) {
			values.add(val);
		}

		/**
		 * Sorts the elements ascending in the arraylist, so that we can take
		 * the median in the median method.
		 */
		public void calculateMedian() {
			Collections.sort(values);
		}

		/**
		 * Returns the median.
		 *
		 * @return The median value.
		 */
		public long getMedian() {
			// important that all values are sorted
			int absolutDistance = 0;

			// Values must have been sorted by calculateMedian first.
			if (values.size() % 2 == 0) {
				absolutDistance = 0;
			} else {
				absolutDistance = 1;
			}

			// For an even count this picks the lower of the two middle values rather than their
			// average. Four sorted values give position (4+0)/2-1 = 1, the second smallest; five
			// give (5+1)/2-1 = 2, the true middle. An empty list would give position -1, so
			// callers only ask after adding at least one value.
			int position = (values.size() + absolutDistance) / 2 - 1;

			return values.get(position);
		}

	}

}
