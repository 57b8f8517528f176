package com.e1c.g5rt.appliedobjects.ssh.runtime;

import com.e1c.g5rt.appliedobjects.ssh.common.SshCommandResultType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

@SuppressWarnings("nls")
public final class SshCommandResult implements IG5TypeHolder
{

	private final byte[] outputBytes;
	private final byte[] errorBytes;
	private final int exitCode;
	private final boolean errorAndOutputStreamsMerged;

	public SshCommandResult(byte[] outputBytes, byte[] errorBytes, int exitCode, boolean errorAndOutputStreamsMerged)
	{
		this.outputBytes = outputBytes;
		this.errorBytes = errorBytes;
		this.exitCode = exitCode;
		this.errorAndOutputStreamsMerged = errorAndOutputStreamsMerged;
	}

	@Override
	public IG5Type getG5Type()
	{
		return SshCommandResultType.INSTANCE;
	}

	/**
	 * Поток вывода результата выполнения команды.
	 *
	 * @return поток на вывод результата выполнения команды
	 */
	public InputStream getOutputStream()
	{
		return new ByteArrayInputStream(outputBytes);
	}

	/**
	 * Вывод результата выполнения команды в кодировке UTF-8.
	 *
	 * @return вывод результата выполнения команды
	 */
	public String getOutput()
	{
		return new String(outputBytes, StandardCharsets.UTF_8);
	}

	/**
	 * Вывод результата выполнения команды в заданной кодировке.
	 *
	 * @param encoding кодировка вывода. Если параметр не задан, то будет использована кодировка UTF-8
	 * @return вывод результата выполнения команды
	 */
	public String getOutput(String encoding) throws UnsupportedEncodingException
	{
		if (encoding == null)
			return getOutput();
		return new String(outputBytes, encoding);
	}

	/**
	 * Поток вывода ошибок.
	 *
	 * @return поток на вывод ошибок, возникших при выполнении команды
	 */
	public InputStream getErrorStream()
	{
		return new ByteArrayInputStream(errorBytes);
	}

	/**
	 * Вывод ошибок в кодировке UTF-8.
	 *
	 * @return вывод ошибок, возникших при выполнении команды
	 */
	public String getErrorOutput()
	{
		return new String(errorBytes, StandardCharsets.UTF_8);
	}

	/**
	 * Код выхода.
	 *
	 * @return код выхода выполнения команды
	 */
	public int getExitCode()
	{
		return exitCode;
	}

	/**
	 * Признак объединения потока ошибок с потоком вывода.
	 *
	 * @return {@code true}, если стандартный поток ошибок JSCH заменен на поток вывода.
	 */
	public boolean getErrorAndOutputStreamsMerged()
	{
		return errorAndOutputStreamsMerged;
	}
}
