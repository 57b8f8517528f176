/*
 * Holds one entry of an SFTP directory listing. createFromJschEntry copies the directory flag,
 * name, size and modification time from a JSch entry, and the getters derive file or directory
 * status, the name parts and a size that directories do not report.
 */
package com.e1c.g5rt.appliedobjects.ssh.runtime;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.ssh.common.SftpFileType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.google.common.io.Files;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import org.threeten.bp.Instant;

/**
 * Метод {@link SftpConnection#getFileList} возвращает элементы данного типа.
 */
public final class SftpFile implements IG5TypeHolder
{
	private boolean isDirectory;
	private String fileName;
	private Long size;
	private Instant modified;

	static SftpFile createFromJschEntry(ChannelSftp.LsEntry entry)
	{
		SftpATTRS attr = entry.getAttrs();
		var result = new SftpFile();
		result.isDirectory = attr.isDir();
		result.fileName = entry.getFilename();
		result.size = attr.getSize();
		// The SFTP modification time is whole seconds since the epoch, so the Instant has no
		// sub-second part.
		result.modified = Instant.ofEpochSecond(attr.getMTime());
		return result;
	}

	@Override
	public IG5Type getG5Type()
	{
		return SftpFileType.INSTANCE;
	}

	public boolean isFile()
	{
		return !isDirectory;
	}

	public boolean isDirectory()
	{
		return isDirectory;
	}

	public String getName()
	{
		return fileName;
	}

	public String getNameWithoutExtension()
	{
		// Guava splits at the last dot: for "a.tar.gz" this gives "a.tar", and getExtension gives
		// "gz".
		return Files.getNameWithoutExtension(getName());
	}

	public String getExtension()
	{
		return Files.getFileExtension(getName());
	}

	@Nullable
	public Long getSize()
	{
		// Directories report null even though the listing carries a size for them.
		return isDirectory ? null : size;
	}

	public Instant getModified()
	{
		return modified;
	}
}
