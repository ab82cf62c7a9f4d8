/*
 * Extends the Draft-04 integer validator so that a HOCON number held as a Double or Float with no
 * fractional part also counts as an integer. isValidInstance and validate use the same test:
 * narrow the value to long and compare it back with the floating value. On a match, validate
 * rebuilds the value as a Long before handing it to the Draft-04 logic. Any other value is passed
 * to the parent unchanged.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.IntegerTypeValidatorDraft04;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

/**
 * Draft 06 TypeValidator for Integer schema nodes.
 */
public class IntegerTypeValidatorDraft06
    extends IntegerTypeValidatorDraft04 {

  /**
   * Supplies a new Draft-06 common number validator to the base.
   */
  IntegerTypeValidatorDraft06() {
    this(new CommonNumberTypeValidatorDraft06());
  }

  protected IntegerTypeValidatorDraft06(CommonNumberTypeValidatorDraft06 commonNumberTypeValidator) {
    super(commonNumberTypeValidator);

    BasicUtils.<CommonNumberTypeValidatorDraft06>assertNotNull("commonNumberTypeValidator", commonNumberTypeValidator);
  }

  /**{@inheritDoc}*/
  @Override
  public boolean isValidInstance(ConfigValue configValue) {
    BasicUtils.<ConfigValue>assertNotNull("configValue", configValue);

    if (configValue.valueType().equals(ConfigValueType.NUMBER)) {
      Number n = (Number)configValue.unwrapped();

      //If Draft-06, validate number that have no fractional part as integers
      if (n instanceof Double) {
        // Example: 3.0 narrows to 3 and compares equal, so it is accepted; 3.5 narrows to 3,
        // compares unequal and falls through to the Draft-04 check.
        long ln = n.longValue();
        if (ln == ((Double)n).doubleValue())
          return true;
      }
      else if (n instanceof Float) {
        long ln = n.longValue();
        // The long is widened back to float for the comparison, so the test works at float
        // precision.
        if (ln == ((Float)n).floatValue())
          return true;
      }
    }

    // Non-numbers, fractional values and other Number types such as Integer or Long are decided by
    // the Draft-04 rules.
    return super.isValidInstance(configValue);
  }

  /**{@inheritDoc}*/
  @Override
  public void validate(
      Schema schema, Validator validator, String valueOwnerDesc,
      ConfigValue configValue, ValidationProblemList problems
  ) {
    BasicUtils.<Schema>assertNotNull("schema", schema);
    BasicUtils.<Validator>assertNotNull("validator", validator);
    BasicUtils.<ConfigValue>assertNotNull("configValue", configValue);
    BasicUtils.<ValidationProblemList>assertNotNull("problems", problems);

    if (configValue.valueType().equals(ConfigValueType.NUMBER)) {
      Number n = (Number)configValue.unwrapped();

      //If Draft-06, validate number that have no fractional part as integers
      if (n instanceof Double) {
        long ln = n.longValue();
        if (ln == ((Double)n).doubleValue()) {
          // The Long copy keeps the original origin, so any reported problem still points at the
          // source location.
          super.validate(
              schema, validator, valueOwnerDesc,
              ConfigValueFactory.fromAnyRef(Long.valueOf(ln)).withOrigin(configValue.origin()), problems
          );

          // Returning here stops the original floating value from being validated a second time.
          return;
        }
      }
      else if (n instanceof Float) {
        long ln = n.longValue();
        if (ln == ((Float)n).floatValue()) {
          super.validate(
              schema, validator, valueOwnerDesc,
              ConfigValueFactory.fromAnyRef(Long.valueOf(ln)).withOrigin(configValue.origin()), problems
          );

          return;
        }
      }
    }

    // Reached for non-numbers and for values with a fractional part.
    super.validate(schema, validator, valueOwnerDesc, configValue, problems);
  }
}
