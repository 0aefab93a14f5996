// Stand-in for the polyglot SDK's OptionDescriptors: the options of a language or instrument, looked up by name.
package org.graalvm.options;

import java.util.Iterator;

public interface OptionDescriptors {

    /** The option with the name, or null. */
    OptionDescriptor get(String optionName);

    Iterator<OptionDescriptor> iterator();
}
