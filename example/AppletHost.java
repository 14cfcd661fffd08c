/*
 * Does the browser's part for PerfView, and no more: a Frame holding the real applet, whose
 * AppletStub and AppletContext take the page's URL and the applet's parameters from the command
 * line. showDocument and showStatus print what they are asked; closing the window stops the
 * applet and exits.
 *
 *   java -cp target/classes:target/test-classes AppletHost URL [name=value ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletHost extends Frame implements AppletStub, AppletContext {
    public final PerfView applet = new PerfView();
    final URL page;
    final Map<String, String> parameters = new HashMap<>();

    public static void main(String[] args) throws Exception {
        new AppletHost(args);
    }

    // Parameter names are taken in any case, as a browser takes them.
    public AppletHost(String[] args) throws Exception {
        super("PerfView");
        page = new URL(args[0]);
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
        }
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(Integer.parseInt(parameters.getOrDefault("width", "300")),
            Integer.parseInt(parameters.getOrDefault("height", "150"))));
        add(applet);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                System.exit(0);
            }
        });
        // As in a browser, the applet is displayable (init needs that for createImage) but hidden
        // while init runs, so that no paint comes before init has made what paint draws with.
        pack();
        applet.setVisible(false);
        applet.init();
        applet.setVisible(true);
        setVisible(true);
        applet.start();
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return page; }
    public URL getCodeBase() { return page; }
    public String getParameter(String name) { return parameters.get(name.toLowerCase()); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return getToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
    public void showStatus(String status) { System.out.println("showStatus " + status); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
