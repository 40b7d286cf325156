/*
 * Turns Markdown into HTML from the command line, with a flag per pegdown extension, an optional
 * tab width and optional source and target paths. main lets args4j fill this object's fields from
 * the arguments, checks the paths, then runs the conversion on a separate thread and joins it. run
 * picks the extensions, reads the whole input from a file or standard input, converts it and
 * writes the HTML to a file or standard output. The exit status and message sit in static fields
 * that run, checkFiles and main all write, and main prints the message and exits with the status's
 * number.
 */
package org.pegdown.cli;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.pegdown.Extensions;
import org.pegdown.PegDownProcessor;

/**
 * <p>The commandline interface for pegdown.</p>
 */
public class Commander implements Runnable {

    /**
     * Stays OK unless something fails. checkFiles sets NoInput or OutputFile before it throws, so
     * main's parse-error handler only replaces a value that is still OK.
     */
    private static ExitCode code = ExitCode.OK;

    /**
     * Stays null unless help was asked for or an error occurred; main prints it only when it is
     * non-null.
     */
    private static String message;

    @Option(name="-a", aliases={"--abbreviations"},
            usage="Support for abbreviations in the way of PHP Markdown Extra.")
    private transient boolean abbreviations;

    @Option(name="-l", aliases={"--autolinks"},
            usage="Enables plain (undelimited) autolinks the way"
                  + " Github-flavoured-Markdown implements them.")
    private transient boolean autolinks;

    @Option(name="-w", aliases={"--hardwraps"},
            usage="Enables alternative handling of newlines,"
                  + " see Github-flavoured-Markdown.")
    private transient boolean hardwraps;

    @Option(name="-q", aliases={"--quotes"},
            usage="Beautifys single quotes, double quotes and double angle"
                  + " quotes (« and »).")
    private transient boolean quotes;

    @Option(name="-s", aliases={"--smarts"},
            usage="Beautifys apostrophes, ellipsises (\"...\" and \". . .\")"
                  + " and dashes (\"--\" and \"---\").")
    private transient boolean smarts;

    @Option(name="-p", aliases={"--smartypants"},
            usage="Convenience extension enabling both, --smarts and"
                  + " --quotes, at once.")
    private transient boolean smartypants;

    @Option(name="-t", aliases={"--tables"},
            usage="Enables support for tables similar to MultiMarkdown"
                  + " (which is in turn like the PHP Markdown Extra tables,"
                  + " but with colspan support).")
    private transient boolean tables;

    @Option(name="-b", aliases={"--no-blocks"},
            usage="Suppresses HTML blocks. They will be accepted"
                  + " in the input but not be contained in the output.")
    private transient boolean noBlocks;

    @Option(name="-i", aliases={"--no-inline"},
            usage="Suppresses inline HTML tags. They will be accepted"
                  + " in the input but not be contained in the output.")
    private transient boolean noInline;

    @Option(name="-h", aliases={"--no-html"},
            usage="Suppresses HTML blocks as well as inline HTML tags."
                  + " Both will be accepted in the input but not be"
                  + " contained in the output.")
    private transient boolean noHypertext;

    /**
     * The default of -1 means no tab width was given; run uses the two-argument constructor only
     * for values above zero.
     */
    @Option(name="-o", aliases={"--tabstop"},
            usage="The number of spaces in a tab. Zero and negative values"
                  + " are ignored.")
    private transient int tabstop = -1;

    @Option(name="--all",
            usage="Enable all available extensions not including the HTML"
                  + " SUPPRESSION options.")
    private transient boolean all;

    @Option(name="--none",
            usage="The default, standard markup mode without any extensions.")
    private transient boolean none;

    @Option(name="--help",
            usage="Show help message.")
    private boolean help;

    /**
     * Static, yet args4j fills it like the instance fields, and main reads it directly to pass to
     * checkFiles; null means standard input.
     */
    @Argument(index=0, metaVar="source", multiValued=false,
              usage="Source filename")
    private static String source;
    
    /**
     * Null means standard output; an existing path must be a regular file, as checkFiles requires.
     */
    @Argument(index=1, metaVar="target", multiValued=false,
              usage="Target filename")
    private static String target;

