/*
 * Builds one generated method declaration for each input port of an operator, and emits a
 * pass-through call to that port's method whenever a stream is consumed there. The constructor
 * fills the methods array in port order, and consumeStream later looks up the target by
 * port.getIndex(), so the array slot and the port index must agree. While each declaration is
 * built, a lock check may be added to its body and its name may be logged; both depend on
 * generator and compiler settings.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.exceptions.EvalException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OperatorGen implements IStreamConsumer
{
    private static final Logger _LOGGER = LoggerFactory.getLogger(OperatorGen.class);

    private final AppGenerator appGenerator;

    final CMethodDecl[] methods;

    OperatorGen(AppGenerator owningAppGenerator, Operator op, OpGenerator gen)
            throws TypecheckException {
        appGenerator = owningAppGenerator;

        int inputCount = op.getInputCount();
        // One slot per input port, indexed the same way as op.getInput(j); an operator with no
        // inputs leaves the array empty.
        methods = new CMethodDecl[inputCount];
        for (int j = 0; j < inputCount; j++) {
            String methodName = AppGenUtil.getInputMethodName(op, j);
            // Each declaration is typed by the schema of the stream feeding port j and belongs to
            // the generated module class.
            methods[j] = MethodFactory.newDecl(methodName,
                                        1,
                                        op.getInput(j).getStream().getSchema(),
                                        appGenerator.getModuleClass());
            // Generated bodies may raise evaluation errors, so every per-port method declares
            // EvalException.
            methods[j].addThrows(EvalException.class);
            printOperatorMethodName(op, methodName, j);
            if (appGenerator.isCheckLocksEnabled()) {
                appGenerator.addLockCheck(methods[j].getBody(),
                                          "Operator " + op.getName());
            }
        }
    }

    private void printOperatorMethodName(Operator op, String methodName, int index) {
        // Method-name logging is off unless the compiler property is set.
        if (!CompilerProperties.getInstance().APPGEN.PRINT_METHOD_NAMES) return;
        _LOGGER.info("Operator {} in module {} port {} is method {}.{}",
                     op.getName(),
                     appGenerator.getApp().getFilename(),
                     index,
                     appGenerator.getModuleClass().getType(),
                     methodName);
    }

    @Override
    public void consumeStream(InputPort port, GenerationContext genCtxt, Expr module, CMethodArguments values)
    {
        // Forwards the module expression and the argument values unchanged to the method for this
        // port.
        genCtxt.add(methods[port.getIndex()].callPassThrough(genCtxt, module, values));
    }
}
