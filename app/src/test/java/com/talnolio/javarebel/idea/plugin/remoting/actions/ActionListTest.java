package com.talnolio.javarebel.idea.plugin.remoting.actions;

import static org.junit.Assert.assertEquals;

import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * The pending actions of a module, as the remoting engine hands them to a sync: one action per
 * file, the one that tells what happened to it last.
 */
public class ActionListTest {

  @Test
  public void aFileModifiedAndThenDeletedIsSentAsDeleted() {
    ActionList list = ActionList.create(null);
    RebelFile file = new RebelFile(new FileSource("/work/app", new File("/work/app/src/A.txt")), "/src/A.txt", ResType.classpath);
    list.addAction(new RebelAction(file, OpType.fileModified), false);
    list.addAction(new RebelAction(file, OpType.fileDeleted), false);

    List<RebelAction> actions = list.makeListOfActions();
    assertEquals(1, actions.size());
    assertEquals(OpType.fileDeleted, actions.get(0).opType);
  }
}
