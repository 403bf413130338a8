package com.tangosol.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Stand-in for the cache library's Serializer: writes an object to, and reads
 * it from, a data stream.
 */
public interface Serializer
    {
    void serialize(DataOutput out, Object o)
            throws IOException;

    Object deserialize(DataInput in)
            throws IOException;
    }
