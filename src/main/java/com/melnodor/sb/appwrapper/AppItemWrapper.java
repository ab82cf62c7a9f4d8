/*
 * Gathers items of an App (exported, imported, input and output streams, tables, implements
 * entries) and turns each into a wrapper object. Most item lists pass through wrapList, which
 * calls wrap on each item. wrap hands the item to a local visitor and returns whatever wrapper the
 * chosen visit method stored, keyed to the item's runtime kind. Implements entries skip the
 * visitor and are wrapped directly. Requirements and imports are read from the app and returned
 * without wrapping.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ConstantItem;
import com.melnodor.sb.runtime.ImplementsItem;
import com.melnodor.sb.runtime.Import;
import com.melnodor.sb.runtime.InterfaceRequirements;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.NoopAppItemVisitor;
import com.melnodor.sb.runtime.PortableItem;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.TableSchemaItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Wraps runtime items of an application. */
public abstract class AppItemWrapper implements IAppItemWrapper
{
    
    @Override
    public abstract String getName();

    @Override
    public abstract String getOriginalName();

    @Override
    public abstract String getImportedFrom();

    public static List<IAppItemWrapper> getExportedItems(App fromApp) {
        Collection<PortableItem> items = fromApp.getExportedItems(false);
        return wrapList(items);
    }

    public static List<IAppItemWrapper> getImportedItems(App fromApp) {
        Collection<PortableItem> items = fromApp.getImportedItems();
        return wrapList(items);
    }

    public static List<IAppItemWrapper> getInputStreams(App app) {
        List<Stream> allStreams = app.streams();
        List<Stream> inputStreams = new ArrayList<Stream>();
        for (Stream s : allStreams) {
            // A stream counts as input only if it is explicitly input and not also explicitly
            // output. A stream marked both, or neither, is left out of both this list and
            // getOutputStreams.
            if (s.isExplicitInputStream() && !s.isExplicitOutputStream()) {
                inputStreams.add(s);
            }
        }

        return wrapList(inputStreams);
    }

    public static List<IAppItemWrapper> getOutputStreams(App app) {
        List<Stream> allStreams = app.streams();
        List<Stream> outputStreams = new ArrayList<Stream>();
        for (Stream s : allStreams) {
            // Mirror of the input filter: a stream flagged both input and output is excluded here
            // too.
            if (!s.isExplicitInputStream() && s.isExplicitOutputStream()) {
                outputStreams.add(s);
            }
        }

        return wrapList(outputStreams);
    }

    public static List<IAppItemWrapper> getTables(App app) {
        // Each element still goes through wrapList, so its wrapper class depends on which visit
        // method the item's own visit call invokes.
        List<Relation> inputTables = Util.filteredList(app.datas(), Relation.class);

        return wrapList(inputTables);
    }

    
    /**
     * Every entry becomes an ImplementsWrapper with no visitor dispatch, so unlike wrapList this
     * path has no failure case for unknown kinds.
     */
    public static List<IImplementsWrapper> getImplements(App fromApp) {
        List<ImplementsItem> lst = fromApp.getImplements();
        
        List<IImplementsWrapper> ret = new ArrayList<IImplementsWrapper>();
        for (ImplementsItem it : lst) 
            ret.add(new ImplementsWrapper(it));
        return ret;
    }

    

    /**
     * Keeps the collection's iteration order with one wrapper per item, and an empty collection
     * gives an empty list.
     */
    private static List<IAppItemWrapper> wrapList(Collection<? extends Item> items)
    {
        List<IAppItemWrapper> wrappers = new ArrayList<IAppItemWrapper>();

        for (Item it : items)
        {
            IAppItemWrapper wrapper = wrap(it);
            wrappers.add(wrapper);
        }

        return wrappers;
    }
    
    /**
     * The local visitor records the wrapper in its result field, and wrap reads that field once
     * visit returns.
     */
    private static AppItemWrapper wrap(Item it)
    {
        class AppItemWrapperVisitor extends NoopAppItemVisitor<RuntimeException, Object> {

            public AppItemWrapper result;

            @Override public void visitConstant(ConstantItem item, Object visitContext) {
                result = new ConstantWrapper(item);
            }

            @Override public void visitNamedSchema(NamedSchemaItem item, Object visitContext) {
                result = new SchemaWrapper(item);
            }

            @Override public void visitTableSchema(TableSchemaItem item, Object visitContext) {
                result = new TableSchemaWrapper(item);
            }

            @Override public void visitStream(Stream item, Object visitContext) {
                result = new StreamWrapper(item);
            }

            @Override public void visitRelation(Relation item, Object visitContext) {
                result = new QueryTableWrapper(item);
            }

            /**
             * Throws instead of leaving result null, naming the item and its runtime class so the
             * unsupported kind can be identified.
             */
            @Override public void visitDefault(Item item, Object visitContext) {
                throw new RuntimeException(Msg.format("{0} Unimplemented wrapper type {1}", item.getName(), item.getClass().getName()));
            }
        }
        
        AppItemWrapperVisitor vis = new AppItemWrapperVisitor();
        // The null context is never read by the overrides above.
        it.visit(vis, null);
        
        // Stays null if the item's visit call invokes none of the visitor's methods, and wrapList
        // would then add that null.
        return vis.result;
    }

    /**
     * Returns the app's own map from its interface requirements, keyed by the located source
     * string.
     */
    public static Map<LocatedString, ? extends List<InterfaceRequirements.Requirement>> getRequirementsBySource(App app){
        return app.getInterfaceRequirements().getRequirementsBySource();
    }

    public static Set<LocatedString> getImports(App app){
        // A set, so several imports from the same file give one entry, and no order is kept.
        Set<LocatedString> dependencies = new HashSet<LocatedString>();
        for (Import imp: app.getImports())
            dependencies.add(imp.getFileFrom());
        return dependencies;
    }
}
