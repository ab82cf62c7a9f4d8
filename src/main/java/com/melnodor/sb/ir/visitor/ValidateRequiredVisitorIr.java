/*
 * Walks an IR tree and records typecheck errors for required values that are missing, and for a
 * few structural rules: port numbers and connections, multiplicity counts, cluster-aware settings,
 * enum and identifier strings, and target-list field changes. validate runs one visitor over each
 * given root, and the accept methods report into the shared TypecheckErrors instead of throwing.
 * visitStack holds the enclosing objects during the walk. acceptBase, the port and target-list
 * methods, visitChange and require push on entry and pop on exit, so a RequiredAttr can build its
 * message from the objects around the failing value. Each push is paired with a pop in the same
 * method, and that pairing keeps the stack matching the current position.
 */
package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.BasePortIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIr;
import com.melnodor.sb.ir.ModuleRefIr;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.OutputPortIr;
import com.melnodor.sb.ir.metadata.Attr;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.RequiredAttr;
import com.melnodor.sb.ir.parameters.ListStringParamIr;
import com.melnodor.sb.ir.parameters.NamedValueExprArrayIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;
import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.operators.Messages;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * Validate that all required fields are filled in.
 */
public class ValidateRequiredVisitorIr extends BaseVisitorIr<RuntimeException> {
    /**
     * Identifier strings that start with one of these prefixes pass isValidIdentifier without the
     * user-identifier check, for example "out:x" or "error:x".
     */
    private static final String[] VALID_IDENTIFIER_PREFIXES = new String[] { "out:", "error:" };
    /**
     * Builds the message for an unconnected input stream from the BoxIr and InputPortIr found on
     * visitStack. acceptInputPort must therefore have pushed the port, and an enclosing box must
     * be on the stack. The port's 1-based number goes into the message.
     */
    private static final RequiredAttr INPUT_PORT_CONNECT_REQUIRED = new RequiredAttr() {
        @Override
        public String getRequiredMessage(String name, Deque<IrObj> visitStack) {
            BoxIr op = IrUtil.bottomItemOfType(BoxIr.class, visitStack);
            InputPortIr inputPort = IrUtil.bottomItemOfType(InputPortIr.class, visitStack);
            return Messages.getString("Component.Input.Unconnected.Error", op.getName(), inputPort.port1Based().get());
        };
    };
    /**
     * Works like the input case for output ports, using the OutputPortIr that acceptOutputPort
     * pushed.
     */
    private static final RequiredAttr OUTPUT_PORT_CONNECT_REQUIRED = new RequiredAttr() {
        @Override
        public String getRequiredMessage(String name, Deque<IrObj> visitStack) {
            BoxIr op = IrUtil.bottomItemOfType(BoxIr.class, visitStack);
            OutputPortIr outputPort = IrUtil.bottomItemOfType(OutputPortIr.class, visitStack);
            return Messages.getString("Component.Output.Unconnected.Error", op.getName(), outputPort.port1Based().get());
        };
    };

    /**
     * Test whether all required fields in irObj and all its descendants are
     * filled.
     *
     * @param errors
     *            errors collector
     * @param irObjs  ({@link IrObj}) to accept this visitor
     */
    public static void validate(TypecheckErrors errors, IrObj... irObjs) {
        // One visitor serves all roots, so its visitStack and error collector are shared across
        // them; null roots are skipped.
        ValidateRequiredVisitorIr typechecker = new ValidateRequiredVisitorIr(errors);
        for (IrObj irObj : irObjs) {
            if (irObj != null) {
                irObj.visit(typechecker);
            }
        }
    }

    /**
     * ArrayDeque push and pop work at the head, so the most recently entered object comes first.
     */
    protected final Deque<IrObj> visitStack = new ArrayDeque<IrObj>();
    private TypecheckErrors errors;

    public ValidateRequiredVisitorIr(TypecheckErrors errors) {
        this.errors = errors;
    }

