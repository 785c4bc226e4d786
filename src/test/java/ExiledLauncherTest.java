import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ExiledLauncherTest {

    /**
     * The status every successful start is expected to end on.
     */
    private static final String READY = "Java 11 - Client up to date. Ready to play!";
    /**
     * Not a launcher status: a marker that start() puts into statuses when the play button turns
     * enabled, so tests can check which statuses came before that.
     */
    private static final String PLAY_ENABLED = "(PLAY NOW enabled)";
    /** The launcher's folder under the tests: the folder of its classes. */
    private static final File DIR = new File("target/classes").getAbsoluteFile();
    /** The JAVA_HOME that surefire gives the tests; empty unless a test puts the Java 11 stand-in there. */
    private static final File JAVA_HOME = new File("target/jdk-11").getAbsoluteFile();
    /**
     * The folder whose client.jar and plugins.zip the tests treat as what the host serves;
     * changing a file here changes what the launcher must download.
     */
    private static final File HOST_DIR = new File("target/host").getAbsoluteFile();
    private static final File CLIENT = new File(DIR, "Exiled RSPS.jar");
    /** A user.home for the Java 11 check's folder lookup, and the one to give back. */
    private static final File HOME = new File("target/home").getAbsoluteFile();
    /**
     * Read once at class load, so cleanUp can put it back after tests that point user.home at
     * HOME.
     */
    private static final String USER_HOME = System.getProperty("user.home");

    private ExiledLauncher launcher;
    /**
     * Synchronized because the listeners add to it on the event thread while the test thread
     * clears and reads it.
     */
    private final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null unless startHost ran in this test.
     */
    private Process host;

    @AfterEach
    void cleanUp() throws Exception {
        // Disposes every window, dialogs included, so no launcher or dialog left by one test is
        // found by the next.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
        if (host != null) {
            host.destroy();
            // Gives the host process up to 10 seconds to end before its test's files are deleted.
            host.waitFor(10, TimeUnit.SECONDS);
        }
        // Every file the launcher may write into its folder, so each test starts with no cached
        // client, plugins or config.
        for (String name : new String[] { "Exiled RSPS.jar", "Exiled RSPS.jar.tmp", "plugins", "plugins.md5",
                "plugins.zip.tmp", "config.json", "client.log" }) {
            delete(new File(DIR, name));
        }
        delete(JAVA_HOME);
        delete(HOME);
        System.setProperty("user.home", USER_HOME);
    }

    @Test
    void java11CheckOffersInstallUntilAJdkFolderAnswers11() throws Exception {
        System.setProperty("user.home", HOME.getPath());
        jdk("jdk-17.0.11", "17.0.11");
        start();

        assertTrue(launcher.isShowing());
        assertEquals("Exiled RSPS Launcher", launcher.getTitle());
        assertNotNull(launcher.getIconImage());
        assertEquals("Java 11 not found! Please install JDK 11.", this.<JLabel>field("statusLabel").getText());
        assertTrue(this.<JButton>field("downloadJavaButton").isVisible());
        assertFalse(this.<JButton>field("playButton").isEnabled());

        File java11 = jdk("jdk-11", "11\" 2018-09-25");
        start();
        assertEquals(java11.getPath(), field("javaPath"));
    }

    @Test
    void clientIsDownloadedThenKeptUntilTheHostServesOtherBytes() throws Exception {
        useJava11();
        startHost();
        File served = new File(HOST_DIR, "client.jar");

        start();
        assertTrue(statuses.contains("Java 11 found. Checking for updates..."), statuses.toString());
        assertTrue(statuses.stream().anyMatch(s -> s.matches("Downloading\\.\\.\\. \\S+ / \\S+ MB")), statuses.toString());
        assertTrue(statuses.contains(READY), statuses.toString());
        assertTrue(this.<JButton>field("playButton").isEnabled());
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(CLIENT.toPath()));

        // Stamps the file, so a rewrite by the second start would show as a changed modification
        // time.
        assertTrue(CLIENT.setLastModified(1000));
        start();
        assertEquals(1000, CLIENT.lastModified(), "the same client was downloaded again");
        assertTrue(statuses.contains(READY), statuses.toString());

        // New bytes give the host a new client MD5, so the third start must find an update and
        // download it.
        Files.write(served.toPath(), "a newer client".getBytes());
        start();
        assertTrue(statuses.contains("Update available! Downloading..."), statuses.toString());
        assertEquals("a newer client", new String(Files.readAllBytes(CLIENT.toPath())));
        assertTrue(this.<JButton>field("playButton").isEnabled());
    }

    @Test
    void hostDownUsesTheCachedClientOrFailsWithoutOne() throws Exception {
        // No host is started, so every download to the exiled.host port fails.
        useJava11();

        start();
        assertTrue(statuses.stream().anyMatch(s -> s.startsWith("Download failed: ")), statuses.toString());
        assertTrue(statuses.contains("Plugin update failed - continuing..."), statuses.toString());
        assertFalse(CLIENT.exists());
        assertFalse(this.<JButton>field("playButton").isEnabled());

        // A client already on disk lets the launcher reach READY with the host down, and the file
        // must come through unchanged.
        Files.write(CLIENT.toPath(), "a cached client".getBytes());
        start();
        assertTrue(statuses.contains(READY), statuses.toString());
        assertTrue(this.<JButton>field("playButton").isEnabled());
        assertEquals("a cached client", new String(Files.readAllBytes(CLIENT.toPath())));
    }

    @Test
    void pluginsAreUnpackedAndTheHostsMd5Saved() throws Exception {
        useJava11();
        startHost();

        start();
        // If PLAY_ENABLED was never recorded, indexOf gives -1 and subList throws, which also
        // fails the test.
        assertTrue(statuses.subList(0, statuses.indexOf(PLAY_ENABLED)).contains("Plugins updated!"), statuses.toString());
        assertEquals(READY, this.<JLabel>field("statusLabel").getText());
        assertArrayEquals(Files.readAllBytes(new File("stubs/plugins/example-plugin.txt").toPath()),
                Files.readAllBytes(new File(DIR, "plugins/example-plugin.txt").toPath()));
        // plugins.md5 must hold the lowercase hex MD5 of the served zip, in the same form md5()
        // builds.
        assertEquals(md5(new File(HOST_DIR, "plugins.zip")),
                new String(Files.readAllBytes(new File(DIR, "plugins.md5").toPath())));

        // With the saved MD5 equal to the host's, the second start must skip the plugin download.
        start();
        assertFalse(statuses.contains("Updating plugins..."), "unchanged plugins were downloaded again");
    }

    @Test
    void configIsWrittenWhenMissingAndLeftAloneWhenPresent() throws Exception {
        useJava11();
        File config = new File(DIR, "config.json");

        start();
        String written = new String(Files.readAllBytes(config.toPath()));
        assertTrue(written.startsWith("{") && written.endsWith("}"), written);
        assertTrue(written.contains("\"server_port\": 5593,") && written.contains("\"pluginsFolder\": \"plugins\""), written);

        // Once a config exists, a later start must keep it byte for byte.
        Files.write(config.toPath(), "{\"world\": 2}".getBytes());
        start();
        assertEquals("{\"world\": 2}", new String(Files.readAllBytes(config.toPath())));
    }

    @Test
    void playStartsTheClientWithJava11AndExits() throws Exception {
        useJava11();
        startHost();
        start();
        CompletableFuture<Integer> exit = new CompletableFuture<>();
        // Allows every permission except exit: checkExit records the status and throws, so the
        // launcher's exit does not end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {}

            @Override
            public void checkExit(int status) {
                exit.complete(status);
                throw new SecurityException("the test keeps its JVM");
            }
        });
        try {
            JButton play = field("playButton");
            SwingUtilities.invokeAndWait(play::doClick);
            assertEquals("LAUNCHING...", play.getText());
            File log = new File(DIR, "client.log");
            // The stub client appends its line to client.log in its working folder, so finding
            // DIR's path in it shows the client ran in the launcher's folder.
            waitFor(() -> log.length() > 0, "the client's line in client.log");
            assertTrue(new String(Files.readAllBytes(log.toPath())).contains(DIR.getPath()));
            assertEquals(0, exit.get(10, TimeUnit.SECONDS));
        } finally {
            // Removes the manager even when an assertion fails, so later tests are not blocked
            // from exiting.
            System.setSecurityManager(null);
        }
    }

    @Test
    void playWithTheClientGoneShowsClientNotFound() throws Exception {
        useJava11();
        Files.write(CLIENT.toPath(), "a cached client".getBytes());
        start();
        // Deleted after start, so PLAY NOW is already enabled but the file is gone when it is
        // clicked.
        assertTrue(CLIENT.delete());

        // invokeLater leaves the test thread free to find and dispose the dialog the click opens.
        SwingUtilities.invokeLater(this.<JButton>field("playButton")::doClick);
        dialog("Client Not Found").dispose();
    }

    @Test
    void installJavaShowsTheLinuxWayToInstallIt() throws Exception {
        start();

        SwingUtilities.invokeLater(this.<JButton>field("downloadJavaButton")::doClick);
        // The test expects the "Install Java 11" dialog only when no executable xdg-open is on
        // PATH; either way the status text must follow.
        boolean xdgOpen = Arrays.stream(System.getenv("PATH").split(File.pathSeparator))
                .anyMatch(p -> new File(p, "xdg-open").canExecute());
        if (!xdgOpen) dialog("Install Java 11").dispose();
        JLabel status = field("statusLabel");
        waitFor(() -> status.getText().equals("Install JDK 11, then restart the launcher."), "the install status");
    }

    /** Opens a new launcher, as main does, recording every status it shows and when PLAY NOW is enabled, and waits for its start-up to end. */
    private void start() throws Exception {
        statuses.clear();
        // Snapshot of live threads, so the one thread the constructor starts can be told apart
        // afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        SwingUtilities.invokeAndWait(() -> {
            if (launcher != null) launcher.dispose();
            launcher = new ExiledLauncher();
            // Each "text" change is appended in order, so a test can assert on the whole sequence
            // of statuses.
            this.<JLabel>field("statusLabel").addPropertyChangeListener("text", e -> statuses.add((String) e.getNewValue()));
            this.<JButton>field("playButton").addPropertyChangeListener("enabled", e -> {
                // Only a change to enabled is recorded; disabling adds nothing.
                if ((Boolean) e.getNewValue()) statuses.add(PLAY_ENABLED);
            });
        });
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // the constructor's own start-up thread: the one new thread with a default name
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(60_000);
        }
        // setReady sets its status from within the event queue: let both rounds run
        SwingUtilities.invokeAndWait(() -> {});
        SwingUtilities.invokeAndWait(() -> {});
    }

    /**
     * T is taken from the call site, so a wrong type fails with ClassCastException where the value
     * is used; a missing field becomes an AssertionError that carries its cause.
     */
    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            Field f = ExiledLauncher.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(launcher);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void useJava11() throws Exception {
        File java = new File(JAVA_HOME, "bin/java");
        java.getParentFile().mkdirs();
        // COPY_ATTRIBUTES keeps the stub's executable bit, and REPLACE_EXISTING lets a test call
        // this more than once.
        Files.copy(new File("stubs/jdk-11/bin/java").toPath(), java.toPath(), StandardCopyOption.COPY_ATTRIBUTES,
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** A JDK folder in HOME's .jdks whose java answers -version with the given version, as the OpenJDK builds do. */
    private static File jdk(String folder, String version) throws Exception {
        File java = new File(HOME, ".jdks/" + folder + "/bin/java");
        java.getParentFile().mkdirs();
        // java -version prints its version to stderr, so the script writes there too.
        Files.write(java.toPath(), ("#!/bin/sh\necho 'openjdk version \"" + version + "\"' >&2\n").getBytes());
        assertTrue(java.setExecutable(true));
        return java;
    }

    /** Starts the stand-in download host with stubs/host.sh on the port that exiled.host names. */
    private void startHost() throws Exception {
        String url = System.getProperty("exiled.host");
        // Only the port is taken from exiled.host; the host listens on that port.
        host = new ProcessBuilder("bash", "stubs/host.sh", String.valueOf(URI.create(url).getPort())).inheritIO().start();
        waitFor(() -> {
            try {
                // The host counts as up once client.md5 answers 200; while it is still starting,
                // the connection fails and the poll goes on.
                return ((HttpURLConnection) new URL(url + "/downloads/client.md5").openConnection()).getResponseCode() == 200;
            } catch (Exception e) {
                return false;
            }
        }, "the stand-in host");
    }

    private static JDialog dialog(String title) throws Exception {
        // A one-slot array, so the polling lambda can hand back the dialog it finds.
        JDialog[] found = new JDialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // If several showing dialogs share the title, the last one in the window list
                // wins.
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) found[0] = (JDialog) w;
            }
            return found[0] != null;
        }, "the \"" + title + "\" dialog");
        return found[0];
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 50 ms for up to 60 seconds, then fails with an AssertionError naming what it
        // waited for.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    private static String md5(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits (a byte of -1 gives "ff"), so the result is
        // always 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for a plain file or a missing path, so those are deleted directly,
        // and a failed delete is ignored.
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
