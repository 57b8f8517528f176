// Заменитель (stand-in) среды исполнения платформы, которая загружает библиотеку SSH; здесь ее нет.
module com.e1c.g5rt.appliedobjects.stream.xbsl.runtime
{
	requires transitive com.google.common;
	requires transitive org.threeten.bp;

	exports com.e1c.annotations;
	exports com.e1c.g5rt.types;
	exports com.e1c.g5rt.types.vals;
	exports com.e1c.g5rt.types.collections.iface;
	exports com.e1c.g5rt.types.collections.impl;
	exports com.e1c.g5rt.utils.common;
	exports com.e1c.g5rt.exceptions.common;
	exports com.e1c.g5rt.bytes;
	exports com.e1c.g5rt.appliedobjects.file.runtime;
	exports com.e1c.g5rt.appliedobjects.stream.runtime;
}
