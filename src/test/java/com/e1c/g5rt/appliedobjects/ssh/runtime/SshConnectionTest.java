package com.e1c.g5rt.appliedobjects.ssh.runtime;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.e1c.g5rt.appliedobjects.file.runtime.IFileSystemPermissionProvider;
import com.e1c.g5rt.appliedobjects.ssh.server.LocalSshServer;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5ReadableStream;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.collections.iface.IG5ReadableArray;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Задачи библиотеки против SSH-сервера на 127.0.0.1; провайдеры разрешений заданы так, как их передает платформа.
 */
@SuppressWarnings("nls")
class SshConnectionTest
{
	static final String HOST = "127.0.0.1", USER = "tester", PASSWORD = "secret";
	/**
	 * Permits every connection by returning without throwing.
	 */
	static final ISshPermissionProvider ALLOW = (server, port, user) -> {};

	@TempDir
	static Path dir;
	/**
	 * SFTP root of the server; tests write into it directly to create remote files and to check
	 * that refused uploads left nothing.
	 */
	static Path sftpRoot;
	/**
	 * Used as the client key: its public half is authorized in startServer and its private half is
	 * loaded in keyAndKnownHosts.
	 */
	static KeyPair key;
	static LocalSshServer server;

	@BeforeAll
	static void startServer() throws Exception
	{
		key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		var publicKey = new ByteArrayOutputStream();
		key.writePublicKey(publicKey, "test");
		Files.write(dir.resolve("authorized_keys"), publicKey.toByteArray());
		sftpRoot = dir.resolve("sftp");
		// Port 0 lets the server choose a free port, and every connection must use the one getPort
		// reports.
		server = new LocalSshServer(0, USER, PASSWORD, sftpRoot, dir.resolve("authorized_keys"));
	}

	@AfterAll
	static void stopServer() throws IOException
	{
		server.close();
	}

	static SshConnection open()
	{
		return SshConnection.open(HOST, server.getPort(), USER, PASSWORD, ALLOW);
	}

	/**
	 * Each check throws SecurityException carrying the path when its flag is false;
	 * localFileSystemPermissions asserts on that message.
	 */
	static IFileSystemPermissionProvider files(boolean read, boolean write)
	{
		return new IFileSystemPermissionProvider()
		{
			@Override
			public void checkFileSystemRead(String path)
			{
				if (!read)
					throw new SecurityException(path);
			}

			@Override
			public void checkFileSystemWrite(String path)
			{
				if (!write)
					throw new SecurityException(path);
			}
		};
	}

