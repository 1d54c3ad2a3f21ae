/*
 * Gathers SQL text in one static StringBuilder that all instances share: Select and From append to
 * it, and Eq, Where, filter and stream return the same instance unchanged.
 */
package com.veldenix.app.util;

import com.veldenix.app.classes.Task;

import java.util.function.Predicate;

public class Linq<E>
{
    /**
     * Static, so text appended through any instance, including ones made by separate Create calls,
     * piles up in one buffer.
     */
    static StringBuilder sql = new StringBuilder();

    public static Linq Create()
    {
        return new Linq();
    }

    public Linq Select()
    {
        sql.append("SELECT * ");
        return this;
    }

    public Linq From()
    {
        sql.append("FROM ");
        return this;
    }

    public Linq Eq()
    {
        return this;
    }

    public Linq Where( Predicate<Task> predicate )
    {
        return this;
    }

    public Linq< E > filter( final Predicate< ? super E > predicate ) {
        return this;
    }

    public Linq<E> stream() {
        return this;
    }
}
