/*
 * Creates the MySQL tables for each kind of communication data and shows a modal login dialog that
 * connects and hands the connection to the Collector. Each static creator first calls
 * CommType.setCommTypeFields with its own code and then builds its statements from CommType's
 * static table and column names, so those names follow the most recent such call. For the code-2
 * kind, createOtherTables asks for the actor id type, then creates the chars table and a lookup
 * table whose ori_/ano_ column pairs mirror the chars columns. It can then open
 * AddAttributesDialog, which adds new columns to both tables. Every creator closes its Statement
 * in a finally block.
 */
package org.talberio.studio.db;

import com.ga.condor.utils.Conf;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.talberio.studio.Collector;
import org.talberio.studio.CommType;
import org.talberio.studio.Utilities;

public class DBTableCreator extends JDialog
{
	public static final String LOCALHOST = "localhost";

	Collector collector;
	MyLoginPanel loginP;

	/**
	 * A non-zero dbInfoTag gives the "Create New Database" title, and zero gives "Login Database";
	 * the same tag is passed to the login panel.
	 */
	public DBTableCreator(Collector collector, byte dbInfoTag)
	{
		// The dialog is modal, so the code that shows it waits until the panel's success path
		// calls dispose or the user closes the window.
		super(collector, true);
		this.collector = collector;
		if (dbInfoTag != 0)
			setTitle("Create New Database");
		else
			setTitle("Login Database");
		loginP = new MyLoginPanel(dbInfoTag);
		loginP.setPreferredSize(new Dimension(380, 120));
		setLocationRelativeTo(null);
		setContentPane(loginP);
	}

	/**
	 * Modal dialog that collects new column name/type pairs and, on Set, adds them to
	 * CommType.charTable and as ori_/ano_ pairs to the lookup table; it uses the caller's
	 * Statement, which must stay open while the dialog is showing.
	 */
	static class AddAttributesDialog extends JDialog
	{
		/**
		 * Pending attributes not yet written; Cancel and window closing empty it, and
		 * refreshLayout redraws the p1_newAtts panel from it.
		 */
		List<Utilities.Tuple> newAtts = new ArrayList<Utilities.Tuple>();
		JPanel p1_newAtts;

