/*
 * Turns a user-written colour string into an ARGB int by running it as a postfix program over a
 * stack of values, each either a scalar or a four-channel ARGB vector. resolveColor splits the
 * text on one top-level ';', tokenizes each side, and feeds the tokens in order through
 * applyToken, which either runs an operation handler that pops and pushes or pushes a parsed
 * operand. The bright side starts on an empty stack, while the dark side starts with a copy of the
 * bright result. isDark on the passed clock colour picks which result toColor packs back into an
 * int. Malformed input and stack underflow are reported by throwing IllegalArgumentException
 * rather than by returning defaultColor, which is used for null or empty input and as the argument
 * passed to BatteryBarStyle for #batterybar.
 */
package se.alvolix.statusbartweak.runtime.features.clock;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

import se.alvolix.statusbartweak.shell.settings.BatteryBarStyle;

// Evaluates user-authored colour strings as small RPN expressions over a
// colour stack. Operands are "#..." hex colours, "[A,R,G,B]" or "[R,G,B]"
// vectors, numbers and "#batterybar"; operations such as "+", "inv", "max"
// and "clip" accept optional ARGB channel suffixes. An optional dark
// expression after ';' starts from the bright result and is chosen when the
// background colour is dark.
public final class ClockColorResolver {
    /**
     * Every vector uses ARGB order, alpha at index 0 and then red, green and blue; vectorForColor,
     * parseVector, channelsForSuffix and toColor all rely on this layout.
     */
    private static final int CHANNEL_COUNT = 4;
    private static final int CHANNEL_ALPHA = 0;
    private static final int CHANNEL_RED = 1;
    private static final int CHANNEL_GREEN = 2;
    private static final int CHANNEL_BLUE = 3;

    // Resolves one raw clock colour string to an ARGB colour integer.
    public int resolveColor(
            Context context,
            String rawValue,
            int clockColor,
            int defaultColor) {
        return resolveColor(context, rawValue, clockColor, defaultColor, Options.clock());
    }

    // Resolves one raw colour string to an ARGB colour integer with feature
    // specific parsing options.
    public int resolveColor(
            Context context,
            String rawValue,
            int clockColor,
            int defaultColor,
            Options options) {
        // Null or empty text falls back to defaultColor, but whitespace-only text does not: it is
        // trimmed to an empty bright expression later, and evaluating that throws.
        if (isEmpty(rawValue)) {
            return defaultColor;
        }
        // A null Options behaves like the clock preset, which allows #batterybar but not bare hex.
        Options resolvedOptions = options == null ? Options.clock() : options;
        VariantExpressions expressions = splitVariants(rawValue);
        // The bright side must be evaluated first because the dark side begins from its result.
        Value brightValue = evaluateExpression(
                context,
                expressions.brightExpression(),
                null,
                defaultColor,
                resolvedOptions);
        Value selectedValue = brightValue;
        // Text without ';' or with nothing after it, as in "#fff;", keeps the bright result. When
        // a dark part exists it is evaluated even if the bright result is then chosen, so an error
        // in it still throws.
        if (!expressions.darkExpression().isEmpty()) {
            Value darkValue = evaluateExpression(
                    context,
                    expressions.darkExpression(),
                    brightValue,
                    defaultColor,
                    resolvedOptions);
            // Example: for clock colour 0xFF000000 isDark is true and the dark result wins; for
            // 0xFFFFFFFF the bright result is used.
            selectedValue = isDark(clockColor) ? darkValue : brightValue;
        }
        return toColor(selectedValue);
    }

    // Reuses resolver parsing to render colour-preview text.
    public String resolveColorHex(
            Context context,
            String rawValue,
            int clockColor,
            int defaultColor) {
        return colorHex(resolveColor(context, rawValue, clockColor, defaultColor));
    }

    // Reuses resolver parsing with feature options to render preview text.
    public String resolveColorHex(
            Context context,
            String rawValue,
            int clockColor,
            int defaultColor,
            Options options) {
        return colorHex(resolveColor(context, rawValue, clockColor, defaultColor, options));
    }

