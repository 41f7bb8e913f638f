/*
 * Lazily created singleton that opens one MySQL connection to each of two databases on the
 * configured host, prepares all queries once and turns rows into NameModel objects. Each lookup
 * picks the social-network or research statement from CROHN_DATA_SOURCE, rebinds its parameters on
 * the shared statement object and closes its ResultSet in finally. SQL errors are printed and give
 * an empty collection or null rather than propagating. getFriendsOf and getPeopleWithInterest
 * first gather user IDs, then resolve each through getUserByID; IDs travel as strings built from
 * doubles.
 */
package com.ga.condor.people.crohn.db;

import com.ga.condor.people.model.NameModel;
import com.ga.condor.utils.Conf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton for the DB connection and operations
 * 
 */
public class CrohnDBOperations {

	private static final Log LOG = LogFactory.getLog(CrohnDBOperations.class);
	public static final String CROHN_DB_MEDLINE = "crohn_medline";
	public static final String CROHN_DB_FBGROUPS = "crohnfb_groups";
	public static final String USER_TABLE = "users";
	public static final String USER_FRIENDS_TABLE = "users_friends";
	public static final String USER_GROUPS_TABLE = "users_groups";
	public static final String USER_LIKES_TABLE = "users_likes";
	public static final String GROUP_TABLE = "groups";
	public static final String FANPAGE_TABLE = "fanpages";
	public static final String FANPAGE_LIKES = "fanpages_likes";

	/**
	 * Connection to DB
	 */
	private Connection fbConnection;
	/**
	 * Connection to the medline database behind research_web. fbConnection serves social_net and
	 * the fan page queries.
	 */
	private Connection medConnection;
	/**
	 * Created by the first getInstance that can connect, so both connections open on first use.
	 */
	private static CrohnDBOperations crohnDBOperations = null;

	/**
	 * PreparedStatement objects.
	 */
	private PreparedStatement psFBGetPeopleByName, psFBGetFriendsByName, psFBGetPersonByID, 
									psFBGetFanpagesByName, psFBGetPeopleWithInterestsByPageID, psFBGetFriendsIDsByUserID;
	/**
	 * The research side has no fan page or likes statements, so the interest methods query only
	 * the social-network database.
	 */
	private PreparedStatement psMedGetPeopleByName, psMedGetFriendsByName, psMedGetPersonByID, psMedGetFriendsIDsByUserID;
	
	
	/**
	 * Constructor: Opens the connections to both DBs and prepares the statements.
	 */
	private CrohnDBOperations() {

		String user = Conf.getUser();
		String pw = Conf.getPw();
		String host = Conf.getHost();
		// Host, user and password come from Conf; each database name is appended after the
		// trailing slash.
		String jdbcCon = "jdbc:mysql://" + host + "/";
		// On SQLException the error is logged and thrown, so no instance is made.
		try {
			fbConnection = DriverManager.getConnection(jdbcCon + CrohnDBOperations.CROHN_DB_FBGROUPS, user, pw);
			medConnection = DriverManager.getConnection(jdbcCon + CrohnDBOperations.CROHN_DB_MEDLINE, user, pw);

			// LIKE makes the caller's string a pattern: "Anna%" finds every name starting with
			// Anna, while a plain name must match exactly.
			psFBGetPeopleByName = fbConnection.prepareStatement("Select name, userid from users where name LIKE ?;");
			// A friendship row may hold the person in either column, so the same ID is bound to
			// both parameters.
			psFBGetFriendsByName = fbConnection.prepareStatement("Select userid, friendid from users_friends where userid = ? OR friendid = ?;");
			psFBGetPersonByID = fbConnection.prepareStatement("Select name, userid from users where userid = ?;");
			psFBGetFanpagesByName = fbConnection.prepareStatement("SELECT pageid, name FROM fanpages WHERE name like ?");
			psFBGetPeopleWithInterestsByPageID = fbConnection.prepareStatement("SELECT userid FROM users_likes WHERE `pageid` = ?;");
			psFBGetFriendsIDsByUserID = fbConnection.prepareStatement("Select userid, friendid from users_friends where userid = ? OR friendid = ?;");
			
			psMedGetPeopleByName = medConnection.prepareStatement("Select name, userid from users where name LIKE ?;");
			psMedGetFriendsByName = medConnection.prepareStatement("Select userid, friendid from users_friends where userid = ? OR friendid = ?;");
			psMedGetPersonByID = medConnection.prepareStatement("Select name, userid from users where userid = ?;");
			psMedGetFriendsIDsByUserID = medConnection.prepareStatement("Select userid, friendid from users_friends where userid = ? OR friendid = ?;");
			
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
			throw new IllegalStateException("Cannot open the crohn databases: " + e.getMessage(), e);
		}

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (fbConnection != null) {
			fbConnection.close();
		}
		if (medConnection != null) {
			medConnection.close();
		}
		if(psFBGetPeopleByName != null){
			psFBGetPeopleByName.close();
		}
		if(psFBGetFriendsByName != null){
			psFBGetFriendsByName.close();
		}
		if(psFBGetPersonByID != null){
			psFBGetPersonByID.close();
		}
		if(psFBGetFanpagesByName != null) {
			psFBGetFanpagesByName.close();
		}
		if(psFBGetPeopleWithInterestsByPageID != null) {
			psFBGetPeopleWithInterestsByPageID.close();
		}
		if(psFBGetFriendsIDsByUserID != null) {
			psFBGetFriendsIDsByUserID.close();
		}
		if(psMedGetPeopleByName != null){
			psMedGetPeopleByName.close();
		}
		if(psMedGetFriendsByName != null){
			psMedGetFriendsByName.close();
		}
		if(psMedGetPersonByID != null){
			psMedGetPersonByID.close();
		}
		if(psMedGetFriendsIDsByUserID != null) {
			psMedGetFriendsIDsByUserID.close();
		}
	}

