package com.garlemex.servlets.model;

/**
 * Classes that may be sorted implement this interface
 *
 */
public interface Sortable {

    /**  Returns the sort order of this object. Lower numbers should be given priority over
     * higher numbers, and sort order zero (0) is worth more than null.
     */
    Integer getSortOrder();
}
