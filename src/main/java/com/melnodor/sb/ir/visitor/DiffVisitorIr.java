/*
 * Compares two IR trees of the same class and builds a tree of change containers that records
 * additions, deletions and modifications. The static diff method wraps both roots in a root
 * container, pushes it on the visitor's stack and visits the current tree. Each accept method
 * reads its old counterpart from the container on top of the stack. diffIrParams pushes a fresh
 * container for each nested child, visits it, pops it, and attaches it to its parent only when it
 * collected changes. Leaf values, lists and maps are compared by helpers that append
 * ChangeElements to containers. An Attr skips the stack and receives its old counterpart through
 * the oldObj field.
 */
package com.melnodor.sb.ir.visitor;

import org.incava.util.diff.Diff;
import org.incava.util.diff.Difference;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIr;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.ModuleMetadataIr;
import com.melnodor.sb.ir.ObjPtrIr;
import com.melnodor.sb.ir.diff.ChangeContainer;
import com.melnodor.sb.ir.diff.ChangeElement;
import com.melnodor.sb.ir.diff.IChangeContainer;
import com.melnodor.sb.ir.diff.IChangeElement;
import com.melnodor.sb.ir.metadata.Attr;
import com.melnodor.sb.ir.parameters.AggregateDimensionIr;
import com.melnodor.sb.ir.parameters.BaseOpParamsIr;
import com.melnodor.sb.ir.parameters.BoxLayoutIr;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.ir.parameters.ListStringParamIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;

/**
 * T is the type of the two root objects, and it also types the container that getDiff returns.
 */
public class DiffVisitorIr<T extends IrObj> extends BaseVisitorIr<RuntimeException> {
    /** Extra guid to be bolted on the front of any normal guid.
     */
    private final String currentGuidBase;
    private final String oldGuidBase;
    /**
     * The bottom entry is the root container that getDiff returns. Each higher entry pairs the
     * object being visited with its old counterpart, which is how accept methods find the value to
     * compare against.
     */
    private final Stack<IChangeContainer> diffStack;

    /**
     * Holds the old Attr while diffIrParams visits a current Attr, and is null between such
     * visits. guid(base) also feeds it to guidStack as the trailing item.
     */
    private IrObj oldObj;

    /**
     * Both arguments must be non-null, since getClass is called on each. When the classes differ
     * nothing is visited, so the root container comes back with nothing added beneath it.
     */
    public static <T extends IrObj> IChangeContainer<T> diff(T current,
                                       String currentGuidBase,
                                       T old,
                                       String oldGuidBase) {

        IChangeContainer<T> container = new ChangeContainer<T>("", current, old);

        DiffVisitorIr<T> visitor = new DiffVisitorIr<T>(currentGuidBase,
                                            oldGuidBase,
                                            container);

        // Objects of different classes are not compared field by field, because every accept
        // method casts the old value to the current object's type.
        if (current.getClass().equals(old.getClass())) {
            current.visit(visitor);
        }

        // Every push in diffIrParams is matched by a pop, so after the visit the root container is
        // on top again.
        return visitor.getDiff();
    }

    protected DiffVisitorIr(
        String currentGuidBase,
        String oldGuidBase,
        IChangeContainer<T> container
    ) {
        this.currentGuidBase = currentGuidBase;
        this.oldGuidBase = oldGuidBase;
        diffStack = new Stack<IChangeContainer>();
        diffStack.push(container);
        // Starting oldObj at the old root lets an Attr root be compared directly by acceptAttr,
        // without passing through diffIrParams.
        oldObj = container.getOldValue();
    }

    @Override
    public void acceptBase(BaseIr baseIr) {
        final List<? extends IrObj> composedParams = baseIr.getChildren();
        if (composedParams.size() > 0) {
            // The old counterpart comes from the top container. A ClassCastException results if it
            // is not a BaseIr.
            BaseIr old = (BaseIr) ((IChangeContainer) getTop()).getOldValue();
            final List<? extends IrObj> rhsComposedParams = old.getChildren();

            // Children are only compared pairwise when both lists have the same size.
            if (rhsComposedParams.size() == composedParams.size()) {
                for (int i = 0; i < composedParams.size(); i++) {
                    // Children are paired by position. Each pair gets its own pushed container,
                    // and that container is kept only if it collects changes.
                    diffIrParams(composedParams.get(i), rhsComposedParams.get(i));
                }
            }
        }
    }

