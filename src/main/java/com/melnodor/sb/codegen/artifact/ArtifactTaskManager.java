package com.melnodor.sb.codegen.artifact;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassTupleFactoryGen;
import com.melnodor.sb.dataclass.DataClassTupleGen;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.CaptureManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Stages:
 * 0 = explicit tasks
 * 1 = external schemas and shared data classes
 * 2 = step transformers
 */

/**
 * Manages asynchronous building of artifacts. Each task is represented by a {@link ArtifactBuildTask}.
 * <p>
 * Each task is identified in this task manager by a {@link TaskKey}. This manager guarantees only one {@link ArtifactBuildTask} by equivalent
 * key, so it is safe to request a task several times.
 */
public class ArtifactTaskManager {
  private static final Logger LOGGER = LoggerFactory.getLogger(ArtifactTaskManager.class);

  /** Guards the task map, the stage setups and the completion tasks. */
  private final Lock lock = new ReentrantLock();

  /** Buffer of all the started tasks during this pass. */
  private final Map<TaskKey, ArtifactBuildTask<?>> taskMap = new HashMap<>();
  /**
   * Setup actions per stage, run before the tasks of that stage are launched.
   */
  private final List<List<Runnable>> stageSetups = new ArrayList<>();
  /** Explicit tasks to run at the end. */
  private final List<ISBRunnable> onCompletion = new ArrayList<>();

  /** Flag for enforcing that methods are called either during execution or not. */
  private final AtomicBoolean running = new AtomicBoolean(false);
  private final ExecutorService executorService;
  private CountDownLatch doneTaskCounter;

  /**
   * Constructor.
   * 
   * @param executorService the executor service to use for the parallel build, or empty for a synchronous one.
   */
  private ArtifactTaskManager(Optional<ExecutorService> executorService) {
    this.executorService = executorService.orElse(null);
    // Creates the initial stage 0 list.
    resetTaskManager(true);
  }


  /**
   * Make a task manager not actually doing tasks asynchronously and instead do the tasks on-the-fly.
   */
  public static ArtifactTaskManager makeSynchronousManager() {
    return new ArtifactTaskManager(Optional.empty());
  }


