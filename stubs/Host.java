// Stand-in for the browser's Java plug-in that hosts LannoRa.FTApplet on the back-office page.
// It hands the page's <param> values, given as name=value arguments, to the applet, calls
// init() on the main thread, shows the applet in a window and calls start().
// Run: java -cp "target/classes:target/lib/*" stubs/Host.java url=... userName=... userType=...
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import LannoRa.FTApplet;

public class Host {

    @SuppressWarnings("removal")
    public static void main(String[] args) {
        Map<String, String> params = new HashMap<>();
        for (String arg : args) {
            params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        FTApplet applet = new FTApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applet.init();
        JFrame frame = new JFrame("FTApplet");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(applet);
        frame.setSize(520, 320);
        frame.setVisible(true);
        applet.start();
    }
}
