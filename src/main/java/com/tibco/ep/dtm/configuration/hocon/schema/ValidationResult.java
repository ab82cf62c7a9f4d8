/*
 * Wraps the problem list of one validation and forwards every query to it. The list is held by
 * reference, not copied, so problems added to it later also show up here.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.List;

/**
 * The outcome of validating a configuration: the problems found (errors and warnings).
 */
public class ValidationResult
{
    private final ValidationProblemList problems;

    public ValidationResult(ValidationProblemList problems)
    {
        this.problems = problems;
    }

    public boolean hasErrors()
    {
        return problems.hasErrors();
    }

    public ValidationProblemList getProblems()
    {
        return problems;
    }

    /** @return each problem as one line: severity, origin (with line) and message */
    public List<String> getFormattedProblems()
    {
        return problems.getFormattedProblems();
    }
}
