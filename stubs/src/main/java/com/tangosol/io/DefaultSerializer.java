/*
 * Writes an object with Java serialization as an int length followed by that many bytes. Reading
 * resolves each class through the given loader, then the thread's context loader, then
 * ObjectInputStream's default, and turns ClassNotFoundException into IOException.
 */
package com.tangosol.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Stand-in for the cache library's DefaultSerializer: Java serialization,
 * written as a length-prefixed block, resolving classes through the given
 * ClassLoader.
 */
public class DefaultSerializer
        implements Serializer
    {
    public DefaultSerializer(ClassLoader loader)
        {
        m_loader = loader;
        }

    public void serialize(DataOutput out, Object o)
            throws IOException
        {
        byte[] ab = toBytes(o);
        out.writeInt(ab.length);
        out.write(ab);
        }

    public Object deserialize(DataInput in)
            throws IOException
        {
        byte[] ab = new byte[in.readInt()];
        in.readFully(ab);
        return fromBytes(ab, m_loader);
        }

    /**
     * Serialize an object to bytes.
     */
    public static byte[] toBytes(Object o)
            throws IOException
        {
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(outBytes))
            {
            out.writeObject(o);
            }
        return outBytes.toByteArray();
        }

    /**
     * Deserialize an object from bytes, resolving classes through the passed
     * loader, then the context loader.
     */
    public static Object fromBytes(byte[] ab, ClassLoader loader)
            throws IOException
        {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(ab))
                {
                protected Class resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException
                    {
                    for (ClassLoader l : new ClassLoader[] {loader, Thread.currentThread().getContextClassLoader()})
                        {
                        if (l != null)
                            {
                            try
                                {
                                return Class.forName(desc.getName(), false, l);
                                }
                            catch (ClassNotFoundException e)
                                {
                                }
                            }
                        }
                    return super.resolveClass(desc);
                    }
                })
            {
            return in.readObject();
            }
        catch (ClassNotFoundException e)
            {
            throw new IOException(e);
            }
        }

    private final ClassLoader m_loader;
    }
