/*
 * Runs a monitoring window, either as a stand-alone frame or inside a ViewerApplet, that logs into
 * a sensor over TCP, loads its list of servers and then animates server and call events as they
 * stream in. Startup runs from the constructor through splashScreen and finishStartup to connect.
 * connect authenticates with an MD5 challenge, feeds the server records to display.globalCanvas
 * and starts run() on a background thread, which parses one event line at a time and acknowledges
 * each. Host, port, user and password each keep a live and a default copy: setters change the
 * default and, except for the password, persist it, and getters copy the default into the live
 * field whenever the viewer is disconnected or reloading. killPrev, disconnect and closeAll end a
 * session, and reConnect repeats the startup sequence on the same display.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class Viewer extends javax.swing.JPanel
                     implements Runnable, ActionListener
{
  // class variables
  public static float NETSOLVE_VER = 1.4f;
  /**
   * Also sets the scale of the startup progress bar: connect spreads server loading over about
   * MAXSERVERS-40 steps above 35 and then reports MAXSERVERS-5, MAXSERVERS-3 and MAXSERVERS.
   */
  public static int MAXSERVERS = 256;
  public static int MAXCLIENTS = 256;
  public static int MAXCALLS   = 256;
  public static boolean DEBUG  = true;
  public boolean _reflash      = false;
  /**
   * While true, connect hands the display this viewer and starts a new reader thread; reConnect
   * sets it back to true so the next connect does both again.
   */
  public boolean isFirst       = true;
  /**
   * While true, the getters reset live connection values to their defaults and run stays silent
   * when its stream fails.
   */
  public boolean reload        = false;
  /**
   * Set from the count the sensor reports, lowered by removeServer, and also the next fresh number
   * getNextServer hands out.
   */
  public int totalServers      = 0;
  /**
   * One past the highest client id in use; freed ids below it wait in clientIDs for reuse.
   */
  private int    totalClients  = 0;
  public Socket xSocket;
  /**
   * The reader loop in run keeps going only while this field still refers to its own thread, so
   * stopViewer and a DISCONNECTING line stop it by clearing the field.
   */
  public Thread xThreadInput   = null;
  static boolean isMain        = false;

  static  Font elFont     = new Font ("MS Sans Serif", Font.PLAIN,12);
  public Viewer thisOb;
  /**
   * Set by disconnect before it talks to the sensor, so a later killPrev skips a second disconnect
   * and run does not report the closing stream as a failure.
   */
  boolean       qStop     = false;
  Container     cp;
  /**
   * Shared by connect for the login exchange, by run for events and "0900" acknowledgements, and
   * by closeAll, which nulls both.
   */
  DataOutputStream streamOut  = null;
  BufferedReader    streamIn  = null;

  public Display    display   = null;
  private int update_option   = 0;
  /**
   * Assigned by the sensor after ACCEPT and sent back in the DISCONNECT request.
   */
  private int ViewerID        = -1;
  Intro    intro              = null;

  // the middle label and buttons
  JButton viewBtn;
  JButton cleanBtn;
  JButton aboutBtn;
  JButton quitBtn;

  // state panel
  JPanel status             = null;
  JPanel statusLeft         = null;
  JPanel statusRight        = null;

  Vector companies = new Vector(); // registered companies

  static String ourNodeName = "edu/utk/icl/netsolve";     // registry path

  // icon index and default width/height/average
  public static final int LOGO_IMG_ID               = 0;
  public static final int INTRO_IMG_ID              = 1;
  public static final int CENTERBALL_IMG_ID         = 2;
  public static final int SVRNODE_IMG_ID            = 3;
  public static final int SRVDOWN_IMG_ID            = 4;
  public static final int SERVER_IMG_ID             = 3;
  public static final int CLIENT_IMG_ID             = 5;
  public static final int PC_IMG_ID                 = 5;
  public static final int CONDOR_IMG_ID             = 6;
  public static final int EXSVRNODE_IMG_ID          = 7;
  public static final int CONDORPLAT_IMG_ID         = 8;
  public static final int EXNODEPLAT_IMG_ID         = 9;
  public static final int SVRCLUSTER_IMG_ID         = 10;
  public static final int SVRCLUSTER_SELECTED_IMG_ID= 11;
  public static final int LOCK_IMG_ID               = 12;

  public static final int WIDTH  = 800;
  public static final int HEIGHT = 600;
  /**
   * Filled by initSettings from the size of the SVRNODE icon.
   */
  public static double SVRICONAVG;
  public static double SVRICONWIDTH;
  public static double SVRICONHEIGHT;

  /**
   * connect and run wait on startupMutex while bServerInit is set and serverInit notifies it;
   * getNextServer waits on numMutex while bNumbering is set.
   */
  public Object startupMutex = new Object();
  public Object numMutex = new Object();
  /**
   * Set by the constructor and cleared only at the end of a successful connect; static, so all
   * Viewer instances see one value.
   */
  public static boolean bInitializing = false;
  /**
   * Static, so one flag is shared by every Viewer, while each instance waits on its own numMutex.
   */
  public static boolean bNumbering = false;
  private static Vector imgVector;
 
  private boolean bSrvAgtComm = false;
  /**
   * Passed with every animation call that run makes to globalCanvas.
   */
  private boolean bPatchedMode = true;

  /**
   * Live connection values with their def_ defaults; initSettings overwrites every one of them
   * from ViewerConfig before the first connect.
   */
  private String agent     = "monitor-host.example";
  private int agentport    = 9060;
  private String def_agent = "monitor-host.example";
  private int def_agentport= 9060;
  private String def_sensorhost = "monitor-host.example";
  private int def_sensorport    = 9988;
  private String sensorhost     = "monitor-host.example";
  private int sensorport        = 9988;
  private String def_user       = "netsolve";
  private String def_passwd     = "";
  private String user           = "netsolve";
  private String passwd         = "";
  /**
   * Holds the latest digest: of the bare password after finishStartup or setDefaults, and of
   * challenge plus password after connect or disconnect.
   */
  private String passwd_md5     = "";

  private float fSensorVersion = 1.0f;
  /**
   * setFPS passes the integer part of this value to the canvas as its sleep value.
   */
  private float fFPS = 34.246574f;

  /**
   * Static and replaced by each constructed Viewer, so getImage1 always uses the configuration of
   * the most recent one.
   */
  private static ViewerConfig myConfig;
  private ViewerApplet viewerApplet = null;
  private Viewer       viewer       = null;
  private JFrame       frame        = null;

  private boolean bConnected    = false;
  private boolean bDisconnecting = false;
  private Preferences myPreferences;

  private int iAboutPrevious=0;

  /**
   * createFrame's close handler for later viewers lowers viewerCount and removes that viewer from
   * elViewers.
   */
  static Hashtable elViewers;
  static int viewerCount;
  private static final int MAX_VIEWERS = 7;  

  // viewer ID
  private int myID;

  // server initialization count and state
  private int iServerInit = 0;
  /**
   * Volatile because the loading loop in connect and the reader thread both read it outside any
   * lock while serverInit changes it.
   */
  private volatile boolean bServerInit = false;

  // a set of removed client ids
  private TreeSet clientIDs = new TreeSet();
  private TreeSet serverIDs = new TreeSet();

  // connection error code: 0 invalid id, 1 invalid password, 2 bad agent,
  // 4 sensor unreachable, 9988 bind failure
  int iError = -1;

  // down server icon
  ImageIcon srvdown;

  /**
   * Returns null instead of throwing for an index outside imgVector; imgVector is filled by
   * initSettings, so that must run first.
   */
  public static Image getImage(int index)
  {
    if (index >=0  && index < imgVector.size())
      return (Image) imgVector.get(index);
    return null;
  } // getImage


  /**
   * Goes through the static myConfig, so it uses whichever viewer was constructed last.
   */
  public static Image getImage1(int index, Component el)
  {
    return myConfig.getImage(index, el);
  }


  /**
   * Builds a new ImageIcon around the shared Image on each call, with the same bounds check as
   * getImage.
   */
  public static ImageIcon getImageIcon(int index)
  {
    if (index >= 0 && index < imgVector.size())
      return new ImageIcon((Image) imgVector.get(index));
    return null;
  }


  /*Add one new client and return the client id*/
  public int getNextClient()
  {
    int iClientID;

    // arrange client ids 
    
    if (totalClients != 0)
    {
      // Reuses the smallest freed id. With totalClients 3 and clientIDs {1}, it returns 1 and
      // totalClients stays 3. With an empty set, first() throws NoSuchElementException, and the
      // catch hands out a fresh id, here 3, raising totalClients to 4.
      try
      {
        Integer iID = (Integer) clientIDs.first();
        clientIDs.remove(iID);
        iClientID = iID.intValue();
      }
      catch (Exception e)
      {
        iClientID = totalClients;
        totalClients++;
      }
    }
    else
    {
      // No client ids are outstanding, so leftover freed ids are dropped and numbering restarts at
      // 0.
      clientIDs.clear();
      iClientID = totalClients;
      totalClients++;
    }

    return iClientID;
   }


  /**
   * Same scheme as getNextClient, taking the smallest number from serverIDs or else a fresh one
   * from totalServers, with numMutex keeping two callers from numbering at the same time.
   */
  public int getNextServer()
  {
    int iID;

    // arrange server nums

    if (serverIDs.size() != 0)
    {
      try
      {
        // A caller that finds another numbering in progress waits once on numMutex until that
        // caller's notify.
        if (bNumbering && numMutex != null)
        {
          synchronized(numMutex)
          {
            numMutex.wait();
          }
        }

        bNumbering= true;

        Integer iServerNum = (Integer)serverIDs.first();
        serverIDs.remove(iServerNum);
        iID = iServerNum.intValue();

        if (numMutex != null)
        {
          synchronized(numMutex)
          {
            numMutex.notify();
          }
        }
      }
      catch (Exception e)
      {
        // On any failure, including an empty set, a waiter is still released and the number comes
        // from totalServers instead.
        if (numMutex != null)
        {
          synchronized(numMutex)
          {
            numMutex.notify();
          }
        }

        iID = totalServers;
        totalServers++;
      }
    }
    else
    {
      serverIDs.clear();
      iID = totalServers;
      totalServers++;
    }

    // Cleared on every path, so a later caller does not wait on a numbering that has already
    // finished.
    bNumbering = false;
    return iID;
   }


  /*if clientID is the last id given out, decrease the number of totalClients and
    drop the id from the set, else add the id to the set of free ids*/
  public void removeClient(int clientID)
  {
    // With totalClients 4, removing 3 (the top id) drops totalClients to 3; removing 1 adds 1 to
    // clientIDs so getNextClient hands it out again. Any id at or above totalClients-1 takes the
    // first path.
    Integer iID = new Integer(clientID);
    if (clientID >= totalClients - 1) // fire removal
    {
      totalClients--;

      if (clientIDs.contains(iID)) // contains id
      { 
        try // remove id
        {
          clientIDs.remove(iID);
        }
        catch (Exception e) {} 

        // When the counter reaches zero the free set is emptied, and numbering restarts at 0.
        if (totalClients == 0) // clear out the set
        {
          clientIDs.clear(); 
        }
      }
    }
 
    else // cache
    {
      try // store the free id
      {
        clientIDs.add(iID);
      }
      catch (Exception e) {}
    }
   }
 

  /**
   * Only lowers the count; the number is not added to serverIDs.
   */
  public void removeServer(int serverID)
  {
    totalServers--;
  }


  /**
   * Sends the closing message and releases the socket if the viewer is collected while still
   * connected.
   */
  protected void finalize() throws Throwable
  {
    closeAll();
    super.finalize();
  }


  public Viewer(ViewerApplet applet, GraphicsConfiguration gc,
                String[] sArguments)
  {
    // Stays true until a successful connect clears it.
    bInitializing=true;
    setDoubleBuffered(true);
    boolean pExists;

    WindowUtilities.setNativeLookAndFeel();

    viewerApplet= applet;
    // A null argument array is treated like an empty one, so the length checks below need no null
    // test.
    if (sArguments == null) sArguments = new String[0];

    // determine whether to use preferences from parameters or registry 

    try
    {
      // Any error while checking the node counts as no stored settings. Stored settings replace
      // the arguments only when a fifth argument exists, is not TRUE (case ignored) and the node
      // exists. For example, arguments {host, 9988, agent, 9060, false} with a stored node give
      // initSettings an empty array; TRUE or a missing node keeps the arguments.
      pExists = Preferences.userRoot().nodeExists(ourNodeName);
    }
    catch (Exception e) { pExists=false; }

    // if true, the stored preferences are used instead of the arguments
    boolean applySetup = (sArguments.length > 4)
                          ? ((!sArguments[4].equalsIgnoreCase("TRUE")) && pExists) : false;

    // specify configuration node
    myPreferences = Preferences.userRoot().node(ourNodeName);  
    // Must exist before initSettings, which reads images, hosts, ports and credentials from it.
    myConfig = new ViewerConfig(this, myPreferences);

    if (!isApplet())
    {
      // Only a stand-alone run gets a frame. Closing the window and JVM shutdown both save the
      // geometry and call killPrev; the second call finds qStop set and does not disconnect again.
      frame = createFrame(gc);
 


      frame.addWindowListener(new WindowAdapter() 
      {
        public void windowClosing(WindowEvent e)  
        { setWindowPreferences(); killPrev(); }
      });

      Runtime.getRuntime().addShutdownHook(new Thread() 
      { 
        public void run() { System.out.println("In shutdown hook");  setWindowPreferences(); killPrev();} });

      // Stays hidden until run shows it once the first connection succeeds.
      frame.hide();
    }


    setLayout(new BorderLayout());
    // initSettings runs before splashScreen. When the splash already reports Done as 1 right after
    // it is created, the constructor continues into finishStartup; otherwise it returns without
    // connecting.
    initSettings(applySetup ? new String[0] : sArguments);
    splashScreen();

    // manage startup sequence
    if (intro.Done == 1) finishStartup();
  }


  /**
   * Each status-bar button reaches here with its label as the action command.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getActionCommand().equals("View"))
    {
      // View cycles the tabs 0, 1, 2 and back to 0; from any other tab it goes to 0.
      if (display.tabs.getSelectedIndex() == 0)
        display.tabs.setSelectedIndex(1);
      else if (display.tabs.getSelectedIndex() == 1)
        display.tabs.setSelectedIndex(2);
      else
        display.tabs.setSelectedIndex(0);
    }

    if (e.getActionCommand().equals("Clean"))
      display.cleanDisplay();

    if (e.getActionCommand().equals("Disconnect"))
    {
      // Saves the geometry, ends the session and, outside an applet, exits the JVM.
      if (!isApplet()) setWindowPreferences();
      killPrev();
      if (!isApplet()) System.exit(0);
    }

    if (e.getActionCommand().equals("About"))
    {
      // About toggles tab 4: the first press remembers the current tab, the next press returns to
      // it.
      if (display.tabs.getSelectedIndex() == 4)
        display.tabs.setSelectedIndex(iAboutPrevious);
      else
      {
        iAboutPrevious=display.tabs.getSelectedIndex();
        display.tabs.setSelectedIndex(4);
      }
    }
  } // actionPerformed


  /**
   * Builds the two-button Update/Stay toggle; update_option is 0 for Update and 1 for Stay.
   */
  public JPanel chooseInterface() 
  {
    boolean bSwitch = false;
    JPanel p = new JPanel (new FlowLayout(FlowLayout.LEFT, 5, 1));

    // bSwitch is never reset, so with option 0 both buttons are created selected; ButtonGroup.add
    // deselects a selected button added after the group already holds a selection, so Update stays
    // chosen.
    if (update_option == 0) bSwitch = true;
    JToggleButton jtb1 = new JToggleButton("   Update   ", bSwitch);

    ButtonGroup bg = new ButtonGroup();
    p.add(jtb1);
    jtb1.addActionListener (new ActionListener() {
      public void actionPerformed (ActionEvent e) 
      {
        update_option = 0;
      }
    });
    bg.add (jtb1);

    if (update_option == 1) bSwitch = true;
    JToggleButton jtb2 = new JToggleButton("    Stay   ", bSwitch);
    p.add(jtb2);
    jtb2.addActionListener (new ActionListener() {
      public void actionPerformed (ActionEvent e) 
      { 
        ((JToggleButton) e.getSource()).setSelected(true);
        update_option = 1; 
      }
    });
    bg.add (jtb2);

    return p;  
  }


  public void closeAll()
  {
    try 
    {
      // notify the sensor before closing
      if (streamOut != null)
      {
        // Tells the sensor the viewer is leaving while the output stream still works.
        streamOut.writeBytes("0800");
        streamOut.flush();
      }

      if (xSocket != null)
      {
        // Shuts down both directions first, so a reader blocked on the socket sees the end of the
        // stream.
        xSocket.shutdownInput();
        xSocket.shutdownOutput();
      }
      
      if (streamIn != null) 
      { 
        streamIn.close(); 
        streamIn=null; 
      }

      if (streamOut != null) 
      { 
        streamOut.close(); 
        streamOut=null; 
      }
      
      if (xSocket != null) 
      { 
        xSocket.close();  
        xSocket=null; 
      }
    }
    catch(IOException e) { }
    finally
    {
      // a broken connection still gets its socket closed
      try { if (xSocket != null) xSocket.close(); } catch (IOException e) { }
    }
  }
 

  /**
   * Each pass of the loop makes one connection attempt. The loop ends after a success or a fatal
   * error; after a YES in the error dialog it tries again.
   */
  public void connect()
  {
    if (intro != null) setProgress(30,"Start connecting....");

    String sLocation = "UNKNOWN", sPortNum = "-1";

    // Only the first connection, or the first after reConnect, hands the display this viewer.
    if (isFirst) display.setViewer(this);
    boolean bAlreadyError = false;

    while (!bAlreadyError)
    {
      try
      {
        // The Socket constructor connects or throws; its message is matched in the catch below to
        // pick an error code.
        xSocket    = new Socket (getHost("SENSOR"), getPort("SENSOR"));

        if (xSocket.isConnected())
        {
          // setup packet streams
          xSocket.setTcpNoDelay(true);
          streamOut  = new DataOutputStream (new BufferedOutputStream(
                                             xSocket.getOutputStream()));
          streamIn   = new BufferedReader   (new InputStreamReader (
                                             xSocket.getInputStream()));
          if (intro != null) setProgress(31,"Socket connected....");

          // display connected servers
          if (intro != null) setProgress(32,"Getting Information From Server....");

          // Requests the server list with a 4-byte length followed by the ASCII name (13 is the
          // length of NS_SERVERLIST), then sends the int 1001.
          streamOut.writeInt(13);
          streamOut.writeBytes("NS_SERVERLIST");
          streamOut.flush();

          streamOut.writeInt(1001);  
          streamOut.flush();

          // read in challenge:
          if (intro != null) setProgress(33,"Authenticating....");

          // Challenge-response: the reply is the MD5 of the challenge line followed by the
          // password from getPasswd, which may first reset it to the default.
          String sChallenge = streamIn.readLine();
          String tempKey = sChallenge + getPasswd();
          String digest = md5_auth.getMD5(tempKey);
          setMD5Passwd(digest);

          // send agent|port|user|passwd
          String tem = new String(getHost("AGENT") + "|" + getPort("AGENT") + "|" + getUser() + "|" +
                                  getMD5Passwd());
          // Sends the agent host, agent port, user and digest as one string joined by |, prefixed
          // by its length in bytes.
          streamOut.writeInt(tem.length());
          streamOut.writeBytes(tem);
          streamOut.flush();

          // sensor response: 'ACCEPT'... or 'INVALID_PASSWD'... or 'INVALID_ID'...
          String response = streamIn.readLine();
          if (DEBUG) System.out.println("Sensor Response: Authentication " + response);

          // Any reply but ACCEPT becomes the exception message, so INVALID_PASSWD and INVALID_ID
          // can be matched in the catch.
          if (!response.equals("ACCEPT"))
          {
            if (DEBUG) System.out.println("ERROR: " + response);
            throw new Exception(response);
          }

          if (intro != null) setProgress(34,"Authentication Accepted....");

          // read in viewer ID
          int receiveID = Integer.parseInt(streamIn.readLine());
          // Kept so disconnect can name this session.
          ViewerID = receiveID;

          // read from the socket the total number of SERVERS connected
          if (intro != null) 
            setProgress(35,"Retrieving information about servers....");
          try
          {
            // A count that does not parse is reported as Bad Agent.
            totalServers = Integer.parseInt(streamIn.readLine());
          }
          catch (Exception e)
          {
            throw new Exception("Bad Agent");
          }
          if (DEBUG) System.out.println("Total number of servers: " + totalServers);

          // get version number
          if (totalServers == -2 )
          {
            // A count of -2 means three more lines follow: sensor version, NETSOLVE_VER, then the
            // real server count. NETSOLVE_VER then decides the record layout here and the event
            // layouts in run.
            try 
            {
              fSensorVersion = ((Float.valueOf(streamIn.readLine())).floatValue());
              NETSOLVE_VER = (Float.valueOf(streamIn.readLine())).floatValue();
              System.out.println("NetSolve Version: " + NETSOLVE_VER + " Sensor Version: " + fSensorVersion);
              totalServers = Integer.valueOf(streamIn.readLine(),10).intValue();
            }
            catch (Exception c)
            {
              throw new Exception("Bad Agent");
            }
          }

          // A count of -1 is also reported as Bad Agent.
          if (totalServers == -1) throw new Exception("Bad Agent");

          display.globalCanvas.setMaxServers(totalServers);
          if (DEBUG) System.out.println("The total number of servers: " + totalServers);

          // progress step per added server
          int serverStep;
          if (totalServers > 0)
          {
            // serverStep keeps the progress values within range. For 300 servers, iRange is 216,
            // iRemaining becomes 84 and the step is 216/84 = 2. For 10 servers the step is 21, so
            // the last server reports 35+21*9 = 224.
            int iRemaining = totalServers;
            int iRange = MAXSERVERS-40;
            while (iRemaining > iRange) iRemaining -= iRange;
            serverStep = iRange / iRemaining;
          }
          else serverStep = 1;

          ServerNode newNode;

          // Each server record has seven lines: name, host, number, cpu, type, ram and flops. When
          // NETSOLVE_VER is 2.0, location and port follow; otherwise location stays UNKNOWN and
          // port -1. A field that does not parse throws here and ends in the unknown-error dialog.
          for (int i=0; i<totalServers; i++)
          {
            // read the server record
            String servername = streamIn.readLine().toLowerCase().trim();
            String sHost      = streamIn.readLine().trim();
            String sNum       = streamIn.readLine().trim();
            String sCpu       = streamIn.readLine().trim();
            String sType      = streamIn.readLine().trim();
            String sRam       = streamIn.readLine().trim();
            String sFlops     = streamIn.readLine().trim();

            if (NETSOLVE_VER == 2.0f) 
            {
              sLocation = streamIn.readLine().trim();
              sPortNum  = streamIn.readLine().trim();
            }

            newNode =
            display.globalCanvas.insertNode(servername,i,sHost,Integer.valueOf(sNum).intValue(), 
                                            Double.valueOf(sCpu).doubleValue(),sType,
                                            sLocation,Double.valueOf(sRam).doubleValue(),
                                            Double.valueOf(sFlops).doubleValue(),
                                           Integer.valueOf(sPortNum).intValue());

            try
            {
              // Spaces the insertions by 6 ms and 500 ns, then pauses while a server is
              // initialising. The flag is checked again under the lock, so a notify that came
              // before the lock does not leave the loop waiting.
              Thread.sleep(6,500);

              if (bServerInit)      // server is initializing
              {
                try
                {
                  synchronized (startupMutex)
                  {
                    if (bServerInit) startupMutex.wait();
                  }
                }
                catch (Exception me) {}
              }
            }
            catch (Exception e)
            {
              System.out.println(e.getMessage() + "" + e);
            }

            if (DEBUG) System.out.println("Added new server " + servername + " " + sType + ":" + sHost + ":" + sCpu + ":" + newNode.getNum());
            setProgress(35 + (serverStep*i),"Added new server " + servername + "....");
          }

          setProgress(MAXSERVERS-5,"Added servers....");

          // From here on, the getters return the live values instead of resetting them to the
          // defaults.
          bConnected = true;

          // start one thread to start connection
          if (isFirst)
          {
            // A new reader thread starts only when isFirst is set, which covers the first connect
            // and each reConnect; otherwise only _reflash is cleared.
            if (intro != null) setProgress(MAXSERVERS-3,"Thread Starting...");
            xThreadInput = new Thread(this);
            xThreadInput.setPriority(Thread.NORM_PRIORITY);
            xThreadInput.start();
            isFirst = false;
          }
          else _reflash = false;

          // Ends the retry loop once the whole login has succeeded.
          bAlreadyError = true; 

          display.explore.MakeTree();

          display.settingsPanel.Init(display);

          if (!isApplet())
          {
            frame.validate();
          }
          else viewerApplet.validate();

          bInitializing=false;

        } 
        else throw new Exception("BIND");
      }
      catch(Exception e) 
      {  
        // Maps the exception message to an iError code; messages that match none leave iError at
        // -1.
        if (DEBUG) System.out.println("The connection error message-- " + e.getMessage());
        if (e.getMessage() != null)
        {
          if (e.getMessage().equals("Bad Agent")) iError = ConnectionFailed.INVALID_AGENT;
          else if (e.getMessage().indexOf("timed out") != -1 || 
                   e.getMessage().indexOf("Connection refused") !=-1 ||
                   e.getMessage().equals(sensorhost))
              iError = ConnectionFailed.INVALID_SENSOR;
          else if (e.getMessage().equals("INVALID_PASSWD")) iError = ConnectionFailed.INVALID_PASSWORD;
          else if (e.getMessage().equals("INVALID_ID")) iError = ConnectionFailed.INVALID_USERNAME;
          else if (e.getMessage().startsWith("BIND")) iError = 9988;
        }

        // Every mapped code, 9988 included, opens the ConnectionFailed dialog. YES closes the
        // socket, runs cf.apply, resets iError and lets the loop try again; NO ends the session
        // and exits when not an applet.
        if (iError != -1)
        {
          ConnectionFailed cf = new ConnectionFailed(this,iError);
          int n = JOptionPane.showConfirmDialog(frame, cf, "Connection Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
          if (n == JOptionPane.YES_OPTION) 
          {
            closeAll();
            cf.apply();
            iError = -1;
            cf = null;
            System.gc();
          }
          else
          {
            JOptionPane.showMessageDialog(frame, "Unknown error occured.  Please restart applet", "Fatal Error", JOptionPane.ERROR_MESSAGE); 
            System.out.println("ERROR: Unknown error occured.  Please restart applet");
            bAlreadyError = true;
            killPrev();
            if (!isApplet()) System.exit(0);
          }
        }
        else if (iError == 9988)
        {
        	JOptionPane.showMessageDialog(frame, "An unknown connection error has occured.\nIt might be that you are behind a firewall\n that is blocking the ports this application needs.\n", "Fatal Error", JOptionPane.ERROR_MESSAGE);
            if (DEBUG) System.out.println("ERROR: BIND error occured.");
            bAlreadyError = true;
            killPrev();
            if (!isApplet()) System.exit(0);
        }
        else 
        { 
          // An unmapped error is fatal: it is shown with its text, the session ends, and a
          // stand-alone run exits.
          JOptionPane.showMessageDialog(frame, "Unknown error (" + e + ") occured.  Please restart applet", "Fatal Error", JOptionPane.ERROR_MESSAGE); 
		  e.printStackTrace();
          if (DEBUG) System.out.println("ERROR: Unknown error occured.  Please restart applet");
          bAlreadyError = true;
          killPrev();
          if (!isApplet()) System.exit(0);
        }

        e.printStackTrace();
      }
    }
  }


  /**
   * The first viewer's frame exits the JVM when closed. Later ones lower viewerCount, end their
   * session and remove themselves from elViewers.
   */
  public JFrame createFrame(GraphicsConfiguration gc)
  {
    JFrame f = new JFrame(gc);

    // delete element from hash when frame is closed
    if (viewerCount == 0)
      f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    else
      f.addWindowListener(new WindowAdapter() 
      { 
        public void windowClosing(WindowEvent e) 
        { viewerCount--; killPrev(); elViewers.values().remove(Viewer.this); }
      });

    return (f);
  }


  /**
   * Ends the session over a separate short-lived socket. Returns true when disconnected or when
   * the user chooses to continue, and false otherwise; killPrev stores the inverse in bConnected.
   */
  public boolean disconnect()
  {
    try
    {
      // Set before anything else, so the reader thread treats the closing stream as a stop and not
      // a failure.
      qStop = true;
      DataOutputStream oOut;
      BufferedReader iIn;
      Socket xS;

      try
      {
        xS    = new Socket (sensorhost, sensorport);
        oOut  = new DataOutputStream (new BufferedOutputStream (xS.getOutputStream()));
        iIn   = new BufferedReader   (new InputStreamReader (xS.getInputStream()));
      }
      catch (Exception e) {throw new Exception("Error talking to sensor");}

      // Same framing as the login: 4-byte length (10 for DISCONNECT), the name, then the viewer
      // ID.
      oOut.writeInt(10);
      oOut.writeBytes("DISCONNECT");
      oOut.flush();

      oOut.writeInt(ViewerID);
      oOut.flush();

      // Read back message from sensor
      String my_line = iIn.readLine();

      // md5
      String tempKey = my_line + passwd;
      // Hashes the challenge with the passwd field directly, without the default reset getPasswd
      // performs.
      String digest = md5_auth.getMD5(tempKey);
      setMD5Passwd(digest);

      String dis = new String(getUser() + "|" + getMD5Passwd());
      oOut.writeInt(dis.length());
      oOut.writeBytes(dis);
      oOut.flush();

      // sensor response
      String response = iIn.readLine();
      // Closed before the reply is checked, so a refusal does not leave the socket open.
      xS.close();
      if (DEBUG) System.out.println("Sensor Response: Authentication " + response);

      if (!response.equals("ACCEPT"))
      {
        if (DEBUG) System.out.println("ERROR: " + response);
        throw new Exception(response);
      }

      // Reset only after ACCEPT; a refused disconnect leaves the counter and display as they were.
      totalServers   = 0;

      if (display != null) display.cleanUp();
    }
    catch (Exception e) 
    {
      // If the sensor cannot be reached, exit goes ahead without asking; any other failure asks
      // the user.
      if (!"Error talking to sensor".equals(e.getMessage()))
      {
        if (isApplet()) viewerApplet.showStatus("Error disconnecting from sensor: " + sensorhost);
        int n = JOptionPane.showConfirmDialog(this, "Continue exiting?", "Error disconnecting", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (n == JOptionPane.YES_OPTION) return true;
        else return false;
      }
    }

    return true;
  }


  /**
   * Copies the credentials typed into the splash: setUser and setPasswd change the defaults, and
   * the getters copy them into the live fields during connect. The Display must exist before
   * initDisplay adds it to the window.
   */
  public void finishStartup()
  {
    setUser(intro.getUser());
    setPasswd(intro.getPasswd());

    setMD5Passwd(md5_auth.getMD5(intro.getPasswd()));

    // draw all of the interface
    setProgress(5,"Start drawing....");
    display = new Display(this);
    setProgress(15,"Finish drawing....");

    // set up old settings
    setProgress(16,"Start loading....");
    initDisplay();
    setProgress(20,"Finish loading....");

    connect();
  }


  /**
   * Returns the frame's pane in a stand-alone run and the applet's pane otherwise.
   */
  public Container getContentPane()
  {
    return (!isApplet()) ? frame.getContentPane() : viewerApplet.getContentPane();
  }


  public String getDef_Passwd() { return (def_passwd); }
  public String getDef_User() { return (def_user); }
  public static Font getelFont() { return elFont; }
  public int getID() { return myID; }
  public String getMD5Passwd() { return passwd_md5; }


  /**
   * While disconnected or reloading, the live password is replaced by the default unless they
   * match ignoring case. With passwd "a" and def_passwd "b" it returns "b" and stores it. Once
   * connected, the live value is returned untouched.
   */
  public String getPasswd()
  {
    String return_string;

    if (reload || !bConnected)
    {
      if (def_passwd.equalsIgnoreCase(passwd))
        return_string = passwd;
      else
      {
        passwd = def_passwd;
        return_string = passwd;
      }
    }
    else
      return_string = passwd;

    return return_string;
  }


  /**
   * Same rule as getPasswd, applied to the user name.
   */
  public String getUser()
  {
    String str;

    if (reload || !bConnected)
    {
      if (def_user.equalsIgnoreCase(user))
        str = user;
      else
      {
        user = def_user;
        str = user;
      }
    }
    else
      str = user;

    return str;
  }


  /**
   * Returns the screen height from the Toolkit, whatever the panel's own size.
   */
  public int getHeight()
  {
    return Toolkit.getDefaultToolkit().getScreenSize().height;
  }


  public float getFPS()
  {
    return fFPS;
  }


  /**
   * "AGENT" selects the agent values and any other type the sensor values; both follow the same
   * reset rule as getPasswd.
   */
  public String getHost(String elType)
  {
    if (elType.equals("AGENT"))
    {
      String str;

      if (reload || !bConnected)
      {
        if (def_agent.equalsIgnoreCase(agent))
          str = agent;
        else
        {
          agent = def_agent;
          str = agent;
        }
      }
      else
        str = agent;

      return str;
    }
    else
    {
      String str;

      // Without braces, the first else pairs with the inner if and the second with the outer one,
      // giving the same rule as the agent branch.
      if (reload || !bConnected)
        if (def_sensorhost.equalsIgnoreCase(sensorhost))
          str = sensorhost;
        else
        {
          sensorhost = def_sensorhost;
          str = sensorhost;
        }
      else
        str = sensorhost;

      return str;
    }
  }


  /**
   * Same rule as getHost, with ports compared numerically.
   */
  public int getPort(String elType)
  {
    if (elType.equals("AGENT"))
    {
      int port;

      if (reload || !bConnected)
      {
        if (def_agentport == agentport)
          port = agentport;
        else
        {
          agentport = def_agentport;
          port = agentport;
        }
      }
      else
        port = agentport;

      return port;
    }
    else
    {
      int port;

      if (reload || !bConnected)
      {
        if (def_sensorport == sensorport)
          port = sensorport;
        else
        {
          sensorport = def_sensorport;
          port = sensorport;
        }
      }
      else
        port = sensorport;

      return port;
    }
  }


  public String getHostName()
  {
    // JOptionPane returns null when the dialog is cancelled, and that null is passed on.
    String s = JOptionPane.showInputDialog(this, "Enter host name you want to connect.", "Get host name", JOptionPane.QUESTION_MESSAGE);
    return s;
  }


  public boolean getPatchedMode() { return bPatchedMode; }
  public Preferences getPreferences() { return myPreferences; }
  public boolean getServerAgentComm() { return bSrvAgtComm; }
  public int getTotalClients() { return totalClients; }
  public int getTotalServers() { return totalServers; }


  public void initDisplay()
  {
    // Builds the status bar and places the Display inside the frame or applet pane.
    cp = getContentPane();
    cp.setLayout(new BorderLayout());

    status = new JPanel(new BorderLayout());
    statusLeft  = new JPanel(new GridLayout(1,1));
    statusRight = new JPanel(new GridLayout(1,4));

    JLabel stateLabel = new JLabel("  visPerf for NetSolve 1.0c", JLabel.LEFT);
    stateLabel.setForeground(Color.black);
    stateLabel.setFont(elFont);

    JLabel logoLabel = null;

    // Falls back to a blank label when the INTRO_IMG_ID lookup gives null.
    if (getImage(INTRO_IMG_ID) != null)
      logoLabel = new JLabel(new ImageIcon(getImage(LOGO_IMG_ID)));

    if (logoLabel == null)
      logoLabel = new JLabel(" ");

    viewBtn = new JButton("View");
    viewBtn.setToolTipText("Toggle between the view tabs.");

    cleanBtn = new JButton("Clean");
    cleanBtn.setToolTipText("Clean the currently displayed view tab."); 

    aboutBtn = new JButton("About");
    aboutBtn.setToolTipText("Display the most recent errata and new features.");

    quitBtn = new JButton("Disconnect");
    quitBtn.setToolTipText("Disconnect from " + agent + " and display the settings tab.");

    statusLeft.add(logoLabel);
    statusRight.add(viewBtn);
    statusRight.add(cleanBtn);
    statusRight.add(aboutBtn);
    statusRight.add(quitBtn);
    // Groups the four buttons so the group tracks the last one pressed.
    ButtonGroup bg = new ButtonGroup();
    bg.add(viewBtn);
    bg.add(cleanBtn);
    bg.add(aboutBtn);
    bg.add(quitBtn);

    viewBtn.addActionListener(this);
    cleanBtn.addActionListener(this);
    aboutBtn.addActionListener(this);
    quitBtn.addActionListener(this);

    status.add(statusLeft, BorderLayout.WEST);
    status.add(statusRight, BorderLayout.EAST);

    cp.add(status, BorderLayout.SOUTH);
    cp.add(display, BorderLayout.CENTER);

    // Stored geometry of -1 means unset. A missing size is derived from the screen and saved; a
    // missing position is computed and saved.
    if (!isApplet())
    {
      int currentHeight = -1;
      int currentWidth = -1;
      int currentX = -1;
      int currentY = -1;

      currentX = myPreferences.getInt("_x:", currentX);
      currentY = myPreferences.getInt("_y:", currentY);
      currentHeight= myPreferences.getInt("_height:",currentHeight);
      currentWidth = myPreferences.getInt("_width:", currentWidth);

      if (currentWidth == -1 || currentHeight == -1)
      {
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        currentHeight = dim.height;
        currentWidth = dim.width;

        // An 1280x1024 screen gets the 800x600 default; a 640x480 screen gets half its size,
        // 320x240.
        if (HEIGHT <= currentHeight && WIDTH <= currentWidth)
        {
          currentHeight = HEIGHT;
          currentWidth  = WIDTH;
        }
        else
        {
          currentHeight = (int)(0.5 * currentHeight);
          currentWidth  = (int)(0.5 * currentWidth);
        }

        myPreferences.putInt("_width:", currentWidth);
        myPreferences.putInt("_height:", currentHeight);
      }

      frame.setSize(currentWidth, currentHeight);

      if (currentX!=-1 && currentY!=-1)
      {
        frame.setLocation(currentX, currentY);
      }
      else
      {
        // Centres on the window's own size: an 800x600 window is placed at 0,0, while 320x240
        // gives -240,-180.
        frame.setLocation(currentWidth/2 - 400, currentHeight/2 - 300);
        myPreferences.putInt("_x:", currentWidth/2 - 400);
        myPreferences.putInt("_y:", currentHeight/2 - 300);
      }
    }
    else
    {
      display.repaint();
      viewerApplet.validate();
      viewerApplet.repaint();
    }
  }


  // Set default and actual values

  public void initSettings(String[] sInput)
  {
    // Images must be loaded before the icon measurements below.
    imgVector = myConfig.getImages();

    // Live values and defaults start equal, so the getters' reset leaves them unchanged until a
    // setter changes a default.
    agent        = myConfig.getHost("AGENT");
    def_agent    = agent;
    sensorhost    = myConfig.getHost("SENSOR");
    def_sensorhost = sensorhost;
    agentport    = myConfig.getPort("AGENT");
    def_agentport= agentport;
    sensorport   = myConfig.getPort("SENSOR");
    def_sensorport=sensorport;

    user            = myConfig.getUser();
    passwd          = myConfig.getPasswd();

    def_user         = myConfig.getDef_User();
    def_passwd       = myConfig.getDef_Passwd();

    // SVRICONAVG averages the icon diagonal, width and height, then applies a fixed factor. For a
    // 30x40 icon: (50+30+40)/3 = 40, scaled to about 34.29.
    ImageIcon icon = getImageIcon(SVRNODE_IMG_ID);
    SVRICONAVG = (Math.sqrt(Math.pow(icon.getIconWidth(),2) + Math.pow(icon.getIconHeight(),2))
                  + icon.getIconWidth() + icon.getIconHeight()) / 3;
    SVRICONAVG = 0.8571428571428571*SVRICONAVG;
    SVRICONWIDTH = icon.getIconWidth();
    SVRICONHEIGHT = icon.getIconHeight();

    // update host and port from the arguments
    if (sInput.length > 0) setHost(sInput[0], "SENSOR");
    // Arguments are ordered sensor host, sensor port, agent host, agent port. Each setter stores a
    // new default, which getHost and getPort copy into the live field at connect. A port that is
    // not numeric makes parseInt throw out of the constructor.
    if (sInput.length > 1) setPort(Integer.parseInt(sInput[1]), "SENSOR");
    if (sInput.length > 2) setHost(sInput[2], "AGENT");
    if (sInput.length > 3) setPort(Integer.parseInt(sInput[3]), "AGENT");
  }


  public boolean isApplet()
  {
    if (viewerApplet == null) return false;
    else return true;
  }


  public void setDefaults()
  {
    // Puts every live value back to its default, including the digest of the default password.
    user              = def_user;
    passwd            = def_passwd;
    passwd_md5 = md5_auth.getMD5(def_passwd);
    agent             = def_agent;
    agentport         = def_agentport;
    sensorhost        = def_sensorhost;
    sensorport        = def_sensorport;
  }


  // server initialization

  public void serverInit(int iState)
  {
    // Negative states are ignored. Only a step from 1 to 0 clears bServerInit and wakes one thread
    // waiting on startupMutex; every other non-negative state, including 0 reached from anything
    // but 1, sets it.
    if (iState >= 0)
    {
      int iTemp = iServerInit;
      iServerInit = iState;

      // consolidate state info for comparison
      if (iServerInit==0 && iTemp==1)
      {
        // notify server thread finished initializing
        bServerInit= false;
        if (startupMutex != null)
        {
          synchronized (startupMutex)
          {
            startupMutex.notify();
          }
        }
      }
      else
      {
        if (!bServerInit) bServerInit=true;
      }
    }
  }


  public void serverInit(boolean bState)
  {
    // Counts nested starts and ends. From 0, true gives 1 and sets bServerInit; false then gives 0
    // and releases the waiter. The clamp affects iServerInit only when the computed state is
    // negative and therefore ignored.
    int iState = iServerInit + ((bState) ? 1 : -1);
    iServerInit = (iServerInit < 0) ? 0 : iServerInit;
    serverInit(iState);
  }


  public void setFPS(float elVal)
  {
    // The canvas gets the integer part, so the default 34.246574 becomes 34.
    fFPS = elVal;
    if (display != null)
      display.globalCanvas.setSleepVal((int)fFPS);
  }


  public void setHost(String thisHost, String elType)
  {
    if (elType.equals("AGENT"))
    {
      // Compared with the live value: a different host becomes the default and is saved to the
      // preferences. The canvas refreshes its agent name even when nothing changed.
      if (!agent.equals(thisHost)) 
      { 
        def_agent = thisHost; 
        myPreferences.put("_agent:", def_agent); 
      }
      if (display != null) display.globalCanvas.initAgentName();
    }
    else
    {
      if (!sensorhost.equals(thisHost)) 
      { 
        def_sensorhost = thisHost; 
        myPreferences.put("_sensor:", def_sensorhost); 
      }
    }
  }


  public void setPort(int port, String elType)
  {
    if (elType.equals("AGENT"))
    {
      // A port that differs from the live one becomes the default and is saved to the preferences.
      if (agentport != port) { def_agentport = port;
                               myPreferences.putInt("_agentport:", def_agentport); }
    }
    else
    {
      if (sensorport != port) { def_sensorport = port;
                                myPreferences.putInt("_sensorport:", def_sensorport); }
    }
  }


  public void setID(int id) { myID = id; }
  public void setMD5Passwd(String elPasswd) { passwd_md5=elPasswd; }
  /**
   * Changes only the default; unlike the other setters it writes nothing to the preferences.
   */
  public void setPasswd(String elPasswd) { def_passwd = elPasswd; }
  public void setPatchedMode(boolean bSet) { bPatchedMode = bSet; }


  public void setServerAgentComm(boolean bSet)
  {
    // Persists only a real change. While set, WORK and NET events on tab 0 also trigger srvCall
    // animations.
    if (bSrvAgtComm != bSet)
    { bSrvAgtComm = bSet; myPreferences.putBoolean("_srvagt_comm:", bSrvAgtComm); }
  }


  public void setTotalClients(int totalClients) { this.totalClients = totalClients; }
  public void setTotalServers(int totalServers) { this.totalServers = totalServers; }


  public void setUser(String elUser) 
  { 
    // A user name that differs from the live one becomes the default and is saved to the
    // preferences.
    if (!user.equals(elUser)) { def_user = elUser; myPreferences.put("_user:", def_user); } 
  }


  public void setWindowPreferences()
  {
    // Saves the geometry under the same keys initDisplay reads at the next start; needs the frame,
    // so it is called only outside an applet.
    myPreferences.putInt("_x:", frame.getX());
    myPreferences.putInt("_y:", frame.getY());
    myPreferences.putInt("_height:", frame.getHeight());
    myPreferences.putInt("_width:", frame.getWidth());
  }


  public void  killPrev()
  {
    // Stops the reader first so it does not report the coming close as an error, then disconnects
    // unless a disconnect has already run.
    stopViewer();
    if (!qStop) bConnected = !disconnect();

    if (!bConnected)
    {
      // Once disconnected, switches to tab 3 and disables the first three tabs and every button
      // except About.
      display.tabs.setSelectedIndex(3);
      iAboutPrevious = display.tabs.getSelectedIndex();

      viewBtn.setEnabled (false);
      cleanBtn.setEnabled(false);
      quitBtn.setEnabled (false);

      display.tabs.setEnabledAt(0, false);
      display.tabs.setEnabledAt(1, false);
      display.tabs.setEnabledAt(2, false);
    }

    if (!isApplet() && intro != null) intro.cleanUp();
  }
 

  public void reConnect()
  {
    // reload makes the getters pick up changed defaults, and isFirst makes connect start a fresh
    // reader thread.
    if (!isApplet()) frame.setVisible(false);

    // setup to reload itself
    reload = true;
    isFirst = true;

    if (intro == null)
    {
      splashScreen();
    }
    else
    {
      intro.setVisible(true);
    }

    // An open session is stopped and cleared before the new connect.
    if (intro != null && bConnected)
    {
      setProgress(10,"Disconnecting....");
      stopViewer();
      disconnect();
      display.cleanUp();
    }
    setProgress(20,"Start loading....");
    setTotalClients(0);
    // Spins until the splash reports Done as 1, then connects with the values entered there.
    while (intro.Done != 1) {}

    if (intro != null) setProgress(30,"Connecting....");
    connect();
    // Cleared after connect, so a later stream failure is reported again; qStop reset lets the
    // next killPrev disconnect.
    reload = false;
    qStop = false;

    if (intro != null) setProgress(MAXSERVERS,"Opening window....");
    if (intro != null) intro.setVisible(false);
    display.globalCanvas.cleanItems();

    if (bConnected)
    {
      // Re-enables the tabs and buttons that killPrev disabled, and only when the new connect
      // succeeded.
      display.tabs.setSelectedIndex(0);
      display.tabs.setEnabledAt(0, bConnected);
      display.tabs.setEnabledAt(1, bConnected);
      display.tabs.setEnabledAt(2, bConnected);

      viewBtn.setEnabled(bConnected);
      cleanBtn.setEnabled(bConnected);
      quitBtn.setEnabled(bConnected);
    }

    display.globalCanvas.initAgentName();
    if (!isApplet()) frame.setVisible(true);
    else viewerApplet.repaint();
  }


  // clean up datastructures
  public void reflash()
  {
    // Empties the display, the canvas servers and the company list.
    display.cleanUp();
    display.globalCanvas.cleanServers();
    companies.removeAllElements();
  }


  /**
   * Reader thread: waits out any server initialisation, shows the window, then reads event lines
   * until this thread is no longer xThreadInput.
   */
  public void run()
  {
    String my_line, my_line1, tempToken;

    Thread      cCurrent = Thread.currentThread();
    StringTokenizer  st;
    
    if (intro != null) setProgress(MAXSERVERS,"Opening window....");

    // play connected servers and update periodically
    while (xThreadInput == cCurrent)
    {
      try
      {
    	// pause if server is in initialization
        if (bServerInit)      // server is initializing
        {
          try
          {
            synchronized (startupMutex)
            {
              // Checked again under the lock so a notify that came before the lock does not block
              // the thread.
              if (bServerInit) startupMutex.wait();
            }
          }
          catch (Exception me) {}
        }

        if (intro != null) intro.setVisible(false);
        if (!isApplet()) frame.setTitle(getHost("AGENT"));
        
        display.globalCanvas.init();
        display.globalCanvas.resetXY();
        // shown on the event thread, as the start may still be filling in the window there
        if (!isApplet()) SwingUtilities.invokeLater(new Runnable() { public void run() { frame.show(); } });
	        
        // iIterate is the level attached to each line in the list; sCheckName and sTime keep their
        // values from one line to the next.
        int iIterate = 0;
        String sCheckName = "";
        String sTime = "-1";

        do
        {
          my_line = streamIn.readLine();
          // Checked right after each read so a stopped thread does not act on a line meant for the
          // next reader.
          if (xThreadInput != cCurrent) break; // stopped: the stream is left to the next reader

          // An empty line becomes the token "null", which matches no event, so it is only listed
          // with the previous level.
          if (!my_line.equals(""))
          {
            my_line.trim();
            st = new StringTokenizer(my_line);
          }
          else st = new StringTokenizer("null string");

          // Counted before any token is consumed, so the branches can use the full count to detect
          // optional trailing fields.
          int tokens  = st.countTokens();
          tempToken   = st.nextToken();

          // With NETSOLVE_VER 2.0 the line has 8 tokens, or 9 when a server type follows. An
          // unknown server is inserted and added to the tree; a known one is only marked up.
          if (tempToken.equals("SRV_UP"))
          {
            String servername       = st.nextToken().toLowerCase();
            boolean x               = display.explore.isServer(servername);
            String srvtype          = "STANDARD";

            if (NETSOLVE_VER == 2.0f)
            {
              String sHandle     = st.nextToken();
              String sLocation   = st.nextToken();
              String sWorkload   = st.nextToken();
              String sRam        = st.nextToken();
              String sFlops      = st.nextToken();
              String sPortNum    = st.nextToken();

              // the server type is optional
              if (tokens == 9) srvtype = st.nextToken();  
              if (!x) display.explore.updateTree(display.globalCanvas.insertNode(servername, sHandle,
                                                   Double.parseDouble(sWorkload), srvtype, sLocation,
                                                   Double.parseDouble(sRam), Double.parseDouble(sFlops),
                                                   Integer.parseInt(sPortNum)));
            }
            else
            {
              if (!x) display.explore.updateTree(display.globalCanvas.insertNode(servername, srvtype));
            }
 
            if (x == false)
            {
              display.globalCanvas.setMaxServers(totalServers);
              if (DEBUG) System.out.println("Added new server " + servername);
            }
            else display.globalCanvas.serverUp(servername);

            iIterate = 1;
          }

          else if (tempToken.equals("SRV_DN"))
          {
            String servername   = st.nextToken().toLowerCase();
            // The second field is skipped.
            st.nextToken();
            display.globalCanvas.serverDown(servername);
            if (DEBUG) System.out.println("Server " + servername + " is down!");

            iIterate = 1;
          }

          else if (tempToken.equals("WORK"))
          {
            String servername   = st.nextToken().toLowerCase(); 
            String sCpu         = st.nextToken();
            display.globalCanvas.refreshWorkload(servername, sCpu);

            if (bSrvAgtComm && display.tabs.getSelectedIndex() == 0)
            {
              display.globalCanvas.srvCall(servername, "Update workload");
            }

            // Level 0 keeps workload and network updates out of the text list.
            iIterate = 0;
          }

          else if (tempToken.equals("NET"))
          {
            String servername   = st.nextToken().toLowerCase(); 
            String sBandwidth   = st.nextToken();
            String sLatency     = st.nextToken();
            display.globalCanvas.refreshNetwork(servername, sBandwidth, sLatency);

            if (bSrvAgtComm && display.tabs.getSelectedIndex()== 0)
            {
              display.globalCanvas.srvCall(servername, "Update netstat");
            }

            iIterate = 0;
          }

          else if (tempToken.equals("SUBMIT"))
          {
            // For NETSOLVE_VER 1.4 the line is SUBMIT client, an ignored field, call, check name,
            // host and an optional type. For example "SUBMIT c x f f h CONDORG" has 7 tokens, so
            // the type is read. Version 2.0 has a time field after host instead of the check name.
            String clientname    = st.nextToken().toLowerCase();
            st.nextToken();
            String sCallname     = st.nextToken();
            if (NETSOLVE_VER == 1.4f)
              sCheckName         = st.nextToken();
            String sHost         = st.nextToken().toLowerCase();
            if (NETSOLVE_VER ==2.0f)
              sTime              = st.nextToken();

            String srvtype;
            if (tokens > 6)
              srvtype = st.nextToken();
            else
              srvtype = "STANDARD";

            if (NETSOLVE_VER == 1.4f && !sCallname.equals(sCheckName))
              display.listdata.addElement("Error: callname is not the same one");

            iIterate = 2;
            long tempTime= System.currentTimeMillis();

            // The type strings CONDORG and EXNODE map to their ServerNode constants and anything
            // else to STANDARD; the statistics update only when submitCall returns true.
            if (display.globalCanvas.submitCall(bPatchedMode, clientname, tempTime, sCallname, 
            		(NETSOLVE_VER == 2.0f) ? new Double (sTime) : null, sHost, null, null,
            		srvtype.equals("CONDORG") ? ServerNode.CONDORG : srvtype.equals("EXNODE") ? ServerNode.EXNODE : ServerNode.STANDARD) )
            {
              display.statisticsPanel.UpdateStat(clientname, tempTime, sCallname, sHost);
              display.statisticsPanel.refleshInfo();

              if (DEBUG) System.out.println("Submitted Call: " + sCallname);
            }
          } 

          else if (tempToken.equals("JOBKD"))
          {
            st.nextToken().toLowerCase();
            st.nextToken();
            String sCallname = st.nextToken();
            String servername = st.nextToken().toLowerCase();
            sTime = st.nextToken();

            iIterate = 3;
            // Completes the call with type 0, whatever type it was submitted with.
            display.globalCanvas.completeCall(servername, sCallname, new Double(sTime), 0);
          }

          else if (tempToken.equals("COMPLE"))
          {
            String  servername = st.nextToken().toLowerCase();
            String  sCallname  = st.nextToken();
            st.nextToken();
            String srvtype;

            // An optional type needs more than 5 tokens in 2.0 or more than 4 otherwise; in 2.0
            // the time field follows the type.
            if (tokens > ((NETSOLVE_VER == 2.0f) ? 5 : 4) )
              srvtype = st.nextToken();
            else
              srvtype = "STANDARD";

            if (NETSOLVE_VER == 2.0f)
              sTime = st.nextToken();
            else
              sTime = null;

            if (DEBUG) System.out.println("Server type: " + srvtype);

            iIterate = 3;
            if (NETSOLVE_VER == 2.0f)
              display.globalCanvas.completeCall(servername, sCallname, new Double(sTime), (srvtype.equals("CONDORG"))? ServerNode.CONDORG : (srvtype.equals("EXNODE")) ? ServerNode.EXNODE : ServerNode.STANDARD);
            else
              display.globalCanvas.completeCall(servername, sCallname, (srvtype.equals("CONDORG"))? ServerNode.CONDORG : (srvtype.equals("EXNODE")) ? ServerNode.EXNODE : ServerNode.STANDARD);

            if (DEBUG) System.out.println("Completed Call: " + sCallname);
          }

          else if (tempToken.equals("SRV_EX"))
          {
            String servername = st.nextToken().toLowerCase();
            String action = st.nextToken();
            iIterate = 2;
            long tempTime = System.currentTimeMillis();

            if (display.tabs.getSelectedIndex() == 0)
              display.globalCanvas.exnodeCall(bPatchedMode, servername, action);
            // The statistics label points -> for WRITE and <- for any other action.
            display.statisticsPanel.UpdateStat(servername + ((action.equalsIgnoreCase("WRITE"))?" ->":" <-") + " eXnode", tempTime, action, servername);
            display.statisticsPanel.refleshInfo();
          }

          else if (tempToken.equals("SRV_TP"))
          {
            String clientname   = st.nextToken().toLowerCase();
            String sHost        = st.nextToken().toLowerCase();
            String sRepository  = st.nextToken().toLowerCase();
            String sCallname    = st.nextToken();
            String sID          = st.nextToken();

            iIterate = 2;
            long tempTime = System.currentTimeMillis();
            if (display.tabs.getSelectedIndex() == 0)
            {
              // On tab 0 the call is animated with type 3, using the id both as a number and as
              // text; on other tabs only the statistics change.
              if (display.globalCanvas.submitCall(bPatchedMode, clientname, tempTime, 
            		  sCallname, new Double (sID), sHost, sRepository, sID, 3) )
              {
                display.statisticsPanel.UpdateStat(clientname, tempTime, sCallname, sHost+" -> "+sRepository);
                display.statisticsPanel.refleshInfo();
              }
            }
            else
            {
              display.statisticsPanel.UpdateStat(clientname, tempTime, sCallname, sHost + " -> " + sRepository);
              display.statisticsPanel.refleshInfo();
            }   
          }

          else if (tempToken.equals("SRV_SP"))
          {
            String sID = st.nextToken();
            if (display.tabs.getSelectedIndex() == 0)
	      display.globalCanvas.submitServer_Init(bPatchedMode, sID);
            iIterate = 2;
          }

          else if (tempToken.equals("SRV_PS"))
          {
            String sID = st.nextToken();
            display.globalCanvas.completeServer_Init(bPatchedMode, sID);
            iIterate = 2;
          }

          else if (tempToken.equals("SRV_PT"))
          {
            String sID = st.nextToken();
            display.globalCanvas.completeInit_Call(bPatchedMode, sID);
            iIterate = 3;
          }
          else if (tempToken.equals("SRV_RM"))
          {
            if (DEBUG) System.out.println(my_line);
            // SRV_RM and SRV_KD are handled the same way.
            String servername = st.nextToken().toLowerCase();
            String sCall   = st.nextToken().toLowerCase();
            iIterate = 1;

            long tempTime = System.currentTimeMillis();
            display.globalCanvas.killServer(bPatchedMode, servername);
            display.statisticsPanel.UpdateStat(servername + " killed", tempTime, sCall, servername);
            display.statisticsPanel.refleshInfo();
          }

          else if (tempToken.equals("SRV_KD"))
          {
            String servername = st.nextToken().toLowerCase();
            String sCall   = st.nextToken().toLowerCase();
            iIterate = 1;

            long tempTime = System.currentTimeMillis();
            display.globalCanvas.killServer(bPatchedMode, servername);
            display.statisticsPanel.UpdateStat(servername + " killed", tempTime, sCall, servername);
            display.statisticsPanel.refleshInfo();
          }

          else if (tempToken.equals("DISCONNECTING"))
          {
            // Closes the streams and clears the thread reference, ending both loops; the
            // acknowledgement below is skipped because streamOut is now null.
            closeAll();
            xThreadInput = null;
          }

          // prefix the line with its level for the textual list
          my_line1 = (my_line != null) ? ("<" + iIterate + ">" + my_line) : "<9> line1 null error";

          // Lines are listed as "<level>line", for example "<1>SRV_DN h x"; level 0 lines are not
          // listed.
          if (iIterate > 0) 
            display.listdata.addElement(my_line1);

          // send acknowledgement
          if (streamOut != null)
          {
            // Every line read, handled or not, is acknowledged with "0900".
            String write = "0900";
            streamOut.writeBytes(write);
            streamOut.flush();
          }
        }
        while (xThreadInput == cCurrent);
      }
      catch (Exception e)
      {
        // Failures are reported only when the session was not stopped, reloaded or handed to
        // another thread. killPrev then clears xThreadInput, so the outer loop ends.
        if (!reload && !qStop && xThreadInput == cCurrent)
        {
          if (DEBUG) System.out.println(e.getMessage());
          e.printStackTrace();
          JOptionPane.showMessageDialog(this, "Connection failed.");
          killPrev();
        }
      }
    }
    if (DEBUG) System.out.println("Viewer thread has stopped");
  } // run


  public void setProgress(int i, String s)
  {
    final int elVal = i;
    final String elStr = s;

    // Updates the splash on the event thread; it does nothing if the splash is gone, and errors
    // from it are ignored.
    SwingUtilities.invokeLater(
      new Runnable()
      {
        public void run()
        { 
          try { if (intro != null) intro.setText(elStr, elVal); } 
          catch (Exception e) {} 
        }
      }
    );
  }


  public void splashScreen()
  {
    intro = new Intro(this);
    // Shown on the event thread and brought to the front.
    intro.setSize(intro.getWidth(), intro.getHeight());
    SwingUtilities.invokeLater(
      new Runnable() 
      { 
        public void run() 
        { intro.setVisible(true); intro.toFront(); } 
      }
    );
  }


  public void stopViewer()
  {
    // Clearing the reference ends run's loops at their next check; interrupt is also sent.
    if (xThreadInput != null)
    {
      Thread.yield(); 
      xThreadInput.interrupt();
      xThreadInput = null;
    }
  }

  
  // Viewer running as an application
  public static void main(String[] s) 
  {
    // Stand-alone start on the default screen with no applet; the command-line arguments go to the
    // constructor.
    new Viewer(
      null, 
      GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration(), 
      s);
  }

} // Viewer
