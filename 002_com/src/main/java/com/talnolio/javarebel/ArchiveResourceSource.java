package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ResourceSource;

/**
 * A resource source that also exposes its underlying sources.
 */
public interface ArchiveResourceSource extends ResourceSource {
	RebelSource[] getSources2();
}
