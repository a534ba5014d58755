/*
 * Gathers changed files of one module and uploads them to a remote server through a remoting
 * Project and Transaction. The constructor attaches one FileHandler to two JNotifyFileListeners,
 * one on the module directory and one on the project base directory, that turns each changed file
 * into a RebelAction in an ActionList. It also registers an autosync TriggerBuffer with the
 * project's RemotingCompilerListener, so a finished compilation calls synchronize when the facet
 * enables autosync. synchronize queues one job on an executor shared by every engine; the job
 * copies URL, key and delete settings from the facet, uploads all pending actions and clears them.
 * disposeNow detaches everything and nulls actions, which isDisposed uses as the disposed flag.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.notifications.EventLog;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.NothingToSynchronizeException;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.configuration.ProjectImpl;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.zeroturnaround.jrebel.client.stats.TimeAmount;

public class RemotingEngine {

	/**
	 * Delay in milliseconds given to the autosync TriggerBuffer.
	 */
	public static final int AUTOSYNC_BUFFER_TIME = 700;

	Log logger;
	/**
	 * Static single-thread executor: sync jobs and deferred disposals of all engines run one at a
	 * time, in submission order.
	 */
	private static Executor executor = Executors.newSingleThreadExecutor();
	private final Project project;
	private Logger log;
	private Listener listener;
	private final Module module;
	private ActionList actions;
	private FileHandler fileListenerHandler;
	private File root;
	/**
	 * True from the moment a job is submitted until that job's finally block. It is volatile
	 * because the caller's thread sets it and the executor thread clears it.
	 */
	private volatile boolean isQueued = false;
	/**
	 * Lets the first synchronize run even with no pending actions. It is set back to true after a
	 * RemotingException.
	 */
	private volatile boolean firstTime = true;
	private JNotifyFileListener moduleListener;
	private JNotifyFileListener projectListener;
	private TriggerBuffer<?> autosyncBuffer;

	/**
	 * Returns false whenever the facet's scan-all-files option is set.
	 * RemotingEngineProvider.getEngine() then rebuilds the engine on every call, and the sync
	 * message falls back to the generic text.
	 */
	public boolean isListenerInitialized()
	{
		JRebelFacet facet = JRebelFacet.getInstance(module);
		if(facet != null && facet.getConfigurationProxy().isScanAllFiles())
			return false;
		return moduleListener.isInitialized() && projectListener.isInitialized();
	}

    /**
     * Constructor
     *
     * @param project the project this engine handles
     * @param log logger to use
     */
	public RemotingEngine(Project project, Module module, Logger log)
	{
		this.project = project;
        this.module = module;
		logger = LoggerManager.getInstance().getLogger("Remoting").personalize(module.getName());
        this.log = log;
        listener = new Listener();
		this.actions = ActionList.create(module);

		this.autosyncBuffer = createAutosyncBuffer();
		// disposeNow unregisters this same buffer instance, so the field must keep the object
		// passed here.
		RemotingCompilerListener.getInstance(module.getProject()).registerAutosync(autosyncBuffer);

		// Any setup failure is only logged, so the engine can exist with no root or listeners.
		try{
			VirtualFile moduleRoot = getModuleDir(module);
			this.root = VfsUtil.virtualToIoFile(moduleRoot);
			fileListenerHandler = getAction();
			moduleListener = JNotifyFileListener.create(moduleRoot.getCanonicalPath(), module);
			projectListener = JNotifyFileListener.create(module.getProject().getBaseDir().getCanonicalPath(), module);
			moduleListener.registerModuleForXmlChanges(module);
			moduleListener.addHandler(fileListenerHandler);
			projectListener.addHandler(fileListenerHandler);
		}
		catch(Exception e){
			logger.error(e);
		}
	}

	private TriggerBuffer<Object> createAutosyncBuffer()
	{
		return new TriggerBuffer<Object>(new TriggerAction<Object>()
		{
			@Override
			public void onTrigger(Collection<Object> data)
			{
				JRebelFacet facet = JRebelFacet.getInstance(module);
				if (facet != null && facet.getConfigurationProxy().isAutosync()){
					try{
						synchronize();
					}
					catch (NothingToSynchronizeException ignore)
					{}
				}
			}
		}, TimeAmount.milliseconds(AUTOSYNC_BUFFER_TIME));
	}

	/**
	 * Returns the directory that holds the module file, refreshed in the virtual file system; the
	 * result is null if that directory cannot be found.
	 */
	private VirtualFile getModuleDir(Module module)
	{
		File file = new File(module.getModuleFilePath());
		file = file.getParentFile();
		return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
	}

	public ActionList getActionList()
	{
		return actions;
	}

	private FileHandler getAction()
	{
		return new FileHandler()
		{
			@Override
			public void provide(Collection<ActionPair> actionPairs)
			{
				// Locks the anonymous handler, not the engine, so only concurrent provide calls on
				// this handler are serialized.
				synchronized (this)
				{
					for (ActionPair pair : actionPairs)
					{
						if (pair == null)
							continue;
						if (pair.getFile() == null)
							continue;
						if (pair.getFile().isDirectory())
						{
							continue;
						}
						else
						{
							RebelAction action = null;
							try
							{
								action = getAction(pair.getFile().getCanonicalPath(), pair.getOpType());
							}
							catch (IOException e)
							{
								logger.error(e);
								continue;
							}
							if (action != null) {
								actions.add(action, pair.getFile().isDirectory());
							}
						}
					}
				}
			}
		};
	}

	private void clearActions()
	{
		logger.debug("clear actions");
		actions.clear();
	}

	private Collection<RebelAction> getActions()
	{
		if (logger.isDebugEnabled())
			logger.debug("getActions | size: " + actions.get().size());
		return actions.get();
	}

	/**
	 * Turns an absolute path into a root-relative path with a leading slash. For example, root
	 * /home/m and path /home/m/src/A.java give "src/A.java", then "/src/A.java". A null is
	 * returned when the rebel configuration maps no RebelFile for the source, and also when a
	 * NullPointerException shows the error popup.
	 */
	protected RebelAction getAction(String path, OpType type)
	{
		try
		{
			String relative = root.toURI().relativize(new File(path).toURI()).getPath();

			if (!relative.startsWith("/"))
			{
				relative = "/" + relative;
			}
			Source fileSource = new FileSource(relative, new File(path));
			RebelFile file = project.getConf().getRebelFile(fileSource);
			if (file == null)
			{
				return null;
			}
			return new RebelAction(file, type);
		}
		catch(NullPointerException e)
		{
			PopupManager.getInstance().create(module.getProject()).setShowAlways().setError().setText("Problem with rebel.xml paths, unable to remote.").execute();
		}
		return null;
	}

	/**
	 * When remoting is not secure, a null key is set on the project instead of the facet's key.
	 */
	protected void refreshPrivateKey()
	{
		logger.debug("refreshPrivateKey:");
		if (!Arrays.equals(project.getPrivateKey(), JRebelFacet.getInstance(module).getPrivateKey()))
		{
			logger.debug("refreshing");
			try
            {
                byte[] key = JRebelFacet.getInstance(module).getPrivateKey();
                if (!JRebelFacet.getInstance(module).getConfigurationProxy().isSecure())
                    key = null;
				project.setPrivateKey(key);
			}
			catch(NullPointerException e)
			{
				log.error(e);
			}
		}
		logger.debug("No refresh needed");
	}

    /**
     * Disposes this engine
     */
	protected void dispose()
	{
		logger.debug("Dispose engine " + module.getName());
		if (!isQueued)
		{
			disposeNow();
			return;
		}
		executor.execute(new Runnable(){
			public void run()
			{
				disposeNow();
			}
		});
	}

	/**
	 * Takes the engine lock, then the project lock, in the same order as synchronize, so disposal
	 * cannot overlap a sync holding them.
	 */
	private synchronized void disposeNow()
	{
		synchronized (project)
		{
			try
			{
				if (moduleListener != null)
				{
					moduleListener.removeHandler(fileListenerHandler);
					projectListener.removeHandler(fileListenerHandler);
					moduleListener.unregisterModuleForXmlChanges(module);
					moduleListener = null;
				}
				RemotingCompilerListener.getInstance(module.getProject()).unregisterAutosync(autosyncBuffer);
				projectListener = null;
				fileListenerHandler = null;
				log = null;
				actions = null;
			}
			catch(Exception e)
			{
				logger.error("Unable to dispose component correctly.");
				logger.error(e);
			}
		}
	}

	/**
	 * Throws NothingToSynchronizeException when nothing is pending, except on the first call. It
	 * returns quietly when the engine is disposed, or reports 2 when a job is already queued. For
	 * example, if two calls come close together, the second finds isQueued set and returns; the
	 * first job still uploads changes added in between, since it reads the list only when it runs.
	 */
	public synchronized void synchronize() throws NothingToSynchronizeException
	{
		synchronized (project)
		{
		if(isDisposed())
            return;
		logger.debug("Sync begin");

		SyncResultManager srm = SyncResultManager.getInstance(module.getProject());

		if (!firstTime && actions.size() == 0)
		{
			srm.notifyResult(2,module);

			EventLog.getInstance().warn("Module synchronization ignored", "JRebel Remoting",module.getName() + " - Nothing to synchronize" );
			throw new NothingToSynchronizeException();
		}
		firstTime = false;

		if (isQueued)
		{
			srm.notifyResult(2, module);
			logger.debug("Already queued, returning.");
			return;
		}
		isQueued = true;
		executor.execute(new Runnable(){
			public void run()
			{
				synchronized (project)
				{
					if(isDisposed())
					{
						log.debug("Can't synchronize - RemotingEngine disposed.");
						return;
					}
					try{
					try{
	                    // An empty URL reports 1 and throws, so control goes to the generic
	                    // handler below.
	                    srm.setFocusedModule(module);
	                    if(JRebelFacet.getInstance(module).getConfigurationProxy().getUrl().trim().isEmpty())
	                    {
	                    	srm.notifyResult(1, module);
	                    	throw new NullPointerException("URL not set");
	                    }
						refreshURL();
						refreshPrivateKey();
						refreshDeleteFiles(project);
				    }
					catch(MalformedURLException e)
					{
						srm.notifyResult(1, module);
						logger.log("Remoting: MalformedURLException");
						return;
					}
					catch(Exception e){
							// The component's reinit disposes this engine while isQueued is still
							// true, so that disposal is queued behind this job and a new engine is
							// built at once.
							RemotingComponent component = (RemotingComponent)module.getComponent(RemotingComponent.class);
							component.reinit();
							srm.notifyResult(1, module);
							return;
					}
					synchronize(srm);
				}
				finally
				{
					// Clears the queued flag once the refresh and upload steps end, whether they
					// succeed or fail, so a later synchronize can queue again.
					isQueued = false;
				}
			  }
			}
		});
	}
	}

	private boolean isDisposed()
	{
		return actions == null;
	}

	/**
	 * Sends every pending action in one transaction and clears the list only after uploadAndCommit
	 * returns normally, so a failed upload keeps the actions for the next attempt. If the facet
	 * lookup fails, url keeps its placeholder text for the messages. Success reports 0 and every
	 * failure path reports 1.
	 */
	private void synchronize(SyncResultManager srm)
	{
		synchronized (project)
		{
			log.debug("Synchronization begin for " + project.getName() + " | filechanges: " + actions.size());

			Transaction t = new Transaction(project);
			t.addListener(listener);
			t.setLogger(log);
			String url = "URL missing";
			try
			{
				url = JRebelFacet.getInstance(module).getConfigurationProxy().getUrl();
			}
			catch(NullPointerException e){ log.error(e); }
			try
			{
				t.begin();
				synchronized (actions)
				{
					StringBuilder strb = new StringBuilder();
					for (RebelAction action : getActions())
					{
						t.addFile(action.rebelFile.getSource(), action.opType);
						strb.append("\n"+action.rebelFile.getSource().getPath());
					}
					// The count is taken before clearing and only picks singular or plural: 1
					// gives "Synchronized 1 file", 3 give "Synchronized 3 files".
					int size = getActions().size();
					t.uploadAndCommit();
					clearActions();
					if(isListenerInitialized() && size > 0)
						EventLog.getInstance().info(module.getName() + " synchronized with " + url, "JRebel Remoting" ,"Synchronized " + size + " file" + (size != 1 ? "s" : "") + ": " + strb.toString());
					else
						EventLog.getInstance().info(module.getName() + " synchronized with " + url, "JRebel Remoting" ,"Synchronized files to server");
				}
				srm.notifyResult(0, module);
			}
			catch (NullPointerException ignore)
			{
				logger.debug("NullPointer Project.getRemoteUrl() == null");
				srm.notifyResult(1, module);
			}
			catch (InterruptedException e)
			{
				logger.error(e);
				srm.notifyResult(1, module);
				EventLog.getInstance().error(module.getName() + " synchronization failed with " + url , "JRebel Remoting" , e.getMessage()  );

			}
			catch (Exception e)
			{
				logger.debug(e);
				srm.notifyResult(1, module);
				String message = "";
				if(e instanceof RemotingException)
				{
					message += RemotingUtils.translate((RemotingException)e);
					// Makes the next synchronize run even if no new file changes arrive.
					firstTime = true;//Force recheck next time
				}
				else
					message += e.getMessage();
				EventLog.getInstance().error(module.getName() + " synchronization failed with " + url , "JRebel Remoting" , message);
			}
		}
	}


	private void refreshDeleteFiles(Project project)
	{
		project.setDeleteFilesOnSync(JRebelFacet.getInstance(module).getConfigurationProxy().isDeleteUnindexed());
	}

	/**
	 * A MalformedURLException propagates to the queued job, which reports 1. The remote URL is
	 * replaced only when its URI differs, and a URISyntaxException leaves the old one in place.
	 */
	private void refreshURL() throws MalformedURLException
	{
		ProjectImpl imp = (ProjectImpl)project;
		URL url = new URL(JRebelFacet.getInstance(module).getConfigurationProxy().getUrl());
		try
		{
			if(!url.toURI().equals(imp.getRemoteUrl().toURI()))
				imp.setRemoteUrl(url);
		} catch (URISyntaxException e)
		{
		}
	}

}
