/*
 * Exercises TordarexBootstrap.main and BootstrapPanel end to end from the working directory, using
 * the codebase folder and the ini files written there. A loopback HTTP server serves that folder
 * so the same jar can be reached by both file and http URLs. Before each test the two settings
 * files are rewritten, because tests delete or overwrite them. Runs that reach the loader are
 * checked through what TordarexLoader prints to System.out. Runs that stop at a dialog are checked
 * by starting main on its own thread and reading the text of the first new window that shows.
 */
package tordarex.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.sun.net.httpserver.HttpServer;

/** Runs in target/, where the build puts the stand-in loader in codebase/novigestloader.jar. */
public class TordarexBootstrapTest {
    /**
     * Every test fails after 30 seconds, which also bounds the endless polling loop in dialogOf.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    /**
     * Absolute file URL without a trailing slash, so tests append "/novigestloader.jar" to it,
     * e.g. "file:/work/target/codebase/novigestloader.jar".
     */
    private static final String CODEBASE = "file:" + new File("codebase").getAbsolutePath();
    /**
     * Its length on disk is the byte count Diagnóstico must report after downloading the jar.
     */
    private static final File JAR = new File("codebase", "novigestloader.jar");
    /**
     * Shared by all tests: started once in serveCodebase and stopped in stopServer.
     */
    private static HttpServer server;
    /**
     * Base URL of the server, with no trailing slash, filled in once the real port is known.
     */
    private static String httpCodebase;

