/*
 * Reads emails for a set of datasets from the comm, chars and comm_target tables, joining each
 * email with its sender and its receivers. It also writes two derived gossip datasets built from
 * the names found in each paragraph. A second connection to cp_namedb is used for first-name
 * lookups, and the main connection holds a table of email-to-name assignments. getInstance
 * replaces the single shared instance each time it gets a non-null connection. Schema changes run
 * at construction (messageId) and at the start of insertGossipLinks (link columns and unique
 * keys), before any row is written.
 */
package com.ga.condor.gossip.db;

import com.ga.condor.gossip.model.EMail;
import com.ga.condor.gossip.model.EMail.MailContentParagraph;
import com.ga.condor.gossip.model.EMail.Receiver;
import com.ga.condor.gossip.model.EMail.Receiver.RECEIVER_TAG;
import com.ga.condor.gossip.model.EMail.Sender;
import com.ga.condor.gossip.model.Gossip;
import com.ga.condor.gossip.model.NameModel;
import com.ga.condor.people.db.DBConstants;
import com.ga.condor.utils.Conf;
import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;
import com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.talberio.studio.db.DBDataset;
import org.talberio.studio.utils.DBUtils;

/**
 * I'm the database access object of the gossip plugin.
 * In charge of fetching emails from a dataset but also in order to frequently access the name database.
 * @see {@link DBConstants}
 */
