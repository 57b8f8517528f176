/*
 * Declares the library's localized error and info texts. Messages is a proxy that formats each
 * method's Text template with MessageFormat, placing the arguments as {0}, {1}… in parameter
 * order. Every argument goes through String.valueOf first, so an int port prints as plain digits
 * with no grouping, and a null prints as the word null. Tests build expected exception messages by
 * calling these same methods, so a changed template stays in step with them, but a changed
 * parameter order does not.
 */
package com.e1c.g5rt.appliedobjects.ssh.runtime;

import com.e1c.g5i18n.G5I18n;
import com.e1c.g5i18n.G5I18n.Text;

/**
 * Сообщения библиотеки SSH.
 */
@SuppressWarnings("nls")
public interface IMessageList
{
	/**
	 * Built once when the interface is initialized; each call returns a new string and keeps no
	 * state.
	 */
	IMessageList Messages = G5I18n.create(IMessageList.class);

	@Text("Ошибка открытия SSH-соединения: {0}")
	String error_opening_ssh_connection(String error);

	@Text("SSH-соединение {0} закрыто")
	String error_ssh_connection_closed(String connection);

	@Text("Ошибка выполнения SSH-команды «{0}»: {1}")
	String error_executing_ssh_command(String command, String error);

	/**
	 * minutes is a String, so the caller formats the number; the template only appends the unit.
	 */
	@Text("SSH-команда «{0}» не выполнена за {1} мин.")
	String error_executing_ssh_command_timeout(String command, String minutes);

	@Text("Не удалось открыть канал SSH-соединения {0}")
	String error_opening_channel(String connection);

	@Text("Ошибка открытия консоли SSH-соединения {0}: {1}")
	String error_opening_console(String connection, String error);

	@Text("Консоль SSH {0} закрыта")
	String error_ssh_console_closed(String console);

	@Text("Ошибка открытия SFTP-соединения по SSH-соединению {0}: {1}")
	String error_opening_sftp_connection(String connection, String error);

	@Text("SFTP-соединение {0} закрыто")
	String error_sftp_connection_closed(String connection);

	@Text("Ошибка смены текущей папки SFTP на «{0}»: {1}")
	String error_change_current_sftp_directory(String path, String error);

	@Text("Ошибка помещения файла «{0}» на SFTP в «{1}»: {2}")
	String error_put_sftp_file(String localPath, String remotePath, String error);

	@Text("Ошибка записи потока в файл SFTP «{0}»: {1}")
	String error_put_sftp_stream(String remotePath, String error);

	/**
	 * The text puts the remote path {1} before the local path {0}, although localPath is declared
	 * first.
	 */
	@Text("Ошибка получения файла SFTP «{1}» в «{0}»: {2}")
	String error_get_sftp_file(String localPath, String remotePath, String error);

	@Text("Ошибка чтения файла SFTP «{0}» в поток: {1}")
	String error_get_sftp_stream(String remotePath, String error);

	@Text("Ошибка создания папки SFTP «{0}»: {1}")
	String error_create_sftp_directory(String remotePath, String error);

	@Text("Ошибка удаления файла SFTP «{0}»: {1}")
	String error_delete_from_sftp(String remotePath, String error);

	@Text("Ошибка удаления папки SFTP «{0}»: {1}")
	String error_delete_directory_from_sftp(String remotePath, String error);

	@Text("Ошибка переименования «{0}» в «{1}» на SFTP: {2}")
	String error_rename_on_sftp(String srcRemotePath, String destRemotePath, String error);

	@Text("Ошибка получения списка файлов SFTP «{0}»: {1}")
	String error_getting_sftp_file_list(String path, String error);

	/**
	 * With localPort 2222 the text shows 2222, not 2,222, because the number is turned into a
	 * string before formatting.
	 */
	@Text("Локальный порт {0} перенаправлен через SSH-сервер на {1}:{2}")
	String local_port_forwarding_info(int localPort, String remoteServer, int remotePort);

	@Text("Порт {0} SSH-сервера перенаправлен на {1}:{2}")
	String remote_port_forwarding_info(int remotePort, String localServer, int localPort);
}
