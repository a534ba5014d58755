package org.zeroturnaround.eclipse.actions;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class RebelXmlGenerator {

  private RebelXmlGenerator() {
  }

  /** The project of a selection of exactly one resource or project; null otherwise. */
  public static IProject getProjectFromSelection(ISelection selection) {
    if (!(selection instanceof IStructuredSelection) || ((IStructuredSelection) selection).size() != 1) {
      return null;
    }
    Object element = ((IStructuredSelection) selection).getFirstElement();
    if (element instanceof IResource) {
      return ((IResource) element).getProject();
    }
    if (element instanceof IAdaptable) {
      return ((IAdaptable) element).getAdapter(IProject.class);
    }
    return null;
  }
}
