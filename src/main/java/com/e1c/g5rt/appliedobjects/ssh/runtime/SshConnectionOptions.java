/*
 * Holds the settings for an SSH connection: a password, an optional private key with its name and
 * passphrase, a single port-forwarding rule, and a known-hosts source given as a file path, a
 * stream, or both. Setters only store values and nothing is validated or connected here. The
 * forwarding rule is kept as an IPortForwarding object. Code in this package gets it through
 * getPortForwarding and installs it on a JSch session with apply.
 */
package com.e1c.g5rt.appliedobjects.ssh.runtime;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.ssh.common.SshConnectionOptionsType;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5ReadableStream;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * Опции ssh сессии
 * 
 */
public final class SshConnectionOptions implements IG5TypeHolder {
	private String password;
	private String keyName, keyPassword;
	private ByteString keyBytes;
	/**
	 * Holds at most one rule. Each forwarding setter replaces whatever the other one set before,
	 * and the field stays null until one of them is called.
	 */
	private IPortForwarding portForwarding;
	private String knownHostsFilePath;
	private G5ReadableStream knownHostsStream;

	@Override
	public IG5Type getG5Type() {
		return SshConnectionOptionsType.INSTANCE;
	}

	public @Nullable String getPassword() {
		return password;
	}

	/**
	 * Задает пароль для подлючения
	 * @param password пароль
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Задает ключ для подключения
	 * @param keyName имя ключа
	 * @param keyBytes данные ключа
	 * @param keyPassword пароль ключа
	 */
	public void setKey(String keyName, ByteString keyBytes, String keyPassword) {
		// Whether a key is present depends on the bytes alone. Passing null bytes also clears the
		// name and passphrase, so hasKey and the three key getters stay consistent.
		if (keyBytes == null) {
			this.keyName = null;
			this.keyBytes = null;
			this.keyPassword = null;
		} else {
			// When bytes are given, a null name or passphrase is stored as an empty string, so
			// these getters never return null while hasKey is true.
			this.keyName = keyName == null ? "" : keyName; //$NON-NLS-1$
			this.keyBytes = keyBytes;
			this.keyPassword = keyPassword == null ? "" : keyPassword; //$NON-NLS-1$
		}
	}
	
	public boolean hasKey() {
		return keyBytes != null;
	}

	public @Nullable String getKeyName() {
		return keyName;
	}

	public @Nullable ByteString getKeyBytes() {
		return keyBytes;
	}

	public @Nullable String getKeyPassword() {
		return keyPassword;
	}

	/**
	 * Задает правило для прокси локального порта
	 * @param localPort локальный порт
	 * @param remoteServer сервер удаленного узла
	 * @param remotePort удаленный порт
	 */
	public void setLocalPortForwarding(int localPort, String remoteServer, int remotePort) {
		portForwarding = new LocalPortForwarding(localPort, remoteServer, remotePort);
	}
	
	/**
	 * Задает правило для прокси удаленного порта
	 * @param remotePort удаленный порт
	 * @param localServer сервер локального узла
	 * @param localPort локальный порт
	 */
	public void setRemotePortForwarding(int remotePort, String localServer, int localPort) {
		portForwarding = new RemotePortForwarding(remotePort, localServer, localPort);
	}
	
	public @Nullable String getPortForwardingInfo() {
		// Returns null when no rule was set; otherwise returns the localized description built by
		// the rule's toString.
		return portForwarding == null ? null : portForwarding.toString();
	}
	
	@Nullable
	final IPortForwarding getPortForwarding() {
		return portForwarding;
	}

	/**
	 * Задает hosts-файл с известными хостами
	 * @param knownHostsFilePath имя файла
	 * @param knownHostsStream поток данных файла
	 */
	public void setKnownHosts(@Nullable String knownHostsFilePath, @Nullable G5ReadableStream knownHostsStream) {
		// Both values are stored exactly as given; either may be null, and neither is read or
		// checked here.
		this.knownHostsFilePath = knownHostsFilePath;
		this.knownHostsStream = knownHostsStream;
	}

	public @Nullable String getKnownHostsFilePath() {
		return knownHostsFilePath;
	}

	public @Nullable G5ReadableStream getKnownHostsStream() {
		return knownHostsStream;
	}
	
	/**
	 * Lets one field hold either forwarding direction; apply installs the rule on an already
	 * opened JSch session and lets any JSchException propagate.
	 */
	interface IPortForwarding {
		void apply(Session jschSession) throws JSchException;
	}
	
	private static class LocalPortForwarding implements IPortForwarding {

		private final int localPort, remotePort;
		private final String remoteServer;

		public LocalPortForwarding(int localPort, String remoteServer, int remotePort) {
			this.localPort = localPort;
			this.remoteServer = remoteServer;
			this.remotePort = remotePort;
		}

		public void apply(Session jschSession) throws JSchException {
			// JSch listens on localPort on this machine and tunnels each accepted connection
			// through the SSH server to remoteServer:remotePort.
			jschSession.setPortForwardingL(localPort, remoteServer, remotePort);
		}
		
		@Override
		public String toString() {
			return IMessageList.Messages.local_port_forwarding_info(localPort, remoteServer, remotePort);
		}
		
	}
	
	private static class RemotePortForwarding implements IPortForwarding {

		private final int remotePort, localPort;
		private final String localServer;

		public RemotePortForwarding(int remotePort, String localServer, int localPort) {
			this.remotePort = remotePort;
			this.localServer = localServer;
			this.localPort = localPort;
		}

		public void apply(Session jschSession) throws JSchException {
			// The SSH server listens on remotePort and tunnels each accepted connection back
			// through this session to localServer:localPort.
			jschSession.setPortForwardingR(remotePort, localServer, localPort);
		}
		
		@Override
		public String toString() {
			return IMessageList.Messages.remote_port_forwarding_info(remotePort, localServer, localPort);
		}
		
	}
}
