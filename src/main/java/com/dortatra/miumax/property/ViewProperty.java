/*
 * Defers building a JavaFX property until its first use through property(), get() or set(). As a
 * result, createProperty() runs once per instance, and any listeners it attaches are added only
 * once.
 */
package com.dortatra.miumax.property;

import javafx.beans.property.Property;

public abstract class ViewProperty<T> {

    private transient Property<T> parameterProperty;

    public Property<T> property() {
        if (parameterProperty == null) {
            parameterProperty = createProperty();
        }
        return parameterProperty;
    }

    public T get() {
        if (parameterProperty == null) {
            parameterProperty = createProperty();
        }
        return parameterProperty.getValue();
    }

    public void set(T value) {
        if (parameterProperty == null) {
            parameterProperty = createProperty();
        }
        parameterProperty.setValue(value);
    }

    public abstract Property<T> createProperty();
}