    /** Legacy parameters (those no attribute holds) are compared by name after the children.
     */
    @Override
    protected void acceptBaseOpParams(BaseOpParamsIr current) {
        // The super call runs first, so anything it records lands in the top container before the
        // legacy-parameter changes.
        super.acceptBaseOpParams(current);
        Map<String, LocatedString> old = ((BaseOpParamsIr) getTop().getOldValue()).getLegacyParams();
        // The TreeSet holds the union of both name sets, each name once and in sorted order. A
        // name present on only one side is passed with null for the other side. diff reports any
        // inequality as a MODIFICATION, never as an ADDITION or DELETION.
        TreeSet<String> names = new TreeSet<String>(current.getLegacyParams().keySet());
        names.addAll(old.keySet());
        for (String name : names)
            diff(name, current.getLegacyParams().get(name), idxGuid(getCurrentGuidBase(), name),
                    old.get(name), idxGuid(getOldGuidBase(), name), getTop().getChildren());
    }

    /** Java operator properties are compared by name, as the legacy params are.
     */
    @Override
    public void acceptJavaInstanceParams(JavaParamsIr.InstanceParams current) {
        // As with the legacy params, the union of both property-name sets drives the loop, and
        // each name's guid is the base plus that name.
        JavaParamsIr.InstanceParams old = (JavaParamsIr.InstanceParams) getTop().getOldValue();
        TreeSet<String> names = new TreeSet<String>(current.toMap().keySet());
        names.addAll(old.toMap().keySet());
        for (String name : names)
            diff(name, current.get(name), idxGuid(getCurrentGuidBase(), name),
                    old.get(name), idxGuid(getOldGuidBase(), name), getTop().getChildren());
    }

    /** Module metadata properties are compared by name, as maps.
     */
    @Override
    public void acceptModuleMetadataProperties(ModuleMetadataIr.MetaProperties current) {
        // The current and old MetaProperties are handed to diffMap as maps with the plain guid
        // bases, under the fixed container name "property".
        diffMap("property", current, getCurrentGuidBase(),
                (ModuleMetadataIr.MetaProperties) getTop().getOldValue(), getOldGuidBase());
    }

    /** Box layouts are not diffed.
     */
    @Override
    public void acceptBoxLayout(BoxLayoutIr boxLayout) {
    }

    @Override
    public void acceptNamedValueMap(NamedValueMapIr current) {
        // The container for the map's changes is named after the current map's own name.
        NamedValueMapIr oldParam = (NamedValueMapIr) ((IChangeContainer) getTop()).getOldValue();
        diffMap(current.getName(), current, oldParam);
    }

    @Override
    public <ListElement> void acceptList(ListIr<ListElement> current) {
        ListIr<ListElement> oldParam = (ListIr<ListElement>) ((IChangeContainer) getTop()).getOldValue();
        diffList(current.getName(), current, oldParam);
    }

    /** Reports a modification when the object pointer changes between
     * empty and non-empty.
     */
    @Override
    public <Ir extends IrObj> void acceptObjPtr(ObjPtrIr<Ir> current) {
        super.acceptObjPtr(current);
        // Only emptiness is compared. Two non-empty pointers to different targets record no change
        // here.
        final ObjPtrIr<Ir> old = (ObjPtrIr<Ir>) ((IChangeContainer) getTop()).getOldValue();

        diff(current.getParamName(),
                current.isEmpty(),
                guid(getCurrentGuidBase(), current),
                old.isEmpty(),
                guid(getOldGuidBase(), old),
                ((IChangeContainer) getTop()).getChildren());
    }

    @Override
    public <ValueElement> void acceptAttr(Attr<ValueElement> current) {
        // With assertions disabled, a non-Attr oldObj fails at the cast on the next line instead.
        assert oldObj instanceof Attr;
        Attr<ValueElement> old = (Attr<ValueElement>)oldObj;

       // Both guids are built by guid(base), which appends oldObj for the current side as well as
       // the old side.
       diff(current.getParamName(),
                current.getLocated(),
                guid(getCurrentGuidBase()),
                old.getLocated(),
                guid(getOldGuidBase()),
                getTop().getChildren()
        );
    }

