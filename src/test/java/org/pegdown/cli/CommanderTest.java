/*
 * Tests the Commander command-line tool end to end by starting it as a separate java process,
 * feeding markdown on standard input or as file arguments, and capturing its exit status, standard
 * output and standard error. Each call to run overwrites the status, out and err fields, so every
 * assertion checks the most recent run before it.
 */
package org.pegdown.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * <p>Starts Commander in a child JVM, as a user does, since main ends in System.exit and keeps
 * its state in static fields.</p>
 */
public class CommanderTest {

    /**
     * Pipe table that becomes a table element only when the tables extension is on, so its output
     * shows whether extension flags took effect.
     */
    private static final String TABLE = "a | b\n--|--\n1 | 2\n";

    /**
     * Holds both a block-level div and an inline b tag, so block suppression and inline
     * suppression can be told apart.
     */
    private static final String HTML = "<div>\nblock\n</div>\n\nsome <b>bold</b> text\n";

    /**
     * Gives each test a fresh directory, which lets markdown create the fixed name source.md once
     * per test; a second call within one test would fail because the file already exists.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Exit code, standard output and standard error of the latest run.
     */
    private int status;
    private String out;
    private String err;

    /**
     * Uses the running JVM's own java binary and classpath, so the child loads the same Commander
     * and libraries as the test.
     */
    private void run(String input, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-opens=java.base/java.lang=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"),
                Commander.class.getName()));
        command.addAll(Arrays.asList(args));
        // Unnamed newFile calls give unique names, so run can be called many times in one test.
        File stdout = folder.newFile();
        File stderr = folder.newFile();
        // Output goes to files rather than pipes, so the child cannot stall on a full pipe buffer
        // while the test waits for it.
        Process process = new ProcessBuilder(command)
                .redirectOutput(stdout).redirectError(stderr).start();
        OutputStream stdin = process.getOutputStream();
        stdin.write(input.getBytes(StandardCharsets.UTF_8));
        // Closing signals end of input; without it a child reading standard input to the end would
        // never finish.
        stdin.close();
        // Waits for exit before reading the files, so their contents are complete.
        status = process.waitFor();
        out = read(stdout);
        err = read(stderr);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private File markdown(String text) throws IOException {
        File file = folder.newFile("source.md");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void convertsStandardInputAndFiles() throws Exception {
        run("# Title\n");
        assertEquals(0, status);
        assertEquals("<h1>Title</h1>", out.trim());

        File source = markdown("Some *text*.\n");
        run("", source.getPath());
        assertEquals(0, status);
        assertEquals("<p>Some <em>text</em>.</p>", out.trim());

        File target = new File(folder.getRoot(), "target.html");
        // With a second argument the HTML goes to that file and nothing reaches standard output.
        run("", source.getPath(), target.getPath());
        assertEquals(0, status);
        assertEquals("", out);
        assertEquals("<p>Some <em>text</em>.</p>", read(target).trim());
    }

    @Test
    public void extensionFlagsPickTheirExtensions() throws Exception {
        run(TABLE);
        assertFalse(out.contains("<table>"));
        run(TABLE, "-t");
        assertTrue(out.contains("<table>"));

        run("a -- b \"c\"\n", "-p");
        assertTrue(out, out.contains("&ndash;") && out.contains("&ldquo;c&rdquo;"));

        run("see http://example.com now\n", "-l");
        assertTrue(out, out.contains("<a href=\"http://example.com\">"));
    }

    @Test
    public void noneWinsOverAllWhichNeverSuppressesHtml() throws Exception {
        run(TABLE, "--all");
        assertTrue(out.contains("<table>"));
        // The table stays plain even though --all and -t come after --none.
        run(TABLE, "--none", "--all", "-t");
        assertFalse(out.contains("<table>"));
        // With --all present the div survives despite -b.
        run(HTML, "--all", "-b");
        assertTrue(out.contains("<div>"));
    }

    @Test
    public void suppressesHtmlBlocksAndInlineTags() throws Exception {
        run(HTML, "-h");
        assertFalse(out.contains("<div>"));
        assertFalse(out.contains("<b>"));
        run(HTML, "-b");
        assertFalse(out.contains("<div>"));
        assertTrue(out.contains("<b>"));
        run(HTML, "-i");
        assertTrue(out.contains("<div>"));
        assertFalse(out.contains("<b>"));
    }

    @Test
    public void tabstopAppliesWithAndWithoutExtensions() throws Exception {
        // The tab after a paragraph opens a code block; with -o 8 it expands to 8 columns, and
        // removing the 4-column code indent leaves 4 spaces before x, while the default stop
        // leaves none.
        String code = "para\n\n\tx\n";
        run(code, "-t", "-o", "8");
        assertTrue(out, out.contains("<pre><code>    x"));
        run(code, "-t");
        assertTrue(out, out.contains("<pre><code>x"));
        run(code, "-o", "8");
        assertTrue(out, out.contains("<pre><code>    x"));
    }

    @Test
    public void helpPrintsUsageOnStandardOutput() throws Exception {
        run("", "--help");
        assertEquals(0, status);
        assertTrue(out.contains("Usage:"));
        assertTrue(out.contains("-t (--tables)"));
        assertEquals("", err);
    }

    @Test
    public void failuresExitWithSysexitsStatuses() throws Exception {
        // 64, 66 and 73 are the sysexits codes for usage error, missing input and an output that
        // cannot be created.
        run("", "-x");
        assertEquals(64, status);
        assertTrue(err.contains("\"-x\" is not a valid option"));
        assertTrue(err.contains("Usage:"));

        run("", "-o", "abc");
        assertEquals(64, status);

        run("", "missing.md");
        assertEquals(66, status);
        assertTrue(err.contains("File missing.md not exists"));

        File directory = folder.newFolder();
        run("", directory.getPath());
        assertEquals(66, status);
        assertTrue(err.contains("is not a normal file"));

        // A directory as target cannot be written, giving 73 with empty standard output.
        run("", markdown("text\n").getPath(), directory.getPath());
        assertEquals(73, status);
        assertEquals("", out);
    }
}
