/*
 * Eclipse platform entry point that strips the launcher-added -pdelaunch argument and passes the
 * remaining arguments to the command-line feed simulator.
 */
package com.melnodor.sb.feedsim.runner;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.IPlatformRunnable;

public class Application implements IPlatformRunnable {
    @Override
    public Object run(Object oargs) throws Exception {
        // strip the eclipse argument -pdelaunch from the args
        ArrayList<String> cleanArgs = new ArrayList<String>(Arrays.asList((String[]) oargs));
        // List.remove(Object) drops only the first matching entry; the other arguments keep their
        // order.
        cleanArgs.remove("-pdelaunch");
        String[] args = cleanArgs.toArray(new String[cleanArgs.size()]);
        FeedSimulationCmdLine.main(args);
        return EXIT_OK;
    }
}