    @Override
    public <ListElement extends IrObj> void acceptListIrObjs(ListIrObjs<ListElement> list) {
        IrObj irObj = ((IChangeContainer) getTop()).getOldValue();
        // The old list comes from the top container. visitList checks that it is a ListIrObjs
        // before running the LCS list diff.
        visitList(list, irObj);
    }

    private <ListElement extends IrObj> void visitList(ListIrObjs<ListElement> list, IrObj oldList) {
        assert oldList instanceof ListIrObjs;
        ListIrObjs<ListElement> old = (ListIrObjs<ListElement>) oldList;
        diffList(list.getName(), list, old);
    }

    @Override
    public void acceptListStringParam(ListStringParamIr list) {
        IrObj irObj = ((IChangeContainer) getTop()).getOldValue();
        // Like the other list kinds, string lists go through diffList, so element changes are
        // matched by LCS rather than by position.
        assert irObj instanceof ListStringParamIr;
        ListStringParamIr old = (ListStringParamIr) irObj;
        diffList(list.getName(), list, old);
    }

    @Override
    public void acceptTargetListSections(TargetListIr.TargetListSections current) {
        IrObj irObj = ((IChangeContainer) getTop()).getOldValue();
        assert irObj instanceof TargetListIr.TargetListSections;
        TargetListIr.TargetListSections old = (TargetListIr.TargetListSections) irObj;

        // Sections are matched by key, not by position. For example, with current {a, b} and old
        // {b, c}, b is diffed recursively, a is reported as an ADDITION and c as a DELETION.
        for(Map.Entry<String, TargetListSectionIr> entry : current.getSectionMap().entrySet()) {
            final TargetListSectionIr oldSection = old.getSectionMap().get(entry.getKey());
            if(oldSection != null) {
                diffIrParams(entry.getValue(), oldSection);
            } else {
                // An unmatched current section is reported whole as a single ADDITION. Its
                // contents are not compared element by element.
                final IChangeElement newChangeElement = new ChangeElement<TargetListSectionIr>(
                    entry.getKey(),
                    IChangeElement.ChangeType.ADDITION,
                    entry.getValue(),
                    null,
                    guid(getCurrentGuidBase()),
                    null
                );
                getTop().getChildren().add(newChangeElement);
            }
        }

        // This second pass finds keys missing from the current map. Deletions are therefore
        // appended after all additions and nested changes, in the old map's order.
        for(Map.Entry<String, TargetListSectionIr> entry : old.getSectionMap().entrySet()) {
            if(!current.getSectionMap().containsKey(entry.getKey())) {
                final IChangeElement newChangeElement = new ChangeElement(
                    entry.getKey(),
                    IChangeElement.ChangeType.DELETION,
                    null,
                    entry.getValue(),
                    null,
                    guid(getOldGuidBase()));
                getTop().getChildren().add(newChangeElement);
            }
        }
    }

    @Override
    public void acceptConcreteInstanceSpec(ConcreteInstanceSpecIr concreteInstanceSpec) {
        // The super call runs before the comparison, so changes it records precede the single
        // parameter change.
        super.acceptConcreteInstanceSpec(concreteInstanceSpec);
        IrObj irObj = ((IChangeContainer) getTop()).getOldValue();
        assert irObj instanceof ConcreteInstanceSpecIr;
        ConcreteInstanceSpecIr old = (ConcreteInstanceSpecIr) irObj;
        // The two params objects are compared whole with Util.equals, giving at most one
        // MODIFICATION under a fixed guid path.
        diff("parameter", concreteInstanceSpec.getParams(),
                guid(getCurrentGuidBase(), "multiplicity", "instance", "parameter"),
                old.getParams(),
                guid(getOldGuidBase(), "multiplicity", "instance", "parameter"),
                getTop().getChildren());
    }

