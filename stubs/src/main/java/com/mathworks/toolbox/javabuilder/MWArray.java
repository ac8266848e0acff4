// Stand-in for the MATLAB Runtime's javabuilder type of the same name (the runtime is a host program
// that is not available here). Only what the project's files call.
package com.mathworks.toolbox.javabuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Base of the MATLAB array types; serialize/deserialize use Java serialization. */
public abstract class MWArray implements Disposable, Serializable
{
    private static final long serialVersionUID = 1L;

    /** Disposes the argument if it is an MWArray (or each element of an array of them). */
    public static void disposeArray(Object array)
    {
        if (array instanceof Disposable) {
            ((Disposable) array).dispose();
        } else if (array instanceof Object[]) {
            for (Object o : (Object[]) array) disposeArray(o);
        }
    }

    @Override
    public void dispose()
    {
        // Java-side data only; nothing native to free.
    }

    public byte[] serialize()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException("cannot serialize array", e);
        }
        return bytes.toByteArray();
    }

    public static MWArray deserialize(byte[] data)
    {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (MWArray) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new IllegalArgumentException("cannot deserialize array", e);
        }
    }
}
