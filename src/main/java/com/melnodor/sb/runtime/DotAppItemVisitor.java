/*
 * Builds Graphviz DOT text for an App. visitApp opens the digraph, then visits every item once:
 * drawable items add a node to buffer, while constants, schemas, indexes, windows and the like
 * append a line to stat instead. The collected stat text becomes one "meta" note node. A second
 * pass with ConnectionVisitor then writes the edges between nodes, and the graph is closed.
 * appToDot is the only way in, because the constructor is private.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;

/** Returns a String representing the App in DOT format.
 *
 * To compile: dot -Tpng foo.dot > foo.png;
 *   Where foo.dot is the output from this class.
 *
 * Invoking: dot -Grankdir=LR foo.dot will left-right orientation
 */
public class DotAppItemVisitor implements AppItemVisitor<RuntimeException, Object> {

    /**
     * buffer holds the DOT output. stat gathers the static-information lines; they end with a
     * literal backslash-n so that DOT breaks lines inside the note label.
     */
    private final StringBuffer buffer = new StringBuffer();
    private final StringBuffer stat = new StringBuffer();

    private static final String SHAPE_NOTE = "note";
    private static final String SHAPE_BOX = "box";
    private static final String SHAPE_DIAMOND = "diamond";
    private static final String SHAPE_ELLIPSE = "ellipse";
    private static final String SHAPE_BOX3D = "box3d";

    /**
     * Private, so each instance is created and used once by appToDot.
     */
    private DotAppItemVisitor(){};

    private void addNode(Item it, String shape, String label) {
        // Quotes are escaped here for item labels. The meta node bypasses this overload, so
        // visitApp escapes its text itself.
        addNode(makeNodeName(it), shape, Util.escapeQuotes(label).toString());
    }

    private void addNode(String nodeName, String shape, String label) {
        // Produces lines such as: tab, then T1__1a2b [label="Table ..." shape=diamond];
        buffer.append(MessageFormat.format("\t{0} [label=\"{1}\" shape={2}];\n", nodeName, label, shape));
    }

    private String makeNodeName(Item it)  {
        // A hex hashCode suffix keeps two items with the same name on distinct node ids, and
        // addEdge recomputes the same id for the same item.
        return AppGenUtil.mangle(it.getName()) + "__" + Integer.toHexString(it.hashCode());
    }

    private String getShapeForBox(Box b) {
        // Parallel boxes are drawn as box3d, all others as plain boxes.
        return b.isParallel() ? SHAPE_BOX3D : SHAPE_BOX;
    }

    @Override
    public void visitConstant(ConstantItem item, Object o) {
        // Constants get no node; they appear only as a line in the meta note.
        stat.append("Constant: ").append(item.getName()).append(" = ").append(item.getExpr().getStringRep()).append("\\n");
    }

    @Override
    public void visitImplements(ImplementsItem item, Object o) {
        stat.append("Implements: ").append(item.getFileName()).append("\\n");
    }

    @Override
    public void visitJDBC(AppJDBCTable item, Object o) {
        addNode(item, SHAPE_DIAMOND, "JDBC\n" + item.getName());
    }

    @Override
    public void visitLockSet(LockSet item, Object o) {
      addNode(item, SHAPE_DIAMOND, "Lock Set\n" + item.getName());
    }

    @Override
    public void visitMaterializedWindow(AppMaterializedWindow item, Object o) {
        addNode(item, SHAPE_DIAMOND, "Mat Win\n" + item.getName());
    }

    @Override
    public void visitModuleDynamicVariable(ModuleDynamicVariable item, Object o) {
        addNode(item, SHAPE_BOX, MessageFormat.format("Dynamic Varaible \n {0} \n {1}", item.getName(), item.getInitialExpr().getStringRep()));
    }

    @Override
    public void visitModuleReference(ModuleReference item, Object o) {
        addNode(item, getShapeForBox(item), MessageFormat.format("Module Reference \n {0} \\n {1}", item.getName(), item.getFileName()));
    }

    @Override
    public void visitNamedIndex(NamedIndexItem item, Object o) {
      stat.append("Named index: ").append(item.getName()).append("\\n");
    }

    @Override
    public void visitNamedSchema(NamedSchemaItem item, Object o) {
      stat.append("Named schema: ").append(item.getName()).append(": ").append(item.getSchema().toHumanString()).append("\\n");
    }

