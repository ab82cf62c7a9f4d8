package com.melnodor.sb.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

public class ListOfStreamTargets extends StreamTargetImpl {

    final private StreamTarget[] targets;

    /**
     * @param path
     * @param streamTargets
     */
    public ListOfStreamTargets(Path path, StreamTarget ... streamTargets) {
        super(path);
        targets = streamTargets;
        // The check runs only when assertions are enabled. sameDataClasses always returns true, so
        // the real check is the assert inside it, which builds one data class per target.
        assert sameDataClasses();
    }

    /**
     * All our StreamTargets should supply the same type of DataClass.
     * If they don't then all bets are off when we instantiate one and
     * give it to the user.  This method checks that they do all
     * produce the same DC class.
     *
     * @return <code>true</code> if all the data classes made by the targets in our list, match.
     */
    private boolean sameDataClasses() {
        // With zero or one target there is nothing to compare.
        if (targets.length > 1) {
            DataClassBase first = targets[0].newDataClass();
            for (int i = 1; i < targets.length; i++) {
                assert targets[i].newDataClass().getClass() == first.getClass() :
                    Msg.format("path {0} target {1} not same dataclass as target {2}", 
                               getPath(), targets[0].getPath(), targets[i].getPath());
            }
        }
        return true;
    }

    /**
     * Enqueue the dataclass to all of our members in the same order they were originally given.
     *
     * @see com.melnodor.sb.runtime.StreamTarget#enqueue(DataClassBase)
     */
    public void enqueue(DataClassBase dc) throws EvalException {
        // The same instance goes to every target in turn. An exception from one target stops
        // delivery to the targets after it.
        for (int i = 0; i < targets.length; i++) {
            targets[i].enqueue(dc);
        }
    }

    /**
     * Instantiate a new dataclass using our first member.  It is not checked that our members all agree in this respect
     * and this decision <b>may</b> result in failure of the dataclass to actually fit in the target or targets that will
     * eventually receive it.
     *
     * @return a new DataClassBase instance
     */
    public DataClassBase newDataClass() {
        // With no targets, this returns null instead of a data class.
        if (targets.length > 0) return targets[0].newDataClass();
        else return null;
    }
}
