package com.ixretia.policy.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversion of exceptions to and from their printed stack trace.
 */
public final class ExceptionHelper {

    private static final String CAUSED_BY = "Caused by: ";

    private static final String SUPPRESSED = "Suppressed: ";

    /** <code>at [module/]pkg.Class.method(source)</code> */
    private static final Pattern FRAME = Pattern.compile("at\\s+(?:\\S*/)?([^\\s(/]+)\\.([^\\s.(]+)\\((.*)\\)");

    /** <code>... 12 more</code> */
    private static final Pattern MORE = Pattern.compile("\\.\\.\\.\\s+(\\d+)\\s+more");

    private ExceptionHelper() {
    }

    /**
     * Returns the full stack trace text of a throwable, as printed by
     * {@link Throwable#printStackTrace()}.
     *
     * @param throwable the throwable, may be null
     * @return the stack trace text, null for a null throwable
     */
    public static String toString(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        throwable.printStackTrace(printer);
        printer.flush();
        return writer.toString();
    }

    /**
     * Rebuilds a throwable from its printed stack trace. The result is a plain
     * {@link Throwable} whose message is the header text (e.g.
     * <code>java.io.IOException: message</code>, including any further message lines
     * before the first frame), whose stack trace is parsed from the <code>at ...</code>
     * lines, whose cause is parsed from the <code>Caused by:</code> part and whose
     * suppressed throwables are parsed from the <code>Suppressed:</code> parts.
     *
     * @param printedStackTrace the text printed by {@link Throwable#printStackTrace()}
     * @return the throwable, null when the text is null or blank
     */
    public static Throwable parseException(String printedStackTrace) {
        if (printedStackTrace == null) {
            return null;
        }
        // Accepts any of the three line-break conventions.
        String[] lines = printedStackTrace.split("\r\n|\r|\n");
        // A one-element array, so that the recursive calls for causes and suppressed parts advance
        // the same position.
        int[] cursor = new int[] { 0 };
        // Leading blank lines are skipped; text made only of blank lines gives null.
        while (cursor[0] < lines.length && lines[cursor[0]].trim().length() == 0) {
            cursor[0]++;
        }
        if (cursor[0] == lines.length) {
            return null;
        }
        // The indent of the first header is the level at which frames and Caused by lines belong
        // to the top throwable.
        return parse(lines, cursor, indentOf(lines[cursor[0]]), "", new StackTraceElement[0]);
    }

    /**
     * Parses the throwable whose header line is at the cursor and leaves the cursor after it.
     */
    private static Throwable parse(String[] lines, int[] cursor, int indent, String prefix,
            StackTraceElement[] enclosingTrace) {
        // The header text without its prefix. Lines up to the first frame, "... n more", Caused by
        // or Suppressed line become further message lines with their indentation kept. Trailing
        // whitespace is trimmed afterwards.
        StringBuilder message = new StringBuilder(lines[cursor[0]++].trim().substring(prefix.length()));
        while (cursor[0] < lines.length && !isStructural(lines[cursor[0]].trim())) {
            message.append('\n').append(lines[cursor[0]++]);
        }
        int end = message.length();
        while (end > 0 && Character.isWhitespace(message.charAt(end - 1))) {
            end--;
        }
        message.setLength(end);
        Throwable result = new Throwable(message.toString());
        List<StackTraceElement> frames = new ArrayList<StackTraceElement>();
        List<Throwable> suppressed = new ArrayList<Throwable>();
        Throwable cause = null;
        // The loop ends once a cause is parsed: a Caused by part comes last for its throwable, and
        // its recursive parse has consumed the lines at that level.
        while (cursor[0] < lines.length && cause == null) {
            String line = lines[cursor[0]];
            String text = line.trim();
            int lineIndent = indentOf(line);
            Matcher frame = FRAME.matcher(text);
            Matcher more = MORE.matcher(text);
            if (lineIndent >= indent && frame.matches()) {
                frames.add(createFrame(frame.group(1), frame.group(2), frame.group(3)));
                cursor[0]++;
            } else if (lineIndent >= indent && more.matches()) {
                // "... n more" stands for the last n frames of the enclosing trace. For example,
                // with 10 enclosing frames, "... 3 more" appends frames 7 to 9. n is capped at the
                // enclosing length.
                int n = Math.min(Integer.parseInt(more.group(1)), enclosingTrace.length);
                frames.addAll(Arrays.asList(enclosingTrace).subList(enclosingTrace.length - n, enclosingTrace.length));
                cursor[0]++;
            } else if (lineIndent > indent && text.startsWith(SUPPRESSED)) {
                suppressed.add(parse(lines, cursor, lineIndent, SUPPRESSED, frames.toArray(new StackTraceElement[0])));
            } else if (lineIndent == indent && text.startsWith(CAUSED_BY)) {
                cause = parse(lines, cursor, lineIndent, CAUSED_BY, frames.toArray(new StackTraceElement[0]));
            } else if (lineIndent <= indent) {
                break;
            } else {
                // Deeper lines that fit no pattern are skipped.
                cursor[0]++;
            }
        }
        result.setStackTrace(frames.toArray(new StackTraceElement[frames.size()]));
        if (cause != null) {
            result.initCause(cause);
        }
        for (Throwable t : suppressed) {
            result.addSuppressed(t);
        }
        return result;
    }

    private static boolean isStructural(String text) {
        return FRAME.matcher(text).matches() || MORE.matcher(text).matches()
                || text.startsWith(CAUSED_BY) || text.startsWith(SUPPRESSED);
    }

    private static StackTraceElement createFrame(String className, String method, String source) {
        String fileName = null;
        int line = -1;
        // -2 is the line number that marks a native method in StackTraceElement. Unknown Source
        // keeps the file null and the line -1.
        if ("Native Method".equals(source)) {
            line = -2;
        } else if (!"Unknown Source".equals(source)) {
            int colon = source.lastIndexOf(':');
            fileName = source;
            if (colon > 0) {
                try {
                    line = Integer.parseInt(source.substring(colon + 1));
                    fileName = source.substring(0, colon);
                } catch (NumberFormatException e) {
                    // no line number
                }
            }
        }
        return new StackTraceElement(className, method, fileName, line);
    }

    private static int indentOf(String line) {
        int i = 0;
        while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
            i++;
        }
        return i;
    }
}