    /**
     * Runs on the worker thread that main starts and joins, so what it sets in the static exit
     * code is visible to main afterwards.
     */
    @Override
    public void run() {
        StringBuilder builder = new StringBuilder();
        // Null picks the processor's default constructor; a lone tabstop gives NONE so it applies.
        Integer pattern = null;

        // --none wins over --all, which wins over the single flags, so "--all -t" gives ALL.
        if (none) {
            pattern = Extensions.NONE;
        } else if (all) {
            // ALL has no HTML suppression bit, so -b, -i and -h are ignored once --all is
            // given.
            pattern = Extensions.ALL; // all extensions, no HTML suppression
        } else if (Extensions.NONE != getExtensions() || 0 < tabstop) {
            pattern = getExtensions();
        }

        PegDownProcessor pdp;

        // Example: "-t -o 0" gives pattern TABLES, but tabstop 0 is not above zero, so the
        // one-argument constructor is used and the processor's own tab width stays.
        if (null != pattern) {
            if (0 >= tabstop) {
                pdp = new PegDownProcessor(pattern);
            } else {
                pdp = new PegDownProcessor(pattern, tabstop);
            }
        } else {
            pdp = new PegDownProcessor();
        }
        // The reader stays null until the source opens, and that null is what lets the
        // FileNotFoundException handler tell input and output apart.
        BufferedReader reader = null;

        try {
            PrintWriter writer;

            if (null == source) {
                reader = new BufferedReader(new InputStreamReader(System.in));
            } else {
                reader = new BufferedReader(new FileReader(source));
            }
            if (null == target) {
                writer = new PrintWriter(
                        new OutputStreamWriter(System.out));
            } else {
                writer = new PrintWriter(
                        new FileWriter(target));
            }

            String line;

            // readLine drops each line ending, so appending '\n' turns CRLF input into LF and ends
            // the last line even without a final newline; empty input gives an empty string.
            while (null != (line = reader.readLine())) {
                builder.append(line).append('\n');
            }
            // println adds a line separator after the generated HTML.
            writer.println(pdp.markdownToHtml(builder.toString()));
            writer.flush();
            // Both print classes swallow write errors, on a file target or on standard output.
            if (writer.checkError() || System.out.checkError()) {
                throw new IOException("Cannot write "
                        + (null == target ? "standard output" : target));
            }
        } catch (FileNotFoundException e) {
            System.err.println(e.getMessage());
            // Once the reader is open, only the target can be missing.
            code = null == reader ? ExitCode.NoInput : ExitCode.OutputFile;
        } catch (IOException e) {
            // Read failures and the write check above both end here with status 74.
            System.err.println(e.getMessage());
            code = ExitCode.IOError;
        }
    }

    /**
     * <p>Passes arguments and calls the program.
     * Also checks parameters for the {@code --help} option
     * and prints usage help.</p>
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // The parser takes its option and argument definitions from this object's annotated
        // fields.
        Commander commander = new Commander();
        CmdLineParser parser = new CmdLineParser(commander);

        try {
            parser.parseArgument(args);
            // Help skips checkFiles and run; with the status still OK, the usage text goes to
            // standard output and the program exits with 0.
            if (commander.isHelp()) {
                commander.setExitMessage(printUsage(parser, null));
            } else {
                checkFiles(parser, commander, source, target);

                // join blocks until run returns; an interrupt during the wait gives status 70.
                Thread thread = new Thread(commander, "commander");

                thread.start();
                thread.join();
            }
        } catch (CmdLineException e) {
            commander.setExitMessage(printUsage(parser, e.getMessage()));
            // Keeps the status checkFiles set. Example: a missing source "x.md" leaves 66 with
            // "File x.md not exists" and the usage text, while an unknown flag gives 64.
            if (ExitCode.OK == commander.getExitCode()) {
                commander.setExitCode(ExitCode.Usage);
            }
        } catch (IOException e) {
            commander.setExitMessage(e.getMessage());
            commander.setExitCode(ExitCode.IOError);
        } catch (InterruptedException e) {
            commander.setExitMessage(e.getLocalizedMessage());
            commander.setExitCode(ExitCode.Internal);
        }

        // Reads the static status directly: a message goes to standard error only on failure,
        // otherwise to standard output.
        if (!ExitCode.OK.equals(code) && null != commander.getExitMessage()) {
            System.err.println(commander.getExitMessage());
        } else if (null != commander.getExitMessage()) {
            System.out.println(commander.getExitMessage());
        }
        // The process status is the enum's number, such as 0, 64 or 74.
        System.exit(commander.getExitCode().getCode());
    }

    /**
     * Builds the optional error line, then a fixed synopsis, then args4j's generated option list,
     * captured through a byte stream and decoded with the platform charset.
     */
    private static String printUsage(CmdLineParser parser, String message) {
        StringBuilder builder = new StringBuilder();
        ByteArrayOutputStream ostr = new ByteArrayOutputStream();

        parser.printUsage(ostr);
        if (null != message) {
            builder.append(message).append('\n');
        }
        builder.append(""
            + "\nUsage:\n"
            + "pegdown [ ( [-a] [-l] [-w] [-q] [-s] [-p] [-t] [-b] [-i] [-o] [-h] | [--all] ) | --none | --help ]\n"
            + "\t [ source [ target ] ]\n"
            + "\nOptions and arguments:\n");

        builder.append(ostr.toString());

        return builder.toString();
    }

