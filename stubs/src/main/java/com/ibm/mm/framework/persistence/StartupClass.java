/* Stand-in for the mashup server's API (not the real product): only the members the plug-in and the host example call. */
package com.ibm.mm.framework.persistence;

import java.util.logging.Logger;

/** The mashup server's startup work once the server runs. */
public final class StartupClass {
    private static final Logger LOGGER = Logger.getLogger(StartupClass.class.getName());

    private StartupClass() {
    }

    /** Imports the out-of-box spaces through the server's own http port. */
    public static void importOOBSpaces(String httpPort) {
        LOGGER.info("Importing the out-of-box spaces through http://localhost:" + httpPort + "/mum/");
    }
}
