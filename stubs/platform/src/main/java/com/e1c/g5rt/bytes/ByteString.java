// Заменитель (stand-in) среды исполнения платформы, которая загружает библиотеку SSH; здесь ее нет.
package com.e1c.g5rt.bytes;

/**
 * Неизменяемая последовательность байтов.
 */
public final class ByteString
{
	private final byte[] bytes;

	private ByteString(byte[] bytes)
	{
		this.bytes = bytes.clone();
	}

	public static ByteString of(byte[] bytes)
	{
		return new ByteString(bytes);
	}

	public byte[] toByteArray()
	{
		return bytes.clone();
	}
}
