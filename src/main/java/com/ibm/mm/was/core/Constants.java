package com.ibm.mm.was.core;

/**
 * Interface containing some WAS specific constants.
 * 
 */
public interface Constants {
    /** Name of the system property holding the profile home directory. */
    public static final String PROFILE_HOME = "user.install.root"; //$NON-NLS-1$
}
