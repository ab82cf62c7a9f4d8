package com.melnodor.sb.qt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.runtime.SBARGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An application with a heap query table, a write query (insert, replacing an existing row), a
 * primary-key read that outputs nulls when nothing matches, and a range read on a secondary index
 * is generated and compiled into an archive (the table, cursor and write generators end to end).
 */
public class QueryAppGenerationTest {
    private static final String APP = """
        <application version="11.0.0">
            <table-schemas>
                <table-schema name="PriceTable">
                    <schema>
                        <field name="symbol" type="string"/>
                        <field name="price" type="double"/>
                    </schema>
                    <primary-index type="hash">
                        <field name="symbol"/>
                    </primary-index>
                    <secondary-index type="btree">
                        <field name="price"/>
                    </secondary-index>
                </table-schema>
            </table-schemas>
            <stream name="Quotes">
                <schema>
                    <field name="symbol" type="string"/>
                    <field name="price" type="double"/>
                </schema>
            </stream>
            <stream name="Asks">
                <schema>
                    <field name="s" type="string"/>
                    <field name="min" type="double"/>
                </schema>
            </stream>
            <data name="Prices" type="querytable">
                <param name="table-schema" value="PriceTable"/>
            </data>
            <box name="Store" type="query">
                <input port="1" stream="Quotes"/>
                <output port="1" stream="Stored"/>
                <dataref id="querytable" name="Prices"/>
                <param name="operation" value="write"/>
                <param name="where" value="primary-key"/>
                <param name="key-field.0" value="symbol"/>
                <param name="key-value.0" value="input.symbol"/>
                <param name="write-type" value="insert"/>
                <target-list name="insert">
                    <item name="input" selection="all"/>
                </target-list>
                <target-list>
                    <item name="new" selection="all"/>
                </target-list>
                <param name="if-write-fails" value="force"/>
                <param name="no-match-mode" value="nothing"/>
                <param name="order-by-direction" value="none"/>
            </box>
            <box name="Lookup" type="query">
                <input port="1" stream="Asks"/>
                <output port="1" stream="Answers"/>
                <dataref id="querytable" name="Prices"/>
                <param name="operation" value="read"/>
                <param name="where" value="primary-key"/>
                <param name="key-field.0" value="symbol"/>
                <param name="key-value.0" value="input.s"/>
                <param name="no-match-mode" value="null"/>
                <param name="order-by-direction" value="none"/>
                <target-list>
                    <item name="input" selection="all"/>
                    <item name="current" selection="all"/>
                </target-list>
            </box>
            <box name="Range" type="query">
                <input port="1" stream="Asks"/>
                <output port="1" stream="Cheap"/>
                <dataref id="querytable" name="Prices"/>
                <param name="operation" value="read"/>
                <param name="where" value="expression"/>
                <param name="where-expression" value="price &gt;= input.min"/>
                <param name="no-match-mode" value="nothing"/>
                <param name="order-by-direction" value="none"/>
                <target-list>
                    <item name="current" selection="all"/>
                    <expressions>
                        <include field="n">rowNumber</include>
                    </expressions>
                </target-list>
            </box>
            <output-stream name="Stored"/>
            <output-stream name="Answers"/>
            <output-stream name="Cheap"/>
        </application>
        """;

    @Test
    void appWithTableQueriesCompiles(@TempDir Path dir) throws Exception {
        File app = dir.resolve("prices.sbapp").toFile();
        Files.write(app.toPath(), APP.getBytes(StandardCharsets.UTF_8));
        File sbar = dir.resolve("prices.sbar").toFile();
        assertEquals(0, SBARGenerator.mainImpl(new String[] { app.getPath(), sbar.getPath() }));
        assertTrue(sbar.length() > 0);
    }
}
