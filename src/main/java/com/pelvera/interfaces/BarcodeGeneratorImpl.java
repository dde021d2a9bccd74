/*
 * Contract for a backend that carries out the work described by a CodeGeneratorTask.
 */
package com.pelvera.interfaces;

import com.pelvera.data.CodeGeneratorTask;

public interface BarcodeGeneratorImpl
{
	void generate(CodeGeneratorTask codeGeneratorTask);
}
