/*
 * Deploys files into a JBoss 4 or 5 server by moving them into the default deploy directory and
 * reflectively calling the server object's own deploy(URL). The constructor either uses the
 * default directory right away or waits for a DeployDirUtil listener callback. Both paths go
 * through onDefaultDirUpdate, which records the directory and registers this deployer as the host
 * handler for target.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.HostIntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.DeployDirUtil;

/**
 * Shared code for Deployer implementations in JBoss 4 and 5.
 */
public class JBoss4ApplicationDeployer
implements  ServerDeployer,
        DeployDirUtil.DeployDirListener {

    private static final Logger log = LoggerFactory.getInstance();

    protected final Object target;
    private final Method deployMethod;
    private File deployDir;

    public JBoss4ApplicationDeployer(Object target) throws Exception {
        LoggerFactory.getInstance().log("New JBossApplicationDeployer " + target);
        this.target = target;
        // getDeclaredMethod looks only at the target's own class, not superclasses; if no such
        // method exists, construction fails with NoSuchMethodException.
        this.deployMethod = target.getClass().getDeclaredMethod("deploy", URL.class);
        File file = DeployDirUtil.getDefaultDir();
        if (file == null) {
            DeployDirUtil.addListener(this);
        }
        else {
            onDefaultDirUpdate(file);
        }
        HostIntegrationFactory.getInstance().setUseDefaultDeployerForAllHosts(true);
    }

    public void onDefaultDirUpdate(File defaultDir) {
        // Only the first directory is kept, and later updates are ignored, so the host is
        // registered once per deployer.
        if (deployDir == null) {
            deployDir = defaultDir;
            HostIntegrationFactory.getInstance().registerHost(target, null, this);
        }
    }

    public boolean isDeploySupported() {
        return true;
    }

    public String rename(String location) {
        return null;
    }

    public void deploy(String id, File sourceFile, String hostName) throws Throwable {
        // The file returned from prepareAndMoveDeployment, which lives under deployDir, is turned
        // into a file URL for the server's deploy method.
        deploy(JBossDeployUtil.prepareAndMoveDeployment(sourceFile, deployDir, id, hostName).toURI().toURL());
        log.log("Deployed " + sourceFile);
    }

    private void deploy(URL url) throws Throwable {
        log.log("Deploying " + url);
        try {
            deployMethod.invoke(target, url);
        }
        catch (InvocationTargetException e) {
            // Rethrowing the unwrapped cause makes callers see the server's own exception instead
            // of the reflection wrapper.
            throw e.getTargetException();
        }
    }

}
