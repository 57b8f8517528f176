package com.e1c.g5rt.appliedobjects.ssh.runtime;

/**
 * Исключение, возникнувшее во время работы G5 Runtime Plugin for SSH
 * 
 */
public final class SshException extends RuntimeException {

	public SshException(Exception cause) {
		super(cause);
	}

	/**
	 * The cause may be null when there is no underlying exception.
	 */
	public SshException(String msg, Exception cause) {
		super(msg, cause);
	}

}
