/*
 * Runs a demo against the server, port, user and password given as the four command-line
 * arguments. The class acts as its own SSH and file permission provider, so every check only
 * prints and passes. main opens one connection and runs a shell command with stdout and stderr
 * kept apart. It then drives an interactive console, uploads a temp file over SFTP, lists the
 * remote current directory and downloads the file back into a fresh temp directory. The connection
 * is closed in finally, even when a step throws.
 */
package com.e1c.g5rt.appliedobjects.ssh.example;

import com.e1c.g5rt.appliedobjects.file.runtime.IFileSystemPermissionProvider;
import com.e1c.g5rt.appliedobjects.ssh.runtime.ISshPermissionProvider;
import com.e1c.g5rt.appliedobjects.ssh.runtime.SshConnection;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Пример: делает то же, что платформа (передает провайдеры разрешений), и вызывает библиотеку.
 * Аргументы: сервер, порт, пользователь, пароль.
 */
@SuppressWarnings("nls")
public final class SshExample implements ISshPermissionProvider, IFileSystemPermissionProvider
{
	@Override
	public void checkCanConnect(String server, int port, String user)
	{
		System.out.println("разрешено подключение " + user + "@" + server + ":" + port);
	}

	@Override
	public void checkFileSystemRead(String path)
	{
		System.out.println("разрешено чтение " + path);
	}

	@Override
	public void checkFileSystemWrite(String path)
	{
		System.out.println("разрешена запись " + path);
	}

	public static void main(String[] args) throws Exception
	{
		var platform = new SshExample();
		var connection = SshConnection.open(args[0], Integer.parseInt(args[1]), args[2], args[3], platform);
		try
		{
			// The command prints one line, makes ls write to stderr and exits with 3, so all three
			// parts of the result are filled; false keeps stderr out of the output.
			var result = connection.execute("echo hello | tr a-z A-Z; ls /nonexistent; exit 3", 10000, false);
			System.out.println("вывод: " + result.getOutput());
			System.out.println("ошибки: " + result.getErrorOutput());
			System.out.println("код выхода: " + result.getExitCode());

			var console = connection.openConsole(true);
			// The prompt string and PS1 carry the same text, so the next replies end where that
			// prompt appears and hold only the command output.
			console.setPromptString("example> ");
			console.execute("PS1='example> '", 5000);
			// The backslash stops the shell from expanding the asterisk, so expr receives a
			// literal multiplication.
			var reply = console.execute("expr 6 \\* 7", 5000);
			System.out.println("ответ консоли: " + new String(reply.readAllBytes(), StandardCharsets.UTF_8));

			var sftp = connection.openSftpConnection(platform);
			var local = Files.createTempFile("ssh-example", ".txt");
			Files.writeString(local, "Файл примера\n");
			sftp.put(local.toString(), "example.txt");
			// A null path lists the current remote directory, which now holds the uploaded
			// example.txt.
			for (var file : sftp.getFileList(null))
				System.out.println(file.getName() + " " + file.getSize() + " " + file.getModified());
			var back = Files.createTempDirectory("ssh-example");
			sftp.get("example.txt", back.toString());
			System.out.println("получено: " + Files.readString(back.resolve("example.txt")));
		}
		finally
		{
			connection.close();
		}
	}
}
