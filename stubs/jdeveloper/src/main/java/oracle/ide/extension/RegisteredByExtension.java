// Stand-in for the JDeveloper platform class oracle.ide.extension.RegisteredByExtension (no registry serves it); JDeveloper hands in the real one.
// Names the extension (extension.xml id) that registers the annotated class.
package oracle.ide.extension;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RegisteredByExtension {
  String value();
}
