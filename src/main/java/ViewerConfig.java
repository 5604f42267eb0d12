/*
 * Loads the viewer's settings from a bundled monitor.conf on first run, or from a java.util.prefs
 * node afterwards, and preloads the configured images. The settings are the agent and sensor host
 * and port, the user name, the window size and image resource paths. The constructor checks
 * IS_VALID_KEY in the node: if it is absent, createPreferences parses the file and copies most
 * values into the node; if it is present, readPreferences pulls them back, falling back to the
 * field initializers. Both paths fill the shared pics array, indexed by Viewer's image ids.
 * getImage reads pics and the static imgCache, and writeConfig pushes the current fields back into
 * the node.
 */
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

public class ViewerConfig extends java.awt.Component {

	/**
	 * Window size in pixels; WINDOW_HEIGHT_KEY and WINDOW_WIDTH_KEY in the config file or the node
	 * overwrite these values.
	 */
	private int WIDTH_DEFAULT = 900; 	    //global variable for width of newly opened window   
	private int HEIGHT_DEFAULT = 700;		//global variable for height of newly opened window
	private int X_DEFAULT = -1;  //location of window
	private int Y_DEFAULT = -1;
	/**
	 * Image paths are resolved through a class loader, so they are relative to the classpath root;
	 * each one can be replaced by its matching key.
	 */
	private String logo = "pic/netsolve_logo.gif";
	private String intro = "pic/netsolve_mark2.gif";
	private String center_ball = "pic/center_ball.gif";
	private String servericon = "pic/server.png";
	private String cluster= "pic/cluster-1.gif";
	private String cluster_selected= "pic/cluster-3.gif";
	private String srvdown = "pic/lbl_srvdn.png";
	private String exnodeicon = "pic/exnode.gif";
	private String exnodeplat = "pic/exnodeplatform.gif";
	private String condoricon = "pic/globus.gif";
	private String condorplat = "pic/globusplatform.gif";
	private String pcicon = "pic/pc.gif";
	private String lock = "pic/lock.png";

	/**
	 * Slots stay null until createPreferences or readPreferences writes them; getImage uses
	 * pics[index] both as the cache key and as the resource path.
	 */
	private String[] pics = new String[13];		//array with file paths of images

	/**
	 * Static, so it is shared by every instance; each constructor replaces it with a fresh table
	 * keyed by path string.
	 */
	private  static Hashtable imgCache;
	

	/**
	 * Loading from the file or the node assigns both the current value and its def_ copy; getHost
	 * and getPort return the current ones.
	 */
	private String agent = "agent.example"; 			//agent machine name
	private int agentport = 9060;   							//agent port number
	private String  def_agent = "agent.example"; 	//default agent machine name
	private int def_agentport = 9060;    						//default agent port number
	private String def_sensorhost ="sensor.example";
	private int def_sensorport = 9987;
	private String sensorhost ="sensor.example";
	private int sensorport = 9987;
	private String def_user = "monitor";						//default username value 
	/**
	 * Neither password field is read from the file, written to the node or read back from it; only
	 * getDef_Passwd and getPasswd return them.
	 */
	private String def_passwd = "PASSWORD_PLACEHOLDER";					//default password value
	private String user = "monitor";							//username value
	private String passwd = "PASSWORD_PLACEHOLDER";							//password value

