/*
 * Turns a parsed configuration into sorted, indented HOCON text, held in a StringBuilder and
 * written to the writer in one call. RenderOptions holds the header, the envelope and the
 * commenting switches, and is built with chained setters. render writes the header and envelope,
 * then calls renderMember for each top-level class object. renderMember recurses through objects
 * and builds a dotted schema path for each member below the class object, which the navigator uses
 * to find descriptions to emit as comments.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes a configuration as readable HOCON: keys in order, four-space indents, optionally a
 * header comment, the configuration envelope ({@code name}, {@code version}, {@code type},
 * {@code configuration}), the schema description of each property as a comment, and every value
 * line commented out (for samples the user edits).
 */
public class ConfigRenderer
{
    /**
     * Four spaces per nesting level. The commented-value prefix is built to the same width.
     */
    private static final String INDENT = "    ";

    /** How to render. */
    public static class RenderOptions
    {
        /** Header comment value meaning "no header". */
        public static final String NO_HEADER = "***NONE***";

        /**
         * The sentinel default means no header is written until setHeaderComment is called.
         */
        private String headerComment = NO_HEADER;
        private boolean withEnvelope;
        /**
         * Envelope defaults, used only when withEnvelope is set.
         */
        private String envelopeName = "sample";
        private String envelopeVersion = "1.0.0";
        private String envelopeType = "com.example.type";
        /**
         * When set, every value line starts with "//", so the sample loads as empty until the user
         * uncomments lines.
         */
        private boolean commentAllValues;
        private boolean propertyComments;
        /**
         * Property comments need a navigator. Without one they are skipped silently.
         */
        private SchemaNavigator navigator;

        /** @return a copy of these options */
        public RenderOptions copyOf()
        {
            RenderOptions o = new RenderOptions();
            o.headerComment = headerComment;
            o.withEnvelope = withEnvelope;
            o.envelopeName = envelopeName;
            o.envelopeVersion = envelopeVersion;
            o.envelopeType = envelopeType;
            o.commentAllValues = commentAllValues;
            o.propertyComments = propertyComments;
            // The navigator is shared, not copied, between the original and the copy.
            o.navigator = navigator;
            return o;
        }

        public String getHeaderComment()
        {
            return headerComment;
        }

        public RenderOptions setHeaderComment(String headerComment)
        {
            // assertNotNull returns its argument, so a null header fails here instead of at render
            // time.
            this.headerComment = BasicUtils.assertNotNull("headerComment", headerComment);
            return this;
        }

        public RenderOptions setWithEnvelope(boolean withEnvelope)
        {
            this.withEnvelope = withEnvelope;
            return this;
        }

        public RenderOptions setEnvelopeName(String envelopeName)
        {
            this.envelopeName = envelopeName;
            return this;
        }

        public RenderOptions setEnvelopeVersion(String envelopeVersion)
        {
            this.envelopeVersion = envelopeVersion;
            return this;
        }

        public RenderOptions setEnvelopeType(String envelopeType)
        {
            this.envelopeType = envelopeType;
            return this;
        }

        public RenderOptions setCommentAllValues(boolean commentAllValues)
        {
            this.commentAllValues = commentAllValues;
            return this;
        }

        public RenderOptions setPropertyComments(boolean propertyComments)
        {
            this.propertyComments = propertyComments;
            return this;
        }

        /** @param navigator where property descriptions are found (paths below the class object) */
        public RenderOptions setNavigator(SchemaNavigator navigator)
        {
            this.navigator = navigator;
            return this;
        }
    }

    /**
     * @param config  the configuration (its root holds the configuration class objects)
     * @param options how to render
     * @return the text
     */
    public String render(Config config, RenderOptions options)
    {
        StringWriter sw = new StringWriter();
        try
        {
            render(config, options, sw);
        }
        catch (IOException e)
        {
            // The writer here is a StringWriter, so the checked exception is rethrown unchecked to
            // keep this overload free of throws.
            throw new UncheckedIOException(e);
        }
        return sw.toString();
    }

