package org.talberio.studio;

/**
 * The communication type of the open database and the table and column names that go with it. Types:
 * 0 e-mail, 1 website, 2 other (actors of a chosen id type), 3 documents, 4 RSS feeds.
 */
public class CommType {

	public static byte commTypeId = 0;

	public static String commTable = "comm";
	public static String commTargetTable = "comm_target";
	public static String charTable = "chars";
	public static String comm_id = "comm_id";
	public static String comm_from = "comm_from";
	public static String comm_to = "comm_to";
	public static String comm_time = "comm_time";
	public static String comm_sub = "comm_subject";
	public static String comm_content = "comm_content";
	public static String comm_tag = "tag";

	/** The actor column of the actor table, and its columns in the lookup table. */
	public static String charId = "mailaddress";
	public static String oriCHARID = "ori_mailaddress";
	public static String anoCHARID = "ano_mailaddress";

	/** "String", "Integer" or "Float": the type of the actor ids of type 2. */
	private static String charIdType = "String";

	public static void setCommTypeFields(byte type) {
		commTypeId = type;
		commTable = "comm";
		commTargetTable = "comm_target";
		charTable = "chars";
		comm_id = "comm_id";
		comm_from = "comm_from";
		comm_to = "comm_to";
		comm_time = "comm_time";
		comm_sub = "comm_subject";
		comm_content = "comm_content";
		comm_tag = "tag";
		if (type == 0) {
			charId = "mailaddress";
		} else if (type == 1) {
			commTable = "links";
			comm_from = "link_from";
			comm_to = "link_to";
			comm_time = "link_time";
			charId = "url";
		} else {
			charId = "charId";
		}
		oriCHARID = "ori_" + charId;
		anoCHARID = "ano_" + charId;
	}

	public static void setCharIdType(String type) {
		charIdType = type;
	}

	public static boolean isCharIdStringType() {
		return "String".equals(charIdType);
	}

	public static boolean isCharIdIntType() {
		return "Integer".equals(charIdType);
	}

	public static String getTypeDescription(byte type) {
		switch (type) {
		case 0:
			return "E-Mail";
		case 1:
			return "Website";
		case 2:
			return "Other";
		case 3:
			return "Documents";
		case 4:
			return "RSS Feeds";
		default:
			return "Unknown";
		}
	}
}
