package com.garlemex.servlets.model;

import java.io.Serializable;

/**
 * A Category groups Terms. For example, a Category called Cars holds the Terms Ford,
 * Chevrolet and Honda. A Node may hold several Terms of one Category only when it allows
 * multiple.
 */
public class Category extends BaseBean implements Serializable {

    /**
     * Defaults to true, and setAllowMultiple ignores null, so allowMultiple never fails unboxing.
     */
    private Boolean allowMultiple = Boolean.TRUE;

    public void setAllowMultiple(Boolean newValue) {
        if (newValue != null) {
            allowMultiple = newValue;
        }
    }

    public boolean allowMultiple() {
        return allowMultiple.booleanValue();
    }
}
