/*
 * Wraps a commons-cli Options set that is built once from the given Option array. The static
 * helpers build options with a one-letter short name and a long name. Each parse call runs a new
 * DefaultParser over the argument array.
 */
package com.melnodor.sb.sbd.net.handlers;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Parses the option arguments that admin commands carry as XML-RPC parameters ("-p x",
 * "--traceStreamPattern=x", flags and positional arguments) with commons-cli.
 */
public class OptionParser {
    private final Options options = new Options();

    public OptionParser(Option[] opts) {
        for (Option o : opts) {
            options.addOption(o);
        }
    }

    /** An option with one value, e.g. -f file or --traceFileBase=file. */
    public static Option argOption(String longName, char shortName) {
        // The char becomes the short name; for example, ("file", 'f') accepts both -f x and
        // --file=x.
        return Option.builder(String.valueOf(shortName)).longOpt(longName).hasArg().build();
    }

    /** An option with one value that may be given several times; each occurrence is one Option of the result. */
    public static Option multiArgOption(String longName, char shortName) {
        // Differs from argOption only in setting the value's display name to the long name.
        return Option.builder(String.valueOf(shortName)).longOpt(longName).hasArg().argName(longName).build();
    }

    /** An option without value. */
    public static Option flagOption(String longName, char shortName) {
        return Option.builder(String.valueOf(shortName)).longOpt(longName).build();
    }

    /**
     * @return the options in the order given, and the positional arguments (getArgs)
     * @throws ParseException on an unknown option or a missing value
     */
    public CommandLine parse(String[] args) throws ParseException {
        // A null argument array is parsed as an empty one, which gives a CommandLine with no
        // options and no arguments.
        return new DefaultParser().parse(options, args == null ? new String[0] : args);
    }
}
