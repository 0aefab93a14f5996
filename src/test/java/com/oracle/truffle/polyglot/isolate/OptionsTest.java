/*
 * Checks that option descriptors reached through a process isolate connection can be looked up,
 * iterated, converted and validated, and that failures come back as the original exception types.
 * The constructor builds two options, Count and Units, and wraps them in the generated foreign
 * descriptors class. The Count validator and the Units validator both record into the shared
 * validated list, so a test can check which values reached them and in what order. close after
 * each test shuts the connection down, and the last test closes it early.
 */
package com.oracle.truffle.polyglot.isolate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OptionsTest {

    /**
     * JUnit Jupiter creates a new instance for every test method by default, so each test gets its
     * own connection and its own descriptors.
     */
    private final ProcessIsolate toIsolate = ProcessIsolate.connect(PolyglotIsolateForeignFactoryGen::dispatch, PolyglotIsolateForeignFactoryGen::dispatch);
    /**
     * Holds every value the Count and Units validators receive, in order.
     * getIterateConvertAndValidate expects only 7 here, which shows that convert alone does not
     * call a validator.
     */
    private final List<Object> validated = new ArrayList<>();
    private final ForeignOptionDescriptors descriptors;

    OptionsTest() {
        // Count converts with Integer.valueOf. Its validator records the value before the range
        // check, so a refused value such as 11 is still recorded. The accepted range is 1 to 10
        // inclusive.
        OptionType count = new OptionType(Integer::valueOf, (value) -> {
            validated.add(value);
            if ((Integer) value < 1 || (Integer) value > 10) {
                throw new IllegalArgumentException("Count must be from 1 to 10, not " + value + ".");
            }
        });
        // Units turns any string into a one-entry map from that string to an array. The array
        // holds a boolean, byte, short, long, float and double, an enum constant and a null, so
        // the test can check that each element comes back unchanged across the connection.
        OptionType units = new OptionType((value) -> Map.of(value, new Object[]{true, (byte) 1, (short) 2, 3L, 4f, 5d, TimeUnit.SECONDS, null}), validated::add);
        // A LinkedHashMap keeps insertion order, and getIterateConvertAndValidate relies on that
        // when it expects Count before Units from the iterator.
        Map<String, OptionDescriptor> isolateOptions = new LinkedHashMap<>();
        isolateOptions.put("lang.Count", new OptionDescriptor(new OptionKey(count), "lang.Count", "How often to run."));
        isolateOptions.put("lang.Units", new OptionDescriptor(new OptionKey(units), "lang.Units", "The units to report in."));
        // Answers lookups and iteration straight from the map, so get gives null for any name that
        // was not put in it.
        OptionDescriptors isolateDescriptors = new OptionDescriptors() {
            @Override
            public OptionDescriptor get(String optionName) {
                return isolateOptions.get(optionName);
            }

            @Override
            public Iterator<OptionDescriptor> iterator() {
                return isolateOptions.values().iterator();
            }
        };
        // The descriptor set is registered through a reference handle and wrapped as a peer of
        // toIsolate, so calls on descriptors are expected to cross the connection.
        descriptors = ForeignOptionDescriptorsGen.create(Peer.create(toIsolate, ReferenceHandles.create(isolateDescriptors)));
    }

    @AfterEach
    void close() {
        toIsolate.close();
    }

    /**
     * Looks Count up through the foreign descriptors on every call. The isolate-death test expects
     * calls on the returned type to cross the connection too.
     */
    private OptionType countType() {
        return descriptors.get("lang.Count").getKey().getType();
    }

    @Test
    void getIterateConvertAndValidate() {
        OptionDescriptor count = descriptors.get("lang.Count");
        assertEquals("How often to run.", count.getHelp());
        Iterator<OptionDescriptor> all = descriptors.iterator();
        assertEquals("lang.Count", all.next().getName());
        assertTrue(all.hasNext());
        OptionDescriptor units = all.next();
        assertFalse(all.hasNext());
        assertEquals("lang.Units", units.getName());
        // Converting "7" gives the boxed Integer 7. Validating it then adds it to validated, and
        // it is the only entry the last assertion expects.
        Object seven = count.getKey().getType().convert("7");
        count.getKey().getType().validate(seven);
        assertEquals(7, seven);
        Map<?, ?> converted = assertInstanceOf(Map.class, units.getKey().getType().convert("s"));
        assertArrayEquals(new Object[]{true, (byte) 1, (short) 2, 3L, 4f, 5d, TimeUnit.SECONDS, null}, (Object[]) converted.get("s"));
        assertEquals(List.of(7), validated);
    }

    @Test
    void unknownNameGivesNull() {
        assertNull(descriptors.get("lang.Missing"));
    }

    @Test
    void refusedValueArrivesWithItsMessage() {
        // 11 is one above the upper bound of 10, so the validator throws. The test expects the
        // same exception type and message on this side.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> countType().validate(11));
        assertEquals("Count must be from 1 to 10, not 11.", e.getMessage());
    }

    @Test
    void unconvertibleStringArrivesAsTheConvertersException() {
        // Integer.valueOf("seven") throws a NumberFormatException with this standard message, and
        // the test expects it unchanged after the crossing.
        NumberFormatException e = assertThrows(NumberFormatException.class, () -> countType().convert("seven"));
        assertEquals("For input string: \"seven\"", e.getMessage());
    }

    @Test
    void callAfterTheIsolateDiedIsACancelledPolyglotException() {
        // The type is fetched before the close, because after the close the lookup itself would go
        // over a dead connection.
        OptionType type = countType();
        toIsolate.close();
        // After the close, the call is expected to fail with a cancelled PolyglotIsolateException
        // whose cause is the IsolateDeathException.
        IsolateDeathHandlerSupport.PolyglotIsolateException e = assertThrows(IsolateDeathHandlerSupport.PolyglotIsolateException.class, () -> type.convert("7"));
        assertTrue(e.isCancelled());
        assertInstanceOf(IsolateDeathException.class, e.getCause());
    }
}
