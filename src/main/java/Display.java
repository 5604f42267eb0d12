/*
 * Builds the main viewer panel as a horizontal split, with the Explore tree on the left and, on
 * the right, a tabbed pane above a status label. It creates five tabs: the global canvas view, a
 * log list backed by listdata, statistics, settings, and an About page fetched as HTML later on
 * the event thread. The constructor reports progress steps 6 to 14 to the Viewer while it builds.
 * cleanDisplay empties only the content of the tab that is currently selected.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class Display extends JPanel {


    private Border etched = BorderFactory.createEtchedBorder();
    private JSplitPane spOuter;
    private JPanel main;
    private String text = "Monitoring Information";
    private int whichTab = 0;
    public DefaultListModel listdata;
	private JList mainList;
	private JScrollPane ListPane;


    public JTabbedPane tabs;
    public GlobalCanvas globalCanvas;
    public JLabel label;
    public Explore explore;
    public Viewer viewer;
    public StatPanel statisticsPanel;
    public SettingPanel settingsPanel;


    private JPanel jpanel;

    public Display(Viewer v) {

        this.viewer = v;
        // GridLayout ignores the BorderLayout constraint used below; its one cell makes the split
        // pane fill the whole panel.
        setLayout(new GridLayout(1, 1));
        v.setProgress(6, "Setting up layout . . .");

        explore = new Explore(this);
        explore.setMaximumSize(new Dimension(185, 50));
	    explore.setPreferredSize(new Dimension(180, 50));
	    explore.setSize(new Dimension(180, 50));
        spOuter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        spOuter.setOneTouchExpandable(true);
        spOuter.setContinuousLayout(true);
        spOuter.setDividerSize(2);
        spOuter.setLeftComponent(explore);
        add(spOuter, BorderLayout.CENTER);
        // A resize weight of 0.35 gives the left side 35% of any extra width; for example, 100
        // extra pixels become 35 for Explore and 65 for the tabs.
        spOuter.setResizeWeight(0.35);

        // ------------------------------------------------------------------------
        // *********** THE TABS
        v.setProgress(7, "Creating tabs . . .");

        main = new JPanel(new BorderLayout());
        label = new JLabel(text);
        label.setBorder(etched);

	
	  // listdata is public so other code can append log lines; clearing it empties the Log View.
	  listdata = new DefaultListModel();
	  mainList = new JList(listdata);
	  mainList.setVisibleRowCount(21); 
	  ListPane = new JScrollPane(mainList); 
        JPanel panel1;
        JPanel panel2;

        String sGlobalView = "Global View";
        String sLogView = "Log View";
        String sStatView = "Statistics View";
        String sMonitorSettings = "Monitor Setting";
		String sAbout = "About";

        tabs = new JTabbedPane();

        v.setProgress(8, "Creating Global View Tab . . .");
        panel2 = new JPanel(new GridLayout(1, 1));
        globalCanvas = new GlobalCanvas(this);
        panel2.add(globalCanvas);

        v.setProgress(9, "Creating Log View Tab . . .");
        panel1 = new JPanel(new GridLayout(1, 1));
	 panel1.add(ListPane);

        v.setProgress(10, "Creating Statistics View Tab . . .");
        statisticsPanel = new StatPanel();

        v.setProgress(11, "Creating Monitor Settings Tab . . .");
        settingsPanel = new SettingPanel();

		JTextPane tp = new JTextPane();

		v.setProgress(12, "Creating About View Tab . . .");

		JScrollPane fInfo = new JScrollPane(tp); 

 		// Setting the page is queued on the event dispatch thread, so the constructor returns
 		// without waiting for the network. On any failure the stack trace is printed and the About
 		// tab stays empty.
 		SwingUtilities.invokeLater(new Runnable() {
        public void run() {
            try {
			   URL url = new URL("http://monitor.example/info/visPerf_Info.html");
			   tp.setPage(url); 

			} catch (Exception ex) {
               ex.printStackTrace();
			}
        
		 } 
		});

        v.setProgress(13, "Loading Tabs . . .");
        // The order of addTab fixes the tab indexes 0 to 4 that setToolTipTextAt and cleanDisplay
        // use; moving a tab here would change those indexes too.
        tabs.addTab(sGlobalView, panel2);
        tabs.setToolTipTextAt(0, "Global view of the " + viewer.getHost("AGENT") + " grid");
        tabs.addTab(sLogView, panel1);
        tabs.setToolTipTextAt(1, "Simplified view of " + viewer.getHost("AGENT") + "'s log");
        tabs.addTab(sStatView, statisticsPanel);
        tabs.setToolTipTextAt(2, "Usage statistics for the " + viewer.getHost("AGENT") + " grid");
        tabs.addTab(sMonitorSettings, settingsPanel);
        tabs.setToolTipTextAt(3, "User preferences");
        tabs.addTab(sAbout, fInfo);
        tabs.setToolTipTextAt(4, "Update-to-date information about visPerf for NetSolve");

        main.add(tabs, BorderLayout.CENTER);
        main.add(label, BorderLayout.SOUTH);
        tabs.setSelectedIndex(0);
        whichTab = 0;
        spOuter.setRightComponent(main);
        // The centre is half of the canvas's current size, for example 800 by 600 gives 400, 300,
        // and it is set before initDisplayItems runs.
        globalCanvas.center_x = globalCanvas.getWidth() / 2;
        globalCanvas.center_y = globalCanvas.getHeight() / 2;
        v.setProgress(14, "Initializing Global View . . .");
        globalCanvas.initDisplayItems();
    }


    /** Destructor */

    protected void finalize() throws Throwable {
        globalCanvas = null;
        viewer = null;
        explore = null;
        removeAll();
        super.finalize();
    }


    /** Sets the viewer */

    public void setViewer(Viewer viewer) {
        this.viewer = viewer;
    }


    /** Clean up */

    public void cleanUp() {
        // The null checks let cleanUp run even after finalize has cleared these fields.
        if (globalCanvas != null) {
            globalCanvas.cleanUp();
        }
        if (explore != null) {
            explore.cleanUp();
        }
    }


    /** Clears the screen */

    public void cleanDisplay() {
        // Only tabs 0, 1 and 2 have anything to clear; with Settings or About selected, this call
        // does nothing.
        int i = tabs.getSelectedIndex();

        if (i == 0) {
            globalCanvas.cleanItems();
        }
        else if (i == 1) {
            listdata.clear();
        }
        else if (i == 2) {
            statisticsPanel.Clear();
        }
    }

    public Explore getExplore() {
        return explore;
    }
}
