package org.zeroturnaround.eclipse.debug.types;

import com.sun.jdi.AbsentInformationException;

import java.util.List;

/**
 * Interface used to indicate that current VM is running with Rebel class.
 *
 */
public interface IRebelClassType {
	/**
	 * Returns a list containing all <code>Location</code> instances for this
	 * <code>ClassType</code>. If there is no information available then a 
	 * <code>AbsentInformationException</code> is thrown.
	 * 
	 * @return a list of <code>Location</code> objects
	 * 
	 * @throws AbsentInformationException if there is no information available to
	 * produce a <code>Location</code> objects            
	 * 
	 * @see Location
	 */
	List allLineLocations()	throws AbsentInformationException;
}
