/*
 * Single-constant enum that serves as the SSH connection options platform type.
 */
package com.e1c.g5rt.appliedobjects.ssh.common;

import com.e1c.g5rt.types.IG5Type;

/**
 * Тип «Параметры SSH-соединения».
 */
public enum SshConnectionOptionsType implements IG5Type
{
	INSTANCE
}
