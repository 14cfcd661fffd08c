/*
 * Shows live CPU and memory percentages as scrolling line graphs, with a progress dialog and
 * server-driven status messages, in an applet that connects back to the host it was loaded from.
 * init must run first: it sizes the history arrays, builds the offscreen image and dialog, and
 * reads colours and labels from parameters. start launches a worker thread that runs connect once
 * and then handleMessage in a loop. The worker updates the shared history, progress and status
 * fields, and paint draws them on the AWT thread. The worker and worker fields let a newer thread
 * take over the session.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

public class PerfView extends Applet implements Runnable {
  /**
   * watchdog is true when a "watchdog" parameter is present; it changes the handshake word and
   * makes paint draw only the background. stopped is set by stop and checked by the run loop.
   */
  public boolean watchdog, stopped;
  public Thread worker;
  public Socket socket;
  public InputStream input;
  public OutputStream output;
  public boolean connected;
  public String sessionId;
  public int port, spareIndex, spareCount;
  public String disconnectReason, statusText;
  /**
   * One slot per two pixels of width; index 0 is oldest and the last index is newest; -1 marks an
   * empty slot that the graph skips.
   */
  public int cpuHistory[], memHistory[];
  public Color foreground, memColor, background, gridColor, gridColorDim;
  public String cpuLabel, memLabel;
  public Image offscreen;
  public Dialog progressDialog;
  public ProgressBar progressPanel;
  /**
   * Last progress value; 'P' messages set it, 'V' steps it through 0..199, and 'D' resets it to 0.
   */
  public int progress;
  /**
   * Stays null unless SSLOK is nonzero.
   */
  public Connection sslSession;

  public final String getParameterOr(String n, String d) {
    String s = getParameter(n);
    return s != null ? s : d;
  }

  // A colour that does not parse falls back to the default.
  private final Color getColorOr(ColorParser cp, String n, String d) {
    Color c = cp.parseColor(getParameterOr(n, d));
    return c != null ? c : cp.parseColor(d);
  }

  public final void init() {
    connected = false; sslSession = null;
    watchdog = getParameter("watchdog") != null;
    sessionId = getParameter("sessionid");
    // A document base without an explicit port reports -1, so https falls back to 443 and anything
    // else to 80.
    port = getDocumentBase().getPort();
    if (port == -1) {
      if (getDocumentBase().getProtocol().equalsIgnoreCase("https")) port = 443;
      else port = 80;
    }
    spareIndex = 0; spareCount = 0; disconnectReason = ""; statusText = "";
    Dimension s = getSize();
    // With a 300 px wide applet each history holds 150 samples.
    cpuHistory = new int[s.width / 2];
    for (int i = 0; i < cpuHistory.length; i++) cpuHistory[i] = -1;
    memHistory = new int[s.width / 2];
    for (int i = 0; i < memHistory.length; i++) memHistory[i] = -1;
    setFont(Font.decode("dialog-PLAIN-9"));
    ColorParser cp = new ColorParser();
    background = getColorOr(cp, "bgcolor", "#31108C");
    foreground = getColorOr(cp, "fgcolor", "#FFFF79");
    memColor = getColorOr(cp, "fmcolor", "#FF0000");
    // Mixing twice moves the grid colour three quarters of the way to the background, and the dim
    // colour seven eighths; with the defaults (49,16,140) and (255,255,121) this gives
    // (152,135,130), then (100,75,135), then dim (74,45,137).
    gridColor = mixColors(background, foreground);
    gridColor = mixColors(background, gridColor);
    gridColorDim = mixColors(background, gridColor);
    cpuLabel = getParameterOr("cputext", "CPU");
    memLabel = getParameterOr("memtext", "Memory");
    offscreen = createImage(s.width, s.height);
    progressPanel = new ProgressBar(getParameterOr("bartext", "Please wait..."));
    progressPanel.setBackground(background);
    progressPanel.setForeground(foreground);
    progressPanel.setFont(Font.decode("dialog-BOLD-14"));
    // Non-modal dialog owned by the nearest enclosing Frame, which findFrame finds by walking the
    // parent chain and may return as null.
    progressDialog = new Dialog(findFrame(), getParameterOr("barname", "Progress"), false);
    progressDialog.setLayout(new GridLayout(1, 1));
    progressDialog.add(progressPanel);
    progressDialog.pack();
    Dimension screenSize = getToolkit().getScreenSize();
    Dimension dialogSize = progressDialog.getSize();
    progressDialog.setLocation((screenSize.width-dialogSize.width)/2,
								 (screenSize.height-dialogSize.height)/2);
  }

  public final void start() {
    stopped = false;
    // Each start makes a new worker; an older worker still in run sees that worker no longer
    // refers to it and exits.
    worker = new Thread(this);
    worker.start();
  }

  /**
   * connect is tried only once per start. While not connected the loop just wakes every 5 s to
   * check stopped. A worker that a later start has replaced ends and leaves the session to it.
   */
  public final void run() {
    connect();
    while (!stopped && worker == Thread.currentThread()) {
      if (!connected) { try { Thread.sleep(5000); } catch (InterruptedException ie) { } continue; }
      handleMessage();
    }
    // Only the current worker tears down the connection, so a replaced worker does not close
    // streams now used by its successor.
    if (worker == Thread.currentThread()) disconnect();
  }

  public final void stop() {
    stopped = true;
    // The streams are closed here on the calling thread, not in the worker.
    disconnect();
	progressDialog.hide();
  }

  /**
   * Skipping the default clear avoids flicker, since paint covers the whole area from the
   * offscreen image.
   */
  public final void update(Graphics g) { paint(g); }

  public final void paint(Graphics g) {
    Dimension s = getSize();
    Graphics og = offscreen.getGraphics();
    // Without offscreen graphics it draws straight to the screen; g is nulled so the closing
    // drawImage steps are skipped.
    if (og == null) { og = g; g = null; }
    og.setColor(background);
    og.fillRect(0, 0, s.width, s.height);
    if (watchdog) { if (g != null) g.drawImage(offscreen, 0, 0, null); return; }
    if (!connected && statusText.length() == 0) { g.drawImage(offscreen, 0, 0, null); return; }
    og.setFont(getFont());
    FontMetrics fm = og.getFontMetrics();
    int yb = fm.getAscent();
    int fh = fm.getAscent() + fm.getDescent();
    int x, y;
    // Status text replaces the graph entirely while it is non-empty.
    if (statusText.length() > 0) {
      og.setColor(foreground);
      x = (s.width - fm.stringWidth(statusText)) / 2;
      int lh = fm.getHeight() + fm.getDescent() - 2;
      y = s.height / 2 - lh / 2 + 2;
      // A negative x means the text is wider than the applet, so it is split.
      if (x < 0) {
        // wrap the text at separator characters, at most into four lines
        String lines[] = new String[4];
        lines[0] = statusText; int li = 1;
        char brlist[] = new char[] {' ', '-', '/', '\\'};
        int brix, endpos, lb;
        // Only the last line is split: for each separator in turn it looks backward from the end
        // for a split whose left part fits, keeps that part and moves the rest to a new line. For
        // example, "Connection to server lost" that is too wide may become "Connection to server"
        // and "lost".
        do {
          for (brix = 0; brix < brlist.length; brix++) {
            endpos = lines[li-1].length();
            do {
              lb = lines[li-1].lastIndexOf(brlist[brix], endpos);
              if (lb == -1) break;
              String a = lines[li-1].substring(0, lb);
              String b = lines[li-1].substring(lb + 1);
              x = s.width - fm.stringWidth(a);
              if (x >= -1) {
                lines[li-1] = a;
                lines[li++] = b;
                x = s.width - fm.stringWidth(b);
                break;
              } else {
                // Searching again before this separator makes the left part shorter.
                endpos = lb - 1;
              }
            } while (true);
            // after a split start over with the first separator, otherwise try the next one
            if (lb != -1 || x >= 0 || li == lines.length) break;
          }
          if (x >= 0 || li == lines.length || brix == brlist.length) break;
        } while (true);
        // x is reused as the first baseline, so the block of li lines is centred vertically on y.
        x = y - (lh * (li - 1)) / 2;
        for (int i = 0; i < li; i++) {
          int n = (s.width - fm.stringWidth(lines[i])) / 2;
          og.drawString(lines[i], n, x);
          x += lh;
        }
      } else {
        og.drawString(statusText, x, y);
      }
      g.drawImage(offscreen, 0, 0, null);
      return;
    }
    // s is a fresh Dimension, so shrinking it reserves a strip of fh+4 at the bottom for the label
    // boxes without affecting the component.
    s.height -= fh + 4;
    og.setColor(gridColor);
    // Grid lines start at x=30, leaving columns 0-10 for the CPU bar and 10-20 for the memory bar.
    og.drawLine(30, 0, s.width, 0);
    og.drawLine(30, s.height / 2, s.width, s.height / 2);
    og.drawLine(30, s.height - 1, s.width, s.height - 1);
    og.setColor(gridColorDim);
    og.drawLine(30, s.height * 3 / 4, s.width, s.height * 3 / 4);
    og.drawLine(30, s.height * 1 / 4, s.width, s.height * 1 / 4);
    // The bottom strip is split in proportion to the label widths; with bl=60, bm=80 and a width
    // of 280 the CPU box gets 120 px and the memory box 160 px.
    int pp = fm.stringWidth(" 00%"); int bl = fm.stringWidth(cpuLabel) + pp;
    if (bl == 0) bl = 1;
    int bm = fm.stringWidth(memLabel) + pp;
    if (bm == 0) bm = 1;
    if (cpuHistory != null) {
      og.setColor(foreground);
      // The bar height is the latest percentage of the graph height: 50% of 80 px draws a 40 px
      // bar from y=40.
      og.fillRect(0, s.height - (cpuHistory[cpuHistory.length-1]*s.height)/100, 10, (cpuHistory[cpuHistory.length-1]*s.height)/100);
      Point prev = null, cur;
      for (int i = 0; i < cpuHistory.length; i++) {
        if (cpuHistory[i] > -1) {
          // Sample i is drawn at x = width - 2i + 24, so with a 200 px width the newest (i=99)
          // lands at x=26 beside the bars and older samples move right.
          cur = new Point(s.width - i * 2 - 1 + 25, s.height - (cpuHistory[i]*s.height)/100);
          // The first plotted point joins to itself, so a lone sample draws a dot.
          if (prev == null) prev = cur;
          og.drawLine(prev.x, prev.y, cur.x, cur.y);
          prev = cur;
        }
      }
      x = (s.width * bl) / (bl + bm);
      Rectangle bb = new Rectangle(0, s.height + 2, x, fh + 2);
      StringBuffer sb = new StringBuffer(32);
      sb.append(cpuLabel); sb.append(' '); sb.append(cpuHistory[cpuHistory.length-1]); sb.append('%');
      og.drawRect(bb.x, bb.y, bb.width-1, bb.height-1);
      og.drawString(sb.toString(), bb.x + 2, bb.y + (bb.height-fh)/2 + yb);
    }
    if (memHistory != null) {
      og.setColor(memColor);
      og.fillRect(10, s.height - (memHistory[memHistory.length-1]*s.height)/100, 10, (memHistory[memHistory.length-1]*s.height)/100);
      Point prev = null, cur;
      for (int i = 0; i < memHistory.length; i++) {
        if (memHistory[i] > -1) {
          cur = new Point(s.width - i * 2 - 1 + 25, s.height - (memHistory[i]*s.height)/100);
          if (prev == null) prev = cur;
          og.drawLine(prev.x, prev.y, cur.x, cur.y);
          prev = cur;
        }
      }
      x = (s.width * bm) / (bl + bm);
      // The memory box is right-aligned, mirroring the CPU box on the left.
      Rectangle bb = new Rectangle(s.width - x, s.height + 2, x, fh + 2);
      StringBuffer sb = new StringBuffer(32);
      sb.append(memLabel); sb.append(' '); sb.append(memHistory[memHistory.length-1]); sb.append('%');
      og.drawRect(bb.x, bb.y, bb.width-1, bb.height-1);
      og.drawString(sb.toString(), bb.x + 2, bb.y + (bb.height-fh)/2 + yb);
    }
    if (g != null) {
      g.drawImage(offscreen, 0, 0, null);
    }
  }

  private final void setStatus(String s) { statusText = s; repaint(); }

  private final Frame findFrame() {
    Container p = this;
    while (p != null && !(p instanceof Frame)) p = p.getParent();
    return (Frame)p;
  }

  class COMClassObject {
    public COMClassObject() { }
  }

  /**
   * getBytes uses the platform default charset.
   */
  private final void writeRaw(String s) throws Exception { output.write(s.getBytes()); }
  /**
   * Reads one byte per char, without charset decoding, up to but not including '\n'. At end of
   * stream read returns -1, which the cast turns into 65535, and that throws IOException.
   */
  private final String readLine() throws Exception {
    StringBuffer sb = new StringBuffer(128);
    char c;
    while ((c = (char)input.read()) != '\n') {
      if (c == -1 || c == (char)65535) throw new IOException();
      sb.append(c);
    }
    return sb.toString();
  }
  private final void connect() {
    try {
      // Both SSLOK and ForceTunnel must be present as integers; otherwise parseInt throws and the
      // outer catch hands the error to handleError.
      boolean sslok = Integer.parseInt(getParameter("SSLOK")) != 0;
      boolean ft = Integer.parseInt(getParameter("ForceTunnel")) != 0;
      String host = getDocumentBase().getHost();
      String protocol = getDocumentBase().getProtocol();
      int port = getDocumentBase().getPort();
      if (port == -1) {
        if (protocol.equalsIgnoreCase("https")) port = 443;
        else port = 80;
      }
      try {
        // A nonzero ForceTunnel skips the direct socket and goes straight to the HTTP tunnel.
        if (ft) throw new Exception();
        System.out.println((watchdog ? "WDOG: " : "RAPV: ") + "Connecting socket...");
        InetAddress addr = InetAddress.getByName(host);
        socket = new Socket(addr, port);
        if (socket == null) throw new Exception();
        input = socket.getInputStream();
        output = socket.getOutputStream();
      } catch (Exception e) {
        // On this VM it returns with connected still false, so run just idles in its sleep loop.
        if (getAppletContext().getClass().getName().indexOf("com.ms.") != -1) {
          System.out.println((watchdog ? "WDOG: " : "RAPV: ") + "HTTPTunnel not available on Microsoft Java VM");
          return;
        }
        System.out.println((watchdog ? "WDOG: " : "RAPV: ") + "Connecting HTTP tunnel...");
        HttpTunnel ht = new HttpTunnel(protocol, host, port);
        input = ht.getInputStream();
        output = ht.getOutputStream();
      }
      if (sslok) {
        System.out.println((watchdog ? "WDOG: " : "RAPV: ") + "Negotiating SSL...");
        // socket is null here when the tunnel was used.
        sslSession = ConnectionFactory.create(socket, input, output);
        input = sslSession.getInputStream(); output = sslSession.getOutputStream();
        System.out.println(sslSession.getCipherName());
        // The server's first certificate is compared byte for byte with the hex-decoded RACERT and
        // CACERT parameters, and the connection is refused only when it matches neither.
        byte[] cert = (byte[])sslSession.getCertificates().elementAt(0);
        String racert = getParameter("RACERT");
        if (racert == null) racert = "";
        String cacert = getParameter("CACERT");
        if (cacert == null) cacert = "";
        byte[] racertb = hexToBytes(racert);
        byte[] cacertb = hexToBytes(cacert);
        boolean raok = true, caok = true;
        if (racertb != null) {
          if (cert.length == racertb.length) { for (int i = 0; i < cert.length; i++) if (cert[i] != racertb[i]) { raok = false; break; } }
          else raok = false;
        }
        if (cacertb != null) {
          if (cert.length == cacertb.length) { for (int i = 0; i < cert.length; i++) if (cert[i] != cacertb[i]) { caok = false; break; } }
          else caok = false;
        }
        if (!raok && !caok) {
          System.out.println((watchdog ? "WDOG: " : "RAPV: ") + "Possible MITM attack detected!");
          throw new IOException("SSL certificate check failed.");
        }
      }
      // RAWSSL set to "1" gives the session id to the SSL session as server name and takes its
      // streams again.
      if (getParameter("RAWSSL") != null && getParameter("RAWSSL").compareTo("1") == 0) {
        sslSession.setServerName(sessionId);
        input = sslSession.getInputStream();
        output = sslSession.getOutputStream();
      }
      System.out.println((watchdog ? "WDOG: " : "RAPV: ") + "Connected, authenticating...");
      // Handshake: it sends the mode word and session id as lines, then reads a status line and
      // one more line that is discarded. Only "OK" counts as authenticated.
      writeLine(watchdog ? "WDOG" : "RAPV");
      writeLine(sessionId);
      String status = readLine();
      readLine();
      if (status.equals("OK")) {
        connected = true;
        System.out.println((watchdog ? "WDOG: " : "RAPV: ") + "Authenticated.");
      } else {
        System.out.println((watchdog ? "WDOG: " : "RAPV: ") + "Authentication failed - " + status);
        disconnect();
        // The reason is set after disconnect, which clears it when a connection was marked open.
        disconnectReason = " - " + status;
        repaint();
      }
    } catch (Exception e) {
      System.out.println("RAPV: Exception while connecting.");
      e.printStackTrace();
      handleError(e);
    }
  }
  /**
   * Streams are closed only when marked connected, but the status text is always set, so paint
   * then shows the message instead of the graph.
   */
  private final void disconnect() {
    if (connected) {
      try { if (input != null) input.close(); } catch (Exception e) { }
      try { if (output != null) output.close(); } catch (Exception e) { }
      input = null; output = null;
      try { if (socket != null) socket.close(); } catch (Exception e) { }
      socket = null;
      disconnectReason = ""; connected = false;
      System.out.println((watchdog ? "WDOG: " : "RAPV: ") + "Disconnected.");
    }
    setStatus("No direct connection.");
  }

  /**
   * Each message is a line followed by one more line that is read and discarded at the end.
   * Messages are PING, C or M with a percentage, P for progress, T for status text and X for exit.
   */
  private final void handleMessage() {
    try {
      String msg = readLine();
      char cmd = msg.length() > 0 ? msg.charAt(0) : 0; int val;
      if (msg.equals("PING")) { writeLine("PONG"); writeLine(""); }
      else if (cmd == 'C') {
        val = Integer.parseInt(msg.substring(1));
        // Shifts out the oldest sample: [5,7,9] followed by "C12" gives [7,9,12].
        for (int i = 0; i < cpuHistory.length-1; i++) cpuHistory[i] = cpuHistory[i+1];
        cpuHistory[cpuHistory.length-1] = val;
      } else if (cmd == 'M') {
        val = Integer.parseInt(msg.substring(1));
        for (int i = 0; i < memHistory.length-1; i++) memHistory[i] = memHistory[i+1];
        memHistory[memHistory.length-1] = val;
      } else if (cmd == 'P') {
        char db = (msg.length() > 1 ? msg.charAt(1) : 0);
        // "PD" runs a visible bar from the current value to 100 in 3 ms steps before hiding it.
        if (db == 'D') {
          if (progressDialog.isVisible()) {
            progressDialog.show();
            for (int i = progress; i <= 100; i++) { progressPanel.setProgress(i); Thread.sleep(3); }
            progressDialog.hide();
          }
          progress = 0;
        } else if (db == 'V' || db == 'P') {
          if (db == 'P') progress = Integer.parseInt(msg.substring(2));
          // 199 wraps to 0.
          if (db == 'V') progress = (progress + 1) % 200;
          progressPanel.setProgress(progress);
          if (!progressDialog.isVisible()) progressDialog.show();
        }
      } else if (cmd == 'T') statusText = msg.substring(1);
      else if (cmd == 'X') {
        // The character after X picks the exitmsg-<c> and exiturl-<c> parameters, with 's' when
        // there is none. The URL is resolved against the document base and opened in the top
        // frame.
        char db = (msg.length() > 1 ? msg.charAt(1) : 's');
        setStatus(getParameterOr("exitmsg-" + db, "Exiting."));
        getAppletContext().showDocument(new URL(getDocumentBase(), getParameterOr("exiturl-" + db, "/")), "_top");
      }
      readLine();
      repaint();
    } catch (Exception e) { handleError(e); }
  }
  /**
   * high is the high nibble. Lowercase hex digits map to 10-15, so "3f" gives 0x3F.
   */
  public static byte hexToByte(char high, char low) {
    // Uppercase digits also work through the mask: 'A' gives 17, subtracting 39 wraps the char to
    // 0xFFEA, and & 0x0f leaves 10.
    low -= 0x30;
    if (low > 9) low -= 39;
    high -= 0x30;
    if (high > 9) high -= 39;
    return (byte)((low & 0x0f) + ((high & 0x0f) << 4));
  }
  /**
   * An odd length drops the last character, so "abc" gives one byte from "ab".
   */
  public static byte[] hexToBytes(String s) {
    byte[] bytes = new byte[s.length() / 2];
    for (int i = 0; i < s.length() / 2; i++) bytes[i] = hexToByte(s.charAt(i * 2), s.charAt(i * 2 + 1));
    return bytes;
  }
  private final void writeLine(String s) throws Exception { writeRaw(s); writeRaw("\n"); }
  /**
   * Errors in a replaced worker leave the connection alone.
   */
  private final void handleError(Exception e) { if (worker == Thread.currentThread()) disconnect(); }

  /**
   * Averages each channel with integer division.
   */
  private final Color mixColors(Color c1, Color c2) {
    return new Color((c1.getRed() + c2.getRed()) / 2, (c1.getGreen() + c2.getGreen()) / 2,
						 (c1.getBlue() + c2.getBlue()) / 2);
  }
  /**
   * Subtracts 1 from each character, then XORs it with the character's index, since - binds
   * tighter than ^.
   */
  public static String decodeString(String s) {
    int i;
    char n;
    char[] t = new char[s.length()];
    s.getChars(0, s.length(), t, 0);
    n = 0;
    for (i = 0; i < t.length; i++, n++) t[i] = (char)(t[i] - 1 ^ n);
    return new String(t);
  }
}
