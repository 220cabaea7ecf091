package com.belridex.profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Names the execution context after the current stack trace, leaving out
 * the frames of classes that start with a removal candidate, which are at
 * first this class and the events. The stack
 * style "line" (the default) gives the first remaining frame, "full" gives
 * all remaining frames, one per line.
 */
public class ExecutionContextNameProviderImpl
    implements ExecutionContextNameProvider {

    public static final String STYLE_LINE = "line";
    public static final String STYLE_FULL = "full";

    private final List _removals = new ArrayList ();
    private String _style = STYLE_LINE;

    /**
     * The default removals drop this class and the event classes, so the name points at the code
     * that raised the event rather than at the profiling classes.
     */
    public ExecutionContextNameProviderImpl () {
        addRemovalCandidate (ExecutionContextNameProviderImpl.class.getName ());
        addRemovalCandidate (ProfilingEvent.class.getName ());
        addRemovalCandidate (MethodEnterEvent.class.getName ());
        addRemovalCandidate (MethodExitEvent.class.getName ());
    }

    /**
     * Leave out frames of classes whose name starts with the given prefix.
     */
    public void addRemovalCandidate (String prefix) {
        // Matching is by prefix, so a package name drops every class in it, and a class name also
        // drops its nested and anonymous classes.
        _removals.add (prefix);
    }

    /**
     * Set the stack style: "line" or "full".
     */
    public void setStackStyle (String style) {
        // Only the two known styles are accepted; anything else, null included, throws and keeps
        // the current style.
        if (!STYLE_LINE.equals (style) && !STYLE_FULL.equals (style))
            throw new IllegalArgumentException (style);
        _style = style;
    }

    public String getStackStyle () {
        return _style;
    }

    public String getExecutionContextName () {
        // The first frame is this method itself, which the default removals skip.
        StackTraceElement[] frames = new Throwable ().getStackTrace ();
        StringBuffer buf = new StringBuffer ();
        for (int i = 0; i < frames.length; i++) {
            if (isRemoved (frames[i].getClassName ()))
                continue;
            if (buf.length () > 0)
                buf.append ("\n");
            buf.append (frames[i]);
            // Line style stops at the first kept frame. If every frame is removed, the result is
            // an empty string.
            if (STYLE_LINE.equals (_style))
                break;
        }
        return buf.toString ();
    }

    private boolean isRemoved (String className) {
        for (int i = 0; i < _removals.size (); i++)
            if (className.startsWith ((String) _removals.get (i)))
                return true;
        return false;
    }
}
