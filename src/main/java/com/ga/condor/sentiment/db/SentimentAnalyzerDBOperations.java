package com.ga.condor.sentiment.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.talberio.studio.CommType;
import org.talberio.studio.db.DBDataset;
import org.talberio.studio.db.DBLoginPanel;

/**
 * This class stores and fetches data to/from the database for the
 * sentiment-analyzing.
 */
public class SentimentAnalyzerDBOperations {
	
	public static final String WEBSITE_CONTENT_TABLE = "chars";
	public static final String WEBSITE_CONTENT_COLUMN = "content";

	public static final String EMAIL_CONTENT_TABLE = "comm";
	public static final String EMAIL_CONTENT_COLUMN = "comm_content";
	
	
	public static final String POS_VALUE_COLUMN = "posValue";
	public static final String NEG_VALUE_COLUMN = "negValue";

	private final Connection connection;
	private byte commType;
	private PreparedStatement psGetEMailContent;
	private PreparedStatement psGetWebsiteContent;
	private PreparedStatement psInsertEmailSentiment;
	private PreparedStatement psInsertWebsiteSentiment;

	/**
	 * the shared instance of this class.
	 */
	private static SentimentAnalyzerDBOperations instance = null;

	/**
	 * returns the instance of the this class. If a connection is given, a new
	 * instance is created for it and replaces the current one.
	 * 
	 * @param connection
	 *            the connection that should be used.
	 * @return the {@link SentimentAnalyzerDBOperations}-instance
	 */
	public static SentimentAnalyzerDBOperations getInstance(Connection connection) {
		// A null connection returns the existing instance. A non-null one always builds a new
		// instance and replaces it, so callers holding the old instance keep its connection and
		// statements.
		if (instance == null && connection == null)throw new IllegalArgumentException("The given connection cannot be null if the instance is already null");

		if (connection != null)instance = new SentimentAnalyzerDBOperations(connection);

		return instance;
	}

	/**
	 * creates a new {@link SentimentAnalyzerDBOperations}. This constructor is
	 * only called from {@link #getInstance(Connection)}.
	 */
	private SentimentAnalyzerDBOperations(Connection connection) {
		this.connection = connection;
		try {
			byte commTypeTmp = DBLoginPanel.getCommType(connection);
			// types 0 and 2 are read from the e-mail tables, type 1 from the website table
			if(commTypeTmp == 0 || commTypeTmp == 2){
				commType = 0;
			} else if(commTypeTmp == 1){
				commType = 1;
				// Only the website type sets the CommType fields; the e-mail types leave them
				// untouched.
				CommType.setCommTypeFields((byte) 1);
			} else {
				// An IllegalArgumentException is not caught by the SQLException handler below. It
				// leaves the constructor, and getInstance keeps the previous instance.
				throw new IllegalArgumentException("Only EMAILTYPE and WEBTYPE allowed for analyzing sentiment.");
			}
			
			// The existence check fails if either sentiment column is absent. Each column is then
			// added in its own try, so an already present one only logs an error and the other is
			// still added.
			if(!doSentimentValueColumnsExist()){
				createSentimentValueColumns();
			}
			initPreparedStatements();
		} catch (SQLException e) {
			// like the type error above, it leaves the constructor and getInstance keeps the
			// previous instance
			throw new IllegalStateException("Cannot prepare the sentiment analysis: " + e.getMessage(), e);
		}
	}

	/**
	 * prepares the statements used to read the content and store the
	 * sentiment-values.
	 * 
	 * @throws SQLException
	 */
	private void initPreparedStatements() throws SQLException {
		// Table and column names come from constants; only the dataset id and row keys are bound
		// parameters. The statements are prepared once and reused by every call.
		psGetWebsiteContent = connection.prepareStatement("SELECT site,content FROM " + WEBSITE_CONTENT_TABLE + " WHERE datasetId = ?;");
		psGetEMailContent = connection.prepareStatement("SELECT comm_id, " + EMAIL_CONTENT_COLUMN + " from " + EMAIL_CONTENT_TABLE +" where datasetId=?;");
		psInsertEmailSentiment = connection.prepareStatement("UPDATE "+EMAIL_CONTENT_TABLE+" SET "+ POS_VALUE_COLUMN +" = ?, "+ NEG_VALUE_COLUMN + " = ? WHERE `comm_id` = ? and `datasetId` = ?;");
		psInsertWebsiteSentiment = connection.prepareStatement("UPDATE "+WEBSITE_CONTENT_TABLE+" SET "+ POS_VALUE_COLUMN +" = ?, "+ NEG_VALUE_COLUMN + " = ? WHERE `site` = ? and `datasetId` = ?;");
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		try {
			psGetEMailContent.close();
		} catch (SQLException e) {
		}
		try {
			psGetWebsiteContent.close();
		} catch (SQLException e) {
		}
		try {
			psInsertEmailSentiment.close();
		} catch (SQLException e) {
		}
		try {
			psInsertWebsiteSentiment.close();
		} catch (SQLException e) {
		}
	}

