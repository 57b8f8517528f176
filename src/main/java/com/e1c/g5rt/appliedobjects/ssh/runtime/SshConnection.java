package com.e1c.g5rt.appliedobjects.ssh.runtime;

import com.e1c.g5rt.appliedobjects.file.runtime.IFileSystemPermissionProvider;
import com.e1c.g5rt.appliedobjects.ssh.common.SshConnectionType;
import com.e1c.g5rt.appliedobjects.ssh.runtime.internal.JschChannelConnector;
import com.e1c.g5rt.exceptions.common.G5InterruptedException;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5Closeable;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Свойства и методы данного класса позволяют выполнять сценарии на стороне удаленного SSH-сервера, а также обеспечивают поддержку SFTP-протокола.
 */
public final class SshConnection implements IG5Closeable
{
	public static final int DEFAULT_PORT = 22;

	private Session jschSession;
	private final String user;
	private final String server;
	private final int port;

	private List<SshConsole> consoles = new ArrayList<>();
	private List<SftpConnection> sftpConnections = new ArrayList<>();

	/**
	 * Открывает соединение с SSH сервером.
	 *
	 * @param server             адрес SSH сервера
	 * @param port               порт
	 * @param user               пользователь на сервере
	 * @param password           пароль пользователя
	 * @param permissionProvider (required) провайдер разрешений
	 */
	public static SshConnection open(String server, int port, String user, String password,
			ISshPermissionProvider permissionProvider) throws SshException
	{
		var options = new SshConnectionOptions();
		options.setPassword(password);
		return open(server, port, user, options, permissionProvider);
	}

	/**
	 * Открывает соединение с SSH сервером.
	 *
	 * @param server             адрес SSH сервера
	 * @param port               порт
	 * @param user               пользователь на сервере
	 * @param connectionOptions  параметры соединения с SSH сервером
	 * @param permissionProvider (required) провайдер разрешений
	 */
	@SuppressWarnings("nls")
	public static SshConnection open(String server, int port, String user,
			SshConnectionOptions connectionOptions, ISshPermissionProvider permissionProvider) throws SshException
	{
		G5Preconditions.checkArgumentNotNull(permissionProvider).checkCanConnect(server, port, user);
		var result = new SshConnection(user, server, port);
		try
		{
			var jsch = new JSch();

			if (connectionOptions.hasKey())
				jsch.addIdentity(connectionOptions.getKeyName(),
					connectionOptions.getKeyBytes().toByteArray(), null,
					connectionOptions.getKeyPassword().getBytes(StandardCharsets.UTF_8));

			String strictHostKeyCheckingValue = "yes"; //$NON-NLS-1$
			if (connectionOptions.getKnownHostsFilePath() != null)
				jsch.setKnownHosts(connectionOptions.getKnownHostsFilePath());
			else if (connectionOptions.getKnownHostsStream() != null)
				jsch.setKnownHosts(connectionOptions.getKnownHostsStream());
			else
				strictHostKeyCheckingValue = "no"; //$NON-NLS-1$

			result.jschSession = jsch.getSession(user, server, port);
			result.jschSession.setUserInfo(new JschUserInfo(connectionOptions));
			result.jschSession.setConfig("StrictHostKeyChecking", strictHostKeyCheckingValue); //$NON-NLS-1$
			result.jschSession.setConfig("PreferredAuthentications", "publickey,password"); //$NON-NLS-1$ //$NON-NLS-2$
			result.jschSession.connect();
		}
		catch (JSchException e)
		{
			throw new SshException(IMessageList.Messages.error_opening_ssh_connection(e.getMessage()), e);
		}

		var portForwarding = connectionOptions.getPortForwarding();
		if (portForwarding != null)
			try
			{
				portForwarding.apply(result.jschSession);
			}
			catch (JSchException e)
			{
				result.close();
				throw new SshException(IMessageList.Messages.error_opening_ssh_connection(e.getMessage()), e);
			}

		return result;
	}

	private SshConnection(String user, String server, int port)
	{
		this.user = user;
		this.server = server;
		this.port = port;
	}

	@Override
	public IG5Type getG5Type()
	{
		return SshConnectionType.INSTANCE;
	}

	/**
	 * Выполняет заданную команду на сервере.
	 *
	 * @param command    команда
	 * @param timeoutMs  время ожидания выполнения команды, мс
	 * @return результат выполнения команды
	 */
	public SshCommandResult execute(String command, long timeoutMs) throws SshException
	{
		return execute(command, timeoutMs, true);
	}

