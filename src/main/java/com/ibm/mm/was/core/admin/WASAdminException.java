package com.ibm.mm.was.core.admin;

import com.ibm.mm.framework.util.AbstractException;

/**
 * WAS admin exception.
 */
public class WASAdminException extends AbstractException {
	
	/**
	 * Fixed serialization id. Changing it breaks deserialization of instances written with the
	 * current value.
	 */
	private static final long serialVersionUID = -7398614655011400820L;
	
	/**
	 * Instantiates a new wAS admin exception.
	 *
	 * @param initCause the init cause
	 */
	public WASAdminException(Throwable initCause) {
		// Every constructor forwards to AbstractException, passing the cause, the key and up to
		// five arguments unchanged.
		super(initCause);
	}
	
	/**
	 * Instantiates a new wAS admin exception.
	 *
	 * @param initCause the init cause
	 * @param key the key
	 */
	public WASAdminException(Throwable initCause, String key) {
		super(initCause, key);
	}
	
	/**
	 * Instantiates a new wAS admin exception.
	 *
	 * @param initCause the init cause
	 * @param key the key
	 * @param arg1 the arg1
	 */
	public WASAdminException(Throwable initCause, String key, Object arg1) {
		super(initCause, key, arg1);
	}
	
	/**
	 * Instantiates a new wAS admin exception.
	 *
	 * @param initCause the init cause
	 * @param key the key
	 * @param arg1 the arg1
	 * @param arg2 the arg2
	 */
	public WASAdminException(Throwable initCause, String key, Object arg1, Object arg2) {
		super(initCause, key, arg1, arg2);
	}

	/**
	 * Instantiates a new wAS admin exception.
	 *
	 * @param initCause the init cause
	 * @param key the key
	 * @param arg1 the arg1
	 * @param arg2 the arg2
	 * @param arg3 the arg3
	 */
	public WASAdminException(Throwable initCause, String key, Object arg1, Object arg2, Object arg3) {
		super(initCause, key, arg1, arg2, arg3);
	}
	
	/**
	 * Instantiates a new wAS admin exception.
	 *
	 * @param initCause the init cause
	 * @param key the key
	 * @param arg1 the arg1
	 * @param arg2 the arg2
	 * @param arg3 the arg3
	 * @param arg4 the arg4
	 */
	public WASAdminException(Throwable initCause, String key, Object arg1, Object arg2, Object arg3, Object arg4) {
		super(initCause, key, arg1, arg2, arg3, arg4);
	}
	
	/**
	 * Instantiates a new wAS admin exception.
	 *
	 * @param initCause the init cause
	 * @param key the key
	 * @param arg1 the arg1
	 * @param arg2 the arg2
	 * @param arg3 the arg3
	 * @param arg4 the arg4
	 * @param arg5 the arg5
	 */
	public WASAdminException(Throwable initCause, String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
		super(initCause, key, arg1, arg2, arg3, arg4, arg5);
	}	
}
