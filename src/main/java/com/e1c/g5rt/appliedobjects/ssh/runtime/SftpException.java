/*
 * Unchecked exception for SFTP failures, carrying a message and an optional underlying cause.
 */
package com.e1c.g5rt.appliedobjects.ssh.runtime;

public final class SftpException extends RuntimeException
{
	public SftpException(Exception cause)
	{
		super(cause);
	}

	public SftpException(String msg, Exception cause)
	{
		super(msg, cause);
	}
}
