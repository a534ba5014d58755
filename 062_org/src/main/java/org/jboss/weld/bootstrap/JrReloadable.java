/*
 * Bean contract that Weld2Reloader drives: it checks jrIsDirty, calls jrReload on dirty beans,
 * then calls jrReinject after the caches are cleared.
 */
package org.jboss.weld.bootstrap;

import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.javarebel.weld.JrRIBean;

public interface JrReloadable extends JrRIBean
{
	boolean jrIsDirty();

	void jrMarkDirty();

	void jrReinject();

	void jrReload();

	BeanManagerImpl getBeanManager();
}
