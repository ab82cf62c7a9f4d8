/*
 * Shared argument handling and execution for node installation commands. run first calls verify,
 * which walks the argument array through verifyArgument; each call consumes an argument and its
 * value and returns the next index. verify then checks the parsed paths, and only after that does
 * the subclass's execute run. The parsed values are set while the arguments are verified, so
 * before that every getter but the node name returns null. main accepts only the bootstrap command
 * and passes it the remaining arguments.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.ConfigException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the node installation commands: the arguments common to them ({@code -application}
 * archive, {@code -nodedeploy} configuration, {@code -substitutions name=value,...},
 * {@code -substitutionfile}, {@code -nodename}), their checking, and the run of the command.
 * A list argument takes a comma-separated value.
 */
abstract class AppCommand
{
    static final String APPLICATION_ARG = "-application";
    static final String NODE_DEPLOY_ARG = "-nodedeploy";
    static final String SUBSTITUTIONS_ARG = "-substitutions";
    static final String SUBSTITUTION_FILE_ARG = "-substitutionfile";
    static final String NODE_NAME_ARG = "-nodename";

    private final String[] m_arguments;
    private Path m_applicationFile;
    private Path m_nodeDeployFile;
    private Path m_substitutionVariablesFile;
    private String m_substitutionVariables;
    /**
     * Defaults to a system property, or to "A" when that property is unset; -nodename overrides
     * it.
     */
    private String m_nodeName = System.getProperty("com.lanbeto.platform.node.name", "A");

    protected AppCommand(String... args)
    {
        // Cloned so that later changes to the caller's array do not alter the arguments being
        // parsed.
        m_arguments = args.clone();
    }

    String[] getArguments()
    {
        return m_arguments;
    }

    Path getApplicationFile()
    {
        return m_applicationFile;
    }

    Path getNodeDeployFile()
    {
        return m_nodeDeployFile;
    }

    Path getSubstitutionVariablesFile()
    {
        return m_substitutionVariablesFile;
    }

    String getSubstitutionVariables()
    {
        return m_substitutionVariables;
    }

    String getNodeName()
    {
        return m_nodeName;
    }

    /**
     * Checks every argument, then that the application archive is given and the files exist.
     *
     * @throws ValidationException for a bad argument
     */
    protected void verify() throws ValidationException
    {
        // There is no increment here: the index advances by what verifyArgument returns, so an
        // override that returned its input unchanged would loop forever.
        for (int argc = 0; argc < m_arguments.length; )
        {
            argc = verifyArgument(argc);
        }
        if (m_applicationFile == null)
        {
            throw new ValidationException(NodeInstallMessageBundle.BASE_COMMAND_MISSING_APPLICATION);
        }
        // Files are checked only after all arguments are parsed. Optional files that were not
        // given are null and are skipped, and the first missing file is the one reported.
        for (Path p : Arrays.asList(m_applicationFile, m_nodeDeployFile, m_substitutionVariablesFile))
        {
            if (p != null && !Files.exists(p))
            {
                throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_FILE_NOT_FOUND, p));
            }
        }
    }

    /**
     * Checks the argument at argc (and its value).
     *
     * @return the index of the next argument
     * @throws ValidationException for an unknown argument or a missing value
     */
    protected int verifyArgument(int argc) throws ValidationException
    {
        String arg = m_arguments[argc];
        // Each known argument takes the next element as its value and moves on two places:
        // "-application a.zip -nodename B" goes from index 0 to 2 to 4 and ends. Repeating an
        // argument keeps the last value, and this switch rejects anything else, including a stray
        // value, as unknown.
        switch (arg)
        {
            case APPLICATION_ARG:
                verifyArgumentValuePresent(m_arguments, argc);
                m_applicationFile = Paths.get(m_arguments[argc + 1]);
                return argc + 2;
            case NODE_DEPLOY_ARG:
                verifyArgumentValuePresent(m_arguments, argc);
                m_nodeDeployFile = Paths.get(m_arguments[argc + 1]);
                return argc + 2;
            case SUBSTITUTIONS_ARG:
                verifyArgumentValuePresent(m_arguments, argc);
                m_substitutionVariables = m_arguments[argc + 1];
                return argc + 2;
            case SUBSTITUTION_FILE_ARG:
                verifyArgumentValuePresent(m_arguments, argc);
                m_substitutionVariablesFile = Paths.get(m_arguments[argc + 1]);
                return argc + 2;
            case NODE_NAME_ARG:
                verifyArgumentValuePresent(m_arguments, argc);
                m_nodeName = m_arguments[argc + 1];
                return argc + 2;
            default:
                throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_UNKNOWN_ARGUMENT, arg));
        }
    }

    /**
     * @throws ValidationException if the argument at argc has no value after it
     */
    protected void verifyArgumentValuePresent(String[] args, int argc) throws ValidationException
    {
        // A value counts as missing if the array ends or the next element starts with "-", so
        // "-nodename -x" fails and no value may begin with a dash.
        if (argc + 1 >= args.length || args[argc + 1].startsWith("-"))
        {
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_MISSING_VALUE, args[argc]));
        }
    }

    /**
     * Adds the comma-separated values of the list argument at argc to values.
     *
     * @return the index of the next argument
     */
    protected int verifyListArgument(String[] args, int argc, List<String> values) throws ValidationException
    {
        verifyArgumentValuePresent(args, argc);
        // Splits on commas and drops pieces that are blank after trimming, so "a, ,b," adds "a"
        // and "b". A value made only of commas adds nothing, which verifyArgumentValueSizeNonZero
        // can then reject.
        for (String v : args[argc + 1].split(","))
        {
            if (!v.trim().isEmpty())
            {
                values.add(v.trim());
            }
        }
        return argc + 2;
    }

    /**
     * @throws ValidationException if a list argument got no values
     */
    protected void verifyArgumentValueSizeNonZero(String argument, int size) throws ValidationException
    {
        if (size == 0)
        {
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_EMPTY_LIST, argument));
        }
    }

    /**
     * Does the command's work.
     */
    protected abstract void execute() throws ConfigException, ValidationException, IOException;

    /**
     * Checks the arguments and runs the command.
     *
     * @return 0, or 1 after printing why the command failed
     */
    int run()
    {
        // verify runs first so that execute sees the parsed fields. Only the four listed exception
        // types are turned into exit code 1; any other exception propagates.
        try
        {
            verify();
            execute();
            return 0;
        }
        catch (ValidationException | ConfigException | IOException | InternalErrorException e)
        {
            System.err.println(e.getMessage());
            return 1;
        }
    }

    /**
     * Runs a command: {@code bootstrap <arguments>}.
     */
    public static void main(String[] args)
    {
        // The first argument must name the command, and "bootstrap" is the only one accepted.
        if (args.length == 0 || !"bootstrap".equals(args[0]))
        {
            System.err.println("usage: bootstrap -application <archive> [-nodedeploy <file>] [-nodename <name>]"
                + " [-substitutions n=v,...] [-substitutionfile <file>] -requestedproperties <p>,...");
            System.exit(1);
        }
        // The process exit status is run's result, 0 or 1.
        System.exit(new BootstrapCommand(Arrays.copyOfRange(args, 1, args.length)).run());
    }
}
