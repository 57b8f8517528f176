// Заменитель (stand-in) среды исполнения платформы, которая загружает библиотеку SSH; здесь ее нет.
package com.e1c.g5rt.types.vals;

/**
 * Значение, которое можно закрыть.
 */
public interface IG5Closeable extends IG5TypeHolder
{
	void close();

	boolean isClosed();
}
