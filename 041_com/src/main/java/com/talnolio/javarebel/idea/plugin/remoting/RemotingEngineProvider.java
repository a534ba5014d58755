/*
 * Caches one RemotingEngine for a module, built from a remoting Project that IDEAProjectBuilder
 * makes with a module Logger. getEngine() rebuilds the engine when none exists or its file
 * listeners are not initialized; getEngine(false) builds only when none exists. A failed build is
 * logged, and the caller gets RemotingEngineCantBeStartedException. reinit disposes the cached
 * engine, and dispose also drops the module.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingEngineCantBeStartedException;
import com.talnolio.jrebel.remoting.Project;

public class RemotingEngineProvider
{

    private static Log log = LoggerManager.getInstance().getLogger("Remoting");
    private Logger logger;
    private RemotingEngine engine;
    private Module module;

    public RemotingEngineProvider(Module module)
    {
        this.module = module;
        this.logger = new Logger(module);
    }

    public RemotingEngine getEngine(boolean initializeIfNoListeners) throws RemotingEngineCantBeStartedException
    {
        // Example: with scan-all-files set, isListenerInitialized is false, so every
        // getEngine(true) call disposes the current engine and builds a new one.
        if (engine == null || (initializeIfNoListeners && !engine.isListenerInitialized()))
        {
            reinit();
            initEngine();
            if (engine == null)
                throw new RemotingEngineCantBeStartedException();
        }
        return engine;
    }

    private void initEngine()
    {
        try
        {
            Project project = IDEAProjectBuilder.build(module, logger);

            // A null project leaves engine null, which getEngine turns into
            // RemotingEngineCantBeStartedException.
            if (project != null)
            {
                engine = new RemotingEngine(project, module, logger);
            }
        }
        catch (Exception ex)
        {
            log.error(ex);
        }
    }

    public void reinit()
    {
        if (engine != null)
            engine.dispose();
        engine = null;
    }

    public void dispose()
    {
        reinit();
        module = null;
    }

    public RemotingEngine getEngine()  throws RemotingEngineCantBeStartedException
    {
        return getEngine(true);
    }


}