	private String passwd_md5 = "";	
	/**
	 * Compared with iTempChanged, which readPreferences loads from UPDATE_PREFS with 0 as the
	 * default; a mismatch triggers a one-time reset of the srvdown path.
	 */
	private int iCoderChangedDate = 80703;
	private int iTempChanged = 0;
		
	
	/**
	 * Each key string serves two roles: it is the first token of a monitor.conf line, matched
	 * case-insensitively, and it is the preference key under which the value is stored.
	 */
	public static final String AGENT_KEY = "_agent:";
	public static final String AGENT_PORT_KEY = "_agentport:";
	public static final String CENTER_BALL_KEY = "_center_ball:";
	public static final String CLIENT_ICON_KEY = "_pc:";
	public static final String CLUSTER_KEY = "_cluster:";
	public static final String CLUSTER_SELECTED_KEY = "_cluster_selected:";
	public static final String CONDOR_KEY = "_condor:";
	public static final String CONDOR_PLAT_KEY = "_condorplat:";
	public static final String EXNODE_KEY = "_exnode:";
	public static final String EXNODE_PLAT_KEY = "_exnodeplat:";
	public static final String INTRO_KEY = "_intro:";
	public static final String LOGO_KEY = "_logo:";
	public static final String LOCK_KEY = "_secureServer:";
	public static final String NODE_KEY = "_node:";
	 public static final String SENSOR_KEY = "_sensor:";
	 public static final String SENSOR_PORT_KEY = "_sensorport:";
	public static final String SRVAGT_COMM_KEY = "_srvagt_comm:";
	public static final String SRV_ICON_KEY = "_server:";
	public static final String SRV_DOWN_KEY = "_srvdown:";
	public static final String USER_KEY = "_user:";
	public static final String WINDOW_HEIGHT_KEY = "_height:";
	public static final String WINDOW_WIDTH_KEY = "_width:";
	public static final String WINDOW_X_KEY = "_x:";
	public static final String WINDOW_Y_KEY = "_y:";
	
	 public static final String IS_VALID_KEY = "_is_valid:";
	 public static final String UPDATE_PREFS = "_coder_changed:";

	private Viewer viewer;
	
	private Preferences myPreferences = null;
	
	public ViewerConfig(Viewer aViewer, Preferences projectPreferences) 
	{
		super();
		
		viewer = aViewer;
		myPreferences = projectPreferences;
		
		// A null default means the result is null only when the key is missing from the node.
		String _is_valid = myPreferences.get(IS_VALID_KEY, null);
		System.out.println("Is the valid - " + _is_valid);
		//test if the preferences have been created already
		if (_is_valid == null) 
		{
			// On this path UPDATE_PREFS is not written, so the check below runs on the next start.
			// For example, run 1 creates the node; run 2 reads iTempChanged 0, which differs from
			// 80703, so it resets srvdown and stores 80703; run 3 finds the two equal and skips
			// the reset.
			createPreferences();
		}
		else
		{
			//load the preferences.
			readPreferences();
						
			if (iCoderChangedDate != iTempChanged)
			{
				// The chained assignment keeps the field and its pics slot in step.
				srvdown = pics[Viewer.SRVDOWN_IMG_ID] = "pic/lbl_srvdn.png";
				myPreferences.put(SRV_DOWN_KEY, srvdown);
				myPreferences.putInt(UPDATE_PREFS, iCoderChangedDate);
			}
		}
		try
		{
			// flush pushes the puts to the backing store; a failure is swallowed, and the fields
			// still hold the values for this session.
			myPreferences.flush();
		}
		catch (Exception ex)
		{

		}
		
		// Creating a new table discards images cached by any earlier instance.
		imgCache = new Hashtable(pics.length);

		// Only slots that were filled from the config file or from preferences get preloaded. On the
		// first start slot 12 is set only by a lock entry in monitor.conf.
		for (int i = 0; i < pics.length; i++) 
		{
			if (pics[i] != null)
			{				
				// The table is empty when this loop starts, so each new path loads and blocks. A
				// path repeated in a later slot hits the cache, because the put runs right after
				// the first load.
				imgCache.put(pics[i], this.getImage(i, this));
			}
		}
	}

