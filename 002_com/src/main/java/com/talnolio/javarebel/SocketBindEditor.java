/*
 * Rewrites every call named bind inside the instrumented method so it logs the bound host and port
 * on success, and on IOException reports them to SocketBindDiagnostics before rethrowing.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class SocketBindEditor
	extends ExprEditor
{

	final SocketBindProcessor owner;

	SocketBindEditor(final SocketBindProcessor owner)
	{
		this.owner = owner;
	}

	@Override
	public void edit(final MethodCall m) throws CannotCompileException
	{
		if ("bind".equals(m.getMethodName())) {
			// $proceed($$) makes the original call with its arguments, and $_ receives its result.
			m.replace(
				"{" +
					"  try {" +
					"    $_ = $proceed($$);" +
					"    LoggerFactory#getLogger(\"SocketTest\").info(\"Server bound to: \" + $1 + \":\" + $2);" +
					"  } catch (IOException e) {" +
					SocketBindDiagnostics.class.getName() + ".logSocketBindException((java.net.InetAddress)$1, $2);" +
					"    throw e;" +
					"  }" +
					"}");
		}
	}
}
