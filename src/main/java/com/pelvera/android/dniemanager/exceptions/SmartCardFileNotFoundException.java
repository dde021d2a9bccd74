package com.pelvera.android.dniemanager.exceptions;

import com.pelvera.android.dniemanager.tools.DnieTools;

/**
 * @brief Excepción ante un recurso no encontrado en el Smartcard
 */
public final class SmartCardFileNotFoundException extends RuntimeException
{
	/**
	 * The id bytes are shown as hex in the message. The flag false is passed to hexify unchanged.
	 */
	public SmartCardFileNotFoundException(byte[] id)
	{
		super("Fichero no encontrado: " + DnieTools.hexify(id, false));
	}

	public SmartCardFileNotFoundException(String id)
	{
		super("Fichero no encontrado: " + id);
	}
}
