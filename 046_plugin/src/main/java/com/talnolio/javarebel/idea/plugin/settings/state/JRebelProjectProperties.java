/*
 * A per-project IntelliJ component that persists one value: whether the missing rebel.xml
 * notification should be shown. It is stored in the project file under the state name given here.
 * The platform calls getState to serialize the object and loadState to copy saved values back, and
 * the lifecycle hooks do nothing.
 */
package com.talnolio.javarebel.idea.plugin.settings.state;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;

@State(
    name = "JRebel Project data",
    storages = {
        @Storage(file = "$PROJECT_FILE$")
    }
)
public class JRebelProjectProperties implements ProjectComponent, PersistentStateComponent<JRebelProjectProperties> {

  private boolean showRebelXmlMissingNotification;

  public JRebelProjectProperties() {
    // by default info notification should be shown
    this.showRebelXmlMissingNotification = true;
  }

  @Override
  public void initComponent() {

  }

  @Override
  public void disposeComponent() {

  }

  @NotNull
  @Override
  public String getComponentName() {
    return JRebelProjectProperties.class.getSimpleName();
  }

  @Override
  public void projectOpened() {

  }

  @Override
  public void projectClosed() {

  }

  public boolean isShowRebelXmlMissingNotification() {
    return showRebelXmlMissingNotification;
  }

  public void setShowRebelXmlMissingNotification(boolean showRebelXmlMissingNotification) {
    this.showRebelXmlMissingNotification = showRebelXmlMissingNotification;
  }

  @Override
  public JRebelProjectProperties getState() {
    return this;
  }

  @Override
  public void loadState(JRebelProjectProperties projectProperties) {
    // This copies the fields onto the existing instance instead of replacing it, so anyone already
    // holding this component sees the loaded values.
    XmlSerializerUtil.copyBean(projectProperties, this);
  }
}
