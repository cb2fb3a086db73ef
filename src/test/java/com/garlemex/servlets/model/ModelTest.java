/*
 * Checks the model beans directly, with no server: NavPage child order, depth, breadcrumbs and
 * section-based access; Node rules for adding children, users and terms; Term sort order; and
 * equality by id. The helpers build pages, users and terms with only the fields these rules read.
 * A page's link is "/page/" plus its id, so breadcrumb keys can be predicted from ids.
 */
package com.garlemex.servlets.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlemex.login.model.Group;
import com.garlemex.login.model.User;
import com.garlemex.servlets.content.model.NavPage;
import com.garlemex.servlets.content.model.Section;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules of the models that pages, uploads and terms rest on.
 */
public class ModelTest {

    static NavPage page(Integer id, String name, Integer sortOrder, NavPage parent) {
        NavPage page = new NavPage();
        page.setId(id);
        page.setName(name);
        page.setLink("/page/" + id);
        page.setSortOrder(sortOrder);
        page.setParent(parent);
        return page;
    }

    /**
     * Groups carry only a name; the tests pass "SUPERUSER" wherever superuser access is expected.
     */
    static User user(int id, String... groups) {
        User user = new User();
        user.setId(id);
        for (String name : groups) {
            Group group = new Group();
            group.setName(name);
            user.getGroups().add(group);
        }
        return user;
    }

    @Test
    void navPageOrdersChildrenAndKnowsItsLevelAndBreadcrumbs() {
        NavPage root = page(0, "Home", null, null);
        NavPage b = page(1, "B", null, root);
        NavPage a = page(2, "A", null, root);
        NavPage second = page(3, "Z", 2, root);
        NavPage first = page(4, "Y", 1, root);
        // Children with a sort order come first, 1 before 2, then those without one in name order,
        // A before B, whatever order the list was set in.
        root.setChildren(new ArrayList(Arrays.asList(b, a, second, first)));
        assertEquals(Arrays.asList(first, second, a, b), root.getChildren());

        NavPage leaf = page(5, "Leaf", null, a);
        // The level counts parents up to the root: root 0, a 1, leaf 2.
        assertEquals(0, root.getLevel());
        assertEquals(2, leaf.getLevel());
        // Breadcrumbs run from the root down to the page itself, keyed by link and valued by name.
        assertEquals("[/page/0, /page/2, /page/5]", leaf.getBreadcrumbs().orderedKeys().toString());
        assertEquals("[Home, A, Leaf]", leaf.getBreadcrumbs().orderedValues().toString());
        assertTrue(leaf.hasAncestor(root) && !root.hasAncestor(leaf));
    }

    @Test
    void pageAccessComesFromItsSectionsTeam() {
        Section section = new Section();
        User member = user(2);
        section.getTeamMembers().add(member);
        NavPage page = page(1, "Page", null, null);
        // Without a section even a superuser is refused; once the section is set, superusers and
        // team members get access and anyone else is still refused.
        assertFalse(page.hasUser(user(1, "SUPERUSER")));
        page.setSection(section);
        assertTrue(page.hasUser(user(1, "SUPERUSER")) && page.hasUser(user(2)));
        assertFalse(page.hasUser(user(3)));
    }

    @Test
    void nodeAddsEachChildOnceAndOnlyOfAllowedClasses() {
        Node parent = new Node();
        Node child = new Node();
        child.setId(7);
        parent.addChild(child);
        parent.addChild(child);
        parent.addChild(null);
        // Adding the same child twice and adding null leave one child.
        assertEquals(1, parent.getChildren().size());

        // allowedChildren maps a class to a number; with ParentNode mapped to 0 the ParentNode is
        // not added, and only the first child remains.
        parent.allowedChildren.put(ParentNode.class, 0);
        parent.allowedChildren.put(Node.class, 5);
        ParentNode refused = new ParentNode();
        refused.setId(8);
        parent.addChild(refused);
        assertEquals(Collections.singletonList(child), parent.getChildren());
    }

    @Test
    void nodeAllowsSuperusersItsCreatorAndItsUsers() {
        Node node = new Node();
        node.setCreatedBy(user(1));
        node.addUser(user(2));
        assertTrue(node.hasUser(user(1)) && node.hasUser(user(2)) && node.hasUser(user(9, "SUPERUSER")));
        assertFalse(node.hasUser(user(3)));
        // Besides the creator, added users and superusers, a null user and a User with no id are
        // both refused.
        assertFalse(node.hasUser(null));
        assertFalse(node.hasUser(new User()));
    }

    static Term term(int id, String name, Integer sortOrder) {
        Term term = new Term();
        term.setId(id);
        term.setName(name);
        term.setSortOrder(sortOrder);
        return term;
    }

    @Test
    void termsSortBySortOrderThenName() {
        Term noOrderB = term(1, "b", null);
        Term noOrderA = term(2, "a", null);
        Term five = term(3, "e", 5);
        Term two = term(4, "z", 2);
        List<Term> terms = new ArrayList<>(Arrays.asList(noOrderB, five, noOrderA, two));
        Collections.sort(terms);
        // The order is by sortOrder ascending with unordered terms last, then by name: 2, 5, "a",
        // "b".
        assertEquals(Arrays.asList(two, five, noOrderA, noOrderB), terms);
        // Two terms with neither name nor sort order compare as equal.
        assertEquals(0, new Term().compareTo(new Term()));
    }

    @Test
    void aTermOfASingleChoiceCategoryReplacesTheOthers() {
        Category single = new Category();
        single.setId(1);
        single.setAllowMultiple(false);
        Node node = new Node();
        Term red = term(1, "red", null);
        red.setCategory(single);
        Term blue = term(2, "blue", null);
        blue.setCategory(single);
        node.addTerm(red);
        node.addTerm(blue);
        // With allowMultiple false, the second term of the same category replaces the first.
        assertEquals(Collections.singletonList(blue), node.getTerms(single));
    }

    @Test
    void beansWithTheSameIdAreOneKeyAndNodesSerialize() throws Exception {
        // Two pages with id 7 but different names count once in a HashSet, so equals and hashCode
        // go by id.
        assertEquals(1, new HashSet(Arrays.asList(page(7, "A", null, null), page(7, "B", null, null))).size());
        Node node = new Node();
        node.setId(8);
        // Passes only if writing a Node raises no serialization error.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(node);
    }
}
