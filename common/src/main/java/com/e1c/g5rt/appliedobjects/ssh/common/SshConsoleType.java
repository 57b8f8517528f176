/*
 * Single-constant enum that serves as the SSH console platform type.
 */
package com.e1c.g5rt.appliedobjects.ssh.common;

import com.e1c.g5rt.types.IG5Type;

/**
 * Тип «Консоль SSH».
 */
public enum SshConsoleType implements IG5Type
{
	INSTANCE
}
