/*
 * Models a target list: named field sections kept in insertion order, a list of additional field
 * changes, a goal schema reference and an optional name. Sections are created, replaced, looked up
 * and removed by name through a TargetListSections holder, which also exposes them as IR children
 * and copies them shallow or deep. set, setImpl and buildTargetList all mark the list as visited,
 * and needsUpgrade reports whether that has happened yet; buildTargetList passes a proxy of this
 * list to a builder and returns the builder's typecheck errors. A list can carry expected section
 * names, which createExpectedSections adds as empty sections with selection NONE when they are
 * missing.
 */
package com.melnodor.sb.ir.targetlist;

import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetListBuilder;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.SBCloneable;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ElementDescriptor(name = "target-list")
public class TargetListIr extends BaseIr implements SBCloneable,
        GuidSegmentProvider {
    private static final Desc<String> NAME = new Desc<String>( "name" ).xmlAttr();
    private static final Desc<String> GOAL_SCHEMA = new Desc<String>( "goal-schema", "" ).xmlAttr();
    
    /**
     * Public so other code can refer to the descriptor of the additional-expressions list.
     */
    public static final ListDesc<TargetFieldChangeIr> EXPRS = ListDesc.<TargetFieldChangeIr>create( "expressions", TargetFieldChangeIr.class );

    private final TargetListSections fieldSections;
    private final ListIrObjs<TargetFieldChangeIr> additionalExpressions;
    private final SchemaReferenceIr goalSchema;
    private final AttrString name;
    /**
     * False until set, setImpl, buildTargetList or setVisited(true) runs; needsUpgrade returns its
     * negation.
     */
    private boolean visited;

    /**
     * May be null, since the constructor and setExpectedSections store whatever array they are
     * given; createExpectedSections checks for null.
     */
    private String[] expectedSections;

    public TargetListIr(LocatedItem location) {
        // A list built this way has no name and an empty array of expected section names.
        this(location, null, new String[0] );
    }

    public TargetListIr(LocatedItem location, String[] expectedSectionNames) {
        this(location, null, expectedSectionNames);
    }

    public TargetListIr(LocatedItem location, String name, String[] expectedSectionNames) {
        super(location);
        this.fieldSections = new TargetListSections(location);
        this.additionalExpressions = new ListIrObjs<TargetFieldChangeIr>( EXPRS, location );
        this.goalSchema = new SchemaReferenceIr( GOAL_SCHEMA, location );
        this.name = new AttrString( NAME, location );
        this.expectedSections = expectedSectionNames;
        // A null name is accepted here, which is why toString checks getName() for null.
        this.name.set(name);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptTargetList( this );
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        return children( this.name, this.fieldSections, this.additionalExpressions, this.goalSchema );
    }

    @Override
    public String getGuidSegment() {
        return getName();
    }

    public void set( TargetListIr targetList ) {
        // Clearing first means nothing from this list survives; only the other list's sections,
        // additional expressions and goal schema remain, while name and expected sections stay as
        // they were.
        fieldSections().clear();
        additionalExpressions().clear();


        for( TargetListSectionIr rhsSection: targetList.getFieldSections() ) {
            // Each section and change is passed through Util.clone before it is added, rather than
            // the other list's objects being inserted as they are.
            addFieldSection( Util.clone( rhsSection ) );
        }
        
        for( TargetFieldChangeIr rhsChange: targetList.getAdditionalExpressions() ) {
            getAdditionalExpressions().add( Util.clone( rhsChange ) );
        }
        this.goalSchema().set( targetList.goalSchema() );
        // Copying counts as a visit, so needsUpgrade returns false afterwards.
        setVisited( true );
    }

    /**
     * @return Field sections in the order they were defined.
     */
    public Iterable<TargetListSectionIr> getFieldSections() {
        // LinkedHashMap values iterate in insertion order, and putting an existing key again keeps
        // that key's original position.
        return fieldSections().values();
    }

    public boolean sectionExists(String name) {
        return fieldSections().containsKey(name);
    }

    public TargetListSectionIr getSection(String name) {
        return fieldSections().get(name);
    }

    /** Returns true if this TargetList has no field sections and no additional expressions */
    public boolean isEmpty() {
        return (getFieldSectionCount() == 0) && getAdditionalExpressions().isEmpty();
    }
    
    /** Returns true if this TargetList has at least one non-blocked field output. */
    public boolean hasOutputs() {
        // A section counts as output unless its selection is NONE and it has no field changes; for
        // example, if every section is NONE and empty, the result depends only on whether an
        // additional expression exists.
        for( TargetListSectionIr section: fieldSections().values() ) {
            if( section.selection().get() == Selection.NONE
                    && section.fieldChanges().isEmpty() ) {
                continue;
            }
            return true;
        }
        return getAdditionalExpressions().size() > 0;
    }

    public TargetListSectionIr createFieldSection(LocatedString name,
            Loc<Selection> selection) {
        TargetListSectionIr section = new TargetListSectionIr(name, selection);
        // Removing before putting moves a replaced section to the end of the order: with sections
        // a then b, recreating a gives the order b, a, whereas a plain put would keep a first.
        fieldSections().remove( name.getValue() );
        fieldSections().put(name.getValue(), section);
        return section;
    }

    public TargetListSectionIr createFieldSection(String name,
            Loc<Selection> selection) {
        // The wrapped name uses this target list as its location.
        return createFieldSection( LocatedString.wrap( name, this ), selection );
    }    
    
    /** Convenience method for creating a section and adding it to the target list if it does
     * not exist.  An existing section is left unchanged.
     * 
     * @param name - Name of the section to look for/create. 
     * @param selection - Selection to set on the section if it is created.
     * @return True iff a new section named name was created.
     */
    public boolean createFieldSectionIfNeeded( String name, Selection selection ) {
        // An existing section is left as it is, even when its selection differs from the one
        // given.
        if( !sectionExists( name ) ) {
            createFieldSection( LocatedString.wrap( name, this ), Loc.wrap( selection, this ) );
            return true;
        }
        return false;
    }
    
    public void addFieldSection( TargetListSectionIr section ) {
        // The key is the section's own name, so an existing section of that name is replaced in
        // its original position.
        fieldSections().put( section.name().get(), section );
    }
    
    public TargetListSectionIr removeFieldSection( String name ) {
        return fieldSections().remove( name );
    }

    /** Returns number of field sections in the TargetList */
    public int getFieldSectionCount() {
        return fieldSections().size();
    }

    public List<TargetFieldChangeIr> getAdditionalExpressions() {
        return additionalExpressions();
    }
    
    public void setAdditionalExpressions(List<TargetFieldChangeIr> additionalExpressions) {
        additionalExpressions().clear();
        additionalExpressions().addAll(additionalExpressions);
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;

        // Sections are matched by name, not position, so lists holding the same sections in a
        // different order can compare equal; name and goal schema are not compared.
        if (obj instanceof TargetListIr) {
            TargetListIr rhs = (TargetListIr) obj;
            ret = true;
            Set<String> sectionNames = new HashSet<String>();

            // Check sub-objects
            for (TargetListSectionIr lhsSection : getFieldSections()) {
                TargetListSectionIr rhsSection = rhs.getSection(lhsSection
                        .name().get());
                ret = ret && lhsSection.equals(rhsSection);
                sectionNames.add(lhsSection.name().get());
            }

            // This pass covers sections present only in rhs, comparing each against whatever
            // getSection returns for its name here.
            for (TargetListSectionIr rhsSection : rhs.getFieldSections()) {
                if (!sectionNames.contains(rhsSection.name().get())) {
                    TargetListSectionIr section = getSection(rhsSection
                            .name().get());
                    ret = ret && rhsSection.equals(section);
                }
            }

            // Additional expressions are compared as lists, so their order matters.
            ret = ret && getAdditionalExpressions().equals(rhs.getAdditionalExpressions());
        }
        return ret;
    }
    
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("TargetList");
        if (getName() != null) {
            buf.append(" (");
            buf.append(getName());
            buf.append(")");
        }
        buf.append(": ");

        // The goal schema is printed only when it is not empty.
        if (!goalSchema().isEmpty()) {
            buf.append("\n\tGoal Schema: ");
            buf.append( goalSchema() );
        }

        for( Map.Entry<String, TargetListSectionIr> entry: this.fieldSections().entrySet() ) {
            buf.append("\n\t");
            buf.append(entry.getValue().toString());
        }

        if (getAdditionalExpressions().size() > 0) {
            buf.append("\n\tAdditional:");
            for( TargetFieldChangeIr change: this.additionalExpressions() ) {
                buf.append(" ");
                buf.append(change);
            }
        }
        buf.append("\n");

        return buf.toString();
    }

    /** Clears the additional expressions and the contents of every section. */
    public void clear() {
        // The sections themselves remain, so getFieldSectionCount is unchanged and isEmpty can
        // still return false after clearing.
        getAdditionalExpressions().clear();
        for (TargetListSectionIr section : getFieldSections()) {
            section.clear();
        }
    }

    /** Returns true if this target list has not yet been built, set or copied.
     * 
     * @return True iff this target list has not been marked as visited.
     */
    public boolean needsUpgrade() {
        return !visited;
    }

    /** 
     * Builds the target list with the given builder and marks it as visited.
     */
    public List<TypecheckException> buildTargetList(
            TargetListBuilder<RuntimeException> builder ) {
        // The builder works on a proxy from TargetList.getIrBuildProxy; visited is set only after
        // the builder returns, so it stays false if the builder throws.
        List<TypecheckException> typecheckErrors = builder
                .buildTargetList( TargetList.getIrBuildProxy( this ) );
        this.visited = true;
        
        return typecheckErrors;
    }

    /** Add any empty sections that this TargetList was expecting; returns true if any was created */
    public boolean createExpectedSections() {
        boolean ret = false;
        // Each expected name is created only if absent, and the results are ORed; for example,
        // with expected names a and b where a already exists, only b is created and true is
        // returned.
        if (expectedSections != null)
            for (String expected : expectedSections) {
                ret |= createFieldSectionIfNeeded(expected, Selection.NONE);
            }
        return ret;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public String[] getExpectedSections() {
        return expectedSections;
    }

    public TargetListSections fieldSections() {
        return this.fieldSections;
    }
    
    public ListIrObjs<TargetFieldChangeIr> additionalExpressions() {
        return this.additionalExpressions;
    }
    
    public SchemaReferenceIr goalSchema() {
        return this.goalSchema;
    }
    
    public String getName() {
        return this.name.get();
    }
    
    public AttrString name() {
        return this.name;
    }

    protected void setImpl( IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow ) throws CloneNotSupportedException {
        // The base copy runs first; afterwards the expected-section array is shared by reference
        // with the other list, and the copy is marked as visited.
        super.setImpl( other, location, deepOrShallow );
        TargetListIr targetList = (TargetListIr) other;
        setExpectedSections(targetList.getExpectedSections() );
        setVisited( true );
    }

    public void setExpectedSections( String[] expectedSections ) {
        this.expectedSections = expectedSections;
    }

    
    // holder for field sections
    public static class TargetListSections extends BaseIr {
        
        private final LinkedHashMap<String, TargetListSectionIr> sections =
            new LinkedHashMap<String,TargetListSectionIr>();
        
        public TargetListSections( LocatedItem location ) {
            super( location );
        }

        @Override
        public <T extends Exception> void visit( IrVisitor<T> visitor ) throws T {
            visitor.acceptTargetListSections( this );
        }

        @Override
        protected void setImpl(IrObj other, LocatedItem location,
                DeepOrShallowCopy deepOrShallow)
                throws CloneNotSupportedException {
            TargetListSections targetListSections = (TargetListSections) other;
            // Existing sections are dropped first; a shallow copy puts the same section objects
            // into both holders, while a deep copy puts clones made by IrUtil.clone.
            clear();
            for( TargetListSectionIr section: targetListSections.values() ) {
                if( deepOrShallow == DeepOrShallowCopy.DEEP ) {
                    section = IrUtil.clone( section );
                }
                // The key is taken from each section's name rather than from the other holder's
                // keys.
                put( section.name().get(), section );
            }
        }

        @Override
        public List<? extends IrObj> getChildren() {
            // A new list is built from the values, so changing the returned list does not change
            // the map.
            return new ArrayList<TargetListSectionIr>( sections.values() );
        }

        /**
         * Returns the live map, so changes made through it change this holder directly.
         */
        public LinkedHashMap<String, TargetListSectionIr> getSectionMap() {
            return this.sections;
        }
        
        // calling "values" here to mimic LinkedHashMap behavior
        public Iterable<TargetListSectionIr> values() {
            return this.getSectionMap().values();
        }
        
        public void clear() {
            this.getSectionMap().clear();
        }
        
        public boolean containsKey(String name) {
            return this.getSectionMap().containsKey( name );
        }
        
        /**
         * The parameter named value is used as the map key, not as the stored value.
         */
        public void put( String value, TargetListSectionIr section ) {
            this.getSectionMap().put(value, section);
        }
        
        public TargetListSectionIr get( String name ) {
            return this.getSectionMap().get( name );
        }
        
        public TargetListSectionIr remove(String name) {
            return this.getSectionMap().remove( name );
        }
        
        public int size() {
            return this.getSectionMap().size();
        }
        
        public Set< Map.Entry<String, TargetListSectionIr> > entrySet() {
            return this.getSectionMap().entrySet();
        }
    }
}
