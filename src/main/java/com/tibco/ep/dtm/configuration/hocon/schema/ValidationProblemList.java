/*
 * Collects validation problems in the order they are added and keeps a running count of the errors
 * among them, so hasErrors and getErrorCount stay cheap however long the list grows. Every
 * insertion, including both addAll overloads, goes through add. That is what keeps the count in
 * step with the list. Warnings are stored but not counted.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The problems collected by a load or a validation, in the order found.
 */
public class ValidationProblemList implements Iterable<ValidationProblem>
{
    private final List<ValidationProblem> problems = new ArrayList<>();
    /**
     * The number of stored problems whose isError is true. Only add changes it, so size minus this
     * count is the number of non-error problems.
     */
    private int errorCount;

    public void add(ValidationProblem problem)
    {
        problems.add(problem);
        if (problem.isError())
        {
            errorCount++;
        }
    }

    public void addAll(ValidationProblemList other)
    {
        for (ValidationProblem p : other)
        {
            add(p);
        }
    }

    public void addAll(Collection<ValidationProblem> other)
    {
        for (ValidationProblem p : other)
        {
            add(p);
        }
    }

    public int getErrorCount()
    {
        return errorCount;
    }

    public boolean hasErrors()
    {
        return errorCount > 0;
    }

    public int size()
    {
        return problems.size();
    }

    public boolean isEmpty()
    {
        return problems.isEmpty();
    }

    public List<ValidationProblem> getProblems()
    {
        // Returns a copy, so callers can change the returned list without touching this one or its
        // error count.
        return new ArrayList<>(problems);
    }

    /** @return each problem as one line */
    public List<String> getFormattedProblems()
    {
        List<String> result = new ArrayList<>();
        for (ValidationProblem p : problems)
        {
            result.add(p.toString());
        }
        return result;
    }

    /** @return an exception whose message lists every problem, one a line */
    public ValidationException toException()
    {
        return new ValidationException(String.join("\n", getFormattedProblems()));
    }

    @Override
    public Iterator<ValidationProblem> iterator()
    {
        return problems.iterator();
    }

    @Override
    public String toString()
    {
        return String.join("\n", getFormattedProblems());
    }
}