    @Override
    public void acceptAggregateDimension(AggregateDimensionIr aggregateDimension) {
        super.acceptAggregateDimension(aggregateDimension);
        IrObj irObj = ((IChangeContainer) getTop()).getOldValue();
        assert irObj instanceof AggregateDimensionIr;

        // The list context exists only when diffList pushed one around this object. Outside a list
        // the index is null.
        BaseVisitorIr.ListContext ctxt = getListContext();
        Integer index = ctxt != null ? Integer.valueOf(ctxt.index) : null;
        AggregateDimensionIr old = (AggregateDimensionIr) irObj;
        // The whole dimension objects are compared, so any difference yields one MODIFICATION for
        // the dimension.
        diff("dimension-details",
                aggregateDimension,
                guid(getCurrentGuidBase(), "dimension-name", "dimension-details", index),
                old,
                guid(getOldGuidBase(), "dimension-name", "dimension-details", index),
                getTop().getChildren());
    }

    protected IChangeContainer<?> getTop() {
        return diffStack.peek();
    }

    /**
     * This is the root container only once traversal has finished and every push has been popped.
     */
    @SuppressWarnings("unchecked")
    public IChangeContainer<T> getDiff() {
        return (IChangeContainer<T>) getTop();
    }

    public String getCurrentGuidBase() {
        return this.currentGuidBase;
    }

    public String getOldGuidBase() {
        return this.oldGuidBase;
    }

    /** Basically an assertEquals between two different "elements" that
     *  may or may not exist.
     * @return 1 if the values are equal, 0 if a modification was recorded
     */
    private <Type> double diff(String name,
                           Type current,
                           String currentGuid,
                           Type old,
                           String oldGuid,
                           List<IChangeElement<?>> retElements) {
        // A mismatch appends a MODIFICATION to retElements and returns 0, while a match returns 1.
        // Callers such as diffMap count the 0 results.
        if (! Util.equals(current, old)) {
            retElements.add(
                new ChangeElement<Type>(name,
                    IChangeElement.ChangeType.MODIFICATION,
                    current,
                    old,
                    currentGuid,
                    oldGuid));
            return 0;
        }
        return 1;
    }

    /* *************************************************************************
     * *************************************************************************
     *                         Traversal code, using stack
     * *************************************************************************
     * ************************************************************************/

    protected void diffIrParams(IrObj current, IrObj old) {
        // Attr<T> does not get its own ChangeContainer; its changes are
        // recorded directly in the current top container.
        if(current instanceof Attr) {
            // An Attr records its change in the current top container and gets no container of its
            // own. oldObj carries its old value for the duration of the visit.
            oldObj = old;
            current.visit(this);
            oldObj = null;
        } else {
            // The container takes the old object's param name, or an empty name when the old
            // object is not a BaseIr.
            final String paramName = old instanceof BaseIr ? ((BaseIr)old).getParamName() : "";
            final IChangeContainer element = new ChangeContainer(paramName, current, old);
            // The push must happen before the visit, because the accept methods find the old value
            // through getTop().
            diffStack.push(element);
            current.visit(this);
            diffStack.pop();

            // Containers with no changes are dropped, so unchanged subtrees leave nothing in the
            // result.
            if (element.hasChildren()) {
                getTop().getChildren().add(element);
            }
        }
    }

    /** Diff two lists of things (IrObjs or Strings), by invoking LCS and
     * making appropriate "added", "removed" and "modified" ChangeEvents.
     * If a listElement is an IrObj, it is diffed recursively instead of
     * being reported as a single modification.
     */
    public <ListElement> double diffList(String name, ListIr<ListElement> current, ListIr<ListElement> old) {
        // old is the first sequence, so in each Difference the deleted indexes point into old and
        // the added indexes point into current.
        final Diff<ListElement> differ = new Diff<ListElement>(old, current);
        return diffList(name, current, old, differ);
    }

