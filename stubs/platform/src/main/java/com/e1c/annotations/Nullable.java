// Заменитель (stand-in) среды исполнения платформы, которая загружает библиотеку SSH; здесь ее нет.
package com.e1c.annotations;

/**
 * Значение может быть {@code null}.
 */
public @interface Nullable
{
}
