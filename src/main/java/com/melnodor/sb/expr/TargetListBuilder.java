/*
 * Defines a handshake in which a concrete builder implements buildTargetList by calling the Proxy,
 * and the proxy assembles whatever target-list form it needs. The legacy builder in this package,
 * for example, declares its qualifier first and then adds extras. QualifierModifier carries one
 * per-field change for addQualifier. Problems found in the source parameters are returned as a
 * list so that all of them can be reported, while the proxy's own failures surface as T.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * Describes a target list (the output fields of an operator) to a {@link Proxy}, which builds
 * it: for each input qualifier, which of its fields are kept, replaced or removed, and the extra
 * expressions added. Legacy operator parameters are turned into target lists this way.
 *
 * @param <T> what the proxy throws
 */
public abstract class TargetListBuilder<T extends Exception> {

    /** Receives the parts of a target list. */
    public interface Proxy<T extends Exception> {

        /** An output field outside any qualifier: name = expression, or a removal of name. */
        void addExtraExpression(Action action, LocatedString name, LocatedString expression) throws T;

        /**
         * The fields of a qualifier (an input): all of them (Selection.ALL) or none, renamed with
         * the prefix and suffix, then changed by each row.
         */
        void addQualifier(LocatedString qualifierName, LocatedString prefix, LocatedString suffix, Selection selection,
                List<QualifierModifier> rows) throws T;
    }

    /** A change to one field of a qualifier: include it (with an expression), replace it or remove it. */
    public static class QualifierModifier {
        private final Action action;
        private final LocatedString field;
        private final LocatedString expression;

        /** A change with no expression (removals, and inclusions of the field as it is). */
        public QualifierModifier(Action action, LocatedString field) {
            // The expression is null, which toString prints as no "= ..." part.
            this(action, field, null);
        }

        public QualifierModifier(Action action, LocatedString field, LocatedString expression) {
            this.action = action;
            this.field = field;
            this.expression = expression;
        }

        public Action getAction() {
            return action;
        }

        public LocatedString getField() {
            return field;
        }

        public LocatedString getExpression() {
            return expression;
        }

        @Override
        public String toString() {
            // A change with an expression prints as action, field, " = " and the expression; one
            // without stops after the field.
            return action + " " + field + (expression == null ? "" : " = " + expression);
        }
    }

    /** Describes the target list to result; problems found in the description are returned. */
    public abstract List<TypecheckException> buildTargetList(Proxy<T> result) throws T;
}
