package com.pelvera.android.dniemanager.exceptions;

/**
 * @brief Exception lanzada cuando la contraseña introducida por el usuario es incorrecta
 */
public class InvalidDniePasswordException extends RuntimeException
{
	/**
	 * The tries count is shown in the message exactly as given.
	 */
	public InvalidDniePasswordException(int tries)
	{
		super("Invalid password. Retries left before DNI is blocked: " + tries);
	}
}
