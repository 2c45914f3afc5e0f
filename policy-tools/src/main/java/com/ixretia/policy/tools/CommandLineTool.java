/*
 * Shared base for command-line tools. The constructor takes the bean factory with
 * BeanFactoryHelper.use() and registers -h and -q; process(String[]) parses the arguments with a
 * POSIX parser and passes them to process(CommandLine), which an override such as RenderTool's
 * calls first before reading its own options. mainImpl wraps a run so any exception becomes a
 * printed error and exit status 1, while a caller of process(String[]) outside mainImpl gets
 * errors thrown back. help(), throwError and mainImpl each release the bean factory before
 * leaving. All output goes through getWrappedStream(): the log file when set, otherwise an
 * unclosable standard output.
 */
package com.ixretia.policy.tools;

import com.hp.ixretia.spring.BeanFactoryHelper;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.hp.ixretia.http.BasicCredentials;
import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.localization.L10n;

public abstract class CommandLineTool {

    protected static String FILE_SCHEME = "file:/";
    protected static String FILE_SCHEME_NAME = "file";

    protected static String FILE_DELIMITER = "/";

    protected String name;
    protected String shortDescription;
    protected String syntax;
    protected String description;
    protected Options options;
    /**
     * Set by -q; it silences info() and the stack trace in mainImpl, but warn() and error() still
     * print.
     */
    protected boolean quiet;
    /**
     * When null, output goes to standard output through UnclosablePrintStream.STDOUT.
     */
    protected PrintStream logFile;
    /**
     * Filled from the -r entries in process(CommandLine).
     */
    protected CredentialsList credentials = new CredentialsList();
    /**
     * Starts at 1 and is changed only through setExitCode; the exits in this class pass their own
     * codes straight to System.exit.
     */
    private int exitCode = 1;
    // set by mainImpl; a tool run through process(String[]) (Ant tasks) throws its errors instead of exiting
    private boolean exitOnError;

    protected CommandLineTool(String name) {
        // Paired with the BeanFactoryHelper.release() calls in help(), throwError and mainImpl.
        BeanFactoryHelper.use();
        this.name = name;
        options = new Options();
        options.addOption("h", "help", false, new L10n("tool.print-message").getString());
        options.addOption("q", "quiet", false, new L10n("tool.be-less-verbose").getString());
    }

    public void help() {
        HelpFormatter hf = new HelpFormatter();

        hf.defaultSyntaxPrefix = new L10n("tool.usage").getString();
        hf.defaultOptPrefix = " -";

        PrintWriter writer = new PrintWriter(getWrappedStream());
        // Wraps the text at 74 columns; the short description is printed as the header only when
        // it is set.
        hf.printHelp(writer, /*width*/ 74,
                /*syntax*/ syntax + "\n",
                /*usage*/ (shortDescription != null) ? shortDescription + "\n" : null,
                options,
                /*leftPadding*/ 1,
                /*descPadding*/ 3,
                /*footer*/ null
                );
        if (description != null) {
            writer.println();
            writer.println(description);
        }
        // Flushed rather than closed, because closing the writer would also close a log file
        // behind it.
        writer.flush();
        BeanFactoryHelper.release();
        // The JVM stops here with status 0, so code after any help() call never runs.
        System.exit(0);
    }

    public void info(String message) {
        if (!quiet) {
            getWrappedStream().println(message);
        }
    }

    public PrintStream getWrappedStream() {
        return logFile == null ? UnclosablePrintStream.STDOUT : logFile;
    }

    public void warn(String message) {
        getWrappedStream().println(new L10n("tool.warning").arg(message).getString());
    }

    public void error(String message) {
        getWrappedStream().println(new L10n("tool.error").arg(message).getString());
    }

    public void throwError(String message) {
        error(message);
        BeanFactoryHelper.release();
        // In a run started by mainImpl the VM exits with status 1; otherwise the message comes
        // back as an IllegalStateException, so throwError never returns normally.
        if (!exitOnError) {
            throw new IllegalStateException(message);
        }
        System.exit(1);
    }

    /**
       Parse <cite>username:password</cite> string and return separately
       @param c - <cite>username:password</cite>
       @return username/password pair
    */
    protected String[] parseCredentials(String c) throws ParseException {
        // Splits at the first colon, so 'bob:pa:ss' gives ['bob', 'pa:ss']; a missing colon, an
        // empty user name and an empty password each raise their own ParseException.
        int colon = c.indexOf(':');

        if (colon == -1) {
            throw new ParseException(
                    new L10n("tool.credentials.format-cred").getString()
                );
        } else if (colon == 0) {
            throw new ParseException(
                    new L10n("tool.credentials.missing-username").getString()
                );
        } else if (colon == c.length() - 1) {
            throw new ParseException(
                    new L10n("tool.credentials.missing-password").getString()
                );
        }
        String[] np = new String[2];
        np[0] = c.substring(0, colon);
        np[1] = c.substring(colon + 1);
        return np;
    }

