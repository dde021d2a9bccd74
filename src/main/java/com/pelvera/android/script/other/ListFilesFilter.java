/*
 * Accepts only regular files, so File.listFiles skips directories.
 */
package com.pelvera.android.script.other;

import java.io.File;
import java.io.FileFilter;

public class ListFilesFilter implements FileFilter 
{
	@Override
	
	public boolean accept(File pathname) 
	{
		if (pathname.isFile())
			return true;
		
		return false;
	} 
}
