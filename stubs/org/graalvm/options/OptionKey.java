// Stand-in for the polyglot SDK's OptionKey: the key of an option, holding its type.
package org.graalvm.options;

public final class OptionKey {

    private final OptionType type;

    public OptionKey(OptionType type) {
        this.type = type;
    }

    public OptionType getType() {
        return type;
    }
}
