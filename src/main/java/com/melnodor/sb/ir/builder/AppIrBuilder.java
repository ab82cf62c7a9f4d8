/*
 * Builds an AppIr in code on a single instance that the builder owns and hands out from build.
 * Streams and map operators are appended to the app's lists, and chain then wires consecutive
 * boxes by adding numbered input and output ports that name the stream to use. addImplements
 * records an interface by its fully qualified name and copies its named schemas and streams into
 * the module at that moment, so the interface should be complete before it is added. The module
 * name set here is also the key InMemoryModuleResolver stores the builder under.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BaseOperatorOrRefIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.ImplementsInterfaceIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.InputStreamIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.OutputPortIr;
import com.melnodor.sb.ir.OutputStreamIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.TypeMetaDataIr;
import com.melnodor.sb.ir.parameters.GenericOpParamsIr;
import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.function.Consumer;

/**
 * Builds an application in code: streams, maps and their connections, the module's name and type
 * and the interfaces it implements.
 */
public class AppIrBuilder
{
    /**
     * Everything built here uses Location.NOWHERE, since none of it comes from a source file.
     */
    private final AppIr app = new AppIr(Location.NOWHERE);

    /**
     * Names the module; a module whose type is not set yet becomes a MODULE.
     */
    public AppIrBuilder withModuleName(String fullyQualifiedName)
    {
        app.typeMetaData().fullyQualifiedName().set(fullyQualifiedName);
        // Only an UNDEFINED type is replaced, so a type set earlier, such as INTERFACE, survives a
        // rename.
        if (app.typeMetaData().type().get() == TypeMetaDataIr.Type.UNDEFINED)
            app.typeMetaData().type().set(TypeMetaDataIr.Type.MODULE);
        return this;
    }

    public AppIrBuilder typeMetaData(String fullyQualifiedName, TypeMetaDataIr.Type type)
    {
        // withModuleName may set MODULE first; the explicit type is set afterwards, so the given
        // type always wins.
        withModuleName(fullyQualifiedName);
        app.typeMetaData().type().set(type);
        return this;
    }

    public String getFullyQualifiedName()
    {
        return app.typeMetaData().fullyQualifiedName().get();
    }

    /**
     * The application built so far (the builder's own, not a copy).
     */
    public AppIr build()
    {
        return app;
    }

    /**
     * Declares that the module implements iface, and gives it copies of the interface's named
     * schemas and streams. Returns the application.
     */
    public AppIr addImplements(AppIr iface)
    {
        ImplementsInterfaceIr impl = new ImplementsInterfaceIr(Location.NOWHERE);
        // The interface is recorded by name only, so its fully qualified name must already be set.
        impl.moduleRef().set(iface.typeMetaData().fullyQualifiedName().get());
        app.interfaces().add(impl);
        try
        {
            // Named schemas the module already has under the same name are skipped, so two
            // interfaces sharing a schema copy it once; streams are copied with no such check.
            for (SchemaIr schema : iface.namedSchemas())
                if (!app.namedSchemas().contains(schema.getName()))
                    app.namedSchemas().add(IrUtil.clone(schema));
            for (InputStreamIr stream : iface.inputStreams())
                app.inputStreams().add(IrUtil.clone(stream));
            for (OutputStreamIr stream : iface.outputStreams())
                app.outputStreams().add(IrUtil.clone(stream));
        }
        catch (CloneNotSupportedException e)
        {
            // The interface entry and any items copied before the failure stay in the app.
            throw new IllegalStateException("Cannot copy the interface " + getFullyQualifiedName(), e);
        }
        return app;
    }

    /**
     * Adds an input stream with the given schema (private unless it has a name).
     */
    public InputStreamIr addInputStream(String name, SchemaIr schema)
    {
        InputStreamIr stream = new InputStreamIr(Location.NOWHERE);
        stream.name().set(name);
        stream.schemaRef().setSchemaIr(schema);
        app.inputStreams().add(stream);
        return stream;
    }

    public OutputStreamIr addOutputStream(String name)
    {
        // Output streams get no schema here.
        OutputStreamIr stream = new OutputStreamIr(Location.NOWHERE);
        stream.name().set(name);
        app.outputStreams().add(stream);
        return stream;
    }

    /**
     * Adds a map operator whose target list the consumer fills.
     */
    public OperatorIr addMap(String name, Consumer<TargetListIrBuilder> targetList)
    {
        // The cast relies on a map operator's params being GenericOpParamsIr; the consumer fills
        // the operator's own target list before the operator joins the app.
        OperatorIr op = OperatorIr.createNew(Location.NOWHERE, LocatedString.wrap(name), LocatedString.wrap("map"));
        targetList.accept(new TargetListIrBuilder(((GenericOpParamsIr) op.getOpParams()).getTargetList()));
        app.operators().add(op);
        return op;
    }

    /**
     * Connects each box to the next: a stream feeds the next operator, an operator feeds the next
     * output stream, and two operators are joined by a stream named after the first one.
     */
    public void chain(BoxIr... boxes)
    {
        // Connects the pairs (0,1), (1,2) and so on; fewer than two boxes connect nothing.
        for (int i = 0; i + 1 < boxes.length; i++)
            connect(boxes[i], boxes[i + 1]);
    }

    private void connect(BoxIr from, BoxIr to)
    {
        String streamName;
        if (from instanceof BaseOperatorOrRefIr)
        {
            // Example: operator m1 to operator m2 uses the stream m1_out, while operator m1 to
            // output stream out uses out.
            streamName = to instanceof BaseOperatorOrRefIr ? from.getName() + "_out" : to.getName();
            BaseOperatorOrRefIr op = (BaseOperatorOrRefIr) from;
            OutputPortIr port = new OutputPortIr(Location.NOWHERE);
            // Ports are numbered from 1 in the order they are added: an operator's first
            // connection gets port 1, its next one port 2.
            port.port1Based().set(op.outputPorts().size() + 1);
            port.stream().set(streamName);
            op.outputPorts().add(port);
        }
        else
        {
            // A stream as the source supplies its own name to the next operator.
            streamName = from.getName();
        }
        if (to instanceof BaseOperatorOrRefIr)
        {
            BaseOperatorOrRefIr op = (BaseOperatorOrRefIr) to;
            InputPortIr port = new InputPortIr(Location.NOWHERE);
            port.port1Based().set(op.inputPorts().size() + 1);
            port.stream().set(streamName);
            op.inputPorts().add(port);
        }
        else if (!(from instanceof BaseOperatorOrRefIr))
        {
            // Reached only for stream to stream, with nothing added yet: operator to stream needs
            // no input port, and no port can join two streams.
            throw new IllegalArgumentException("Cannot connect stream " + from.getName() + " to stream " + to.getName());
        }
    }
}
