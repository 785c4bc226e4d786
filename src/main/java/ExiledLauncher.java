import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Swing launcher that finds a Java 11 runtime, syncs the plugins folder and client jar against MD5
 * values published by the host, then starts the client with that runtime and exits.
 */
public class ExiledLauncher extends JFrame {

    private static final String CLIENT_JAR = "Exiled RSPS.jar";
    /**
     * The host can be overridden with -Dexiled.host. The four download URLs below are built from
     * it, but the installer URL and the footer link are not.
     */
    private static final String HOST_URL = System.getProperty("exiled.host", "https://game-host.example");
    private static final String CLIENT_URL = HOST_URL + "/downloads/client.jar";
    private static final String VERSION_URL = HOST_URL + "/downloads/client.md5";
    private static final String PLUGINS_URL = HOST_URL + "/downloads/plugins.zip";
    private static final String PLUGINS_MD5_URL = HOST_URL + "/downloads/plugins.md5";
    private static final String JDK_INSTALLER_URL = "https://game-host.example/downloads/jdk-11-installer.exe";
    private static final String JDK_MAC_URL = "https://adoptium.net/temurin/releases/?version=11&os=mac";

    private static final int REQUIRED_JAVA = 11;

    private static final Color BG = new Color(0x0a, 0x0a, 0x0f);
    private static final Color GOLD = new Color(0xc8, 0xa9, 0x6e);
    private static final Color GREEN = new Color(0x00, 0xff, 0x88);
    private static final Color TEXT = new Color(0xe8, 0xe0, 0xd0);
    private static final Color DARK_BORDER = new Color(0x1a, 0x1a, 0x25);

    private static final Color RED = new Color(0xff, 0x44, 0x44);

    private JLabel statusLabel;
    private JPanel statusDot;
    private JButton playButton;
    private JButton downloadJavaButton;
    private JProgressBar progressBar;
    private String javaPath = null;
    private final File launcherDir;

    public ExiledLauncher() {
        launcherDir = getLauncherDir();

        setTitle("Exiled RSPS Launcher");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setResizable(false);
        setSize(500, 620);
        setLocationRelativeTo(null);
        getContentPane().setBackground(BG);
        // Null layout: every component is placed with absolute setBounds in the 500 px frame. For
        // example, the Play button x is (500 - 250) / 2 = 125.
        setLayout(null);

        try {
            BufferedImage icon = loadImage("logo-icon.png");
            if (icon != null) setIconImage(icon);
        } catch (Exception ignored) {}

        buildUI();
        setVisible(true);

        // Startup spawns processes and does network I/O, so it runs off the event thread. Every UI
        // change it makes goes through invokeLater.
        new Thread(this::startupSequence).start();
    }

    private File getLauncherDir() {
        try {
            String path = ExiledLauncher.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI().getPath();
            File f = new File(path);
            // When packaged, the code source is the jar file itself; otherwise it is a classes
            // directory. The launcher directory holds the client, plugins and config.json.
            if (f.isFile()) f = f.getParentFile();
            return f;
        } catch (Exception e) {
            return new File(".");
        }
    }

    private BufferedImage loadImage(String name) {
        try {
            // Prefers a classpath resource, then a file beside the launcher. Returns null if
            // neither exists or decoding fails.
            InputStream res = getClass().getResourceAsStream("/" + name);
            if (res != null) return ImageIO.read(res);
            File f = new File(launcherDir, name);
            if (f.exists()) return ImageIO.read(f);
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private void buildUI() {
        int y = 15;

        try {
            BufferedImage emblem = loadImage("logo-emblem.png");
            if (emblem != null) {
                Image scaled = emblem.getScaledInstance(180, 180, Image.SCALE_SMOOTH);
                JLabel emblemLabel = new JLabel(new ImageIcon(scaled));
                emblemLabel.setBounds(160, y, 180, 180);
                add(emblemLabel);
            }
        } catch (Exception ignored) {}
        y += 190;

        JLabel title = new JLabel("EXILED RSPS", SwingConstants.CENTER);
        title.setFont(new Font("Arial", Font.BOLD, 30));
        title.setForeground(GOLD);
        title.setBounds(0, y, 500, 40);
        add(title);
        y += 40;

        JLabel subtitle = new JLabel("The Exile Awaits", SwingConstants.CENTER);
        subtitle.setFont(new Font("Arial", Font.PLAIN, 13));
        subtitle.setForeground(TEXT);
        subtitle.setBounds(0, y, 500, 25);
        add(subtitle);
        y += 40;

        progressBar = new JProgressBar(0, 100);
        progressBar.setBounds(30, y, 440, 8);
        progressBar.setBackground(DARK_BORDER);
        progressBar.setForeground(GREEN);
        progressBar.setBorderPainted(false);
        progressBar.setVisible(false);
        add(progressBar);
        y += 18;

        JPanel statusPanel = new JPanel(null);
        statusPanel.setBounds(30, y, 440, 44);
        statusPanel.setBackground(new Color(0x0e, 0x0e, 0x14));
        statusPanel.setBorder(BorderFactory.createLineBorder(DARK_BORDER));
        add(statusPanel);

        // Transparent panel that draws only a circle in its background colour. setStatus recolours
        // it by changing the background and repainting.
        statusDot = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getBackground());
                g2.fillOval(1, 1, 10, 10);
            }
        };
        statusDot.setBounds(15, 15, 12, 12);
        statusDot.setBackground(Color.GRAY);
        statusDot.setOpaque(false);
        statusPanel.add(statusDot);

