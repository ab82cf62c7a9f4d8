package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Predicate;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Finds items within an IR tree.
 */
public class LookupVisitorIr {

    /** Finds the needle by identity.
     *  @param <T>
     * @param needle The item to find
     * @param hayStack where to find it
     * @param clazzParent Type of item NEAREST to the searched item.
     * @return The item of type T nearest to the one wanted, or null
     */
    public static <T extends IrObj> T lookup(
        IrObj needle,
        IrObj hayStack,
        Class<T> clazzParent
    ) {
        // The needle is matched by reference identity, not equals.
        return lookup(hayStack, clazzParent,  createEquals(needle));
    }

    /** Finds the needle by identity, with schema context.
     *  @param <T>
     * @param needle The item to find
     * @param hayStack where to find it
     * @param provider The schema context to search in.
     * @param clazzParent Type of item NEAREST to the searched item.
     * @return The item of type T nearest to the one wanted, or null
     */
    public static <T extends IrObj> T lookup(
        IrObj needle,
        IrObj hayStack,
        SchemaIrProvider provider,
        Class<T> clazzParent
    ) {
        return lookup(
            hayStack,
            clazzParent,
            provider,
            createEquals(needle)
        );
    }

    /** Standard Lookup.
     * @param <T>
     * @param hayStack Who to search in
     * @param clazzParent The most-near parent or self Class we want
     * @param predicate The criteria which will return true for the thing the
     *        clazzParent wants to return
     * @return The clazzParent of the thing which met the predicate.
     *         If no provider, no worries.
     */
    public static <T extends IrObj> T lookup(
        IrObj hayStack,
        Class<T> clazzParent,
        Predicate<IrObj> predicate
    ) {
        return lookup(
            hayStack,
            clazzParent,
            null,
            predicate
        );
    }

    /** Standard Lookup.
     * @param <T>
     * @param hayStack Who to search in
     * @param clazzParent The most-near parent or self Class we want
     * @param provider The schema context to search in.
     * @param predicate The criteria which will return true for the thing the
     *        clazzParent wants to return
     * @return The clazzParent of the thing which met the predicate.
     *         If no provider, no worries.
     */
    public static <T extends IrObj> T lookup(
        IrObj hayStack,
        Class<T> clazzParent,
        SchemaIrProvider provider,
        Predicate<IrObj> predicate
    ) {
        // The visitor throws FoundItException at the first match to unwind the whole traversal, so
        // normal completion means nothing matched.
        Visitor<T> visitor = new Visitor<T>(clazzParent, provider, predicate);
        try {
            hayStack.visit(visitor);
        } catch(FoundItException found) {
            // Unchecked cast. With a null clazzParent the matched item itself is returned,
            // whatever its type.
            return (T) found.getFoundItem();
        }
        return null;
    }

    /** Lookup with initial path.
     *     <p><b>Warning.</b></p>
     *     Unless you know what you are doing, you probably want one of the
     *     other lookup methods without the Deque.
     * @param <T>
     * @param hayStack Who to search in
     * @param clazzParent The most-near parent or self Class we want
     * @param provider The schema context to search in.
     * @param predicate The criteria which will return true for the thing the
     *        clazzParent wants to return
     * @param visitStack The stack used for the visit, holding the initial path.
     * @return The clazzParent of the thing which met the predicate.
     */
    public static <T extends IrObj> T lookup(
        IrObj hayStack,
        Class<T> clazzParent,
        SchemaIrProvider provider,
        Predicate<IrObj> predicate,
        Deque<IrObj> visitStack
    ) {

        // The caller's deque is used and modified directly. On a match, the ancestors of the
        // matched item stay on it because the enclosing acceptBase calls never reach their pop.
        Visitor<T> visitor =
            new Visitor<T>(
                clazzParent,
                provider,
                predicate,
                visitStack
            );

        try {
            hayStack.visit(visitor);
        } catch(FoundItException found) {
            return (T) found.getFoundItem();
        }
        return null;
    }

    /**
     * Reference-identity predicate, so an equal but distinct object does not match.
     */
    public static Predicate<IrObj> createEquals(final IrObj needle) {
        return new Predicate<IrObj>() {
            @Override
            public boolean evaluate(IrObj object) {
                return (needle == object);
            }
        };
    }

    private static class Visitor<T extends IrObj> extends BaseVisitorIr<FoundItException> {

        private final Class<T> clazzParent;
        private final Predicate<IrObj> predicate;
        private final Deque<IrObj> stack;
        private final SchemaIrProvider provider;

        public Visitor(
            Class<T> clazzParent,
            SchemaIrProvider provider,
            Predicate<IrObj> predicate
        ) {
            this(
                clazzParent,
                provider,
                predicate,
                new ArrayDeque<IrObj>()
            );
        }

        public Visitor(
            Class<T> clazzParent,
            SchemaIrProvider provider,
            Predicate<IrObj> predicate,
            Deque<IrObj> stack
        ) {
            this.clazzParent = clazzParent;
            this.provider = provider;
            this.predicate = predicate;
            this.stack = stack;
        }

        @Override
        public void acceptBase(BaseIr baseIr) throws FoundItException {
            // The node is pushed before testing, so the stack holds the path down to it.
            stack.push(baseIr);
            if(predicate.evaluate((IrObj)baseIr)) {
                // The match is popped first, so the type search sees only the enclosing items and
                // any initial path.
                IrObj pop = stack.pop();
                // Without a clazzParent the matching item itself is returned.
                if(clazzParent == null) {
                    throw new FoundItException(pop);
                } else {
                    throw new FoundItException(IrUtil.bottomItemOfType(clazzParent, stack));
                }
            }

            // Children are searched only after this node has failed the predicate. The pop
            // afterwards keeps the stack equal to the current path.
            super.acceptBase(baseIr);

            stack.pop();
        }

        @Override
        public void acceptSchemaRef(SchemaReferenceIr schemaRef)
                throws FoundItException {
            // Named schemas are followed only when a provider is given and it resolves the name.
            super.acceptSchemaRef(schemaRef);
            if (provider != null) {
                if (schemaRef.isNamed()) {
                    SchemaIr namedSchema
                        = provider.getSchemaIr(schemaRef.getSchemaName());
                    if (namedSchema != null) {
                        // Only a schema already on the current path is skipped, which prevents
                        // endless recursion. A schema reused in separate branches is searched each
                        // time.
                        if (! stack.contains(namedSchema)) {
                            namedSchema.visit(this);
                        } else {
                            // circular reference: warn instead of recursing
                            Msg.warn("Circular reference detected for {0}", namedSchema);
                        }
                    }
                }
            }
        }
    }

    /**
     * Used purely to unwind the traversal. It is private, so it never escapes lookup.
     */
    private static class FoundItException extends Exception {

        private final IrObj foundItem;

        public FoundItException(IrObj foundItem) {
            this.foundItem = foundItem;
        }

        public IrObj getFoundItem() {
            return foundItem;
        }
    }
}