    // Formats an ARGB integer in concise hex form, omitting an opaque alpha.
    private String colorHex(int color) {
        // Example: 0xFF00FF00 prints as "#00FF00", while 0x8000FF00 keeps its alpha as
        // "#8000FF00".
        if (alpha(color) >= 255) {
            return String.format(Locale.ROOT, "#%06X", color & 0x00FFFFFF);
        }
        return String.format(Locale.ROOT, "#%08X", color);
    }

    // Evaluates one side of an optional bright/dark colour pair.
    private Value evaluateExpression(
            Context context,
            String rawExpression,
            Value initialValue,
            int defaultColor,
            Options options) {
        ArrayList<String> tokens = tokenize(rawExpression);
        ArrayList<Value> stack = new ArrayList<>();
        // Seeding the stack lets a dark expression such as "inv" act directly on the bright
        // colour.
        if (initialValue != null) {
            stack.add(initialValue.copy());
        }
        for (String token : tokens) {
            applyToken(context, stack, token, defaultColor, options);
        }
        // Only the top value becomes the result; anything left below it is ignored, so "#f00 #0f0"
        // yields green.
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Empty colour expression");
        }
        return top(stack).copy();
    }

    // Dispatches one RPN token into the correct stack operation or operand load.
    private void applyToken(
            Context context,
            ArrayList<Value> stack,
            String token,
            int defaultColor,
            Options options) {
        if (isEmpty(token)) {
            return;
        }
        // Operations are tried before operands, so "+" or "max" is never read as a number, while
        // "-5" fails the channel-suffix test and falls through to a numeric operand.
        Operation operation = parseOperation(token);
        if (operation != null) {
            applyOperation(stack, operation);
            return;
        }
        stack.add(parseOperand(context, token, defaultColor, options));
    }

    // Recognizes currently supported stack operations such as inv, +, and clip.
    private Operation parseOperation(String token) {
        String trimmed = token == null ? "" : token.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        char first = trimmed.charAt(0);
        // An arithmetic token is the operator character followed only by channel letters: "+"
        // selects all channels, "*RG" only red and green.
        if ((first == '+' || first == '-' || first == '*' || first == '/' || first == '^')
                && isChannelSuffix(trimmed.substring(1))) {
            return new Operation(String.valueOf(first), channelsForSuffix(trimmed.substring(1)));
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // Names match as prefixes, with the rest taken as a channel suffix, e.g. "invRGB" inverts
        // colour but not alpha. dup takes no suffix, and a name whose remainder is not channel
        // letters, such as "maxi", is skipped and later fails as an operand.
        String[] names = new String[] {"inv", "min", "max", "sqrt", "clip", "dup"};
        for (String name : names) {
            if (lower.startsWith(name)) {
                String suffix = trimmed.substring(name.length());
                if (("dup".equals(name) && !suffix.isEmpty()) || !isChannelSuffix(suffix)) {
                    continue;
                }
                return new Operation(name, channelsForSuffix(suffix));
            }
        }
        return null;
    }

    // Executes one already-recognized colour-stack operation.
    private void applyOperation(ArrayList<Value> stack, Operation operation) {
        switch (operation.name) {
            case "inv":
                applyInvert(stack, operation.channels);
                break;
            case "+":
            case "-":
            case "*":
            case "/":
            case "^":
                applyBinaryMath(stack, operation);
                break;
            case "min":
            case "max":
                applyMinMax(stack, operation);
                break;
            case "sqrt":
                applySqrt(stack, operation.channels);
                break;
            case "clip":
                // clip limits the selected channels of the top entry to 0..255 without rounding
                // and replaces that entry, so the stack depth is unchanged.
                replaceTop(stack, top(stack).clip(operation.channels));
                break;
            case "dup":
                // dup pushes a copy, so later operations on either entry cannot change the other.
                stack.add(top(stack).copy());
                break;
            default:
                throw new IllegalArgumentException("Unknown colour operation");
        }
    }

    // Applies scalar and vector maths while supporting broadcasting between kinds.
    private void applyBinaryMath(ArrayList<Value> stack, Operation operation) {
        // Right is popped first, so "a b -" computes a minus b.
        Value right = pop(stack);
        Value left = pop(stack);
        if (!left.vector && !right.vector) {
            double result = applyBinary(left.number, right.number, operation.name);
            stack.add(Value.number(result));
            return;
        }
        // A scalar operand is broadcast to all four channels. Unselected channels come from the
        // right operand if it is a vector, else from the left: "#ff0000 2 /R" gives
        // [255,127.5,0,0], while "#ff0000 #00ff00 +R" gives [255,255,255,0] with alpha, green and
        // blue taken from the green vector.
        double[] leftValues = left.asVector();
        double[] rightValues = right.asVector();
        double[] result = passThroughVector(left, right);
        boolean[] channels = operation.channels;
        for (int index = 0; index < CHANNEL_COUNT; index++) {
            if (channels[index]) {
                result[index] = applyBinary(leftValues[index], rightValues[index], operation.name);
            }
        }
        stack.add(Value.vector(result));
    }

    // Applies one binary arithmetic operator to two scalars.
    private double applyBinary(double left, double right, String operationName) {
        switch (operationName) {
            case "+":
                return left + right;
            case "-":
                return left - right;
            case "*":
                return left * right;
            case "/":
                // Division by zero is not trapped; the infinity or NaN is later mapped by
                // clipScalar or clampChannel, so a channel holding 1/0 ends as 255 and one holding
                // 0/0 ends as 0.
                return left / right;
            case "^":
                return Math.pow(left, right);
            default:
                throw new IllegalArgumentException("Unknown binary operation");
        }
    }

    // Chooses the vector that supplies the non-selected channels, preferring the right operand.
    private double[] passThroughVector(Value left, Value right) {
        if (right.vector) {
            return right.vectorValues.clone();
        }
        if (left.vector) {
            return left.vectorValues.clone();
        }
        throw new IllegalArgumentException("Missing pass-through vector");
    }

    // Inverts only the selected colour channels while leaving others intact.
    private void applyInvert(ArrayList<Value> stack, boolean[] channels) {
        // Example: plain "inv" turns [255,200,0,0] into [0,55,255,255], making an opaque colour
        // fully transparent, whereas "invRGB" keeps alpha at 255.
        Value value = pop(stack);
        if (!value.vector) {
            throw new IllegalArgumentException("inv requires a vector");
        }
        double[] result = value.vectorValues.clone();
        for (int index = 0; index < CHANNEL_COUNT; index++) {
            if (channels[index]) {
                result[index] = 255.0d - result[index];
            }
        }
        stack.add(Value.vector(result));
    }

    // Supports both min/max reductions and pairwise scalar comparisons.
    private void applyMinMax(ArrayList<Value> stack, Operation operation) {
        Value right = pop(stack);
        // A vector on top is reduced over its selected channels to one scalar and nothing else is
        // popped. Example: "[10,200,30] max" gives 255 because the implied alpha counts, whereas
        // "[10,200,30] maxRGB" gives 200.
        if (right.vector) {
            stack.add(Value.number(extreme(right.vectorValues, operation.channels, "max".equals(operation.name))));
            return;
        }
        Value left = pop(stack);
        if (left.vector) {
            throw new IllegalArgumentException(operation.name + " cannot compare vector with number");
        }
        // Between two scalars the channel suffix has no effect.
        double result = "max".equals(operation.name)
                ? Math.max(left.number, right.number)
                : Math.min(left.number, right.number);
        stack.add(Value.number(result));
    }

    private double extreme(double[] values, boolean[] channels, boolean max) {
        // A null Double marks that no channel has been seen yet, so the first selected channel
        // seeds the result instead of an arbitrary starting value.
        Double result = null;
        for (int index = 0; index < CHANNEL_COUNT; index++) {
            if (!channels[index]) {
                continue;
            }
            if (result == null) {
                result = values[index];
            } else if (max) {
                result = Math.max(result, values[index]);
            } else {
                result = Math.min(result, values[index]);
            }
        }
        if (result == null) {
            throw new IllegalArgumentException("No channels selected");
        }
        return result;
    }

    // Applies square root to the selected scalar or vector channels.
    private void applySqrt(ArrayList<Value> stack, boolean[] channels) {
        Value value = pop(stack);
        // For a scalar the channel suffix is ignored. A negative input gives NaN, which ends as 0
        // when clipped or converted.
        if (!value.vector) {
            stack.add(Value.number(Math.sqrt(value.number)));
            return;
        }
        double[] result = value.vectorValues.clone();
        for (int index = 0; index < CHANNEL_COUNT; index++) {
            if (channels[index]) {
                result[index] = Math.sqrt(result[index]);
            }
        }
        stack.add(Value.vector(result));
    }

    // Loads one operand token as the battery bar colour, hex colour, vector, or number.
    private Value parseOperand(Context context, String token, int defaultColor, Options options) {
        String trimmed = token == null ? "" : token.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Empty colour token");
        }
        // This check must precede the generic '#' branch, whose hex parser would reject the
        // ten-letter body as an unsupported length; it is also refused unless the options allow
        // it.
        if ("#batterybar".equalsIgnoreCase(trimmed)) {
            if (options == null || !options.allowBatteryBarOperand) {
                throw new IllegalArgumentException("#batterybar is not supported here");
            }
            int batteryColor = BatteryBarStyle.resolveCurrentColor(
                    context,
                    defaultColor,
                    defaultColor);
            return Value.vector(vectorForColor(batteryColor));
        }
        if (trimmed.charAt(0) == '#') {
            return Value.vector(vectorForColor(parseHexColor(trimmed)));
        }
        if (trimmed.charAt(0) == '[') {
            return Value.vector(parseVector(trimmed));
        }
        // Bare hex is tried before numbers, so under the batteryBar preset "1000" becomes the
        // colour #1000, expanded to 0x11000000, while "255" stays the number 255.
        if (options != null
                && options.allowBareHexOperand
                && looksLikeBareHex(trimmed)) {
            return Value.vector(vectorForColor(parseHexColor("#" + trimmed)));
        }
        // Double.parseDouble also accepts forms such as "1e2" or "NaN"; non-finite values are
        // handled later by clipping and clampChannel.
        try {
            return Value.number(Double.parseDouble(trimmed));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid colour token", e);
        }
    }

    // Three-digit tokens only count as hex when they contain a letter, so plain numbers stay numbers.
    private boolean looksLikeBareHex(String value) {
        int length = value == null ? 0 : value.length();
        if (length != 3 && length != 4 && length != 6 && length != 8) {
            return false;
        }
        boolean hasLetter = false;
        for (int index = 0; index < length; index++) {
            char current = value.charAt(index);
            if (!isHexDigit(current)) {
                return false;
            }
            if ((current >= 'a' && current <= 'f') || (current >= 'A' && current <= 'F')) {
                hasLetter = true;
            }
        }
        // Example: "0ff" counts as hex, "255" stays a number, and "2550" counts as hex because
        // only three-character tokens need a letter.
        return length != 3 || hasLetter;
    }

    // Parses one [A,R,G,B] or [R,G,B] vector literal into canonical ARGB order.
    private double[] parseVector(String token) {
        String trimmed = token == null ? "" : token.trim();
        if (!trimmed.startsWith("[") || !trimmed.endsWith("]")) {
            throw new IllegalArgumentException("Invalid vector literal");
        }
        String body = trimmed.substring(1, trimmed.length() - 1).trim();
        if (body.isEmpty()) {
            throw new IllegalArgumentException("Empty vector literal");
        }
        // Each element is trimmed by parseNumber, which matters because tokenize keeps spaces
        // inside brackets, so "[ 128, 0 , 255 ]" parses.
        String[] parts = body.split(",");
        if (parts.length != 3 && parts.length != 4) {
            throw new IllegalArgumentException("Vector must have three or four elements");
        }
        double[] result = new double[CHANNEL_COUNT];
        // Three elements mean RGB with alpha 255; four put alpha first. Values are not
        // range-checked here, so "[300,0,0]" keeps red at 300 until it is clipped or converted.
        int offset = parts.length == 4 ? 1 : 0;
        result[CHANNEL_ALPHA] = parts.length == 4 ? parseNumber(parts[0]) : 255.0d;
        for (int index = 0; index < 3; index++) {
            result[index + 1] = parseNumber(parts[index + offset]);
        }
        return result;
    }

    private double parseNumber(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid vector number", e);
        }
    }

    // Tokenizes one RPN expression while preserving bracketed vector literals.
    private ArrayList<String> tokenize(String rawExpression) {
        ArrayList<String> tokens = new ArrayList<>();
        String trimmed = rawExpression == null ? "" : rawExpression.trim();
        StringBuilder current = new StringBuilder();
        boolean inVector = false;
        // Whitespace inside brackets does not split a token, so "[1, 2, 3]" stays one token.
        // Brackets do not nest: the first ']' ends the literal.
        for (int index = 0; index < trimmed.length(); index++) {
            char value = trimmed.charAt(index);
            if (inVector) {
                current.append(value);
                if (value == ']') {
                    inVector = false;
                }
                continue;
            }
            if (value == '[') {
                inVector = true;
                current.append(value);
                continue;
            }
            if (Character.isWhitespace(value)) {
                appendToken(tokens, current);
                continue;
            }
            current.append(value);
        }
        if (inVector) {
            throw new IllegalArgumentException("Unterminated vector literal");
        }
        appendToken(tokens, current);
        return tokens;
    }

    private void appendToken(ArrayList<String> tokens, StringBuilder current) {
        if (current.length() <= 0) {
            return;
        }
        tokens.add(current.toString());
        current.setLength(0);
    }

    // Splits bright and optional dark colour expressions on ';'.
    private VariantExpressions splitVariants(String rawValue) {
        String trimmed = rawValue == null ? "" : rawValue.trim();
        int separator = findVariantSeparator(trimmed);
        if (separator < 0) {
            return new VariantExpressions(trimmed, "");
        }
        // Text before ';' is the bright expression and text after it is the dark one; "; inv"
        // leaves the bright side empty, which throws when evaluated.
        return new VariantExpressions(
                trimmed.substring(0, separator).trim(),
                trimmed.substring(separator + 1).trim());
    }

    private int findVariantSeparator(String value) {
        int separator = -1;
        boolean inVector = false;
        // Semicolons inside brackets are skipped so they cannot split the expression, and a second
        // top-level ';' throws rather than being ignored.
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (inVector) {
                if (current == ']') {
                    inVector = false;
                }
                continue;
            }
            if (current == '[') {
                inVector = true;
                continue;
            }
            if (current == ';') {
                if (separator >= 0) {
                    throw new IllegalArgumentException("Colour expression supports one variant separator");
                }
                separator = index;
            }
        }
        return separator;
    }

    // Uses the background colour to decide whether the dark branch applies.
    private boolean isDark(int backgroundColor) {
        // The luma uses the 0.299/0.587/0.114 weights on 0..255 channels and ignores alpha.
        // Example: 0x808080 gives 128/255 ≈ 0.502, and 1 - 0.502 is not above 0.5, so it is not
        // dark; 0x7F7F7F gives ≈ 0.498 and is dark.
        double luminance = (0.299d * red(backgroundColor) + 0.587d * green(backgroundColor) + 0.114d * blue(backgroundColor)) / 255.0d;
        return (1.0d - luminance) > 0.5d;
    }

    // Accepts both short and long hexadecimal colour literals used by users.
    private int parseHexColor(String token) {
        String expanded = expandHex(token);
        long value;
        try {
            // Six digits get an opaque alpha OR-ed in, while eight digits are read as AARRGGBB. A
            // long is needed because eight hex digits can exceed the positive int range; the cast
            // keeps the low 32 bits, so "#80FF0000" becomes 0x80FF0000.
            value = Long.parseLong(expanded, 16);
            if (expanded.length() == 6) {
                value |= 0xFF000000L;
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid colour literal", e);
        }
        return (int) value;
    }

    // Expands #RGB and #RGBA forms before converting them into ARGB integers.
    private String expandHex(String token) {
        String trimmed = token == null ? "" : token.trim();
        if (trimmed.isEmpty() || trimmed.charAt(0) != '#') {
            throw new IllegalArgumentException("Expected colour literal");
        }
        String value = trimmed.substring(1);
        // Each of three or four digits is doubled, and four-digit input is then read as AARRGGBB,
        // so its first digit is alpha: "#f00" becomes FF0000 (opaque red) and "#8f00" becomes
        // 88FF0000.
        if (value.length() == 3 || value.length() == 4) {
            StringBuilder expanded = new StringBuilder(value.length() * 2);
            for (int index = 0; index < value.length(); index++) {
                expanded.append(value.charAt(index)).append(value.charAt(index));
            }
            value = expanded.toString();
        } else if (value.length() != 6 && value.length() != 8) {
            throw new IllegalArgumentException("Unsupported colour literal length");
        }
        // Checking every digit first also keeps out the leading '+' or '-' that Long.parseLong
        // would accept.
        for (int index = 0; index < value.length(); index++) {
            if (!isHexDigit(value.charAt(index))) {
                throw new IllegalArgumentException("Invalid colour literal");
            }
        }
        return value.toUpperCase(Locale.ROOT);
    }

    private double[] vectorForColor(int color) {
        return new double[] {alpha(color), red(color), green(color), blue(color)};
    }

    // Converts the internal four-channel working value back to one ARGB int.
    private int toColor(Value value) {
        // A scalar result becomes an opaque grey: 128 gives 0xFF808080.
        double[] values = value.vector
                ? value.vectorValues
                : new double[] {255.0d, value.number, value.number, value.number};
        return argb(
                clampChannel(values[CHANNEL_ALPHA]),
                clampChannel(values[CHANNEL_RED]),
                clampChannel(values[CHANNEL_GREEN]),
                clampChannel(values[CHANNEL_BLUE]));
    }

    /**
     * Rounds to the nearest integer and limits the range, with NaN read as 0: 127.5 gives 128, 300
     * gives 255 and -4 gives 0.
     */
    private int clampChannel(double value) {
        if (Double.isNaN(value)) {
            return 0;
        }
        if (value == Double.POSITIVE_INFINITY) {
            return 255;
        }
        if (value == Double.NEGATIVE_INFINITY) {
            return 0;
        }
        return Math.max(0, Math.min(255, (int) Math.round(value)));
    }

    /**
     * An empty suffix selects all four channels; otherwise only the listed letters are selected,
     * in any order or case, so "br" equals "RB" and a repeated letter is harmless.
     */
    private boolean[] channelsForSuffix(String suffix) {
        if (isEmpty(suffix)) {
            return new boolean[] {true, true, true, true};
        }
        boolean[] channels = new boolean[] {false, false, false, false};
        String upper = suffix.toUpperCase(Locale.ROOT);
        for (int index = 0; index < upper.length(); index++) {
            switch (upper.charAt(index)) {
                case 'A':
                    channels[CHANNEL_ALPHA] = true;
                    break;
                case 'R':
                    channels[CHANNEL_RED] = true;
                    break;
                case 'G':
                    channels[CHANNEL_GREEN] = true;
                    break;
                case 'B':
                    channels[CHANNEL_BLUE] = true;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid channel suffix");
            }
        }
        return channels;
    }

    // Checks whether a suffix contains only ARGB channel letters.
    private boolean isChannelSuffix(String value) {
        // An empty string passes, which is how a bare "+" or "inv" comes to select every channel.
        if (value == null) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char current = Character.toUpperCase(value.charAt(index));
            if (current != 'A' && current != 'R' && current != 'G' && current != 'B') {
                return false;
            }
        }
        return true;
    }

    private Value top(ArrayList<Value> stack) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Colour stack underflow");
        }
        return stack.get(stack.size() - 1);
    }

    /**
     * Underflow, such as "+" with fewer than two values on the stack, is reported as
     * IllegalArgumentException like any other parse error.
     */
    private Value pop(ArrayList<Value> stack) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Colour stack underflow");
        }
        return stack.remove(stack.size() - 1);
    }

    private void replaceTop(ArrayList<Value> stack, Value value) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Colour stack underflow");
        }
        stack.set(stack.size() - 1, value);
    }

    private boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private boolean isHexDigit(char value) {
        return (value >= '0' && value <= '9')
                || (value >= 'a' && value <= 'f')
                || (value >= 'A' && value <= 'F');
    }

    /**
     * The extractors use unsigned shifts and an 8-bit mask, so alpha comes out as 0..255 even when
     * the packed int is negative.
     */
    private int alpha(int color) {
        return (color >>> 24) & 0xFF;
    }

    private int red(int color) {
        return (color >>> 16) & 0xFF;
    }

    private int green(int color) {
        return (color >>> 8) & 0xFF;
    }

    private int blue(int color) {
        return color & 0xFF;
    }

    /**
     * Masking each argument to 8 bits keeps one channel from spilling into the next.
     */
    private int argb(int alpha, int red, int green, int blue) {
        return ((alpha & 0xFF) << 24)
                | ((red & 0xFF) << 16)
                | ((green & 0xFF) << 8)
                | (blue & 0xFF);
    }

    /**
     * Only one payload is meaningful per Value: number when vector is false, vectorValues when it
     * is true. The vector factory and copy clone the array, so a stack entry does not share its
     * channel array with the array it was built from.
     */
    private static final class Value {
        final boolean vector;
        final double number;
        final double[] vectorValues;

        private Value(boolean vector, double number, double[] vectorValues) {
            this.vector = vector;
            this.number = number;
            this.vectorValues = vectorValues;
        }

        static Value number(double value) {
            return new Value(false, value, null);
        }

        static Value vector(double[] values) {
            if (values == null || values.length != CHANNEL_COUNT) {
                throw new IllegalArgumentException("Invalid vector value");
            }
            return new Value(true, 0.0d, values.clone());
        }

        Value copy() {
            return vector ? vector(vectorValues) : number(number);
        }

        /**
         * Scalars broadcast to all four channels, alpha included, which is why "#ff0000 0.5 *"
         * also halves alpha to 127.5.
         */
        double[] asVector() {
            if (vector) {
                return vectorValues.clone();
            }
            return new double[] {number, number, number, number};
        }

        Value clip(boolean[] channels) {
            if (!vector) {
                return number(clipScalar(number));
            }
            double[] result = vectorValues.clone();
            for (int index = 0; index < CHANNEL_COUNT; index++) {
                if (channels[index]) {
                    result[index] = clipScalar(result[index]);
                }
            }
            return vector(result);
        }

        private double clipScalar(double value) {
            if (Double.isNaN(value)) {
                return 0.0d;
            }
            if (value == Double.POSITIVE_INFINITY) {
                return 255.0d;
            }
            if (value == Double.NEGATIVE_INFINITY) {
                return 0.0d;
            }
            return Math.max(0.0d, Math.min(255.0d, value));
        }
    }

    /**
     * channels is a four-flag mask in ARGB order, as built by channelsForSuffix.
     */
    private record Operation(String name, boolean[] channels) {
    }

    private record VariantExpressions(String brightExpression, String darkExpression) {
    }

    /**
     * The constructor is private, so only clock() and batteryBar() create instances. The clock
     * preset allows the #batterybar operand but no bare hex, and the batteryBar preset does the
     * reverse.
     */
    public static final class Options {
        private final boolean allowBatteryBarOperand;
        private final boolean allowBareHexOperand;

        private Options(boolean allowBatteryBarOperand, boolean allowBareHexOperand) {
            this.allowBatteryBarOperand = allowBatteryBarOperand;
            this.allowBareHexOperand = allowBareHexOperand;
        }

        public static Options clock() {
            return new Options(true, false);
        }

        public static Options batteryBar() {
            return new Options(false, true);
        }
    }
}
