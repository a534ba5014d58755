package com.talnolio.javarebel.idea.plugin.broker;

import com.intellij.execution.services.ServiceEventListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.talnolio.javarebel.idea.plugin.broker.ui.BrokerServiceViewContributor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Application service that holds the JRebel brokers (their addresses) that the user added to the
 * Services view.
 */
public class BrokerService {

  private final List<String> brokers = new CopyOnWriteArrayList<>();

  public List<String> getBrokers() {
    return brokers;
  }

  public void setBrokers(List<String> brokers) {
    this.brokers.clear();
    this.brokers.addAll(brokers);
  }

  /** Makes the Services view of every open project rebuild its broker nodes. */
  public void triggerUiRefresh() {
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      if (!project.isDisposed()) {
        project.getMessageBus().syncPublisher(ServiceEventListener.TOPIC)
            .handle(ServiceEventListener.ServiceEvent.createResetEvent(BrokerServiceViewContributor.class));
      }
    }
  }
}
