/*
 * Immutable result of converting an EventFlow application to StreamSQL: the text, a success flag
 * and the first warning, all fixed by the constructor.
 */
package com.melnodor.sb.convert;

/**
 * The StreamSQL text an EventFlow application was converted to, whether the conversion was
 * complete (no warnings), and the first warning when it was not.
 */
public class ConversionResults
{
    private final String text;
    private final boolean success;
    private final String firstWarning;

    public ConversionResults(String text, boolean success, String firstWarning)
    {
        this.text = text;
        this.success = success;
        this.firstWarning = firstWarning;
    }

    public String getText()
    {
        return text;
    }

    /**
     * True when everything was converted without warnings.
     */
    public boolean isSuccess()
    {
        return success;
    }

    /**
     * The first warning, or null.
     */
    public String getFirstWarning()
    {
        return firstWarning;
    }

    @Override
    public String toString()
    {
        // Gives just the converted text, so the object can be printed or concatenated as the
        // StreamSQL itself.
        return text;
    }
}
