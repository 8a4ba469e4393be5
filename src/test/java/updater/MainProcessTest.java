/*
 * Runs updater.Main as a separate java process against a temporary install folder and checks its
 * output and the client it starts. setUp copies the compiled updater classes into install/updater
 * and runs stubs/install-client on the install path, which must exit 0. runUpdater starts the JVM
 * with the install folder as classpath, sends stdout and stderr to a file, waits up to 60 seconds
 * and then destroys the process and its descendants.
 */
package updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the updater in a process of its own from a temp install folder holding its classes and the stand-in client. */
public class MainProcessTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path install;

    @Before
    public void setUp() throws Exception
    {
        // toRealPath resolves links in the temp path so it matches the path the client reports.
        install = tmp.getRoot().toPath().toRealPath();
        Path classes = Path.of("target", "classes", "updater");
        Files.createDirectories(install.resolve("updater"));
        for (File f : classes.toFile().listFiles())
            Files.copy(f.toPath(), install.resolve("updater").resolve(f.getName()));
        Process p = new ProcessBuilder("sh", "stubs/install-client", install.toString()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    private String runUpdater() throws Exception
    {
        File out = tmp.newFile("updater.out");
        ProcessBuilder pb = new ProcessBuilder("java", "-cp", install.toString(), "updater.Main")
            .redirectErrorStream(true).redirectOutput(out);
        // The client writes more to stdout than a pipe holds.
        pb.environment().put("CLIENT_STDOUT_LINES", "20000");
        Process p = pb.start();
        boolean exited = p.waitFor(60, TimeUnit.SECONDS);
        // Descendants go first, so a client still running does not outlive the test.
        p.descendants().forEach(ProcessHandle::destroy);
        p.destroy();
        String text = Files.readString(out.toPath());
        assertTrue(text, exited);
        return text;
    }

    @Test
    public void withoutUpdatesStartsTheClientJarAndRelaysItsStderr() throws Exception
    {
        String out = runUpdater();

        assertTrue(out, out.contains("There were no updates to be installed."));
        int client = out.indexOf("Client running from " + install.resolve("OpenRep.jar"));
        assertTrue(out, out.indexOf("<ERROR>") < client && client < out.indexOf("</ERROR>"));
    }

    @Test
    public void startsLauncherExeInsteadOfTheJarWhenPresent() throws Exception
    {
        Files.copy(Path.of("stubs", "launcher.exe"), install.resolve("launcher.exe"), StandardCopyOption.COPY_ATTRIBUTES);

        String out = runUpdater();

        assertTrue(out, !out.contains("<ERROR>"));
        Path log = install.resolve("launcher.log");
        // Polls up to 300 times at 100 ms, about 30 seconds, because the client's line goes to
        // launcher.log rather than the updater's output and may arrive after the updater exits.
        for (int i = 0; i < 300 && !(Files.exists(log) && Files.readString(log).contains("Client running from")); i++)
            Thread.sleep(100);
        assertTrue(Files.readString(log).contains("Client running from " + install.resolve("OpenRep.jar")));
    }
}
