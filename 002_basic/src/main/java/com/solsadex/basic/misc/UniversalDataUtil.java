/*
 * Builds text forms of objects, compares two objects and copies values between objects by walking
 * arrays, collections, maps and the JavaBean properties found through Introspector. toString and
 * equals recurse into elements and property values, and use a class's own declared toString or
 * equals only at nested levels. copy moves each readable and writable property in one pass.
 * Properties of type Class are skipped everywhere, so getClass is never followed. Reflection
 * failures in toString and copy are logged through LOGGER, while equals lets them propagate.
 */
package com.solsadex.basic.misc;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.sql.Date;
import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * UniversalDataUtil provides toString, equal and copy via reflection without regarding properties which are not bean property.
 *
 */
public class UniversalDataUtil
{
    private static final LoggerIF LOGGER = Logger.getLogger(UniversalDataUtil.class);

    /**
     * Looks at the runtime class alone: getDeclaredMethod ignores inherited methods, so a toString
     * declared on a superclass does not count, and a SecurityException is treated as absence.
     */
    private static boolean toStringExists(Object o)
    {
        try
        {
            o.getClass().getDeclaredMethod("toString", (Class<?>[])null);
            return true;
        }
        catch (@SuppressWarnings("unused") NoSuchMethodException
               | SecurityException e)
        {
            return false;
        }
    }
    /** returns the string representation of an instance of the class provided
     *  attributes names are concatenated and separated by a coma.
     */
    public static String toString(Object o)
    {
        return toString(o, ", ");
    }

    /** returns the string representation of an instance of the class provided
     *  attributes names sare concatenated and separated by the separator passed as argument.
     */
    public static String toString(Object o, String sep)
    {
        // Starts with useDeclaredToString false, so a declared toString on the top-level object is
        // ignored; only nested values are given true.
        return toString(o, sep, false);
    }

    /**
     * Returns null for null, otherwise SimpleName [contents]; for example a nested-free ArrayList
     * of "a" and "b" with ", " gives ArrayList [a, b], since String declares its own toString.
     */
    private static String toString(Object o, String sep, boolean useDeclaredToString)
    {
        StringBuilder sb = new StringBuilder();

        if (o == null)
        {
            return null;
        }
        // Enums always print their own toString, whatever the flag.
        if ((useDeclaredToString && toStringExists(o)) || o.getClass().isEnum())
        {
            return o.toString();
        }
        else if (o.getClass().isArray())
        {
            // Array.get boxes primitive elements, so an int array holding 1 and 2 gives int[] [1,
            // 2].
            for (int i = 0; i < Array.getLength(o); i++)
            {
                if (i>0)
                {
                    sb.append(sep);
                }
                sb.append(toString(Array.get(o,i), sep, true));
            }
        }
        else if (o instanceof Collection)
        {
            boolean first = true;

            for (Object i : (Collection<?>) o)
            {
                if (!first)
                {
                    sb.append(sep);
                }
                first = false;
                // A null element makes the recursive call return null, which StringBuilder appends
                // as the text null.
                sb.append(toString(i, sep, true));
            }
        }
        else if (o instanceof Map)
        {
            Map<?,?> m = (Map<?,?>)o;

            // Entries are concatenated with nothing between them, and the separator is put once in
            // front when the text is non-empty: a map holding a=1 and b=2 with ", " gives HashMap
            // [, {a=1}{b=2}] in the map's iteration order, and an empty map gives HashMap [].
            sb.append(
            m.entrySet()
            .stream()
            .map((final Entry<?,?> entry) -> "{" + toString(entry.getKey(), sep, true) + "=" + toString(entry.getValue(), sep, true) + "}")
            .collect(Collectors.collectingAndThen(Collectors.joining(), (final String input) -> input != null && !input.isEmpty() ? Objects.toString(sep) + input : ""))
            );
        }
        else
        {
            try
            {
                BeanInfo bi = Introspector.getBeanInfo(o.getClass());

                for (PropertyDescriptor pd : bi.getPropertyDescriptors())
                {
                    // Only getters with no parameters are read, and properties typed Class, such
                    // as the one from getClass, are skipped.
                    if  (   (pd.getReadMethod() != null)
                        &&  (   (pd.getReadMethod().getParameterTypes() == null) || (pd.getReadMethod().getParameterTypes().length == 0))
                        &&  (!Class.class.equals(pd.getPropertyType()))
                        )
                    {
                        Object v = pd.getReadMethod().invoke(o, (Object[])null);

                        // Values that ValuesConstants.isNull reports as null are left out together
                        // with their name; the separator precedes every printed property except
                        // the first.
                        if  (!ValuesConstants.isNull(v))
                        {
                            if (sb.length() != 0)
                            {
                                sb.append(sep);
                            }

                            sb.append(pd.getName());
                            sb.append('=');
                            sb.append(toString(v, sep, true));
                        }
                    }
                }
            }
            catch (IllegalAccessException iae)
            {
                LOGGER.warn("toString IllegalAccessException " + o.getClass());

                // Both failure paths return the object's plain toString instead of the bracketed
                // form.
                return o.toString();
            }
            catch (Exception e)
            {
                LOGGER.error("toString", e);

                return o.toString();
            }
        }

        // Inserted last so the class prefix wraps whatever the branches built.
        sb.insert(0, " [");
        sb.insert(0, o.getClass().getSimpleName());
        sb.append("]");
        return sb.toString();
    }

