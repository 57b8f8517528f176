// Заменитель (stand-in) среды исполнения платформы, которая загружает библиотеку SSH; здесь ее нет.
package com.e1c.g5rt.appliedobjects.file.runtime;

/**
 * Провайдер разрешений на работу с файловой системой; запрет выражается исключением.
 */
public interface IFileSystemPermissionProvider
{
	void checkFileSystemRead(String path);

	void checkFileSystemWrite(String path);
}
