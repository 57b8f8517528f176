/**
 * SSH runtime module built on JSch; its readers also get the stream and SSH common modules.
 */
module com.e1c.g5rt.appliedobjects.ssh.runtime
{
	requires jsch;

	// G5 libs
	requires com.e1c.g5i18n;

	// modules
	requires transitive com.e1c.g5rt.appliedobjects.stream.xbsl.runtime;
	requires transitive com.e1c.g5rt.appliedobjects.ssh.common;

	exports com.e1c.g5rt.appliedobjects.ssh.runtime;
}