  /**
   * Make a task manager working with fixed-size pool of tasks.
   * <p>
   * The size is the number of currently available cores.
   */
  public static ArtifactTaskManager makeParallelManager() {
    return new ArtifactTaskManager(Optional.of(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
      private int counter = 0;


      @Override
      public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        // Daemon threads do not keep the JVM alive if shutdown is never called.
        thread.setDaemon(true);
        thread.setName("Fixed size parallel compilation number " + (counter++));
        return thread;
      }
    })));
  }


  /**
   * Submit a task to the executor service.
   * @require Context is running.
   */
  <T> Future<T> submit(ArtifactBuildTask<T> task) {
    // Only used in parallel mode, while a stage is running.
    assert executorService != null;
    assertRunning(true);
    return executorService.submit(task::buildArtifact);
  }


  void addStageSetup(int stageIndex, Runnable setup) {
    assert stageIndex >= 0 : stageIndex;
    try {
      lock.lock();
      // Stages must be created in order: a setup for stage N can only be added once stage N-1
      // exists. Stage 0 always exists after a full reset.
      assert stageSetups.size() >= stageIndex : "size=" + stageSetups.size() + ", " + stageIndex;
      assertRunning(false);
      if (stageIndex == stageSetups.size()) {
        stageSetups.add(new ArrayList<>());
      }
      stageSetups.get(stageIndex).add(setup);
    } finally {
      lock.unlock();
    }
  }


  /**
   * Add an explicit final task that is run right after everything else (in the thread calling {@link #runTasks()}).
   */
  public void addCompletionTask(ISBRunnable runnable) throws StreamBaseException {
    // In synchronous mode there is nothing to wait for, so the task runs immediately and
    // onCompletion stays empty, as runTasks asserts.
    if (executorService == null) {
      runnable.run();
      return;
    }
    try {
      lock.lock();
      onCompletion.add(runnable);
    } finally {
      lock.unlock();
    }
  }


  /**
   * Try to add a task to be managed.
   * 
   * @param buildTaskFactory creates the task if none is yet associated with the key.
   * @return the actually associated task. It may be a different instance proposed previously for this key.
   */
  <T> ArtifactBuildTask<T> addTask(TaskKey key, Function<TaskKey, ArtifactBuildTask<T>> buildTaskFactory) {
    try {
      lock.lock();
      assertRunning(false);

      // The factory runs under the lock, and factories call addTask again for their dependencies.
      // This works because the lock is reentrant; dependencies are put into the map before the
      // dependent task.
      @SuppressWarnings("unchecked")
      ArtifactBuildTask<T> previous = (ArtifactBuildTask<T>) taskMap.get(key);
      ArtifactBuildTask<T> task;
      if (previous != null) {
        task = previous;
      } else {
        task = buildTaskFactory.apply(key);
        taskMap.put(key, task);
      }
      return task;
    } finally {
      lock.unlock();
    }
  }


  CountDownLatch getRemainingTaskCount() {
    // Null outside a running stage.
    return doneTaskCounter;
  }


  /**
   * Launch the recorded tasks. If a task fail, an exception is raised and the others are not completed (but they may have already finished).
   * <p>
   * This has no effect if this manager is in synchronous mode.
   * 
   * @require Not running.
   */
  public void runTasks() throws StreamBaseException {
    if (executorService == null) {
      // Synchronous mode, we do nothing
      try {
        lock.lock();
        assert onCompletion.isEmpty() : onCompletion.size();
      } finally {
        lock.unlock();
      }
      return;
    }
    assertRunning(false);
    try {
      final int nbStage;
      try {
        lock.lock();
        // The stage count is read once, so a stage setup added while the stages are running is not
        // executed in this pass.
        nbStage = stageSetups.size();
      } finally {
        lock.unlock();
      }
      for (int stageIndex = 0; stageIndex < nbStage; stageIndex++) {
        runStage(stageIndex);
      }
      try {
        lock.lock();

        // Completion tasks run in the calling thread after every stage has finished, still holding
        // the reentrant lock.
        for (ISBRunnable sbRunnable : onCompletion) {
          sbRunnable.run();
        }
      } finally {
        lock.unlock();
      }

    } finally {
      // A full reset also clears the running flag if a stage failed midway, so the manager can be
      // reused.
      resetTaskManager(true);
    }
    assertRunning(false);
    LOGGER.debug("Completed.");
  }


  /**
   * Run all the tasks of the given stage.
   */
  private void runStage(int stageIndex) throws StreamBaseException {
    assertRunning(false);
    LOGGER.debug("Setting up stage #{} (nb={}): {} tasks.", stageIndex, stageSetups.size() + 1, taskMap.size());
    stageSetups.get(stageIndex).forEach(Runnable::run);
    LOGGER.debug("Launching stage #{} (nb={}): {} tasks.", stageIndex, stageSetups.size() + 1, taskMap.size());

    // Stage setups run before the running flag is set and outside the lock, so they may call
    // addTask to register this stage's tasks. Only tasks added since the last reset are launched,
    // because taskMap is cleared at the end of every stage.
    try {
      lock.lock();
      assert !running.get();
      running.set(true);
      assert doneTaskCounter == null;

      // The latch is sized to the number of tasks of this stage only; with an empty map it starts
      // at zero and await returns at once.
      doneTaskCounter = new CountDownLatch(taskMap.size());

      // Each task instance must be registered under exactly one key, otherwise the latch count
      // would not match the launched tasks.
      assert new HashSet<>(taskMap.values()).size() == taskMap.size();
      for (ArtifactBuildTask<?> task : taskMap.values()) {
        task.launchIfPossible();
      }
    } finally {
      lock.unlock();
    }

    // Wait for all the tasks to complete.
    try {
      doneTaskCounter.await();
    } catch (InterruptedException e) {
      // Interruption is turned into an unchecked exception because the wait cannot be resumed.
      throw new IllegalStateException(e);
    }
    // We can get futures now without blocking
    for (ArtifactBuildTask<?> task : taskMap.values()) {
      try {
        // The first failing task aborts this stage and all later stages; runTasks then does a full
        // reset in its finally block.
        task.getFuture().get();
      } catch (InterruptedException | ExecutionException e) {
        throw new StreamBaseException(e);
      }
    }
    LOGGER.debug("Done stage #{} (nb={}): {} tasks.", stageIndex, stageSetups.size() + 1, taskMap.size());
    resetTaskManager(false);
    assertRunning(false);
  }


  public void shutdown() {
    if (executorService != null) {
      executorService.shutdown();
    }
  }


  /** Verify that the running state is the expected one. */
  void assertRunning(boolean shouldBeRunning) {
    final boolean r = running.get();
    assert r == shouldBeRunning : "Running=" + r + ", shouldBe=" + shouldBeRunning;
  }


  /**
   * Reset the task manager to its initial state.
   * 
   * @param full : if <code>true</code> then also clear the final callbacks and the stage setups
   */
  private void resetTaskManager(boolean full) {
    try {
      lock.lock();
      taskMap.clear();
      if (!full) {
        // A partial reset only happens at the end of a stage, while still running.
        assertRunning(true);
      }
      running.set(false);
      doneTaskCounter = null;
      if (full) {
        onCompletion.clear();
        stageSetups.clear();
        // Always keep an empty stage 0 so explicit tasks added with addTask are launched by
        // runTasks.
        stageSetups.add(new ArrayList<>());
      }
    } finally {
      lock.unlock();
    }
  }


  private <T> ArtifactBuildTask<T> makeTask(TaskKey key, ISBCallable<T> builder, Consumer<T> postProcessor) {
    return new ArtifactBuildTask<>(this, key, builder, postProcessor);
  }


  private <T> ArtifactBuildTask<T> makeTask(TaskKey key, ISBCallable<T> builder) {
    // No post-processing is needed for these artifacts.
    return makeTask(key, builder, res -> {
    });
  }


  private <T> ArtifactBuildTask<T> makeWaitingTask(TaskKey key, ISBCallable<T> builder, Function<T, Type> typeGetter) {
    return new ArtifactBuildTask<>(this, key, builder, artifact -> {

      final Type type = typeGetter.apply(artifact);
      // After building, load the runtime class of the artifact.
      LOGGER.trace("Loading {}", type);
      try {
        // The post-processor is a Consumer and cannot throw checked exceptions, so class loading
        // failures are rethrown unchecked.
        type.getRuntimeClass(null);
      } catch (final ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
      LOGGER.trace("Done loading {}", type);
    });

  }


  public ArtifactBuildTask<DataClassGen> makeSharedDataClassTask(Schema schema) {
    return addTask(TaskKey.make(ArtifactType.SHARED_DATA_CLASS, schema), key -> {
      return makeWaitingTask(key, () -> DataClassCache.createSharedDataClass(schema), DataClassGen::getType);
    });
  }


  public ArtifactBuildTask<DataClassTupleGen> makeDataClassTupleGenTask(Schema schema, Schema dataClassGenSchema, Schema dataClassSchema) {
    return addTask(TaskKey.make(ArtifactType.DATA_CLASS_TUPLE_GEN, schema, dataClassGenSchema, dataClassSchema), key -> {
      final ArtifactBuildTask<DataClassTupleGen> task = makeWaitingTask(key, () -> {
        DataClassGen dataClass = DataClassCache.createSharedDataClass(dataClassGenSchema);
        return DataClassTupleGen.createTuple(schema, dataClass, dataClassSchema);
      }, DataClassTupleGen::getType);
      task.addDependency(makeSharedDataClassTask(dataClassGenSchema));
      return task;
    });
  }


  public ArtifactBuildTask<DataClassTupleFactoryGen> makeDataClassFactoryTask(Schema schema, Schema privateSchema) {
    return addTask(TaskKey.make(ArtifactType.DATA_CLASS_TUPLE_FACTORY_GEN, schema, privateSchema), key -> {
      final ArtifactBuildTask<DataClassTupleFactoryGen> task =
          makeWaitingTask(key, () -> DataClassFactories.getTupleFactoryGen(schema, privateSchema), gen -> gen.getUtilityClass().getType());
      task.addDependency(makeSharedDataClassTask(privateSchema));
      // The private schema is used both as the data class generator schema and as the data class
      // schema.
      task.addDependency(makeDataClassTupleGenTask(schema, privateSchema, privateSchema));
      return task;
    });
  }


  public ArtifactBuildTask<Schema> makeExternalSchemaComputationTask(CaptureManager captureManager, CaptureTransformStrategy strategy,
      Schema schema) {
    return addTask(TaskKey.make(ArtifactType.EXTERNAL_SCHEMA, captureManager.getCapturedSchemas(), strategy, schema), key -> {
      return makeTask(key, () -> captureManager.getSchemaOfTop(strategy, null, schema));
    });
  }


  public void makeFullTransformerToInternalTasks(CaptureManager captureManager, CaptureTransformStrategy strategy, Schema schema) {
    makeFullTransformerTasks(ArtifactType.STEP_TRANSFORMER_TO_INTERNAL, captureManager, strategy, schema);
  }


  public void makeFullTransformerFromInternalTasks(CaptureManager captureManager, CaptureTransformStrategy strategy, Schema schema) {
    makeFullTransformerTasks(ArtifactType.STEP_TRANSFORMER_FROM_INTERNAL, captureManager, strategy, schema);
  }


  private void makeFullTransformerTasks(ArtifactType stepTransformerType, CaptureManager captureManager, CaptureTransformStrategy strategy,
      Schema schema) {
    assert stepTransformerType == ArtifactType.STEP_TRANSFORMER_FROM_INTERNAL
        || stepTransformerType == ArtifactType.STEP_TRANSFORMER_TO_INTERNAL : stepTransformerType;
    // The raw strategy needs no transformer, so no task is registered.
    if (strategy == CaptureTransformStrategy.RAW) {
      return;
    }

    // Stage 1, deal with external schema and shared data classes, on which the transformers depend.
    makeExternalSchemaComputationTask(captureManager, strategy, schema);
    addStageSetup(1, () -> {
      Schema currentSchema = schema;
      // Walks from this capture manager up to the root; the external schema of each level becomes
      // the input schema of its parent. Repeated schemas map to the same key and give a single
      // task.
      for (CaptureManager currentCM = captureManager; currentCM != null; currentCM = currentCM.getParent()) {
        try {
          Schema externalSchema = currentCM.findExternalSchema(strategy, currentSchema);
          makeSharedDataClassTask(currentSchema);
          makeSharedDataClassTask(externalSchema);
          currentSchema = externalSchema;
        } catch (SemanticValidationException e) {
          // Runnable cannot throw checked exceptions.
          throw new IllegalStateException(e);
        }
      }
    });
    // Stage 2, the step transformers.
    addStageSetup(2, () -> {
      Schema currentSchema = schema;
      for (CaptureManager currentCM = captureManager; currentCM != null; currentCM = currentCM.getParent()) {
        try {
          // The transformer of each level is keyed on that level's input schema, before moving to
          // its external schema.
          makeStepTransformerTask(stepTransformerType, currentCM, strategy, currentSchema);
          currentSchema = currentCM.findExternalSchema(strategy, currentSchema);
        } catch (SemanticValidationException e) {
          throw new IllegalStateException(e);
        }
      }
    });
  }


  private ArtifactBuildTask<FieldTransformer> makeStepTransformerTask(ArtifactType stepTransfromerType, CaptureManager captureManager,
      CaptureTransformStrategy strategy, Schema schema) {
    TaskKey key = TaskKey.make(stepTransfromerType, captureManager.getCapturedSchemas(), strategy, schema);
    ArtifactBuildTask<FieldTransformer> task;
    if (stepTransfromerType == ArtifactType.STEP_TRANSFORMER_TO_INTERNAL) {
      task = addTask(key, k -> makeTask(k, () -> captureManager.getStepTransformerToInternal(strategy, schema)));
    } else {
      assert stepTransfromerType == ArtifactType.STEP_TRANSFORMER_FROM_INTERNAL : stepTransfromerType;
      task = addTask(key, k -> makeTask(k, () -> captureManager.getStepTransformerFromInternal(strategy, schema)));
    }
    return task;
  }

}
