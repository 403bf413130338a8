package com.oracle.common.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Stand-in for the cache library's converter collections: an entry set view
 * whose values are converted on the way out (the stand-in cache uses it to
 * hand out stored values in object form).
 */
public final class ConverterCollections
    {
    public static class ConverterEntrySet
            extends AbstractSet<Map.Entry>
        {
        public ConverterEntrySet(Set<Map.Entry> set, Function<Object, Object> convValue)
            {
            f_set       = set;
            f_convValue = convValue;
            }

        public Iterator<Map.Entry> iterator()
            {
            Iterator<Map.Entry> iter = f_set.iterator();
            return new Iterator<Map.Entry>()
                {
                public boolean hasNext()
                    {
                    return iter.hasNext();
                    }

                public Map.Entry next()
                    {
                    Map.Entry e = iter.next();
                    return new AbstractMap.SimpleImmutableEntry(e.getKey(), f_convValue.apply(e.getValue()));
                    }
                };
            }

        public int size()
            {
            return f_set.size();
            }

        private final Set<Map.Entry>            f_set;
        private final Function<Object, Object> f_convValue;
        }
    }
