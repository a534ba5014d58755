/*
 * Writes a rebel-remote.xml next to each module's rebel.xml, so the module can be used with JRebel
 * remoting. launch walks the project's modules in order. For each one, generateForModule builds a
 * RebelRemoteEditor whose id is the module name. When the shared ProjectState asks for encryption,
 * the editor also gets a public key; an RSA key pair is created and stored in that state on first
 * use and reused on later runs. write then saves the XML inside an IDE write action and reports
 * the result in a popup.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.IoUtil;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GenerateRebelRemoteService {

  public static void generate(Project project) {
    new GenerateRebelRemoteService().launch(project);
  }

  public void launch(final Project project) {
    final ProjectState state = ProjectState.getInstance(project);
    try {
      // A failure on one module ends the loop, so later modules get no file on this run.
      for (Module module : ModuleManager.getInstance(project).getModules()) {
        generateForModule(module, state);
      }
    } catch (NullPointerException ex) {
      PopupManager.create(project).setText("rebel.xml was not found.").setBadColor().execute();
      RebelLog.info("rebel.xml not found.");
    } catch (ArrayIndexOutOfBoundsException e) {
      PopupManager.create(project).setText("No modules found.").setBadColor().execute();
      RebelLog.info("No modules found.");
    }
  }

  private void generateForModule(final Module module, ProjectState state) {
    final VirtualFile source = RebelXmlUtils.findRebelXMLDir(module);
    final File file = new File(source.getPath(), "rebel-remote.xml");
    if (file != null) {
      final RebelRemoteEditor editor = new RebelRemoteEditor();

      if (state.isSecure()) {
        // A fresh pair replaces both keys whenever either one is missing, so the stored private
        // and public keys stay matched.
        if (state.getState().getPrivateKey() == null || state.getState().getPublicKey() == null) {
          RSAHelper.KeyPair keyPair = RSAHelper.generateKeyPair();
          state.getState().setPrivateKey(IoUtil.toHex(keyPair.getPrivate()));
          state.getState().setPublicKey(IoUtil.toHex(keyPair.getPublic()));
          // The editor takes the raw public key bytes, while the state keeps both keys as hex
          // text.
          editor.setPublicKey(keyPair.getPublic());
        } else {
          try {
            editor.setPublicKey(IoUtil.fromHex(state.getState().getPublicKey()));
          } catch (StringIndexOutOfBoundsException e) {
            PopupManager.create(module.getProject()).setText("Public key too short.").setBadColor().execute();
          }
        }
      }
      editor.setId(module.getName());

      write(editor, file, module);
    }
  }

  public void write(final RebelRemoteEditor editor, final File remotingFile, final Module module) {
    // runWriteAction runs the Runnable synchronously, so the file exists, or has failed, before
    // write returns.
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        try {
          editor.generateXml(new BufferedOutputStream(new FileOutputStream(remotingFile)), true);
          // Success is judged by the target being a regular file after generation. A missing file
          // becomes an IOException, so it gets the same error popup and log entry as a write
          // failure.
          if (remotingFile.isFile()) {
            PopupManager.create(module.getProject())
                    .setText("Generated rebel-remote.xml successfully.<br/>" +
                            " You need to deploy it to remote server to be able to use<br/>" +
                            " <a href=\"http://docs.example/software/jrebel/remoting/\">JRebel remotely</a>"
                    ).execute();
          } else {
            throw new IOException("Generating rebel-remote.xml failed.");
          }
        } catch (IOException e) {
          PopupManager.create(module.getProject()).setText(e.getMessage()).setBadColor().execute();
          RebelLog.error(e);
        }
      }
    });
  }
}