    public <ListElement> double diffList(String name, ListIr<ListElement> current, ListIr<ListElement> old, Diff<ListElement> differ) {
        final List<Difference> differences = differ.diff();

        IChangeContainer listContainer = new ChangeContainer<ListIr<ListElement>>(name, current, old);

        final String currentGuid = getCurrentGuidBase();
        final String oldGuid = getOldGuidBase();

        int changes = 0;
        for(Difference difference : differences) {
            // An end index of -1 means that side of the Difference is empty.
            int delStart = difference.getDeletedStart();
            int delEnd = difference.getDeletedEnd();
            int addStart = difference.getAddedStart();
            int addEnd = difference.getAddedEnd();

            if(delEnd != -1) {
                if(addEnd != -1) {
                    IChangeElement.ChangeType type = IChangeElement.ChangeType.MODIFICATION;
                    // if the sizes are different after we've matched,
                    // lop off the difference at the end.
                    final int diff = (delEnd - delStart) - (addEnd - addStart);
                    if(diff > 0) {
                        delEnd -= diff;
                    }
                    if(diff < 0) {
                        addEnd += diff;
                    }
                    // Old index delStart+i is paired with current index addStart+i across the
                    // trimmed range.
                    for(int i = 0; (i+delStart) <= delEnd; i++) {
                        int currentIndex = i + addStart;
                        int oldIndex = i + delStart;
                        final ListElement currentValue = current.get(currentIndex);
                        final ListElement oldValue = old.get(oldIndex);
                        // IrObj elements are diffed recursively. listContainer is never pushed, so
                        // their nested containers attach to the enclosing top container.
                        if(currentValue instanceof IrObj) {
                            BaseVisitorIr.ListContext ctxt = new BaseVisitorIr.ListContext(current);

                            // The context index is set before diffIrParams so that visitors such
                            // as acceptAggregateDimension can read the element's position. It is
                            // popped afterwards.
                            pushListContext(ctxt);
                            ctxt.index = currentIndex;
                            diffIrParams((IrObj) currentValue, (IrObj) oldValue);
                            popListContext();
                        } else {
                            IChangeElement<ListElement> element;

                            element =
                                new ChangeElement<ListElement>(
                                    this.getChangeName(name, currentValue),
                                    type,
                                    currentValue,
                                    oldValue,
                                    idxGuid(currentGuid, currentIndex),
                                    idxGuid(oldGuid, oldIndex));

                            listContainer.getChildren().add(element);
                        }
                        // Every paired position counts as a change, whether or not the recursive
                        // diff found anything.
                        changes++;
                    }
                    // blat off changed pairs from the list we're iterating (if any)
                    if(diff > 0) {
                        delStart = delEnd + 1;
                        delEnd += diff;
                        addEnd = -1;
                    } else if(diff < 0) {
                        addStart = addEnd + 1;
                        addEnd -= diff;
                        delEnd = -1;
                    }
                }
                // Reached for pure deletions and for the unpaired remainder of a longer deleted
                // run.
                if(addEnd == -1) {
                    IChangeElement.ChangeType type = IChangeElement.ChangeType.DELETION;
                    for(int i = delStart; i <= delEnd; i++) {
                        final ListElement oldValue = old.get(i);
                        IChangeElement<ListElement> element =
                            new ChangeElement<ListElement>(
                                this.getChangeName(name, oldValue),
                                type,
                                null,
                                oldValue,
                                null,
                                idxGuid(oldGuid, i));
                        listContainer.getChildren().add(element);
                        changes++;
                    }
                }
            }
            // Reached for pure additions and for the unpaired remainder of a longer added run,
            // which the pairing step marked by setting delEnd to -1.
            if(addEnd != -1 && delEnd == -1) {
                IChangeElement.ChangeType type = IChangeElement.ChangeType.ADDITION;
                for(int i = addStart; i <= addEnd; i++) {
                    IChangeElement<ListElement> element;
                    final ListElement currentValue = current.get(i);
                    element = new ChangeElement<ListElement>(
                        this.getChangeName(name, currentValue),
                        type,
                        currentValue,
                        null,
                        idxGuid(currentGuid, i),
                        null);
                    listContainer.getChildren().add(element);
                    changes++;
                }
            }
        }
        // An unchanged list returns 1.0 and attaches nothing.
        if(changes == 0) {
            return 1.0;
        } else {
            getTop().getChildren().add(listContainer);
            // The score falls as changes grow. For example, three changes give 1/(3+1) = 0.25.
            return getChangePercent(changes);
        }
    }

    /**
     * A BaseIr element with a non-empty param name is reported under that name. Any other element
     * keeps the list's name.
     */
    private String getChangeName(String name, Object value) {
        if(value instanceof BaseIr) {
            String name2 = ((BaseIr) value).getParamName();
            if(! Util.isEmpty(name2)) {
                name = name2;
            }
        }
        return name;
    }

