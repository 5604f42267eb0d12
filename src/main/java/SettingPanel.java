/*
 * Builds a settings panel with fields for user, password and agent and sensor host and port, four
 * buttons, two checkboxes and a slider, and passes their events to the viewer reached through
 * disp. Init copies the viewer's current values into the controls. Apply parses the fields and
 * writes them back. Default resets the viewer and reads its values back. Reconnect applies and
 * then reconnects, and Ping Sensor opens a short socket exchange with the sensor. Init must run
 * before any event arrives, because every handler reads disp.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;


/**
 * One instance listens to every button, checkbox and text field, and tells them apart by action
 * command string; it also listens to the slider for change events.
 */
public class SettingPanel extends JPanel implements ActionListener,
                                          	    ChangeListener{

    private static final String UserString = "User";
    private static final String PassString = "Password";
    private static final String AgentString = "Agent Host";
    private static final String AgentPortString = "Agent Port";
    private static final String SensorString = "Sensor Host";
    private static final String SensorPortString = "Sensor Port";
    /**
     * Holds the line the sensor last sent back to SensorPing. It stays null until a ping succeeds,
     * and is also null when the sensor closed the stream without a line.
     */
    private String sSensorverinfo = null;
	
    /**
     * Used when the slider is released at zero; its integer part, 29, is where the knob is put
     * back.
     */
    private static final float FPS_INIT = 29.2f;
	
    private JLabel actionLabel;
    private JCheckBox modeBox;
    private JCheckBox jcbSAComm;
    JSlider fpsSlider;
    JLabel sliderLabel;

    /**
     * Stays null until Init is called, and every event handler dereferences it.
     */
    Display disp;
    JTextField agent_host_name = new JTextField(10);
    JTextField agent_host_port;
    JTextField sensor_host_name;
    JTextField sensor_host_port;
    JTextField user_name;
    JPasswordField user_passwd;

    SettingPanel(){
	//Create the edit fields and the buttons. 
	agent_host_name.setActionCommand(AgentString);
	agent_host_name.addActionListener(this);

	agent_host_port = new JTextField(10);
	agent_host_port.setActionCommand(AgentPortString);
	agent_host_port.addActionListener(this);

	sensor_host_name = new JTextField(10);
	sensor_host_name.setActionCommand(SensorString);
	sensor_host_name.addActionListener(this);

	sensor_host_port = new JTextField(10);
	sensor_host_port.setActionCommand(SensorPortString);
	sensor_host_port.addActionListener(this);

	user_name = new JTextField(10);
	user_name.setActionCommand(UserString);
	user_name.addActionListener(this);

	user_passwd = new JPasswordField(10);
	user_passwd.setActionCommand(PassString);
	user_passwd.addActionListener(this);

	// Create labels for the text fields.
	JLabel agent_host_label = new JLabel("Agent Host: ");
	agent_host_label.setLabelFor(agent_host_name);

	JLabel agent_port_label = new JLabel("Agent Port: ");
	agent_port_label.setLabelFor(agent_host_port);

	JLabel sensor_host_label = new JLabel("Sensor Host: ");
	sensor_host_label.setLabelFor(sensor_host_name);

	JLabel sensor_port_label = new JLabel("Sensor Port: ");
	sensor_port_label.setLabelFor(sensor_host_port);

	JLabel user_label = new JLabel("User: ");
	user_label.setLabelFor(user_name);

	JLabel pass_label = new JLabel("Password: ");
	pass_label.setLabelFor(user_passwd);
		// Slider for FPS -----------------------------
		sliderLabel = new JLabel("Fading Speed", JLabel.CENTER);
		sliderLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		// Ranges from 0 to 30 and starts at 29; stateChanged turns the value into the rate given
		// to the viewer.
		fpsSlider = new JSlider(JSlider.HORIZONTAL, 0, 30, 29);
		fpsSlider.addChangeListener(this);
		fpsSlider.setMajorTickSpacing(10);
		fpsSlider.setMinorTickSpacing(1);
		fpsSlider.setPaintTicks(true);
		fpsSlider.setPaintLabels(true);
		fpsSlider.setBorder(
		BorderFactory.createEmptyBorder(0,0,10,0));

	// Create a label to put messages during an action event.
	actionLabel = new JLabel("Type text and then choose an action.");
	actionLabel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
	// Create a panel to cope with positioning the 
	// text field and label.
	
	JPanel textControlsPane = new JPanel();
	GridBagLayout gridbag = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();
	
	textControlsPane.setLayout(gridbag);
	
	// The two arrays are paired by index, so each label sits to the left of the field at the same
	// position.
	JLabel[] labels = {user_label, pass_label, agent_host_label, agent_port_label, sensor_host_label, sensor_port_label};
	JTextField[] textFields = {user_name, user_passwd, agent_host_name, agent_host_port, sensor_host_name, sensor_host_port};
	
	addLabelTextRows(labels, textFields, gridbag, textControlsPane);	
	
	// REMAINDER makes the message label take a row of its own below the six field rows.
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.anchor    = GridBagConstraints.NORTHWEST;
	c.weightx   = 1.0;
	gridbag.setConstraints(actionLabel, c);
	textControlsPane.add(actionLabel);
	
	textControlsPane.setBorder(
		BorderFactory.createCompoundBorder( 
		BorderFactory.createTitledBorder("Network Setting"),
		BorderFactory.createEmptyBorder(5,5,5,5)));
		
	// Buttons panel
	JPanel buttonsPane = new JPanel(new GridLayout(2, 2));
	JPanel optionPanel = new JPanel(new GridLayout(4, 1));
	
	JPanel dummyPane = new JPanel();
	
	// A JButton's action command defaults to its text, so these labels are the strings
	// actionPerformed compares against.
	JButton connect_b = new JButton("Apply");
	JButton reconnect_b = new JButton("Reconnect");
	JButton ping_b = new JButton("Ping Sensor");
	JButton def_b = new JButton("Default");
	
	buttonsPane.add(connect_b);
	buttonsPane.add(reconnect_b);
	buttonsPane.add(ping_b);
	buttonsPane.add(def_b);

	ping_b.addActionListener(this);
	reconnect_b.addActionListener(this);
	connect_b.addActionListener(this);
	def_b.addActionListener(this);
	
	// ----- Option panel 
	modeBox = new JCheckBox("visPerf Support Mode(Patched NetSolve)");
	modeBox.setActionCommand("PATCHED");
	modeBox.addActionListener(this);
	
	jcbSAComm = new JCheckBox("Show server -> agent communication");
	jcbSAComm.setActionCommand("SRV->AGNT");
	jcbSAComm.addActionListener(this);
	
	// Add checkboxes and slider to option panel
	optionPanel.add(modeBox);
	optionPanel.add(jcbSAComm);
	
	optionPanel.add(sliderLabel);
	optionPanel.add(fpsSlider);
	
	//Size hints for the panels
	buttonsPane.setSize(new Dimension(120,60));
	optionPanel.setSize(new Dimension(250,350));
	dummyPane.setSize(new Dimension(400,255));
	
	//put the pieces in bigger panels...
	JPanel optionBigPane = new JPanel();
	optionBigPane.setLayout(new BoxLayout(optionBigPane, BoxLayout.Y_AXIS));
	optionBigPane.add(textControlsPane);
	optionBigPane.add(buttonsPane);
	optionBigPane.add(optionPanel);
	
	//Put everying together...
	this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS)); 
	this.add(optionBigPane);
	this.add(dummyPane);
    }

    private void addLabelTextRows(JLabel[] labels, JTextField[] textFields, GridBagLayout gridbag, Container container){
		// One constraints object can serve every cell because GridBagLayout.setConstraints stores
		// a copy; fill and weightx are reset for each label so the text field's settings do not
		// carry over.
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.EAST;
		int numLabels = labels.length;
	
		for (int i = 0; i < numLabels; i++) {
	    	// RELATIVE puts the label in the next-to-last cell and REMAINDER then closes the row
	    	// with the field, giving one label-field row per index. textFields must be at least as
	    	// long as labels.
	    	c.gridwidth = GridBagConstraints.RELATIVE; //next-to-last
	    	c.fill = GridBagConstraints.NONE;      //reset to default
	    	c.weightx = 0.0;                       //reset to default
	    	gridbag.setConstraints(labels[i], c);
	    	container.add(labels[i]);
	    
	    	c.gridwidth = GridBagConstraints.REMAINDER;     //end row
	    	c.fill = GridBagConstraints.HORIZONTAL;
	    	c.weightx = 1.0;
	    	gridbag.setConstraints(textFields[i], c);
	    	container.add(textFields[i]);
		}
    }
    
    /**
     * Pressing Enter in a text field sends its own command, such as "User", which no branch here
     * tests, so edited values reach the viewer only through Apply or Reconnect.
     */
    public void actionPerformed(ActionEvent e) {
    if( e.getActionCommand().equals("Reconnect")){
		disp.label.setText("[Reconnect] "+disp.viewer.getHost("SENSOR")+":"+disp.viewer.getPort("SENSOR") );
		try{
	    	// The task runs on the event thread after this handler returns, so the catch only
	    	// covers posting it. If apply rejects a port, reConnect still runs with the values
	    	// stored before.
	    	SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				SettingPanel.this.apply();
				SettingPanel.this.disp.viewer.reConnect();
			}
	    });
		}catch(Exception ee){
	    	actionLabel.setText("Connection is not established.");
			}
    }
    if( e.getActionCommand().equals("Ping Sensor"))
		SensorPing();
    if( e.getActionCommand().equals("Apply"))
		apply();
    if( e.getActionCommand().equals("Default")){
		// Only the six text fields are refreshed from the viewer; the two checkboxes keep their
		// current state.
		disp.viewer.setDefaults();
		user_name.setText(disp.viewer.getUser());
		user_passwd.setText(disp.viewer.getPasswd());
		agent_host_name.setText(disp.viewer.getHost("AGENT"));
		agent_host_port.setText(new Integer(disp.viewer.getPort("AGENT")).toString());
		sensor_host_name.setText(disp.viewer.getHost("SENSOR"));
		sensor_host_port.setText(new Integer(disp.viewer.getPort("SENSOR")).toString());

		if(Viewer.DEBUG) System.out.println("Default Setting");
		disp.label.setText("[Sensor Host] "+disp.viewer.getHost("SENSOR")+":"+disp.viewer.getPort("SENSOR") );
    }
	
    if (e.getActionCommand().equals("PATCHED")){
 		// The checkbox state is read after the click, so it already reflects the new choice.
 		disp.viewer.setPatchedMode(modeBox.isSelected());
	 	if (Viewer.DEBUG)System.out.println(
			"Changed patched mode to " + (modeBox.isSelected()?"true":"false") + 
			"."
			);
    }
    
    if (e.getActionCommand().equals("SRV->AGNT")){
		disp.viewer.setServerAgentComm(jcbSAComm.isSelected());
    	if (Viewer.DEBUG) System.out.println(
	 		"Changed server -> agent communications mode to " + 
	 		(jcbSAComm.isSelected()?"true":"false") + 
	 		"."
	 		);
    }

    }

	
	public void stateChanged(ChangeEvent e){
	
    	JSlider source = (JSlider)e.getSource();
	float fps = (float)source.getValue();
	// Values are acted on only once the knob is released, so dragging does not send every step in
	// between.
	if(!source.getValueIsAdjusting()){
    	// a zero value falls back to the initial rate
    	if (fps == 0){
	   	fps = FPS_INIT;
	   	// setValue(29) fires another change event, which first passes 1000/29; the outer call then
	   	// overwrites that with 1000/29.2, about 34.2.
	   	source.setValue((int)fps);
    	}
    	// The viewer gets 1000 divided by the slider value; for example a value of 20 gives 50.
    	disp.viewer.setFPS(1000/fps);
	}
	}


    /**
     * Fills the controls from the viewer's current settings, including both checkboxes, and stores
     * disp for later handlers.
     */
    public void Init(Display disp){
	this.disp = disp;
		user_name.setText(disp.viewer.getUser());
		user_passwd.setText(disp.viewer.getPasswd());
		agent_host_name.setText(disp.viewer.getHost("AGENT"));
		agent_host_port.setText(new Integer(disp.viewer.getPort("AGENT")).toString());
		sensor_host_name.setText(disp.viewer.getHost("SENSOR"));
		sensor_host_port.setText(new Integer(disp.viewer.getPort("SENSOR")).toString());

		modeBox.setSelected(disp.viewer.getPatchedMode());
		jcbSAComm.setSelected(disp.viewer.getServerAgentComm());
    }

    public void apply(){
		String input_user = user_name.getText();
		// getPassword returns a char array, which is turned into a String so it can be stored and
		// hashed.
		String input_pass = new String(user_passwd.getPassword());
		String input_agenthost = agent_host_name.getText();
		String input_sensorhost = sensor_host_name.getText();
		int iAgentport = 0;
		int iSensorport = 0;
		try{
	    	// If a port does not parse, the dialog is shown and nothing is stored.
	    	iAgentport = new Integer(agent_host_port.getText());
	    	iSensorport = new Integer(sensor_host_port.getText());
		}catch(NumberFormatException e){
			if(Viewer.DEBUG) System.out.println("Wrong Port Numer");
			JOptionPane.showMessageDialog( this, "Wrong Port Number Format, Please input it \tagain.","Input Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		if(Viewer.DEBUG) System.out.println("Apply: " + input_sensorhost + " " + iSensorport);
		disp.viewer.setUser(input_user);
		disp.viewer.setPasswd(input_pass);

		// The password is stored both as typed and as the value md5_auth.getMD5 returns for it.
		disp.viewer.setMD5Passwd(md5_auth.getMD5(input_pass));

		disp.viewer.setHost(input_agenthost, "AGENT");
		disp.viewer.setPort(iAgentport, "AGENT");
		disp.viewer.setHost(input_sensorhost, "SENSOR");
		disp.viewer.setPort(iSensorport, "SENSOR");
		// The status label shows the sensor address just entered, for example "[Sensor Host]
		// host:9000".
		disp.label.setText("[Sensor Host] "+input_sensorhost+":"+iSensorport );

    }

    public void SensorPing(){
	Socket sensorsocket = null;
	try{
	    // The sensor address comes from the viewer, so unapplied edits in the fields are not used.
	    sensorsocket = new Socket(disp.viewer.getHost("SENSOR"), disp.viewer.getPort("SENSOR"));
	    // a sensor that never answers fails the ping instead of holding the event thread
	    sensorsocket.setSoTimeout(5000);
	    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sensorsocket.getOutputStream()));
	    BufferedReader in = new BufferedReader(new InputStreamReader(sensorsocket.getInputStream()));
			
	    // writeInt sends the length as four big-endian bytes, and writeBytes sends the low byte of
	    // each character, so the request is 4 then the ASCII text "PING".
	    out.writeInt(4); //length
	    out.writeBytes("PING");
	    out.flush();
			
	    // This waits up to the timeout for a line or end of stream. Any reply counts as OK, and the
	    // line is kept in sSensorverinfo.
	    sSensorverinfo = in.readLine();
	    // The label turns red on success; the failure branch changes only the text, so red remains
	    // after a later failure.
	    actionLabel.setForeground(new Color(255,0,0));
	    actionLabel.setText("Sensor ping response: OK");
	    sensorsocket.close();
	}catch (Exception e) {
	    actionLabel.setText("Cannot connect to the sensor!");
	    // The socket is closed here too so a failed read does not leave the connection open;
	    // errors while closing are ignored.
	    try { if (sensorsocket != null) sensorsocket.close(); } catch (Exception ce) {}
	}
    }

}
