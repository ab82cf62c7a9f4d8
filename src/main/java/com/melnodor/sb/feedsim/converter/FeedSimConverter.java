/*
 * Reads an old-format feed simulation XML file through EMF and turns it into a new-format
 * Simulation model, which can also be saved to a chosen file. A converter is built around either a
 * workspace IFile or a plain File, and that choice decides which path field is read later. loadFS1
 * must run first, because for old-format input it is what sets fInputSim, which Convert and
 * getGlobalDefineEnum read. Convert walks each old stream and its fields, copying rate, limits,
 * timestamp and trace-file settings into per-stream ProcessingOptions and each field's value
 * generator into a FieldDistribution. Field data types come from a map of stream name to Schema
 * when one is given.
 */
package com.melnodor.sb.feedsim.converter;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataMapping;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.DistributionEnum;
import com.melnodor.sb.feedsim.model.FeedSim.EnumerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimFactory;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDataGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;
import com.melnodor.sbfs1.DefineEnum;
import com.melnodor.sbfs1.DocumentRoot;
import com.melnodor.sbfs1.EnumValue;
import com.melnodor.sbfs1.FeedSimulation;
import com.melnodor.sbfs1.Field;
import com.melnodor.sbfs1.Property;
import com.melnodor.sbfs1.Stream;
import com.melnodor.sbfs1.feedSim1Package;
import com.melnodor.sbfs1.util.feedSim1ResourceFactoryImpl;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLMapImpl;

/**
 * Converter to create a new FeedSim simulation from an old simulation. Field
 * data types are taken from the referenced application schemas, if given.
 */
public class FeedSimConverter {

    /**
     * Shared by loading and by every resource created in Convert, so the package and extension
     * registrations made in the constructor apply to all of them.
     */
    private ResourceSet fResourceSet;
    /**
     * Root of the old-format model; loadFS1 sets it only when the loaded file has a DocumentRoot,
     * and Convert reads it without a null check.
     */
    private FeedSimulation fInputSim;
    /**
     * Target resource for the File-taking Convert; created anew on each call at the destination
     * path.
     */
    private Resource fOutputResource;
    /**
     * Resource created at the end of the map-only Convert, placed at the input file's own path; it
     * is never saved here.
     */
    private Resource fConvertedOutputResource;

    /**
     * Decides whether loadFS1 and Convert take the path from fsbfsIFile or from fsbfsFile.
     */
    private boolean fRunningUnderIDE;

    // only one of these are set, depending on whether or not we are running
    // under the IDE
    private IFile fsbfsIFile;
    private File fsbfsFile;

    /**
     * 0 until loadFS1 recognises the root, then 1 for an old DocumentRoot or 2 for an already-new
     * Simulation; any other root leaves it at 0.
     */
    private int fInputSimVersion;

    /**
     * Shared setup for both public constructors, which chain to it before recording their input.
     */
    private FeedSimConverter() {

        // Starts at 0 so getInputSimVersion reports "unknown" until loadFS1 has classified the
        // file.
        fInputSimVersion = 0;

        // create a default resource set to load the resources in
        fResourceSet = new ResourceSetImpl();

        // register the appropriate resource factory to handle all file
        // extensions.
        fResourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
                .put(Resource.Factory.Registry.DEFAULT_EXTENSION, new feedSim1ResourceFactoryImpl());

        // register the packages
        fResourceSet.getPackageRegistry().put("", feedSim1Package.eINSTANCE); //$NON-NLS-1$
        // The new-format package is registered under two namespace URIs, so a file written with
        // either one resolves to the same model classes.
        fResourceSet.getPackageRegistry().put("http://www.melnodor.com/schemas/feedsim/02/SBFS", //$NON-NLS-1$
                FeedSimPackage.eINSTANCE);

        // add support for this namespace too, so that load() also works
        // for files that use it
        fResourceSet.getPackageRegistry().put("http://www.melnodor.com/SBFS", //$NON-NLS-1$
                FeedSimPackage.eINSTANCE);

    }