	/**
	 * Выполняет заданную команду на сервере.
	 *
	 * @param command                    команда
	 * @param timeoutMs                  время ожидания выполнения команды в мс
	 * @param mergeErrorAndOutputStreams если {@code true}, то стандартный поток ошибок объединится с потоком вывода
	 * @return результат выполнения команды
	 */
	public SshCommandResult execute(String command, long timeoutMs, boolean mergeErrorAndOutputStreams)
			throws SshException
	{
		validateClosed();
		try
		{
			var channel = (ChannelExec)jschSession.openChannel("exec"); //$NON-NLS-1$
			channel.setCommand(command);
			var outputStream = new ByteArrayOutputStream();
			channel.setOutputStream(outputStream);
			ByteArrayOutputStream errorStream = null;
			if (mergeErrorAndOutputStreams)
				channel.setErrStream(outputStream, true);
			else
				channel.setErrStream(errorStream = new ByteArrayOutputStream());
			JschChannelConnector.connect(this, channel);
			long sleepTime = 100L;
			int repeat = 0;
			try
			{
				while (!channel.isClosed())
				{
					if (timeoutMs > 0L && sleepTime * repeat > timeoutMs)
						throw new SshException(IMessageList.Messages
							.error_executing_ssh_command_timeout(command, String.format("%.2f", timeoutMs / 60000d)), //$NON-NLS-1$
							null);
					try
					{
						Thread.sleep(sleepTime);
						repeat++;
					}
					catch (InterruptedException e)
					{
						throw new G5InterruptedException(e);
					}
				}
				return new SshCommandResult(outputStream.toByteArray(),
					errorStream == null ? new byte[0] : errorStream.toByteArray(),
					channel.getExitStatus(), mergeErrorAndOutputStreams);
			}
			finally
			{
				try
				{
					channel.disconnect();
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (JSchException e)
		{
			throw new SshException(IMessageList.Messages.error_executing_ssh_command(command, e.getMessage()), e);
		}
	}

	/**
	 * Открывает консоль в текущем сеансе SSH.
	 *
	 * @param mergeErrorAndOutputStreams если {@code true}, то стандартный поток ошибок объединится с потоком вывода
	 * @return открытая консоль SSH
	 */
	public SshConsole openConsole(boolean mergeErrorAndOutputStreams)
	{
		validateClosed();
		return SshConsole.open(this, mergeErrorAndOutputStreams);
	}

	/**
	 * Открытые консоли SSH в текущем сеансе SSH.
	 *
	 * @return список открытых консолей ssh
	 */
	public List<SshConsole> getConsoles()
	{
		return consoles == null ? Collections.emptyList() : Collections.unmodifiableList(consoles);
	}

	final void onConsoleOpened(SshConsole console)
	{
		if (consoles == null)
			throw new IllegalStateException();
		consoles.add(console);
	}

	final void onConsoleClosed(SshConsole console)
	{
		if (consoles != null)
			consoles.remove(console);
	}

	/**
	 * Открывает SFTP соединение по текущему SSH сеансу.
	 *
	 * @param permissionProvider (required) провайдер разрешений
	 * @return открытое SFTP соединение
	 */
	public SftpConnection openSftpConnection(IFileSystemPermissionProvider permissionProvider) throws SshException
	{
		validateClosed();
		return SftpConnection.open(this, permissionProvider);
	}

	/**
	 * Открытые SFTP соединения в текущем сеансе SSH.
	 *
	 * @return список открытых SFTP соединений
	 */
	public List<SftpConnection> getSftpConnections()
	{
		return sftpConnections == null ? Collections.emptyList()
				: Collections.unmodifiableList(sftpConnections);
	}

	final void onSftpConnectionOpened(SftpConnection sftpConnection)
	{
		if (sftpConnections == null)
			throw new IllegalStateException();
		sftpConnections.add(sftpConnection);
	}

	final void onSftpConnectionClosed(SftpConnection sftpConnection)
	{
		if (sftpConnections != null)
			sftpConnections.remove(sftpConnection);
	}

	/**
	 * Текущий пользователь сеанса SSH.
	 *
	 * @return имя пользователя сеанса SSH
	 */
	public String getUser()
	{
		return user;
	}

	/**
	 * Адрес SSH сервера текущего сеанса SSH.
	 *
	 * @return адрес SSH сервера
	 */
	public String getServer()
	{
		return server;
	}

	/**
	 * Порт текущего сеанса SSH.
	 *
	 * @return порт SSH сервера
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * Закрывает соединение с сервером.
	 */
	@Override
	public void close()
	{
		if (isClosed())
			return;

		var consoles = this.consoles;
		this.consoles = null;
		for (var console : consoles)
			console.close();

		var sftpConnections = this.sftpConnections;
		this.sftpConnections = null;
		for (var sftpConnection : sftpConnections)
			sftpConnection.close();

		try
		{
			jschSession.disconnect();
		}
		finally
		{
			jschSession = null;
		}
	}

	/**
	 * {@code TRUE}, если соединение с сервером закрыто.
	 */
	@Override
	public boolean isClosed()
	{
		return jschSession == null;
	}

	final Session getJschSession()
	{
		return jschSession;
	}

	protected void validateClosed()
	{
		if (isClosed())
			throw new SshException(IMessageList.Messages.error_ssh_connection_closed(toString()), null);
	}

	@Override
	@SuppressWarnings("nls")
	public String toString()
	{
		return String.format("%s@%s:%d", user, server, port);
	}

	private static class JschUserInfo implements UserInfo
	{

		private final String password;
		private final String passphrase;

		public JschUserInfo(SshConnectionOptions connectionOptions)
		{
			password = connectionOptions.getPassword();
			passphrase = connectionOptions.getKeyPassword();
		}

		@Override
		public String getPassphrase()
		{
			return passphrase;
		}

		@Override
		public String getPassword()
		{
			return password;
		}

		@Override
		public boolean promptPassword(String message)
		{
			return password != null;
		}

		@Override
		public boolean promptPassphrase(String message)
		{
			return passphrase != null;
		}

		@Override
		public boolean promptYesNo(String message)
		{
			return true;
		}

		@Override
		public void showMessage(String message)
		{}

	}

}
