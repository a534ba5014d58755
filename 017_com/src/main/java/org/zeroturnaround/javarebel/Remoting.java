/*
 * Keeps one process-wide list of RemotingConf entries that callers add to with addConfig and look
 * up by id with findConfig.
 */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.Vector;

public class Remoting {
	public static final String pluginId = "remoting_plugin";

	private static final List confs = new Vector();
	
	public static final RemotingConf findConfig(String id) {
		if (id == null) {
			return null;
		}
		
		for (int i = 0; i < confs.size(); i++) {
			RemotingConf conf = (RemotingConf) confs.get(i);
			
			// The scan returns the first entry whose id matches, so when ids repeat, later
			// additions are never found.
			if (conf.id.equals(id)) {
				return conf;
			}
		}
		
		return null;
	}
	
	public static final void addConfig(RemotingConf newConf) {
		confs.add(newConf);
	}
}
