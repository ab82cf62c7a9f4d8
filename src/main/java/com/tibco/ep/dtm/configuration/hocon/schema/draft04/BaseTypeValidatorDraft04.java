/*
 * Checks a HOCON value against a Draft 04 schema that has no type. It runs the $ref, anyOf, allOf,
 * enum, merge, not, oneOf and deprecated checks in that order, and none of them stops the others.
 * Sub-schemas are checked by calling back into the Validator, which feeds nested problems into a
 * problem list. The anyOf and oneOf checks first gather sub-schema problems in a private list,
 * then judge each sub-schema by how many errors it added. Those gathered problems reach the
 * caller's list only when the combinator fails. The not check discards them.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.JSONSchemaSpecificationFactory;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.SeverityLevel;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * {@link TypeValidator} for base types i.e. having neither a Type nor a $ref,
 * defined in Draft 04.
 */
public class BaseTypeValidatorDraft04 extends TypeValidator {

  /**
   * Constructor for a base type validator
   */
  protected BaseTypeValidatorDraft04() {
    super();
  }

  /**
   * Any non-null value counts as an instance of a base type, because only the keywords checked in
   * validate constrain it. A null value fails the assertion instead of returning false.
   */
  @Override
  public boolean isValidInstance(ConfigValue configValue) {
    BasicUtils.assertNotNull("configValue", configValue);
    return true;
  }

  @Override
  public void validate(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue,
      ValidationProblemList problems) {
    BasicUtils.assertNotNull("schema", schema);
    BasicUtils.assertNotNull("validator", validator);
    BasicUtils.assertNotNull("configValue", configValue);
    BasicUtils.assertNotNull("problems", problems);

    getLogger().trace("validating \"{}\" at {} as base type", valueOwnerDesc, configValue.origin().description());

    ValueDescriptor<ConfigValue> valueDesc = ValueDescriptorFactory.asConfigValue(valueOwnerDesc, configValue);

    // All eight checks write into the caller's problem list and run even after earlier errors, so
    // one value can collect problems from several keywords at once.
    validateRef(schema, validator, valueDesc, problems);
    validateAnyOf(schema, validator, valueDesc, problems);
    validateAllOf(schema, validator, valueDesc, problems);
    validateEnum(schema, valueDesc, problems);
    validateMerge(schema, validator, valueDesc, problems);
    validateNot(schema, validator, valueDesc, problems);
    validateOneOf(schema, validator, valueDesc, problems);
    validateDeprecated(schema, valueDesc, problems);
  }

