package com.garlemex.servlets.model;

import java.io.Serializable;

/**
 * This class serves as a base class for all Beans in the system. 
 *
 */
public class BaseBean implements Serializable {

    /**
     * Database ID for this Object. It is null if no ID has been set.
     */
    private Integer id;

    /**
     * The name of this object. The name is used to easily identify objects, 
     * and is usually displayed to the user
     */
    private String name;

    /** 
     * Sets the ID for this Object.
     */
    public void setId(Integer newValue) {
        id = newValue;
    }
    /** Returns the ID for this Object.
     */
    public Integer getId() {
        return id;
    }

    /** Sets the name for this Object */
    public void setName(String newValue) {
        name = newValue;
    }
    /** Returns the name for this Object */
    public String getName() {
        return name;
    }

     /** Returns TRUE if the ID of this Object is not null and the Object is of THIS class
     * and IDs are equal */
    @Override
    public boolean equals(Object o){
        // An object with no id equals nothing, not even itself. o may be a subclass of this class,
        // but not a superclass.
        return id != null && getClass().isInstance(o) && id.equals(((BaseBean)o).getId());
    }

    /** Beans with the same id have the same hash; one with no id uses Object's. */
    @Override
    public int hashCode(){
        return id == null ? super.hashCode() : id.hashCode();
    }

    @Override
    public String toString(){
       // Adds the id to Object's class@hash form.
       return super.toString() + " (" + id + ") ";
    }
}
