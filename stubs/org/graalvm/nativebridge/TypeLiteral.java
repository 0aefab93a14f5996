// Stand-in for nativebridge's TypeLiteral: captures a generic type through an anonymous subclass.
package org.graalvm.nativebridge;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class TypeLiteral<T> {

    private final Type type;

    protected TypeLiteral() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public final Type getType() {
        return type;
    }
}
