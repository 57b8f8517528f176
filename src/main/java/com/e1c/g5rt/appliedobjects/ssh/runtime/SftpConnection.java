package com.e1c.g5rt.appliedobjects.ssh.runtime;

import com.e1c.g5rt.appliedobjects.file.runtime.IFileSystemPermissionProvider;
import com.e1c.g5rt.appliedobjects.ssh.common.SftpConnectionType;
import com.e1c.g5rt.appliedobjects.ssh.common.SftpFileType;
import com.e1c.g5rt.appliedobjects.ssh.runtime.internal.JschChannelConnector;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.collections.iface.IG5ReadableArray;
import com.e1c.g5rt.types.collections.impl.G5ReadableArray;
import com.e1c.g5rt.types.vals.IG5Closeable;
import com.e1c.g5rt.utils.common.G5Strings;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;

public final class SftpConnection implements IG5Closeable
{
	private final SshConnection sshConnection;
	private ChannelSftp sftpChannel;
	private String currentDirectory;
	private final IFileSystemPermissionProvider permissionProvider;

	public static SftpConnection open(SshConnection sshConnection, IFileSystemPermissionProvider permissionProvider) throws SshException
	{
		sshConnection.validateClosed();
		try
		{
			var channel = sshConnection.getJschSession().openChannel("sftp"); //$NON-NLS-1$
			JschChannelConnector.connect(sshConnection, channel);
			var result = new SftpConnection(sshConnection, permissionProvider);
			result.sftpChannel = (ChannelSftp)channel;
			try
			{
				result.currentDirectory = result.sftpChannel.pwd();
				sshConnection.onSftpConnectionOpened(result);
			}
			catch (com.jcraft.jsch.SftpException e)
			{
				result.close();
				throw new SshException(IMessageList.Messages.error_opening_sftp_connection(sshConnection.toString(), e.getMessage()), e);
			}

			return result;
		}
		catch (JSchException e)
		{
			throw new SshException(IMessageList.Messages.error_opening_sftp_connection(sshConnection.toString(), e.getMessage()), e);
		}
	}

	private SftpConnection(SshConnection sshConnection, IFileSystemPermissionProvider permissionProvider)
	{
		this.sshConnection = sshConnection;
		this.permissionProvider = permissionProvider;
	}

	@Override
	public IG5Type getG5Type()
	{
		return SftpConnectionType.INSTANCE;
	}

	public void setCurrentDirectory(String path) throws SftpException
	{
		validateClosed();
		try
		{
			sftpChannel.cd(path);
			currentDirectory = sftpChannel.pwd();
		}
		catch (com.jcraft.jsch.SftpException e)
		{
			throw new SftpException(IMessageList.Messages.error_change_current_sftp_directory(path, e.getMessage()), e);
		}
	}

	/**
	 * Помещает локальный файл на SFTP.
	 *
	 * @param localPath  путь к локальному файлу, доступному по API ФС
	 * @param remotePath путь к удаленному файлу. Если не задан, используется имя локального файла
	 */
	public void put(String localPath, String remotePath) throws SftpException
	{
		validateClosed();
		permissionProvider.checkFileSystemRead(localPath);
		if (G5Strings.isNullOrEmpty(remotePath))
			remotePath = Paths.get(localPath).getFileName().toString();
		if (isLocalSshConnection())
			permissionProvider.checkFileSystemWrite(remotePath);
		try
		{
			sftpChannel.put(localPath, remotePath);
		}
		catch (com.jcraft.jsch.SftpException e)
		{
			throw new SftpException(IMessageList.Messages.error_put_sftp_file(localPath, remotePath, e.getMessage()), e);
		}
	}

	/**
	 * Помещает содержимое потока в файл на SFTP.
	 *
	 * @param stream     поток на чтение
	 * @param remotePath путь к файлу на SFTP
	 */
	public void putStream(InputStream stream, String remotePath) throws SftpException
	{
		validateClosed();
		if (isLocalSshConnection())
			permissionProvider.checkFileSystemWrite(remotePath);
		try
		{
			sftpChannel.put(stream, remotePath);
		}
		catch (com.jcraft.jsch.SftpException e)
		{
			throw new SftpException(IMessageList.Messages.error_put_sftp_stream(remotePath, e.getMessage()), e);
		}
	}

	/**
	 * Получает файл с SFTP.
	 *
	 * @param remotePath путь к удаленному файлу
	 * @param localPath  путь к локальному файлу или папке, в которую будет помещен файл
	 */
	public void get(String remotePath, String localPath) throws SftpException
	{
		validateClosed();
		permissionProvider.checkFileSystemWrite(localPath);
		if (isLocalSshConnection())
			permissionProvider.checkFileSystemRead(remotePath);
		try
		{
			var localPathObj = Paths.get(localPath);
			if (Files.isDirectory(localPathObj, LinkOption.NOFOLLOW_LINKS))
				localPath = localPathObj.resolve(Paths.get(remotePath).getFileName()).toString();
			sftpChannel.get(remotePath, localPath);
		}
		catch (com.jcraft.jsch.SftpException e)
		{
			throw new SftpException(IMessageList.Messages.error_get_sftp_file(localPath, remotePath, e.getMessage()), e);
		}
	}

	/**
	 * Записывает содержимое файла с SFTP в поток.
	 *
	 * @param remotePath путь к файлу на SFTP
	 * @param stream     поток на запись
	 */
	public void getStream(String remotePath, OutputStream stream) throws SftpException
	{
		validateClosed();
		if (isLocalSshConnection())
			permissionProvider.checkFileSystemRead(remotePath);
		try
		{
			sftpChannel.get(remotePath, stream);
		}
		catch (com.jcraft.jsch.SftpException e)
		{
			throw new SftpException(IMessageList.Messages.error_get_sftp_stream(remotePath, e.getMessage()), e);
		}
	}

