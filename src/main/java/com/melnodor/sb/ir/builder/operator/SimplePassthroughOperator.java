/*
 * Gives pass-through operators behaviour defined by a builder and shared through a static
 * registry. setupOperator snapshots a builder into an OperatorConfig under an integer key, and
 * each operator instance, once given that key, looks up its config on every typecheck, init and
 * tuple. A key must be registered and set before the operator is typechecked or initialized.
 * Typechecking fixes the output schema before the custom checker runs.
 */
package com.melnodor.sb.ir.builder.operator;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Operator with a single input and a single output port whose output schema is its input schema.
 *
 * Initialization, typechecking and tuple processing are delegated to the configuration
 * registered for the operator's key, including whether tuples are reused.
 */
public class SimplePassthroughOperator extends Operator implements Parameterizable {
  private static final long serialVersionUID = -2_375_940_785_567_854_500L;

  /**
   * Static and shared by all instances; entries are added by setupOperator and never removed.
   */
  private static final ConcurrentMap<Integer, OperatorConfig> OPERATOR_CONFIG = new ConcurrentHashMap<>();

  private static final int NB_INPUT_PORT = 1;
  private static final int NB_OUTPUT_PORT = 1;
  private static final int INPUT_PORT = 0;
  private static final int OUTPUT_PORT = 0;

  /**
   * Boxed so it stays null until set; getOperatorKey unboxes it and throws NullPointerException if
   * no key was set.
   */
  private Integer operatorKey;

  /**
   * Display names come from the runtime class, so a subclass shows its own names.
   */
  public SimplePassthroughOperator() {
    setPortHints(NB_INPUT_PORT, NB_OUTPUT_PORT);
    setDisplayName(this.getClass().getName());
    setShortDisplayName(this.getClass().getSimpleName());
  }

  /**
   * The builder's getters are read once here, so later changes to the builder do not affect the
   * stored config. With assertions off, a duplicate key silently replaces the earlier config.
   */
  public static void setupOperator(Integer key, SimplePassthroughOperatorBuilder builder) {
    assert (!OPERATOR_CONFIG.containsKey(key)) : key;
    OperatorConfig operatorConfig = new OperatorConfig(builder);
    OPERATOR_CONFIG.put(key, operatorConfig);
  }

  public static SimplePassthroughOperatorBuilder make() {
    return new SimplePassthroughOperatorBuilder();
  }

  @Override
  public void init() throws StreamBaseException {
    // The parent is initialized before the custom initializer runs, and the reuse flag is set
    // after it.
    super.init();

    assert (operatorKey != null);
    OPERATOR_CONFIG.get(operatorKey).getInitializer().handle(this);
    setReuseTuple(OPERATOR_CONFIG.get(operatorKey).getReuseTuple());
  }

  @Override
  public void typecheck() throws PropertyTypecheckException, TypecheckException {
    assert (operatorKey != null);
    // The capture strategy is set before the port-count check, so it is applied even when that
    // check fails.
    setCaptureStrategy(OPERATOR_CONFIG.get(operatorKey).getCaptureTransformStrategy());

    requireInputPortCount(NB_INPUT_PORT);

    setOutputSchema(OUTPUT_PORT, getInputSchema(INPUT_PORT));

    // Runs after the output schema is copied, so the custom checker sees the pass-through schema
    // and may build on it.
    OPERATOR_CONFIG.get(operatorKey).getTypeChecker().handle(this);
  }

  @Override
  public void processTuple(final int inputPort, final Tuple tuple) throws StreamBaseException {
    // The config is looked up for every tuple; the processor decides what, if anything, is
    // emitted.
    OPERATOR_CONFIG.get(operatorKey).getProcessor().process(this, inputPort, tuple);
  }

  public int getOperatorKey() {
    return operatorKey;
  }

  public void setOperatorKey(int operatorKey) {
    this.operatorKey = operatorKey;
  }

  @FunctionalInterface
  public interface TypeChecker {
    void handle(SimplePassthroughOperator operator) throws PropertyTypecheckException, TypecheckException;
  }

  @FunctionalInterface
  public interface Initializer {
    void handle(SimplePassthroughOperator operator) throws StreamBaseException;
  }

  /**
   * Immutable snapshot of a builder's settings, read by instances through the registry.
   */
  private static class OperatorConfig {

    private final CaptureTransformStrategy captureTransformStrategy;
    private final TypeChecker typeChecker;
    private final Initializer initializer;
    private final ITupleOperatorProcessor processor;
    private final boolean reuseTuple;

    private OperatorConfig(SimplePassthroughOperatorBuilder builder) {
      this.captureTransformStrategy = builder.getCaptureTransformStrategy();
      this.typeChecker = builder.getOnTypeCheck();
      this.initializer = builder.getOnInitialize();
      this.processor = builder.getTupleProcessor();
      this.reuseTuple = builder.getReuseTuple();
    }

    public CaptureTransformStrategy getCaptureTransformStrategy() {
      return captureTransformStrategy;
    }

    public TypeChecker getTypeChecker() {
      return typeChecker;
    }

    public Initializer getInitializer() {
      return initializer;
    }

    public ITupleOperatorProcessor getProcessor() {
      return processor;
    }

    public boolean getReuseTuple() {
      return reuseTuple;
    }
  }
}
