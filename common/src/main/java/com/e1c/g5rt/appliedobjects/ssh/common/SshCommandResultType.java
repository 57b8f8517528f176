/*
 * Single-constant enum that serves as the SSH command result platform type.
 */
package com.e1c.g5rt.appliedobjects.ssh.common;

import com.e1c.g5rt.types.IG5Type;

/**
 * Тип «Результат SSH-команды».
 */
public enum SshCommandResultType implements IG5Type
{
	INSTANCE
}