        statusLabel = new JLabel("Initializing...");
        statusLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        statusLabel.setForeground(TEXT);
        statusLabel.setBounds(35, 2, 390, 40);
        statusPanel.add(statusLabel);
        y += 60;

        playButton = new JButton("PLAY NOW");
        playButton.setBounds(125, y, 250, 50);
        playButton.setFont(new Font("Arial", Font.BOLD, 18));
        playButton.setBackground(GREEN);
        playButton.setForeground(BG);
        playButton.setFocusPainted(false);
        playButton.setBorderPainted(false);
        playButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        playButton.setEnabled(false);
        playButton.addActionListener(e -> launchGame());
        playButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // The hover shade applies only while enabled. Leaving always restores the base
                // colour.
                if (playButton.isEnabled())
                    playButton.setBackground(new Color(0x00, 0xcc, 0x6a));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                playButton.setBackground(GREEN);
            }
        });
        add(playButton);
        y += 65;

        downloadJavaButton = new JButton("INSTALL JAVA 11");
        downloadJavaButton.setBounds(140, y, 220, 38);
        downloadJavaButton.setFont(new Font("Arial", Font.BOLD, 12));
        downloadJavaButton.setBackground(DARK_BORDER);
        downloadJavaButton.setForeground(GREEN);
        downloadJavaButton.setFocusPainted(false);
        downloadJavaButton.setBorderPainted(false);
        downloadJavaButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        downloadJavaButton.setVisible(false);
        downloadJavaButton.addActionListener(e -> installJava());
        add(downloadJavaButton);

        JLabel ver = new JLabel("Launcher v1.0.0", SwingConstants.CENTER);
        ver.setFont(new Font("Arial", Font.PLAIN, 10));
        ver.setForeground(new Color(0x55, 0x55, 0x55));
        // The footer uses fixed y positions, not the running y.
        ver.setBounds(0, 545, 500, 20);
        add(ver);

        JLabel url = new JLabel("game-host.example", SwingConstants.CENTER);
        url.setFont(new Font("Arial", Font.PLAIN, 10));
        url.setForeground(GOLD);
        url.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        url.setBounds(0, 560, 500, 20);
        url.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI("https://game-host.example"));
                } catch (Exception ignored) {}
            }
        });
        add(url);
    }

    /**
     * Callable from any thread. The change is queued onto the event thread.
     */
    private void setStatus(String msg, Color dot) {
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(msg);
            statusDot.setBackground(dot);
            statusDot.repaint();
        });
    }

    /**
     * Order matters: plugins and config.json are written before the client check. Only the client
     * check can reach setReady and enable Play, so both are in place first. Without Java 11 it
     * returns early and Play stays disabled.
     */
    private void startupSequence() {
        setStatus("Checking for Java 11...", GOLD);
        javaPath = findJava11();

        if (javaPath == null) {
            setStatus("Java 11 not found! Please install JDK 11.", RED);
            SwingUtilities.invokeLater(() -> downloadJavaButton.setVisible(true));
            return;
        }

        setStatus("Java 11 found. Checking for updates...", GOLD);
        checkAndDownloadPlugins();
        ensureConfigJson();
        checkAndDownloadClient();
    }

    private static boolean isLinux() {
        return System.getProperty("os.name", "").toLowerCase().contains("linux");
    }

    private static boolean isMac() {
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("mac") || os.contains("darwin");
    }

    /**
     * Search order: the running JVM, OS-specific install folders, an OS lookup tool, then
     * JAVA_HOME. The first candidate that reports major version exactly 11 wins. The folder-name
     * filter is loose, since "jdk-17.0.11" contains "11"; the version check rejects such matches.
     */
    private String findJava11() {
        try {
            String ourJava = System.getProperty("java.home");
            if (ourJava != null) {
                File java = new File(ourJava, "bin" + File.separator + "java");
                // Tries bin/java first and falls back to java.exe, so the same check works on
                // every OS.
                if (!java.isFile()) java = new File(ourJava, "bin" + File.separator + "java.exe");
                if (java.isFile() && getJavaVersion(java.getAbsolutePath()) == REQUIRED_JAVA) {
                    return java.getAbsolutePath();
                }
            }
        } catch (Exception ignored) {}

        List<File> searchPaths = new ArrayList<>();

        if (isMac()) {
            searchPaths.add(new File("/Library/Java/JavaVirtualMachines"));
            searchPaths.add(new File(System.getProperty("user.home", "") + "/Library/Java/JavaVirtualMachines"));
            searchPaths.add(new File("/opt/homebrew/opt"));
            searchPaths.add(new File("/usr/local/opt"));
            for (File base : searchPaths) {
                if (!base.isDirectory()) continue;
                File[] dirs = base.listFiles();
                if (dirs == null) continue;
                for (File dir : dirs) {
                    if (dir.isDirectory() && dir.getName().toLowerCase().contains("11")) {
                        // macOS bundles keep the runtime under Contents/Home. Homebrew-style
                        // folders have bin directly.
                        File java = new File(dir, "Contents" + File.separator + "Home" + File.separator + "bin" + File.separator + "java");
                        if (java.isFile() && getJavaVersion(java.getAbsolutePath()) == REQUIRED_JAVA) return java.getAbsolutePath();
                        java = new File(dir, "bin" + File.separator + "java");
                        if (java.isFile() && getJavaVersion(java.getAbsolutePath()) == REQUIRED_JAVA) return java.getAbsolutePath();
                    }
                }
            }
            try {
                ProcessBuilder pb = new ProcessBuilder("/usr/libexec/java_home", "-v", "11");
                pb.redirectErrorStream(true);
                Process proc = pb.start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                // Only the first line is read. Because stderr is merged, an error message could
                // land here, so a nonzero exit value also rejects it. This path checks only that
                // the file exists, not its version.
                String home = reader.readLine();
                proc.waitFor();
                if (home != null && !home.isEmpty() && proc.exitValue() == 0) {
                    File java = new File(home, "bin" + File.separator + "java");
                    if (java.isFile()) return java.getAbsolutePath();
                }
            } catch (Exception ignored) {}
        } else if (isLinux()) {
            searchPaths.add(new File("/usr/lib/jvm"));
            searchPaths.add(new File("/usr/java"));
            searchPaths.add(new File("/usr/local/java"));
            searchPaths.add(new File("/opt/java"));
            searchPaths.add(new File("/opt/jdk"));
            String home = System.getProperty("user.home", "");
            searchPaths.add(new File(home, ".sdkman/candidates/java"));
            searchPaths.add(new File(home, ".jdks"));
            for (File base : searchPaths) {
                if (!base.isDirectory()) continue;
                File[] dirs = base.listFiles();
                if (dirs == null) continue;
                for (File dir : dirs) {
                    if (dir.isDirectory() && dir.getName().toLowerCase().contains("11")) {
                        File java = new File(dir, "bin" + File.separator + "java");
                        if (java.isFile() && getJavaVersion(java.getAbsolutePath()) == REQUIRED_JAVA) return java.getAbsolutePath();
                    }
                }
            }
            try {
                ProcessBuilder pb = new ProcessBuilder("which", "java");
                pb.redirectErrorStream(true);
                Process proc = pb.start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String java = reader.readLine();
                proc.waitFor();
                if (java != null && !java.isEmpty() && proc.exitValue() == 0) {
                    // "which" often returns a symlink. Resolving it yields the real binary path
                    // that is checked and returned.
                    File canonical = new File(java).getCanonicalFile();
                    if (canonical.isFile() && getJavaVersion(canonical.getAbsolutePath()) == REQUIRED_JAVA) {
                        return canonical.getAbsolutePath();
                    }
                }
            } catch (Exception ignored) {}
        } else {
            // These variables can point at the same folder, which is then simply scanned twice.
            // The fixed paths below cover the case where none are set.
            String[] envVars = new String[] { "ProgramFiles", "ProgramFiles(x86)", "ProgramW6432" };
            for (String env : envVars) {
                String base = System.getenv(env);
                if (base != null) {
                    searchPaths.add(new File(base, "Java"));
                    searchPaths.add(new File(base, "Eclipse Adoptium"));
                    searchPaths.add(new File(base, "AdoptOpenJDK"));
                    searchPaths.add(new File(base, "Zulu"));
                }
            }
            searchPaths.add(new File("C:\\Program Files\\Java"));
            searchPaths.add(new File("C:\\Program Files (x86)\\Java"));
            for (File base : searchPaths) {
                if (!base.isDirectory()) continue;
                File[] dirs = base.listFiles();
                if (dirs == null) continue;
                for (File dir : dirs) {
                    if (dir.isDirectory() && dir.getName().toLowerCase().contains("11")) {
                        File java = new File(dir, "bin" + File.separator + "java.exe");
                        if (java.isFile() && getJavaVersion(java.getAbsolutePath()) == REQUIRED_JAVA) return java.getAbsolutePath();
                    }
                }
            }
        }

        String java_home = System.getenv("JAVA_HOME");
        if (java_home != null) {
            File java = new File(java_home, "bin" + File.separator + "java.exe");
            if (!java.isFile()) java = new File(java_home, "bin" + File.separator + "java");
            if (java.isFile() && getJavaVersion(java.getAbsolutePath()) == REQUIRED_JAVA) {
                return java.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Runs "java -version", which prints to stderr, hence the redirect. It takes the digits right
     * after the first quote. For example, `openjdk version "11.0.2"` gives 11 and `"17"` gives 17.
     * It returns -1 if no line parses or the process fails.
     */
    private int getJavaVersion(String javaPath) {
        try {
            ProcessBuilder pb = new ProcessBuilder(javaPath, "-version");
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("version")) {
                    int start = line.indexOf('"');
                    if (start >= 0) {
                        int end = start + 1;
                        while (end < line.length() && Character.isDigit(line.charAt(end))) end++;
                        if (end > start + 1) {
                            String majorStr = line.substring(start + 1, end);
                            try {
                                int major = Integer.parseInt(majorStr);
                                // Old "1.x" version strings carry the major version after the first dot
                                if (major == 1) {
                                    // For `java version "1.8.0_382"` the digits are "1", so the
                                    // text between the next two dots, "8", is returned.
                                    int secondDot = line.indexOf('.', end + 1);
                                    if (secondDot > end) return Integer.parseInt(line.substring(end + 1, secondDot));
                                }
                                proc.waitFor();
                                return major;
                            } catch (NumberFormatException ignored) {}
                        }
                    }
                }
            }
            proc.waitFor();
        } catch (Exception ignored) {}
        return -1;
    }

    private void checkAndDownloadClient() {
        File clientFile = new File(launcherDir, CLIENT_JAR);
        boolean needDownload = false;

        // A missing jar always downloads. Otherwise any failure here, including an empty reply
        // where readLine returns null, is swallowed and the existing jar is treated as up to date.
        if (!clientFile.exists()) {
            needDownload = true;
        } else {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(VERSION_URL).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String serverMd5 = reader.readLine().trim();
                reader.close();
                String localMd5 = md5File(clientFile);
                // Exact string match against md5File's lowercase hex. A server value in uppercase
                // or with extra text never matches, so the client would re-download on every
                // start.
                if (!serverMd5.equals(localMd5)) {
                    needDownload = true;
                    setStatus("Update available! Downloading...", GOLD);
                }
            } catch (Exception e) {}
        }

        if (needDownload) {
            downloadClient(clientFile);
        } else {
            setReady();
        }
    }

    /**
     * Writes to a .tmp file and only then replaces the jar. A failed download leaves the previous
     * jar in place for the fallback in the catch.
     */
    private void downloadClient(File dest) {
        setStatus("Downloading latest client...", GOLD);
        SwingUtilities.invokeLater(() -> { progressBar.setVisible(true); progressBar.setValue(0); });

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(CLIENT_URL).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // This is -1 when the server sends no length. Progress is then never updated and the
            // bar stays at 0.
            int size = conn.getContentLength();
            int downloaded = 0;
            File tmp = new File(launcherDir, CLIENT_JAR + ".tmp");
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(tmp);
            byte[] buf = new byte[65536];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                downloaded += read;
                if (size > 0) {
                    // The long cast is needed because downloaded * 100 overflows int past
                    // 21,474,836 bytes. For example, 30,000,000 * 100 = 3e9 > 2^31-1.
                    final int pct = (int)((long) downloaded * 100 / size);
                    final double mb = downloaded / (1024.0 * 1024.0);
                    final double totalMb = size / (1024.0 * 1024.0);
                    SwingUtilities.invokeLater(() -> {
                        progressBar.setValue(pct);
                        statusLabel.setText(String.format("Downloading... %.1f / %.1f MB", mb, totalMb));
                    });
                }
            }
            out.close();
            in.close();
            // File.renameTo can fail when the target exists, so the old jar is deleted first.
            if (dest.exists()) dest.delete();
            tmp.renameTo(dest);
            setReady();
        } catch (Exception e) {
            if (dest.exists()) {
                setStatus("Update failed - using cached client.", GOLD);
                setReady();
            } else {
                setStatus("Download failed: " + e.getMessage(), RED);
                SwingUtilities.invokeLater(() -> progressBar.setVisible(false));
            }
        }
    }

    /**
     * Compares the server MD5 with the value recorded in plugins.md5 after the last successful
     * extract, not with a hash of the extracted files. A missing record reads as "" and forces a
     * download. Any failure keeps the current plugins.
     */
    private void checkAndDownloadPlugins() {
        File pluginsDir = new File(launcherDir, "plugins");
        File versionFile = new File(launcherDir, "plugins.md5");
        boolean needDownload = false;

        if (!pluginsDir.exists()) {
            needDownload = true;
        } else {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(PLUGINS_MD5_URL).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String serverMd5 = reader.readLine().trim();
                reader.close();

                String localMd5 = "";
                if (versionFile.exists()) {
                    localMd5 = new String(java.nio.file.Files.readAllBytes(versionFile.toPath())).trim();
                }
                if (!serverMd5.equals(localMd5)) {
                    needDownload = true;
                }
            } catch (Exception e) {}
        }

        if (needDownload) {
            downloadPlugins(pluginsDir, versionFile);
        }
    }

    /**
     * Extraction overwrites files of the same name but never removes files that are absent from
     * the new zip.
     */
    private void downloadPlugins(File pluginsDir, File versionFile) {
        setStatus("Updating plugins...", GOLD);

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(PLUGINS_URL).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);

            File tmpZip = new File(launcherDir, "plugins.zip.tmp");
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(tmpZip);
            byte[] buf = new byte[65536];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
            out.close();
            in.close();

            if (!pluginsDir.exists()) pluginsDir.mkdirs();

            java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(
                    new FileInputStream(tmpZip));
            java.util.zip.ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File entryFile = new File(pluginsDir, entry.getName());
                if (entry.isDirectory()) {
                    entryFile.mkdirs();
                } else {
                    // Never null here, because entryFile is built with pluginsDir as its parent.
                    entryFile.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(entryFile);
                    int r;
                    while ((r = zis.read(buf)) != -1) fos.write(buf, 0, r);
                    fos.close();
                }
                zis.closeEntry();
            }
            zis.close();
            tmpZip.delete();

            // The record is written only after extraction finishes, so an interrupted update is
            // retried on the next start. If this second MD5 fetch fails, the plugins are also
            // downloaded again next time.
            try {
                HttpURLConnection md5Conn = (HttpURLConnection) new URL(PLUGINS_MD5_URL).openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(md5Conn.getInputStream()));
                String md5 = reader.readLine().trim();
                reader.close();
                java.nio.file.Files.write(versionFile.toPath(), md5.getBytes());
            } catch (Exception ignored) {}

            setStatus("Plugins updated!", GREEN);
        } catch (Exception e) {
            setStatus("Plugin update failed - continuing...", GOLD);
        }
    }

    /**
     * Written only when absent, so user edits survive restarts. "plugins" is relative and resolves
     * against the client's working directory, which launchGame sets to launcherDir.
     */
    private void ensureConfigJson() {
        File configFile = new File(launcherDir, "config.json");
        if (!configFile.exists()) {
            try {
                java.nio.file.Files.write(configFile.toPath(), (
                    "{\n" +
                    "    \"ip_management\": \"203.0.113.10\",\n" +
                    "    \"ip_address\": \"203.0.113.10\",\n" +
                    "    \"world\": 1,\n" +
                    "    \"server_port\": 5593,\n" +
                    "    \"wl_port\": 5594,\n" +
                    "    \"js5_port\": 5593,\n" +
                    "    \"mouseWheelZoom\": true,\n" +
                    "    \"pluginsFolder\": \"plugins\"\n" +
                    "}"
                ).getBytes());
            } catch (Exception ignored) {}
        }
    }

    private void setReady() {
        SwingUtilities.invokeLater(() -> {
            progressBar.setVisible(false);
            setStatus("Java 11 - Client up to date. Ready to play!", GREEN);
            playButton.setEnabled(true);
        });
    }

    private void launchGame() {
        File clientFile = new File(launcherDir, CLIENT_JAR);
        if (!clientFile.exists()) {
            JOptionPane.showMessageDialog(this,
                "Could not find '" + CLIENT_JAR + "'.\nPlease restart the launcher.",
                "Client Not Found", JOptionPane.ERROR_MESSAGE);
            return;
        }

        setStatus("Launching Exiled RSPS...", GOLD);
        // Disabled at once so a second click cannot start another client.
        playButton.setEnabled(false);
        playButton.setText("LAUNCHING...");

        try {
            ProcessBuilder pb = new ProcessBuilder(
                javaPath,
                "-Xmx512m",
                "-jar", clientFile.getAbsolutePath()
            );
            // The working directory is set to launcherDir so config.json and plugins resolve
            // beside the jar.
            pb.directory(launcherDir);
            pb.start();

            // The window stays up for 2 s, then the launcher JVM exits. The client runs as its own
            // process.
            Timer exitTimer = new Timer(2000, e -> System.exit(0));
            exitTimer.setRepeats(false);
            exitTimer.start();
        } catch (Exception e) {
            setStatus("Failed to launch!", RED);
            playButton.setEnabled(true);
            playButton.setText("PLAY NOW");
            JOptionPane.showMessageDialog(this,
                "Failed to launch the client:\n" + e.getMessage(),
                "Launch Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns 32 lowercase hex characters. %02x keeps leading zeros and prints negative bytes
     * unsigned: 0x0a gives "0a" and -1 gives "ff".
     */
    private String md5File(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        FileInputStream fis = new FileInputStream(f);
        byte[] buf = new byte[8192];
        int read;
        while ((read = fis.read(buf)) != -1) md.update(buf, 0, read);
        fis.close();
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Installs nothing; it only opens a page or shows instructions. Java is detected only at
     * startup, so the launcher must be restarted afterwards.
     */
    private void installJava() {
        if (isMac()) {
            try {
                Desktop.getDesktop().browse(new URI(JDK_MAC_URL));
            } catch (Exception ignored) {}
            setStatus("Download JDK 11 from the opened page, then restart launcher.", GOLD);
        } else if (isLinux()) {
            String url = "https://adoptium.net/temurin/releases/?version=11&os=linux&arch=x64&package=jdk";
            boolean opened = false;
            try {
                // A successful start means only that xdg-open launched, not that a browser opened.
                // The dialog appears only if xdg-open cannot be started.
                new ProcessBuilder("xdg-open", url).start();
                opened = true;
            } catch (Exception ignored) {}
            if (!opened) {
                JOptionPane.showMessageDialog(this,
                    "Install Java 11 using your package manager:\n\n" +
                    "  Ubuntu/Debian:  sudo apt install openjdk-11-jdk\n" +
                    "  Fedora:         sudo dnf install java-11-openjdk-devel\n" +
                    "  Arch:           sudo pacman -S jdk11-openjdk\n\n" +
                    "Or download from: " + url,
                    "Install Java 11", JOptionPane.INFORMATION_MESSAGE);
            }
            setStatus("Install JDK 11, then restart the launcher.", GOLD);
        } else {
            try {
                Desktop.getDesktop().browse(new URI("https://adoptium.net/temurin/releases/?version=11&os=windows&arch=x64&package=jdk"));
            } catch (Exception ignored) {}
            setStatus("Download & install JDK 11 from the opened page, then restart launcher.", GOLD);
        }
    }

    public static void main(String[] args) {
        try {
            // The look and feel is set before the frame is built so its components pick it up. The
            // frame itself is then created on the event thread.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {}
        SwingUtilities.invokeLater(ExiledLauncher::new);
    }
}
