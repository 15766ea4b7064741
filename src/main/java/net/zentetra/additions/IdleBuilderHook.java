/*
 * Keeps IdleBuilder's failures away from the Activity caller: tick failures are logged through
 * Log.throttled and reported as false, and stop failures are dropped silently.
 */
package net.zentetra.additions;

import com.alex.test.village.brain.Activity;

// Entry point for the idle builder. Every method catches RuntimeException and LinkageError and never rethrows:
// on failure tick reports "not handled" (false), so the caller carries on as normal.
public final class IdleBuilderHook
{
    public static boolean tick(Activity.Context ctx)
    {
        try
        {
            // LinkageError is caught too, so a class that fails to load or link also yields false.
            return IdleBuilder.tick(ctx);
        }
        catch (RuntimeException | LinkageError e)
        {
            Log.throttled("Idle builder failed: " + e);
            return false; // not handled here
        }
    }

    public static void stop(Activity.Context ctx)
    {
        try
        {
            IdleBuilder.stop(ctx);
        }
        catch (RuntimeException | LinkageError ignored)
        {
            // stopping must never throw either
        }
    }

    private IdleBuilderHook() {}
}