	/**
	 * Returns the singleton instance for this class.
	 */
	public static synchronized CrohnDBOperations getInstance() {
		// If the constructor throws, the field stays null and the next call tries to connect
		// again. Synchronization keeps concurrent first calls from building two instances.
		if (crohnDBOperations == null) {
			crohnDBOperations = new CrohnDBOperations();
		}
		return crohnDBOperations;
	}
	
	/**
	 * Returns a NameModel for each matching row. On an SQLException the rows read so far are
	 * returned, and the result is never null.
	 */
	public List<NameModel> getPeople(String name, CROHN_DATA_SOURCE src) {
		
		PreparedStatement ps = null;
		switch(src) {
		case social_net:
			ps = psFBGetPeopleByName;
			break;
		case research_web:
			ps = psMedGetPeopleByName;
			break;
		default:
			throw new IllegalStateException("Unknown enum for src: " + src);
		}
		
		List<NameModel> personList = new LinkedList<>();
		ResultSet rs = null;
		
		try {
			ps.setString(1, name);
			rs = ps.executeQuery();
			while(rs.next()) {
				NameModel model = getNameModelOf(rs, src);
				personList.add(model);
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			if(rs != null) {
				try {
					rs.close();
				} catch(SQLException e) {
					
				}
				rs = null;
			}
		}
		return personList;
		
	}
	
	private NameModel getNameModelOf(ResultSet rs, CROHN_DATA_SOURCE src) throws SQLException {
		String fullName = rs.getString(1);
		// Reading the ID with getDouble and concatenating turns 42 into "42.0". getFriendsOf
		// parses the model's getUrl() back into a double, so that value must be this string.
		String id = rs.getDouble(2) + "";
		// The first whitespace-separated token becomes the first name, and the rest, joined by
		// single spaces, the last name: "Anna Maria Berg" gives "Anna" and "Maria Berg".
		String[] split = fullName.split("\\s");
		String fname = split[0];
		String lname = "";
		for(int i = 1; i < split.length; i++) {
			lname += split[i] + " ";
		}
		lname = lname.trim();
		NameModel model = new NameModel(fname, "", lname, id, new String[] {src.toString()});
		return model;
	}

	public List<NameModel> getFriendsOf(NameModel name, CROHN_DATA_SOURCE src) {
		
		PreparedStatement ps = null;
		switch(src) {
		case social_net:
			ps = psFBGetFriendsByName;
			break;
		case research_web:
			ps = psMedGetFriendsByName;
			break;
		default:
			throw new IllegalStateException("Unknown enum for src: " + src);
		}
		
		List<NameModel> friendsList = new LinkedList<>();
		// A getUrl() value that is not numeric throws NumberFormatException, which is not caught
		// here.
		double userId = Double.parseDouble(name.getUrl());
		
		ResultSet rs = null;
		try {
			
			ps.setDouble(1, userId);
			ps.setDouble(2, userId);
			rs = ps.executeQuery();
			
			// All IDs are gathered into a set before any lookup. A friend linked in both
			// directions appears once, and the friend query's ResultSet is fully read before
			// getUserByID runs another statement. Result order follows the HashSet.
			Set<Double> friendIDs = new HashSet<>();
			while(rs.next()) {
				Double friend0 = rs.getDouble(1);
				Double friend1 = rs.getDouble(2);
				// skip the person's own ID
				if(friend0.doubleValue() != userId) {
					friendIDs.add(friend0);
				}
				if(friend1.doubleValue() != userId) {
					friendIDs.add(friend1);
				}
			}
			
			for(Double personID : friendIDs) {
				NameModel person = getUserByID(personID, src);
				// null comes back only after an SQL error; unknown IDs still yield placeholder
				// models.
				if(person != null) {
					friendsList.add(person);
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if(rs != null) {
				try{
					rs.close();
				} catch(SQLException e) {
					
				}
				rs = null;
			}
		}
		
		return friendsList;
		
	}
	
	/**
	 * Uses only the first row. A missing ID gives a placeholder named "Unknown" "Name" holding the
	 * ID as a string, e.g. "7.0". An SQL error gives null.
	 */
	public NameModel getUserByID(double ID, CROHN_DATA_SOURCE src) {
		
		PreparedStatement ps = null;
		switch(src) {
		case social_net:
			ps = psFBGetPersonByID;
			break;
		case research_web:
			ps = psMedGetPersonByID;
			break;
		default:
			throw new IllegalStateException("Unknown enum for src: " + src);
		}
		
		ResultSet rs = null;
		try {
			ps.setDouble(1, ID);
			rs = ps.executeQuery();
			if(rs.first()) {
				return getNameModelOf(rs, src);
			} else {
				NameModel nameModel = new NameModel("Unknown", "", "Name", ID +"", new String[]{src.toString()});
				return nameModel;
			}
			
		} catch(SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			if(rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
				rs = null;
			}
		}
	
	}
	
	/**
	 * Gets the fan pages matching the name, as [page name -> pageID].
	 */
	public Map<String, Double> getInterestPages(String name) {
		
		Map<String, Double> pages = new HashMap<>();
		ResultSet rs = null;
		try {
			psFBGetFanpagesByName.setString(1, name);
			rs = psFBGetFanpagesByName.executeQuery();
			while(rs.next()) {
				Double pageID = rs.getDouble(1);
				String pageName = rs.getString(2);
				pages.put(pageName, pageID);
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			if(rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
				rs = null;
			}
		}
		return pages;
		
	}
	
	/**
	 * For each page ID, loads the users who like it and resolves each through getUserByID. An
	 * error on one page is printed and the loop moves on to the next. Duplicates collapse only as
	 * far as NameModel's equals and hashCode allow.
	 */
	public Set<NameModel> getPeopleWithInterest(Collection<Double> interests) {
		
		ResultSet rs = null;
		Set<NameModel> people = new HashSet<>();
		for(Double interest : interests) {
			try {
				psFBGetPeopleWithInterestsByPageID.setDouble(1, interest);
				rs = psFBGetPeopleWithInterestsByPageID.executeQuery();
				while(rs.next()) {
					double userID = rs.getDouble(1);
					NameModel model = getUserByID(userID, CROHN_DATA_SOURCE.social_net);
					if(model != null) {
						people.add(model);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if(rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
					}
					// Resetting rs keeps the next iteration's finally from closing this set again
					// if that iteration's query fails before rs is reassigned.
					rs = null;
				}
			}
		}
		
		return people;
		
	}
	
	/**
	 * Runs the same both-column query as getFriendsOf but returns the bare IDs without per-friend
	 * lookups. The set is empty on error.
	 */
	public Set<Double> getFriendsIDsOfPerson(double ID, CROHN_DATA_SOURCE src) {
		
		PreparedStatement ps = null;
		switch(src) {
		case social_net:
			ps = psFBGetFriendsIDsByUserID;
			break;
		case research_web:
			ps = psMedGetFriendsIDsByUserID;
			break;
		default:
			throw new IllegalStateException("Unknown enum for src: " + src);
		}
		
		Set<Double> friendsIDs = new HashSet<>();
		ResultSet rs = null;
		try {
			
			ps.setDouble(1, ID);
			ps.setDouble(2, ID);
			rs = ps.executeQuery();
			
			while(rs.next()) {
				Double friend0 = rs.getDouble(1);
				Double friend1 = rs.getDouble(2);
				// skip the person's own ID
				if(friend0.doubleValue() != ID) {
					friendsIDs.add(friend0);
				}
				if(friend1.doubleValue() != ID) {
					friendsIDs.add(friend1);
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if(rs != null) {
				try{
					rs.close();
				} catch(SQLException e) {
					
				}
				rs = null;
			}
		}
		
		return friendsIDs;
		
	}
	
	/**
	 * toString returns the display label, e.g. "Social Web". getNameModelOf and getUserByID put
	 * this label in the one-element array given to each NameModel.
	 */
	public enum CROHN_DATA_SOURCE {
		social_net("Social Web"),
		research_web("Research Web");
		
		private String srcName;
		private CROHN_DATA_SOURCE(String srcName) {
			this.srcName = srcName;
		}
		
		@Override
		public String toString() {
			return srcName;
		}
	}
	
}
