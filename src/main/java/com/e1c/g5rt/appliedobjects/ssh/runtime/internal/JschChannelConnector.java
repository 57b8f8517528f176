package com.e1c.g5rt.appliedobjects.ssh.runtime.internal;

import com.e1c.g5rt.appliedobjects.ssh.runtime.IMessageList;
import com.e1c.g5rt.appliedobjects.ssh.runtime.SshConnection;
import com.e1c.g5rt.appliedobjects.ssh.runtime.SshException;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSchException;

/**
 * Класс для подключения Jsch-канала с возможностью задания таймаута ожидания
 * выполнения операции
 * 
 */
public final class JschChannelConnector implements Runnable {

	private final Channel channel;
	private JSchException connectError;

	/**
	 * Runs channel.connect() on its own thread and waits at most 1000 ms for it.
	 */
	public static void connect(SshConnection sshConnection, Channel channel) throws SshException {
		JschChannelConnector connector = new JschChannelConnector(channel);
		Thread connectThread = new Thread(connector);
		connectThread.start();
		try {
			connectThread.join(1000);
		} catch (InterruptedException e) {
			throw new SshException(IMessageList.Messages.error_opening_channel(sshConnection.toString()), e);
		}
		if (connectThread.isAlive()) {
			// Still connecting after the wait counts as failure; the worker is interrupted, the channel
			// is disconnected so it does not stay on the session, and no cause is attached.
			connectThread.interrupt();
			channel.disconnect();
			throw new SshException(IMessageList.Messages.error_opening_channel(sshConnection.toString()), null);
		}
		// Read only once the worker has finished, so join makes its write of connectError visible
		// here.
		if (connector.connectError != null)
			throw new SshException(IMessageList.Messages.error_opening_channel(sshConnection.toString()), connector.connectError);
	}

	private JschChannelConnector(Channel channel) {
		this.channel = channel;
	}

	@Override
	public void run() {
		try {
			channel.connect();
		} catch (JSchException e) {
			connectError = e;
		}
	}

}