	/**
	 * creates new columns in the database to store the sentiment-values.
	 */
	private void createSentimentValueColumns() {
		String dbTableName;
		switch (commType) {
			case 0:
				dbTableName = EMAIL_CONTENT_TABLE;
				break;
			case 1:
				dbTableName = WEBSITE_CONTENT_TABLE;
				break;
			default:
				throw new IllegalArgumentException("Not allowed database-type: " + commType);
		}
		try (Statement st = connection.createStatement()) {
			st.execute( "ALTER TABLE " + dbTableName + " ADD " + NEG_VALUE_COLUMN + " INT NOT NULL ");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		try (Statement st = connection.createStatement()) {
			st.execute( "ALTER TABLE " + dbTableName + " ADD " + POS_VALUE_COLUMN + " INT NOT NULL ");
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * checks whether the database contains the columns which are necessary to
	 * store the sentiment-values
	 * 
	 * @return true if the columns exists, false otherwise
	 * @throws SQLException
	 */
	private boolean doSentimentValueColumnsExist() throws SQLException {
		String table;
		switch (commType) {
		case 0:
			table = EMAIL_CONTENT_TABLE;
			break;
		case 1:
			table = WEBSITE_CONTENT_TABLE;
			break;
		default:
			throw new IllegalArgumentException("Not allowed database-type: " + commType);
		}
		DatabaseMetaData dbmd = connection.getMetaData();
		ResultSet rs = dbmd.getColumns(null, null, table, POS_VALUE_COLUMN);
		ResultSet rs2 = dbmd.getColumns(null, null, table, NEG_VALUE_COLUMN);
		// Both columns must report a row. Because of the short-circuit, rs2 is not read when rs is
		// empty.
		boolean exist = rs.next() && rs2.next();
		rs.close();
		rs2.close();
		return exist;
	}

	/**
	 * returns a map of all communication entries which are associated with the
	 * given datasetId
	 * 
	 * @param datasetId
	 *            the dataset-id for which all entries are fetched
	 * @return a {@link Map} of id and content value.
	 * @throws SQLException
	 */
	public Map<String,String> getConentMapForDataset(int datasetId) throws SQLException {
		// E-mail ids are turned into strings so both types share one Map<String,String>, e.g.
		// comm_id 42 becomes "42". A repeated site keeps only the content of its last row.
		Map<String,String> resultMap = new HashMap<String,String>();
		
		ResultSet rs = null;
		try {
			switch (commType) {
			case 0:
				psGetEMailContent.setInt(1, datasetId);
				rs = psGetEMailContent.executeQuery();
				while (rs.next()) {
					int id = rs.getInt(1);
					String content = rs.getString(2);
					resultMap.put(id+"", content);
				}
				break;
			case 1:
				psGetWebsiteContent.setInt(1, datasetId);
				rs = psGetWebsiteContent.executeQuery();
				while (rs.next()) {
					resultMap.put(rs.getString(1), rs.getString(2));
				}
				break;
				default:
					throw new IllegalArgumentException("Not allowed database-type: " + commType);
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
				} // ignore
				rs = null;
			}
		}
		return resultMap;
	}

	/**
	 * adds a new sentiment value for a given entry
	 * 
	 * @param datasetId
	 *            the dataset the entry belongs to
	 * @param key
	 *            the mail id or site for which the sentiment is stored
	 * @param posValue
	 *            the positive sentiment value
	 * @param negValue
	 *            the negative sentiment value
	 * @throws SQLException
	 */
	public void addSentimentValue(int datasetId, String key, int posValue, int negValue) throws SQLException{
		switch (commType) {
		case 0:
			psInsertEmailSentiment.setInt(1, posValue);
			psInsertEmailSentiment.setInt(2, negValue);
			// Reverses the id+"" conversion from getConentMapForDataset; a non-numeric key throws
			// NumberFormatException.
			psInsertEmailSentiment.setInt(3, Integer.parseInt(key));
			psInsertEmailSentiment.setInt(4, datasetId);
			psInsertEmailSentiment.execute();
			break;
		case 1:
			psInsertWebsiteSentiment.setInt(1, posValue);
			psInsertWebsiteSentiment.setInt(2, negValue);
			psInsertWebsiteSentiment.setString(3, key);
			psInsertWebsiteSentiment.setInt(4, datasetId);
			psInsertWebsiteSentiment.execute();
			break;
			default:
				throw new IllegalArgumentException("Not allowed database-type: " + commType);
		}
	}

	/**
	 * Stores the aggregated sentiment values for EMail-datasets. Therefore a
	 * additional columns are created in the `chars`-table. The new columns
	 * are:
	 * <ul>
	 * <li>posValueSent - Positive value of transmitted emails</li>
	 * <li>negValueSent - Negative value of transmitted emails</li>
	 * <li>posValueReceived - Positive value of received emails</li>
	 * <li>negValueReceived - Negative value of received emails</li>
	 * </ul>
	 * 
	 * 
	 * @param datasets
	 *            all the datasets for which the sentiment stored
	 * @throws SQLException
	 */
	public void addSentimentAggregationForEMail(DBDataset[] datasets) throws SQLException {
		ResultSet rs = null;
		try {
			rs = connection.getMetaData().getColumns(null, null, "chars", "posValueSent");
			
			// Only posValueSent is looked up. The four columns are added together, so finding that
			// one is taken to mean all four exist.
			if(!rs.first()){
				try (Statement st = connection.createStatement()) {
					st.execute("ALTER TABLE `chars` ADD `posValueSent` INT NOT NULL ");
					st.execute("ALTER TABLE `chars` ADD `negValueSent` INT NOT NULL ");
					st.execute("ALTER TABLE `chars` ADD `posValueReceived` INT NOT NULL ");
					st.execute("ALTER TABLE `chars` ADD `negValueReceived` INT NOT NULL ");
				}
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
				} // ignore
				rs = null;
			}
		}
		// Sent values run before received values. Both read posValue and negValue from comm, so
		// addSentimentValue must already have filled those rows.
		extractSentSentiment(datasets);
		extractReceivedSentiment(datasets);
	}

	/**
	 * fetches the already analyzed sentiment values from the database for a
	 * given dataset if the entry exists in comm table, where the actor
	 * (comm_from) has sent a mail.
	 * 
	 * @param datasets
	 *            all the datasets for which the sentiment stored
	 * @throws SQLException
	 */
	private void extractSentSentiment(DBDataset[] datasets) throws SQLException {
		ResultSet rs = null, rs2 = null;
		
		try {
			for (int i = 0; i < datasets.length; i++) {
				int id = datasets[i].datasetId;
				// The dataset id is an int, so concatenating it into the query text yields only
				// digits.
				rs = connection.createStatement().executeQuery("SELECT mailaddress FROM `chars` WHERE datasetId = " + id);
				while (rs.next()) {
					String email = rs.getString(1);
					PreparedStatement psSent = connection.prepareStatement("SELECT " + POS_VALUE_COLUMN + ", " + NEG_VALUE_COLUMN + "  FROM `" + EMAIL_CONTENT_TABLE + "` WHERE `comm_from` = ? AND datasetId=?");
					psSent.setString(1, email);
					psSent.setInt(2, id);
					rs2 = psSent.executeQuery();
					// The stored value is the integer mean over all mails sent by this address.
					// For example, 3, 4 and 4 give 11 / 3 = 3. With no sent mails, 0 and 0 are
					// written.
					int posValue = 0, negValue = 0, mailCount = 0;
					while (rs2.next()) {
						mailCount++;
						posValue += rs2.getInt(1);
						negValue += rs2.getInt(2);
					}
					if (mailCount > 0){
						negValue = negValue / mailCount;
						posValue = posValue / mailCount;
					}
					PreparedStatement psUpdate = connection.prepareStatement("UPDATE `chars` SET `" + POS_VALUE_COLUMN+"Sent` = ?, `" + NEG_VALUE_COLUMN+"Sent` = ? WHERE `datasetId` = ? AND `mailaddress` = ?;");
					psUpdate.setInt(1, posValue);
					psUpdate.setInt(2, negValue);
					psUpdate.setInt(3, id);
					psUpdate.setString(4, email);
					psUpdate.execute();
					psUpdate.close();
					
					try {
						rs2.close();
					} catch (SQLException sqlEx) {
					} // ignore
					rs2 = null;
					psSent.close();
				}
				try {
					rs.getStatement().close(); // closes rs too
				} catch (SQLException sqlEx) {
				} // ignore
				rs = null;
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
				} // ignore
				rs = null;
			}
			if (rs2 != null) {
				try {
					rs2.close();
				} catch (SQLException sqlEx) {
				} // ignore
				rs2 = null;
			}
		}
	}

