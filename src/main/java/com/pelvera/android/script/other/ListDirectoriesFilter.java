/*
 * Accepts only paths that are directories, for use with File.listFiles.
 */
package com.pelvera.android.script.other;

import java.io.File;
import java.io.FileFilter;

public class ListDirectoriesFilter implements FileFilter 
{
	@Override
	public boolean accept(File pathname) 
	{
		if(pathname.isDirectory()) 
			return true;
		
		return false;
	} 
}
