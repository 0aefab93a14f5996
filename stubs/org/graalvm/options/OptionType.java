// Stand-in for the polyglot SDK's OptionType: converts an option's string value and validates the result.
package org.graalvm.options;

import java.util.function.Consumer;
import java.util.function.Function;

public final class OptionType {

    private final Function<String, Object> converter;
    private final Consumer<Object> validator;

    public OptionType(Function<String, Object> converter, Consumer<Object> validator) {
        this.converter = converter;
        this.validator = validator;
    }

    public Object convert(String value) {
        return converter.apply(value);
    }

    /** Throws an {@link IllegalArgumentException} for a value that is not valid. */
    public void validate(Object value) {
        validator.accept(value);
    }
}
