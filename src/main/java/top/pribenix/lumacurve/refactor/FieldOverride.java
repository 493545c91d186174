/*
 * Temporarily replaces a reflected field's value and puts it back on close, for use with
 * try-with-resources. apply reads the original before writing the new value; replace may write
 * again while the scope is open. close restores the original only if the field still holds the
 * last applied value, so a value written elsewhere in between is kept; a second close does
 * nothing.
 */
package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Field;
import java.util.Objects;

final class FieldOverride implements AutoCloseable {
    final Object target;
    final Field field;
    final Object original;
    Object applied;
    boolean closed;

    private FieldOverride(Object target, Field field) throws IllegalAccessException {
        this.target = target;
        this.field = field;
        this.original = field.get(target);
    }

    static FieldOverride apply(Object target, Field field, Object value)
            throws IllegalAccessException {
        FieldOverride override = new FieldOverride(target, field);
        override.replace(value);
        return override;
    }

    void replace(Object value) throws IllegalAccessException {
        if (closed) throw new IllegalStateException("Closed field scope");
        field.set(target, value);
        applied = value;
    }

    @Override
    public void close() throws IllegalAccessException {
        if (closed) return;
        if (Objects.equals(field.get(target), applied)) field.set(target, original);
        closed = true;
    }
}
