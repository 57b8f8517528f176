// Заменитель (stand-in) SSH-сервера для тестов и примера: Apache MINA SSHD, только на 127.0.0.1.
package com.e1c.g5rt.appliedobjects.ssh.server;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * SSH-сервер на 127.0.0.1: вход по паролю и по ключу, команды и консоль через /bin/sh, SFTP в заданной
 * папке, перенаправление портов.
 */
public final class LocalSshServer implements Closeable
{
	private final SshServer sshd = SshServer.setUpDefaultServer();
	private final SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider(
		Paths.get(System.getProperty("java.io.tmpdir"), "ssh-stub-host-key")); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Запускает сервер.
	 *
	 * @param port           порт, 0 - любой свободный
	 * @param user           пользователь
	 * @param password       пароль пользователя
	 * @param sftpRoot       корневая папка SFTP
	 * @param authorizedKeys файл authorized_keys для входа по ключу или {@code null}
	 */
	@SuppressWarnings("nls")
	public LocalSshServer(int port, String user, String password, Path sftpRoot, Path authorizedKeys)
			throws IOException
	{
		hostKeys.setAlgorithm(KeyUtils.RSA_ALGORITHM);
		hostKeys.setKeySize(2048);
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		sshd.setKeyPairProvider(hostKeys);
		sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		if (authorizedKeys != null)
			sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys)
			{
				@Override
				protected boolean isValidUsername(String username, ServerSession session)
				{
					return user.equals(username);
				}
			});
		sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
		var shell = "exec /bin/sh -i 2>&1";
		sshd.setShellFactory(new ProcessShellFactory(shell, shell));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(Files.createDirectories(sftpRoot).toAbsolutePath()));
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.start();
	}

	public int getPort()
	{
		return sshd.getPort();
	}

	/**
	 * Строка для файла known_hosts с ключом этого сервера.
	 */
	public String getKnownHostsLine() throws IOException, GeneralSecurityException
	{
		return "[127.0.0.1]:" + getPort() + " " //$NON-NLS-1$ //$NON-NLS-2$
			+ PublicKeyEntry.toString(hostKeys.loadKeys(null).iterator().next().getPublic());
	}

	@Override
	public void close() throws IOException
	{
		sshd.stop();
	}

	/**
	 * Аргументы: порт, пользователь, пароль, корневая папка SFTP[, файл authorized_keys].
	 */
	@SuppressWarnings("nls")
	public static void main(String[] args) throws Exception
	{
		var server = new LocalSshServer(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]),
			args.length > 4 ? Paths.get(args[4]) : null);
		System.out.println("port " + server.getPort());
		System.out.println(server.getKnownHostsLine());
		Thread.currentThread().join();
	}
}
