package com.talnolio.javarebel.idea.plugin.external;

import com.talnolio.serversetup.ide.Domain;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;

import java.util.List;

import org.zeroturnaround.common.jvm.JavaVM;

/**
 * Told of the changes to the server setup wizard's data.
 */
public interface DataListener {

  void onServerChange(ContainerInfo info);

  void onDomainChange(List<Domain> domains);

  void onDomainSelected(Domain domain, boolean selected);

  void onDomainJavaRelationChange(Domain domain, JavaVM java);
}
