/*
 * Builds the URL for a BytecodeResource as a privileged action, using the resource name as the
 * spec and a BytecodeStreamHandler bound to that resource. Opening the resulting URL reads the
 * resource's current bytes rather than resolving the name.
 */
package com.talnolio.javarebel;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

class ToUrlAction implements PrivilegedExceptionAction
{
  final BytecodeResource resource;

  ToUrlAction(BytecodeResource resource)
  {
    this.resource = resource;
  }

  public URL toUrl() throws MalformedURLException
  {
    // The null context means the spec is parsed on its own, with the given handler in place of any
    // protocol lookup.
    return new URL(null, resource.name, new BytecodeStreamHandler(resource, null));
  }

  public Object run() throws Exception
  {
    return toUrl();
  }
}
