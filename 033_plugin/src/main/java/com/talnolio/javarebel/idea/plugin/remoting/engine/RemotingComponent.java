package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleComponent;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.JRebelFacetMissing;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingEngineCantBeStartedException;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingIllegalStateException;

import org.jetbrains.annotations.NotNull;

/**
 * Provides Remoting management for a particular module.
 *
 */
public class RemotingComponent implements ModuleComponent {

	/** JRebel log. */
	private static Log log = Log.getInstance("Remoting");

	/** Module for which remoting is tracked. */
	private Module module;
	/** JRebel facet for module, contains access to the project. */
	private JRebelFacet facet;
	/** Live object that is the actual logic for remoting (wrapper on core functions). */
	private RemotingEngineProvider engine;


	/**
	 * Creates a new instance.
	 *
	 * @param module the module for which remoting is being tracked.
	 */
	public RemotingComponent(Module module){
		this.module = module;
		this.engine = new RemotingEngineProvider(module);
		this.facet = JRebelFacet.getInstance(module);
	}

	/**
	 * Forward synchronize call to remoting engine; throws if the facet
	 * is missing or the remote server is not configured.
	 */
	public void synchronize() throws Exception {
		// The facet is looked up again on every call, since it can be added or removed after
		// construction.
		facet = JRebelFacet.getInstance(module);

		SyncResultManager srm = SyncResultManager.getInstance(module.getProject());

		if (facet==null) {
			// The result is reported before throwing, so result listeners hear about it even
			// though the caller gets an exception.
			srm.notifyResult(3, module);
			throw new JRebelFacetMissing("JRebel facet must be added to enable remote server support.");
		}

		if (!facet.isReadyToRemote()){
			srm.notifyResult(1, module);
			throw new RemotingIllegalStateException("Configure remote server from JRebel facet");
		}

		this.engine.getEngine().synchronize();
	}

	/**
	 * Returns the module for which this engine works.
	 * @return the module.
	 */
	public Module getModule(){
		return this.module;
	}

	/**
	 * Project open event callback.
	 */
	public void projectOpened(){
	}

	/**
	 * Project closed event callback.
	 */
	public void projectClosed(){
	}

	/**
	 * Module added event callback.
	 */
	public void moduleAdded(){
	}

	/**
	 * Component initialization.
	 */
	public void initComponent(){
	}

	/**
	 * Component disposal.
	 */
	public void disposeComponent(){
		// No method may run after disposal, because engine and module become null.
		this.module = null;
		this.engine.dispose();
		this.engine = null;
		this.facet = null;
	}

	/**
	 * Creates a new engine instance.
	 */
	public void reinit(){
		// After a reinit the engine is started eagerly; a start failure is logged at info level
		// and not rethrown.
		synchronized (this) {
			engine.reinit();
			try {
				engine.getEngine();
			}
			catch (RemotingEngineCantBeStartedException e){
				// proceed quietly without throwing an error.
				log.info(e.getMessage());
			}
		}
	}

	/**
	 * Return the name of the component.
	 * @return component name string.
	 */
    @NotNull
    public String getComponentName() {
        return "remoting";
    }

	public RemotingEngineProvider getEngineProvider(){
		return this.engine;
	}
}