	/**
	 * fetches the already analyzed sentiment values from the database for a
	 * given dataset if the entry exists in comm_target table, where the actor
	 * (comm_to) has received a mail.
	 * 
	 * @param datasets
	 *            all the datasets for which the sentiment stored
	 * @throws SQLException
	 */
	private void extractReceivedSentiment(DBDataset[] datasets) throws SQLException {
		ResultSet rs = null, rs2 = null;
		ResultSet rs3 = null;
		try {
			for (int i = 0; i < datasets.length; i++) {
				int id = datasets[i].datasetId;
				rs = connection.createStatement().executeQuery("SELECT mailaddress FROM `chars` WHERE datasetId = " + id);
				while (rs.next()) {
					String mailAddress = rs.getString(1);
					PreparedStatement psReceivedIds = connection.prepareStatement("SELECT comm_id  FROM `comm_target` WHERE `comm_to` = ? AND `tag` = 'to' AND datasetID = ?;");
					psReceivedIds.setString(1, mailAddress);
					psReceivedIds.setInt(2, id);
					rs2 = psReceivedIds.executeQuery();
					// The stored value is the integer mean over all mails received as 'to', like the
					// sent values; with no received mails, 0 and 0 are written.
					int posValue = 0, negValue = 0, mailCount = 0;
					while (rs2.next()) {
						int aMailId = rs2.getInt(1);
						rs3 = connection.createStatement().executeQuery("SELECT " + POS_VALUE_COLUMN + ", " + NEG_VALUE_COLUMN + "  FROM `" + EMAIL_CONTENT_TABLE + "` WHERE `comm_id` = '" + aMailId + "' AND datasetId=" + id);
						while (rs3.next()) {
							mailCount++;
							posValue += rs3.getInt(1);
							negValue += rs3.getInt(2);
						}
						rs3.getStatement().close(); // closes rs3 too
					}
					psReceivedIds.close(); // closes rs2 too
					if(mailCount >0){
						negValue = negValue / mailCount;
						posValue = posValue / mailCount;
					}
					PreparedStatement psUpdate = connection.prepareStatement("UPDATE `chars` SET `" + POS_VALUE_COLUMN+"Received` = ?, `" + NEG_VALUE_COLUMN+"Received` = ? WHERE `datasetId` = ? AND `mailaddress` = ?;");
					psUpdate.setInt(1, posValue);
					psUpdate.setInt(2, negValue);
					psUpdate.setInt(3, id);
					psUpdate.setString(4, mailAddress);
					psUpdate.execute();
					psUpdate.close();
					if (rs3 != null) {
						try {
							rs3.close();
						} catch (SQLException sqlEx) {
						} // ignore
					}
					rs3 = null;
				}
				try {
					rs.getStatement().close(); // closes rs too
				} catch (SQLException sqlEx) {
				} // ignore
				rs = null;
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlEx) {
				} // ignore
				rs = null;
			}
			if (rs3 != null) {
				try {
					rs3.close();
				} catch (SQLException sqlEx) {
				} // ignore
				rs3 = null;
			}
			if (rs2 != null) {
				try {
					rs2.close();
				} catch (SQLException sqlEx) {
				} // ignore
				rs2 = null;
			}
		}
	}
}
