/*
 * Builds code-generation trees for an operator backed by a user Java class. It adds an inner
 * caretaker class extending OperatorCaretakerImpl, plus a field holding an instance of it, to the
 * enclosing generated class, and fills both with init, parameter, output-dispatch, error, resource
 * and lifecycle code. preGenerateSetup must run first because it creates careTaker and
 * careTakerDecl, which almost every later step references. generateForwards sets info and runs
 * generateInitBlock before the steps that fill initOperatorMethod and initImplMethods.
 * generateBackwards emits start-time code and creates startOperatorMethod before
 * generateStartBlock calls it. Generated lifecycle code (resume, start, suspend, shutdown) checks
 * that the caretaker field is non-null before using it.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.JavaOperatorTypes;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.appgen.StreamGen;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.EnumRef;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.FormatExpr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.MsgCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticVarRef;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.internal.OperatorCaretaker;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.OperatorCaretakerImpl;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.exceptions.AdapterException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.exceptions.EvalPluginException;
import com.melnodor.sb.typecheck.JavaTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.Location;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class JavaGenerator extends OpGenerator {
	/**
	 * Set at the start of generateForwards and read by most other methods, including
	 * getOutputSchema and getOutputCount, so those rely on generateForwards having begun.
	 */
	private JavaTypecheckInfo info;
	/**
	 * Public final inner class of the generated class; most generated members (init methods,
	 * output handlers, storage and resource methods) are added here.
	 */
	private InnerClassDecl careTaker;
	/**
	 * Package-private field (modifiers 0) of the caretaker type on the generated class; it is
	 * assigned by the generated init-operator method and null-checked by the start, resume,
	 * suspend and shutdown code.
	 */
	private FieldDecl careTakerDecl;
	private MethodDecl createParamsMethod;
	/**
	 * One slot per InitLevels.Blocks value, indexed by ordinal; generateInitBlock fills every slot
	 * and generateInitOperator writes into the OPERATORS slot.
	 */
	private final MethodDecl[] initImplMethods = new MethodDecl[InitLevels.Blocks.values().length];
	/**
	 * Created empty by generateInitBlock; its body is written later by
	 * generateCreateOperatorMethod.
	 */
	private MethodDecl initOperatorMethod;
	/**
	 * Created by generateStartOperatorBlock and called from the code emitted by
	 * generateStartBlock, so that ordering in generateBackwards is required.
	 */
	private MethodDecl startOperatorMethod;

	@Override
	protected void preGenerateSetup(ItemGenerationContext itemGenCtxt, Operator operator, CMethodDecl[] methods) {
		super.preGenerateSetup(itemGenCtxt, operator, methods);
		// Name comes from createName, so each operator gets its own caretaker class within the
		// shared generated class.
		careTaker = new InnerClassDecl(getClassDecl(), createName("careTaker"), Modifier.PUBLIC | Modifier.FINAL, Type.forClass(OperatorCaretakerImpl.class));
        getClassDecl().add(careTaker);
        careTakerDecl = new FieldDecl(careTaker.getType(), createName("caretaker"), 0);
        getClassDecl().add(careTakerDecl);
	}

    /**
     * generateStartOperatorBlock has to precede generateStartBlock, because the start block emits
     * a call to startOperatorMethod and that field is still null until then.
     */
    protected void generateBackwards() {
        generateResumeBlock();
        generateStartOperatorBlock();
        generateStartBlock();
    }

	@Override
	protected void generateForwards() {
        // Every later step reads info, so the cast must come first.
        this.info = (JavaTypecheckInfo)getTypecheckInfo();

        // One final Schema field per input port, named inputSchema0, inputSchema1 and so on, each
        // initialised with that port's schema literal; with two inputs there are two fields, later
        // passed to addInputSchema in port order.
        FieldDecl[] inputSchemaDecls = new FieldDecl[getInputCount()];
        for (int i = 0; i < inputSchemaDecls.length; i++) {
        	inputSchemaDecls[i] = new FieldDecl(Schema.class, "inputSchema"+i, Modifier.FINAL, CG.literal(getInputSchema(i)));
            careTaker.add(inputSchemaDecls[i]);
        }

        setupParamSchemas();

        // generateInitBlock creates initOperatorMethod and initImplMethods, which
        // generateCreateOperatorMethod and generateInitOperator then fill, so it must run before
        // them.
        generateInitBlock();
        createCareTaker();
        generateCreateParamsBlock();
        generateCreateOperatorMethod();
        generateInitOperator(inputSchemaDecls);
        generateSuspendBlock();
        generateShutdownBlock();
        generateCheckOutputPorts();
        generateStorageMethods();

		// For each input port, the generated method first assigns the parameter expressions bound
		// to that port and then hands the port's data-class instance to the caretaker's
		// processDataClass.
		for (int inputPort = 0; inputPort < getInputCount(); inputPort++) {
			GenerationContext methodBlock = newGenerationContext(inputPort);
			generateOperatorExpressions(methodBlock, inputPort);
			VarDecl sbe = new VarDecl(StreamBaseException.class);
			// startTry, addCatch and endTry each return the context to write into next;
			// reassigning methodBlock keeps the call inside the try and the throw inside the
			// catch.
			methodBlock = methodBlock.startTry();
			methodBlock.add(careTakerDecl.ref(new This(getClassDecl().getType()))
					.call("processDataClass",
						CG.literal(inputPort),
						getInputArgs(inputPort).getDataClassInstance(methodBlock)
						)
					);
			methodBlock = methodBlock.addCatch(sbe);
			// A StreamBaseException from the caretaker is rethrown wrapped as EvalPluginException.
			methodBlock.add(new Throw(EvalPluginException.class, sbe));
			methodBlock = methodBlock.endTry();
		}
	}

	private void generateStorageMethods() {
		// getStorageMethod and getDataStorageMethod both return info.getDataStorageMethod(); only
		// getQueueStorageMethod uses the queue setting.
		MethodDecl storageMeth = MethodDecl.override(OperatorCaretaker.class, "getStorageMethod");
        storageMeth.add(new Return(CG.enumRef(info.getDataStorageMethod())));
        careTaker.add(storageMeth);

        MethodDecl dataStorageMeth = MethodDecl.override(OperatorCaretaker.class, "getDataStorageMethod");
        dataStorageMeth.add(new Return(CG.enumRef(info.getDataStorageMethod())));
        careTaker.add(dataStorageMeth);

        MethodDecl queueStorageMeth = MethodDecl.override(OperatorCaretaker.class, "getQueueStorageMethod");
        queueStorageMeth.add(new Return(CG.enumRef(info.getQueueStorageMethod())));
        careTaker.add(queueStorageMeth);
	}

	private void generateCheckOutputPorts() {
        VarDecl portDecl = new VarDecl(int.class);
        // Generated method maps an output port index to its schema literal through an if/else-if
        // chain.
        MethodDecl getGeneratedOutputSchemaDecl = new MethodDecl("getGeneratedOutputSchema", Modifier.PROTECTED, Schema.class, new VarDecl[] { portDecl });
        careTaker.add(getGeneratedOutputSchemaDecl);
        If ifPort = new If();
        getGeneratedOutputSchemaDecl.add(ifPort);
        // The else branch is filled before any condition exists; each loop pass appends one more
        // port test. With two outputs, port 0 and port 1 return their schemas, while port 5
        // reaches the else and throws a RuntimeException that names the operator path and the
        // port.
        ifPort.getElseBlock().add(
        		new Throw(RuntimeException.class, new MsgCall.MsgFormat("Operator {0}, Invalid output port: {1}", new This().call("getPath"), portDecl)));
        for (int i = 0; i < getOutputCount(); i++) {
            Block portBlock = ifPort.addCondition(new Op.Equal(portDecl, CG.literal(i)));
            portBlock.add(new Return(CG.literal(getOutputSchema(i))));
        }
	}

	private void setupParamSchemas() {
        // Expose the schema parameters, with their metadata, through the caretaker's getParamSchemas.
        MethodDecl getParamSchemas = MethodDecl.override(OperatorCaretakerImpl.class, "getParamSchemas");
        careTaker.add(getParamSchemas);
        // The list keeps the order of info.getSchemaParameters(); it is returned through
        // Arrays.asList over a new Schema array.
        List<Expr> schemas = new ArrayList<Expr>();
        for (Schema s: info.getSchemaParameters()) {
            schemas.add(literalWithMetaData(s));
        }
        getParamSchemas.add(new Return(new StaticMethodCall(Arrays.class, "asList", new NewArray(Schema[].class, schemas))));
    }

    /**
     * Anonymous Expr whose value is built only when the Janino tree is produced, by asking the
     * optimization context for a schema literal that carries its metadata; refactorStatement is
     * left empty.
     */
    private Expr literalWithMetaData(final Schema schema) {
        return new Expr() {

            public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            }

            @Override
            public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
                return opCtxt.getSchemaLiteralWithMetaData(getLocation(), schema);
            }

        };
    }

    /**
     * For each parameter expression bound to this input port, emits code that evaluates it and
     * passes the result to the parameter's setter on the operator's parameters object, which is
     * cast to the setter's declaring class.
     */
    private void generateOperatorExpressions(GenerationContext methodCtxt, final int port) {
		// No parameter expressions means nothing is emitted for any port.
		if (info.getParamExpressions().size() <= 0) {
			return;
		}
		for (Map.Entry<String, JavaTypecheckInfo.ParamExpressionInfo> entry: info.getParamExpressions().entrySet()) {
			// This local shadows the info field for the rest of the loop body.
			JavaTypecheckInfo.ParamExpressionInfo info = entry.getValue();
			if (info.port != port) {
				continue;
			}
			CValue value = info.expr.calculate(methodCtxt);
			If ifNull = new If();
			methodCtxt.add(ifNull);
			Block ifNullBlock = ifNull.addCondition(value.nullExpr());
			Expr nullExpr = CG.Null;
			// A primitive setter cannot accept null, so the value type's zero is passed instead; a
			// null int expression becomes setter(0), while an object-typed parameter receives
			// null.
			if (info.type.isPrimitive()) {
                nullExpr = value.getType().zero().toExternalExpression(methodCtxt);
            }

			ifNullBlock.add(new Cast(
			        info.writeMethod.getDeclaringClass(),
			        careTakerDecl.ref(new This(getClassDecl().getType())).call("getOperator").call("getParameters"))
						.call(info.writeMethod.getName(), nullExpr)
			);
			// The non-null value is computed in a context pushed onto the else block, so
			// conversion code for the value is emitted only on the non-null path.
			GenerationContext elseCtxt = methodCtxt.push(ifNull.getElseBlock());
			Expr valueExpression = value.toExternalExpression(elseCtxt);
			MethodCall methodCall = new Cast(
                            info.writeMethod.getDeclaringClass(),
                            careTakerDecl.ref(new This(getClassDecl().getType())).call("getOperator").call("getParameters"))
                                        .call(info.writeMethod.getName(), valueExpression);

			elseCtxt.add(methodCall);
		}
	}

	private void generateInitBlock() {
        // Generated public method on the enclosing class, taking nullCheck and declared to throw
        // Exception; generateCreateOperatorMethod writes its body.
        initOperatorMethod = new MethodDecl(genInitOperatorName(getOperatorName()), Modifier.PUBLIC, void.class, new VarDecl[] { new VarDecl(boolean.class, "nullCheck") });
        initOperatorMethod.addThrows(Exception.class);
        getClassDecl().add(initOperatorMethod);
        // The MODULES init block calls it with true, which turns on the generated guard against
        // initialising twice.
        getItemGenerationContext().getInitBlock(InitLevels.Blocks.MODULES).add(initOperatorMethod.call(new This(), CG.literal(true)));

        // For each init level, a caretaker method named by that level's getInitMethod() is
        // registered, and a call to it on the caretaker field is added to that level's init block.
        for (InitLevels.Blocks b : InitLevels.Blocks.values()) {
            initImplMethods[b.ordinal()] = new MethodDecl(b.getInitMethod(), Modifier.PUBLIC, void.class);
            initImplMethods[b.ordinal()].addThrows(Exception.class);
            careTaker.addAndRegisterMethod(initImplMethods[b.ordinal()]);
            IStmtContainer initBlock = getItemGenerationContext().getInitBlock(b);
            initBlock.add(initImplMethods[b.ordinal()].call(careTakerDecl.ref(new This(getClassDecl().getType()))));
        }
    }

    private void generateCreateParamsBlock() {
        VarDecl paramsMapDecl = new VarDecl(Map.class, "params");
        paramsMapDecl.addComment("Map<String,String>");

        // Generated method that puts each operator parameter into the supplied params map through
        // addOperatorParameter, tagged with the operator name.
        createParamsMethod = new MethodDecl(genCreateOperatorParamsName(getOperatorName()), Modifier.PUBLIC, void.class, new VarDecl[] { paramsMapDecl }).addThrows(StreamBaseException.class);
        getClassDecl().add(createParamsMethod);
        GenerationContext genCtxt = newGenerationContext(createParamsMethod);
        for (Map.Entry<String, JavaTypecheckInfo.PropertyValue> entry: info.getParams().entrySet()) {
            String name = entry.getKey();
            JavaTypecheckInfo.PropertyValue value = entry.getValue();
            Expr valueCG = null;
            // A computed value is converted to a string and added only when it is not null;
            // startIf and endIf return the inner and outer contexts, hence the reassignments.
            if (! value.isString()) {
                CValue cvalue = value.getCExprValue().calculate(genCtxt);
                valueCG = cvalue.stringExpr(genCtxt);
                genCtxt = genCtxt.startIf(Op.NOT(cvalue.nullExpr()));
                genCtxt.add(new MethodCall(null, "addOperatorParameter", CG.literal(getOperatorName()), paramsMapDecl, CG.literal(name), valueCG));
                genCtxt = genCtxt.endIf();
            } else {
                // Plain string parameters are added as literals directly to the method body, with
                // no null test.
                valueCG = CG.literal(value.getStringValue());
                createParamsMethod.add(new MethodCall(null, "addOperatorParameter", CG.literal(getOperatorName()), paramsMapDecl, CG.literal(name), valueCG));
            }
        }
    }

	private void generateCreateOperatorMethod() {
		// Named to match the nullCheck parameter that generateInitBlock declares on
		// initOperatorMethod, which it refers to in the emitted condition.
		VarDecl nullCheck = new VarDecl(boolean.class, "nullCheck");
		Try trystmt = new Try();
		initOperatorMethod.add(trystmt);
		If ifNotNull = new If();
		trystmt.getBlock().add(ifNotNull);
		Expr pathExpr = new MethodCall(new This(), "getPath").call("child", CG.literal(info.getName()));
		// Emitted guard: with nullCheck true and the caretaker already set, initialisation throws
		// IllegalStateException naming the operator path.
		Block ifNotNullBlock = ifNotNull.addCondition(new Op.And(nullCheck, careTakerDecl.ref(new This(getClassDecl().getType())).isNotNull()));
		ifNotNullBlock.add(new Throw(IllegalStateException.class, new FormatExpr("Attempt to initialize operator {0} more than once", pathExpr)));
		// Output stream names are gathered in output port order, using this method's
		// getOutputCount.
		Expr[] outputNames = new Expr[getOutputCount()];
		for (int i = 0; i < getOutputCount(); i++) {
			outputNames[i] = CG.literal(getOperator().getOutput(i).getStream().getName());
		}
		Expr outputStreamNames = new NewArray(String[].class, outputNames);
		This module = new This(getItemGenerationContext().getAppgen().getModuleClass().getType());
		Expr classExpr = module.call("getEnv").call("getJavaOperatorClass", CG.literal(info.getClazz().getName()));
		// The caretaker is built with the module, the operator path, the output names, the
		// operator class looked up through the module environment, the start-with-app flag, the
		// cluster-aware settings and a trailing null.
		trystmt.getBlock().add(careTakerDecl.ref(new This(getClassDecl().getType())).assign(
				new New(
						careTaker.getType(),
						module,
                        pathExpr,
						outputStreamNames,
						classExpr,
						CG.literal(Loc.unwrap(info.getStartWithApp()).booleanValue()),
						CG.literal(info.getClusterAwareType()),
						CG.literal(info.getClusterAwareQuorumLost()),
						CG.literal(info.getClusterAwareActiveAvailabilityZone()),
						CG.literal(info.getClusterAwareActiveNodes()),
						literal(info.getClusterAwareActivePartitions()),
						CG.Null
						)
				)
		);
	}

    /**
     * Turns a String array into an expression: null gives CG.Null, otherwise a new String[] of
     * literals, so {"a","b"} becomes new String[]{"a","b"} and an empty array becomes an empty
     * array expression.
     */
    private Expr literal(String[] strings) {
        if (strings == null) return CG.Null;
        Expr[] exprs = new Expr[strings.length];
        for (int i = 0; i < exprs.length; i++) {
            exprs[i] = CG.literal(strings[i]);
        }
        return new NewArray(String[].class, exprs);
    }

	private void generateInitOperator(FieldDecl[] inputSchemaDecls) {
		// Code goes into the caretaker method for the OPERATORS init level, created earlier by
		// generateInitBlock.
		IStmtContainer initBlock = initImplMethods[InitLevels.Blocks.OPERATORS.ordinal()];
		VarDecl paramsMapDecl = new VarDecl(Map.class, "params", new MethodCall("getOperatorParams"));
		initBlock.add(paramsMapDecl);

        Try trystmt = new Try();
        initBlock.add(trystmt);
        If ifNotNull = new If();
        trystmt.getBlock().add(ifNotNull);
		// Input schemas are registered in port order before setParameters runs.
		for (int i = 0; i < inputSchemaDecls.length; i++) {
			trystmt.getBlock().add(new This().call("addInputSchema", inputSchemaDecls[i]));
		}
		// setParameters receives Location.NOWHERE, the params map from getOperatorParams and the
		// result of getMetaData.
		trystmt.getBlock().add(new This().call("setParameters", new StaticVarRef(Type.forClass(Location.class), "NOWHERE"), paramsMapDecl, new MethodCall("getMetaData")));
		VarDecl e = new VarDecl(StreamBaseException.class);
		IStmtContainer catchBlock = trystmt.addCatch(e);
		// A StreamBaseException is rethrown as EvalPluginException with a localized message that
		// includes the operator name.
		catchBlock.add(new Throw(EvalPluginException.class,
				new FormatExpr(Messages.getString("JavaGenerator.UnableToInitializeRTException"),CG.literal(getOperator().getName())), e));
		// init() follows the try, so it runs only after setParameters returns normally; the catch
		// always rethrows.
		initBlock.add(new This().call("init"));
	}

	/**
	 * Emits resume logic: when the caretaker exists and the operator's startWithApp is true, it
	 * sets startWithApp to true and calls resume(true) on the caretaker.
	 */
	private void generateResumeBlock() {
		MethodDecl resumeMethod = getItemGenerationContext().getResumeMethod();
		IStmtContainer resumeBlock = resumeMethod;
		If ifNotNull = new If();
		resumeBlock.add(ifNotNull);
		IStmtContainer ifNotNullBlock = ifNotNull.addCondition(new Op.NotEqual(careTakerDecl.ref(new This(getClassDecl().getType())), CG.Null));
		VarDecl operatorDecl = new VarDecl(com.melnodor.sb.operator.Operator.class, createName("operator"), careTakerDecl.ref(new This(getClassDecl().getType())).call("getOperator"));
		ifNotNullBlock.add(operatorDecl);
		VarDecl startWithAppDecl = new VarDecl(Type.BOOLEAN, createName("startWithApp"), new MethodCall(operatorDecl, "getStartWithApp"));
		ifNotNullBlock.add(startWithAppDecl);
		If ifStartWithApp = new If();
		ifNotNullBlock.add(ifStartWithApp);
		IStmtContainer ifStartWithAppBlock = ifStartWithApp.addCondition(startWithAppDecl);
		ifStartWithAppBlock.add(operatorDecl.call("setStartWithApp", CG.literal(true)));
		ifStartWithAppBlock.add(careTakerDecl.ref(new This(getClassDecl().getType())).call("resume", CG.literal(true)));
	}

	/**
	 * In the module shutdown block, the caretaker's shutdown is called inside a try and only when
	 * the caretaker field is non-null.
	 */
	private void generateShutdownBlock() {
		Try tryShutdown = new Try();
		getItemGenerationContext().getShutdownBlock().add(tryShutdown);
		If ifNotNull = new If();
		tryShutdown.getBlock().add(ifNotNull);
		IStmtContainer ifBlock = ifNotNull.addCondition(careTakerDecl.ref(new This(getClassDecl().getType())).isNotNull());
		ifBlock.add(careTakerDecl.ref(new This(getClassDecl().getType())).call("shutdown"));
	}

	/**
	 * Private start method: when the caretaker exists, it computes startStatus by operator kind
	 * and resumes only when both startStatus and startWithApp are true.
	 */
	private void generateStartOperatorBlock() {
		startOperatorMethod = new MethodDecl(createName("start"), Modifier.PRIVATE, void.class);
		getClassDecl().add(startOperatorMethod);
		IStmtContainer startOperatorBlock = startOperatorMethod;
		If ifNotNull = new If();
		startOperatorBlock.add(ifNotNull);
		IStmtContainer ifNotNullBlock = ifNotNull.addCondition(careTakerDecl.ref(new This(getClassDecl().getType())).isNotNull());
		VarDecl operatorDecl = new VarDecl(com.melnodor.sb.operator.Operator.class, createName("operator"), careTakerDecl.ref(new This(getClassDecl().getType())).call("getOperator"));
		ifNotNullBlock.add(operatorDecl);
		VarDecl startWithAppDecl = new VarDecl(Type.BOOLEAN, createName("startWithApp"), new MethodCall(operatorDecl, "getStartWithApp"));
		ifNotNullBlock.add(startWithAppDecl);
		Expr assignStmt;
		// JAVA operators always count as startable; an input adapter needs the main module's
		// enqueue status to be ENABLED and an output adapter its dequeue status. An input adapter
		// with enqueue disabled therefore is not resumed even when startWithApp is true.
		switch (info.getJavaOperatorType()) {
		case JAVA:
			assignStmt = CG.literal(true);
			break;
		case INPUT_ADAPTER:
			assignStmt = new Op.Equal(new EnumRef(Container.StreamStatus.ENABLED), new This().call("getMainModule").call("getEnqueueStatus"));
			break;
		case OUTPUT_ADAPTER:
			assignStmt = new Op.Equal(new EnumRef(Container.StreamStatus.ENABLED), new This().call("getMainModule").call("getDequeueStatus"));
			break;
		default:
			// An unrecognised operator kind stops generation itself, not the generated code.
			throw new RuntimeException(MessageFormat.format("Unknown JavaOperatorType: {0}", info.getJavaOperatorType()));
		}
		VarDecl startStatusDecl = new VarDecl(Type.BOOLEAN, createName("startStatus"), assignStmt);
		ifNotNullBlock.add(startStatusDecl);
		If ifStartWithApp = new If();
		ifNotNullBlock.add(ifStartWithApp);
		IStmtContainer ifStartWithAppBlock = ifStartWithApp.addCondition(new Op.And(startStatusDecl, startWithAppDecl));
		ifStartWithAppBlock.add(careTakerDecl.ref(new This(getClassDecl().getType())).call("resume", CG.literal(true)));
	}

	private void generateStartBlock() {
		MethodDecl startMethod = getItemGenerationContext().getStartMethod();
		IStmtContainer startBlock = startMethod;
		// Relies on startOperatorMethod having been created by generateStartOperatorBlock earlier
		// in generateBackwards.
		startBlock.add(startOperatorMethod.call(new This()));
	}

	private void generateSuspendBlock() {
		MethodDecl method = getItemGenerationContext().getSuspendMethod();
		IStmtContainer block = method;
		If ifNotNull = new If();
		block.add(ifNotNull);
		IStmtContainer ifNotNullBlock = ifNotNull.addCondition(careTakerDecl.ref(new This(getClassDecl().getType())).isNotNull());
		// Suspend is emitted only behind the non-null check, because init may not have assigned
		// the caretaker.
		ifNotNullBlock.add(careTakerDecl.ref(new This(getClassDecl().getType())).call("suspend", CG.literal(true)));
	}

	/**
	 * Fills sendOutputImplOther, whose arguments are async, port and data class, with a dispatch
	 * on port that calls one private handleOutputs_N caretaker method per output port.
	 */
	private void createHandleOutputs(MethodDecl sendOutput) {
		VarDecl async = sendOutput.getArg(0);
		VarDecl port = sendOutput.getArg(1);
		VarDecl dc = sendOutput.getArg(2);
		If sendOutputDispatchCond = new If();
		sendOutput.add(sendOutputDispatchCond);
		for (int outputPort = 0; outputPort < getOutputCount(); outputPort++) {
			MethodDecl handleOutputsForPort = new MethodDecl(AppGenUtil.mangle("handleOutputs_"+outputPort), Modifier.PRIVATE, void.class, new VarDecl[]{async, dc});
            handleOutputsForPort.addThrows(EvalException.class);
			careTaker.add(handleOutputsForPort);
			sendOutputDispatchCond.addCondition(new Op.Equal(port, CG.literal(outputPort))).add(handleOutputsForPort.call(new This(), async, dc));

			// The handler's context is scoped to the caretaker and pushes the capture manager
			// returned by getCaptureManager().
			GenerationContext ctxt = new GenerationContext(handleOutputsForPort, careTaker).pushCaptureManager(new This().call("getCaptureManager"));

			// Data class for this port's schema; asMethodArgument adapts the raw dc argument to it
			// for the output calls.
			DataClassGen fieldValuesClass = DataClassCache.createSharedDataClass(getOutputSchema(outputPort));
			VarDecl fieldValuesInstance = new VarDecl(fieldValuesClass.getType(), "fieldValues" + outputPort);
            fieldValuesInstance.setFinal();
			ctxt.add(fieldValuesInstance);

			// Async path: drop check, then asynchronous output calls. Synchronous path: everything
			// below runs under the parallel root's lock.
			ctxt = ctxt.startIf(async);
			createShouldDrop(ctxt);
			callOutputsAsync(careTaker, ctxt, outputPort, fieldValuesClass.asMethodArgument(dc));
			ctxt = ctxt.addElse();

			// Local bound to this, typed as the enclosing generated class, so getParallelRoot can
			// be called on it.
			VarDecl thisVar = ctxt._let(getClassDecl().getType(), null)._eq_(new This(getClassDecl().getType()));
			ctxt = ctxt.startLockSync(thisVar.call("getParallelRoot").call("getLock"));
			createShouldDrop(ctxt);

			// Here's the equivalent of the following, as CG:
			//
			// if (!this.getParallelRoot().waitForStart()) {
			//   return;
			// }
			//
			ctxt = ctxt.startIf(Op.NOT(thisVar.call("getParallelRoot").call("waitForStart")));
			ctxt.add(new Return());
			ctxt = ctxt.endIf();

			// The tuple id increment comes after the start wait, so a handler that returns early
			// does not increment it.
			createIncrementTupleId(ctxt);

			callOutputs(ctxt, outputPort, fieldValuesClass.asMethodArgument(dc));
			ctxt = ctxt.endLockSync();
			ctxt = ctxt.endIf();
		}
	}

    // Called inside both if and else blocks.

    private void createShouldDrop(IStmtContainer block) {
        // Return early when shouldDropOutputTuple() reports that the tuple is to be dropped.
        If ifShouldDrop = new If();
        // Condition is the result of shouldDropOutputTuple(); when true, the handler returns
        // before producing output.
        IStmtContainer ifShouldDropBlock = ifShouldDrop.addCondition(new MethodCall("shouldDropOutputTuple"));
        ifShouldDropBlock.add(new Return());
        block.add(ifShouldDrop);
    }

    private void createIncrementTupleId(IStmtContainer block) {

        // CG equivalent of:
        //
        // if (!inProcessTuple()) {
        //   incrementTupleId();
        // }

        If notProcessTupleIf = new If();
        block.add(notProcessTupleIf);
        IStmtContainer notProcessTupleBlock = notProcessTupleIf.addCondition(new Op.Not(new MethodCall(null, "inProcessTuple")));
        // The increment call is emitted inside the not-in-process-tuple branch only.
        AppGenUtil.createIncrementTupleIdCall(null, notProcessTupleBlock);
    }

    private void createCareTaker() {
        // Generated constructor calls the superclass constructor, then configureOperator(this).
        MethodDecl ctor = careTaker.addSuperConstructorCall().addThrows(StreamBaseException.class);
        ctor.add(new MethodCall("configureOperator", new This()));
        MethodDecl sendOutput = MethodDecl.override(OperatorCaretakerImpl.class, "sendOutputImplOther");
        careTaker.add(sendOutput);

        createHandleOutputs(sendOutput);

        MethodDecl incrementOutputStats = MethodDecl.override(OperatorCaretakerImpl.class, "incrementOutputStats");
        // The override is filled using its first argument; the helper comes from the superclass.
        incrementOutputStats(incrementOutputStats, incrementOutputStats.getArgs()[0]);
        careTaker.add(incrementOutputStats);

        createEmitError();

        // getResourceContents also declares StreamBaseException; getResourceFile declares only the
        // ResourceNotFoundException added by the helper.
        MethodDecl method = createGetResourceMethod("getResourceContents", InputStream.class);
        method.addThrows(StreamBaseException.class);
        createGetResourceMethod("getResourceFile", File.class);
    }

    /**
     * Emits a public caretaker method that delegates to the method of the same name on the
     * resolver from getOperatorResourceResolver(), so methodName must name a resolver method
     * taking one String; the declaration is returned so the caller can add more throws.
     */
    private MethodDecl createGetResourceMethod(String methodName, Class<?> returnType) {
        VarDecl resname = new VarDecl(String.class, "resname");
        MethodDecl grc = new MethodDecl(methodName, Modifier.PUBLIC, returnType, new VarDecl[] {resname});
        grc.addThrows(ResourceNotFoundException.class);
        careTaker.add(grc);
        VarDecl resolver = new VarDecl(OperatorResourceResolver.class,
                                       "resolver",
                                       new MethodCall(null, "getOperatorResourceResolver"));
        grc.add(resolver);
        grc.add(new Return(new MethodCall(resolver.ref(), methodName, resname.ref())));
        return grc;
    }

	private void createEmitError() {
		VarDecl fatal = new VarDecl(Type.BOOLEAN, "fatal");
		VarDecl exception = new VarDecl(AdapterException.class, "ae");
		MethodDecl emitError = new MethodDecl("emitError", Modifier.PUBLIC, void.class, new VarDecl[]{fatal, exception});
		careTaker.add(emitError);
		// With an error port, errors go to the error stream while the parallel root is started;
		// otherwise, and when no error port exists, they are reported with an optional shutdown.
		if (getOperator().hasErrorPort()) {
			StreamGen errorMethodStreamGenerator = (StreamGen) AppGenUtil.getGen(getOperator().getErrorStream());
			If ifStarted = new If();
			emitError.add(ifStarted);

			IStmtContainer ifStartedBlock = ifStarted.addCondition(new This().call("getParallelRoot").call("isStarted"));
			ifStartedBlock.add(errorMethodStreamGenerator.getErrorStreamMethod().call(null, exception));
			createEmitErrorIfFatalBlock(fatal, exception, ifStarted.getElseBlock());
		} else {
			createEmitErrorIfFatalBlock(fatal, exception, emitError);
		}
	}

	/**
	 * Emits reportError(ae), followed by shutdown() on the caretaker only when fatal is true.
	 */
	private void createEmitErrorIfFatalBlock(VarDecl fatal, VarDecl exception, IStmtContainer block) {

		block.add(new MethodCall("reportError", exception));
		If ifFatalTest = new If();
		block.add(ifFatalTest);
		IStmtContainer ifFatalBlock = ifFatalTest.addCondition(fatal.ref());
		ifFatalBlock.add(new MethodCall(new This(), "shutdown"));
	}

	@Override
	protected void generateInitMetaDataMethod(FieldRef metaDataRef, MethodDecl initMetaDataMethod) {
		JavaOperatorTypes type = info.getJavaOperatorType();
		// Registers the operator name and its Java operator kind as text in the metadata.
		initMetaDataMethod.add(metaDataRef.call("addOperator",
				CG.literal(getOperator().getName()),
				CG.literal(type.toString())));
	}

    @Override
    protected Expr setupSizeExpr() {
        // Size is whatever the caretaker's size() returns.
        return careTakerDecl.ref(new This(getClassDecl().getType())).call("size");
    }

    /**
     * Output schemas and port count come from the caretaker in the typecheck info, not from the
     * operator's own ports.
     */
    protected Schema getOutputSchema(int port) {
    	return info.getCaretaker().getOutputSchema(port);
    }

    protected int getOutputCount() {
        return info.getCaretaker().getOutputPortCount();
    }

	/**
	 * The operator name is made a valid identifier (as the caretaker passes it) and mangled, so the
	 * result is "reflection_createOperatorParams_" followed by the mangled name.
	 */
	public static String genCreateOperatorParamsName(String operatorName) {
		return "reflection_createOperatorParams_" + AppGenUtil.mangle(com.melnodor.sb.util.Util.forceValidIdentifier(operatorName));
	}

	/**
	 * Same construction as genCreateOperatorParamsName with the prefix "reflection_initOperator_";
	 * generateInitBlock uses it to name initOperatorMethod.
	 */
	public static String genInitOperatorName(String operatorName) {
		return "reflection_initOperator_" + AppGenUtil.mangle(com.melnodor.sb.util.Util.forceValidIdentifier(operatorName));
	}
}
