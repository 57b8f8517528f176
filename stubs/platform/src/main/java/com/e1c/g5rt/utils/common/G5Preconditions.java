// Заменитель (stand-in) среды исполнения платформы, которая загружает библиотеку SSH; здесь ее нет.
package com.e1c.g5rt.utils.common;

public final class G5Preconditions
{
	private G5Preconditions()
	{
	}

	/**
	 * Возвращает аргумент; если он {@code null}, выбрасывает {@link IllegalArgumentException}.
	 */
	public static <T> T checkArgumentNotNull(T argument)
	{
		if (argument == null)
			throw new IllegalArgumentException();
		return argument;
	}
}
