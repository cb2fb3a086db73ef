/*
 * A node in the site's navigation tree. Each page points up to its parent and down to a child
 * list, and the tree methods walk those links: breadcrumbs, depth, ancestor checks and
 * visible-child checks. The child list is sorted by the inner Sorter only when it is replaced
 * through setChildren. Edit rights come from the page's section, and login and display flags
 * decide whether a page is shown.
 */
package com.garlemex.servlets.content.model;

import com.garlemex.login.model.IUser;
import com.garlemex.servlets.model.BaseBean;
import com.garlemex.util.OrderedTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class NavPage extends BaseBean implements Serializable {

    private String name;
    private String keywords;
    private String link;
    private ISection section;
    private Integer sortOrder;
    /**
     * The three flags start as false, true and true, and their setters ignore null. Kept non-null
     * this way, they can be unboxed safely by isLoginRequired, display and displayHome.
     */
    private Boolean loginRequired = new Boolean(false);
    private Boolean display = new Boolean(true);
    private Boolean displayHome = new Boolean(true);
    /**
     * A null expiry date means the page never expires in isExpired.
     */
    private java.util.Date expireDate = null;
    private java.util.Date dateCreated = new java.util.Date();
    private Integer templateId;
    private NavPage parent;
    /**
     * Starts empty rather than null, so hasChildren and the visibility checks can call isEmpty
     * without a null check.
     */
    private ArrayList children = new ArrayList();

    public void setName(String newValue) {
        name = newValue;
    }

    public String getName() {
        return name;
    }

    public void setKeywords(String newValue) {
        keywords = newValue;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setLink(String newValue) {
        link = newValue;
    }

    public String getLink() {
        return link;
    }

    public void setSection(ISection newValue) {
        section = newValue;
    }

    public ISection getSection() {
        return section;
    }

    public void setSortOrder(Integer newValue) {
        sortOrder = newValue;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setLoginRequired(Boolean newValue) {
        if (newValue != null) {
            loginRequired = newValue;
        }
    }

    public Boolean getLoginRequired() {
        return loginRequired;
    }

    public void setDisplay(Boolean newValue) {
        if (newValue != null) {
            display = newValue;
        }
    }

    public Boolean getDisplay() {
        return display;
    }

    public void setDisplayHome(Boolean newValue) {
        if (newValue != null) {
            displayHome = newValue;
        }
    }

    public Boolean getDisplayHome() {
        return displayHome;
    }

    public void setExpireDate(java.util.Date newValue) {
        expireDate = newValue;
    }

    public java.util.Date getExpireDate() {
        return expireDate;
    }

    public void setDateCreated(java.util.Date newValue) {
        dateCreated = newValue;
    }

    public java.util.Date getDateCreated() {
        return dateCreated;
    }

    public void setTemplateId(Integer newValue) {
        templateId = newValue;
    }

    public Integer getTemplateId() {
        return templateId;
    }

    public void setParent(NavPage newValue) {
        parent = newValue;
    }

    public NavPage getParent() {
        return parent;
    }

    /**
     * A null list is ignored and the previous children are kept. Any other list is sorted in place
     * with Sorter before it is stored, so pages added later through getChildren are not re-sorted.
     */
    public void setChildren(ArrayList newValue) {
        if (newValue == null) {
            return;
        }
        Collections.sort(newValue, new Sorter());
        children = newValue;
    }

    public ArrayList getChildren() {
        return children;
    }

    /**
     * A page with no section reports id 0 rather than null.
     */
    public Integer getSectionId() {
        return (section == null) ? new Integer(0) : section.getId();
    }

    public String getSectionName() {
        if (section == null) {
            return "";
        }
        return section.getName();
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public boolean hasVisibleChildren() {
        if (children.isEmpty()) {
            return false;
        }

        for (Iterator i = children.iterator(); i.hasNext();) {
            NavPage child = (NavPage) i.next();
            if (child.display()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The user must not be null. A child counts as visible when its display flag is on and either
     * the user is authenticated or the child does not require login.
     */
    public boolean hasVisibleChildren(IUser user) {
        if (children.isEmpty()) {
            return false;
        }

        for (Iterator i = children.iterator(); i.hasNext();) {
            NavPage child = (NavPage) i.next();
            if ((user.isAuthenticated() || !child.isLoginRequired()) && child.display()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the parent's own child list, not a copy, so changing the result changes the parent's
     * children. A root page gets a new empty list.
     */
    public ArrayList getSiblings() {
        if (parent == null) {
            return new ArrayList();
        }
        return parent.getChildren();
    }

    public boolean isRootPage() {
        return (parent == null);
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public boolean display() {
        return display;
    }

    public boolean displayHome() {
        return displayHome;
    }

    public String getPageTitle() {
        return name;
    }

    public String getParentPageTitle() {
        if (parent == null) {
            return "";
        }
        return parent.getName();
    }

    public Integer getParentPageId() {
        if (parent == null) {
            return null;
        }
        return parent.getId();
    }

    public OrderedTable getBreadcrumbs() {
        return getBreadcrumbs(this, new OrderedTable());
    }

    /**
     * Walks upward from the given page and inserts each page's link and name at position 0. For C
     * under B under A, the order goes [C], then [B, C], then [A, B, C], so the root ends up first.
     * The walk stops at the first page or parent without an id.
     */
    private OrderedTable getBreadcrumbs(NavPage page, OrderedTable breadcrumbs) {

        if (page == null || page.getId() == null) {
            return breadcrumbs;
        }

        breadcrumbs.putAt(page.getLink(), page.getName(), 0);

        NavPage parentPage = page.getParent();
        if (parentPage == null || parentPage.getId() == null) {
            return breadcrumbs;
        } else {
            return (getBreadcrumbs(parentPage, breadcrumbs));
        }
    }

    /**
     * The root is level 0 and a child of the root is level 1. Each further parent before the root
     * adds one, so a grandchild of the root is level 2.
     */
    public int getLevel() {
        if (isRootPage()) {
            return 0;
        }

        int level = 1;
        for (NavPage testParent = parent; !testParent.isRootPage(); testParent = testParent.getParent()) {
            level++;
        }
        return level;
    }

    /**
     * The search starts at the parent, so a page is never its own ancestor. Matches use equals on
     * each ancestor up to the root.
     */
    public boolean hasAncestor(NavPage input) {
        for (NavPage testParent = parent; testParent != null; testParent = testParent.getParent()) {
            if (testParent.equals(input)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ancestors are matched by id, and any ancestor without an id is skipped.
     */
    public boolean hasAncestor(Integer input) {
        for (NavPage testParent = parent; testParent != null; testParent = testParent.getParent()) {
            if ((testParent.getId() != null) && testParent.getId().equals(input)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a section this returns false even for a superuser. With a section, either the
     * superuser flag or the section's own membership check grants access.
     */
    public boolean hasUser(IUser user) {
        if (section == null) {
            return false;
        }
        return ((user.isSuperuser() || section.hasUser(user)));
    }

    public boolean isExpired() {
        // Expired only when an expiry date is set and it lies strictly before the current time.
        return (expireDate != null && expireDate.before(new java.util.Date()));
    }

    /**
     * Pages with a sort order come first, in ascending order, ahead of pages without one. Two
     * pages without a sort order are compared by name. For example, sort orders 2, null and 1 end
     * up as 1, 2, then null. Any exception, such as a null name, makes the pair compare as equal.
     */
    class Sorter implements Comparator {

        public int compare(Object o1, Object o2) {
            int output = 0;
            try {
                NavPage n1 = (NavPage) o1;
                NavPage n2 = (NavPage) o2;

                if (n1.getSortOrder() != null && n2.getSortOrder() != null) {
                    output = n1.getSortOrder().compareTo(n2.getSortOrder());
                } else if (n2.getSortOrder() == null && n1.getSortOrder() != null) {
                    output = -1;
                } else if (n1.getSortOrder() == null && n2.getSortOrder() != null) {
                    output = 1;
                } else {
                    output = n1.getName().compareTo(n2.getName());
                }
            } catch (Exception e) {
            }
            return output;
        }
    }
}
