/*
 * Collects per-user call statistics and shows them in a table. UpdateStat adds each call to a
 * StatInfo kept in a Hashtable keyed by user name. refleshInfo copies those entries into table
 * rows, adding rows as needed. Display changes only when refleshInfo is called, not on each
 * update.
 */
import java.awt.GridLayout;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class StatPanel extends JPanel{
    private DefaultTableModel statUserDM;
    private DefaultTableModel statServerDM;
    private JTable tableUser;
    private JTable tableServer;

    private String[][] Udata;
    private String[][] Sdata;

    private int rowU = 0;
    private int rowS = 0;

    private Hashtable UserStat;
    private Hashtable ServerStat;
    
    StatPanel(){
	setLayout( new GridLayout(1,1));


	statUserDM = new DefaultTableModel();
	statServerDM = new DefaultTableModel();
	Object[] columnData =
	{
	    "User",
	    "Number of Req Calls",
	    "Number of Servers Used"
	};
	Object[] columnData2 =
	{
	    "Server",
	    "Problem Name",
	    "Number of Problem Calls"
	};

	// The tables start with 15 rows; refleshUserInfo adds a row to both for each further user.
	int maxData  = 15;
	Udata = new String[maxData][3];
	Sdata = new String[maxData][3];
	statUserDM.setDataVector( Udata, columnData );
	statServerDM.setDataVector( Sdata, columnData2 );

	tableUser = new JTable(statUserDM);
	tableServer = new JTable(statServerDM);
	JScrollPane scrollUser = new JScrollPane( tableUser );
	JScrollPane scrollServer = new JScrollPane( tableServer );

	add(scrollUser);

	// Writes empty strings into every cell. It loops over the user model's row count and uses the
	// same index for the server table, which relies on both models always growing together.
	Clear();

	UserStat = new Hashtable();
	ServerStat = new Hashtable();
    }

    public void Clear(){
	for( int i=0; i < statUserDM.getRowCount(); i++){
	    tableUser.setValueAt("", i, 0);
	    tableUser.setValueAt("", i, 1);
	    tableUser.setValueAt("", i, 2);
	    tableServer.setValueAt("", i, 0);
	    tableServer.setValueAt("", i, 1);
	    tableServer.setValueAt("", i, 2);
	}
    }
    
    /**
     * Each call adds 1 to the user's call count and adds time to the total. server joins the
     * distinct set whose size fills column 2.
     */
    public void UpdateStat(String Uname, long time, String callName, String server){
	// The first call for a user creates an entry with one call. For example, two calls by the same
	// user on server s1 give calls 2 and servers 1, and a third call on s2 makes servers 2.
	StatInfo si = (StatInfo) UserStat.get( Uname );
	if (si!=null){
	    si.addInfo(1, time, server);
	}else{
	    UserStat.put( Uname, new StatInfo( Uname, 1, time, server) );
	}
    }

    public void refleshInfo(){
	refleshUserInfo();
	refleshServerInfo();
    }

    private void refleshUserInfo(){
	int row = 0; 
	// Hashtable.elements has no fixed order, so a user's row can change between refreshes.
	Enumeration e = UserStat.elements();
	while( e.hasMoreElements() ){
	    StatInfo si = (StatInfo)e.nextElement();
	    // When the rows run out, one empty row is added to each model, keeping their row counts
	    // equal; 16 users grow the 15-row tables to 16 rows.
	    if (row == statUserDM.getRowCount()) {
		statUserDM.addRow(new String[] {"", "", ""});
		statServerDM.addRow(new String[] {"", "", ""});
	    }
	    tableUser.setValueAt( si.name, row, 0);
	    tableUser.setValueAt(  (new Integer(si.calls)).toString() , row, 1);
	    tableUser.setValueAt( ( new Integer(si.servers)).toString(), row, 2);
	    row++;
	}
    }

    private void refleshServerInfo(){
    }


}
