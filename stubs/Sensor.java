// Stand-in for the monitoring sensor server, which cannot be had here. It is not the real sensor:
// it speaks the sensor's side of the protocol as the viewer's own code uses it (NS_SERVERLIST
// sign-in with a challenge and an MD5 digest, the server list, the event stream, PING and
// DISCONNECT), with one user, one watched agent and a server list read from a file. The event
// stream is the agent's log: lines read from standard input are relayed to every signed-in viewer.
//
// Run: java stubs/Sensor.java PORT USER PASSWORD AGENTHOST:AGENTPORT SERVERSFILE [1.4|2.0]

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sensor {

  static final String VERSION = "1.0";

  static String user, password, agent, grid;
  static List<String[]> servers = new ArrayList<>();
  static Map<Integer, PrintStream> viewers = new HashMap<>();
  static int nextId = 1;
  static boolean relaying = false;
  static SecureRandom random = new SecureRandom();

  public static void main(String[] args) throws Exception {
    if (args.length < 5) {
      System.err.println("usage: java stubs/Sensor.java PORT USER PASSWORD AGENTHOST:AGENTPORT SERVERSFILE [1.4|2.0]");
      System.exit(2);
    }
    user = args[1];
    password = args[2];
    agent = args[3];
    grid = args.length > 5 ? args[5] : "1.4";
    int fields = grid.equals("2.0") ? 9 : 7;
    for (String line : Files.readAllLines(new File(args[4]).toPath())) {
      String[] f = line.trim().split("\\s+");
      if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
      if (f.length < fields) throw new IOException("server record needs " + fields + " fields: " + line);
      servers.add(f);
    }
    ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    System.err.println("Sensor stand-in on port " + args[0] + ", grid " + grid + ", " + servers.size() + " servers");
    while (true) {
      Socket s = listener.accept();
      new Thread(() -> serve(s)).start();
    }
  }

  static void serve(Socket s) {
    try {
      DataInputStream in = new DataInputStream(s.getInputStream());
      PrintStream out = new PrintStream(s.getOutputStream(), true, "US-ASCII");
      String request = readRequest(in);
      if (request.equals("PING")) {
        out.print("Sensor stand-in " + VERSION + "\n");
        s.close();
      } else if (request.equals("NS_SERVERLIST")) {
        in.readInt();
        signIn(s, in, out);
      } else if (request.equals("DISCONNECT")) {
        disconnect(s, in, out);
      } else {
        s.close();
      }
    } catch (IOException e) {
      System.err.println("Sensor: " + e);
    }
  }

  static String readRequest(DataInputStream in) throws IOException {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return new String(b, "US-ASCII");
  }

  /** Sends a challenge and checks "user|digest" at the end of the answer; null when accepted. */
  static String checkDigest(DataInputStream in, PrintStream out, String[] answer) throws IOException {
    String challenge = Long.toHexString(random.nextLong());
    out.print(challenge + "\n");
    String[] f = readRequest(in).split("\\|", -1);
    System.arraycopy(f, 0, answer, 0, Math.min(f.length, answer.length));
    if (!user.equals(f[f.length - 2])) return "INVALID_ID";
    if (!md5(challenge + password).equals(f[f.length - 1])) return "INVALID_PASSWD";
    return null;
  }

  static void signIn(Socket s, DataInputStream in, PrintStream out) throws IOException {
    String[] answer = new String[4];
    String refusal = checkDigest(in, out, answer);
    if (refusal != null) {
      out.print(refusal + "\n");
      s.close();
      return;
    }
    out.print("ACCEPT\n");
    int id;
    synchronized (Sensor.class) { id = nextId++; }
    out.print(id + "\n");
    if (!agent.equals(answer[0] + ":" + answer[1])) {
      out.print("-1\n");
      s.close();
      return;
    }
    StringBuilder list = new StringBuilder("-2\n" + VERSION + "\n" + grid + "\n" + servers.size() + "\n");
    for (String[] f : servers)
      for (int i = 0; i < (grid.equals("2.0") ? 9 : 7); i++) list.append(f[i]).append('\n');
    out.print(list);
    synchronized (Sensor.class) {
      viewers.put(id, out);
      if (!relaying) {
        relaying = true;
        new Thread(Sensor::relay).start();
      }
    }
    System.err.println("Sensor: viewer " + id + " signed in");
    // the viewer answers each line with 0900, and closes with 0800
    byte[] ack = new byte[4];
    try {
      while (true) {
        in.readFully(ack);
        if (new String(ack, "US-ASCII").equals("0800")) break;
      }
    } catch (IOException e) {
    }
    drop(id);
    s.close();
  }

  static void disconnect(Socket s, DataInputStream in, PrintStream out) throws IOException {
    int id = in.readInt();
    String refusal = checkDigest(in, out, new String[2]);
    PrintStream stream;
    synchronized (Sensor.class) { stream = viewers.get(id); }
    if (refusal == null && stream == null) refusal = "INVALID_ID";
    out.print((refusal == null ? "ACCEPT" : refusal) + "\n");
    s.close();
    if (refusal == null) {
      stream.print("DISCONNECTING\n");
      drop(id);
      stream.close();
      System.err.println("Sensor: viewer " + id + " signed off");
    }
  }

  static synchronized void drop(int id) {
    viewers.remove(id);
  }

  static void relay() {
    try {
      BufferedReader log = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = log.readLine()) != null; ) {
        synchronized (Sensor.class) {
          for (PrintStream viewer : viewers.values()) viewer.print(line + "\n");
        }
      }
    } catch (IOException e) {
      System.err.println("Sensor: " + e);
    }
  }

  /** The digest as the viewer writes it: each byte in lower-case hex, with no leading zero. */
  static String md5(String s) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes()))
        hex.append(Integer.toHexString(b & 0xFF));
      return hex.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
