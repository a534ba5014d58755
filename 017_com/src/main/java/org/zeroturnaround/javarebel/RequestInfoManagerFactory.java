/*
 * Creates one RequestInfoManager when the class is initialized, by reflectively instantiating
 * com.talnolio.javarebel.zG, and hands that same instance to every getInstance caller.
 */
package org.zeroturnaround.javarebel;

import java.util.List;

/**
 * Use this to access RequestInfoManager interface.
 *
 */
public class RequestInfoManagerFactory {
	private static final RequestInfoManager INSTANCE;

	static {
		RequestInfoManager impl = null;

		// Any load or instantiation failure prints the stack trace and rethrows, so initialization
		// of the factory class fails.
		try {
			impl = (RequestInfoManager)Class.forName("com.talnolio.javarebel.zG").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		if (impl == null) {
			impl = getDummyImpl();
		}

		INSTANCE = impl;
	}

	public static RequestInfoManager getInstance() {
		return INSTANCE;
	}

	private static RequestInfoManager getDummyImpl() {
		return new RequestInfoManager() {
			public RequestData getCurrentRequest() {
				return null;
			}
			public List getAllRequests() {
				return null;
			}
		};
	}

}
