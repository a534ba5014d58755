/*
 * Abstracts a class type's JDI line-location query, which may throw AbsentInformationException.
 */
package org.zeroturnaround.eclipse32.debug.types;

import com.sun.jdi.AbsentInformationException;

import java.util.List;

public interface IRebelClassType {
    List allLineLocations() throws AbsentInformationException;
}
