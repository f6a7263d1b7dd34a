/*
 * Tests FTApplet end to end by clicking its Swing components on the event thread. A socat pty pair
 * plays the serial line to a terminal, and an in-process HttpServer plays the web server.
 * startPeers builds both once per class. Each test then calls start or connect, writes terminal
 * lines with send, and checks the replies, the pane text and the form fields the server recorded,
 * read back through field. answers and received are static state shared with the server thread;
 * they are emptied before each test, and each test ends with a Disconnect so the next connect can
 * open the port again. socat must be on the PATH.
 */
package LannoRa;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.sun.net.httpserver.HttpServer;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;

/**
 * Drives FTApplet through its components, as a user would. The terminal is the other end of a
 * socat pty pair, and an HTTP server on localhost stands in for the web server.
 */
@SuppressWarnings({ "removal", "unchecked", "rawtypes" })
public class FTAppletTest {

    // The applet opens this end of the pty pair through RXTX, while the test reads and writes the
    // TERMINAL end.
    static final String PORT = new File("target/ttyT0").getAbsolutePath();
    static final String TERMINAL = new File("target/ttyT1").getAbsolutePath();
    static final String UPLOAD = "offlineAfterFreezeUpload.action";
    static Process socat;
    static HttpServer server;
    static String url;
    static FileOutputStream toApplet;
    // Reads the applet's replies from the same pty end that toApplet writes to.
    static DataInputStream fromApplet;
    /** By action: the web server's answer (none: status 500), and the last request body it got. */
    static final Map<String, String> answers = new ConcurrentHashMap<>(), received = new ConcurrentHashMap<>();

    // Without this limit, a blocking readFully in send or the polling loop in connect would hang
    // forever when the applet never answers.
    @Rule
    public Timeout timeout = Timeout.seconds(30);
    FTApplet applet;

    @BeforeClass
    public static void startPeers() throws Exception {
        // Stale links from an earlier run are removed, so the loop below waits for the links of
        // this socat process and not old ones.
        new File(PORT).delete();
        new File(TERMINAL).delete();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + TERMINAL)
                .inheritIO().start();
        while (!new File(PORT).exists() || !new File(TERMINAL).exists()) {
            Thread.sleep(50);
        }
        // RXTX offers the ports named in this property, so a link under target shows up like a
        // serial port.
        System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
        toApplet = new FileOutputStream(TERMINAL);
        fromApplet = new DataInputStream(new FileInputStream(TERMINAL));

