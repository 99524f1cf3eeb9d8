import java.lang.reflect.Method;

import processing.core.PImage;

/*
 * invokes an image getter by reflection, passing the first two values of p as arguments.
 */

public final class ImageReflector
{
    /**
     * p needs two elements. Any failure, including a non-PImage result or a short p, is printed
     * and returns null.
     */
    public static PImage invokeImage(Object o, Method m, int[] p)
    {
        PImage img = null;
        try
        {
            img = (PImage) m.invoke(o, p[0], p[1]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return img;
    }
    
}
