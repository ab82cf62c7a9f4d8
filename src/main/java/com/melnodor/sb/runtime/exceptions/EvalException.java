package com.melnodor.sb.runtime.exceptions;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.sbd.Errors;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Path;

/**
 * Runtime evaluation error that carries optional context: operator path, input port, tuple text,
 * node, action and time. All of it is set after construction, and each value stays null (or 0 for
 * the port) until set.
 */
public class EvalException extends StreamBaseException {
    private static final long serialVersionUID = 1L;
    private Path operatorPath;
    private int inputPort;
    private String description;
    private String tupleString;
    private String nodeName;
    private String action;
    private Timestamp time;

    public EvalException(String reason) {
        super(reason);
        // The type comes from the runtime class, so each subclass records its own type. The
        // LocatedItem constructors do not set it here.
        setType(Errors.forClass(getClass()).toString());
    }

    public EvalException(String reason, Throwable cause) {
        super(reason, cause);
        setType(Errors.forClass(getClass()).toString());
    }

    public EvalException(Throwable cause) {
        // cause must not be null. The message is the cause's message, which may itself be null.
        super(cause.getMessage(), cause);
        setType(Errors.forClass(getClass()).toString());
    }

    public EvalException(LocatedItem loc, String reason) {
        super(loc, reason);
    }

    public EvalException(LocatedItem loc, String reason, Throwable cause) {
        super(loc, reason, cause);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality looks only at the message. Cause, context fields and subclass are ignored, so a
        // subclass instance with the same message compares equal.
        if (obj == null || !(obj instanceof EvalException)) {
            return false;
        }
        EvalException that = (EvalException) obj;
        if (getMessage() == null) {
            return (that.getMessage() == null);
        } else {
            return getMessage().equals(that.getMessage());
        }
    }

    @Override
    public int hashCode() {
        // Matches equals: a null message hashes to 0.
        return getMessage() == null ? 0 : getMessage().hashCode();
    }

    /**
     * Set an optional "description" for this exception, which expands upon the exception's message.
     * 
     * @param s the expanded description for this exception
     */
    public void setDescription(String s) {
        description = s;
    }
    
    /**
     * Return the "description" for this exception, or null if has not been set. 
     * See {@link EvalException#setDescription(String)} for more information.
     */
    public String getDescription() {
        return description;
    }

    public void setOperatorPath(Path path) {
        operatorPath = path;
    }

    public void setOperatorPath(String path) {
        operatorPath = new Path(path);
    }

    public String getOperatorName() {
        // Null when no operator path has been set.
        return operatorPath != null ? operatorPath.getLastComponent() : null;
    }

    public String getOperatorPath() {
        return operatorPath != null ? operatorPath.toString() : null;
    }

    public void setInputPort(int inputPort) {
        this.inputPort = inputPort;
    }

    public int getInputPort() {
        // 0 when never set.
        return inputPort;
    }

    public void setTupleString(String tupleString) {
        this.tupleString = tupleString;
    }

    public String getTupleString() {
        return tupleString;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }
    
    /**
     * Get the custom "action" for this exception. By default, the action is not set and this method 
     * will return null.
     * 
     * @return The custom action for this exception, or null if one has not been set.
     */
    public String getAction() {
        return action;
    }
    
    /**
     * Get the custom "action" for this exception. If an action has not been defined for this 
     * specific exception, the exception type's default action will be returned.
     *  
     * @return The custom action for this exception, or its default action.
     */
    public String getActionOrDefault() {
        // When no custom action is set, this falls back to the default action of the type recorded
        // through setType, looked up on every call.
        return action == null ? Errors.getType(getType()).getAction().toString() : action;
    }
    
    /**
     * Sets a custom action for this exception. If the action is set to a value other than null, it
     * overrides the default action for this exception type.
     * 
     * @param action The new action for this exception 
     */
    public void setAction(String action) {
        this.action = action;
    }
    
    /**
     * @return The time this exception was thrown, null if undefined 
     */
    public Timestamp getTime() {
        return time;
    }

    /**
     * Sets the time this exception was thrown.
     * 
     * @param time The time the exception was thrown.
     */
    public void setTime(Timestamp time) {
        this.time = time;
    }
}