    @BeforeClass
    public static void serveCodebase() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request path maps onto the codebase folder, e.g. GET /novigestloader.jar reads
            // codebase/novigestloader.jar.
            File f = new File("codebase", ex.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            // A length of -1 sends a 404 with no body, so writing the empty array afterwards adds
            // nothing.
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The port is read back from the bound address because 0 was requested.
        httpCodebase = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void settings() throws Exception {
        // LOGDIR=. keeps the log in the working directory, where
        // startCallsLoaderWithAllArgumentsAndLogs checks that novigestbootstrap.log grows.
        write("novigestproperties.ini", "LOGDIR=.");
        write("tordarex.ini", "CODEBASE=" + CODEBASE);
    }

    // ---- start: TordarexBootstrap.main

    @Test
    public void startCallsLoaderWithAllArgumentsAndLogs() throws Exception {
        File log = new File("novigestbootstrap.log");
        // File.length gives 0 for a missing file, so a first run that creates the log still passes
        // the growth check.
        long before = log.length();
        String out = run("um", "dois");
        assertTrue(out, out.contains("args=[um, dois]"));
        assertTrue(out, out.contains(CODEBASE + "/novigestloader.jar"));
        assertTrue(log.length() > before);
    }

    @Test
    public void startFromHttpCodebaseCreatesMissingPropertiesFile() throws Exception {
        // The properties file is removed so main must create it again on this run.
        new File("novigestproperties.ini").delete();
        write("tordarex.ini", "CODEBASE=" + httpCodebase);
        String out = run("x");
        assertTrue(out, out.contains("args=[x] urls=[" + httpCodebase + "/novigestloader.jar"));
        assertTrue(new File("novigestproperties.ini").exists());
    }

    @Test
    public void codebaseOptionIsUsedAndSaved() throws Exception {
        write("tordarex.ini", "CODEBASE=file:/nada");
        // The ini points at file:/nada, so reaching LOADNOVIGEST proves the -codebase value won,
        // and reading tordarex back proves it was saved.
        String out = run("-codebase", CODEBASE);
        assertTrue(out, out.contains("LOADNOVIGEST"));
        assertEquals(CODEBASE, TordarexBootstrap.getProperties("tordarex").getProperty("CODEBASE"));
    }

    @Test
    public void prefsOptionReadsOtherFile() throws Exception {
        write("tordarex.ini", "CODEBASE=file:/nada");
        write("APPX.ini", "CODEBASE=" + CODEBASE);
        // The options are handed to the loader unchanged, as args=[-prefs, APPX] shows.
        String out = run("-prefs", "APPX");
        assertTrue(out, out.contains("args=[-prefs, APPX]"));
    }

    // ---- dialogs that main leaves open until the user closes them

    @Test
    public void helpShowsUsage() throws Exception {
        String text = text(dialogOf("-help"));
        assertTrue(text, text.contains("java -jar novigestbootstrap.jar [-help] [-prefs APPX] [-codebase URL]"));
    }

    @Test
    public void missingSettingsFilesGiveErrorMessage() throws Exception {
        String text = text(dialogOf("-prefs", "NADA"));
        assertTrue(text, text.contains("Erro no ficheiro de NADA.ini."));
        // Deleting tordarex.ini covers the default settings name, which has a different message
        // from a named -prefs file.
        new File("tordarex.ini").delete();
        text = text(dialogOf());
        assertTrue(text, text.contains("Erro no ficheiro tordarex.ini. Por favor contacte a Exemplar!"));
    }

    @Test
    public void noCodebaseDisablesDiagnostico() throws Exception {
        write("tordarex.ini", "");
        Window dialog = dialogOf();
        assertTrue(text(dialog), text(dialog).contains("Erro: CODEBASE não definido em"));
        assertFalse(button(dialog, "Diagnóstico").isEnabled());
    }

    @Test
    public void loaderFailureShowsTraceAndCodebase() throws Exception {
        // The classes folder exists but holds no loader jar, so loading
        // tordarex.loader.TordarexLoader fails and its trace reaches the dialog.
        String folder = "file:" + new File("classes").getAbsolutePath();
        write("tordarex.ini", "CODEBASE=" + folder);
        String text = text(dialogOf());
        assertTrue(text, text.contains("tordarex.loader.TordarexLoader\n--"));
        assertTrue(text, text.contains("CODEBASE: " + folder));
        // "nada" has no URL scheme, so parsing it fails with a message containing "no protocol".
        write("tordarex.ini", "CODEBASE=nada");
        text = text(dialogOf());
        assertTrue(text, text.contains("no protocol") && text.contains("CODEBASE: nada"));
    }

    // ---- panel buttons: TordarexNetworkDiagnostic

    @Test
    public void diagnosticoDownloadsLoaderAndFillsIp() throws Exception {
        // The panel is built directly, with no dialog or main involved.
        BootstrapPanel panel = panel(httpCodebase);
        click(panel, "Diagnóstico");
        assertTrue(text(panel), text(panel).contains("OK: Carregados " + JAR.length() + " bytes de novigestloader.jar"));
        // The first editable field receives the address the download reached.
        assertEquals("127.0.0.1", fields(panel).get(0).getText());
        assertTrue(button(panel, "Testar ligação").isEnabled());
    }

    @Test
    public void diagnosticoReportsCodebaseAndInstalldirProblems() throws Exception {
        // Each row holds a codebase, an installdir and a text fragment Diagnóstico must write for
        // that pair.
        String[][] cases = {
            {CODEBASE, ".", "(contém novigestloader.jar)"},
            {"file:" + new File("classes").getAbsolutePath(), ".", "não contém o ficheiro novigestloader.jar"},
            {"file:/nada", ".", "especificado pelo codebase não existe"},
            {"nada", ".", "A sintaxe do URL do codebase não é correcta!"},
            {CODEBASE, "nada", "Installdir 'nada' não existe!"},
        };
        for (String[] c : cases) {
            // A fresh panel per case keeps an earlier case's output from satisfying the contains
            // check.
            BootstrapPanel panel = panel(c[0]);
            panel.setInstalldir(c[1]);
            click(panel, "Diagnóstico");
            assertTrue(text(panel), text(panel).contains(c[2]));
        }
    }

    @Test
    public void interfacesListedFromOne() throws Exception {
        BootstrapPanel panel = panel(CODEBASE);
        click(panel, "Interfaces de Rede");
        String text = text(panel);
        assertTrue(text, text.contains("\n1) "));
        assertTrue(text, text.matches("(?s).*LOOPBACK UP .*ENDEREÇO IP '127.0.0.1'.*"));
    }

    @Test
    public void testarLigacaoOnAnyOrNumberedInterface() throws Exception {
        BootstrapPanel panel = panel(CODEBASE);
        JTextField ip = fields(panel).get(0);
        // The button stays disabled until the IP field has non-blank text, so "  " must leave it
        // off.
        assertFalse(button(panel, "Testar ligação").isEnabled());
        SwingUtilities.invokeAndWait(() -> ip.setText("  "));
        assertFalse(button(panel, "Testar ligação").isEnabled());
        SwingUtilities.invokeAndWait(() -> ip.setText("127.0.0.1"));
        click(panel, "Testar ligação");
        assertTrue(text(panel), text(panel).contains("em todas as interfaces.\nIP 127.0.0.1 contactado com sucesso!"));

        click(panel, "Interfaces de Rede");
        // Group 1 is the listing number of the loopback interface and group 2 is its name, both
        // reused for the second test.
        Matcher m = Pattern.compile("(\\d+)\\) INTERFACE DE LOOPBACK UP (\\w+)").matcher(text(panel));
        assertTrue(m.find());
        // The second editable field selects the interface by its listed number.
        SwingUtilities.invokeAndWait(() -> fields(panel).get(1).setText(m.group(1)));
        click(panel, "Testar ligação");
        // Only the text area is read here, so endsWith checks the last message written rather than
        // label text.
        String area = find(panel, JTextArea.class).get(0).getText();
        assertTrue(area, area.contains("na interface " + m.group(2) + ":"));
        assertTrue(area, area.endsWith("IP 127.0.0.1 contactado com sucesso!\n"));
    }

    @Test
    public void limparClearsText() throws Exception {
        BootstrapPanel panel = panel(CODEBASE);
        click(panel, "Interfaces de Rede");
        click(panel, "Limpar");
        assertEquals("", find(panel, JTextArea.class).get(0).getText());
    }

    @Test
    public void configuracaoShowsInstalldirAndCodebase() throws Exception {
        String text = text(dialogOf("-help"));
        assertTrue(text, text.contains(new File(".").getAbsolutePath()) && text.contains(CODEBASE));
    }

    // ---- helpers

    private static void write(String name, String content) throws Exception {
        // Written as ISO-8859-1, the encoding the code under test is expected to read.
        Files.write(new File(name).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String run(String... args) {
        // System.out is restored in finally, so a throwing main does not leave later tests writing
        // into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush ensures println output reaches the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            TordarexBootstrap.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /** Starts main on a daemon thread and returns the window it opens. */
    private static Window dialogOf(String... args) throws Exception {
        // The snapshot lets the loop pick out only a window opened after main starts.
        List<Window> before = Arrays.asList(Window.getWindows());
        Thread main = new Thread(() -> TordarexBootstrap.main(args));
        // As a daemon, a main blocked on an open dialog does not keep the JVM alive. The thread is
        // never joined.
        main.setDaemon(true);
        main.start();
        while (true) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !before.contains(w)) {
                    // The empty task waits for events already queued on the event thread, so the
                    // window's contents are in place before they are read.
                    SwingUtilities.invokeAndWait(() -> { });
                    return w;
                }
            }
            // Polls every 100 ms with no exit of its own, leaving the Timeout rule to end a run
            // that never opens a window.
            Thread.sleep(100);
        }
    }

    private static BootstrapPanel panel(String codebase) {
        BootstrapPanel panel = new BootstrapPanel();
        panel.setCodebase(codebase);
        panel.setInstalldir(".");
        return panel;
    }

    private static void click(Container c, String label) throws Exception {
        AbstractButton b = button(c, label);
        // invokeAndWait returns only after doClick's listeners have run on the event thread, so
        // the next read sees their result.
        SwingUtilities.invokeAndWait(() -> b.doClick());
    }

    private static AbstractButton button(Container c, String label) {
        for (AbstractButton b : find(c, AbstractButton.class)) {
            if (label.equals(b.getText())) {
                return b;
            }
        }
        // fail throws AssertionError, so the null return is never reached.
        fail("no button " + label);
        return null;
    }

    private static List<JTextField> fields(Container c) {
        List<JTextField> editable = new ArrayList<>();
        for (JTextField f : find(c, JTextField.class)) {
            // Read-only fields are skipped, so index 0 is the IP field and index 1 the interface
            // field.
            if (f.isEditable()) {
                editable.add(f);
            }
        }
        return editable;
    }

    /**
     * All labels come first and then all text components, each followed by a newline. Within each
     * group the order is depth-first.
     */
    private static String text(Container c) throws Exception {
        StringBuilder text = new StringBuilder();
        for (JLabel l : find(c, JLabel.class)) {
            text.append(l.getText()).append('\n');
        }
        for (JTextComponent t : find(c, JTextComponent.class)) {
            text.append(t.getText()).append('\n');
        }
        return text.toString();
    }

    /**
     * Depth-first, adding a parent before its children, and a matching component that is a
     * Container is searched as well.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
