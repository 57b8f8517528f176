// Заменитель (stand-in) среды исполнения платформы, которая загружает библиотеку SSH; здесь ее нет.
package com.e1c.g5rt.types;

/**
 * Тип значения платформы.
 */
public interface IG5Type
{
}