    @Override
    public void acceptNamedValueMap(NamedValueMapIr valueMap) {
        // index counts every entry, not only the failing ones, so the reported number is the
        // entry's position in iteration order; a null value on the third entry is reported as
        // keyPrefix.2.
        int index = 0;
        for (Map.Entry<LocatedString, LocatedString> entry : valueMap.entrySet()) {
            if (entry.getValue() == null) {
                errors.error(
                        entry.getKey(),
                        Msg.format("Parameter {0}.{1} lacks corresponding {2}.{1}",
                                valueMap.getKeyPrefix(), index, valueMap.getValuePrefix()));
            }
            index++;
        }
    }

    @Override
    public void acceptNamedValueExprArray(NamedValueExprArrayIr valueMap) {
        // Mirrors acceptNamedValueMap, but here an empty key is the fault, and it is reported at
        // the value's location.
        int index = 0;
        for (Map.Entry<LocatedString, LocatedString> entry : valueMap.entrySet()) {
            if (Util.isEmpty(entry.getKey())) {
                errors.error(
                        entry.getValue(),
                        Msg.format("Parameter {0}.{1} lacks corresponding {2}.{1}",
                                valueMap.getKeyPrefix(), index, valueMap.getValuePrefix()));
            }
            index++;
        }
    }
    
    @Override
    public void acceptListStringParam(ListStringParamIr list) {
        // Reports with the descriptor's friendly name and its RequiredAttr; unlike acceptList, no
        // super call follows.
        if (list.getDesc().isRequired() && list.isEmpty()) {
            reportRequired(list.getDesc().getFriendlyName(), list, list.getDesc().getRequiredAttr());
        }
    }

    @Override
    public <ValueElement> void acceptAttr(Attr<ValueElement> param) {
        // Optional attributes are not checked here, and require reports only when the value is
        // empty.
        if (param.isRequired()) {
            require(param);
        }
    }

    @Override
    public void acceptAttrString(AttrString param) {
        // The required check runs first, so an empty required identifier gets only the required
        // error; the identifier test is skipped for empty values.
        acceptAttr(param);
        // The message key may be parameter-specific through lookupSpecificMessage, and it takes
        // the raw value as its argument.
        if (!param.isEmpty() && param.getDesc().isIdentifier()) {
            // Validate identifier
            errors.errorIfTrue(
                    !isValidIdentifier(param),
                    param,
                    Messages.getString(lookupSpecificMessage("Illegal.Identifier", param.getParamName()), param.get()));
        }
    }

    @Override
    public void acceptAttrEnum(AttrEnum<? extends Enum> param) {
        // A raw string that is present but set no value (even where there is a default) matched
        // no enum constant; a module parameter is resolved later. A
        // required enum can then be reported twice, here and by acceptAttr.
        if (param.getStrValue() != null && !param.valueExplicitlySet() && !param.isModuleParam()) {
            // The error is placed at the raw string itself and uses a parameter-specific message
            // key when one exists.
            errors.error(param.getStrValue(), Messages.getString(lookupSpecificMessage("Enum.UnexpectedValue.Error", param.getParamName()),
                    param.getParamName(), param.getStrValue()));
        }
        acceptAttr(param);
    }

    /**
     * Returns the key joined with paramName by Util.dotSeparate when Messages has that entry,
     * otherwise the generic key, so a parameter with its own entry for "Illegal.Identifier" gets
     * its own text.
     */
    private String lookupSpecificMessage(String resourceKey, String paramName) {
        if (Messages.containsKey(Util.dotSeparate(resourceKey, paramName))) {
            resourceKey = Util.dotSeparate(resourceKey, paramName);
        }
        return resourceKey;
    }