    /**
     * The source must exist and be a regular file. The target may be absent, since FileWriter can
     * create it, but an existing target must be a regular file. The status is set before each
     * throw so main does not turn it into a usage error. Example: a directory as target gives 73.
     */
    private static void checkFiles(CmdLineParser parser,
            Commander commander,
            String source, String target)
            throws IOException, CmdLineException {
        File file;
        String issue = null;

        if (null != source) {
            file = new File(source);
            if (!file.exists()) {
                issue = "File " + source + " not exists";
            } else if (! file.isFile()) {
                issue = "File " + source + " is not a normal file";
            }
            if (null != issue) {
                commander.setExitCode(ExitCode.NoInput);
                throw new CmdLineException(parser, issue);
            }
        }
        if (null != target) {
            file = new File(target);
            if (file.exists()
                    && (! file.isFile())) {
                issue = "File " + target + " is not a normal file";
            }
            // A source problem has already thrown, so a non-null issue here can only come from the
            // target.
            if (null != issue) {
                commander.setExitCode(ExitCode.OutputFile);
                throw new CmdLineException(parser, issue);
            }
        }
    }

    /**
     * ORs one bit per flag. For example, "-a -t" gives ABBREVIATIONS | TABLES, and no flags give
     * NONE, which run treats as "use the defaults".
     */
    private int getExtensions() {
        int pattern = Extensions.NONE;

        // OR cannot clear a bit, and repeating a bit changes nothing, so flags can be given
        // together or twice in any order.
        if (abbreviations) {
            pattern |= Extensions.ABBREVIATIONS;
        }

        if (autolinks) {
            pattern |= Extensions.AUTOLINKS;
        }

        if (hardwraps) {
            pattern |= Extensions.HARDWRAPS;
        }

        if (quotes) {
            pattern |= Extensions.QUOTES;
        }
        if (smarts) {
            pattern |= Extensions.SMARTS;
        }
        // smartypants are both, smart quotes and smarts
        if (smartypants) {
            // SMARTYPANTS is SMARTS | QUOTES, the same bits as -s and -q together.
            pattern |= Extensions.SMARTYPANTS;
        }

        if (tables) {
            pattern |= Extensions.TABLES;
        }

        // suppressions of sets of html tags
        if (noBlocks) {
            // The suppression bits sit above ALL, so --all never sets them.
            pattern |= Extensions.SUPPRESS_HTML_BLOCKS;
        }
        if (noInline) {
            pattern |= Extensions.SUPPRESS_INLINE_HTML;
        }
        if (noHypertext) {
            pattern |= Extensions.SUPPRESS_ALL_HTML;
        }

        return pattern;
    }

    public ExitCode getExitCode() {
        return code;
    }

    /**
     * Writes the static field, so every instance and both threads share one status.
     */
    public void setExitCode(ExitCode code) {
        Commander.code = code;
    }

    public String getExitMessage() {
        return message;
    }

    /**
     * Also static, shared like the exit code.
     */
    public void setExitMessage(final String message) {
        Commander.message = message;
    }

    /**
     * True only when --help was given on the command line.
     */
    public boolean isHelp() {
        return help;
    }
}
