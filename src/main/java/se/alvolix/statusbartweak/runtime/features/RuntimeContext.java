/*
 * Holds the Xposed framework handle and the mode-state repository that every feature receives. It
 * writes warning and error logs through the framework under one tag. Nothing is logged when the
 * log gate is off. Messages over the per-entry limit are split into numbered parts that each
 * repeat the short leading prefix. The throwable goes only on the first part.
 */
package se.alvolix.statusbartweak.runtime.features;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.util.Objects;

import se.alvolix.statusbartweak.runtime.mode.ModeStateRepository;

public final class RuntimeContext {
    private static final String LOG_TAG = "StatusBarTweak";
    /**
     * This is the upper bound for one log entry; longer messages are split by logSplit.
     */
    private static final int MAX_LOG_MESSAGE_CHARS = 1800;

    private final XposedInterface framework;
    private final ModeStateRepository modeStateRepository;

    public RuntimeContext(XposedInterface framework, ModeStateRepository modeStateRepository) {
        // Both dependencies are required; a null one throws NullPointerException naming the
        // parameter.
        this.framework = Objects.requireNonNull(framework, "framework");
        this.modeStateRepository = Objects.requireNonNull(modeStateRepository, "modeStateRepository");
    }

    public XposedInterface getFramework() {
        return framework;
    }

    public ModeStateRepository getModeStateRepository() {
        return modeStateRepository;
    }

    public void logWarning(String message, Throwable throwable) {
        logSplit(Log.WARN, message, throwable);
    }

    public void logError(String message, Throwable throwable) {
        logSplit(Log.ERROR, message, throwable);
    }

    private void logSplit(int priority, String message, Throwable throwable) {
        if (!RuntimeLogGate.isEnabled()) {
            return;
        }

        // A null message is logged as empty text instead of failing.
        String safeMessage = message != null ? message : "";
        if (safeMessage.length() <= MAX_LOG_MESSAGE_CHARS) {
            if (throwable != null) {
                framework.log(priority, LOG_TAG, safeMessage, throwable);
            } else {
                framework.log(priority, LOG_TAG, safeMessage);
            }
            return;
        }

        // Example: for 'Feature bootstrap failed: ...' the prefix is 24 chars, so maxBodyChars is
        // 1800-20-24 = 1756. A 4000-char body then gives (4000+1755)/1756 = 3 parts, covering
        // chars 0-1756, 1756-3512 and 3512-4000.
        PrefixParts parts = splitPrefix(safeMessage);
        // Twenty characters are held back for the part label, such as ' [part 1/3]', and the
        // separator.
        int maxBodyChars = Math.max(1, MAX_LOG_MESSAGE_CHARS - 20 - parts.prefix.length());
        int partCount = (parts.body.length() + maxBodyChars - 1) / maxBodyChars;
        // This is the digit count of the total, used to zero-pad both numbers so the labels line
        // up. With 12 parts they run from 01/12 to 12/12.
        int indexWidth = String.valueOf(partCount).length();

        for (int partIndex = 0, offset = 0; partIndex < partCount; partIndex++, offset += maxBodyChars) {
            int end = Math.min(parts.body.length(), offset + maxBodyChars);
            String chunk = parts.prefix
                    + " [part " + leftPad(partIndex + 1, indexWidth)
                    + "/" + leftPad(partCount, indexWidth) + "]"
                    + parts.separator
                    + parts.body.substring(offset, end);
            // The throwable is attached once, so its stack trace is not repeated for every part.
            if (throwable != null && partIndex == 0) {
                framework.log(priority, LOG_TAG, chunk, throwable);
            } else {
                framework.log(priority, LOG_TAG, chunk);
            }
        }
    }

    private PrefixParts splitPrefix(String message) {
        int colon = message.indexOf(':');
        // Only a colon at index 1 to 80 counts as the end of a prefix. Otherwise the whole message
        // becomes the body, with an empty prefix and separator.
        if (colon <= 0 || colon > 80) {
            return new PrefixParts("", "", message);
        }

        String prefix = message.substring(0, colon);
        String body = message.substring(colon + 1);
        String separator = ":";
        // A single space after the colon moves into the separator, so each chunk's body does not
        // start with it.
        if (body.startsWith(" ")) {
            body = body.substring(1);
            separator = ": ";
        }
        return new PrefixParts(prefix, separator, body);
    }

    private String leftPad(int value, int width) {
        String text = String.valueOf(value);
        StringBuilder builder = new StringBuilder(width);
        // Adds leading zeros up to width; a value already that wide comes back unchanged.
        for (int i = text.length(); i < width; i++) {
            builder.append('0');
        }
        builder.append(text);
        return builder.toString();
    }

    private record PrefixParts(String prefix, String separator, String body) {
    }
}
