/*
 * Single-constant enum that serves as the SFTP file platform type.
 */
package com.e1c.g5rt.appliedobjects.ssh.common;

import com.e1c.g5rt.types.IG5Type;

/**
 * Тип «Файл SFTP».
 */
public enum SftpFileType implements IG5Type
{
	INSTANCE
}
