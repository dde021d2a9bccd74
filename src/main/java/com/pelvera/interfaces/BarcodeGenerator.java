/*
 * Script-callable builder for barcode generation. Each setter takes loose Object arguments and
 * returns the generator so calls can be chained, and generate returns a String and may throw
 * IOException.
 */
package com.pelvera.interfaces;

import com.pelvera.annotations.ScriptAllowed;

import java.io.IOException;

public interface BarcodeGenerator
{
	@ScriptAllowed
	BarcodeGenerator setType				( Object ... oValues			);

	@ScriptAllowed
	BarcodeGenerator setResolution			( Object ... oValues			);

	@ScriptAllowed
	BarcodeGenerator setRotation			( Object ... oValues			);

	@ScriptAllowed
	BarcodeGenerator setLabelVisibility		( Object ... oValues			);

	@ScriptAllowed
	BarcodeGenerator setMargin				( Object ... oValues			);

	@ScriptAllowed
	BarcodeGenerator setDestinationFile		( Object ... oValues			);

	@ScriptAllowed
	String generate		                    ( Object ... oValues            ) throws IOException;
}