    /**
     * Input given as an Eclipse workspace file; paths are later taken from its raw filesystem
     * location.
     */
    public FeedSimConverter(IFile ideInput) {
        this();

        // Puts the converter in IDE mode, which makes loadFS1 and Convert use fsbfsIFile.
        setIDEInput(ideInput);
    }

    /**
     * Input given as a plain file, for runs outside the IDE.
     */
    public FeedSimConverter(File cmdInput) {
        this();

        // Puts the converter in command-line mode, which makes loadFS1 and Convert use fsbfsFile.
        setCommandLineInput(cmdInput);
    }

    /**
     * load the FS1-formatted SBFS specified on the command line
     * 
     * @return app
     * @throws StreamBaseException
     * @throws IOException 
     */
    public String loadFS1() throws StreamBaseException, IOException {
        // The file field that matches the current mode must be set; this is only checked when
        // assertions are enabled with -ea.
        assert (fRunningUnderIDE && (fsbfsIFile != null)) || !fRunningUnderIDE && (fsbfsFile != null);

        String path = null;

        if (fRunningUnderIDE) {
            // Converts the workspace file to an absolute filesystem path, because the resource URI
            // below is built from a file path.
            path = fsbfsIFile.getRawLocation().toFile().getAbsolutePath();
        } else {
            path = fsbfsFile.getAbsolutePath();
        }

        // create a resource
        XMLResource sourceResource = (XMLResource) fResourceSet.createResource(URI.createFileURI(path));

        // create a map registry to use in loading
        XMLResource.XMLMap xmlMap = new XMLMapImpl();
        // Elements with no namespace are resolved against the old-format package; this is how old
        // files without a namespace load as old-format objects.
        xmlMap.setNoNamespacePackage(feedSim1Package.eINSTANCE);
        Map<String, XMLResource.XMLMap> loadOpts = new HashMap<String, XMLResource.XMLMap>();
        loadOpts.put(XMLResource.OPTION_XML_MAP, xmlMap);

        // now load the file
        try {
            // A failed load either turns into a StreamBaseException for the two unsupported
            // element kinds handled below or rethrows the original IOException.
            sourceResource.load(loadOpts);
        } catch (IOException e) {

            // need to check for loading errors from sources with schema aliasing.
            Throwable cause = e.getCause();
            // With no cause there is nothing to inspect, and the IOException is rethrown at the
            // end of the catch block.
            if (cause != null) {
                String name = cause.getClass().getName();
                // Only EMF's ClassNotFoundException carries the name of the element it could not
                // map; that name tells the two unsupported constructs apart from any other load
                // error.
                if (name.equals("org.eclipse.emf.ecore.xmi.ClassNotFoundException")) {
                    org.eclipse.emf.ecore.xmi.ClassNotFoundException cnf = (org.eclipse.emf.ecore.xmi.ClassNotFoundException) cause;
                    String nfName = cnf.getName();
                    // group-by and switch get their own messages; any other unknown element
                    // rethrows the original exception unchanged.
                    if (nfName.equals("group-by")) {
                        throw new StreamBaseException("group-by not supported");
                    } else if (nfName.equals("switch")) {
                        throw new StreamBaseException("switch not supported");
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
            throw e;
        }

        // great. We should have a simulation
        Object inputObj = sourceResource.getContents().get(0);
        // A DocumentRoot means the file is in the old format, and only this branch sets fInputSim.
        if (inputObj instanceof DocumentRoot) {
            fInputSim = ((DocumentRoot) inputObj).getFeedSimulation();

            fInputSimVersion = 1;

            // interestingly, you need to look for the "application" property as
            // it is the only one that can tell you which application this sim.
            // uses. Funny thing is that there's no "get()" that lets you do
            // this
            Iterator<?> propIter = fInputSim.getProperty().iterator();
            // The first property named application wins, and its value is returned as the name of
            // the referenced application.
            while (propIter.hasNext()) {
                Property prop = (Property) propIter.next();
                if (prop.getName().equals("application")) {
                    return prop.getValue();
                }
            }

            // An old-format file without an application property is rejected, even though its
            // simulation has already been stored in fInputSim.
            throw new StreamBaseException("missing property name='application'");
        }
        
		else if (inputObj instanceof com.melnodor.sb.feedsim.model.FeedSim.Simulation)
			fInputSimVersion = 2;

        // Reached for a new-format Simulation root (version 2) or for any other root (version 0),
        // and in both cases fInputSim is left as it was.
        return null;
    }

    /**
     * Builds the new model with the map-only Convert, then adds it to a resource at the
     * destination path and saves it with default options.
     */
    public void Convert(File destination, Map<?, ?> refAppSchemas) throws StreamBaseException {

        // Calling this again with another destination creates a new resource and replaces the
        // previous fOutputResource reference.
        fOutputResource = fResourceSet.createResource(URI.createFileURI(destination.getAbsolutePath()));

        Simulation feedsim2 = Convert(refAppSchemas);

        fOutputResource.getContents().add(feedsim2);

        try {
            fOutputResource.save(null);
        } catch (IOException e) {
            // Save failures are wrapped so that callers only need to handle StreamBaseException.
            throw new StreamBaseException("Unable to save converted Simulation", e);
        }
    }

    /**
     * Builds the new model from fInputSim in memory; refAppSchemas maps stream names to Schema
     * objects and may be null or empty, in which case field data types are left unset.
     */
    public Simulation Convert(Map<?, ?> refAppSchemas) throws StreamBaseException {
        // Only whether a log-to-input property exists matters; its value is never read.
        boolean logToInput = false;

        Simulation feedsim2 = FeedSimFactory.eINSTANCE.createSimulation();

        // grab the description and logging properties because their
        // equivalents are in different places in the new simulation
        Iterator<?> propIter = fInputSim.getProperty().iterator();
        while (propIter.hasNext()) {
            Property prop = (Property) propIter.next();
            // If several description properties exist, the last one read wins.
            if (prop.getName().equals("description")) {
                feedsim2.setDescription(prop.getValue());
            }
            if (prop.getName().equals("log-to-input")) {
                logToInput = true;
            }
        }

        // for each simulation stream
        Iterator<?> iter = fInputSim.getStream().iterator();
        while (iter.hasNext()) {
            Stream stream = (Stream) iter.next();

            // Each old stream becomes one SimStream with the same name, added in the same order as
            // the input streams.
            SimStream stream2 = FeedSimFactory.eINSTANCE.createSimStream();
            feedsim2.getSimStreams().add(stream2);
            stream2.setName(stream.getName());

            SimSchema schema2 = FeedSimFactory.eINSTANCE.createSimSchema();
            stream2.setSchema(schema2);

            ProcessingOptions po2 = FeedSimFactory.eINSTANCE.createProcessingOptions();

            // The same log-to-input flag goes to every stream, because it comes from a
            // simulation-wide property.
            po2.setLogToInput(logToInput);

            stream2.setProcessingOptions(po2);

            // An interval aborts the whole conversion, so no partial simulation is returned.
            if (stream.getInterval() != null) {
                throw new StreamBaseException("interval not supported as a data rate");
            }

            if (stream.getRate() != null) {
                po2.setDataRatePerSecond(stream.getRate().getPerSecond());
            }

            if (stream.getMaxTime() != null) {
                po2.setMaxTime(stream.getMaxTime().longValue());
            }

            if (stream.getMaxTuples() != null) {
                po2.setMaxTuples(stream.getMaxTuples().longValue());
            }

            // The timestamp column number comes from the timestamp's trace column. When an origin
            // is given, the first value is not used as the start time; without one, it is.
            if (stream.getTimestamp() != null) {
                po2.setTimeStampColumn(stream.getTimestamp().getTrace().getColumn().intValue());
                po2.setDataGenRateMethod(DataRateMethod.TIMESTAMP_FROM_COLUMN_LITERAL);
                if (stream.getTimestamp().getOrigin() != null) {
                    po2.setUseFirstValueAsStartTime(false);
                } else {
                    po2.setUseFirstValueAsStartTime(true);
                }
            }

            // The trace file string is used both as the data source URI and as its display name.
            if (stream.getTraceFile() != null) {
                DataSource ds = FeedSimFactory.eINSTANCE.createDataSource();
                po2.setDataSource(ds);
                ds.setDataSourceURI(stream.getTraceFile());
                ds.setName(stream.getTraceFile());

                if (stream.getTraceFileDelimiter() != null) {
                    // Only the first character is kept, so a delimiter of "||" becomes '|'; the
                    // quote character below is treated the same way.
                    ds.setFieldDelimiter(stream.getTraceFileDelimiter().charAt(0));
                }

                if (stream.getTraceFileQuote() != null) {
                    ds.setQuoteChar(stream.getTraceFileQuote().charAt(0));
                }
            }

            // fields are mapped to trace columns by ordinal
            schema2.setColumnMappingMethod(ColumnMappingMethod.ORDINAL_LITERAL);

            // Fields are added in input order, which matters because columns are mapped by
            // ordinal.
            Iterator<?> fieldIter = stream.getField().iterator();
            while (fieldIter.hasNext()) {
                Field field = (Field) fieldIter.next();

                SimSchemaField field2 = FeedSimFactory.eINSTANCE.createSimSchemaField();
                schema2.getFields().add(field2);
                field2.setName(field.getName());

                // the field's data type is taken from the matching field of
                // the referenced application's stream schema, if given
                if (refAppSchemas != null && !refAppSchemas.isEmpty()) {
                    // The field's container is the stream being converted, so this is the key used
                    // to look up that stream's schema in refAppSchemas.
                    String streamName = ((Stream) field.eContainer()).getName();
                    Schema schemaStream = (Schema) refAppSchemas.get(streamName);
                    if (schemaStream == null) {
                        throw new StreamBaseException(MessageFormat.format(
                                "Simulation refers to a Stream \"{0}\" not present in referenced application; unable to determine data type information", //$NON-NLS-1$
                                streamName));
                    }

                    try {
                        // A field name missing from the schema shows up as a TupleException, which
                        // the catch below reports as a missing field.
                        Schema.Field oldField = schemaStream.getField(field.getName());
                        DataType oldFieldDataType = oldField.getDataType();

                        // Only these six types are mapped; a field of any other type keeps the
                        // default data type name.
                        if (oldFieldDataType == DataType.BOOL) {
                            field2.setDataTypeName(SimDataTypeName.BOOL_LITERAL);
                        } else if (oldFieldDataType == DataType.DOUBLE) {
                            field2.setDataTypeName(SimDataTypeName.DOUBLE_LITERAL);
                        } else if (oldFieldDataType == DataType.INT) {
                            field2.setDataTypeName(SimDataTypeName.INT_LITERAL);
                        } else if (oldFieldDataType == DataType.LONG) {
                            field2.setDataTypeName(SimDataTypeName.LONG_LITERAL);
                        } else if (oldFieldDataType == DataType.STRING) {
                            field2.setDataTypeName(SimDataTypeName.STRING_LITERAL);
                        } else if (oldFieldDataType == DataType.TIMESTAMP) {
                            field2.setDataTypeName(SimDataTypeName.TIMESTAMP_LITERAL);
                        }
                    } catch (TupleException e) {
                        throw new StreamBaseException(
                                MessageFormat.format(
                                        "Simulation refers to field \"{0}\" not present in referenced application; unable to determine data type information", //$NON-NLS-1$
                                        field.getName()));
                    }
                }

                // either data source or traffic generation, depending on
                // whether or not the source is trace or not
                if (field.getTrace() != null) {
                    // A trace-backed field maps to the trace column given by its column number.
                    DataMapping dsMap = FeedSimFactory.eINSTANCE.createDataMapping();
                    field2.setDataSourceMapping(dsMap);

                    // The stream's generation method is a single value shared by all of its
                    // fields, so each later field can overwrite it.
                    po2.setDataGenerationMethod(DataRateGenerationMethod.DATA_FILE_LITERAL);
                    dsMap.setDestFieldNum(field.getTrace().getColumn().intValue());
                }

                // any other generation method is equivalent to traffic
                // generation
                FieldDistribution fieldDist = FeedSimFactory.eINSTANCE.createFieldDistribution();
                field2.setDistribution(fieldDist);

                if (field.getConstant() != null) {
                    // Because the method is per stream, the last field decides it: a trace field
                    // followed by a constant field leaves CUSTOM, while a constant field followed
                    // by a trace field leaves DATA_FILE.
                    po2.setDataGenerationMethod(DataRateGenerationMethod.CUSTOM_LITERAL);

                    fieldDist.setGenerationMethod(FieldDataGenerationMethod.CONSTANT_LITERAL);
                    // The constant is stored as text via toString, whatever type it had in the old
                    // model.
                    fieldDist.setConstantValue(field.getConstant().getValue().toString());
                }

                if (field.getRandomString() != null) {
                    po2.setDataGenerationMethod(DataRateGenerationMethod.CUSTOM_LITERAL);

                    fieldDist.setGenerationMethod(FieldDataGenerationMethod.RANDOM_STRING_LITERAL);
                    // The random-size flag is only ever set to true here, never cleared.
                    if (field.getRandomString().isRandomLength()) {
                        fieldDist.setUseRandomSize(true);
                    }
                }

                if (field.getRandomWalk() != null) {
                    po2.setDataGenerationMethod(DataRateGenerationMethod.CUSTOM_LITERAL);

                    fieldDist.setGenerationMethod(FieldDataGenerationMethod.RANDOM_LITERAL);
                    // field2.getDistribution() is the same fieldDist object created above, so
                    // these setters fill that distribution.
                    field2.getDistribution().setStartValue(field.getRandomWalk().getStart());
                    field2.getDistribution().setMinValue(field.getRandomWalk().getMin());
                    field2.getDistribution().setMaxValue(field.getRandomWalk().getMax());
                    field2.getDistribution().setDelta(field.getRandomWalk().getDelta());
                }

                // If a field carries more than one generator, the one checked last among constant,
                // random string, random walk, uniform, step and enum sets the final generation
                // method.
                if (field.getUniform() != null) {
                    po2.setDataGenerationMethod(DataRateGenerationMethod.CUSTOM_LITERAL);

                    fieldDist.setGenerationMethod(FieldDataGenerationMethod.UNIFORM_LITERAL);
                    field2.getDistribution().setMinValue(field.getUniform().getMin());
                    field2.getDistribution().setMaxValue(field.getUniform().getMax());
                }

                if (field.getStep() != null) {
                    po2.setDataGenerationMethod(DataRateGenerationMethod.CUSTOM_LITERAL);

                    fieldDist.setGenerationMethod(FieldDataGenerationMethod.INCREMENTED_LITERAL);
                    field2.getDistribution().setStartValue(field.getStep().getStart());
                    field2.getDistribution().setMinValue(field.getStep().getMin());
                    field2.getDistribution().setMaxValue(field.getStep().getMax());
                    field2.getDistribution().setDelta(field.getStep().getDelta());
                    // Only the exact string "true" turns cycling on, so "TRUE" or "yes" turn it
                    // off; with no cycle attribute the flag is left untouched.
                    if (field.getStep().getCycle() != null) {
                        if (field.getStep().getCycle().equals("true")) { //$NON-NLS-1$
                            field2.getDistribution().setCycle(true);
                        } else {
                            field2.getDistribution().setCycle(false);
                        }
                    }
                }

                // need to dig through the proper DefineEnum to find the values
                // and their weights. We need to get the right by looking at the
                // reference in the <enum> reference, and then finding the given
                // DefineEnum whose name matches that reference
                if (field.getEnum() != null) {
                    // Unlike the other generators, an enum does not change the stream's data
                    // generation method.
                    field2.getDistribution().setGenerationMethod(FieldDataGenerationMethod.ENUMERATED_LITERAL);
                    field2.getDistribution().setEnumeratedDistMethod(EnumerationMethod.RANDOM_VALUES_WEIGHTED_LITERAL);

                    // Resolves the enum reference by name against the simulation-wide enum
                    // definitions; a null result means no definition matched.
                    Iterator<?> enumIter = getGlobalDefineEnum(field.getEnum().getRef());
                    if (enumIter == null) {
                        throw new StreamBaseException("undefined enum " + field.getEnum().getRef());
                    }
                    while (enumIter.hasNext()) {
                        EnumValue enumVal = (EnumValue) enumIter.next();

                        // Enum values are mixed content, so each String entry in it becomes its
                        // own weighted value, and all entries from one EnumValue share that
                        // value's weight.
                        FeatureMap mixed = enumVal.getMixed();
                        Iterator<?> mixIter = mixed.iterator();

                        while (mixIter.hasNext()) {
                            FeatureMap.Entry mapEntry = (FeatureMap.Entry) mixIter.next();
                            Object mapVal = mapEntry.getValue();
                            if (mapVal instanceof String) {
                                DistributionEnum de = FeedSimFactory.eINSTANCE.createDistributionEnum();
                                de.setValue((String) mapVal);

                                // the weight defaults to 1 when not given
                                if (enumVal.getWeight() != null) {
                                    // The weight text is parsed as a double, so a value of "2.5"
                                    // gives a weight of 2.5.
                                    de.setWeight(new Double(enumVal.getWeight()));
                                } else {
                                    de.setWeight(new Double(1));
                                }

                                field2.getDistribution().getEnumeratedDist().add(de);
                            }
                        }
                    }
                }
            }
        }

        // The new model is also placed in a resource at the input file's path; it stays unsaved
        // unless the caller saves that resource.
        fConvertedOutputResource = fResourceSet.createResource(URI.createFileURI(fRunningUnderIDE ? fsbfsIFile
                .getRawLocation().toFile().getAbsolutePath() : fsbfsFile.getAbsolutePath()));
        fConvertedOutputResource.getContents().add(feedsim2);

        return feedsim2;
    }

    /**
     * Searches the enum definitions in order and returns an iterator over the values of the first
     * one whose name matches, or null if none does.
     */
    public Iterator<?> getGlobalDefineEnum(String name) {
        Iterator<?> enumIter = fInputSim.getDefineEnum().iterator();
        while (enumIter.hasNext()) {
            DefineEnum defineEnum = (DefineEnum) enumIter.next();
            if (defineEnum.getName().equals(name)) {
                return defineEnum.getValue().iterator();
            }
        }

        return null;
    }

    /**
     * Used only by the IFile constructor; it sets the mode flag and the file that goes with it.
     */
    private void setIDEInput(IFile editorInput) {
        fRunningUnderIDE = true;
        fsbfsIFile = editorInput;

    }

    /**
     * Used only by the File constructor; it sets the mode flag and the file that goes with it.
     */
    private void setCommandLineInput(File cmdInput) {
        fRunningUnderIDE = false;
        fsbfsFile = cmdInput;
    }

    /**
     * Only meaningful after loadFS1, since loadFS1 is the only method that changes this value.
     */
    public int getInputSimVersion() {
        return fInputSimVersion;
    }
}
