package com.garlemex.servlets.model;

import com.garlemex.login.model.IUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This implementation represents any object in the application's class hierarchy. Any
 * object without a parent is a top-level node. 
 *
 */
public class Node extends BaseBean implements Serializable{

    static Logger log = Logger.getLogger(Node.class);

    /**
     * Defaults to the runtime class name when the object is built, so subclasses report their own
     * name.
     */
    private String className = getClass().getName();

    /** Every node may have one parent. */
    private Node parent;

    /** The user who created this object. */
    private IUser createdBy;

    /**
     * Dates start at construction time, and their setters ignore null, so they are never null.
     */
    private Date createdDate = new Date();

    private IUser modifiedBy;

    private Date modifiedDate = new Date();

    /** Terms associated with this Node */
    protected ArrayList terms = new ArrayList();

    protected ArrayList children = new ArrayList();

    protected ArrayList users = new ArrayList();

    /** Inserted data items may be restricted if HashMap contains Class = 0 */
    protected HashMap allowedChildren = new HashMap();

    public void setClassName(String newValue){
        className = newValue;
    }
    public String getClassName(){
        return className;
    }

    public void setParent(Node newValue){
        parent = newValue;
    }
    public Node getParent(){
        return parent;
    }

    public void setCreatedBy(IUser newValue){
        createdBy = newValue;
    }
    public IUser getCreatedBy(){
        return createdBy;
    }

    public void setCreatedDate(Date newValue){
        if (newValue == null){
            return;
        }
        createdDate = newValue;
    }
    public Date getCreatedDate(){
        return createdDate;
    }

    public void setModifiedBy(IUser newValue){
        modifiedBy = newValue;
    }
    public IUser getModifiedBy(){
        return modifiedBy;
    }

    public void setModifiedDate(Date newValue){
        if (newValue == null){
            return;
        }
        modifiedDate = newValue;
    }
    public Date getModifiedDate(){
        return modifiedDate;
    }

    /**
     * These list setters keep the caller's list by reference and ignore null, so terms, children
     * and users are never null.
     */
    public void setTerms(ArrayList newValue){
        if (newValue == null){
            return;
        }
        terms = newValue;
    }
    public ArrayList getTerms(){
        return terms;
    }

    public void setChildren(ArrayList newValue){
        if (newValue == null){
            return;
        }
        children = newValue;
    }
    public ArrayList getChildren(){
        return children;
    }

    public void setUsers(ArrayList newValue){
        if (newValue == null){
            return;
        }
        users = newValue;
    }
    public ArrayList getUsers(){
        return users;
    }

    public Integer getParentId(){
        if (parent == null) return null;
        return parent.getId();
    }
    public String getParentName(){
        // Returns an empty string rather than null when there is no parent, unlike getParentId.
        if (parent == null) return "";
        return parent.getName();
    }
    public String getParentClassName(){
        if (parent == null) return "";
        return parent.getClassName();
    }

    public Integer getCreatedById(){
        if (createdBy == null) return null;
        return createdBy.getId();
    }
    public String getCreatedByUsername(){
        if (createdBy == null) return "";
        return createdBy.getUsername();
    }

    public Integer getModifiedById(){
        if (modifiedBy == null) return null;
        return modifiedBy.getId();
    }
    public String getModifiedByUsername(){
        if (modifiedBy == null) return "";
        return modifiedBy.getUsername();
    }

    /** Adds a child to this Node of the class type specified by the child parameter */
    public void addChild(Node newValue){
        if (newValue == null){
            return;
        }

        //don't allow children of a class whose allowed count is zero
        if (allowedChildren.size() > 0){
            // Once the map holds any entry, every child class added must have one. Only a count of
            // zero is acted on; other counts set no limit.
            Integer allowedCount = (Integer) allowedChildren.get(newValue.getClass());
            if (allowedCount.intValue() == 0){
                return;
            }
        }

        // Duplicates are found with equals, which matches by id. Children with no id never match,
        // so the same one can be added twice.
        if (!children.contains(newValue)){
            children.add(newValue);
        }
    }

    public void removeChild(Node oldValue){
        log.debug("Attempting to remove child: " + oldValue);
        // This loop only logs each child's match result; the removal happens below.
        Iterator i = children.iterator();
        while (i.hasNext()){
            Node n = (Node)i.next();
            log.debug("   child: " + n + " matches? " + n.equals(oldValue));
        }
        // Removes the first child that equals oldValue, that is, one with the same id. A child
        // with no id is never removed.
        boolean worked = children.remove(oldValue);
        log.debug("removeChild worked? " + worked);
    }

