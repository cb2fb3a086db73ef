/*
 * A sortable promotional block of body text placed on a list of navigation pages. It answers
 * whether it belongs to a page, either by page object or by page id, and lists the ids of its
 * pages.
 */
package com.garlemex.servlets.content.model;

import com.garlemex.servlets.model.BaseBean;
import com.garlemex.servlets.model.Sortable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Promo extends BaseBean implements Serializable, Sortable {
    
    String body;
    ArrayList pages = new ArrayList();
    Integer sortOrder;
    
    //constructors
    public Promo() {
    }

    //getter / setters
    public void setBody(String newValue) {
        body = newValue;
    }

    public String getBody() {
        return body;
    }
    
    public void setPages(ArrayList newValue) {
        pages = newValue;
    }
    
    public ArrayList getPages() {
        return pages;
    }
    
    public void setSortOrder(Integer newValue) {
        sortOrder = newValue;
    }
    
    public Integer getSortOrder() {
        return sortOrder;
    }
    
    /**
     * Matches the page object by equals.
     */
    public boolean isInPage(NavPage page) {
        return pages.contains(page);
    }
        
    /**
     * Ids are returned in the same order as the pages list, one per page, including duplicates.
     */
    public List getPageIds() {
        List output = new ArrayList(pages.size());
        for(Iterator i=pages.iterator(); i.hasNext();) {
            NavPage n = (NavPage)i.next();
            output.add(n.getId());
        }
        return output;
    }
    
    /**
     * Matches by id, so every page in the list needs a non-null id, because equals is called on
     * it.
     */
    public boolean isInPage(Integer pageId) {
        for(Iterator i=pages.iterator(); i.hasNext();) {
            NavPage n = (NavPage)i.next();
            if (n.getId().equals(pageId)) {
                return true;
            }
        }
        return false;
    }
}
