package com.ga.condor.people.db;

/**
 * The name database and its tables (src/main/resources/sql/cp_namedb.sql creates them).
 */
public class DBConstants {

	public static final String NAME_DB = "cp_namedb";
	/** Known first names, column firstname. */
	public static final String FIRSTNAME_TABLE = "firstnames";
	/** Known last names, column lastname. */
	public static final String LASTNAME_TABLE = "lastnames";
	/** The column of the attribute tables (pers_attributes, meta_tags, skills). */
	public static final String ATTRIBUTE_COLUMN = "attribute";
	/** In a social-network database: users with their full name in column name. */
	public static final String SN_USER_TABLE = "users";
	/** In a converted e-mail database: the name assignments of the gossip plugin. */
	public static final String EMAIL_NAME_TABLE = "emailnameassignment";
}
