/*
 * Rejects any path containing WEB-INF/classes or WEB-INF/lib, normalizing backslashes first so
 * Windows paths match; an exception also yields rejection.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;

class WarFileFilter implements FileFilter
{

	public boolean accept(File f)
	{
		try
		{
			String fileName = f.getPath().replace('\\', '/');
			if (fileName.indexOf("WEB-INF/classes") > -1 || fileName.indexOf("WEB-INF/lib") > -1)
			{
				return false;
			}
			return true;
		}
		catch (Exception e)
		{	
		}
		return false;
	}
}
