/**
 * Exports the type enums and passes the stream runtime module on transitively to every module that
 * reads this one.
 */
module com.e1c.g5rt.appliedobjects.ssh.common
{
	requires transitive com.e1c.g5rt.appliedobjects.stream.xbsl.runtime;

	exports com.e1c.g5rt.appliedobjects.ssh.common;
}
