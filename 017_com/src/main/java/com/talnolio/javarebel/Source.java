/*
 * Base type for application content that can fill a directory; computeChecksum fills a unique temp
 * folder, digests it and always deletes the folder afterwards.
 */
package com.talnolio.javarebel;

import java.io.File;

public abstract class Source {

	public abstract void unpackTo(File targetDir);

	public abstract void packFrom(File sourceDir);
	
	public abstract String getPath();

	public String computeChecksum() {
		File tempFolder = TempFiles.uniqueTempFile("checksum");
		try {
			packFrom(tempFolder);
			return Checksum.checksum(tempFolder);
		}
		finally {
			RebelFileUtil.deleteRecursively(tempFolder);
		}
	}

}
