/*
 * Module component that is the remoting entry point for one module. It owns a
 * RemotingEngineProvider, which builds the RemotingEngine lazily and can rebuild it. synchronize
 * checks the module's JRebel facet before handing work to that engine. reinit drops the engine and
 * builds a new one, and getActionList reads pending actions from the current engine.
 * disposeComponent disposes the provider and clears every field, so no other method may be called
 * afterwards.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleComponent;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.JRebelFacetMissing;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingEngineCantBeStartedException;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingIllegalStateException;

import org.jetbrains.annotations.NotNull;

public class RemotingComponent implements ModuleComponent
{
	private static Log log = LoggerManager.getInstance().getLogger("Remoting");

	private Module module;
	private JRebelFacet facet;
	private RemotingEngineProvider engine;

	public RemotingComponent(Module module)
	{
		this.module = module;
		this.engine = new RemotingEngineProvider(module);
		this.facet = JRebelFacet.getInstance(module);
	}

	/**
	 * The facet is looked up again on every call, so the checks use its current state rather than
	 * the one cached by the constructor. A missing facet reports 3 and a facet not ready for
	 * remoting reports 1 to the SyncResultManager before the exception is thrown.
	 */
	public void synchronize() throws Exception
	{
		this.facet = JRebelFacet.getInstance(module);

		SyncResultManager srm = SyncResultManager.getInstance(module.getProject());

		if(this.facet == null)
		{
			srm.notifyResult(3,module);
			throw new JRebelFacetMissing("JRebel Facet must be enabled to use remoting.");
		}
		if(!this.facet.isReadyToRemote()){
			srm.notifyResult(1,module);
			throw new RemotingIllegalStateException("Configure remoting from JRebel Facet");
		}

		// getEngine() with no argument rebuilds the engine when its file listeners are not
		// initialized, so this call may dispose and replace the previous engine.
		engine.getEngine().synchronize();
	}

	public Module getModule()
	{
		return module;
	}

	/* (non-Javadoc)
	 * @see com.intellij.openapi.module.ModuleComponent#moduleAdded()
	 */
	@Override
	public void moduleAdded() {}

	/* (non-Javadoc)
	 * @see com.intellij.openapi.module.ModuleComponent#initComponent()
	 */
	@Override
	public void initComponent() {}

	/* (non-Javadoc)
	 * @see com.intellij.openapi.module.ModuleComponent#disposeComponent()
	 */
	@Override
	public void disposeComponent()
	{
		module = null;
		engine.dispose();
		engine = null;
		facet = null;
	}

	/* (non-Javadoc)
	 * @see com.intellij.openapi.components.BaseComponent#getComponentName()
	 */
	@Override
	@NotNull
	public String getComponentName()
	{
		return "remoting";
	}

	/* (non-Javadoc)
	 * @see com.intellij.openapi.module.ModuleComponent#projectOpened()
	 */
	@Override
	public void projectOpened()
	{
		if(facet == null)
		{
			return;
		}
		if(facet.getConfigurationProxy().getUrl() == null)
		{
			return;
		}
	}

	/* (non-Javadoc)
	 * @see com.intellij.openapi.module.ModuleComponent#projectClosed()
	 */
	@Override
	public void projectClosed() {}

	/**
	 * @return the actionList
	 */
	public ActionList getActionList()
	{
		try
		{
		    // getEngine(false) builds an engine only when none exists. Any failure to start it is
		    // turned into null, so callers must handle a null list.
		    return engine.getEngine(false).getActionList();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Reinitializes
	 */
	public void reinit()
	{
		// Holding this component's lock keeps two reinit calls from interleaving the dispose of
		// one engine with the build of the next.
		synchronized (this)
		{
			engine.reinit();
			try
			{
				// If the new engine cannot start, only the message is logged and the provider
				// keeps no engine, so the next getEngine call tries again.
				engine.getEngine(); // Inits engine
			}
			catch(RemotingEngineCantBeStartedException e)
			{
				log.log(e.getMessage());
			}
		}
	}
}
