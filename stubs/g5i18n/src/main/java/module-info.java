// Заменитель (stand-in) библиотеки локализации платформы; здесь ее нет.
module com.e1c.g5i18n
{
	exports com.e1c.g5i18n;
}
