// Заменитель (stand-in) среды исполнения платформы, которая загружает библиотеку SSH; здесь ее нет.
package com.e1c.g5rt.exceptions.common;

/**
 * Прерывание потока, ставшее непроверяемым исключением.
 */
public final class G5InterruptedException extends RuntimeException
{
	public G5InterruptedException(InterruptedException cause)
	{
		super(cause);
	}
}
