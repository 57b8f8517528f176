/*
 * Runs an interactive shell over an open SSH connection and detects when a command has finished by
 * looking for a configured prompt at the end of its output. open builds the console, connects its
 * shell channel with a bounded wait and registers it with the connection; close disconnects the
 * channel and unregisters the console. The channel writes output, and error output unless merged,
 * into growing in-memory buffers that readers and the prompt checks read under the same lock. send
 * records each command in the output buffer and moves lastPos past it, so that execute and
 * waitForPrompt only consider output that arrives after the command.
 */
package com.e1c.g5rt.appliedobjects.ssh.runtime;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.ssh.common.SshConsoleType;
import com.e1c.g5rt.appliedobjects.ssh.runtime.internal.JschChannelConnector;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5InputOutputException;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5ReadableStream;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5WritableStream;
import com.e1c.g5rt.exceptions.common.G5InterruptedException;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5Closeable;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Интерактивная консоль SSH-соединения, предназначенная для устновки prompt-строки
 * (например: <b>"&gt; "</b>, <b>"#&gt; "</b>), по которой можно будет определить 
 * момент окончания выполнения команды SSH-соединении.
 * 
 */
public final class SshConsole implements IG5Closeable {

	private final SshConnection sshConnection;
	/**
	 * These buffers are never cleared, so output accumulates for the whole life of the console.
	 */
	private final ShellOutputStream shellOutputStream, shellErrorStream;
	private final G5WritableStream inputStream;
	private final G5ReadableStream outputStream, errorStream;
	private final boolean errorAndOutputStreamsMerged;
	/**
	 * Non-null while the console is open; close sets it to null, and isClosed and every
	 * validateClosed call depend on that.
	 */
	private ChannelShell shellChannel;
	/**
	 * Kept as UTF-8 bytes so it can be compared directly with the end of the raw output buffer. An
	 * empty prompt never matches.
	 */
	private byte[] prompt = new byte[0];

	/**
	 * Buffer size right after the last sent command. The prompt only counts once output has grown
	 * past this point, so a prompt left at the end from the previous command is not taken as
	 * completion.
	 */
	private int lastPos = 0;

	public static SshConsole open(SshConnection sshConnection, boolean errorAndOutputStreamsMerged) throws SshException {
		sshConnection.validateClosed();
		SshConsole sshConsole = new SshConsole(sshConnection, errorAndOutputStreamsMerged);
		// Connecting waits up to one second in a helper thread and throws SshException on timeout
		// or on a JSch error. Only after a successful connect is the console reported to the
		// connection.
		JschChannelConnector.connect(sshConnection, sshConsole.shellChannel);
		sshConnection.onConsoleOpened(sshConsole);
		return sshConsole;
	}

	private SshConsole(SshConnection sshConnection, boolean errorAndOutputStreamsMerged) {
		try {
			this.sshConnection = sshConnection;
			shellOutputStream = new ShellOutputStream();
			shellErrorStream = new ShellOutputStream();
			this.errorAndOutputStreamsMerged = errorAndOutputStreamsMerged;
			shellChannel = (ChannelShell) sshConnection.getJschSession().openChannel("shell"); //$NON-NLS-1$
			shellChannel.setOutputStream(shellOutputStream);
			// When merged, stderr data goes into the same buffer as stdout, so getErrorStream then
			// stays empty.
			if (errorAndOutputStreamsMerged) {
				shellChannel.setExtOutputStream(shellOutputStream, true);
			} else {
				shellChannel.setExtOutputStream(shellErrorStream);
			}
			// Writes to this stream go to the remote shell's standard input. The two readable
			// streams read the local buffers rather than the channel.
			inputStream = G5WritableStream.wrap(shellChannel.getOutputStream());
			outputStream = G5ReadableStream.wrap(shellOutputStream.getInputStream());
			errorStream = G5ReadableStream.wrap(shellErrorStream.getInputStream());
		} catch (JSchException | IOException e) {
			throw new SshException(IMessageList.Messages.error_opening_console(sshConnection.toString(), e.getMessage()), e);
		}
	}

	@Override
	public IG5Type getG5Type() {
		return SshConsoleType.INSTANCE;
	}

	public String getPromptString() {
		return new String(prompt, StandardCharsets.UTF_8);
	}

	/**
	 * Устанавливает prompt-строку для данной консоли
	 * с целью определения момента завершения выполнения ssh-команды.
	 * 
	 * @param promptString
	 *            prompt-строка (ex: "&gt; ", "#&gt; ")
	 */
	public void setPromptString(String promptString) {
		prompt = promptString == null ? new byte[0] : promptString.getBytes(StandardCharsets.UTF_8);
	}

	public SshConnection getSshConnection() {
		return sshConnection;
	}

	public G5WritableStream getInputStream() {
		return inputStream;
	}

	public G5ReadableStream getOutputStream() {
		return outputStream;
	}

	public G5ReadableStream getErrorStream() {
		return errorStream;
	}

	/**
	 * Отправляет ssh-команду в данную консоль
	 * 
	 * @param sshCommand
	 *            ssh-команда (one-line)
	 * @exception SshException
	 */
	public void send(String sshCommand) throws SshException {
		validateClosed();
		try {
			if (sshCommand == null || !sshCommand.endsWith(System.lineSeparator()))
				sshCommand += System.lineSeparator();
			// The command text is appended to the output buffer and lastPos is set after it. As a
			// result, execute returns only what follows the command, while readers of
			// getOutputStream also see the command itself.
			shellOutputStream.writeBytes(sshCommand.getBytes(StandardCharsets.UTF_8));
			lastPos = shellOutputStream.count();
			inputStream.write(sshCommand);
			inputStream.flush();
		} catch (G5InputOutputException e) {
			throw new SshException(e.getMessage(), e);
		}
	}

