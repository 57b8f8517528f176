package com.e1c.g5rt.appliedobjects.ssh.runtime;

/**
 * Провайдер разрешений на SSH-соединения. Реализацию передает вызывающая сторона (платформа).
 */
public interface ISshPermissionProvider
{
	/**
	 * Проверяет, можно ли подключиться; если нельзя, выбрасывает исключение.
	 *
	 * @param server адрес SSH сервера
	 * @param port   порт
	 * @param user   пользователь на сервере
	 */
	void checkCanConnect(String server, int port, String user);
}