    /**
     * @param config  the configuration (its root holds the configuration class objects)
     * @param options how to render
     * @param writer  where the text goes
     * @throws IOException if the writer fails
     */
    public void render(Config config, RenderOptions options, Writer writer) throws IOException
    {
        BasicUtils.assertNotNull("config", config);
        BasicUtils.assertNotNull("options", options);
        BasicUtils.assertNotNull("writer", writer);
        StringBuilder sb = new StringBuilder();
        if (!RenderOptions.NO_HEADER.equals(options.headerComment))
        {
            // The -1 limit keeps trailing empty pieces, so "a\n" gives the two lines "// a" and
            // "// ".
            for (String line : options.headerComment.split("\n", -1))
            {
                sb.append("// ").append(line).append('\n');
            }
            // A blank line separates the header from the content.
            sb.append('\n');
        }
        String indent = "";
        if (options.withEnvelope)
        {
            sb.append("name = ").append(quote(options.envelopeName)).append('\n');
            sb.append("version = ").append(quote(options.envelopeVersion)).append('\n');
            sb.append("type = ").append(quote(options.envelopeType)).append('\n');
            sb.append("configuration = {\n");
            // Inside the envelope, all members are indented one level within the configuration
            // block.
            indent = INDENT;
        }
        // The TreeMap sorts keys so the output does not depend on HOCON map order. Top-level class
        // objects get a null schema path, so they never get a description.
        for (Map.Entry<String, ConfigValue> ent : new TreeMap<>(config.root()).entrySet())
        {
            // the class object: its members are described by the navigator's root schema
            renderMember(sb, indent, ent.getKey(), ent.getValue(), null, options);
        }
        if (options.withEnvelope)
        {
            sb.append("}\n");
        }
        writer.write(sb.toString());
        writer.flush();
    }

    private void renderMember(StringBuilder sb, String indent, String key, ConfigValue value, String schemaPath,
                              RenderOptions options)
    {
        // A description is written only when comments are on, a navigator is set and a path
        // exists.
        if (options.propertyComments && options.navigator != null && schemaPath != null)
        {
            Schema schema = options.navigator.getSchemaForPath(schemaPath);
            ConfigValue desc = schema == null ? null
                : schema.asConfigObject().get(JSONSchemaSpecification.METADATA_PROP_DESCRIPTION);
            if (desc != null && desc.valueType() == ConfigValueType.STRING)
            {
                // Without a limit, split drops trailing empty lines, so a description ending in
                // "\n" adds no empty comment line.
                for (String line : ((String) desc.unwrapped()).split("\n"))
                {
                    sb.append(indent).append("// ").append(line).append('\n');
                }
            }
        }
        // "//" plus the last two spaces of INDENT is four characters wide, so commented lines stay
        // aligned. For example, at indent "    " a line reads "    //  key = 1".
        String prefix = indent + (options.commentAllValues ? "//" + INDENT.substring(2) : "");
        // joinPath quotes a key when HOCON needs it; for example, the key a.b becomes "a.b" in
        // quotes, so it is not read as a path.
        String k = ConfigUtil.joinPath(key);
        if (value.valueType() == ConfigValueType.OBJECT)
        {
            sb.append(prefix).append(k).append(" = {\n");
            for (Map.Entry<String, ConfigValue> ent : new TreeMap<>((ConfigObject) value).entrySet())
            {
                // Paths start at the class object's children. For class object Foo holding x,
                // which holds y, x gets path "x" and y gets path "x.y".
                String childPath = schemaPath == null ? ConfigUtil.joinPath(ent.getKey())
                    : schemaPath + "." + ConfigUtil.joinPath(ent.getKey());
                renderMember(sb, indent + INDENT, ent.getKey(), ent.getValue(), childPath, options);
            }
            // The closing brace uses the same prefix, so it is commented out too when
            // commentAllValues is set.
            sb.append(prefix).append("}\n");
        }
        else if (value.valueType() == ConfigValueType.LIST && !((ConfigList) value).isEmpty())
        {
            sb.append(prefix).append(k).append(" = [\n");
            for (ConfigValue element : (ConfigList) value)
            {
                // Each element is written inline on its own line, one indent deeper, so nested
                // objects inside lists are not expanded.
                sb.append(prefix).append(INDENT).append(renderValue(element)).append('\n');
            }
            sb.append(prefix).append("]\n");
        }
        else
        {
            sb.append(prefix).append(k).append(" = ").append(renderValue(value)).append('\n');
        }
    }

    private static String renderValue(ConfigValue value)
    {
        // Concise, non-JSON rendering gives the one-line HOCON form.
        String s = value.render(ConfigRenderOptions.concise().setJson(false));
        // If an object's text lacks an opening brace, it is wrapped in braces so the line stays a
        // valid value.
        return value.valueType() == ConfigValueType.OBJECT && !s.startsWith("{") ? "{ " + s + " }" : s;
    }

    private static String quote(String s)
    {
        return ConfigUtil.quoteString(s);
    }
}
