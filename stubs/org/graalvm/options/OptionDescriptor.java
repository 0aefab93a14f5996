// Stand-in for the polyglot SDK's OptionDescriptor: an option's name, help text and key.
package org.graalvm.options;

public final class OptionDescriptor {

    private final OptionKey key;
    private final String name;
    private final String help;

    public OptionDescriptor(OptionKey key, String name, String help) {
        this.key = key;
        this.name = name;
        this.help = help;
    }

    public OptionKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getHelp() {
        return help;
    }
}