    protected String[] getOptionValues(String value) {
        if (value == null) {
            // A missing option value gives an empty array, so callers can loop without a null
            // check.
            return new String[0];
        }
        try {
            // Runs of spaces and commas separate values, so 'a, b,,c' gives ['a', 'b', 'c']; a
            // leading separator yields an empty first element.
            return value.split("[ ,]+");
        } catch (PatternSyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    protected void process(CommandLine line) throws Exception {
        // help() exits the VM, so the remaining options are not read when -h is given.
        if (line.hasOption("h")) {
            help();
        }

        if (line.hasOption("q")) {
            quiet = true;
        }

        // The base constructor registers only -h and -q; -r is read here as a list of
        // uri=user:password entries.
        if (line.hasOption('r')) {
            String[] tripplets = getOptionValues(line.getOptionValue('r'));

            for (int i = 0; i < tripplets.length; i++) {
                int pos = tripplets[i].indexOf('=');

                if (pos > 0 && pos < tripplets[i].length()) {
                    String[] np = parseCredentials(tripplets[i].substring(pos + 1));
                    credentials.addCredentials(
                            new BasicCredentials(
                                    URI.create(tripplets[i].substring(0, pos)), np[0], np[1])
                            );
                } else {
                    throw new ParseException(new L10n("tool.credentials.format-full").getString());
                }
            }
        }
    }

    /**
       @param args - arguments
     */
    public void process(String[] args) throws Exception {
        // With no arguments the usage text is printed and the VM exits with status 0.
        if (args.length == 0) {
            help();
        }

        try {
            // Because stopAtNonOption is false, an unknown option raises
            // UnrecognizedOptionException instead of ending option parsing.
            CommandLine line = new PosixParser().parse(options, args, /* stopAtNoneOption=*/ false);
            process(line);
        } catch (MissingArgumentException e) {
            throwError(e.getLocalizedMessage()); // invoked method finishes VM after printing message
        } catch (UnrecognizedOptionException e) {
            throwError(e.getLocalizedMessage()); // invoked method finishes VM after printing message
        }
    }

    protected void mainImpl(String[] args) {
        // Marks this as a command-line run, so throwError exits the VM instead of throwing.
        exitOnError = true;
        try {
            process(args);
        } catch (Exception e) {
            // -q hides the stack trace, but the one-line error below is always printed.
            if (!quiet) {
                e.printStackTrace(getWrappedStream());
                getWrappedStream().println();
            }
            error(e.toString());
            BeanFactoryHelper.release();
            System.exit(1);
            return;
        } finally {
            // Also runs when process returns normally, so the bean factory is released on success
            // as well.
            BeanFactoryHelper.release();
        }
    }

    /**
     * Converts uri into file URI
     *
     * @param uri URI which might denote file
     * @return translated uri
     * @throws URISyntaxException if syntax of given uri is not correct
     */
    protected static String getFileUri(String uri) throws URISyntaxException, IOException {
        // A ':' as the second character is taken as a drive-letter path such as 'C:\a.xml' and
        // canonicalized directly.
        if (uri.length() < 2 || uri.charAt(1) != ':') {
            URI u = null;

            // Scans only up to the first ':', '?', '#', '/' or '\'; only a ':' seen first makes
            // the string a URI with a scheme. Setting i to Integer.MAX_VALUE - 1 ends the loop
            // after the increment.
            for (int i = 0; i < uri.length(); i++) {
                switch (uri.charAt(i)) {
                    case ':':
                        u = new URI(uri);
                        // fall through

                    case '?':
                    case '#':
                    case '/':
                    case '\\':
                        i = Integer.MAX_VALUE - 1;
                        break;
                }
            }
            // Without a scheme, 'reports/a.xml' stops at '/' and is treated as a local path.
            if (u == null) {
                return getCanonicalFileUri(uri);
            } else if (u.isAbsolute()) {
                if (!FILE_SCHEME_NAME.equals(u.getScheme())) {
                    return uri;
                }
                String path = u.getPath();

                // An opaque URI such as 'file:a.xml' has no path, so its scheme-specific part
                // 'a.xml' is used.
                if (path == null) {
                    path = u.getSchemeSpecificPart();
                }
                return getCanonicalFileUri(path);
            }
            return getCanonicalFileUri(u.getPath());
        }
        return getCanonicalFileUri(uri);
    }

    /**
     * Converts file path into canonical absolute file URI
     *
     * @param path path to file or directory
     * @return abosolute URI corresponding to given path
     */
    protected static String getCanonicalFileUri(String path) throws IOException {
        try {
            // Resolves '.', '..' and symbolic links; an existing file becomes a URI such as
            // 'file:/tmp/a.xml', while a missing or unresolvable path is returned exactly as
            // given.
            File file = new File(path).getCanonicalFile();

            if (!file.exists()) return path;
            return file.toURI().toString();
        } catch (IOException exc) {
            return path;
        }
    }

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    // Print stream whose close() does nothing, so System.out and System.err stay open.
    protected static final class UnclosablePrintStream extends PrintStream {

        /**
         * Built once at class load around System.out; getWrappedStream returns this shared
         * instance.
         */
        public static final UnclosablePrintStream STDOUT = new UnclosablePrintStream(System.out);
        public static final UnclosablePrintStream STDERR = new UnclosablePrintStream(System.err);

        public UnclosablePrintStream(PrintStream s) {
            super(s);
        }

        @Override
        public void close() {
        }
    }
}