    @Override
    public void acceptMultiplicity(MultiplicityIr multiplicity) {
        // Only SINGLE is checked; CONCRETE and INTERFACE pass through, and the base visit runs
        // afterwards in every case.
        switch (multiplicity.multiplicityType().get()) {
        case SINGLE:
            // No need to check the parallel region checkboxes, they don't have a bearing in the single case
            if (!Loc.unwrap(multiplicity.getParallelCount()).equals("1")) {
                // A SINGLE multiplicity whose count is "4" is reported as "Unexpected multiplicity
                // count: 4; expected 1". The comparison is on strings, so "01" also fails.
                errors.error(multiplicity.parallelCount(), MessageFormat.format("Unexpected multiplicity count: {0}; expected 1",
                        multiplicity.parallelCount().get()));
            }
            break;
        case CONCRETE:
            break;
        case INTERFACE:
            break;
        }
        super.acceptMultiplicity(multiplicity);
    }
    
    @Override
    public void acceptClusterAware(ClusterAwareIr clusterAware) {
        // Each active mode must carry its own setting, and the other types need nothing.
        switch (clusterAware.clusterAwareType().get()) {
        default:
            break;
        case ACTIVE_MULTIPLE_NODES:
            // One node or fewer is rejected, so a count of 1 fails and 2 passes.
            if (clusterAware.clusterAwareActiveNodes().get() <= 1) {
                errors.error(clusterAware.clusterAwareActiveNodes(), "Cluster aware with active nodes must set number of nodes to be greater than 1");
            }
            break;
        case ACTIVE_PARTITIONS:
            if (clusterAware.clusterAwareActivePartitions().size() == 0) {
                errors.error(clusterAware.clusterAwareActivePartitions(), "Cluster aware with active partitions must specify at least 1 partition");
            }
            break;
        case ACTIVE_ZONE:
            // A null zone name and an empty one are both rejected.
            if (clusterAware.clusterAwareActiveAvailabilityZone().get() == null || clusterAware.clusterAwareActiveAvailabilityZone().get().length() == 0) {
                errors.error(clusterAware.clusterAwareActiveAvailabilityZone(), "Cluster aware with availability zone must specify an availability zone name");
            }
            break;
        }
        super.acceptClusterAware(clusterAware);
    }

    @Override
    public void acceptTargetListSection(TargetListSectionIr section) {
        // Changes are handled here directly with the section's name and location instead of
        // through acceptTargetFieldChange, so their errors name the section.
        push(section);
        section.selection().visit(this);
        for (TargetFieldChangeIr change : section.fieldChanges()) {
            visitChange(change, section.name().getLocated(), section.getLocation());
        }
        pop();
    }

    @Override
    public void acceptTargetFieldChange(TargetFieldChangeIr change) {
        // Requires a TargetListIr on visitStack. The null section name makes visitChange report
        // "Additional Expressions", and the additional-expressions list's location is the
        // fallback.
        TargetListIr targetList = IrUtil.topItemOfType(TargetListIr.class, visitStack);
        visitChange(change, null, targetList.additionalExpressions().getLocation());
    }

    @Override
    public <ListElement> void acceptList(ListIr<ListElement> list) {
        // Same required check as acceptListStringParam, after which the base visit runs.
        if (list.getDesc().isRequired() && list.isEmpty()) {
            reportRequired(list.getDesc().getFriendlyName(), list, list.getDesc().getRequiredAttr());
        }
        super.acceptList(list);
    }

    @Override
    public void acceptBase(BaseIr baseIr) {
        // Keeps baseIr on visitStack during the whole base visit, so RequiredAttr messages raised
        // inside it can find it.
        push(baseIr);
        super.acceptBase(baseIr);
        pop();
    }

    @Override
    public void acceptBasePort(BasePortIr port) {
        super.acceptBasePort(port);
        // A null number is not reported here; for operators, acceptOperator requires it. A present
        // number must lie in 1..10000, so 0 or 10001 is reported.
        Integer portNum = port.port1Based().get();
        if (portNum != null && (portNum < 1 || portNum > 10000)) {
            errors.error(port.port1Based(), "Invalid port number: " + portNum);
        }
    }

    @Override
    public void acceptInputPort(InputPortIr inputPort) {
        // The port is pushed before the base visit and stays pushed through require, because
        // INPUT_PORT_CONNECT_REQUIRED reads it from visitStack.
        push(inputPort);
        super.acceptInputPort(inputPort);
        require(inputPort.stream(), INPUT_PORT_CONNECT_REQUIRED);
        pop();
    }