	/**
	 * The port is free only when the probe socket closes, so another process could take it before
	 * the test binds it again.
	 */
	static int freePort() throws IOException
	{
		try (var socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * A TreeMap makes the key order sorted whatever order the server lists in; a duplicate name
	 * keeps the later entry.
	 */
	static Map<String, SftpFile> byName(IG5ReadableArray<SftpFile> files)
	{
		var result = new TreeMap<String, SftpFile>();
		for (var file : files)
			result.put(file.getName(), file);
		return result;
	}

	@Test
	void passwordConnection()
	{
		var connection = open();
		assertEquals("ok\n", connection.execute("echo ok", 5000).getOutput());
		connection.close();
		// порт 1 никто не слушает: отказ провайдера должен прийти раньше попытки соединения
		assertThrows(SecurityException.class, () -> SshConnection.open(HOST, 1, USER, PASSWORD,
			(server, port, user) -> { throw new SecurityException(); }));
		// A wrong password fails authentication, and the message wraps the cause's message in
		// error_opening_ssh_connection.
		var e = assertThrows(SshException.class, () -> SshConnection.open(HOST, server.getPort(), USER, "wrong", ALLOW));
		assertEquals(IMessageList.Messages.error_opening_ssh_connection(e.getCause().getMessage()), e.getMessage());
	}

	@Test
	void keyAndKnownHosts() throws Exception
	{
		var knownHosts = Files.writeString(dir.resolve("known_hosts"), server.getKnownHostsLine() + "\n");
		// The private key is written once unencrypted and once encrypted with a passphrase, so
		// setKey must handle both forms.
		for (var passphrase : new String[] { null, "phrase" })
		{
			var privateKey = new ByteArrayOutputStream();
			key.writePrivateKey(privateKey, passphrase == null ? null : passphrase.getBytes(UTF_8));
			var options = new SshConnectionOptions();
			options.setKey("test", ByteString.of(privateKey.toByteArray()), passphrase);
			// known_hosts is given by file path here and by stream below; both hold the server's
			// real host key and must be accepted.
			options.setKnownHosts(knownHosts.toString(), null);
			SshConnection.open(HOST, server.getPort(), USER, options, ALLOW).close();
		}
		var options = new SshConnectionOptions();
		options.setPassword(PASSWORD);
		options.setKnownHosts(null, G5ReadableStream.wrap(Files.newInputStream(knownHosts)));
		SshConnection.open(HOST, server.getPort(), USER, options, ALLOW).close();
		// Same host and port, but the client's public key in place of the host key, so host
		// verification must reject the connection.
		var otherKey = "[127.0.0.1]:" + server.getPort() + " ssh-rsa " + Base64.getEncoder().encodeToString(key.getPublicKeyBlob());
		options.setKnownHosts(null, G5ReadableStream.wrap(new ByteArrayInputStream(otherKey.getBytes(UTF_8))));
		assertThrows(SshException.class, () -> SshConnection.open(HOST, server.getPort(), USER, options, ALLOW));
	}

	@Test
	void portForwarding() throws Exception
	{
		try (var echo = new ServerSocket(0, 50, InetAddress.getByName(HOST)))
		{
			var echoThread = new Thread(() -> {
				while (true)
					try (var socket = echo.accept())
					{
						socket.getOutputStream().write(socket.getInputStream().readNBytes(5));
					}
					catch (IOException e)
					{
						// Any IOException ends the thread, including accept failing after the try
						// block closes the server socket.
						return;
					}
			});
			// Daemon, so a thread blocked in accept cannot keep the JVM alive.
			echoThread.setDaemon(true);
			echoThread.start();
			int localPort = freePort(), remotePort = freePort();
			var options = new SshConnectionOptions();
			options.setPassword(PASSWORD);
			options.setLocalPortForwarding(localPort, HOST, echo.getLocalPort());
			// The info text must mention both the local port and the target port before any
			// connection exists.
			var info = options.getPortForwardingInfo();
			assertTrue(info.contains(String.valueOf(localPort)) && info.contains(String.valueOf(echo.getLocalPort())), info);
			var connection = SshConnection.open(HOST, server.getPort(), USER, options, ALLOW);
			assertEchoed(localPort);
			connection.close();
			// Remote forwarding makes the server listen on remotePort and send its traffic through
			// the client to the echo port.
			options.setRemotePortForwarding(remotePort, HOST, echo.getLocalPort());
			connection = SshConnection.open(HOST, server.getPort(), USER, options, ALLOW);
			assertEchoed(remotePort);
			connection.close();
		}
	}

	/**
	 * Sends exactly 5 bytes because the echo thread reads exactly 5 before replying.
	 */
	static void assertEchoed(int port) throws IOException
	{
		try (var socket = new Socket(HOST, port))
		{
			socket.getOutputStream().write("hello".getBytes(UTF_8));
			assertEquals("hello", new String(socket.getInputStream().readNBytes(5), UTF_8));
		}
	}

	@Test
	void execute() throws Exception
	{
		var connection = open();
		var apart = connection.execute("echo out; echo err >&2; exit 3", 5000, false);
		assertEquals("out\n", apart.getOutput());
		assertEquals("err\n", apart.getErrorOutput());
		assertEquals(3, apart.getExitCode());
		// With merging on, stderr joins stdout; the order of the two lines is not fixed, so only
		// their presence is checked.
		var merged = connection.execute("echo out; echo err >&2", 5000, true).getOutput();
		assertTrue(merged.contains("out") && merged.contains("err"), merged);
		// «Привет» в windows-1251
		var cp1251 = connection.execute("printf '\\317\\360\\350\\342\\345\\362'", 5000);
		// A charset name makes getOutput decode the raw bytes in that charset instead of the
		// default.
		assertEquals("Привет", cp1251.getOutput("windows-1251"));
		// A 300 timeout against a 5-second sleep must abort with SshException.
		assertThrows(SshException.class, () -> connection.execute("sleep 5", 300));
		connection.close();
	}

	@Test
	void console() throws Exception
	{
		var connection = open();
		var console = connection.openConsole(true);
		assertEquals(List.of(console), connection.getConsoles());
		console.setPromptString("test> ");
		console.execute("PS1='test> '", 5000);
		assertEquals("42\n", new String(console.execute("expr 6 \\* 7", 5000).readAllBytes(), UTF_8));
		// отрицательный таймаут: ждать prompt-строку без ограничения
		assertEquals("5\n", new String(console.execute("sleep 0.5; echo 5", -1).readAllBytes(), UTF_8));
		// send does not wait for the prompt; waitForPrompt returns false when the prompt has not
		// come within 300.
		console.send("sleep 2");
		assertFalse(console.waitForPrompt(300));
		console.close();
		// Closing the console also removes it from the connection's list.
		assertTrue(connection.getConsoles().isEmpty());
		connection.close();
	}

	@Test
	void sftp() throws Exception
	{
		var connection = open();
		var sftp = connection.openSftpConnection(files(true, true));
		sftp.createDirectory("docs");
		sftp.setCurrentDirectory("docs");
		// Relative paths resolve against the current directory, which starts at the SFTP root, so
		// docs becomes /docs.
		assertEquals("/docs", sftp.getCurrentDirectory());
		// A null remote path keeps the local name, so a.txt lands in /docs.
		sftp.put(Files.writeString(dir.resolve("a.txt"), "abc").toString(), null);
		sftp.putStream(new ByteArrayInputStream("hello".getBytes(UTF_8)), "b.bin");
		sftp.createDirectory("sub");
		var files = byName(sftp.getFileList(null));
		assertEquals(List.of("a.txt", "b.bin", "sub"), List.copyOf(files.keySet()));
		// The extension comes back without the dot.
		assertEquals("txt", files.get("a.txt").getExtension());
		assertEquals(5L, files.get("b.bin").getSize());
		assertTrue(files.get("sub").isDirectory());
		// Directories report a null size rather than 0.
		assertNull(files.get("sub").getSize());
		var received = Files.createDirectory(dir.resolve("received"));
		// The local argument is a directory; the file keeps its remote name b.bin there.
		sftp.get("b.bin", received.toString());
		assertEquals("hello", Files.readString(received.resolve("b.bin")));
		var stream = new ByteArrayOutputStream();
		sftp.getStream("a.txt", stream);
		assertEquals("abc", stream.toString(UTF_8));
		sftp.rename("a.txt", "c.txt");
		sftp.delete("b.bin");
		sftp.deleteDirectory("sub");
		// An absolute path lists /docs whatever the current directory is.
		assertEquals(List.of("c.txt"), List.copyOf(byName(sftp.getFileList("/docs")).keySet()));
		var e = assertThrows(SftpException.class, () -> sftp.delete("missing"));
		// The server's error becomes the cause, and the message is formatted from that cause's
		// message.
		assertEquals(IMessageList.Messages.error_delete_from_sftp("missing", e.getCause().getMessage()), e.getMessage());
		connection.close();
	}

	@Test
	void localFileSystemPermissions() throws Exception
	{
		var connection = open();
		var local = Files.writeString(dir.resolve("local.txt"), "x");
		var noWrite = connection.openSftpConnection(files(true, false));
		// The server runs on this machine, so an upload counts as a local file-system write and is
		// refused before anything reaches the SFTP root.
		assertThrows(SecurityException.class, () -> noWrite.put(local.toString(), "denied.txt"));
		assertFalse(Files.exists(sftpRoot.resolve("denied.txt")));
		// без удаленного пути проверяется имя, под которым файл будет записан
		assertEquals("local.txt", assertThrows(SecurityException.class, () -> noWrite.put(local.toString(), "")).getMessage());
		Files.writeString(sftpRoot.resolve("remote.txt"), "x");
		var target = Files.createDirectory(dir.resolve("target"));
		// In the same way, a download from this machine needs local read permission, and the
		// target file must not appear.
		var noRead = connection.openSftpConnection(files(false, true));
		assertThrows(SecurityException.class, () -> noRead.get("remote.txt", target.toString()));
		assertFalse(Files.exists(target.resolve("remote.txt")));
		connection.close();
		// та же машина по своему имени тоже локальна
		var name = InetAddress.getLocalHost().getHostName();
		assumeTrue(HOST.equals(InetAddress.getByName(name).getHostAddress()), name);
		connection = SshConnection.open(name, server.getPort(), USER, PASSWORD, ALLOW);
		var byName = connection.openSftpConnection(files(true, false));
		assertThrows(SecurityException.class, () -> byName.put(local.toString(), "denied.txt"));
		connection.close();
	}

	@Test
	void closeClosesConsolesAndSftp()
	{
		var connection = open();
		var console = connection.openConsole(false);
		var sftp = connection.openSftpConnection(files(true, true));
		// Closing the connection must close the console and the SFTP session opened from it, and
		// empty both lists.
		connection.close();
		assertTrue(console.isClosed() && sftp.isClosed());
		assertTrue(connection.getConsoles().isEmpty() && connection.getSftpConnections().isEmpty());
		var e = assertThrows(SshException.class, () -> connection.execute("true", 1000));
		// The message carries the connection's toString.
		assertEquals(IMessageList.Messages.error_ssh_connection_closed(connection.toString()), e.getMessage());
		assertThrows(SshException.class, () -> console.send("true"));
		// A closed SFTP session throws SftpException rather than SshException.
		assertThrows(SftpException.class, () -> sftp.delete("x"));
	}
}
