/*
 * Collects a program's options and always adds -h/--help. It parses arguments with commons-cli's
 * DefaultParser after rewriting bare flags whose value is optional. Help, parse mistakes and
 * positional arguments given to parseForNamedOptionsOnly all end in onHandleExit. printHelp builds
 * the usage line from the command name and the HelpOptions returned by newHelpOptions, so those
 * must be set before parsing for help to show them. When an overridden onHandleExit returns, the
 * parse methods return null or an empty array instead.
 */
package com.melnodor.sb.util;

import java.io.PrintWriter;
import java.util.Collection;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The command line of a program: its options (commons-cli), -h/--help, and the usage text printed
 * for help and for mistakes. A mistake prints the reason and the usage to stderr and exits with 1
 * (through {@link #onHandleExit(int)}, which a program may override).
 */
public class CLI {

    /** Exit code for a command line that cannot be parsed. */
    public static final int EXIT_USAGE = 1;

    private final String cmdName;
    private final Options options = new Options();
    /**
     * There is one HelpOptions per CLI, and newHelpOptions hands out this same instance, so
     * chained settings land here.
     */
    private final HelpOptions help = new HelpOptions();

    public CLI(String cmdName, Option... opts) {
        this.cmdName = cmdName;
        for (Option o : opts)
            options.addOption(o);
        // The help flag is always present, and parseOptions looks for it by its short name "h".
        options.addOption(new Option("h", "help", false, "Print this help and exit."));
    }

    /** An option that takes a value; chain argName(..) and optionalArg(..) to refine it. */
    public static ArgOption newArgOption(String opt, String longOpt, String description) {
        return new ArgOption(opt, longOpt, description);
    }

    /** The -J option: -J&lt;jvm-option&gt;, repeatable, for the JVM that runs the program. */
    public static Option newJVMJOption(String description, String argName) {
        // -J has no long name, so parseOptions never rewrites it, even if it is made optional.
        return newArgOption("J", null, description).argName(argName);
    }

    /** Adds every value given to the option (it may be repeated) to the list. */
    public static void addOptionValues(Collection<String> values, Option o) {
        // getValues gives null when the option had no value, and then nothing is added.
        String[] v = o.getValues();
        if (v != null)
            for (String s : v)
                values.add(s);
    }

    /** The options of the help text (header, footer, syntax line), for chained setting. */
    public HelpOptions newHelpOptions() {
        return help;
    }

    /**
     * Parses the arguments. -h/--help prints the help and exits with 0; a mistake prints the
     * reason and the usage and exits with {@link #EXIT_USAGE}. Returns null only when an overridden
     * {@link #onHandleExit(int)} returned.
     */
    public CommandLine parseOptions(String[] args) {
        CommandLine cl;
        // Parsing works on a copy, so the caller's array is never rewritten; a null array parses
        // as no arguments.
        String[] a = args == null ? new String[0] : args.clone();
        // an optional value must be attached (-tVALUE, --typecheck=VALUE), as with getopt: the
        // token after a bare -t is a positional argument (sbargen -t app.sbapp)
        for (int i = 0; i < a.length && !"--".equals(a[i]); i++) {
            // A token such as -t or --typecheck is looked up by its name with the dashes removed.
            // A token with an attached value, such as -tVALUE or --typecheck=VALUE, either finds
            // no option or fails the length test below, and is left alone.
            Option o = a[i].startsWith("-") ? options.getOption(a[i].replaceFirst("^--?", "")) : null;
            // Only an exact -t or --typecheck of an optional-value option with a long name is
            // rewritten. It becomes --typecheck= with an empty value, so DefaultParser cannot take
            // the next token as the option's value. For example, -t app.sbapp leaves app.sbapp as
            // a positional argument.
            if (o != null && o.hasOptionalArg() && o.getLongOpt() != null && (a[i].length() == 2 || a[i].startsWith("--")))
                a[i] = "--" + o.getLongOpt() + "=";
        }
        try {
            cl = new DefaultParser().parse(options, a);
        } catch (ParseException e) {
            // This return is reached only when onHandleExit returns instead of ending the JVM.
            exitWithUsageMessage(EXIT_USAGE, e.getMessage());
            return null;
        }
        // Help is checked only after a successful parse, so a mistake elsewhere on the line wins
        // over -h.
        if (cl.hasOption("h")) {
            printHelp(new PrintWriter(System.out, true));
            onHandleExit(0);
            return null;
        }
        return cl;
    }

    /** Parses the arguments, which must all be options (a positional argument is a mistake). */
    public Option[] parseForNamedOptionsOnly(String[] args) {
        // A null result means the exit was already handled, so an empty array is returned.
        CommandLine cl = parseOptions(args);
        if (cl == null)
            return new Option[0];
        // Only the first stray argument is named in the message.
        if (cl.getArgs().length > 0) {
            exitWithUsageMessage(EXIT_USAGE, Msg.format("Unexpected argument: {0}", cl.getArgs()[0]));
            return new Option[0];
        }
        return cl.getOptions();
    }

    /** Prints the message and the usage to stderr, then exits with the code. */
    public void exitWithUsageMessage(int exitCode, String message) {
        // With a null message, only the usage is printed, with no "name: " line.
        if (message != null)
            System.err.println(cmdName + ": " + message);
        printHelp(new PrintWriter(System.err, true));
        onHandleExit(exitCode);
    }

    /** Prints the usage to stderr after a mistake the caller reported, then exits with {@link #EXIT_USAGE}. */
    public void showUsageDiagnostic() {
        printHelp(new PrintWriter(System.err, true));
        onHandleExit(EXIT_USAGE);
    }

    /** Ends the program with the code; override to do otherwise (e.g. throw in tests). */
    protected void onHandleExit(int exitCode) {
        System.exit(exitCode);
    }

    private void printHelp(PrintWriter w) {
        HelpFormatter f = new HelpFormatter();
        // If no syntax was set, the usage line is the command name followed by " [OPTIONS]".
        String syntax = cmdName + (help.syntax == null ? " [OPTIONS]" : " " + help.syntax);
        // The last argument, false, stops HelpFormatter from generating its own usage, so the
        // syntax is printed as given.
        f.printHelp(w, HelpFormatter.DEFAULT_WIDTH, syntax,
            help.header == null ? null : help.header.toString(), options,
            HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD,
            help.footer == null ? null : help.footer.toString(), false);
        w.flush();
    }

    /** The parts of the help text around the option list. */
    public static class HelpOptions {
        private CharSequence header;
        private CharSequence footer;
        private String syntax;

        public HelpOptions header(CharSequence text) {
            this.header = text;
            return this;
        }

        public HelpOptions footer(CharSequence text) {
            this.footer = text;
            return this;
        }

        /** The text after the command name in the usage line, e.g. "[OPTIONS] file". */
        public HelpOptions commandLineSyntax(String syntax) {
            this.syntax = syntax;
            return this;
        }
    }

    /** A value-taking option whose argument name and optionality can be set in a chain. */
    public static class ArgOption extends Option {
        private static final long serialVersionUID = 1L;

        public ArgOption(String opt, String longOpt, String description) {
            // The option is always created as taking a value; optionalArg only decides whether
            // that value may be left out.
            super(opt, longOpt, true, description);
        }

        public ArgOption argName(String name) {
            setArgName(name);
            return this;
        }

        /** Whether the value may be left out (e.g. "-d" alone or "-d value"). */
        public ArgOption optionalArg(boolean optional) {
            setOptionalArg(optional);
            return this;
        }
    }

    /** A header that lists several ways of calling the command, one per line. */
    public static class MultiCaseHelp implements CharSequence {
        private final String text;

        /**
         * For cmdName "run" and cases "a" and "b", the text is "Usage:", then "  run a" and "  run
         * b" on lines of their own, ending in a newline. The text is fixed here, and the
         * CharSequence methods only read it.
         */
        public MultiCaseHelp(String cmdName, CharSequence[] cases) {
            StringBuilder sb = new StringBuilder("Usage:");
            for (CharSequence c : cases)
                sb.append('\n').append("  ").append(cmdName).append(' ').append(c);
            sb.append('\n');
            this.text = sb.toString();
        }

        public int length() {
            return text.length();
        }

        public char charAt(int index) {
            return text.charAt(index);
        }

        public CharSequence subSequence(int start, int end) {
            return text.subSequence(start, end);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
