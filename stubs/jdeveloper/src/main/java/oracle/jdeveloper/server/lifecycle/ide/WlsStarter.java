// Stand-in for the JDeveloper platform class oracle.jdeveloper.server.lifecycle.ide.WlsStarter (no registry serves it); JDeveloper hands in the real one.
// The starter of the integrated WebLogic server.
package oracle.jdeveloper.server.lifecycle.ide;

import oracle.jdeveloper.runner.JStarter;

public class WlsStarter extends JStarter {
}
