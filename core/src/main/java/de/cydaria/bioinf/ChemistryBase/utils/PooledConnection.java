package de.cydaria.bioinf.ChemistryBase.utils;

import java.util.function.Consumer;

/**
 * A connection borrowed from a pool. Closing it hands the connection back to the pool (once);
 * the connection itself stays open.
 */
public class PooledConnection<T> implements AutoCloseable {

    public final T connection;
    private final Consumer<PooledConnection<T>> giveBack;
    private boolean closed = false;

    public PooledConnection(T connection, Consumer<PooledConnection<T>> giveBack) {
        this.connection = connection;
        this.giveBack = giveBack;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        giveBack.accept(this);
    }
}
