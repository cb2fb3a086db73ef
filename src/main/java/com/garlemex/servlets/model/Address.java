package com.garlemex.servlets.model;

import java.io.Serializable;

/**
 * A postal address
 *
 */
public class Address extends Node implements Serializable {
    protected String address1;
    protected String address2;
    protected String address3;
    protected String city;
    protected String state;
    protected String zipCode;
    protected String country;

    /** Default empty constructor */
    public Address(){
    }

    /** Clone constructor */
    public Address(Address defaults){
       // Copies only the address fields and the terms, not the id, name or parent, so the new
       // object starts unsaved.
       address1 = defaults.getAddress1();
       address2 = defaults.getAddress2();
       address3 = defaults.getAddress3();
       city = defaults.getCity();
       state = defaults.getState();
       zipCode = defaults.getZipCode();
       country = defaults.getCountry();
       // Node.setTerms stores the list reference, so both addresses share one terms list and
       // changes to one show in the other.
       setTerms(defaults.getTerms());         
    }

    /** Set the address1 attribute of this object */
    public void setAddress1(String newValue){address1 = newValue;}
    /** Get the address1 attribute of this object */
    public String getAddress1(){return address1;}

    /** Set the address2 attribute of this object */
    public void setAddress2(String newValue){address2 = newValue;}
    /** Get the address2 attribute of this object */
    public String getAddress2(){return address2;}

    /** Set the address3 attribute of this object */
    public void setAddress3(String newValue){address3 = newValue;}
    /** Get the address3 attribute of this object */
    public String getAddress3(){return address3;}

    /** Set the city attribute of this object */
    public void setCity(String newValue){city = newValue;}
    /** Get the city attribute of this object */
    public String getCity(){return city;}

    /** Set the state attribute of this object */
    public void setState(String newValue){state = newValue;}
    /** Get the state attribute of this object */
    public String getState(){return state;}

    /** Set the zipCode attribute of this object */
    public void setZipCode(String newValue){zipCode = newValue;}
    /** Get the zipCode attribute of this object */
    public String getZipCode(){return zipCode;}

    /** Set the country attribute of this object */
    public void setCountry(String newValue){country = newValue;}
    /** Get the country attribute of this object */
    public String getCountry(){return country;}
     
    /** Set the address attribute of this object by copying it from another */
    public void setAddress(Address newAddress){
       // Overwrites the address fields and terms in place; the id, name and parent of this object
       // are kept.
       setAddress1(newAddress.getAddress1());
       setAddress2(newAddress.getAddress2());
       setAddress3(newAddress.getAddress3());
       setCity(newAddress.getCity());
       setState(newAddress.getState());
       setZipCode(newAddress.getZipCode());   
       setCountry(newAddress.getCountry());
       // The terms list is shared with newAddress rather than copied. A null list leaves the
       // current terms unchanged.
       setTerms(newAddress.getTerms());           
    }

}
