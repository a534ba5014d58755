/*
 * Rewrites a relative path whose first segment is one of the given names by turning that segment's
 * '_' into '.'. For example, with "web_war" in the set, "web_war/index.jsp" becomes
 * "web.war/index.jsp"; other paths are returned unchanged.
 */
package com.talnolio.javarebel;

import java.util.Set;

class DirectoryNameMapper implements NameMapper {

	private final Set names;
	
	private final GlassFish2EarDirectory owner;

	DirectoryNameMapper(GlassFish2EarDirectory owner, Set names) {
		this.owner = owner;
		this.names = names;
	}

	public String map(String name) {
		String first = StringUtils.substringBefore(name, "/");

		if (names.contains(first)) {
			return first.replace('_', '.') + name.substring(first.length());
		} else {
			return name;
		}
	}

}
