package org.zeroturnaround.javarebel;

import java.util.List;

/**
 * Service interface to be accessed via {@link RequestInfoManagerFactory#getInstance()}.
 *
 */
public interface RequestInfoManager {

	/**
	 * Callers must accept null; SQLDiagnosticsInfoProvider then records a null request id.
	 */
	RequestData getCurrentRequest();
	List getAllRequests();
}
