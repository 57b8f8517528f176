/*
 * Single-constant enum that serves as the SSH connection platform type.
 */
package com.e1c.g5rt.appliedobjects.ssh.common;

import com.e1c.g5rt.types.IG5Type;

/**
 * Тип «SSH-соединение».
 */
public enum SshConnectionType implements IG5Type
{
	INSTANCE
}
