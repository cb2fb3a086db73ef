package com.garlemex.servlets.model;

import java.io.Serializable;

/**
 * A Term is an instance of a Category. For example, if you have a Category called
 * Cars, then you can have Terms like Ford, Chevrolet, Honda, etc. Each Term has a
 * name and an ID number.
 *
 */
public class Term extends BaseBean implements Serializable, Comparable {

   private Category category;

   private String description;

   /** This attribute allows the Terms to be listed in a particular order, overriding
    *  the name-based default
    */
   private  Integer sortOrder;

    /** Sets the category for this Term */
    public void setCategory(Category newValue) {
        category = newValue;
    }
    /** Gets the category in which this Term belongs */
    public Category getCategory() {
        return category;
    }

    /** Sets a brief description of the Term */
    public void setDescription(String newValue){
        description = newValue;
    }
    /** Returns a brief description of the Term */
    public String getDescription(){
        return description;
    }

     /** Sets the sort order for this Term */
    public void setSortOrder(Integer newValue){
        sortOrder = newValue;
    }
    /** Returns the sort order for this Term */
    public Integer getSortOrder(){
        return sortOrder;
    }

    /** Convenience method for returning the category ID */
    public Integer getCategoryId(){
        // Returns null when the term has no category.
        if (category == null) return null;
        return category.getId();
    }

    /**
     * Orders by sortOrder ascending, and terms with a sortOrder come before those without. For
     * example, 2 sorts before 5, and 3 before null. When neither has one, names are compared.
     */
    public int compareTo(Object o){
        int output = 0;

       try {
          Term t = (Term)o;

          if (sortOrder != null && t.getSortOrder() != null){
              output = sortOrder.compareTo(t.getSortOrder());          
          }
          else if (sortOrder == null && t.getSortOrder() != null){
              output = 1; //if the given Term has a sort order then it has precedence
          }
          else if (sortOrder != null && t.getSortOrder() == null){
              output = -1;
          }
          else {
              // Case-sensitive name comparison. A null name, or o not being a Term, falls through
              // to the catch and returns 0.
              output = this.getName().compareTo(t.getName());
          }
       } catch (Exception e){
          //any failure leaves the Terms unordered relative to each other
       }

       return output;
    }

    /** Builds a text representation of this object, for debugging */
    @Override
    public String toString(){
       return super.toString() + " [ name: " + getName() + " sortOrder: " + sortOrder + " ] ";
    }

}