    @Override
    public void visitOperator(Operator item, Object o) {
        addNode(item, getShapeForBox(item), "Operator \n" + item.getName());
    }

    @Override
    public void visitOperatorDynamicVariable(OperatorDynamicVariable item,
            Object o) {
        addNode(item, SHAPE_BOX, MessageFormat.format("Operator Dynamic Varaible \n {0} \n {1}", item.getName(), item.getInitialExpr().getStringRep()));
    }

    @Override
    public void visitQueryTable(AppQueryTable item, Object o) {
        addNode(item, SHAPE_DIAMOND, "Table\n" + item.getName());
    }

    @Override
    public void visitStream(Stream item, Object o) {
        // A stream without a schema is labelled with its name alone.
        String schema = (item.getSchema() != null) ? item.getSchema().toHumanString() : "";
        addNode(item, SHAPE_ELLIPSE, item.getName() + "\n" + schema);
    }

    @Override
    public void visitTableSchema(TableSchemaItem item, Object o) {
      stat.append("Table schema: ").append(item.getName()).append(": ").append(item.getTableSchema().getSchema().toHumanString()).append("\\n");
    }

    @Override
    public void visitUnnamedSchema(SchemaItem item, Object o) {
        stat.append("Schema: ").append(item.getName()).append(": ").append(item.getSchema().toHumanString()).append("\\n");
    }

    @Override
    public void visitWindow(Window item, Object o) {
      stat.append("Named window: ").append(item.getName()).append("\\n");
    }

    @Override
    public void visitApp(App app, Object visitContext) {
      // Output order is fixed: header, item nodes, meta note, edges, closing brace.
      buffer.append("digraph g {\n");
      stat.append("Static information \\n");
      if (app.getModuleReferenceName() != null) {
        stat.append("Module reference: " + app.getModuleReferenceName() + "\\n");
      }

      // Create a node for each cell
      for(Item it : app.items()) {
          it.visit(this, null);
      }
      // Stat text was never quote-escaped as it was built, so quotes are escaped here before it
      // becomes a label.
      addNode("meta", SHAPE_NOTE, stat.toString().replace("\"", "\\\""));

      // The second pass starts only after every node and the meta note have been written, so all
      // edges come at the end of the graph.
      final ConnectionVisitor conns = new ConnectionVisitor();
      // Output all relations between cells
      for(Item it : app.items()) {
          it.visit(conns, null);
      }

      buffer.append("}");
    }

    private void addEdge(Item src, Item dest, String color) {
        buffer.append(MessageFormat.format("\t{0} -> {1} [color={2}];\n",
                makeNodeName(src), makeNodeName(dest), color));
    }

    /**
     * Only operators, module dynamic variables and module references produce edges. Blue runs from
     * an input or setter stream to its consumer, green from a box to its output stream, and orange
     * from a data item to an operator.
     */
    private class ConnectionVisitor extends NoopAppItemVisitor<RuntimeException, Object> {
        @Override
        public void visitOperator(Operator item, Object o) {
            addStreams(item);
            for(Data d: item.getDatas()) {
                addEdge(d, item, "orange");
            }
        }

        @Override
        public void visitModuleDynamicVariable(ModuleDynamicVariable item, Object o) {
            for(Stream s: item.getSetterStreams()) {
                addEdge(s, item, "blue");
            }
        }

        @Override
        public void visitModuleReference(ModuleReference item, Object o) {
            addStreams(item);
        }

        private void addStreams(Box item) {
            for(Stream s: item.getInputStreams()) {
                addEdge(s, item, "blue");
            }
            for(Stream s: item.getOutputStreams()) {
                addEdge(item, s, "green");
            }
        }
    }

    /**
     * Only buffer is returned; the stat content reaches the output through the meta node.
     */
    public static String appToDot(App app) {
        DotAppItemVisitor dotVis = new DotAppItemVisitor();
        dotVis.visitApp(app, null);
        return dotVis.buffer.toString();
    }

    @Override
    public void visitImportTable(ImportQueryTable item, Object visitContext) {
        // Import tables and concrete tables are drawn like any query table, as a diamond labelled
        // Table.
        visitQueryTable(item, visitContext);
    }

    @Override
    public void visitConcreteTable(AppQueryTable item, Object visitContext) {
        visitQueryTable(item, visitContext);
    }
}
