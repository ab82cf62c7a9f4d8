/*
 * Wraps a java.net.URI that names a schema document or a place inside one. From it the class
 * derives related references: the document alone, a child JSON pointer, or another reference
 * resolved against this one. Opaque and classpath bases are resolved by hand; other bases use
 * URI.resolve. Equality and hashing ignore a trailing empty fragment, so "x#" and "x" are the same
 * key in maps and lists.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The identifier of a schema or of a part of one: a URI whose fragment, when present, is a JSON
 * pointer into the schema document ({@code #/definitions/foo}) or an anchor. A reference without
 * a scheme such as {@code com/example/Foo.schema} names a class path resource.
 */
public class SchemaReference
{
    /** Scheme of schemas loaded from the class path. */
    public static final String CLASSPATH_SCHEME = "classpath";

    private final URI uri;

    public SchemaReference(String reference) throws ValidationException
    {
        BasicUtils.assertNotNull("reference", reference);
        try
        {
            // A parse failure becomes a ValidationException that quotes the reference text, so the
            // report shows which reference was malformed.
            this.uri = new URI(reference);
        }
        catch (URISyntaxException e)
        {
            throw new ValidationException("invalid schema reference \"" + reference + "\": " + e.getMessage(), e);
        }
    }

    private SchemaReference(URI uri)
    {
        this.uri = uri;
    }

    public URI getURI()
    {
        return uri;
    }

    /** @return the fragment (JSON pointer or anchor) without '#', or null */
    public String getFragment()
    {
        return uri.getFragment();
    }

    /** @return true if this reference has a non-empty fragment */
    public boolean hasFragment()
    {
        return uri.getFragment() != null && !uri.getFragment().isEmpty();
    }

    /** @return this reference without its fragment: the document */
    public SchemaReference getBaseURIAsSchemaReference()
    {
        if (uri.getFragment() == null)
        {
            return this;
        }
        try
        {
            // The three-argument URI constructor with a null fragment drops the '#' entirely:
            // classpath:/a/B.schema#/definitions/x becomes classpath:/a/B.schema.
            return new SchemaReference(new URI(uri.getScheme(), uri.getSchemeSpecificPart(), null));
        }
        catch (URISyntaxException e)
        {
            return this;
        }
    }

    /**
     * @param elements path elements below this reference
     * @return the reference of a part of this schema: its JSON pointer extended by the elements
     */
    public SchemaReference createChildReference(String... elements)
    {
        StringBuilder fragment = new StringBuilder(uri.getFragment() == null ? "" : uri.getFragment());
        for (String e : elements)
        {
            // Each element is escaped as a JSON pointer token. "~" is replaced before "/" so that
            // the "~1" made for a slash is not turned into "~01". For example, element "a/b" under
            // #/definitions gives #/definitions/a~1b.
            fragment.append('/').append(e.replace("~", "~0").replace("/", "~1"));
        }
        try
        {
            return new SchemaReference(new URI(uri.getScheme(), uri.getSchemeSpecificPart(), fragment.toString()));
        }
        catch (URISyntaxException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @param other a reference, maybe relative
     * @return other resolved against this reference (a fragment-only reference stays in this document)
     */
    public SchemaReference resolve(SchemaReference other)
    {
        BasicUtils.assertNotNull("other", other);
        // A reference with a scheme is absolute and is returned unchanged.
        if (other.uri.isAbsolute())
        {
            return other;
        }
        String ssp = other.uri.getSchemeSpecificPart();
        // A fragment-only reference keeps this document and swaps in its own fragment:
        // #/definitions/x against classpath:/a/B.schema gives
        // classpath:/a/B.schema#/definitions/x.
        if ((ssp == null || ssp.isEmpty()) && other.uri.getFragment() != null)
        {
            try
            {
                return new SchemaReference(new URI(uri.getScheme(), uri.getSchemeSpecificPart(), other.uri.getFragment()));
            }
            catch (URISyntaxException e)
            {
                return other;
            }
        }
        // URI.resolve returns the other URI unchanged when the base is opaque, as in
        // classpath:a/B.schema, so these bases are joined here instead.
        if (uri.isOpaque() || CLASSPATH_SCHEME.equals(uri.getScheme()))
        {
            // classpath:/a/b/C.schema + D.schema = classpath:/a/b/D.schema
            String base = uri.getSchemeSpecificPart();
            // A leading "/" replaces the whole path. Otherwise everything after the base's last
            // '/' is replaced. A base without any '/' yields just ssp, because lastIndexOf gives
            // -1 and adding 1 gives 0. The fragment always comes from other.
            String resolved = ssp.startsWith("/") ? ssp : base.substring(0, base.lastIndexOf('/') + 1) + ssp;
            try
            {
                return new SchemaReference(new URI(uri.getScheme(), resolved, other.uri.getFragment()));
            }
            catch (URISyntaxException e)
            {
                return other;
            }
        }
        // Hierarchical bases use standard URI resolution, which also handles "." and ".."
        // segments.
        return new SchemaReference(uri.resolve(other.uri));
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof SchemaReference && ((SchemaReference) o).normalized().equals(normalized());
    }

    @Override
    public int hashCode()
    {
        return normalized().hashCode();
    }

    /** An empty fragment names the same thing as no fragment. */
    private String normalized()
    {
        // "x#" and "x" normalize to the same string, so equals and hashCode agree on them.
        String s = uri.toString();
        return s.endsWith("#") ? s.substring(0, s.length() - 1) : s;
    }

    @Override
    public String toString()
    {
        return uri.toString();
    }
}
