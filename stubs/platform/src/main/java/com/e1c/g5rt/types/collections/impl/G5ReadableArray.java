// Заменитель (stand-in) среды исполнения платформы, которая загружает библиотеку SSH; здесь ее нет.
package com.e1c.g5rt.types.collections.impl;

import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.collections.iface.IG5ReadableArray;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Массив только для чтения поверх списка.
 */
public final class G5ReadableArray<T> implements IG5ReadableArray<T>
{
	private final List<T> items;

	private G5ReadableArray(List<T> items)
	{
		this.items = Collections.unmodifiableList(items);
	}

	public static <T> G5ReadableArray<T> wrapItems(IG5Type itemType, List<T> items)
	{
		return new G5ReadableArray<>(items);
	}

	@Override
	public Iterator<T> iterator()
	{
		return items.iterator();
	}
}