	/**
	 * Создает папку на SFTP.
	 *
	 * @param remotePath путь к новой удаленной папке
	 */
	public void createDirectory(String remotePath) throws SftpException
	{
		validateClosed();
		if (isLocalSshConnection())
			permissionProvider.checkFileSystemWrite(remotePath);
		try
		{
			sftpChannel.mkdir(remotePath);
		}
		catch (com.jcraft.jsch.SftpException e)
		{
			throw new SftpException(IMessageList.Messages.error_create_sftp_directory(remotePath, e.getMessage()), e);
		}
	}

	/**
	 * Удаляет файл на SFTP.
	 *
	 * @param remotePath путь к удаленному файлу
	 */
	public void delete(String remotePath) throws SftpException
	{
		validateClosed();
		if (isLocalSshConnection())
			permissionProvider.checkFileSystemWrite(remotePath);
		try
		{
			sftpChannel.rm(remotePath);
		}
		catch (com.jcraft.jsch.SftpException e)
		{
			throw new SftpException(IMessageList.Messages.error_delete_from_sftp(remotePath, e.getMessage()), e);
		}
	}

	/**
	 * Удаляет папку на SFTP.
	 *
	 * @param remotePath путь к удаленной папке
	 */
	public void deleteDirectory(String remotePath) throws SftpException
	{
		validateClosed();
		if (isLocalSshConnection())
			permissionProvider.checkFileSystemWrite(remotePath);
		try
		{
			sftpChannel.rmdir(remotePath);
		}
		catch (com.jcraft.jsch.SftpException e)
		{
			throw new SftpException(IMessageList.Messages.error_delete_directory_from_sftp(remotePath, e.getMessage()), e);
		}
	}

	/**
	 * Переименовывает (перемещает) файл на SFTP.
	 *
	 * @param srcRemotePath  путь к удалённому файлу, который нужно переместить
	 * @param destRemotePath путь к новому удалённому файлу
	 */
	public void rename(String srcRemotePath, String destRemotePath) throws SftpException
	{
		validateClosed();
		if (isLocalSshConnection())
		{
			permissionProvider.checkFileSystemWrite(srcRemotePath);
			permissionProvider.checkFileSystemWrite(destRemotePath);
		}
		try
		{
			sftpChannel.rename(srcRemotePath, destRemotePath);
		}
		catch (com.jcraft.jsch.SftpException e)
		{
			throw new SftpException(IMessageList.Messages.error_rename_on_sftp(srcRemotePath, destRemotePath, e.getMessage()), e);
		}
	}

	/**
	 * Список файлов и папок на SFTP.
	 *
	 * @param path путь в файловой системе SFTP в формате POSIX. Если отсутствует, то значение берется из текущей директории SFtp-соединения
	 * @return коллекцию Файл, соответствующую файлам и папкам, находящимся по пути из параметра, или по текущей директории SFTP
	 */
	@SuppressWarnings("nls")
	public IG5ReadableArray<SftpFile> getFileList(String path) throws SftpException
	{
		validateClosed();
		if (path == null)
		{
			path = ""; //$NON-NLS-1$
			if (isLocalSshConnection())
				permissionProvider.checkFileSystemRead(getCurrentDirectory());
		}
		if (isLocalSshConnection())
			permissionProvider.checkFileSystemRead(path);
		try
		{
			var result = new ArrayList<SftpFile>();
			// пустой путь означает текущую директорию
			sftpChannel.ls(path.isEmpty() ? "." : path, entry -> {
				switch (entry.getFilename())
				{
				case ".":
				case "..":
					break;

				default:
					{
						result.add(SftpFile.createFromJschEntry(entry));
						break;
					}
				}
				return 0;
			});
			return G5ReadableArray.wrapItems(SftpFileType.INSTANCE, result);
		}
		catch (com.jcraft.jsch.SftpException e)
		{
			throw new SftpException(IMessageList.Messages.error_getting_sftp_file_list(path, e.getMessage()), e);
		}
	}

	/**
	 * Текущая директория.
	 *
	 * @return текущая директория
	 */
	public String getCurrentDirectory()
	{
		return currentDirectory;
	}

	/**
	 * Объект соединения SSH.
	 *
	 * @return соединение SSH
	 */
	public SshConnection getSshConnection()
	{
		return sshConnection;
	}

	/**
	 * См. {@link SshConnection#close}.
	 */
	@Override
	public void close()
	{
		if (isClosed())
			return;

		try
		{
			sftpChannel.disconnect();
		}
		catch (Exception e)
		{
		}
		sftpChannel = null;

		sshConnection.onSftpConnectionClosed(this);
	}

	/**
	 * См. {@link SshConnection#isClosed}.
	 */
	@Override
	public boolean isClosed()
	{
		return sftpChannel == null;
	}

	private boolean isLocalSshConnection()
	{
		if (isClosed())
			return false;
		var server = sshConnection.getServer();
		return server != null && (server.contains("localhost") || server.contains("127.0.0.1") //$NON-NLS-1$ //$NON-NLS-2$
			|| isLocalAddress(server));
	}

	/**
	 * {@code true}, если адрес сервера принадлежит этой машине: петлевой, любой локальный или адрес ее сетевого интерфейса.
	 */
	private static boolean isLocalAddress(String server)
	{
		try
		{
			var address = InetAddress.getByName(server);
			return address.isLoopbackAddress() || address.isAnyLocalAddress()
				|| NetworkInterface.getByInetAddress(address) != null;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private void validateClosed()
	{
		if (isClosed())
			throw new SftpException(IMessageList.Messages.error_sftp_connection_closed(toString()), null);
	}
}
