package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.util.Msg;

import java.util.ArrayDeque;
import java.util.Deque;

/** This visitor visits all nodes in an irSchema.  Calling super.accept()
 * will do default behavior.  Overrides must invoke super.foo() in order to
 * find schema definitions to recurse into.
 */
public class SchemaResolvingVisitorIr<ExceptionType extends Exception>
        extends BaseVisitorIr<ExceptionType> {

    /** The stack of objects we are currently within.  May be inspected for
     * things such as tracing elements of interest, such as walking up to the
     * first found operator concatenating the names of each operator we are
     * nested within.
     */
    private final Deque<IrObj> stack = new ArrayDeque<IrObj>();

    /** May be null. */
    private final SchemaIrProvider provider;

    /** @param provider may be null. */
    public SchemaResolvingVisitorIr(SchemaIrProvider provider) {
        this.provider = provider;
    }

    @Override
    public void acceptBase(BaseIr baseIr) throws ExceptionType {
        // The push and pop bracket the children, so the stack always equals the path of enclosing
        // items.
        this.stack.push(baseIr);
        super.acceptBase(baseIr);
        this.stack.pop();
    }

    @Override
    public void acceptSchemaRef(SchemaReferenceIr schemaRef)
            throws ExceptionType {
        // The default traversal runs first, and then the named schema is resolved and visited.
        super.acceptSchemaRef(schemaRef);
        if (this.provider != null) {
            if (schemaRef.isNamed()) {
                SchemaIr namedSchema
                    = this.provider.getSchemaIr(schemaRef.getSchemaName());
                if (namedSchema != null) {
                    // contains checks only the current path. A schema reused by siblings is
                    // visited again, while re-entry into an enclosing schema is treated as
                    // circular.
                    if (! this.stack.contains(namedSchema)) {
                        // The hook runs before the schema is visited, so setup done there is in
                        // place during the visit.
                        handleReferencedSchema(namedSchema);
                        namedSchema.visit(this);
                    } else {
                        handleCircularSchemaReference(namedSchema);
                    }
                }
            }
        }
    }

    /** This method is to be handed any schema which was not already being
     * processed in the current SchemaIrProvider search, and it WILL be
     * visited.  This method allows the caller to set up detail about the
     * schema in order to either:
     *   <ol>
     *     <li>Print extra debugging output</li>
     *     <li>Configure the schema's properties in case of reuse,</li>
     *     <li>Etc </li>
     *   </ol>
     *
     * @param namedSchema The not-currently-being-processed SchemaIr which we are about to visit.
     *
     * @throws ExceptionType
     */
    protected void handleReferencedSchema(SchemaIr namedSchema)
            throws ExceptionType {
        // no-op
    }

    /** This method is for circular reference handling.
     * Reuse of a schema is not circular reference handling.
     * Reuse of a schema that is already in the stack is.  Circular schemas
     * lead to infinite loops, and thus need to be handled...
     * by you!  Heh, at least this gives you a hook to write circular schema
     * handling code.
     * This default implementation logs a warning and does not visit the schema.
     * You might want to throw from handling it.
     *
     * Remember, though, this isn't the only way to traverse schema:
     * SchemaIrs are also reachable thru other means.
     */
    protected void handleCircularSchemaReference(SchemaIr namedSchema) throws ExceptionType {
        Msg.warn("Circular reference detected for {0}", namedSchema);
    }

    /** Simple accessor for subclasses interested in extra context data.
     */
    protected Deque<IrObj> getStack() {
        // Returns the live deque that the traversal pushes and pops, not a snapshot.
        return this.stack;
    }
}