    public List getChildren(Class type){
        ArrayList output = new ArrayList(children.size());
        Iterator i = children.iterator();
        while (i.hasNext()){
            Node child = (Node) i.next();
            // Matches the exact class, so instances of subclasses are left out.
            if (child.getClass().equals(type)){
                output.add(child);
            }
        }
        return output;
    }

    /** Returns the first child of the given type */
    public Node getChild(Class type){
        Iterator i = children.iterator();
        while (i.hasNext()){
            Node child = (Node) i.next();
            if (child.getClass().equals(type)){
                return child;
            }
        }
        return null;
    }

     /**
     *  Adds a IUser object to the ArrayList of users that are associated with this
     *  object. This feature can be used for limiting access to certain objects.
     */
    public void addUser(IUser newValue){
        if (!users.contains(newValue)){
            users.add(newValue);
        }
    }
    public void removeUser(IUser oldValue){
        users.remove(oldValue);
    }
    /** Returns true if the given user is a superuser, the creator, or on the user list */
    public boolean hasUser(IUser user){
        // A user with no id is refused before the superuser check, so even a superuser needs an
        // id.
        if (user == null || user.getId() == null) {
            return false;
        }
        return user.isSuperuser() || user.equals(createdBy) || (users.contains(user));
    }
    /** Builds a comma separated list of all the user email addresses */
    public String getUserEmails(){
       // Sized for about 32 characters per address; for example, 3 users gives a starting capacity
       // of 96.
       StringBuffer output = new StringBuffer(32 * users.size());

        Iterator i = users.iterator();
        while (i.hasNext()) {
            IUser user = (IUser)i.next();
            
            output.append(user.getEmail());

            if (i.hasNext()) {
                output.append(", ");
            }
        }

        return output.toString();
    }

    /** returns a Set of all the Term IDs associated with this Node */
    public Set<Integer> getTermIds(){
        // Terms with no id add a single null entry to the set.
        HashSet<Integer> output = new HashSet(terms.size());
        Iterator i = terms.iterator();
        while (i.hasNext()){
            Term t = (Term)i.next();
            output.add(t.getId());
        }
        return output;
    }
    /** adds a term to the term list */
    public void addTerm(Term term){
        if ((term != null) && !terms.contains(term)){
            // Every term added must have a category. If its category allows only one term,
            // existing terms in that category are cleared first, so it keeps at most one.
            if (!term.getCategory().allowMultiple()){
                removeTerms(term.getCategory());
            }
            terms.add(term);
        }
    }

    /** Returns a List of all terms under the supplied category */
    public List getTerms(Category category){
        // A null category yields an empty list instead of matching terms that have no category.
        List output = category == null ? new ArrayList() : getTerms(category.getId());
        return output;
    }

    /** Returns a List of all terms under the supplied category */
    public List getTerms(Integer categoryId){
        ArrayList output = new ArrayList(terms.size());
        Iterator i = terms.iterator();
        while (i.hasNext()){
            Term term = (Term)i.next();
            // Every stored term must have a category with an id, or this comparison throws.
            if (term.getCategoryId().equals(categoryId)){
                output.add(term);
            }
        }
        return output;
    }

    /** Returns the first term under the supplied category */
    public Term getTerm(Integer categoryId){
        Iterator i = terms.iterator();
        while (i.hasNext()){
            Term term = (Term)i.next();
            if (term.getCategoryId().equals(categoryId)){
                return term;
            }
        }
        return null;
    }

    /** removes all Terms associated with the given Category */
    public void removeTerms(Category category){
        if ((category == null) || (category.getId() == null)){
            return;
        }

        Iterator i = terms.iterator();
        while (i.hasNext()){
            Term t = (Term)i.next();
            // Removal goes through the iterator so the list can shrink during the loop.
            if (category.equals(t.getCategory())){
                i.remove();
            }
        }
    }

    /** Returns true if this object has a term in the given category */
    public boolean hasTerm(Integer categoryId){
        Iterator i = terms.iterator();
        while (i.hasNext()){
            Term term = (Term)i.next();
            if (term.getCategoryId().equals(categoryId)){
                return true;
            }
        }
        return false;
    }
}
