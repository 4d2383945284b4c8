/*
 * Exercises the colour language of ClockColorResolver. It covers hex and bracket literals, numbers
 * and postfix operators on a stack with channel suffixes, a dark variant after ";", and options
 * that widen what is accepted. resolve() fixes the context to null and the fallback to 0x12345678.
 */
package se.alvolix.statusbartweak.runtime.features.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ClockColorResolverTest {
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    private final ClockColorResolver resolver = new ClockColorResolver();

    private int resolve(String value, int clockColor) {
        // The last argument is the fallback, which is what an empty value resolves to.
        return resolver.resolveColor(null, value, clockColor, 0x12345678);
    }

    @Test
    public void literalsAndStackOperations() {
        assertEquals(0x12345678, resolve("", WHITE));
        assertEquals(0xFFFF00AA, resolve("#F0A", WHITE));
        assertEquals(0x80336699, resolve("#80336699", WHITE));
        assertEquals(0xFF010203, resolve("[1,2,3]", WHITE));
        // Channels clamp only at the end; a scalar broadcasts over the chosen channels.
        assertEquals(0xFFFFFFFF, resolve("#808080 2 *RGB", WHITE));
        // Worked values: 10 - 3 = 7 spread over R, G and B gives 0xFF070707. invRGB turns 0xFF0000
        // into 0x00FFFF. maxRGB of 10, 20 and 30 gives 30 (0x1E) in every channel.
        assertEquals(0xFF070707, resolve("10 3 -", WHITE));
        assertEquals(0xFF00FFFF, resolve("#FF0000 invRGB", WHITE));
        assertEquals(0xFF1E1E1E, resolve("[10,20,30] maxRGB", WHITE));
        // resolveColorHex drops the alpha, so the opaque #FF336699 comes back as six digits.
        assertEquals("#336699", resolver.resolveColorHex(null, "#FF336699", WHITE, 0));
    }

    @Test
    public void theDarkVariantAppliesOnADarkClockColour() {
        // The part after ";" applies only on a dark clock colour: on white, #112233 is kept; on
        // black, it is inverted to #EEDDCC.
        assertEquals(0xFF112233, resolve("#112233; invRGB", WHITE));
        assertEquals(0xFFEEDDCC, resolve("#112233; invRGB", BLACK));
    }

    @Test
    public void optionsDecideBareHexAndBatteryBar() {
        // Hex without "#" is accepted only with Options.batteryBar(). The literal "#batterybar" is
        // still rejected under those options, as are a five-digit hex and a second ";".
        assertEquals(0xFF1A2B3C, resolver.resolveColor(null, "1a2b3c", WHITE, 0,
                ClockColorResolver.Options.batteryBar()));
        assertThrows(IllegalArgumentException.class, () -> resolve("1a2b3c", WHITE));
        assertThrows(IllegalArgumentException.class, () -> resolver.resolveColor(null, "#batterybar",
                WHITE, 0, ClockColorResolver.Options.batteryBar()));
        assertThrows(IllegalArgumentException.class, () -> resolve("#12345", WHITE));
        assertThrows(IllegalArgumentException.class, () -> resolve("#000 ; inv ; inv", WHITE));
    }
}