	/**
	 * Отправляет ssh-команду в данную консоль.
	 * Ожидает ответ в течении таймаута.
	 * 
	 * @param sshCommand
	 *            ssh-команда (one-line)
	 * @param timeout
	 *            таймаут ожидания в мс
	 * @return {@code InputStream} полученного ответа;<br/>
	 *         {@code null} - если таймаут указан и таймаут истек
	 * @exception SshException
	 */
	public @Nullable InputStream execute(String sshCommand, long timeout) throws SshException {
		validateClosed();
		if (sshCommand == null || !sshCommand.endsWith(System.lineSeparator()))
			sshCommand += System.lineSeparator();
		send(sshCommand);
		int startPos = lastPos;
		// A result is returned if the prompt arrived, or, after a timeout, if any output came
		// after the command. For example, a buffer "ls\nfile\n> " with startPos 3 and prompt "> "
		// yields "file\n".
		if (waitForPrompt(timeout) || startPos < shellOutputStream.count()) {
			byte[] result = shellOutputStream.getPart(startPos, prompt);
			return new ByteArrayInputStream(result);
		}
		return null;
	}

	/**
	 * Ожидает prompt-строку.
	 * 
	 * @param timeout
	 *            таймаут ожидания prompt-строки в мс<br/>
	 *            {@code 0} - мгновенное ожидание;<br/>
	 *            {@code <0} - не определено
	 * @return {@code true} - если prompt-строка появилась;<br/>
	 *         {@code false} - если таймаут указан и таймаут истек
	 */
	public boolean waitForPrompt(long timeout) {
		validateClosed();
		if(shellOutputStream.count() > lastPos && shellOutputStream.endsWith(prompt))
			return true;
		// A zero timeout checks once and does not wait; a negative one waits without limit.
		if (timeout == 0)
			return false;
		long waitTime = 100;
		int count = 0;
		while (!shellChannel.isClosed()) {
			if(shellOutputStream.count() > lastPos && shellOutputStream.endsWith(prompt))
				return true;
			// Elapsed time is counted in 100 ms sleeps, not read from a clock. With timeout 250,
			// the checks after 0, 1 and 2 sleeps continue, and the check after the third returns
			// false, roughly 300 ms in. If the channel closes, the wait ends with false.
			if (timeout > 0 && waitTime * count > timeout)
				return false;
			try {
				Thread.sleep(waitTime);
				count++;
			} catch (InterruptedException e) {
				throw new G5InterruptedException(e);
			}
		}
		return false;
	}

	public void close() {
		// Repeated calls do nothing. The channel is dropped and the connection is notified even if
		// disconnect throws.
		if (isClosed())
			return;
		try {
			shellChannel.disconnect();
		} catch (Exception e) {
			// ошибки при отключении канала игнорируются
		}
		shellChannel = null;
		sshConnection.onConsoleClosed(this);
	}

	public boolean isClosed() {
		return shellChannel == null;
	}

	private void validateClosed() {
		if (isClosed())
			throw new SshException(IMessageList.Messages.error_ssh_console_closed(toString()), null);
	}

	public boolean getErrorAndOutputStreamsMerged() {
		return errorAndOutputStreamsMerged;
	}

	private final static class ShellOutputStream extends ByteArrayOutputStream {

		private ShellInputStream inputStream = new ShellInputStream();

		public InputStream getInputStream() {
			return inputStream;
		}

		/**
		 * Uses the same monitor as ByteArrayOutputStream's synchronized write methods, so reads
		 * stay consistent with writes from the channel's thread.
		 */
		public synchronized int count() {
			return count;
		}

		private final class ShellInputStream extends InputStream {

			private int pos;

			@Override
			public int read() {
				synchronized (ShellOutputStream.this) {
					// Returning -1 only means nothing is buffered yet; later reads return bytes
					// the channel appends afterwards.
					return pos < count ? buf[pos++] & 0xff : -1;
				}
			}

			@Override
			public int available() {
				synchronized (ShellOutputStream.this) {
					return count - pos;
				}
			}

			@Override
			public void reset() {
				// Rewinds to the start of the buffer, so everything written so far, including sent
				// commands, can be read again.
				pos = 0;
			}
		}

		public void writeBytes(byte[] b) {
			write(b, 0, b.length);
		}

		public synchronized byte[] getPart(int startPos, byte[] trimLast) {
			if (startPos >= count)
				return new byte[0];
			int resultCount = count - startPos;
			// The prompt is removed only when it ends the buffer; an earlier occurrence inside the
			// range stays in the result.
			if (endsWith(count, trimLast)) {
				resultCount -= trimLast.length;
			}
			byte[] result = new byte[resultCount];
			System.arraycopy(this.buf, startPos, result, 0, resultCount);
			return result;
		}

		public synchronized boolean endsWith(byte[] bytes) {
			return endsWith(count, bytes);
		}

		private boolean endsWith(int count, byte[] bytes) {
			// Compares backwards from the given count. An empty pattern, or one longer than the
			// data, never matches.
			if (bytes.length == 0 || bytes.length > count)
				return false;
			for (int i = 1; i <= bytes.length; i++) {
				if (buf[count - i] != bytes[bytes.length - i])
					return false;
			}
			return true;
		}
	}
}
