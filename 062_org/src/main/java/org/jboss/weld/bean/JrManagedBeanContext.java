/*
 * Captures the current Glassfish context when built and keeps it with a creational context, so
 * callers can later bracket work with enter and exit on that same captured context.
 */
package org.jboss.weld.bean;

import org.zeroturnaround.javarebel.weld.glassfish.GlassfishUtil;

public class JrManagedBeanContext
{
	private final Object creationalContext;
	private final Object glassfishContext;

	public JrManagedBeanContext( Object creationalContext )
	{
		this.creationalContext = creationalContext;
		glassfishContext = GlassfishUtil.getCurrentContext();
	}

	public Object getCreationalContext()
	{
		return creationalContext;
	}

	public void enter()
	{
		GlassfishUtil.enterContext( glassfishContext );
	}

	public void exit()
	{
		GlassfishUtil.exitContext( glassfishContext );
	}
}