		AddAttributesDialog(JDialog owner, String oldAtts_str, List<Utilities.Tuple> oldAtts, Statement stat)
		{
			super(owner, "Add attributes", true);
			JTextArea oldAtts_JTA = new JTextArea(oldAtts_str);
			oldAtts_JTA.setEditable(false);
			oldAtts_JTA.setBackground(getBackground());
			oldAtts_JTA.setBorder(BorderFactory
					.createTitledBorder("Existing Attributes"));
			JPanel p_newAtts = new JPanel();
			p_newAtts.setLayout(new BoxLayout(p_newAtts, BoxLayout.Y_AXIS));
			p1_newAtts = new JPanel();
			p1_newAtts.setLayout(new BoxLayout(p1_newAtts, BoxLayout.Y_AXIS));
			p_newAtts.add(p1_newAtts);
			JPanel setAtts_JP = new JPanel();
			setAtts_JP.add(new JLabel("name:"));
			final JTextField name_JTF = new JTextField(10);
			setAtts_JP.add(name_JTF);
			setAtts_JP.add(Box.createHorizontalStrut(10));
			setAtts_JP.add(new JLabel("type:"));
			String[] types = new String[] { "String", "Integer", "Float" };
			final JComboBox type_JCB = new JComboBox(types);
			setAtts_JP.add(type_JCB);
			setAtts_JP.add(Box.createHorizontalStrut(15));
			JButton enter_JB = new JButton("+");
			enter_JB.setMargin(new Insets(2, 2, 2, 2));
			enter_JB.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Names are lowercased and trimmed, so "  Age " becomes "age"; a blank field
					// adds nothing.
					String name = name_JTF.getText().toLowerCase().trim();
					if (name.length() == 0)
						return;
					String type = (String) type_JCB.getSelectedItem();
					// attributes are compared by name only
					Utilities.Tuple att = new Utilities.Tuple(name, type)
					{
						public boolean equals(Object object)
						{
							return object instanceof Utilities.Tuple
									&& ((Utilities.Tuple) object).ob1.equals(ob1);
						}
					};
					// List.contains calls equals on the argument, so the name-only equals applies:
					// "age" as Integer is rejected if "age" already exists with any type, either
					// in the table or in the pending list.
					if (oldAtts.contains(att) || newAtts.contains(att))
						return;
					newAtts.add(att);
					refreshLayout();
				}
			});
			setAtts_JP.add(enter_JB);
			p_newAtts.add(setAtts_JP);
			p_newAtts.setBorder(BorderFactory
					.createTitledBorder("New Attributes"));
			JPanel confirmP = new JPanel(new BorderLayout());
			final JTextArea rst_area = new JTextArea(2, 30);
			rst_area.setBackground(getBackground());
			confirmP.add(new JScrollPane(rst_area), BorderLayout.CENTER);
			JButton set_JB = new JButton("Set");
			set_JB.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					rst_area.setText("");
					if (newAtts.size() > 0)
					{
						// Each item appends " , ADD ...", so the command starts with a stray comma
						// that is removed below; for age/Integer and city/String it becomes "
						// ALTER TABLE <charTable>  ADD age  INT  , ADD city  varchar(255) ".
						String alter = " ALTER TABLE " + CommType.charTable;
						String alter_lk = " ALTER table lookup";
						for (Utilities.Tuple item : newAtts)
						{
							String name = (String) item.ob1, type = "";
							// "Integer" maps to INT, "Float" to FLOAT, and anything else to
							// varchar(255), the same mapping the chars table uses for its id
							// column.
							if (item.ob2.equals("Integer"))
								type = " INT ";
							else if (item.ob2.equals("Float"))
								type = " FLOAT ";
							else
								type = " varchar(255) ";
							alter += " , ADD " + name + " " + type;
							// Each attribute adds two lookup columns, such as ori_age and ano_age,
							// and leaves a trailing comma that the substring at the last ','
							// removes.
							alter_lk += " ADD ori_" + name + " " + type + ","
									+ " ADD ano_" + name + " " + type + " , ";

						}
						// drop the comma before the first ADD clause
						String alterCMD = alter.replaceFirst(",", "");
						try
						{
							stat.execute(alterCMD);
							// The dialog closes as soon as the main table is altered, but the
							// listener keeps running to alter the lookup table.
							dispose();
						}
						catch (SQLException sex)
						{
							// On failure the dialog stays open with the SQL message, the lookup
							// table is left unchanged, and the pending list is kept so the user
							// can edit it and retry.
							rst_area.setText("Can not add new attributes "
									+ Collector.newLine + sex.getMessage());
							sex.printStackTrace();
							return;
						}
						// The lookup ALTER runs only after the main table was altered. The dialog
						// is closed by then, so its failure goes to the message area.
						alterCMD = alter_lk.substring(0, alter_lk
								.lastIndexOf(','));
						try
						{
							stat.execute(alterCMD);
						}
						catch (SQLException sex)
						{
							Collector.setMsg("Can not add new attributes to lookup "
									+ Collector.newLine + sex.getMessage());
						}
					}
				}
			});
			JButton close_JB = new JButton("Cancel");
			close_JB.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Cancel discards the pending attributes without running any SQL.
					newAtts.clear();
					dispose();
				}
			});
			JPanel btnP = new JPanel();
			btnP.add(set_JB);
			btnP.add(close_JB);
			confirmP.add(btnP, BorderLayout.SOUTH);
			JPanel mainP = new JPanel(new BorderLayout());
			mainP.add(oldAtts_JTA, BorderLayout.NORTH);
			mainP.add(new JScrollPane(p_newAtts), BorderLayout.CENTER);
			mainP.add(confirmP, BorderLayout.SOUTH);
			setContentPane(mainP);
			setSize(400, 300);
		}

		/**
		 * Closing the window acts like Cancel: pending attributes are cleared and the dialog is
		 * disposed.
		 */
		public void processWindowEvent(WindowEvent e)
		{
			if (e.getID() == WindowEvent.WINDOW_CLOSING)
			{
				newAtts.clear();
				dispose();
			}
		}

		/**
		 * Rebuilds the rows from scratch on each change, one label plus a "-" button per pending
		 * attribute, then validates so the scroll pane lays out the new rows.
		 */
		void refreshLayout()
		{
			p1_newAtts.removeAll();
			for (final Utilities.Tuple item : newAtts)
			{
				JPanel oneItemP = new JPanel();
				oneItemP.add(new JLabel(item.ob1.toString() + " [ "
						+ item.ob2.toString() + " ] "));
				JButton minus = new JButton("-");
				minus.setMargin(new Insets(2, 2, 2, 2));
				minus.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ae)
					{
						// remove uses the name-only equals, which matches only this entry because
						// duplicate names are rejected on entry.
						newAtts.remove(item);
						refreshLayout();
					}
				});
				oneItemP.add(Box.createHorizontalStrut(10));
				oneItemP.add(minus);
				p1_newAtts.add(oneItemP);
			}
			p1_newAtts.validate();
			validate();
		}
	}

	/**
	 * Inner, non-static class, so it can reach the enclosing dialog and its collector; it reacts
	 * only to registerBut.
	 */
	class MyLoginPanel extends DBLoginPanel
	{
		MyLoginPanel(byte dbInfoTag)
		{
			super(dbInfoTag);
		}

		public void actionPerformed(ActionEvent ae)
		{
			Object src = ae.getSource();
			if (src.equals(registerBut))
			{
				Connection dbcon = null;
				try
				{
					// A failed connection only posts the message; the dialog stays open so the
					// user can retry.
					dbcon = loginP.getDBconnection(DBTableCreator.this);
				}
				catch (Exception bex)
				{
					Collector.setMsg(bex.getMessage());
					return;
				}
				try
				{
					// setCommType runs before the connection reaches the collector, and the status
					// message reads CommType.commTypeId after it.
					setCommType(dbcon);
					collector.setConnection(dbcon);
					Collector.setMsg("Connected to database  " + database + "@"
							+ Conf.get("db.host")
							+ ". Communication type is "
							+ CommType.getTypeDescription(CommType.commTypeId));
					// The dialog closes only after the connection has been stored and the status
					// posted.
					DBTableCreator.this.dispose();
				}
				catch (SQLException sqlex)
				{
					Collector.setMsg(sqlex.getMessage());
					// the connection never reached the collector
					try
					{
						// Errors on close are ignored because the original SQL error has already
						// been reported.
						dbcon.close();
					}
					catch (SQLException cex)
					{
					}
				}
			}
		}
	}

	/**
	 * Shared by most creators; IF NOT EXISTS lets it run again on an existing database, and
	 * datasetId is a signed tinyint, limiting ids to -128..127.
	 */
	public static final String CREATEDATASETTABLE = " CREATE TABLE IF NOT EXISTS datasets ("
			+ "  `datasetId` tinyint(4) NOT NULL default '0',"
			+ "  `dataset` varchar(125) NOT NULL default '',"
			+ "  PRIMARY KEY  (`datasetId`),"
			+ "  UNIQUE KEY `dataset` (`dataset`)"
			+ ") ENGINE=MyISAM";
	/**
	 * Stores old/new name pairs with a plain index on each side and no uniqueness, so one name may
	 * have several rows.
	 */
	public static final String CREATENAMECHANGETABLE = "CREATE TABLE IF NOT EXISTS "
			+ " name_change (old_name varchar(250) NOT NULL default '',"
			+ " new_name varchar(250) NOT NULL default '', "
			+ " KEY old_name (old_name ), "
			+ "  KEY new_name (new_name ) ) "
			+ " ENGINE = MYISAM";

	/**
	 * Requires CommType's char id type to be set first, as createOtherTables does; the id column's
	 * SQL type follows it, and (datasetId, charId) is unique.
	 */
	public static void setupOthersCharsTable(
			JDialog owner, 
			Statement stat
	) throws SQLException
	{
		String cmd1 = " CREATE TABLE if not exists " + CommType.charTable + " ("
				+ " datasetId tinyint(4) unsigned NOT NULL default '0',";
		// A string id becomes varchar(255), an int id becomes INT, and any other type falls
		// through to FLOAT.
		if (CommType.isCharIdStringType())
			cmd1 += CommType.charId + " varchar(255) NOT NULL ,";
		else if (CommType.isCharIdIntType())
			cmd1 += CommType.charId + " INT NOT NULL ,";
		else
			cmd1 += CommType.charId + " FLOAT NOT NULL ,";
		cmd1 += " UNIQUE KEY (datasetId," + CommType.charId + ") , ";
		cmd1 += " KEY (" + CommType.charId + " ) ";
		cmd1 += ")  ENGINE = MYISAM";
		stat.execute(cmd1);
		addOthersCharAttributes(owner, stat);
	}

	/**
	 * Creates lookup with ori/ano id columns under a unique index, then reads the chars table's
	 * columns; every column except datasetId, the id column and color gets an ori_/ano_ pair in
	 * lookup and is listed to the user.
	 */
	public static void addOthersCharAttributes(
			JDialog owner, 
			Statement stat
	) throws SQLException
	{
		String cmd2 = " CREATE TABLE IF NOT EXISTS lookup ( ";
		if (CommType.isCharIdStringType())
			cmd2 += CommType.oriCHARID + " varchar(255) , " + CommType.anoCHARID	+ " varchar(255) ";
		else if (CommType.isCharIdIntType())
			cmd2 += CommType.oriCHARID + " INT , " + CommType.anoCHARID	+ " INT ";
		else
			cmd2 += CommType.oriCHARID + " FLOAT , " + CommType.anoCHARID + " FLOAT ";
		cmd2 += " , UNIQUE INDEX ori_ano ( " + CommType.oriCHARID + " , "
				+ CommType.anoCHARID + " )  ) "
				+ "ENGINE = MYISAM ";
		stat.execute(cmd2);
		// For MySQL DESC, column 1 is the field name and column 2 its full type string.
		ResultSet r_desc = stat.executeQuery(" desc " + CommType.charTable);
		String altCMD = " ALTER table lookup";
		List<Utilities.Tuple> attList = new ArrayList<Utilities.Tuple>();
		StringBuffer buf = new StringBuffer();
		while (r_desc.next())
		{
			String col = r_desc.getString(1);
			if (col.equals("datasetId")
					|| col.equals(CommType.charId)
					|| col.equals("color"))
				continue;
			String type = r_desc.getString(2);
			// A column age of type int(11) adds " ADD ori_age int(11), ADD ano_age int(11),".
			altCMD += " ADD ori_" + col + " " + type + "," + " ADD ano_" + col
					+ " " + type + ",";
			if (!col.equals(CommType.charId))
			{
				Utilities.Tuple item = new Utilities.Tuple(col, type)
				{
					public boolean equals(Object object)
					{
						return object instanceof Utilities.Tuple
								&& ((Utilities.Tuple) object).ob1.equals(ob1);
					}
				};
				attList.add(item);
				buf.append(item.ob1 + " [ " + item.ob2 + " ] ").append(
						Collector.newLine);
			}
		}
		r_desc.close();
		// With no extra columns the ALTER, which would have no clauses, is skipped; otherwise the
		// trailing comma is cut before running it.
		if (!attList.isEmpty())
		{
			try
			{
				int index = altCMD.lastIndexOf(',');
				if (index > 0)
					altCMD = altCMD.substring(0, index);
				// An SQL error here is swallowed, and the method still goes on to the prompt.
				stat.execute(altCMD);
			}
			catch (SQLException sex)
			{
			}
		}
		// An answer of 0 is taken as yes; the message lists each existing attribute with its type.
		if (askYes_No(owner, "",
				" You have " + attList.size() + " attributes in "
						+ CommType.charTable + "  : " + Collector.newLine
						+ Collector.newLine + buf.toString()
						+ " Do you still want to add new attributes ? ") == 0)
		{
			// The existing list is passed so the dialog rejects names already in the table;
			// setVisible blocks because the dialog is modal, so the caller closes stat only after
			// the dialog is gone.
			AddAttributesDialog addAtts_win = new AddAttributesDialog(owner,
					buf.toString(), attList, stat);
			addAtts_win.setLocationRelativeTo(owner);
			addAtts_win.setVisible(true);
		}
	}

	private static int askYes_No(
			JDialog owner, 
			String title, 
			String msg
	)
	{
		Utilities.QuestionDialog qDialog = new Utilities.QuestionDialog(owner,
				title, msg, false, false, true);
		return qDialog.getAnswer();
	}

	/**
	 * Cancelling the type prompt throws before any SQL runs; otherwise datasets, the comm table,
	 * name_change, chars and lookup are created in that order.
	 */
	public static void createOtherTables(
			JDialog owner, 
			Connection dbcon
	) throws Exception
	{
		CommType.setCommTypeFields((byte) 2);
		String[] objts = new String[] { "String", "Integer", "Float" };
		Object rst = JOptionPane.showInputDialog(null,
				"Which type is your actor?", "Choose",
				JOptionPane.QUESTION_MESSAGE, null, objts, objts[0]);
		if (rst == null)
			throw new Exception("You have to choose a type for "
					+ "your actor in order to create tables");
		CommType.setCharIdType((String) rst);
		Statement stat = dbcon.createStatement();
		try
		{
			stat.execute(CREATEDATASETTABLE);
			// The from/to columns get the same three-way type choice as the chars id column,
			// though strings here are varchar(250); the six-column unique key prevents identical
			// rows within a dataset.
			String tba = "CREATE TABLE IF NOT EXISTS " + CommType.commTable + " ( "
					+ " datasetId tinyint(4) unsigned NOT NULL default '0',";
			if (CommType.isCharIdStringType())
				tba += CommType.comm_from + " varchar(250) NOT NULL , "
						+ CommType.comm_to + " varchar(250) NOT NULL , ";
			else if (CommType.isCharIdIntType())
				tba += CommType.comm_from + " int NOT NULL , " + CommType.comm_to
						+ " int NOT NULL , ";
			else
				tba += CommType.comm_from + " float NOT NULL , " + CommType.comm_to
						+ " float NOT NULL , ";
			tba += CommType.comm_time
					+ " datetime NOT NULL default '0000-00-00 00:00:00', "
					+ CommType.comm_sub + " varchar(250) NOT NULL default '', "
					+ CommType.comm_tag + " varchar(5) NOT NULL default '', "
					+ " UNIQUE KEY unique_key (datasetId , " + CommType.comm_from
					+ " , " + CommType.comm_to + " , " + CommType.comm_time + " , "
					+ CommType.comm_sub + " , " + CommType.comm_tag + " ) "
					+ " ) "
					+ " ENGINE = MYISAM ";
			stat.execute(tba);
			stat.execute(CREATENAMECHANGETABLE);
			setupOthersCharsTable(owner, stat);
		}
		finally
		{
			stat.close();
		}
	}

	/**
	 * Same code 2 with a fixed String id type, but only datasets and name_change are created, with
	 * no prompt and no chars or lookup tables.
	 */
	public static void createOtherBasicTables(
			Connection dbcon
	) throws Exception
	{
		CommType.setCommTypeFields((byte) 2);
		CommType.setCharIdType("String");
		Statement stat = dbcon.createStatement();
		try
		{
			stat.execute(CREATEDATASETTABLE);
			stat.execute(CREATENAMECHANGETABLE);
		}
		finally
		{
			stat.close();
		}
	}

	/**
	 * Uses code 1 and literal table names; all five creates go to the server in one executeBatch.
	 */
	public static void createWebsiteTables(
			Connection dbcon
	) throws SQLException
	{
		CommType.setCommTypeFields((byte) 1);
		Statement stat = dbcon.createStatement();
		String tba = " CREATE TABLE IF NOT EXISTS `chars` ("
				+ " `datasetId` INT NOT NULL default '0', "
				+ "`url` varchar(250) NOT NULL default '', "
				+ "`site` varchar(150) NOT NULL default '', "
				+ "`rank` smallint(6) unsigned NOT NULL default '0', "
				+ "`title` tinytext NOT NULL, "
				+ "`snippet` tinytext NOT NULL, "
				+ "`cachedSize` varchar(10) NOT NULL default '', "
				+ "`category` varchar(250) NOT NULL default '',  "
				+ " `content` longtext NOT NULL, "
				+ "UNIQUE KEY `datasetId_url` (`datasetId`,`url`), "
				+ "KEY datasetId_site (datasetId, site) "
				+ ") ENGINE = MYISAM ";
		stat.addBatch(tba);
		tba = CREATEDATASETTABLE;
		stat.addBatch(tba);
		String tbb = "CREATE TABLE IF NOT EXISTS `links` ("
				+ "  `datasetId` INT unsigned NOT NULL default '0', "
				+ " `link_from` varchar(250) NOT NULL default '', "
				+ " `f_rank` tinyint unsigned NOT NULL default '0', "
				+ " link_time datetime NOT NULL default '0000-00-00 00:00:00', "
				+ " `link_to` varchar(250) NOT NULL default '', "
				+ " `t_rank` tinyint unsigned NOT NULL default '0', "
				+ " `level` tinyint(5) NOT NULL default '0', "
				+ " `perma` varchar(5) NOT NULL default 'no', "
				+ " `weight` INT unsigned NOT NULL default '1', "
				+ " UNIQUE KEY `datasetId_to_from_time` "
				+ "(`datasetId`,`link_to`,`link_from`,`link_time`), "
				+ " KEY `link_from` (`link_from`),  KEY `link_to` (`link_to`) "
				+ " ) ENGINE = MYISAM";
		stat.addBatch(tbb);
		tba = CREATENAMECHANGETABLE;
		stat.addBatch(tba);
		tba = "CREATE TABLE IF NOT EXISTS apikeys ("
				+ "  `apikey` varchar(255) NOT NULL default '',"
				+ "  PRIMARY KEY  (`apikey`) " + ") ENGINE=MyISAM ";
		stat.addBatch(tba);
		try
		{
			stat.executeBatch();
		}
		finally
		{
			stat.close();
		}
	}

	public static void createRSSFeedTables(
			Connection dbcon
	) throws SQLException
	{
		// Uses code 4; unlike the other creators, datasets, items and rss_links have no IF NOT
		// EXISTS, so the batch fails if any of them already exists.
		CommType.setCommTypeFields((byte) 4);
		Statement stat = dbcon.createStatement();
		String tba = "CREATE TABLE datasets ("
				+ "  datasetId tinyint(4) NOT NULL default '0',"
				+ "  dataset varchar(125) NOT NULL default '',"
				+ "  PRIMARY KEY  (datasetId)  ) " + "ENGINE = MYISAM  ";
		stat.addBatch(tba);
		tba = "  CREATE TABLE items (  " + " datasetId TINYINT(4) UNSIGNED "
				+ "NOT NULL DEFAULT '0', "
				+ " item_title VARCHAR(255) NOT NULL, "
				+ " item_url VARCHAR(255) NOT NULL, "
				+ " item_content LONGTEXT NOT NULL, "
				+ " pub_time DATETIME NOT NULL "
				+ "DEFAULT '0000-00-00 00:00:00', "
				+ " PRIMARY KEY (datasetId, item_url) "
				+ ")ENGINE = MYISAM  ";
		stat.addBatch(tba);
		tba = " CREATE TABLE rss_links ( " + " datasetId int(4) NOT NULL, "
				+ " item_url VARCHAR(255) NOT NULL, "
				+ " other_blog_url VARCHAR(255) NOT NULL, "
				+ " link_time DATETIME NOT NULL DEFAULT '0000-00-00 00:00:00', "
				+ "  UNIQUE KEY all_key (datasetId, item_url, other_blog_url, link_time) "
				+ ")ENGINE = MYISAM ";
		stat.addBatch(tba);
		stat.addBatch(CREATENAMECHANGETABLE);
		try
		{
			stat.executeBatch();
		}
		finally
		{
			stat.close();
		}
	}

	public static void createDocTables(
			final Connection dbcon
	) throws SQLException
	{
		CommType.setCommTypeFields((byte) 3);
		Statement stat = dbcon.createStatement();
		String tba = CREATEDATASETTABLE;
		stat.addBatch(tba);
		// docId auto-increments across all datasets, and docPath is unique over the whole table,
		// so one path is stored only once.
		tba = " CREATE TABLE IF NOT EXISTS "
				+ " docs (datasetId INT NOT NULL default '0', "
				+ "docId BIGINT unsigned NOT NULL auto_increment, "
				+ "docname varchar(255) NOT NULL default '', "
				+ "doctime datetime NOT NULL default '0000-00-00 00:00:00' , "
				+ " source varchar(255) NOT NULL default '', "
				+ "content longtext NOT NULL,  "
				+ "docPath varchar(255) NOT NULL default '', "
				+ " PRIMARY KEY  (docId),  "
				+ "UNIQUE KEY datasetId_comm_id (datasetId, docId ) ,  "
				+ " UNIQUE KEY `docPath` (`docPath`) " + ")  ENGINE = MYISAM";
		stat.addBatch(tba);
		try
		{
			stat.executeBatch();
		}
		finally
		{
			stat.close();
		}
	}

	public static void createMailTables(
			Connection dbcon
	) throws SQLException
	{
		// Uses code 0; messages are keyed by (datasetId, comm_id), and the unique (from, time,
		// datasetId) key stores a sender's message at one time only once per dataset.
		CommType.setCommTypeFields((byte) 0);
		Statement stat = dbcon.createStatement();
		stat.addBatch(CREATEDATASETTABLE);
		String tba = "CREATE TABLE IF NOT EXISTS " + " " + CommType.commTable
				+ " ( " + "datasetId INT NOT NULL default '0', "
				+ CommType.comm_id
				+ " int(11) NOT NULL default '0', "
				+ CommType.comm_from
				+ " varchar(250) NOT NULL default '', "
				+ CommType.comm_sub
				+ " varchar(250) NOT NULL default '', "
				+ CommType.comm_time
				+ " datetime NOT NULL default '0000-00-00 00:00:00', "
				+ CommType.comm_content
				+ " longtext, "
				+ " timestamp datetime default NULL, "
				+ " PRIMARY KEY datasetId_comm_id (datasetId,"
				+ CommType.comm_id
				+ "), "
				+ " UNIQUE KEY datasetId_from_time ("
				+ CommType.comm_from
				+ ","
				+ CommType.comm_time
				+ ", datasetId) "
				+ " ) "
				+ " ENGINE = MYISAM ";
		stat.addBatch(tba);
		// Holds one row per recipient of a message, linked by comm_id, with only non-unique
		// indexes, so a message may have many recipients.
		String tbc = "CREATE TABLE IF NOT EXISTS " + " " + CommType.commTargetTable
				+ " ("
				+ "datasetId INT NOT NULL default '0', "
				+ CommType.comm_id
				+ " int(11) NOT NULL default '0', "
				+ CommType.comm_to
				+ " varchar(250) NOT NULL default '', "
				+ CommType.comm_tag
				+ " varchar(5) NOT NULL default '', "
				+ "KEY datasetId (datasetId) , "
				+ " KEY comm_id (comm_id) "
				+ ")  ENGINE = MYISAM";
		stat.addBatch(tbc);
		// The chars table for this kind uses literal mail columns instead of CommType.charId, and
		// each address is unique within a dataset.
		String tbe = " CREATE TABLE IF NOT EXISTS " + " " + CommType.charTable + " ("
				+ "datasetId INT NOT NULL default '0', "
				+ "mailaddress"
				+ " varchar(250) NOT NULL default '' ,"
				+ "organization"
				+ " varchar(50) NOT NULL default '', "
				+ "domain"
				+ " varchar(50) NOT NULL default '',"
				+ " UNIQUE KEY datasetId_" + "mailaddress"
				+ " (datasetId," + "mailaddress" + ") " + ")  ENGINE = MYISAM";
		stat.addBatch(tbe);
		stat.addBatch(CREATENAMECHANGETABLE);
		try
		{
			stat.executeBatch();
		}
		finally
		{
			stat.close();
		}
	}
}