  private void validateRef(Schema schema, Validator validator, ValueDescriptor<ConfigValue> valueDesc,
      ValidationProblemList problems) {
    SchemaLoader.ReferenceResult res = validator.getSchemaLoader().getReference(schema);
    // When there is no $ref, the reference chain ends here, so the validator's cycle-detect list
    // is emptied. That list is handed to resolveReference on each hop.
    if (res == null) {
      validator.getReferenceCycleDetectList().clear();
    } else {
      // The error count is taken before resolving. Only errors added by resolveReference then skip
      // the recursion; errors already on the list from earlier checks do not.
      int originalProblems = problems.getErrorCount();
      Schema resolvedSchema = validator.getSchemaLoader().resolveReference(res, problems,
          validator.getReferenceCycleDetectList(), validator.getDynamicScope());
      if (problems.getErrorCount() > originalProblems) {
        // unresolved $ref so can't recurse
        return;
      }

      //process the $ref
      validator.validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), resolvedSchema, problems);
      return;
    }
  }

  private void validateAnyOf(Schema schema, Validator validator, ValueDescriptor<ConfigValue> valueDesc,
      ValidationProblemList problems) {
    // A sub-schema matches when validating against it adds no errors to the private list; warnings
    // don't count. For example, with three sub-schemas where the first adds 2 errors and the
    // second adds 0, the method returns after the second and reports nothing.
    ValidationProblemList anyOfSchemaProblems = new ValidationProblemList();
    List<Schema> anyOfSchemas = new AnyOfPropertyHandlerDraft04(validator.getSchemaLoader()).handleProperty(schema);
    if (!anyOfSchemas.isEmpty()) {
      for (Schema anyOfSchema : anyOfSchemas) {
        int currentErrorCount = anyOfSchemaProblems.getErrorCount();
        validator.validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), anyOfSchema,
            anyOfSchemaProblems);
        if (currentErrorCount == anyOfSchemaProblems.getErrorCount()) {
          // a match was found for one of the anyOf sub-schemas
          return;
        }
      }

      // If no sub-schema matched, one AnyOfOperatorInvalid error is added, followed by the errors
      // from every sub-schema to show why each one failed.
      problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.AnyOfOperatorInvalid, valueDesc.getOrigin(),
          JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
              ProblemType.AnyOfOperatorInvalid, valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
              MessageFormat.format(SchemaMessageBundle.NO_TYPE_VALIDATOR_ANYOF_OPERATOR_INVALID,
                  valueDesc.getValueOwnerDescription()))));
      problems.addAll(anyOfSchemaProblems);
    }
  }

  private void validateAllOf(Schema schema, Validator validator, ValueDescriptor<ConfigValue> valueDesc,
      ValidationProblemList problems) {
    // Each allOf sub-schema validates straight into the caller's list, so every failing branch
    // reports its own errors. An empty list adds nothing.
    List<Schema> allOfSchemas = new AllOfPropertyHandlerDraft04(validator.getSchemaLoader()).handleProperty(schema);
    for (Schema allOfSchema : allOfSchemas) {
      validator.validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), allOfSchema, problems);
    }
  }

  private void validateOneOf(Schema schema, Validator validator, ValueDescriptor<ConfigValue> valueDesc,
      ValidationProblemList problems) {
    List<Schema> oneOfSchemas = new OneOfPropertyHandlerDraft04(validator.getSchemaLoader()).handleProperty(schema);
    // Every oneOf sub-schema is validated, even after a match, so that a second match can be
    // found. For example, with three sub-schemas where two match, nMatches is 2 and the "too many"
    // error reports 3 and 2.
    int nMatches = 0;
    if (!oneOfSchemas.isEmpty()) {
      ValidationProblemList oneOfSchemaProblems = new ValidationProblemList();
      for (Schema oneOfSchema : oneOfSchemas) {
        int currentErrorCount = oneOfSchemaProblems.getErrorCount();
        validator.validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), oneOfSchema,
            oneOfSchemaProblems);
        if (oneOfSchemaProblems.getErrorCount() == currentErrorCount) {
          // a match was found for one of the oneOf sub-schemas
          nMatches++;
        }
      }

      // exactly 1 match means the value is valid
      if (nMatches > 1) {
        // With more than one match, only the summary error is added; the sub-schema errors are
        // dropped, since the matching branches had none to explain.
        problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.OneOfOperatorInvalid,
            valueDesc.getOrigin(),
            JSONSchemaSpecificationDraft04.INSTANCE
                .createErrorMessage(schema.asConfigObject(), ProblemType.OneOfOperatorInvalid,
                    valueDesc.getValueOwnerDescription(), valueDesc.getDescription(), MessageFormat
                        .format(SchemaMessageBundle.NO_TYPE_VALIDATOR_ONEOF_OPERATOR_INVALID_TOO_MANY,
                            valueDesc.getValueOwnerDescription(), oneOfSchemas.size(), nMatches))));
      } else if (nMatches == 0) {
        String msg = MessageFormat.format(SchemaMessageBundle.NO_TYPE_VALIDATOR_ONEOF_OPERATOR_INVALID_NONE,
            valueDesc.getValueOwnerDescription(), oneOfSchemas.size());
        problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.OneOfOperatorInvalid,
            valueDesc.getOrigin(),
            JSONSchemaSpecificationDraft04.INSTANCE
                .createErrorMessage(schema.asConfigObject(), ProblemType.OneOfOperatorInvalid,
                    valueDesc.getValueOwnerDescription(), valueDesc.getDescription(), msg)));
        // Sub-schema errors are added only in the zero-match case, where each one explains a
        // failed branch.
        problems.addAll(oneOfSchemaProblems);
      }
    }
  }

  private void validateNot(Schema schema, Validator validator, ValueDescriptor<ConfigValue> valueDesc,
      ValidationProblemList problems) {
    Schema notSchema = new NotPropertyHandlerDraft04(validator.getSchemaLoader()).handleProperty(schema);
    if (notSchema != null) {
      // The not-schema's problems go to a throwaway list that is never added to the caller's list.
      // Only the absence of errors in it matters: a value that satisfies the not-schema is an
      // error.
      ValidationProblemList thisSchemasProblems = new ValidationProblemList();
      validator.validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), notSchema, thisSchemasProblems);
      if (!thisSchemasProblems.hasErrors()) {
        problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.NotOperatorInvalid, valueDesc.getOrigin(),
            JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
                ProblemType.NotOperatorInvalid, valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
                MessageFormat.format(SchemaMessageBundle.NO_TYPE_VALIDATOR_NOT_OPERATOR_INVALID,
                    valueDesc.getValueOwnerDescription()))));
      }
    }
  }

  private void validateMerge(Schema schema, Validator validator, ValueDescriptor<ConfigValue> valueDesc,
      ValidationProblemList problems) {
    // The merge handler gets the caller's list, so a merge it cannot build is reported there. A
    // merged schema, when one is produced, then validates the value like any other sub-schema.
    Schema mergedSchema = new MergePropertyHandlerDraft04(validator.getSchemaLoader()).handleProperty(schema,
        problems);
    if (mergedSchema != null) {
      validator.validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), mergedSchema, problems);
    }
  }

  private void validateEnum(Schema schema, ValueDescriptor<ConfigValue> valueDesc, ValidationProblemList problems) {
    // the schema's own specification: from Draft 06 on, "const" is a one-value enum
    Set<ConfigValue> enums = JSONSchemaSpecificationFactory.getSpecification(schema.getMetaSchemaID())
        .getSchemaEnumeratedValues(schema.asConfigObject());
    if (enums != null) {
      StringBuilder sb = new StringBuilder();
      boolean first = true;
      boolean matched = false;
      // The quoted, comma-separated list for the message is built while comparing unwrapped values
      // with equals. The loop breaks on the first match, but sb is only used when nothing matched,
      // and by then it holds every value, e.g. "a", "b".
      for (ConfigValue enumValue : enums) {
        if (first) {
          first = false;
        } else {
          sb.append(", ");
        }
        sb.append('"');
        sb.append(enumValue.unwrapped());
        sb.append('"');
        if (Objects.equals(enumValue.unwrapped(), valueDesc.getValue().unwrapped())) {
          matched = true;
          break;
        }
      }

      if (!matched) {
        problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.EnumInvalid, valueDesc.getOrigin(),
            JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(), ProblemType.EnumInvalid,
                valueDesc.getValueOwnerDescription(), valueDesc.getDescription(), MessageFormat
                    .format(SchemaMessageBundle.NO_TYPE_VALIDATOR_ENUM_INVALID, valueDesc.getValueOwnerDescription(),
                        valueDesc.getDescription(), sb))));
      }
    }
  }

  private void validateDeprecated(Schema schema, ValueDescriptor<ConfigValue> valueDesc,
      ValidationProblemList problems) {
    String deprecatedInfo = null;
    // A deprecation marker is reported as a Warning, not an Error. It therefore never changes the
    // error counts that the anyOf and oneOf checks use to decide matches.
    if ((deprecatedInfo = JSONSchemaSpecificationDraft04.INSTANCE
        .getSchemaDeprecatedIndicator(schema.asConfigObject())) != null) {
      problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Warning, ProblemType.DeprecatedProperty,
          valueDesc.getOrigin(), JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(
              schema.asConfigObject(), ProblemType.DeprecatedProperty, valueDesc.getValueOwnerDescription(),
              valueDesc.getDescription(), MessageFormat.format(SchemaMessageBundle.NO_TYPE_VALIDATOR_DEPRECATED_PROPERTY,
                  valueDesc.getValueOwnerDescription(), deprecatedInfo))));
    }
  }

}
