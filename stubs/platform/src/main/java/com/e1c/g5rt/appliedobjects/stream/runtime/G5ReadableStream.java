// Заменитель (stand-in) среды исполнения платформы, которая загружает библиотеку SSH; здесь ее нет.
package com.e1c.g5rt.appliedobjects.stream.runtime;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Поток на чтение; ошибки ввода-вывода выбрасываются как {@link G5InputOutputException}.
 */
public final class G5ReadableStream extends FilterInputStream
{
	private G5ReadableStream(InputStream in)
	{
		super(in);
	}

	public static G5ReadableStream wrap(InputStream in)
	{
		return new G5ReadableStream(in);
	}

	@Override
	public int read()
	{
		try
		{
			return super.read();
		}
		catch (IOException e)
		{
			throw new G5InputOutputException(e);
		}
	}

	@Override
	public int read(byte[] b, int off, int len)
	{
		try
		{
			return super.read(b, off, len);
		}
		catch (IOException e)
		{
			throw new G5InputOutputException(e);
		}
	}
}