public class GossipEmailDBOperations {
    /**
     * Main dataset connection. It is assigned by getInstance after construction, not by the
     * constructor.
     */
    private Connection con;
    private Connection dbNameCon;
    private static GossipEmailDBOperations instance = null;
    /**
     * Datasets that getEmailsFromDatasets reads, in array order.
     */
    private DBDataset[] datasets;
    private GossipEmailDBOperations(Connection c){
        // Credentials and host come from Conf and are used only for the cp_namedb connection. The
        // main connection is supplied by the caller.
        String user = Conf.getUser();
        String pw = Conf.getPw();
        String host = Conf.getHost();
        String connectionString = "jdbc:mysql://"+host+"/";
        
        try {
            dbNameCon = DriverManager.getConnection(connectionString + "cp_namedb", user, pw);
            // If connecting or altering fails, the exception is printed and construction still
            // completes. dbNameCon can then be null, and getConnection hands back that null.
            this.alterCommTable(c);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void alterCommTable(Connection c) throws SQLException {
        DatabaseMetaData dbMetaData = c.getMetaData();       
        // A row from getColumns means the comm table already has messageId, so the ALTER runs only
        // when the column is missing.
        ResultSet rs = dbMetaData.getColumns(null, null, "comm", "messageId");
        if(!rs.next()){
             try(PreparedStatement pS = c.prepareStatement("ALTER TABLE `comm` ADD `messageId` VARCHAR( 250 ) NOT NULL ")){
                 pS.execute();
             }
             System.out.println("Column messageId added!");
        }        
        rs.close();
    }
    
    
    public static GossipEmailDBOperations getInstance(Connection c, DBDataset[] datasets){
        if(c!= null){
            if(instance!= null){
                try {
                    // Closes the previous instance's cp_namedb connection before a new instance
                    // opens its own.
                    instance.finalize();
                } catch(Throwable e){
                    e.printStackTrace();
                }
           
            }
            instance = new GossipEmailDBOperations(c);
            instance.con = c;
         
            instance.datasets = datasets;
        }
        // With a null connection nothing changes, and the current instance is returned, which is
        // null before the first non-null call.
        return instance;
    }
    
    private PreparedStatement getSelectEmailsAndSenderQuery() throws SQLException{
        // The selected columns are in the order getEmail reads them by position (1 sender address
        // up to 8 messageId). Senders are matched to mails by address within the same dataset.
        return  con.prepareStatement("SELECT sender.mailaddress, sender.organization, sender.domain, mail.comm_id, mail.comm_subject, mail.comm_time, mail.comm_content, mail.messageId FROM chars sender, comm mail WHERE sender.mailaddress = mail.comm_from AND sender.datasetId = mail.datasetId AND mail.datasetId = ?;");
    }

    private PreparedStatement getNameFromSenderQuery() throws SQLException {
        // Parameter 1 is the dataset id and parameter 2 the sender address.
        return  con.prepareStatement("SELECT name FROM chars WHERE datasetId = ? AND mailaddress = ?;");
    }
    
    private PreparedStatement getInsertCharStatement(int datasetId, String email, String org, String domain) throws SQLException {
        // INSERT IGNORE: a row whose key already exists is skipped without error.
        PreparedStatement pS = con.prepareStatement("INSERT IGNORE INTO chars (`datasetId` ,`mailaddress` ,`organization` ,`domain`) VALUES (?, ?, ?, ?);");
        pS.setInt(1, datasetId);
        pS.setString(2, email);
        pS.setString(3, org);
        pS.setString(4, domain);
        return pS;
    }

    private PreparedStatement getInsertCommStatement(int datasetId, int commId, String from, String subject, String content,
            Timestamp time, String messageId, String linkType) throws SQLException {
        // The same time value is bound to both comm_time and timestamp. INSERT IGNORE skips a row
        // that hits a unique key, such as the datasetId_from_time index built by enlargeIndex.
        PreparedStatement pS = con.prepareStatement("INSERT IGNORE INTO comm (`datasetId` ,`comm_id` ,`comm_from` ,`comm_subject` ,`comm_time` ,`comm_content` ,`timestamp` ,`messageId`, `linktype`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
        pS.setInt(1, datasetId);
        pS.setInt(2, commId);
        pS.setString(3, from);
        pS.setString(4, subject);
        pS.setTimestamp(5, time);
        pS.setString(6, content);
        pS.setTimestamp(7, time);
        pS.setString(8, messageId);
        pS.setString(9, linkType);
        return pS;
    }

    private PreparedStatement getInsertCommTargetStatement(int datasetId, int commId, String to, String tag, int posValue, int negValue) throws SQLException {
        // A plain INSERT, so a duplicate key throws, and the gossip link methods catch that case.
        PreparedStatement pS = con.prepareStatement("INSERT INTO comm_target (`datasetId` ,`comm_id` ,`comm_to` ,`tag`,`posValue`, `negValue`) VALUES (?, ?, ?, ?, ?, ?);");
        pS.setInt(1, datasetId);
        pS.setInt(2, commId);
        pS.setString(3, to);
        pS.setString(4, tag);
        pS.setInt(5, posValue);
        pS.setInt(6, negValue);
        return pS;
    }
    
    private PreparedStatement getSelectReceiversQuery() throws SQLException {
        // Parameter 1 is comm_id and parameter 2 the dataset id.
        return  con.prepareStatement("SELECT receiver.comm_to, receiver.tag FROM comm_target receiver WHERE receiver.comm_id = ? AND receiver.datasetId = ?;");
    }  

    private int addOrGetDataset(final String datasetName) throws SQLException {

        // Create a new database or get the the id to an existing database with the name
        final boolean[] wasNew = new boolean[] {true};
        return DBUtils.insertDatasetId(datasetName, con, wasNew);
    }
    
    
    
    public List<EMail> getEmailsFromDatasets() throws SQLException {
        List<EMail> mailWithDatasetId = new LinkedList<EMail>();
        // Needs getInstance to have stored a datasets array. Emails from all datasets are
        // concatenated in array order.
        for(int i=0;i<datasets.length;i++){
           mailWithDatasetId.addAll( this.getEmailsFromDataset(datasets[i].datasetId));
        }
        return mailWithDatasetId;
    }
    
    
    
    private  Collection<? extends EMail> getEmailsFromDataset(int datasetId) throws SQLException
    {
        List<EMail> emails = new LinkedList<EMail>();
        PreparedStatement pS = null;
        ResultSet resultSet = null;
        try{
            pS = this.getSelectEmailsAndSenderQuery();
            pS.setInt(1, datasetId);
            resultSet = pS.executeQuery();

            while (resultSet.next()) {
                // getEmail runs its own receiver query on the same connection while this result
                // set is still open.
                EMail email = getEmail(resultSet, datasetId);
                
                // A failed name lookup leaves the email in the list without a sender name. An
                // example is an address with no chars row, where first() finds nothing and
                // getString throws.
                try{
                String sender = getSendersName(email, datasetId);
                if(sender!=null)
                    email.getSender().setName(sender);
                } catch(SQLException e){
                    //if there is no entry by the sender, there is propably no name either 
                }
                emails.add(email);
            }
        } finally{
        if(pS!=null){
            pS.close(); pS = null;
        }
        if(resultSet!=null){
            resultSet.close(); resultSet = null;
        }
        }
        return emails;
    }
    
    /**
     * Find the name (if there is one) of the sender of an email.
     * @param email
     * @param datasetId
     * @return
     * @throws SQLException
     */
    private String getSendersName(EMail email, int datasetId) throws SQLException {
        PreparedStatement getSenderName = getNameFromSenderQuery();
        try{
        // Parameters are set by index, so setting 2 before 1 does not matter.
        getSenderName.setString(2, email.getSender().getEmail());
        getSenderName.setInt(1, datasetId);
        ResultSet resultSet = getSenderName.executeQuery();
        resultSet.first();
        String name = resultSet.getString(1);
        // A name is returned only if it splits into exactly two whitespace-separated parts. "Ann
        // Lee" is returned, while "Ann", "Ann Marie Lee" and "Ann  Lee" (two spaces gives three
        // parts) all give null.
        if(name.split("\\s").length == 2){
            return name;
        }
        return null;
        } finally{
            // Closing the statement closes its result set too.
            getSenderName.close();
        }
    }

    private EMail getEmail(ResultSet datasetEmails, int datasetId) throws SQLException {
        String senderMail = datasetEmails.getString(1);
        String organization = datasetEmails.getString(2);
        String domain = datasetEmails.getString(3);
        int emailId = datasetEmails.getInt(4);
        String subject = datasetEmails.getString(5);
        Timestamp time = datasetEmails.getTimestamp(6);
        String content = datasetEmails.getString(7);
        String messageId = datasetEmails.getString(8);
        List<Receiver> receivers = new LinkedList<EMail.Receiver>();
        PreparedStatement pS = null;
        ResultSet rs = null;
        try{
        // Receivers are loaded with one extra query per email.
        pS = getSelectReceiversQuery();
        pS.setInt(1, emailId);
        pS.setInt(2, datasetId);
        rs = pS.executeQuery();

        while(rs.next()){
            String receiverMail = rs.getString(1);
            String tagVal = rs.getString(2);

            receivers.add(new Receiver(receiverMail, RECEIVER_TAG.fromString(tagVal),emailId));
        }
        } finally{
            if(pS!=null){
                pS.close();
                pS = null;
            }
            if(rs!= null){
                rs.close();
                rs = null;
            }
        }
        // Receivers are looked up by emailId within this dataset, so an email with no comm_target
        // rows keeps an empty receiver list.
        Sender sender = new Sender(senderMail, organization, domain);
        return new EMail(emailId, sender, receivers, subject, time, content, messageId);
    }

    public boolean checkFirstnameOccurence(String firstname) throws SQLException, ClassNotFoundException {
        // Quotes are removed before the lookup. The value goes into LIKE, so % and _ in it still
        // act as wildcards.
        firstname = this.removeIllegalSQLCharacters(firstname);
        PreparedStatement pS = this.getConnection("cp_namedb").prepareStatement("SELECT * FROM `"+DBConstants.FIRSTNAME_TABLE+"` WHERE `firstname` LIKE ?;");
        pS.setString(1, firstname);
        ResultSet rS = null; 
        try{
        rS = pS.executeQuery();
        // True when at least one row in the cp_namedb first-name table matches.
        return rS.first();
        } finally{
        if(rS!=null){
            rS.close();
            rS = null;
        }
        if(pS!=null){
            pS.close();
            pS = null; 
        }
        }
        
    }
    
    private String removeIllegalSQLCharacters(String firstname) {
        final String[] ILLEGAL_STRINGS = {"\"", "'"};
        for(String illegalString: ILLEGAL_STRINGS){
            // replaceAll takes a regular expression, and both entries match themselves literally,
            // so "O'Neil" becomes "ONeil".
            firstname = firstname.replaceAll(illegalString, "");
        }
        return firstname;
    }

    /**
     * Returns the connection to a certain database.
     * @param dbname
     * @return
     */
    public Connection getConnection(String dbname)  {
        // cp_namedb is the only database name accepted; any other name throws.
        if(dbname.equals("cp_namedb")){
            return dbNameCon;
        } else{
            throw new IllegalArgumentException("Unknown database name");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Runs when getInstance replaces this instance and also when the garbage collector
        // finalizes it.
        this.dbNameCon.close();   
    }

    public void insertGossipLinks(List<EMail> emails, String datasetname) throws SQLException {
        // The schema changes must come first, because the inserts below write linktype, posValue
        // and negValue and depend on the unique keys to drop repeats.
        this.addGossipColumns();
        this.enlargeIndex();
        
        // The two output datasets are named from the input, so "enron" gives
        // "enron_GOSSIP_TALK_ABOUT" and "enron_GOSSIP_WAS_TALKED_ABOUT". They are reused on later
        // runs.
        int talkAboutDatasetId = this.addOrGetDataset(datasetname+"_GOSSIP_TALK_ABOUT");
        int wasTalkedAboutDatasetId = this.addOrGetDataset(datasetname+"_GOSSIP_WAS_TALKED_ABOUT");
        
        for(EMail e: emails){
            List<MailContentParagraph> paragraphs = e.getContent().getMailParagraphs();
            for(MailContentParagraph m: paragraphs){
                // Only paragraphs that name at least one person produce links.
                if(m.getNames().size() == 0){
                    //nothing to do here
                    continue;
                }
                this.insertGossipTalkAboutLinks(e, m, talkAboutDatasetId);
                this.insertGossipTalkedAboutLinks(e, m, wasTalkedAboutDatasetId);
            }
        }
    }

    private void enlargeIndex() throws SQLException {
        // The index is dropped and rebuilt so that it always has the column list below. A
        // MySQLSyntaxErrorException on the drop is printed and ignored, and any other SQLException
        // is passed on.
        try(PreparedStatement pS = this.con.prepareStatement("ALTER TABLE `comm` DROP INDEX `datasetId_from_time`")) {
        pS.execute();
        }catch(MySQLSyntaxErrorException e){
           //the index has not been there. This is no problem here.
            System.err.println("Error while removing index datasetId_from_time");
        }
        // Unique over sender, time, dataset, subject and the first 250 characters of content. A
        // comm row that repeats all of these is skipped by INSERT IGNORE. If rows already break
        // this key, the ADD throws out of insertGossipLinks.
        try(PreparedStatement pS = this.con.prepareStatement("ALTER TABLE `comm` ADD UNIQUE `datasetId_from_time` ( `comm_from` , `comm_time` , `datasetId` , `comm_subject` , `comm_content` ( 250 ) );")){
            pS.execute();
        }
    }

    private void insertGossipTalkAboutLinks(EMail e, MailContentParagraph m,
            int talkAboutGossipDatasetId) throws SQLException {
        for(Gossip n: m.getNames()){
            // comm_id is the String hashCode of paragraph + sender, so a rerun gives the same id and
            // each person the paragraph names is a target of that one comm row. The value can be
            // negative, and different strings can share an id. For example, "ab" hashes to 97*31+98 = 3105.
            String msg = m.getContent()+e.getSender().getEmail();
           
            // The named person is added to chars, tagged "GOSSIP" with domain "-". The sender gets
            // no chars row in this dataset.
            PreparedStatement insertChars = this.getInsertCharStatement(talkAboutGossipDatasetId, n.getName().getEmail(), "GOSSIP", "-");
            PreparedStatement insertComm = getInsertCommStatement(talkAboutGossipDatasetId, msg.hashCode(), e.getSender().getEmail(), e.getSubject(), m.getContent(), e.getTimestamp(), e.getMessageID(), "TALK_ABOUT");
            PreparedStatement insertCommTarget = getInsertCommTargetStatement(talkAboutGossipDatasetId, msg.hashCode(), n.getName().getEmail(), "GOS",n.getPosValue(),n.getNegValue());
       
            // The chars and comm rows are written before the target, so the target row refers to a
            // comm row that is already present.
            insertChars.execute();
            insertComm.execute();
            insertChars.close();    insertChars = null;
            insertComm.close();     insertComm = null;
            
            try{
                insertCommTarget.execute();
            }catch(MySQLIntegrityConstraintViolationException exc){
                //this exception will be thrown when a person is referenced more than once.
            } finally{
                insertCommTarget.close();   insertCommTarget = null;
            }

        }
    }

    private void insertGossipTalkedAboutLinks(EMail e, MailContentParagraph m,
            int wasTalkedAboutGossipDatasetId) throws SQLException {
        for(Gossip n: m.getNames()){

            // One chars row per named person, written before that person's receiver loop.
            PreparedStatement insertChars = getInsertCharStatement(wasTalkedAboutGossipDatasetId, n.getName().getEmail(), "GOSSIP", "-");
            insertChars.execute();
            insertChars.close(); insertChars = null;
            
            for(Receiver r: e.getReceivers()){
                // Each receiver gets a separate comm row with the receiver as its sender. With 2
                // names and 3 receivers, that makes 3 comm ids and up to 6 target rows.
                String msg = m.getContent()+r.getEmail()+e.getSender().getEmail();
                
                PreparedStatement insertComm = getInsertCommStatement(wasTalkedAboutGossipDatasetId, msg.hashCode(), r.getEmail(), e.getSubject(), m.getContent(), e.getTimestamp(), e.getMessageID(), "TALKED_ABOUT");
                insertComm.execute();
                insertComm.close(); insertComm = null;
                
                // The target keeps the receiver's tag, so the gossip_link key separates the same
                // person reached through different tags.
                PreparedStatement insertCommTarget = getInsertCommTargetStatement(wasTalkedAboutGossipDatasetId, msg.hashCode(), n.getName().getEmail(), r.getTag().toString(),n.getPosValue(),n.getNegValue());
                try {
                    insertCommTarget.execute();
                } catch (MySQLIntegrityConstraintViolationException e1) {
                    //this exception will be thrown when a person is referenced more than once.
                } finally{
                    insertCommTarget.close();  insertCommTarget = null; 
                }
                
            }
            
        }        
    }

    private void addGossipColumns() {
        // Each ALTER sits in its own try and ignores its SQLException, for example a column that
        // already exists on a rerun, so one failure does not stop the others.
        try(Statement st = this.con.createStatement()){
            st.execute("ALTER TABLE `comm` ADD `linktype` VARCHAR( 20 ) NULL;");
        } catch(SQLException e){}
        try(Statement st = this.con.createStatement()){
            st.execute("ALTER TABLE `comm_target` ADD `posValue` INT NULL , ADD `negValue` INT NULL;");
        } catch(SQLException e){}      
        try(Statement st = this.con.createStatement()){
            // Makes a repeated gossip link the integrity violation that the link methods ignore.
            st.execute("ALTER TABLE `comm_target` ADD UNIQUE `gossip_link` (`datasetId`, `comm_id`, `comm_to`, `tag`);");
        } catch(SQLException e){}
       
    }

    /**
     * This method tries to find a NameModel for a given email address.<br>
     * If there's no entry for this address this method returns null.
     * @param address
     * @return
     * @throws SQLException
     */
    public NameModel getNameAssignmentOf(String address) throws SQLException {
        PreparedStatement pS = this.con.prepareStatement("Select * from emailnameassignment WHERE email = ?");
        try{
        pS.setString(1,address);
        ResultSet rS = pS.executeQuery();
        // Only the first matching row is used if several rows share the address.
        if(rS.next()){
            return this.createNameModelOfAssignment(rS);
        }
        return null;
        } finally{
            pS.close();
        }
    }
    
    private NameModel createNameModelOfAssignment(ResultSet resultSet) throws SQLException {
        // Columns are read by position in the order emailnameassignment is created: email,
        // firstnames, lastname.
        String address = resultSet.getString(1);
        String lastname = resultSet.getString(3);
        String firstnames = resultSet.getString(2);
        // Splits on single whitespace characters, so "Anna Maria" gives ["Anna", "Maria"].
        String[] firstnamesA = firstnames.split("\\s");
       
        List<String> firstnamesList = new LinkedList<String>();
        for(int i=0;i<firstnamesA.length;i++){
            firstnamesList.add(firstnamesA[i]);
        }
        return new NameModel(address, firstnamesList, lastname);
        
    }

    public void addNameAssignment(NameModel nameModel) throws SQLException {
        StringBuilder firstnames = new StringBuilder();
        for(String s: nameModel.getFirstnames()){
            firstnames.append(s);
            firstnames.append(" ");
        }
        // Joins the first names with single spaces and trims the trailing one, so ["Anna",
        // "Maria"] becomes "Anna Maria". That string is split back into the same list when the row
        // is read.
        String firstname = firstnames.toString().trim();
        // Updates an existing row for the address, otherwise inserts one, so this method keeps at
        // most one new row per address.
        if(this.getNameAssignmentOf(nameModel.getEmail()) == null){
            PreparedStatement pS = this.con.prepareStatement("INSERT INTO emailnameassignment (email, firstnames, lastname) VALUES (?,?,?);");
            pS.setString(1, nameModel.getEmail());
            pS.setString(2, firstname);
            pS.setString(3, nameModel.getLastname());
            pS.execute();
            pS.close();
        } else{
            PreparedStatement pS = this.con.prepareStatement("UPDATE emailnameassignment SET firstnames =?, lastname = ? WHERE email = ?;");
            pS.setString(1, firstname);
            pS.setString(2, nameModel.getLastname());
            pS.setString(3, nameModel.getEmail());
            pS.execute();
            pS.close();
        }
    }

    public void createNameEmailAssignmentTable() throws SQLException {
        // IF NOT EXISTS leaves an existing table as it is, so repeated calls change nothing.
        this.con.prepareStatement("CREATE TABLE IF NOT EXISTS `emailnameassignment` (`email` varchar(300) NOT NULL, `firstnames` varchar(500) NOT NULL, `lastname` varchar(100) NOT NULL) ENGINE=MyISAM DEFAULT CHARSET=latin1;").execute();
    }

}
