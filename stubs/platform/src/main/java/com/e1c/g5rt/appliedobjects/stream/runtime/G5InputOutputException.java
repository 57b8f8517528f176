// Заменитель (stand-in) среды исполнения платформы, которая загружает библиотеку SSH; здесь ее нет.
package com.e1c.g5rt.appliedobjects.stream.runtime;

import java.io.IOException;

/**
 * Ошибка ввода-вывода потока.
 */
public final class G5InputOutputException extends RuntimeException
{
	public G5InputOutputException(IOException cause)
	{
		super(cause.getMessage(), cause);
	}
}
