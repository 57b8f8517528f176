/*
 * Single-constant enum that serves as the SFTP connection platform type.
 */
package com.e1c.g5rt.appliedobjects.ssh.common;

import com.e1c.g5rt.types.IG5Type;

/**
 * Тип «SFTP-соединение».
 */
public enum SftpConnectionType implements IG5Type
{
	INSTANCE
}