    /**
     * java.sql.Date is accepted without the reflective lookup; any other class counts only if
     * equals(Object) is declared directly on its runtime class.
     */
    private static boolean equalsExists(Object o)
    {
        if (o instanceof Date)
        {
            return true;
        }
        try
        {
            o.getClass().getDeclaredMethod("equals", Object.class);
            return true;
        }
        catch (@SuppressWarnings("unused") NoSuchMethodException
               | SecurityException e)
        {
            return false;
        }
    }

    /**
     * Lengths must match; then each element of o1 must equal at least one element of o2 at any
     * position, so [1,2] and [2,1] compare equal. The search is quadratic in length.
     */
    private static boolean equalsArray(Object o1, Object o2) throws Exception
    {
        int l1 = Array.getLength(o1);
        int l2 = Array.getLength(o2);

        if (l1 != l2)
        {
            return false;
        }

        for (int i = 0; i < l1; i++)
        {
            Object oi1 = Array.get(o1, i);
            boolean found = false;

            for (int j = 0; j < l2; j++)
            {
                if (equals(oi1, Array.get(o2, j), false))
                {
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Top-level entry: o1's own declared equals is skipped, while nested values may still use
     * theirs.
     */
    public static boolean equals(Object o1, Object o2) throws Exception
    {
        return equals(o1, o2, true);
    }

    /** compares the values of 2 objects, it uses any defined {@code equals} method overriden by the given object
     *  either on the object itself (m1.equals(m2)) or on the field values.
     */
    @SuppressWarnings("rawtypes")
    public static boolean equals(Object o1, Object o2, boolean skipEqualsMethod) throws Exception
    {
        if (o1 == null)
        {
            return o2 == null;
        }
        else if (o2 == null)
        {
            return false;
        }
        else if ((o1 instanceof Comparable) && o1.getClass().equals(o2.getClass()))
        {
            // Reached only when o1 is Comparable and both have exactly the same class, and this
            // check runs before skipEqualsMethod is looked at. A compareTo of 0 counts as equal,
            // so BigDecimal 1.0 and 1.00 match here.
            Comparable c1 = (Comparable) o1;

            return c1.compareTo(o2)==0;
        }
        else if (!skipEqualsMethod && equalsExists(o1))
        {
            // The result is whatever o1's declared equals returns.
            return o1.equals(o2);
        }
        else if (o1.getClass().isArray() && o2.getClass().isArray())
        {
            return equalsArray(o1, o2);
        }
        else if ((o1 instanceof Collection) && (o2 instanceof Collection))
        {
            Collection<?> col1 = (Collection<?>) o1;
            Collection<?> col2 = (Collection<?>) o2;

            // Collections pass through toArray, so a list and a set holding the same elements can
            // compare equal.
            return equalsArray(col1.toArray(), col2.toArray());
        }
        else if ((o1 instanceof Map) && (o2 instanceof Map))
        {
            Map<?,?> m1 = (Map<?,?>) o1;
            Map<?,?> m2 = (Map<?,?>) o2;

            // Same keys, and the values of each key compared the same way as any other values.
            if (m1.size() != m2.size())
            {
                return false;
            }
            for (Entry<?,?> e : m1.entrySet())
            {
                // containsKey relies on m2's own lookup, so keys match by their equals and
                // hashCode; only values use the nested rules.
                if (!m2.containsKey(e.getKey()) || !equals(e.getValue(), m2.get(e.getKey()), false))
                {
                    return false;
                }
            }
            return true;
        }
        else
        {
            // Properties come from o1's class and each getter is invoked on both objects; if o2 is
            // not an instance of the getter's class, invoke throws IllegalArgumentException, which
            // propagates.
            BeanInfo bi = Introspector.getBeanInfo(o1.getClass());

            for (PropertyDescriptor pd : bi.getPropertyDescriptors())
            {
                if  (   (pd.getReadMethod() != null)
                    &&  (pd.getReadMethod().getParameterTypes().length == 0)
                    &&  (!Class.class.equals(pd.getPropertyType()))
                    )
                {
                    Object v1 = pd.getReadMethod().invoke(o1, (Object[])null);
                    Object v2 = pd.getReadMethod().invoke(o2, (Object[])null);

                    if (!equals(v1, v2, false))
                    {
                        return false;
                    }
                }
            }
        }

        // Reached when no property differed, including when the bean has no qualifying property.
        return true;
    }

    /** initializes a new instance to the same value than a given one.
     */
    @SuppressWarnings("rawtypes")
    public static <T> void copy(T from, T to)
    {
        try
        {
            // Only properties with a no-argument getter and a one-argument setter are copied. Each
            // getter result goes straight to the setter, and nothing here duplicates the value.
            BeanInfo bi = Introspector.getBeanInfo(from.getClass());

            for (PropertyDescriptor pd : bi.getPropertyDescriptors())
            {
                if (    (pd.getReadMethod() != null)
                    &&  (pd.getReadMethod().getParameterTypes().length == 0)
                    &&  (pd.getWriteMethod() != null)
                    &&  (pd.getWriteMethod().getParameterTypes().length == 1)
                    &&  (!Class.class.equals(pd.getPropertyType()))
                    )
                {
                    Object value = pd.getReadMethod().invoke(from);

                    pd.getWriteMethod().invoke(to, value);
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a null from or to, is logged with an empty message and ends
            // the loop, leaving the properties already set in place.
            LOGGER.warn("", ex);
        }
    }

    private UniversalDataUtil(){}
}
