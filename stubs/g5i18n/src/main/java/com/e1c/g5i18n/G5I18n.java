// Заменитель (stand-in) библиотеки локализации платформы; здесь ее нет.
package com.e1c.g5i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Создает список сообщений по интерфейсу: каждый метод возвращает свой текст {@link Text},
 * в который подставлены аргументы (шаблон {@link MessageFormat}).
 */
public final class G5I18n
{
	/**
	 * Текст сообщения; {0}, {1}... заменяются аргументами метода.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Text
	{
		String value();
	}

	private G5I18n()
	{
	}

	public static <T> T create(Class<T> messageList)
	{
		return messageList.cast(Proxy.newProxyInstance(messageList.getClassLoader(), new Class<?>[] { messageList },
			(proxy, method, args) -> MessageFormat.format(method.getAnnotation(Text.class).value(),
				// числа выводятся как есть, без разделителей разрядов
				args == null ? new Object[0] : Arrays.stream(args).map(String::valueOf).toArray())));
	}
}
