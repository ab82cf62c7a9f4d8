/*
 * Pairs a template with an optional lower and upper bound. toString prints the template alone when
 * neither bound is set, with BEFORE when only the max bound is set, and otherwise with AFTER and
 * the min bound.
 */
package com.melnodor.sb.pattern;

public class OrderedTemplate {
    private final Template template;
    private final Bound minBound;
    private final Bound maxBound;
    public OrderedTemplate(Template template, Bound minBound, Bound maxBound) {
        this.template = template;
        this.minBound = minBound;
        this.maxBound = maxBound;
    }
    public Template getTemplate() {
        return template;
    }
    public Bound getMinBound() {
        return minBound;
    }
    public Bound getMaxBound() {
        return maxBound;
    }
    
    @Override public String toString() {
        if(minBound == null && maxBound == null)
            return template.toString();
        if(minBound == null)
            return "(" + template + " BEFORE " + maxBound + ")";
        // When both bounds are set, only the min bound appears in the text.
        return "(" + template + " AFTER " + minBound + ")";
    }
}
