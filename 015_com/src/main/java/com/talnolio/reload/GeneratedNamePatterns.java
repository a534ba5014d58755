/*
 * Regular expressions that TypeHierarchy.stripGeneratedSuffix matches against whole class names,
 * recovering a base name from the captured groups; for example, intfPattern turns
 * "a.Foo_abcdef_Intf" into "a.Foo".
 */
package com.talnolio.reload;

import java.util.regex.Pattern;

class GeneratedNamePatterns {
    private GeneratedNamePatterns() {}

    static final Pattern remotePattern = Pattern.compile("(.*\\.)_([^.]*)_Remote");

    static final Pattern intfPattern = Pattern.compile("(.+)_[^.]{6}_Intf");

    static final Pattern ejb31Pattern = Pattern.compile("(.*\\.)__EJB31_Generated__([^.]*)__Intf__");

    static final Pattern accessorPattern = Pattern.compile("(.+)_Accessor_[0-9a-z]*");

    static final Pattern instantiatorPattern = Pattern.compile("(.+)_Instantiator_[0-9a-z]*");
}
