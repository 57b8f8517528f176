// Заменитель (stand-in) среды исполнения платформы, которая загружает библиотеку SSH; здесь ее нет.
package com.e1c.g5rt.types.collections.iface;

/**
 * Массив только для чтения.
 */
public interface IG5ReadableArray<T> extends Iterable<T>
{
}