	/**
	 * Returns the cached image for pics[index] if there is one; otherwise it resolves the path
	 * with aComponent's class loader and blocks until the viewer's MediaTracker finishes. It does
	 * not store the result, since the constructor does that. Hashtable rejects a null key, so a
	 * null slot throws here, which is why the constructor skips null slots.
	 */
	public Image getImage(int index, java.awt.Component aComponent) 
	{

		Image newimage;

		if ((imgCache != null) 
			&& (newimage = (Image) imgCache.get(pics[index]))!=null)
		{
			return newimage;
		}
		
		// getResource returns null when the path is not on the classpath.
		URL url = aComponent.getClass().getClassLoader().getResource(pics[index]);
		
		Image img = aComponent.getToolkit().createImage(url);

		//load it with the media tracker		
		MediaTracker mt = new MediaTracker(viewer);
		mt.addImage(img, 0);
		try 
		{
			// waitForID blocks until loading ends, so the image is complete or failed on return; a
			// failure is only logged and the image is still returned.
			mt.waitForID(0);
			if (mt.isErrorAny())
			{
				System.out.println("Error loading image "+pics[index]);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return img;
	}
	
	/**
	 * Loads by explicit path with this class's loader and the default toolkit, bypassing imgCache,
	 * and yields null when the resource is not found.
	 */
	public Image getImageFromJar(String path) 
	{
		Image img;
		Toolkit tk = Toolkit.getDefaultToolkit();
		
		URL url = this.getClass().getClassLoader().getResource(path);
		
		MediaTracker mt = new MediaTracker(this.viewer);
		
		if (url != null) {
			img = tk.createImage(url);
		} 
		else 
		{
			img = null;
		}
		
		// load it with the media tracker
		mt.addImage(img, 0);
		
		// DEBUG is read from Viewer, the same flag createPreferences uses.
		if (viewer.DEBUG) {
			System.out.println("Retreving image " + img);
		}
		
		try 
		{
			mt.waitForID(0);
			if (mt.isErrorAny()) {
				System.out.println("Error loading image " + path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (img != null) 
		{
			return img;
		}
		else 
		{
			return null;
		}

	}

	public String getDef_Passwd() {
		return def_passwd;
	}

	public String getDef_User() {
		return def_user;
	}

	/**
	 * Only the exact, case-sensitive string "AGENT" selects the agent; any other key, such as
	 * "agent", gets the sensor host, and a null key throws.
	 */
	public String getHost(String key) 
	{
		if (key.equals("AGENT"))
			return agent;
	
		return sensorhost;
	}

	public int getPort(String key) 
	{
		if (key.equals("AGENT")) {
			return agentport;
		}
		return sensorport;
	}

	/**
	 * Builds thirteen images in a fixed order from the path fields rather than from pics, so
	 * initializer paths apply even where pics slots are null. Each call reloads them without the
	 * cache, and an entry is null if its resource is missing.
	 */
	public java.util.Vector getImages() 
	{
		java.util.Vector ret = new java.util.Vector();
		ret.add(getImageFromJar(logo));
		ret.add(getImageFromJar(intro));
		ret.add(getImageFromJar(center_ball));
		ret.add(getImageFromJar(servericon));
		ret.add(getImageFromJar(srvdown));
		ret.add(getImageFromJar(pcicon));
		ret.add(getImageFromJar(condoricon));
		ret.add(getImageFromJar(exnodeicon));
		ret.add(getImageFromJar(condorplat));
		ret.add(getImageFromJar(exnodeplat));
		ret.add(getImageFromJar(cluster));
		ret.add(getImageFromJar(cluster_selected));
		ret.add(getImageFromJar(lock));
		return ret;
	}

	public String getPasswd() {
		return passwd;
	}

	public String getUser() {
		return user;
	}

	/**
	 * Reads monitor.conf relative to this class. If the resource is missing, the reader cannot be
	 * built and the exception is caught, so IS_VALID_KEY stays unset and the next construction
	 * tries the file again.
	 */
	public void createPreferences() 
	{
		BufferedReader config = null;
		try 
		{
			config = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("monitor.conf")));
			String aLine;
			StringTokenizer tok;
			String var;

			// readLine's null ends the loop; ready() can be false before the end of a jar's stream
			while (true) 
			{
				aLine = config.readLine();
				if(aLine == null)
				{
					break;	
				}
				if (Viewer.DEBUG)
				{
					System.out.println(aLine);
				}

				// Lines shorter than two characters are skipped. A longer blank line, or a key
				// with no value, makes nextToken throw, which ends parsing at that line.
				if (aLine.length() >= 2) 
				{
					tok = new StringTokenizer(aLine);
					var = tok.nextToken();

					// The first token is matched case-insensitively against the key constants;
					// unrecognized first tokens are ignored.
					if (var.equalsIgnoreCase(this.AGENT_KEY)) 
					{
						agent = tok.nextToken();
						myPreferences.put(AGENT_KEY, agent);
						def_agent = agent;
					}
					else if (var.equalsIgnoreCase(this.AGENT_PORT_KEY)) 
					{
						// A non-numeric port throws NumberFormatException, which stops parsing the
						// same way as a missing token.
						agentport = Integer.parseInt(tok.nextToken());
						def_agentport = agentport;
						myPreferences.putInt(AGENT_PORT_KEY,
							agentport);
					}
					else if (var.equalsIgnoreCase(this.SENSOR_KEY)) 
					{
						sensorhost = tok.nextToken();
						def_sensorhost = sensorhost;
						myPreferences.put(SENSOR_KEY, sensorhost);
						if(Viewer.DEBUG)
						{
							System.out.println(sensorhost);
						}
					}
					else if (var.equalsIgnoreCase(this.SENSOR_PORT_KEY)) 
					{
						sensorport = Integer.parseInt(tok.nextToken());
						myPreferences.putInt(SENSOR_PORT_KEY, sensorport);
						def_sensorport = sensorport;
						if(Viewer.DEBUG)
						{
							System.out.println(sensorport);
						}
					}
					else if (var.equalsIgnoreCase(this.USER_KEY)) 
					{
						user = tok.nextToken();
						myPreferences.put(this.USER_KEY, user);
						def_user = user;
					}
					else if (var.equalsIgnoreCase(this.WINDOW_HEIGHT_KEY)) 
					{
						// Height and width are kept only in the fields here and not put into the
						// node, so on later starts readPreferences uses the initializers unless
						// the node holds these keys.
						HEIGHT_DEFAULT = Integer.parseInt(tok.nextToken());
					}
					else if (var.equalsIgnoreCase(this.WINDOW_WIDTH_KEY)) 
					{
					 	WIDTH_DEFAULT = Integer.parseInt(tok.nextToken());
					}
					else if (var.equalsIgnoreCase(this.CENTER_BALL_KEY)) 
					{
						center_ball =
							tok.nextToken();
						pics[Viewer.CENTERBALL_IMG_ID] = center_ball;
						myPreferences.put(CENTER_BALL_KEY, center_ball);
					}
					else if (var.equalsIgnoreCase(this.CONDOR_KEY)) 
					{
						condoricon = tok.nextToken();
						pics[Viewer.CONDOR_IMG_ID] = condoricon;
						myPreferences.put(CONDOR_KEY, condoricon);
					}
					else if (var.equalsIgnoreCase(this.CONDOR_PLAT_KEY)) 
					{
						condorplat = tok.nextToken();
						pics[Viewer.CONDORPLAT_IMG_ID] = condorplat;
						myPreferences.put(CONDOR_PLAT_KEY, condorplat);
					}
					else if (var.equalsIgnoreCase(this.EXNODE_KEY)) 
					{
						exnodeicon = tok.nextToken();
						pics[Viewer.EXSVRNODE_IMG_ID] = exnodeicon;
						myPreferences.put(EXNODE_KEY, exnodeicon);
					}
					else if (var.equalsIgnoreCase(this.EXNODE_PLAT_KEY)) 
					{
						exnodeplat = tok.nextToken();
						pics[Viewer.EXNODEPLAT_IMG_ID] = exnodeplat;
						myPreferences.put(EXNODE_PLAT_KEY, exnodeplat);
					}
					else if (var.equalsIgnoreCase(this.INTRO_KEY)) 
					{
						intro = tok.nextToken();
						pics[Viewer.INTRO_IMG_ID] = intro;
						myPreferences.put(INTRO_KEY, intro);
					}
					else if (var.equalsIgnoreCase(this.LOGO_KEY)) 
					{
						logo = tok.nextToken();
						pics[Viewer.LOGO_IMG_ID] = logo;
						myPreferences.put(LOGO_KEY, logo);
					}
					else if (var.equalsIgnoreCase(this.SRV_ICON_KEY)) 
					{
						servericon = tok.nextToken();
						pics[Viewer.SVRNODE_IMG_ID] = servericon;
						myPreferences.put(SRV_ICON_KEY, servericon);
					}
					else if (var.equalsIgnoreCase(this.CLUSTER_KEY)) 
					{
						cluster = tok.nextToken();
						pics[Viewer.SVRCLUSTER_IMG_ID] = cluster;
						myPreferences.put(CLUSTER_KEY, cluster);
					}
					else if (var.equalsIgnoreCase(this.CLUSTER_SELECTED_KEY)) 
					{
						cluster_selected = tok.nextToken();
						pics[Viewer.SVRCLUSTER_SELECTED_IMG_ID] = cluster_selected;
						myPreferences.put(CLUSTER_SELECTED_KEY, cluster_selected);
					}
					else if (var.equalsIgnoreCase(this.CLIENT_ICON_KEY)) 
					{
						pcicon = tok.nextToken();
						pics[Viewer.PC_IMG_ID] = pcicon;
						myPreferences.put(CLIENT_ICON_KEY, pcicon);
					}
					else if (var.equalsIgnoreCase(this.SRV_ICON_KEY)) 
					{
						servericon = tok.nextToken();
						pics[Viewer.SVRNODE_IMG_ID] = servericon;
						myPreferences.put(SRV_ICON_KEY, servericon);
					}
					else if (var.equalsIgnoreCase(this.SRV_DOWN_KEY)) 
					{
						srvdown = tok.nextToken();
						pics[Viewer.SRVDOWN_IMG_ID] = srvdown;
						myPreferences.put(SRV_DOWN_KEY, srvdown);
					}
					else if (var.equalsIgnoreCase(this.LOCK_KEY)) 
					{
						lock = tok.nextToken();
						pics[Viewer.LOCK_IMG_ID] = lock;
						myPreferences.put(LOCK_KEY, lock);
					}
					
				}
			}
			// Reached only when the whole file parses without an exception, so a partial parse
			// leaves the flag unset.
			myPreferences.put(IS_VALID_KEY, "true");
			
		} 
		catch (Exception e) 
		{
			if(Viewer.DEBUG)
				System.out.println(e);
		}
		finally
		{
			// Runs on both paths, so the stream is closed even when parsing stops early.
			try { if (config != null) config.close(); } catch (Exception ce) {}
		}
	}
	
	/**
	 * Each get uses the current field as its default, so keys absent from the node keep the
	 * initializer values; the def_ copies mirror the loaded values.
	 */
	public void readPreferences()
	{
		//set all of the private members
		def_agent = agent = myPreferences.get(AGENT_KEY, agent);
		def_agentport = agentport = myPreferences.getInt(AGENT_PORT_KEY, agentport);
		def_sensorhost = sensorhost = myPreferences.get(SENSOR_KEY, sensorhost);
		def_sensorport = sensorport = myPreferences.getInt(SENSOR_PORT_KEY, sensorport);
		def_user = user = myPreferences.get(USER_KEY, user);
		HEIGHT_DEFAULT = myPreferences.getInt(WINDOW_HEIGHT_KEY, HEIGHT_DEFAULT);
		WIDTH_DEFAULT = myPreferences.getInt(WINDOW_WIDTH_KEY, WIDTH_DEFAULT);
			
		// Assigns thirteen pics slots, so after this method the constructor preloads every slot
		// set here.
		pics[Viewer.CENTERBALL_IMG_ID] = center_ball = myPreferences.get(CENTER_BALL_KEY, center_ball);
		pics[Viewer.CONDOR_IMG_ID] = condoricon = myPreferences.get(CONDOR_KEY, condoricon);
		pics[Viewer.CONDORPLAT_IMG_ID] = condorplat = myPreferences.get(CONDOR_PLAT_KEY, condorplat);
		pics[Viewer.EXSVRNODE_IMG_ID] = exnodeicon = myPreferences.get(EXNODE_KEY, exnodeicon);
		pics[Viewer.EXNODEPLAT_IMG_ID] = exnodeplat = myPreferences.get(EXNODE_PLAT_KEY, exnodeplat);		
		pics[Viewer.INTRO_IMG_ID] = intro = myPreferences.get(INTRO_KEY, intro);		
		pics[Viewer.LOGO_IMG_ID] = logo = myPreferences.get(LOGO_KEY, logo);
		pics[Viewer.SVRCLUSTER_IMG_ID] = cluster = myPreferences.get(CLUSTER_KEY, cluster);
		pics[Viewer.SVRCLUSTER_SELECTED_IMG_ID] = cluster_selected = myPreferences.get(CLUSTER_SELECTED_KEY, cluster_selected);
		pics[Viewer.PC_IMG_ID] = pcicon = myPreferences.get(CLIENT_ICON_KEY, pcicon);
		pics[Viewer.SVRNODE_IMG_ID] = servericon = myPreferences.get(SRV_ICON_KEY, servericon);
		pics[Viewer.SRVDOWN_IMG_ID] = srvdown = myPreferences.get(SRV_DOWN_KEY, srvdown);
		pics[Viewer.LOCK_IMG_ID] = lock = myPreferences.get(LOCK_KEY, lock);
		// Stays 0 when UPDATE_PREFS was never written, which makes the constructor's reset run.
		iTempChanged = myPreferences.getInt(UPDATE_PREFS, iTempChanged);
	}
	
	/**
	 * Copies the current fields into the node without flushing. The flag is removed first and put
	 * back last, so the node shows as valid only after the puts have run.
	 */
	public void writeConfig()

	{
		
		myPreferences.remove(IS_VALID_KEY);
		myPreferences.put(ViewerConfig.AGENT_KEY, agent);
		myPreferences.putInt(ViewerConfig.AGENT_PORT_KEY, agentport);
		myPreferences.put(ViewerConfig.SENSOR_KEY, sensorhost);
		myPreferences.putInt(ViewerConfig.SENSOR_PORT_KEY, sensorport);
		myPreferences.put(ViewerConfig.USER_KEY, user);
		myPreferences.put(ViewerConfig.CENTER_BALL_KEY, center_ball);
		myPreferences.put(ViewerConfig.CONDOR_PLAT_KEY, condorplat);
		myPreferences.put(ViewerConfig.EXNODE_KEY, exnodeicon);
		myPreferences.put(ViewerConfig.EXNODE_PLAT_KEY, exnodeplat);
		myPreferences.put(ViewerConfig.INTRO_KEY, intro);
		myPreferences.put(ViewerConfig.LOGO_KEY, logo);
		myPreferences.put(ViewerConfig.SRV_ICON_KEY, servericon);
		myPreferences.put(ViewerConfig.CLUSTER_KEY, cluster);
		myPreferences.put(ViewerConfig.CLUSTER_SELECTED_KEY, cluster_selected);
		myPreferences.put(ViewerConfig.CLIENT_ICON_KEY, pcicon);
		myPreferences.put(ViewerConfig.SRV_DOWN_KEY, srvdown);
		myPreferences.put(IS_VALID_KEY, "true");
	}
}
