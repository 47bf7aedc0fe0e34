package app.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Singleton class for caching loaded fonts
 */
public class TypefaceCache
{

    public static TypefaceCache instance = null;
    /**
     * The cache is static, so all instances share it; entries are keyed by file name and never
     * removed.
     */
    public static final HashMap cache = new HashMap();

    /**
     * @return Instance of this Singleton object
     */
    public static TypefaceCache getInstance()
    {
        if (instance == null)
        {
            instance = new TypefaceCache();
        }
        return instance;
    }

    /**
     * Retrieve Typeface from cache using a name, or null if it does not exist
     * 
     * @param ctx Context
     * @param typefaceName Name of the Typeface
     * @return The Typeface
     */
    public Typeface getTypeface(Context ctx, String typefaceName)
    {
        // Only these exact file names, case and ".ttf" included, are served; any other name
        // returns null.
        if ("Roboto-Regular.ttf".equals(typefaceName))
        {
            return getRegular(ctx);
        }
        else if ("Roboto-Italic.ttf".equals(typefaceName))
        {
            return getItalic(ctx);
        }
        else if ("Roboto-Medium.ttf".equals(typefaceName))
        {
            return getMedium(ctx);
        }
        else if ("Roboto-MediumItalic.ttf".equals(typefaceName))
        {
            return getMediumItalic(ctx);
        }
        else if ("Roboto-Light.ttf".equals(typefaceName))
        {
            return getLight(ctx);
        }
        else if ("Roboto-LightItalic.ttf".equals(typefaceName))
        {
            return getLightItalic(ctx);
        }
        else if ("Roboto-Thin.ttf".equals(typefaceName))
        {
            return getThin(ctx);
        }
        else if ("Roboto-ThinItalic.ttf".equals(typefaceName))
        {
            return getThinItalic(ctx);
        }
        else if ("Roboto-Bold.ttf".equals(typefaceName))
        {
            return getBold(ctx);
        }
        else if ("Roboto-BoldItalic.ttf".equals(typefaceName))
        {
            return getBoldItalic(ctx);
        }
        return null;
    }

    /**
     * @param ctx Context
     * @return Roboto Light Italic
     */
    public Typeface getLightItalic(Context ctx)
    {
        return loadTypeface(ctx, "Roboto-LightItalic.ttf");
    }

    /**
     * @param ctx Context
     * @return Roboto Light
     */
    public Typeface getLight(Context ctx)
    {
        return loadTypeface(ctx, "Roboto-Light.ttf");
    }

    /**
     * @param ctx Context
     * @return Roboto Medium Italic
     */
    public Typeface getMediumItalic(Context ctx)
    {
        return loadTypeface(ctx, "Roboto-MediumItalic.ttf");
    }

    /**
     * @param ctx Context
     * @return Roboto Medium
     */
    public Typeface getMedium(Context ctx)
    {
        return loadTypeface(ctx, "Roboto-Medium.ttf");
    }

    /**
     * @param ctx Context
     * @return Roboto Italic
     */
    public Typeface getItalic(Context ctx)
    {
        return loadTypeface(ctx, "Roboto-Italic.ttf");
    }

    /**
     * @param ctx Context
     * @return Roboto Regular
     */
    public Typeface getRegular(Context ctx)
    {
        return loadTypeface(ctx, "Roboto-Regular.ttf");
    }

    /**
     * @param ctx Context
     * @return Roboto Thin Italic
     */
    public Typeface getThinItalic(Context ctx)
    {
        return loadTypeface(ctx, "Roboto-ThinItalic.ttf");
    }

    /**
     * @param ctx Context
     * @return Roboto Thin
     */
    public Typeface getThin(Context ctx)
    {
        return loadTypeface(ctx, "Roboto-Thin.ttf");
    }

    /**
     * Load typeface into cache from font asset
     * 
     * @param ctx Context
     * @param typefaceName Name of the Typeface
     * @return The Typeface
     */
    public final Typeface loadTypeface(Context ctx, String typefaceName)
    {
        // On a cache hit the context is not used.
        if (!cache.containsKey(typefaceName))
        {
            try
            {
                // Fonts are read from the "fonts/" assets folder, so the name must match a file
                // there.
                final Typeface t = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + typefaceName);
                cache.put(typefaceName, t);
            } 
            catch (Exception e) {
                // A failed load caches nothing, so each later call tries again and logs again, and
                // null is returned.
                logError(e);
            }
        }

        return (Typeface) cache.get(typefaceName);
    }

    public final void logError(Exception e) {
        // Only the exception message is logged, not the stack trace.
        Log.e("TypefaceCache", "Error finding asset: " + e.getMessage());
    }

    /**
     * @param ctx Context
     * @return Roboto Bold Italic
     */
    public Typeface getBoldItalic(Context ctx)
    {
        return loadTypeface(ctx, "Roboto-BoldItalic.ttf");
    }

    /**
     * @param ctx Context
     * @return Roboto Bold
     */
    public Typeface getBold(Context ctx)
    {
        return loadTypeface(ctx, "Roboto-Bold.ttf");
    }
}
