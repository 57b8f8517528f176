// Заменитель (stand-in) среды исполнения платформы, которая загружает библиотеку SSH; здесь ее нет.
package com.e1c.g5rt.types.vals;

import com.e1c.g5rt.types.IG5Type;

/**
 * Значение, знающее свой тип платформы.
 */
public interface IG5TypeHolder
{
	IG5Type getG5Type();
}
