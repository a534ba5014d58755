/*
 * Writes rebel-remote.xml next to the project's rebel.xml. When encryption is on, it first makes
 * sure the project state holds a key pair and puts the public half into the file. launch() finds
 * the directory and fills a RebelRemoteEditor with the key and the project name. write() saves the
 * file inside a write action and reports the outcome in a popup. Once the file exists, the
 * component registered as "remoting" reloads the private key. A missing directory or an index
 * error in the try is reported by popup and log.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.JRebelPopup;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.IoUtil;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *
 * Generating rebel-remote.xml.
 *
 */
public class GenerateRebelRemoteService {

  public static void generate(Project someProject) {
    new GenerateRebelRemoteService().launch(someProject);
  }

  public void launch(final Project someProject) {
    final ProjectState state = ProjectState.getInstance(someProject);

    try {
      // When no directory is found, source.getPath() throws NullPointerException, which the catch
      // below turns into the not-found popup.
      final VirtualFile source = RebelXmlUtils.findRebelXMLSourceDir(someProject);
      final File file = new File(source.getPath(), "rebel-remote.xml");

      if(file != null) {
        RebelRemoteEditor editor = new RebelRemoteEditor();

        if(ProjectState.getInstance(someProject).isSecure()) {
          // If either half is missing, a fresh pair replaces both stored keys, so the stored
          // halves come from the same pair.
          if(state.getState().getPrivateKey() == null || state.getState().getPublicKey() == null) {
            RSAHelper.KeyPair keyPair = RSAHelper.generateKeyPair();
            state.getState().setPrivateKey(IoUtil.toHex(keyPair.getPrivate()));
            state.getState().setPublicKey(IoUtil.toHex(keyPair.getPublic()));
            editor.setPublicKey(keyPair.getPublic());
          } else {
            try {
              editor.setPublicKey(IoUtil.fromHex(state.getState().getPublicKey()));
            } catch (StringIndexOutOfBoundsException e) {
              new JRebelPopup("Public key too short.");
            }
          }
        }
        editor.setId(someProject.getName());
        write(editor, file, someProject);

        // runWriteAction runs the writer before it returns, so this check sees the written file.
        if (file.exists()) {
          // The name matches RemotingComponent.getComponentName().
          RemotingComponent rc = (RemotingComponent) someProject.getComponent("remoting");
          rc.refreshPrivateKey();
        }
      }
    } catch (final NullPointerException e) {
      new JRebelPopup("rebel.xml was not found.", 15000, JRebelPopup.BAD_COLOR);
      e.printStackTrace();
      RebelLog.info("rebel.xml not found.");

    } catch (final ArrayIndexOutOfBoundsException e) {
      new JRebelPopup("No modules found.", 15000, JRebelPopup.BAD_COLOR);
      e.printStackTrace();
      RebelLog.info("No modules found.");
    }
  }

  public void write(final RebelRemoteEditor editor, final File remotingFile, final Project someProject) {
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        try {
          editor.generateXml(new BufferedOutputStream(new FileOutputStream(remotingFile)), true);
          // Success is judged by the target being a regular file after generation.
          if (!remotingFile.isFile()) {
            throw new IOException("Generating rebel-remote.xml failed.");
          } else {
            new JRebelPopup(
                    "Generated rebel-remote.xml successfully.<br/>" +
                    " You need to deploy it to remote server to be able to use<br/>" +
                    " <a href=\"http://vendor.example/software/jrebel/remoting/\">JRebel remotely</a>", 15000);
          }
        } catch (IOException e) {
          new JRebelPopup("Generating rebel-remote.xml failed.", 15000, JRebelPopup.BAD_COLOR);
          RebelLog.error(e);
        }
      }
    });
  }
}
