/*
 * Shows a panel for re-entering connection settings: the user, password, agent host and port, and
 * sensor host and port. Each field is pre-filled from the Viewer, and the row named by the
 * constructor's index is highlighted in red. apply() reads the fields back, parses both ports and,
 * only if both parse, writes every value to the Viewer, including the result of md5_auth.getMD5
 * for the password. The panel registers itself as focus listener on every field, so a field
 * selects its whole text on focus and drops the selection when focus leaves.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class ConnectionFailed extends JPanel implements FocusListener {

  /**
   * Each INVALID_* value is also the index of its row in the labels and fields arrays built in the
   * constructor, so a value can be passed straight in as RowToSel.
   */
  public static final int INVALID_USERNAME = 0;
  public static final int INVALID_PASSWORD = 1;
  public static final int INVALID_AGENT = 2;
  public static final int INVALID_AGENT_PORT = 3;
  public static final int INVALID_SENSOR = 4;
  public static final int INVALID_SENSOR_PORT = 5;

  protected static final String UserString = "User";
  protected static final String PassString = "Password";
  protected static final String AgentString = "Agent Host";
  protected static final String AgentPortString = "Agent Port";
  protected static final String SensorString = "Sensor Host";
  protected static final String SensorPortString = "Sensor Port";

  private Viewer elViewer;

  private JLabel jlInstruction;
  private JTextField jtfAgent, jtfAgent_port, jtfSensor, jtfSensor_port;
  private JTextField jtfUName;
  private JPasswordField jpfPwd;
  private int agent_port;
  private int sensor_port;
  private String agent, sensor;

  // Constructor
  public ConnectionFailed(Viewer v, int RowToSel) {

    this.elViewer = v;

    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();

    setLayout(gbl);

    jtfAgent = new JTextField(15);
    jtfAgent_port = new JTextField(15);
    jtfSensor = new JTextField(15);
    jtfSensor_port = new JTextField(15);
    jtfUName = new JTextField(15);
    jpfPwd = new JPasswordField(15);

    jtfAgent.setText(elViewer.getHost("AGENT"));
    jtfAgent_port.setText(new Integer(elViewer.getPort("AGENT")).toString());
    jtfSensor.setText(elViewer.getHost("SENSOR"));
    jtfSensor_port.setText(new Integer(elViewer.getPort("SENSOR")).toString());
    jtfUName.setText(elViewer.getUser());
    jpfPwd.setText(elViewer.getPasswd());

    JLabel jlAgent = new JLabel(AgentString + ": ");
    jlAgent.setLabelFor(jtfAgent);
    JLabel jlPort = new JLabel(AgentPortString + ": ");
    jlPort.setLabelFor(jtfAgent_port);
    JLabel jlSensor = new JLabel(SensorString + ": ");
    jlSensor.setLabelFor(jtfSensor);
    JLabel jlSensor_port = new JLabel(SensorPortString + ": ");
    jlSensor_port.setLabelFor(jtfSensor_port);
    JLabel jlUName = new JLabel(UserString + ": ");
    jlUName.setLabelFor(jtfUName);
    JLabel jlPwd = new JLabel(PassString + ": ");
    jlPwd.setLabelFor(jpfPwd);

    JPanel jpAgent = new JPanel();
    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints gBC = new GridBagConstraints();
    jpAgent.setLayout(gb);

    // The two arrays must stay the same length and in the same order; RowToSel and
    // addLabelTextRows pair them by index.
    JLabel[] labels = {
      jlUName, jlPwd, jlAgent, jlPort, jlSensor, jlSensor_port
    };
    JTextField[] fields = {
      jtfUName, jpfPwd, jtfAgent, jtfAgent_port, jtfSensor, jtfSensor_port
    };

    for (int i = 0; i < fields.length; i++) {
      fields[i].addFocusListener(this);
    }
    // RowToSel must be 0 to 5, or these array reads throw ArrayIndexOutOfBoundsException.
    labels[RowToSel].setForeground(Color.red);
    fields[RowToSel].selectAll();
    // For a host row (2 or 4) the port label below it is marked too; for example, RowToSel 2 turns
    // both Agent Host and Agent Port red, while 0, 1, 3 and 5 mark only their own row.
    if (((RowToSel % 2) == 0) && (RowToSel != 0)) {
      labels[RowToSel + 1].setForeground(Color.red);
    }

    addLabelTextRows(labels, fields, gb, jpAgent);
    gBC.gridwidth = GridBagConstraints.REMAINDER;
    gBC.anchor = GridBagConstraints.WEST;
    gBC.weightx = 1.0;
    jpAgent.setBorder(BorderFactory.createCompoundBorder(
       BorderFactory.createTitledBorder("Network Setting"),
       BorderFactory.createEmptyBorder(5, 5, 5, 5)));

    // The same gbc is used for the settings box and the question label, and REMAINDER puts each of
    // them on its own row.
    gbc.gridheight = GridBagConstraints.RELATIVE;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.WEST;
    gbl.setConstraints(jpAgent, gbc);
    add(jpAgent);

    String sEntry = "Would you like to reconnect?";
    jlInstruction = new JLabel(sEntry);
    gbl.setConstraints(jlInstruction, gbc);
    add(jlInstruction);

  }

 /** Destructor */
  protected void finalize() throws Throwable {
    elViewer = null;
    super.finalize();
  }

  private void addLabelTextRows(JLabel[] labels,
                                JTextField[] textFields,
                                GridBagLayout gridbag,
                                Container container) {

    // One constraints object is reused for every cell; this works because
    // GridBagLayout.setConstraints stores a copy, so changing c afterwards does not alter cells
    // already placed.
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.EAST;
    int numLabels = labels.length;

    for ( int i = 0; i < numLabels; i++ ) {
      // RELATIVE makes the label the next-to-last cell of its row, and REMAINDER on the field ends
      // the row, so each label/field pair takes exactly one row. Only the field has weight and a
      // horizontal fill, so any extra width goes to the text boxes.
      c.gridwidth = GridBagConstraints.RELATIVE;
      c.fill = GridBagConstraints.NONE;
      c.weightx = 0.0;
      gridbag.setConstraints(labels[i], c);
      container.add(labels[i]);
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      gridbag.setConstraints(textFields[i], c);
      container.add(textFields[i]);
    }
  }

  // when click Apply
  public void apply() {

    String userName = jtfUName.getText();
    // getPassword returns a char array, which is turned into a String for the Viewer setters and
    // the MD5 call.
    String pwd = new String(jpfPwd.getPassword());
    String agent = jtfAgent.getText();
    String sensor = jtfSensor.getText();
    int agent_port = 0;
    int sensor_port = 0;
    try{
      // If parsing fails, the dialog is shown and none of the values are applied.
      agent_port = (new Integer(jtfAgent_port.getText())).intValue();
      sensor_port = (new Integer(jtfSensor_port.getText())).intValue();
    }
    catch(NumberFormatException ne){
      if(elViewer.DEBUG)
        System.out.println("Wrong Port Numer"); 
       JOptionPane.showMessageDialog(this,
	                        "Wrong Port Number Format, Please input " +
	                        "it again.", "Input Error", JOptionPane.ERROR_MESSAGE);
       return;
    }
    // At this point both ports parsed as integers; no Viewer value has been changed yet.
    if(elViewer.DEBUG)
       System.out.println("Apply: " + sensor + " " + sensor_port); 

    // Both the plain password and its MD5 form are stored, each derived from the same pwd string.
    elViewer.setUser(userName);
    elViewer.setPasswd(pwd);
    elViewer.setMD5Passwd((md5_auth.getMD5(pwd)));
    elViewer.setHost(agent, "AGENT");
    elViewer.setPort(agent_port, "AGENT");
    elViewer.setHost(sensor, "SENSOR");
    elViewer.setPort(sensor_port, "SENSOR");

  }

  public void focusLost(FocusEvent ev) {
    if((ev.getSource() instanceof JTextField) || 
       (ev.getSource() instanceof JPasswordField))
       ((JTextComponent)(ev.getSource())).moveCaretPosition(0);
  }
 
  public void focusGained(FocusEvent ev) {
    if((ev.getSource() instanceof JTextField) ||
       (ev.getSource() instanceof JPasswordField))
       ((JTextComponent)(ev.getSource())).selectAll();
  }

}