        // Port 0 lets the system pick a free port, which is then read back into url.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the last path segment is used as the key, so "/x/validateUser.action" and
            // "/validateUser.action" hit the same answer.
            String action = path.substring(path.lastIndexOf('/') + 1);
            // ISO-8859-1 maps each byte to one char, so binary upload bytes such as 0xC8 survive
            // the round trip and can be compared as a String.
            received.put(action, new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1));
            String answer = answers.get(action);
            byte[] body = answer == null ? new byte[0] : answer.getBytes(ISO_8859_1);
            // A length of -1 tells HttpServer that no body follows; an action with no answer set
            // gets status 500 with no body.
            exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopPeers() {
        server.stop(0);
        socat.destroy();
    }

    @Before
    public void clearServer() {
        answers.clear();
        received.clear();
    }

    @After
    public void disconnect() throws Exception {
        // JUnit makes a new instance per test, so applet is null when a test never started it;
        // server_OFF is checked so Disconnect is only clicked while the applet reports a
        // connection.
        if (applet != null && !applet.server_OFF) {
            onEdt(() -> button("Disconnect").doClick());
        }
    }

    /** Creates the applet as its host does: parameters through an AppletStub, then init(). */
    void start(String... namesAndValues) {
        Map<String, String> params = new HashMap<>();
        params.put("url", url);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        applet = new FTApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applet.init();
    }

    void choosePortAndRetailer() throws Exception {
        // The one retailer is R101, named North Shop. The put and setAFU tests depend on it, and
        // they depend on userName ret1, which the server later receives.
        start("userName", "ret1", "userType", "RET", "retailerList", "R101,North Shop");
        onEdt(() -> {
            button("Get Port List").doClick();
            combo("Select Port").setSelectedItem(PORT);
            combo("Select Sub Agent").setSelectedItem("North Shop");
        });
    }

    void connect() throws Exception {
        choosePortAndRetailer();
        onEdt(() -> button("Connect").doClick());
        // Connect finishes on another thread, so the test polls the pane until the success text
        // appears; the Timeout rule bounds the wait.
        while (!pane().getText().contains("Terminal connection Established")) {
            Thread.sleep(20);
        }
    }

    static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    // Searches depth first, in component order, testing each component before its children, and
    // returns the first match. It returns null when nothing matches, so a mistyped label shows up
    // as a NullPointerException in the caller.
    static <T> T find(Container in, Class<T> type, Predicate<T> which) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && which.test(type.cast(c))) {
                return type.cast(c);
            }
            T inside = c instanceof Container ? find((Container) c, type, which) : null;
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }

    AbstractButton button(String text) {
        return find(applet.getContentPane(), AbstractButton.class, b -> text.equals(b.getText()));
    }

    JComboBox combo(String placeholder) {
        // Combos are told apart by their placeholder at index 0, for example "Select Port".
        return find(applet.getContentPane(), JComboBox.class, c -> placeholder.equals(c.getItemAt(0)));
    }

    JTextPane pane() {
        return find(applet.getContentPane(), JTextPane.class, p -> true);
    }

    static List<Object> items(JComboBox combo) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            items.add(combo.getItemAt(i));
        }
        return items;
    }

    /** A form field of the last multipart request for the action. */
    static String field(String action, String name) {
        String body = received.get(action);
        String part = body.substring(body.indexOf("name=\"" + name + "\""));
        part = part.substring(part.indexOf("\r\n\r\n") + 4);
        return part.substring(0, part.indexOf("\r\n--"));
    }

    /** Sends a line as the terminal and reads the reply. */
    static String send(String line, int replyLength) throws IOException {
        toApplet.write((line + "\n").getBytes(ISO_8859_1));
        toApplet.flush();
        byte[] reply = new byte[replyLength];
        fromApplet.readFully(reply);
        return new String(reply, ISO_8859_1);
    }

    @Test
    public void startsFromItsParameters() {
        // "bad" and "1,2,3" are not id,name pairs, and the expected list shows them skipped.
        start("userType", "BO", "agentList", "11,Agent Eleven|bad|12,Agent Twelve|1,2,3");
        assertEquals(List.of("Select Principal Agent", "Agent Eleven", "Agent Twelve"),
                items(combo("Select Principal Agent")));

        // "R102" has no name and is expected to be dropped; for a RET user the agent combo is
        // hidden.
        start("userType", "RET", "retailerList", "R101,North Shop|R102");
        assertFalse(combo("Select Principal Agent").isVisible());
        assertEquals(List.of("Select Sub Agent", "North Shop"), items(combo("Select Sub Agent")));
    }

    @Test
    public void getPortListListsTheSerialPortOnce() throws Exception {
        start("userType", "RET", "retailerList", "R101,North Shop");
        onEdt(() -> button("Get Port List").doClick());
        onEdt(() -> button("Get Port List").doClick());
        List<Object> ports = items(combo("Select Port"));
        assertEquals("Select Port", ports.get(0));
        // A second click must not add the port again.
        assertEquals(1, Collections.frequency(ports, PORT));
    }

    @Test
    public void choosingAnAgentFillsTheRetailersFromTheServer() throws Exception {
        start("userType", "BO", "agentList", "11,Agent Eleven|12,Agent Twelve");
        JComboBox agents = combo("Select Principal Agent");
        answers.put("fetchRetailerList.action", "R101,North Shop|bad|R102,South Shop");
        onEdt(() -> agents.setSelectedItem("Agent Eleven"));
        assertEquals("11", field("fetchRetailerList.action", "userId"));
        List<Object> retailers = List.of("Select Sub Agent", "North Shop", "South Shop");
        assertEquals(retailers, items(combo("Select Sub Agent")));

        // an empty answer leaves the list as it was
        answers.put("fetchRetailerList.action", "");
        onEdt(() -> agents.setSelectedItem("Agent Twelve"));
        assertEquals("12", field("fetchRetailerList.action", "userId"));
        assertEquals(retailers, items(combo("Select Sub Agent")));

        onEdt(() -> agents.setSelectedIndex(0));
        // Index 0 is the placeholder, so choosing it asks for an agent again.
        assertEquals("First select an agent....", pane().getText());
    }

    @Test
    public void connectNeedsAPortAndARetailer() throws Exception {
        start("userName", "ret1", "userType", "RET", "retailerList", "R101,North Shop");
        onEdt(() -> button("Connect").doClick());
        assertEquals("First select a com port....", pane().getText());

        onEdt(() -> {
            button("Get Port List").doClick();
            combo("Select Port").setSelectedItem(PORT);
            button("Connect").doClick();
        });
        assertEquals("First select a retailer....", pane().getText());
        assertFalse(button("Connect").isSelected());
        // cs stays null, so no CommServer was made when a check failed.
        assertNull(applet.cs);
    }

    @Test
    public void connectThenDisconnect() throws Exception {
        // a port held by another application is not found, and the server thread ends cleanly
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler runs on whichever thread throws, so a list that allows concurrent writes is
        // used.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        choosePortAndRetailer();
        // Opening the port here under another owner, with a 100 ms wait, makes the applet's own
        // open fail.
        CommPort other = CommPortIdentifier.getPortIdentifier(PORT).open("another application", 100);
        try {
            onEdt(() -> button("Connect").doClick());
            // Joining the comm thread ensures the failure text is final before it is read.
            applet.cs.commThread.join();
            assertEquals("No port Exist ", pane().getText());
        } finally {
            other.close();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), uncaught);
        onEdt(() -> button("Disconnect").doClick());
        assertEquals("Connection Closed", pane().getText());

        connect();
        assertTrue(button("Disconnect").isSelected());
        onEdt(() -> button("Disconnect").doClick());
        assertEquals("Connection Closed", pane().getText());
        assertFalse(button("Connect").isSelected());
        // A second connect succeeds only if Disconnect closed the port.
        connect(); // the port was let go
    }

    @Test
    public void authenticateAsksTheServer() throws Exception {
        connect();
        answers.put("validateUser.action", "true");
        // Extra spaces around the password are expected to be trimmed, and the username comes from
        // the userName parameter.
        assertEquals("OK", send("authenticate  secret ", 2));
        assertEquals("ret1", field("validateUser.action", "username"));
        assertEquals("secret", field("validateUser.action", "password"));

        answers.put("validateUser.action", "false");
        // The command is matched regardless of case, and a server answer of "false" gives KO.
        assertEquals("KO", send("AUTHENTICATE wrong", 2));
    }

    @Test
    public void putUploadsTheFile() throws Exception {
        connect();
        answers.put(UPLOAD, "saved");
        assertEquals("OK", send("put R101data", 2));
        for (String line : new String[] { "200", "line one", "", "line two" }) {
            // Each data line is acknowledged with "0K", spelled with a zero, the empty line
            // included.
            assertEquals("0K", send(line, 2));
        }
        // The reply is "0K", then the length of the server's answer in five digits, then the
        // answer: "saved" has 5 characters, giving "0K00005saved".
        assertEquals("0K00005saved", send("eof", 12));
        assertEquals("ret1", field(UPLOAD, "userName"));
        assertEquals("R101data", field(UPLOAD, "fileName"));
        // The first line "200" is expected to arrive as the two bytes 0 and 0xC8 (200 as a 16-bit
        // big-endian number). The other lines follow joined by newlines, with the empty line left
        // out.
        assertEquals("\0\u00C8line one\nline two", field(UPLOAD, "file"));
        assertFalse(new File(System.getenv("TEMP"), "R101data").exists());

        // The test expects KO for a name not starting with a listed retailer id, for no name at
        // all, and for a name shorter than an id.
        assertEquals("KO", send("put X999data", 2));
        assertEquals("KO", send("put", 2));
        assertEquals("KO", send("put R1", 2));
        assertEquals("OK00000", send("put R101/../../outside", 7));
    }

    @Test
    public void setAfuTellsTheServer() throws Exception {
        connect();
        answers.put("setAFUTime.action", "time set");
        // "time set" has 8 characters, hence the length 00008.
        assertEquals("OK00008time set", send("setAFU R101", 15));
        assertEquals("R101", field("setAFUTime.action", "userId"));
        assertEquals("ret1", field("setAFUTime.action", "userName"));

        // The retailer id may follow setAFU with or without a space; X999 is not listed, and R1 is
        // too short.
        assertEquals("KO", send("setAFUX999", 2));
        assertEquals("KO", send("setAFU R1", 2));
        answers.remove("setAFUTime.action");
        // With no answer set the server returns 500 and an empty body, so the length is 00000.
        assertEquals("OK00000", send("setAFUR101", 7));
    }

    @Test
    public void otherLinesAreShownAndAcknowledged() throws Exception {
        connect();
        assertEquals("OK", send("hello terminal", 2));
        assertTrue(pane().getText().contains("hello terminal"));
    }

    @Test
    public void lengthsArePaddedToFiveDigits() {
        // Only the padding method is exercised, so no port or applet is needed.
        CommServer commServer = new CommServer(url, "ret1", new HashMap<>());
        assertEquals("00007", commServer.intToStringTerminal(7));
        assertEquals("00042", commServer.intToStringTerminal(42));
        assertEquals("00123", commServer.intToStringTerminal(123));
        assertEquals("04567", commServer.intToStringTerminal(4567));
        // Five digits already fill the width, so 12345 is returned unchanged.
        assertEquals("12345", commServer.intToStringTerminal(12345));
    }
}
