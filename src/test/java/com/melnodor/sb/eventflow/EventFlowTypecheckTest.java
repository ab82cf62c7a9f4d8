package com.melnodor.sb.eventflow;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.App;

import org.junit.jupiter.api.Test;

/**
 * An EventFlow application whose operator has a type error is refused, and the error says what
 * is wrong and where (the line and parameter of the operator).
 */
public class EventFlowTypecheckTest {

    /**
     * Wraps box between a seven-line In stream (symbol string, qty int) and the Out output stream.
     * Any change to the lines before box moves the line numbers the location tests expect.
     */
    private static String app(String box) {
        return "<application version=\"11.0.0\">\n"
            + "  <stream name=\"In\">\n"
            + "    <schema>\n"
            + "      <field name=\"symbol\" type=\"string\"/>\n"
            + "      <field name=\"qty\" type=\"int\"/>\n"
            + "    </schema>\n"
            + "  </stream>\n"
            + box
            + "  <output-stream name=\"Out\"/>\n"
            + "</application>\n";
    }

    @Test
    public void aFilterPredicateThatIsNotBoolIsRefusedWithItsLocation() {
        String text = app("  <box name=\"Big\" type=\"filter\">\n"
            + "    <input port=\"1\" stream=\"In\"/>\n"
            + "    <output port=\"1\" stream=\"Out\"/>\n"
            + "    <param name=\"expression.0\" value=\"qty + 1\"/>\n"
            + "  </box>\n");
        StreamBaseException e = assertThrows(StreamBaseException.class, () -> App.createForTest(text, "bad.sbapp"));
        assertTrue(e.getMessage().contains("must be of type bool"), e.getMessage());
        // A null location and one that reports isNowhere both fail, so the error must point
        // somewhere in the text.
        assertFalse(e.getLocation() == null || e.getLocation().isNowhere(), "the error has a location");
        // the predicate's parameter, on line 11 of the text
        String where = String.valueOf(e.getLocation());
        // The location's string form is checked for both the line and the parameter name, so the
        // report must give both.
        assertTrue(where.contains("line 11") && where.contains("expression.0"), where);
    }

    @Test
    public void aBadPatternOutputIsNamedByItsPosition() {
        // output.1 refers to a.qtty, which is no field of In (that has symbol and qty), while
        // output.0 is valid.
        String text = app("  <box name=\"P\" type=\"pattern\">\n"
            + "    <input port=\"1\" stream=\"In\"/>\n"
            + "    <output port=\"1\" stream=\"Out\"/>\n"
            + "    <param name=\"template\" value=\"input1 AS a\"/>\n"
            + "    <param name=\"window-type\" value=\"VALUE\"/>\n"
            + "    <param name=\"window-size\" value=\"10\"/>\n"
            + "    <param name=\"order-field\" value=\"qty\"/>\n"
            + "    <param name=\"delta-mode\" value=\"false\"/>\n"
            + "    <param name=\"output-name.0\" value=\"s\"/>\n"
            + "    <param name=\"output.0\" value=\"a.symbol\"/>\n"
            + "    <param name=\"output-name.1\" value=\"q\"/>\n"
            + "    <param name=\"output.1\" value=\"a.qtty\"/>\n"
            + "  </box>\n");
        StreamBaseException e = assertThrows(StreamBaseException.class, () -> App.createForTest(text, "pattern.sbapp"));
        // The bad output is output.1 and the message must say expression 2, so positions in the
        // message count from one.
        assertTrue(e.getMessage().contains("in expression 2"), e.getMessage());
    }

    @Test
    public void aMetronomeWithAZeroIntervalIsRefused() {
        // A metronome has no input port, so only its parameters are checked here, and interval 0
        // is the fault.
        String text = app("  <box name=\"Tick\" type=\"metronome\">\n"
            + "    <output port=\"1\" stream=\"Out\"/>\n"
            + "    <param name=\"timestamp-field\" value=\"time\"/>\n"
            + "    <param name=\"interval\" value=\"0\"/>\n"
            + "  </box>\n");
        StreamBaseException e = assertThrows(StreamBaseException.class, () -> App.createForTest(text, "tick.sbapp"));
        assertTrue(e.getMessage().contains("greater than zero"), e.getMessage());
    }

