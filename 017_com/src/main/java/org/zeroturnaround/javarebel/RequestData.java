/*
 * Carries one web request's identifying details, fixed at construction, along with an identified
 * flag and end time that callers set afterwards.
 */
package org.zeroturnaround.javarebel;

public class RequestData {

	private final String id;
	private final String method;
	private final String url;
	private final String contextPath;
	private final String ip;
	private final String userAgent;
	private final String toolbarSession;
	private boolean identified = false;

	/**
	 * Start is taken in milliseconds when the object is created, while end stays 0 until setEnd is
	 * called, so end minus start is only a duration after that call.
	 */
	private final long start = System.currentTimeMillis();
	private long end;

	public RequestData(String id, String method, String url, String contextPath, String ip, String userAgent,
		String toolbarSession) {
		this.id = id;
		this.method = method;
		this.url = url;
		this.contextPath = contextPath;
		this.ip = ip;
		this.userAgent = userAgent;
		this.toolbarSession = toolbarSession;
	}

	public String getId() {
		return id;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public long getStart() {
		return start;
	}

	public String getUrl() {
		return url;
	}

	public String getMethod() {
		return method;
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getIp() {
		return ip;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getToolbarSession() {
		return toolbarSession;
	}

	public boolean isIdentified() {
		return identified;
	}

	public void setIdentified(boolean identified) {
		this.identified = identified;
	}
}