    @Override
    public void acceptOutputPort(OutputPortIr outputPort) {
        // The port stays pushed through require so OUTPUT_PORT_CONNECT_REQUIRED can read it.
        push(outputPort);
        super.acceptOutputPort(outputPort);
        require(outputPort.stream(), OUTPUT_PORT_CONNECT_REQUIRED);
        pop();
    }

    @Override
    public void acceptOperator(OperatorIr operatorIr) {
        // Ports are checked after the base visit, each against the RequiredAttr from its port
        // number's descriptor.
        super.acceptOperator(operatorIr);
        // Every port on the operator must have a port number.
        for (InputPortIr port : operatorIr.inputPorts()) {
            require(port.port1Based());
        }
        for (OutputPortIr port : operatorIr.outputPorts()) {
            require(port.port1Based());
        }
    }
    
    @Override
    public void acceptModuleRef(ModuleRefIr moduleRef) {
        // Input ports on a nested module must be connected.
        // Output ports are not required to be connected; they can be "dangling".
        for (InputPortIr inputPort : moduleRef.inputPorts()) {
            // Module inputs are checked by emptiness alone, and the message names the module and
            // the stream rather than a box and port number.
            if (inputPort.stream().isEmpty()) {
                errors.error(inputPort.stream(), MessageFormat.format("On {0} stream {1} must be connected", moduleRef.name().get(), inputPort.name().get()));
            }
        }
        super.acceptModuleRef(moduleRef);
    }

    /**
     * Reports a field change that has no field name.
     *
     * @param sectionName  the section name used in the error message; "Additional Expressions" when empty
     * @param parentLocation  the location to report if the change has none
     */
    private void visitChange(TargetFieldChangeIr change, LocatedString sectionName, Location parentLocation) {
        // The change stays pushed while the error is built; the error falls back to parentLocation
        // through LocUtil.coalesce and names the change's action.
        push(change);
        if (change.fieldName().isEmpty()) {
            if (Util.isEmpty(sectionName)) {
                // The substitute name keeps sectionName's location.
                sectionName = LocatedString.wrap("Additional Expressions", sectionName);
            }
            errors.error(
                    LocUtil.coalesce(change, parentLocation),
                    Msg.format("No field name specified for {0} in section \"{1}\"",
                            change.action().get().getName(),
                            sectionName));
        }
        pop();
    }

    private void require(Attr param) {
        // Takes the requirement message from the parameter's descriptor.
        require(param, param.getDesc().getRequireAttr());
    }

    private void require(Attr param, RequiredAttr requiredAttr) {
        // The parameter is pushed only while its message is built, so the RequiredAttr sees it on
        // top of visitStack.
        if (param.isEmpty()) {
            push(param);
            reportRequired(param.getParamName(), param, requiredAttr);
            pop();
        }
    }

    private void reportRequired(String name, LocatedItem loc, RequiredAttr requiredAttr) {
        // The message comes from requiredAttr with the current visitStack, and the error is placed
        // at loc.
        errors.error(loc, requiredAttr.getRequiredMessage(name, visitStack));
    }

    private IrObj pop() {
        return visitStack.pop();
    }

    private void push(IrObj irObj) {
        visitStack.push(irObj);
    }

    private boolean isValidIdentifier(AttrString param) {
        // Empty values return false, though acceptAttrString calls this only for non-empty ones.
        if (!param.isEmpty()) {
            LocatedString value = param.getLocated();
            String unwrappedValue = value.getValue();
            for (String validIdentifierPrefix : VALID_IDENTIFIER_PREFIXES) {
                // A prefixed value passes whatever follows it, even "error:" alone.
                if (unwrappedValue.startsWith(validIdentifierPrefix)) {
                    return true;
                }
            }
            return Util.isValidUserIdentifier(value);
        } else {
            return false;
        }
    }
}