    @Test
    public void aStringDelayIsRefusedWithItsLocation() {
        // The delay is the string field symbol, so it fails for its type rather than for its
        // value.
        String text = app("  <box name=\"D\" type=\"delay\">\n"
            + "    <input port=\"1\" stream=\"In\"/>\n"
            + "    <output port=\"1\" stream=\"Out\"/>\n"
            + "    <param name=\"delay\" value=\"symbol\"/>\n"
            + "  </box>\n");
        StreamBaseException e = assertThrows(StreamBaseException.class, () -> App.createForTest(text, "delay.sbapp"));
        assertTrue(e.getMessage().contains("not string"), e.getMessage());
        String where = String.valueOf(e.getLocation());
        assertTrue(where.contains("line 11") && where.contains("delay"), where);
    }

    @Test
    public void aLockSetWithAnUnknownKeySchemaIsRefused() {
        // The lockset's key-schema names NoSuch, which no schema in the text defines. The lock box
        // refers to it through the dataref.
        String text = app("  <data name=\"LS\" type=\"lockset\"><param name=\"key-schema\" value=\"NoSuch\"/></data>\n"
            + "  <box name=\"L\" type=\"lock\">\n"
            + "    <input port=\"1\" stream=\"In\"/>\n"
            + "    <output port=\"1\" stream=\"Out\"/>\n"
            + "    <dataref id=\"lockset\" name=\"LS\"/>\n"
            + "    <param name=\"key.0\" value=\"qty\"/>\n"
            + "  </box>\n");
        StreamBaseException e = assertThrows(StreamBaseException.class, () -> App.createForTest(text, "lock.sbapp"));
        assertTrue(e.getMessage().contains("No schema named"), e.getMessage());
    }

    @Test
    public void aSeqnumWithoutSequenceIdIsRefusedWithTheRequiredError() {
        // The seqnum box has an output-field but no sequence-id parameter, and the message must
        // name the missing parameter.
        String text = app("  <box name=\"S\" type=\"seqnum\">\n"
            + "    <input port=\"1\" stream=\"In\"/>\n"
            + "    <output port=\"1\" stream=\"Out\"/>\n"
            + "    <param name=\"output-field\" value=\"id\"/>\n"
            + "  </box>\n");
        StreamBaseException e = assertThrows(StreamBaseException.class, () -> App.createForTest(text, "seq.sbapp"));
        assertTrue(e.getMessage().contains("\"sequence-id\" is required"), e.getMessage());
    }

    @Test
    public void aByValueMaterializedWindowWithoutValueExpressionIsRefused() {
        // The query table is well formed, so the only fault is the window's type VALUE with no
        // value-expression parameter.
        String text = app("  <data name=\"T\" type=\"querytable\">\n"
            + "    <table-schema><schema><field name=\"symbol\" type=\"string\"/><field name=\"qty\" type=\"int\"/></schema>\n"
            + "      <primary-index type=\"hash\"><field name=\"symbol\"/></primary-index></table-schema>\n"
            + "  </data>\n"
            + "  <box name=\"W\" type=\"materializedwindow:operator\">\n"
            + "    <input port=\"1\" stream=\"In\"/>\n"
            + "    <dataref id=\"querytable\" name=\"T\"/>\n"
            + "    <param name=\"type\" value=\"VALUE\"/>\n"
            + "    <param name=\"window-size\" value=\"10\"/>\n"
            + "  </box>\n");
        StreamBaseException e = assertThrows(StreamBaseException.class, () -> App.createForTest(text, "window.sbapp"));
        // The window has only a window-size, so the message must point to the missing
        // value-expression.
        assertTrue(e.getMessage().contains("Missing value-expression"), e.getMessage());
    }
}
