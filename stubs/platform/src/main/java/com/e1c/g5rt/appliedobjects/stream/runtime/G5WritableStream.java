// Заменитель (stand-in) среды исполнения платформы, которая загружает библиотеку SSH; здесь ее нет.
package com.e1c.g5rt.appliedobjects.stream.runtime;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Поток на запись; ошибки ввода-вывода выбрасываются как {@link G5InputOutputException}.
 */
public final class G5WritableStream
{
	private final OutputStream out;

	private G5WritableStream(OutputStream out)
	{
		this.out = out;
	}

	public static G5WritableStream wrap(OutputStream out)
	{
		return new G5WritableStream(out);
	}

	/**
	 * Записывает строку в кодировке UTF-8.
	 */
	public void write(String text)
	{
		try
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new G5InputOutputException(e);
		}
	}

	public void flush()
	{
		try
		{
			out.flush();
		}
		catch (IOException e)
		{
			throw new G5InputOutputException(e);
		}
	}
}