    /**
     * Compares two NamedValueMapIrs, making Add/Modify/Delete ChangeElements
     *  if appropriate.
     * Keys/values are used to determine what is modified.
     * @param name Parameter name from schema
     * @param current The Current Map
     * @param old the old Map
     */
    private double diffMap(String name,
            NamedValueMapIr current,
            NamedValueMapIr old) {

        return diffMap(name,
                current,
                getCurrentGuidBase(),
                old,
                getOldGuidBase());
    }

    private double diffMap(String name,
                           Map<LocatedString, LocatedString> current,
                           String currentGuid,
                           Map<LocatedString, LocatedString> old,
                           String oldGuid) {

        // The copy lets matched keys be removed as they are found, leaving exactly the added keys
        // without altering current.
        LinkedHashMap<LocatedString, LocatedString> currentCopy = new LinkedHashMap<LocatedString, LocatedString>();
        currentCopy.putAll(current);

        IChangeContainer<Map<LocatedString, LocatedString>> container = new ChangeContainer<Map<LocatedString, LocatedString>>(name, current, old);

        int changes = 0;
        int currentIndex = 0;
        Integer oldIndex = 0;

        // The old keys are walked in the old map's order. currentIndex advances only on matched
        // keys, while oldIndex counts every old key.
        for(LocatedString key : old.keySet()) {
            LocatedString currentValue = currentCopy.remove(key);
            LocatedString oldValue = old.get(key);
            if(currentValue != null) {
                // Modified values take dot-separated guid bases with a "value" name, whereas
                // deletions and additions use the plain bases with the key as the name.
                double change = diff(
                        "value",
                        currentValue,
                        idxGuid(Util.dotSeparate(currentGuid), currentIndex),
                        oldValue,
                        idxGuid(Util.dotSeparate(oldGuid), oldIndex),
                        container.getChildren());
                if(change != 1) {
                    changes++;
                }
                currentIndex++;
            } else {
                // A key missing from current is deleted at its old position. For example, old
                // {a:1, b:2} against current {b:3, c:4} deletes a at old index 0 and modifies b.
                container.getChildren().add(
                    new ChangeElement<LocatedString>(
                        key.getString(),
                        IChangeElement.ChangeType.DELETION,
                        null,
                        oldValue,
                        null,
                        idxGuid(oldGuid, oldIndex)));
                changes++;
            }
            oldIndex++;
        }
        // Every key left in the copy came from current, so one pass over current's entries removes
        // them all. currentIndex is reset to give each added key its position in current, as with
        // c at index 1 in the example above.
        while(! currentCopy.isEmpty()) {
            currentIndex = 0;
            for(Map.Entry<LocatedString, LocatedString> entry: current.entrySet()) {
                LocatedString value = currentCopy.remove(entry.getKey());
                if(value != null) {
                    container.getChildren().add(
                            new ChangeElement<LocatedString>(
                                    entry.getKey().toString(),
                                    IChangeElement.ChangeType.ADDITION,
                                    entry.getValue(),
                                    null,
                                    idxGuid(currentGuid, currentIndex),
                                    null));
                    changes++;
                }
                currentIndex++;
            }
        }

        // As in diffList, an unchanged map returns 1.0 and its container is not attached.
        if(changes == 0) {
            return 1.0;
        } else {
            getTop().getChildren().add(container);
            return getChangePercent(changes);
        }
    }

    /**
     * Maps a change count to a similarity: 0 changes give 1.0, one change gives 0.5, and so on,
     * always above zero.
     */
    private double getChangePercent(double changes) {
    	return 1.0/(changes+1.0);
    }

    /* *************************************************************************
     * *************************************************************************
     *                         Guid base code
     * *************************************************************************
     * ************************************************************************/

    protected String guid(String base) {
        // Passes the whole diff stack, bottom to top, together with oldObj as the trailing item to
        // guidStack.
        return guidStack(base, diffStack.iterator(), oldObj);
    }

    /**
     * Like guid, but the caller supplies the trailing items, such as a name or an index, in place
     * of oldObj.
     */
    protected String idxGuid(String base, Object... items) {
        return guidStack(base, diffStack.iterator(), items);
    }

}
