/*
 * Builds default feed-simulation models from stream schemas, attaches a runtime Distribution to
 * each model node, and uses those distributions to fill tuples with generated values. Two
 * registries keyed by data type build SimSchema fields and SimCompleteDataType nodes, recursing
 * through tuples and lists and giving each node a default FieldDistribution. The
 * initSimSchemaForTask path then creates a Distribution for every FieldDistribution by reflection,
 * using the distributionClasses map, and stores it with setSBDistribution. fillTupleFromSimSchema
 * later reads those stored distributions, so init must run on a model before tuples are filled
 * from it. Filling runs in passes so that conditional fields are computed only after the fields
 * they depend on.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.feedsim.distributions.ConditionalDistribution;
import com.melnodor.sb.feedsim.distributions.Distribution;
import com.melnodor.sb.feedsim.distributions.FeedSimGenerationContext;
import com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCase;
import com.melnodor.sb.feedsim.model.FeedSim.DataMapping;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimFactory;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDataGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.util.StringManipulator;
import com.melnodor.sb.util.TypeRegistries;
import com.melnodor.sb.util.internal.SerializationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedSimUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(FeedSimUtil.class);
	
	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private FeedSimUtil(){}
	
	/**
	 * Per-type builder for one SimSchemaField: createField copies the common field properties and
	 * attaches a distribution whose null probability is 0, and the subclass registered for the
	 * field's type then completes the distribution.
	 */
	private static abstract class DefaultSimFieldCreator implements DataType.Registry.Functor{
		SimSchemaField createField(Field sbField){
			final SimSchemaField simField = FeedSimFactory.eINSTANCE.createSimSchemaField();
			simField.setName(sbField.getName());
			simField.setPosition(sbField.getIndex());
			simField.setDescription(sbField.getDescription());
			// The simulation type is looked up by the stream type's name, so both enumerations
			// must share type names.
			simField.setDataTypeName(SimDataTypeName.get(sbField.getDataType().getName()));
			
			final FieldDistribution simDist = FeedSimFactory.eINSTANCE.createFieldDistribution();
			simField.setDistribution(simDist);
			simDist.setNullProbability(0);//Schema does not have any information about nullable this is default
			// Runs last, after the distribution is attached, so a subclass can replace the field's
			// data type or schema without losing the distribution.
			fillInField(sbField,simField,simDist);
			return simField;
		}
		protected abstract void fillInField(Field sbField, SimSchemaField simField,
				FieldDistribution simDist);
	}
	
	/**
	 * Looked up by the data type of each field in createSimSchemaWithDefaultDistribution; a type
	 * must be registered here to be usable in a default model.
	 */
	private static final DataType.Registry<DefaultSimFieldCreator> defaultFieldCreatorRegistry = new DataType.Registry<DefaultSimFieldCreator>();
	static{
		defaultFieldCreatorRegistry.register(DataType.BOOL, new DefaultSimFieldCreator(){
			@Override
			protected void fillInField(Field sbField, SimSchemaField simField,
					FieldDistribution simDist) {
				setDefaultBooleanDistribution(simDist);
			}});
		
		// One creator instance is shared by all four numeric-like types, so they get identical
		// defaults.
		defaultFieldCreatorRegistry.register(Arrays.asList(DataType.DOUBLE, DataType.INT, DataType.LONG, DataType.TIMESTAMP), new DefaultSimFieldCreator(){
			@Override
			protected void fillInField(Field sbField, SimSchemaField simField,
					FieldDistribution simDist) {
				setDefaultNumberDistribution(simDist);
			}});
		
		defaultFieldCreatorRegistry.register(DataType.STRING, new DefaultSimFieldCreator(){
			@Override
			protected void fillInField(Field sbField, SimSchemaField simField,
					FieldDistribution simDist) {
				setDefaultStringDistribution(simDist);
			}});
		
		defaultFieldCreatorRegistry.register(DataType.BLOB, new DefaultSimFieldCreator(){
			@Override
			protected void fillInField(Field sbField, SimSchemaField simField,
					FieldDistribution simDist) {
				setDefaultBlobDistribution(simDist);
			}});
		
		// A tuple field gets a child SimSchema built recursively from its nested schema;
		// fillFields recurses into that child schema and does not need a distribution for the
		// tuple field itself.
		defaultFieldCreatorRegistry.register(DataType.TUPLE, new DefaultSimFieldCreator(){
			@Override
			protected void fillInField(Field sbField, SimSchemaField simField,
					FieldDistribution simDist) {
				SimSchema childSchema = createSimSchemaWithDefaultDistribution(sbField.getSchema());
				simField.setSchema(childSchema);
				simDist.setGenerationMethod(FieldDataGenerationMethod.RANDOM_LITERAL);
			}});
		// A list field carries two models: a SimCompleteDataType for the whole list type, built by
		// the type registry and recursing through element types, and the field's own distribution,
		// which decides the element count.
		defaultFieldCreatorRegistry.register(DataType.LIST, new DefaultSimFieldCreator() {
			@Override
			protected void fillInField(Field sbField, SimSchemaField simField, FieldDistribution simDist) {
				final SimCompleteDataType type = createSimCompleteDataTypeWithDefaultDistribution(sbField.getCompleteDataType());
				simField.setDataType(type);
				setDefaultListDistribution(simDist);
				simField.setDistribution(simDist);
				if(sbField.getSchema() != null){
					simField.setSchema(createSimSchemaWithDefaultDistribution(sbField.getSchema()));
				}
				// For tuple elements, the element type's schema is set here from the stream
				// element schema, so createListData can fill each element tuple from it.
				if(sbField.getCompleteDataType().getElementType().getDataType() == DataType.TUPLE){
					SimSchema childSchema = createSimSchemaWithDefaultDistribution(sbField.getCompleteDataType().getElementType().getSchema());
					simField.getDataType().getElementType().setSchema(childSchema);
				}
			}
		});
		// A default model cannot be built for a schema containing a capture field, because this
		// exception propagates out of createSimSchemaWithDefaultDistribution.
		defaultFieldCreatorRegistry.register(DataType.CAPTURE, new DefaultSimFieldCreator() {
			@Override
			protected void fillInField(Field sbField, SimSchemaField simField, FieldDistribution simDist) {
				throw new RuntimeException("There are no capture fields in feedsims");
			}
		});
		defaultFieldCreatorRegistry.register(DataType.FUNCTION, new DefaultSimFieldCreator(){
			@Override
			protected void fillInField(Field sbField, SimSchemaField simField,
					FieldDistribution simDist) {
				setDefaultFunctionDistribution(sbField,simField,simDist);
			}});
		
		// Called once all types are registered, inside the static block and before any lookup can
		// happen.
		defaultFieldCreatorRegistry.finishedRegistering();
	}

	// Distribution implementation classes, keyed by generation method value
	final private static Map<Integer,String> distributionClasses;
	static{
		// Keys are the integer values of FieldDataGenerationMethod and values are fully qualified
		// class names instantiated with Class.forName; a method missing from this map yields no
		// Distribution.
		String distClassPkg = "com.melnodor.sb.feedsim.distributions";
		HashMap<Integer,String> tmp = new HashMap<Integer, String>();
		tmp.put(FieldDataGenerationMethod.CONSTANT, 		distClassPkg + ".ConstantDistribution");
		tmp.put(FieldDataGenerationMethod.ENUMERATED, 		distClassPkg + ".EnumeratedDistribution");
		tmp.put(FieldDataGenerationMethod.INCREMENTED, 		distClassPkg + ".IncrementedDistribution");
		// The conditional method, matching the check in loadInternalDistribution.
		tmp.put(FieldDataGenerationMethod.CONDITIONAL, 		distClassPkg + ".ConditionalDistribution");
		tmp.put(FieldDataGenerationMethod.RANDOM, 		distClassPkg + ".RandomWalkDistribution");
		tmp.put(FieldDataGenerationMethod.RANDOM_STRING, 		distClassPkg + ".RandomByteDistribution");
		// Random strings and random blobs share one implementation class.
		tmp.put(FieldDataGenerationMethod.RANDOM_BLOB, 		distClassPkg + ".RandomByteDistribution");
		tmp.put(FieldDataGenerationMethod.UNIFORM, 		distClassPkg + ".UniformDistribution");
		tmp.put(FieldDataGenerationMethod.LIST_SIZE,		distClassPkg + ".ListSizeDistribution");
		// Read-only after class initialisation, so both loaders see the same fixed mapping.
		distributionClasses = Collections.unmodifiableMap(tmp);
	}

	/**
	 * Counterpart of DefaultSimFieldCreator for complete data types such as list element types: it
	 * copies the name and type name, attaches a distribution with null probability 0, then lets
	 * the type's subclass complete it.
	 */
	private abstract static class DefaultCompleteDataTypeDistributionCreator implements DataType.Registry.Functor{
		SimCompleteDataType createDataType(CompleteDataType completeDataType){
			final SimCompleteDataType simCompleteDataType = FeedSimFactory.eINSTANCE.createSimCompleteDataType();
			simCompleteDataType.setName(completeDataType.getName());
			simCompleteDataType.setDataTypeName(SimDataTypeName.get(completeDataType.getDataType().getName()));
			
			final FieldDistribution simDist = FeedSimFactory.eINSTANCE.createFieldDistribution();
			simCompleteDataType.setDistribution(simDist);
			simDist.setNullProbability(0);//Schema does not have any information about nullable this is default
			fillInCompleteDataType(completeDataType,simCompleteDataType,simDist);
			return simCompleteDataType;
		}
		protected abstract void fillInCompleteDataType(CompleteDataType completeDataType, SimCompleteDataType simCompleteDataType,
				FieldDistribution simDist);
	}
	private final static DataType.Registry<DefaultCompleteDataTypeDistributionCreator> defaultDataTypeRegistry = new DataType.Registry<DefaultCompleteDataTypeDistributionCreator>();
	static{
		defaultDataTypeRegistry.register(DataType.BOOL, new DefaultCompleteDataTypeDistributionCreator(){
			@Override
			protected void fillInCompleteDataType(CompleteDataType completeDataType,
					SimCompleteDataType simCompleteDataType,
					FieldDistribution simDist) {
				setDefaultBooleanDistribution(simDist);				
			}});
		
		defaultDataTypeRegistry.register(Arrays.asList(DataType.DOUBLE, DataType.INT, DataType.LONG,
				DataType.TIMESTAMP), new DefaultCompleteDataTypeDistributionCreator(){
			@Override
			protected void fillInCompleteDataType(CompleteDataType completeDataType,
					SimCompleteDataType simCompleteDataType, FieldDistribution simDist) {
				setDefaultNumberDistribution(simDist);				
			}});
		
		defaultDataTypeRegistry.register(DataType.STRING, new DefaultCompleteDataTypeDistributionCreator(){
			@Override
			protected void fillInCompleteDataType(CompleteDataType completeDataType,
					SimCompleteDataType simCompleteDataType, FieldDistribution simDist) {
				setDefaultStringDistribution(simDist);				
			}});
		
		defaultDataTypeRegistry.register(DataType.BLOB, new DefaultCompleteDataTypeDistributionCreator(){
			@Override
			protected void fillInCompleteDataType(CompleteDataType completeDataType,
					SimCompleteDataType simCompleteDataType,
					FieldDistribution simDist) {
				setDefaultBlobDistribution(simDist);
			}});
		
		// Only the schema is filled in for a tuple type; no generation method is set, because
		// tuple values are built field by field from the schema.
		defaultDataTypeRegistry.register(DataType.TUPLE, new DefaultCompleteDataTypeDistributionCreator(){
			@Override
			protected void fillInCompleteDataType(
					CompleteDataType completeDataType,
					SimCompleteDataType simCompleteDataType,
					FieldDistribution simDist) {
				//TODO: Will getSchema() always return null_allowed Schemas?
				if(completeDataType.getSchema() != null){
					simCompleteDataType.setSchema(createSimSchemaWithDefaultDistribution(completeDataType.getSchema()));
				}
			}});
		
		// The list size distribution goes on this node, and the element type is built recursively,
		// so a list of lists yields a chain of SimCompleteDataType nodes.
		defaultDataTypeRegistry.register(DataType.LIST, new DefaultCompleteDataTypeDistributionCreator(){
			@Override
			protected void fillInCompleteDataType(CompleteDataType completeDataType,
					SimCompleteDataType simCompleteDataType, FieldDistribution simDist) {
				setDefaultListDistribution(simDist);
				simCompleteDataType.setDistribution(simDist);
				simCompleteDataType.setElementType(createSimCompleteDataTypeWithDefaultDistribution(completeDataType.getElementType()));
			}});
		
		defaultDataTypeRegistry.register(DataType.CAPTURE, new DefaultCompleteDataTypeDistributionCreator() {
			@Override
			protected void fillInCompleteDataType(
					CompleteDataType completeDataType,
					SimCompleteDataType simCompleteDataType,
					FieldDistribution simDist) {
				// Assuming a null capture function
				simDist.setNullProbability(1);
				// A null probability of 1 marks every generated capture value as null.
				simCompleteDataType.setDistribution(simDist);
			}
		});
		
		defaultDataTypeRegistry.register(DataType.FUNCTION, new DefaultCompleteDataTypeDistributionCreator() {
			@Override
			protected void fillInCompleteDataType(
					CompleteDataType completeDataType,
					SimCompleteDataType simCompleteDataType,
					FieldDistribution simDist) {
				// Function-typed elements are likewise always null here, unlike function fields,
				// which get a RANDOM distribution.
				simDist.setNullProbability(1);
				simCompleteDataType.setDistribution(simDist);
			}
		});

		defaultDataTypeRegistry.finishedRegistering();
	}
	
	/**
	 * Resolution order: an explicit setting on the containing SimSchema wins, then the field's own
	 * data source mapping; the result is null when neither exists.
	 */
	public static ColumnMappingMethod getFieldsColumnMappingMethod(SimSchemaField field){
		final EObject container = field.eContainer();
		if(container instanceof SimSchema){
			SimSchema schema = (SimSchema)container;
			if(schema.isSetColumnMappingMethod()){
				return schema.getColumnMappingMethod();
			}
		}
		DataMapping mapping = field.getDataSourceMapping();
		if(mapping == null){
			return null;
		}
		return mapping.getColumnMappingMethod();
	}
	
	/**
	 * Only the first field's mapping is consulted when the schema has no explicit setting; an
	 * empty schema, a null first field or a missing mapping or method all yield theDefault.
	 */
	public static ColumnMappingMethod getSchemasColumnMappingMethod(SimSchema schema, ColumnMappingMethod theDefault){
		if(schema.isSetColumnMappingMethod()){
			return schema.getColumnMappingMethod();
		}
		EList<SimSchemaField> schemaFields = schema.getFields();
		if(schemaFields.isEmpty()){
			return theDefault;
		}
		SimSchemaField field = schemaFields.get(0);
		if(field == null){
			return theDefault;
		}
		DataMapping dsm = field.getDataSourceMapping();
		if(dsm == null){
			return theDefault;
		}
		ColumnMappingMethod result = dsm.getColumnMappingMethod();
		return ((result != null) ? result : theDefault);
	}
	
	/**
	 * Builds one SimSchemaField per stream field in schema order, recursing through tuple and list
	 * fields via the registered creators.
	 */
	public static SimSchema createSimSchemaWithDefaultDistribution(Schema sbSchema){
		final SimSchema simSchema = FeedSimFactory.eINSTANCE.createSimSchema();
		for(Field f : sbSchema.getFields()){
			final DefaultSimFieldCreator creator = defaultFieldCreatorRegistry.get(f);
			final SimSchemaField simField = creator.createField(f);
			simSchema.getFields().add(simField);
		}
		return simSchema;
	}
	
	/**
	 * The registry picks the creator from the type's data type; nested element types are built by
	 * the recursive LIST creator.
	 */
	public static SimCompleteDataType createSimCompleteDataTypeWithDefaultDistribution(CompleteDataType dataType){
		final DefaultCompleteDataTypeDistributionCreator creator = defaultDataTypeRegistry.get(dataType);
		return creator.createDataType(dataType);
	}

	//internal dist fill
	private static enum FillKind{
		ALL_EXCEPT_CONDITIONAL_FIELDS,
		CONDITIONAL_FIELDS_ONLY,
	}
	/**
	 * The name set computedFields is the progress record. Example: A plain, B conditional on A, C
	 * conditional on B, listed in that order; the first pass computes A, and one conditional pass
	 * then computes B and also C, since B is added to the set before C is checked. Listed as C
	 * then B, a second conditional pass is needed.
	 */
	static public void fillTupleFromSimSchema(Tuple tuple, SimSchema simSchema, FeedSimGenerationContext ctxt, ProcessingOptions options){
		// We do this in several passes, to handle conditional fields.
		// This algorithm won't work if there are circular conditional fields;
		// i.e. if field A's condition refers to field B, and vice versa.

		EList<SimSchemaField> fields = simSchema.getFields();
		// A null field list counts as empty, and an empty schema leaves the tuple untouched.
		int totalFieldCount = (fields != null ? fields.size() : 0);
		if (totalFieldCount == 0)
			return;
		
		// Compute all the non-conditional fields
		HashSet<String> computedFields = new HashSet<String>();
		fillFields(tuple, tuple, simSchema, ctxt, options, FillKind.ALL_EXCEPT_CONDITIONAL_FIELDS, computedFields);
		int computedFieldCount = computedFields.size();
		// With no computed field there is nothing a condition could depend on, so the conditional
		// passes are not attempted.
		if (computedFieldCount == 0) {
			LOGGER.error("All of a feed simulation's fields cannot be conditional");
			return;
		}
		
		// Now compute all the conditional fields which are dependent on the non-conditional fields
		while (fields.stream().anyMatch(f -> !computedFields.contains(f.getName()))) {
			// Compute the ones whose conditions are met by the fields we've found
			fillFields(tuple, tuple, simSchema, ctxt, options, FillKind.CONDITIONAL_FIELDS_ONLY, computedFields);
			
			// If we failed to compute any of the fields, we won't be able to succeed later.
			// Bail out as we've almost certainly got circular dependencies between conditional fields.
			int newComputedFieldCount = computedFields.size();
			// Any field still uncomputed after a pass that added nothing ends the loop here,
			// including fields fillFields skips for other reasons, such as a name absent from the
			// tuple schema or a null distribution.
			if (computedFieldCount == newComputedFieldCount) {
				LOGGER.error("Circular dependency detected between conditional fields of the feed simulation"); 
				return;
			}
			
			computedFieldCount = newComputedFieldCount;
		}
	}

	/**
	 * topLevelTuple is handed to every distribution so conditions can read already generated
	 * top-level values, while tuple is the tuple actually written, which differs when recursing
	 * into nested tuples or list elements; nested field names go into the same computedFields set.
	 */
	private static void fillFields(Tuple topLevelTuple, Tuple tuple, SimSchema simSchema, 
			FeedSimGenerationContext ctxt, ProcessingOptions options,
			FillKind fillKind, HashSet<String> computedFields)
	{
		Schema tupleSchema = tuple.getSchema();
		for (Iterator<SimSchemaField> simFieldIter = simSchema.getFields().iterator(); simFieldIter.hasNext();) {
			final SimSchemaField simField = simFieldIter.next();
			final String fieldName = simField.getName();
			
			Field sbField = null;

			// Sim fields with no matching field in the tuple's schema are skipped and never marked
			// computed.
			if ( !tupleSchema.hasField(fieldName) ) {
				continue;
			}

			try {
				sbField = tupleSchema.getField(fieldName);
			}
			catch (TupleException e) {
				LOGGER.error(e.getMessage());
				continue;
			}
				
			FieldDistribution dist = simField.getDistribution();
			
			boolean fieldIsConditional = (dist.getGenerationMethod() == FieldDataGenerationMethod.CONDITIONAL_LITERAL);
			if (fieldIsConditional) {
				// Conditional fields are deferred in the first pass and handled only in
				// CONDITIONAL_FIELDS_ONLY passes.
				if (fillKind == FillKind.ALL_EXCEPT_CONDITIONAL_FIELDS)
					continue;
				
				// Check whether preconditions are met
				boolean allRequiredFieldsWereComputed = true;
				// A conditional field with an empty dependency list passes this check in the first
				// conditional pass.
				EList<String> dependedOnFields = dist.getConditionalCases().getFieldDependedOn();
				for (String dependedOnField: dependedOnFields) {
					if (!computedFields.contains(dependedOnField)) {
						allRequiredFieldsWereComputed = false;
						break;
					}
				}
				
				// If the preconditions are not met, don't compute this field
				if (!allRequiredFieldsWereComputed)
					continue;
			}
			else {
				// Non-conditional fields were already written in the first pass and are not
				// regenerated later.
				if (fillKind == FillKind.CONDITIONAL_FIELDS_ONLY)
					continue;
			}			

			
			
			// This is the instance stored by loadSingleInternalDistribution; it is null when the
			// generation method has no class in distributionClasses or the model was never
			// initialised.
			final Distribution sbDist = (Distribution)dist.getSBDistribution();
			if(sbDist == null && sbField.getDataType() != DataType.TUPLE){
				continue;
			}
			try {
				// For a list field the field's distribution gives the element count, and element
				// values come from the element type's distributions.
				if (sbField.getDataType() == DataType.LIST) {
					List<?> data = createListData(topLevelTuple, sbDist, sbField.getCompleteDataType(), simField.getDataType(), ctxt,
							options, fillKind, computedFields);
					tuple.setList(sbField, data);
				} else if (sbField.getDataType() == DataType.TUPLE) {
					Schema nestedSchema = sbField.getSchema();
					// A fresh nested tuple is filled with the same fill kind and then stored into
					// the parent field.
					Tuple nestedTuple = nestedSchema.createTuple();
					fillFields(topLevelTuple, nestedTuple, simField.getSchema(), ctxt, options, fillKind, computedFields);
					tuple.setTuple(sbField, nestedTuple);
				} else if (sbField.getDataType() == DataType.FUNCTION) {
					// The value is generated as function source text and wrapped into a function
					// JSON object with no options.
					Object val = createRandomFunction(topLevelTuple, dist, options, ctxt, simField.getDataType(), DataType.FUNCTION, sbField.getCompleteDataType());
					//TODO: Create spoof_func and make this a tuple
					tuple.setField(sbField, SerializationUtil.makeFunctionJSONObject(null, null, (String)val, EnumSet.noneOf(TupleJSONUtil.Options.class)));
				} else {
					Object fieldVal = sbDist.generateFieldValue(topLevelTuple, ctxt);
					if (fieldVal == null) {
						tuple.setNull(sbField);
					}
					else if (options != null && fieldVal.toString().equals(options.getNullString())) {
						tuple.setNull(sbField);
					}
					else if (fieldVal instanceof Number && simField.getDataTypeName() == SimDataTypeName.BOOL_LITERAL){
						// Numbers from a boolean field's distribution are thresholded at 0.5: 0.49
						// gives false, 0.5 gives true.
						boolean randBool = (((Number)fieldVal).doubleValue() >= .5);
						tuple.setBoolean(sbField, randBool);
					}
					else {
						tuple.setField(sbField, fieldVal);
					}
				}
				// Reached only after the value was stored; a TupleException skips this, leaving
				// the field uncomputed for the conditional passes.
				computedFields.add(sbField.getName());
			}
			catch (TupleException e) {
				LOGGER.error(e.getMessage());
			}

		}
	}
	/**
	 * Maps a numeric draw to a boolean according to the distribution's method. RANDOM: with delta
	 * 1, 3 % 2 = 1 gives true and 4 % 2 = 0 gives false. UNIFORM: compares with the midpoint, 0.5
	 * for min 0 and max 1. INCREMENTED: true only above the minimum. Any other method: true only
	 * for exactly 0. randValue must be a Number, otherwise the cast throws.
	 */
	private static boolean getRandomBoolean(Object randValue, FieldDistribution dist) {
		switch(dist.getGenerationMethod()) {
		case RANDOM_LITERAL:
			return (((Number)randValue).doubleValue() % (2 * dist.getDelta())) != 0;
		case UNIFORM_LITERAL:
			return ((Number)randValue).doubleValue() >= ((dist.getMinValue() + dist.getMaxValue()) / 2.0);
		case INCREMENTED_LITERAL:
			return ((Number)randValue).doubleValue() > dist.getMinValue();
		default:
			LOGGER.debug("Un-handled dist method for boolean: {}",dist.getGenerationMethod());
			return ((Number)randValue).doubleValue() == 0;
		}
	}
	/**
	 * Recursively renders a random value of the given type as source text, e.g. a function
	 * returning a tuple of int a and string b renders as the argument schema's human string
	 * followed by { tuple(42 AS a,"xk" AS b)}. All leaf values come from the single distribution
	 * dist, whatever their type.
	 */
	private static String createRandomFunction(Tuple topLevelTuple,FieldDistribution dist, ProcessingOptions options
			,FeedSimGenerationContext ctxt,SimCompleteDataType simType,DataType rawType,CompleteDataType type) throws TupleException {
		if (type instanceof CompleteDataType.FunctionType) {
			CompleteDataType.FunctionType funcType = (CompleteDataType.FunctionType)type;
			CompleteDataType retType = funcType.getReturnType();
			return "function " + funcType.getArgumentSchema().toHumanString() + "{ "
					+ createRandomFunction(topLevelTuple,dist, options, ctxt, simType,retType.getDataType(),retType) + "}";
		} else if (rawType == DataType.TUPLE) {
			StringBuilder bd = new StringBuilder("tuple(");
			for (Field field: type.getSchema()) {
				// Each element is generated against a new, empty tuple of the nested schema rather
				// than the outer top-level tuple.
				bd.append(createRandomFunction(type.getSchema().createTuple(),dist, options, ctxt, simType, field.getDataType(), field.getCompleteDataType())).append(" AS ").append(field.getName()).append(',');
			}
			// Removes the trailing comma after the last element; for an empty schema there is
			// none, giving "tuple()".
			if (bd.charAt(bd.length() - 1) == ',') {
				bd.deleteCharAt(bd.length() - 1);
			}
			bd.append(')');
			return bd.toString();
		} else if (rawType == DataType.LIST) {
			// List values inside function literals are rejected: the message is logged and the
			// exception propagates to the caller.
			RuntimeException e = new UnsupportedOperationException(rawType + " not supported yet");
			LOGGER.warn(e.getMessage());
			throw e;
		} else {//TODO: support null and find a better way to do this
			Object ret = ((Distribution)dist.getSBDistribution()).generateFieldValue(topLevelTuple, ctxt);
			assert ret != null : "null is not supported yet";
			if (rawType == DataType.BOOL) {
				return getRandomBoolean(ret, dist) ? "true" : "false";
			} else {
				// Non-boolean leaves are coerced to the target type before rendering, so the
				// numeric draw of a string or timestamp becomes that type's value.
				Object coerced = TypeRegistries.swizzleToType("no name",type,ret);
				if (rawType == DataType.STRING) {
					// String leaves are wrapped in double quotes as is.
					return '"' + (String)coerced + '"';
				} else if (rawType == DataType.TIMESTAMP) {
					return "timestamp(\"" + ((Timestamp)coerced).toString(true) + "\")";
				} else {
					return coerced == null ? "null" : coerced.toString();
				}
			}
		}
	}
	//TODO: move some of this code into Distribution/that type
	private static List<Tuple> createListData(Tuple topLevelTuple, Distribution listDistribution, CompleteDataType completeDataType,
			SimCompleteDataType dataType, FeedSimGenerationContext ctxt, ProcessingOptions options,
			FillKind fillKind, HashSet<String> computedFields)
	{
		// The list distribution must return an Integer here, otherwise the cast throws; this count
		// drives every branch below.
		final int numInList = (Integer)listDistribution.generateFieldValue(topLevelTuple, ctxt);
		final SimCompleteDataType elementType = dataType.getElementType();
		
		// Types are compared by name against the enumeration literal. A list of lists is
		// flattened: three inner lists of two elements each give one list of six.
		if (elementType.getDataTypeName().getName().equals(SimDataTypeName.LIST_LITERAL.getLiteral())){
			final List<Tuple> results = new ArrayList<Tuple>();
			for (int i = 0; i < numInList; ++i) {
				results.addAll(createListData(topLevelTuple,(Distribution)elementType.getDistribution().getSBDistribution(), completeDataType.getElementType(), elementType, ctxt, options,fillKind,computedFields));
			}
			return results;
		}
		else if(elementType.getDataTypeName().getName().equals(SimDataTypeName.TUPLE_LITERAL.getLiteral())){
			// Each element is a new tuple of the stream element schema, filled from the element's
			// SimSchema with the same fill kind and computed-name set.
			final List<Tuple> results = new ArrayList<Tuple>();
			Schema schema = completeDataType.getElementType().getSchema();
			for(int i = 0;i < numInList;++i){
				Tuple nestedTuple = schema.createTuple();
				fillFields(topLevelTuple,nestedTuple,elementType.getSchema(), ctxt, options, fillKind, computedFields);
				results.add(nestedTuple);
			}
			return results;
		}
		final Distribution dist = (Distribution)elementType.getDistribution().getSBDistribution();
		// An element type with no loaded distribution yields numInList null entries.
		if(dist == null){
			//TODO:Could this cause an NPE?
			List<Tuple> results = new ArrayList<Tuple>();
			for (int i = 0; i < numInList; ++i) {
				results.add(null);
			}
			return results;
		}
		// Leaf values are not tuples; the raw list is handed back as the caller's list type
		final List leafValues = new ArrayList<Object>();
		for (int i = 0; i < numInList; ++i) {
			Object fieldVal = dist.generateFieldValue(topLevelTuple, ctxt);
			// Numbers and strings are converted to the element type's value type, e.g. 3.9 for an
			// INT element becomes 3.
			if (fieldVal instanceof Number)
				fieldVal = convertToSbType(elementType.getDataTypeName(), (Number)fieldVal);
			else if (fieldVal instanceof String)
				fieldVal = convertToSbType(elementType.getDataTypeName(), (String)fieldVal);
			else if (elementType.getDataTypeName() == SimDataTypeName.BLOB_LITERAL)
				fieldVal = ByteArrayView.makeView(StringManipulator.getManipulator().stringToBytes((String)fieldVal));
			leafValues.add(fieldVal);
		}

		return leafValues;
	}
	
	
	// TODO: Write unit tests for these conversion routines
	public static Object convertToSbType(SimDataTypeName dataTypeName, String val) {
		// Each case's parser shows the type it yields.
		// Text that fails to parse gives null rather than an exception: "0.7" for the boolean case
		// gives true, "abc" gives null.
		int fromType = dataTypeName.getValue();
		// The type name's integer value selects the case; type names with no case here fall
		// through to the final null.
		switch(fromType) {
		case SimDataTypeName.BOOL: 
			try {
				return doubleToBoolean(Double.parseDouble(val));
			} catch (NumberFormatException e) {
				return null;
			}
		case SimDataTypeName.DOUBLE: 
			try {
				return Double.valueOf(val);
			} catch (NumberFormatException e) {
				return null;
			}
		case SimDataTypeName.INT: 
			try {
				return Integer.valueOf(val);
			} catch (NumberFormatException e) {
				return null;
			}
		case SimDataTypeName.STRING:
			// String input is copied into a new String rather than returned as is.
			StringBuffer sb = new StringBuffer(val);
			return sb.toString();
		case SimDataTypeName.TIMESTAMP: 
			try {
				return Timestamp.secs(1L, Double.parseDouble(val));
			} catch (NumberFormatException e) {
				return null;
			}
		case SimDataTypeName.LONG: 
			try {
				return Long.valueOf(val);
			} catch (NumberFormatException e) {
				return null;
			}
		case SimDataTypeName.BLOB: 
			// Blob text is turned into bytes by the shared StringManipulator and wrapped in a
			// ByteArrayView.
			return ByteArrayView.makeView(StringManipulator.getManipulator().stringToBytes(val));
		}
		return null;
	}
	/**
	 * Converts a numeric draw to the type's value: INT and LONG truncate (3.9 gives 3), BOOL uses
	 * the 0.5 threshold, and types without a case, such as STRING or BLOB, give null.
	 */
	public static Object convertToSbType(SimDataTypeName typeName, Number val){
		int fromType = typeName.getValue();
		switch(fromType){
			case SimDataTypeName.BOOL : return (val.doubleValue() >= .5);
			case SimDataTypeName.DOUBLE : return val.doubleValue();
			case SimDataTypeName.INT : return val.intValue();
			case SimDataTypeName.TIMESTAMP : return Timestamp.secs(1L, val.doubleValue());
			case SimDataTypeName.LONG : return val.longValue();
		}
		return null;
	}
	/**
	 * Shares the 0.5 threshold used for booleans in fillFields and the numeric conversion.
	 */
	private static boolean doubleToBoolean(double d){
		return d >= .5;
	}

	//internal distributions sim related
	public static void loadInternalDistribution(SimSchemaField field, ProcessingOptions options, FeedSimGenerationContext ctxt){
		loadSingleInternalDistribution(field, field.getDistribution(), options, ctxt);
		FieldDistribution fieldDist = field.getDistribution();
		final int genMethod = fieldDist.getGenerationMethod().getValue();
		if(genMethod == FieldDataGenerationMethod.CONDITIONAL){
			EList<ConditionalFieldCase> cases= fieldDist.getConditionalCases().getCases();
			for(ConditionalFieldCase aCase : cases){
				FieldDistribution caseFieldDist = aCase.getDistribution();
				loadSingleInternalDistribution(field, caseFieldDist, aCase, options, ctxt);
			}
		}
	}
	/**
	 * Loads a distribution that is not tied to any conditional case.
	 */
	private static Distribution loadSingleInternalDistribution(SimSchemaField field, FieldDistribution dist, 
			ProcessingOptions options, FeedSimGenerationContext ctxt){
		return loadSingleInternalDistribution(field, dist, null, options, ctxt);
	}
	/**
	 * Returns null and stores nothing when the generation method has no class. Otherwise the class
	 * is created through its no-arg constructor and stored on dist, where fillFields and
	 * createListData later read it, and then bound to its case, field and context. A conditional
	 * distribution reads the null string from options, so options must not be null for one.
	 * Reflection failures are rethrown unchecked.
	 */
	private static Distribution loadSingleInternalDistribution(SimSchemaField field, FieldDistribution dist, ConditionalFieldCase aCase, 
			ProcessingOptions options, FeedSimGenerationContext ctxt){
		try{
			final int genMethod = dist.getGenerationMethod().getValue();
			String className = distributionClasses.get(genMethod);
			if(className == null){
				return null;
			}
			final Distribution sbDist = (Distribution) Class.forName(className).newInstance();
			dist.setSBDistribution(sbDist);
			if ( aCase != null ) sbDist.setConditionalFieldCase(aCase);
			if(sbDist instanceof ConditionalDistribution){
				ConditionalDistribution condDist = (ConditionalDistribution)sbDist;
				condDist.setNullString(options.getNullString());
			}
			sbDist.setField(field);
			sbDist.initializeContext(ctxt);
			return sbDist;
		}catch(InstantiationException e){
			throw new RuntimeException(e);
		}catch(IllegalAccessException e){
			throw new RuntimeException(e);
		}catch(ClassNotFoundException e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Same loading for a list or element type node: the distribution is bound to the type rather
	 * than a field, and a method without a class is skipped silently.
	 */
	public static void loadInternalDistribution(SimCompleteDataType dataType, FeedSimGenerationContext ctxt){
		try {
			String klazzName = distributionClasses.get(dataType.getDistribution().getGenerationMethod().getValue());
			if(klazzName != null){
				final Distribution distClass = (Distribution) Class.forName(klazzName).newInstance();
				
				dataType.getDistribution().setSBDistribution(distClass);
				distClass.setCompleteDataType(dataType);
				distClass.initializeContext(ctxt);
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Walks the sim schema alongside the stream schema by field name: tuple fields recurse into
	 * their nested schemas, and list fields also initialise their chain of element types. A
	 * TupleException for one field is logged and the walk continues with the next field.
	 */
	public static void initSimSchemaForTask(FeedSimGenerationContext ctxt, final SimSchema simSchema,final Schema sbSchema, ProcessingOptions options){
		assert sbSchema != null;
		for(Iterator<SimSchemaField> fieldIter = simSchema.getFields().iterator();fieldIter.hasNext();){
			try{
				final SimSchemaField field = fieldIter.next();
				Field sbField = sbSchema.getField(field.getName()); 
				if(field.getDataTypeName().getName().equals(DataType.TUPLE.getName()) && field.getSchema() != null){
					initSimSchemaForTask(ctxt, field.getSchema(), sbField.getSchema(), options);
				}
				else if (field.getDataTypeName().equals(SimDataTypeName.LIST_LITERAL)){
					//The outermost type is a list
					loadInternalDistribution(field, options, ctxt);
					// Element types are initialised against the stream field's complete data type,
					// which must match the sim model's nesting.
					initSimCompleteDataTypeforTask(ctxt, field.getDataType(), sbField.getCompleteDataType(), options);
				}
				if(field.getDistribution() != null && field.getDistribution().getGenerationMethod() != null){
					// For list fields this runs after the load above, so the instance it stores is
					// the one fillFields uses.
					loadInternalDistribution(field,options,ctxt);
				}
			}catch(TupleException e){
				LOGGER.error(e.getMessage());
			}
		}
	}
	
	/**
	 * Loads this type's distribution, then descends into the element type. A tuple element also
	 * gets its SimSchema initialised, so the nested fillFields calls in createListData find loaded
	 * distributions.
	 */
	private static void initSimCompleteDataTypeforTask(FeedSimGenerationContext ctxt, SimCompleteDataType simCompleteDataType, CompleteDataType completeDataType,
			ProcessingOptions options){
		loadInternalDistribution(simCompleteDataType,ctxt);
		
		final SimCompleteDataType simElementType= simCompleteDataType.getElementType();
		final CompleteDataType elementType = completeDataType.getElementType();
		if(elementType != null && simElementType != null){//TODO: For some reason CompleteDataType.getElementType can return null...
			initSimCompleteDataTypeforTask(ctxt, simElementType, elementType, options);
			if(elementType.getDataType() == DataType.TUPLE){
				initSimSchemaForTask(ctxt,simElementType.getSchema(), elementType.getSchema(), options);
			}
		}
	}
	
	//Dist defaults
	private static void setDefaultBooleanDistribution(FieldDistribution simDist){
		simDist.setMaxValue(1);
		simDist.setMinValue(0);
		simDist.setGenerationMethod(FieldDataGenerationMethod.UNIFORM_LITERAL);
	}
	/**
	 * Numbers of every numeric type, timestamps included, default to a uniform draw between 0 and
	 * 10000.
	 */
	private static void setDefaultNumberDistribution(FieldDistribution simDist){
		simDist.setMaxValue(10000);
		simDist.setMinValue(0);
		simDist.setGenerationMethod(FieldDataGenerationMethod.UNIFORM_LITERAL);
	}
	/**
	 * Strings default to a fixed length of DEFAULT_STRING_SIZE, because random sizing is off and
	 * the minimum equals the size.
	 */
	private static void setDefaultStringDistribution(FieldDistribution simDist){
		simDist.setBlobSize(FeedSimProperties.DEFAULT_STRING_SIZE);
		simDist.setBlobMinSize(FeedSimProperties.DEFAULT_STRING_SIZE);
		simDist.setUseRandomSize(false);
		simDist.setGenerationMethod(FieldDataGenerationMethod.RANDOM_STRING_LITERAL);
	}
	/**
	 * With delta 1, getRandomBoolean turns odd draws into true and even draws into false for
	 * boolean leaves of generated functions.
	 */
	private static void setDefaultFunctionDistribution(Field sbField, SimSchemaField simField, FieldDistribution simDist) {
		simDist.setGenerationMethod(FieldDataGenerationMethod.RANDOM_LITERAL);
		simDist.setDelta(1);
	}
	/**
	 * Blobs use the random string method, which maps to the same class as RANDOM_BLOB, with a
	 * fixed size of 4.
	 */
	private static void setDefaultBlobDistribution(FieldDistribution simDist){
		simDist.setBlobSize(4);
		simDist.setBlobMinSize(4);
		simDist.setUseRandomSize(false);
		simDist.setGenerationMethod(FieldDataGenerationMethod.RANDOM_STRING_LITERAL);
	}
	/**
	 * The LIST_SIZE method maps to ListSizeDistribution, whose value createListData reads as the
	 * element count.
	 */
	private static void setDefaultListDistribution(FieldDistribution simDist){
		simDist.setBlobSize(4);
		simDist.setBlobMinSize(4);
		simDist.setUseRandomSize(false);
		simDist.setGenerationMethod(FieldDataGenerationMethod.LIST_SIZE_LITERAL);
	}
}
