/*
 * Checks three caches on the started site. Lists turns a query into an OrderedTable, optionally
 * led by a prompt entry with an empty key. QueryCache keeps a GridList per query. NodeCache keeps
 * values per node and name. Each test inserts rows only inside its own topic_id range (100s or
 * 200s), so it sees only its own rows. Each then checks that a cached result stays stale until
 * update, a timeout or a newer modified date.
 */
package com.garlemex.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garlemex.servlets.model.Node;
import com.garlemex.util.GridList;
import com.garlemex.util.OrderedTable;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Lists and QueryCache as the started site registers them, and NodeCache.
 */
public class CachesTest {

    /**
     * Site.start is synchronized and starts the server only on its first call, so every test class
     * can call it.
     */
    @BeforeAll
    static void start() throws Exception {
        Site.start();
    }

    /**
     * The id is reused as sort_order, so topics sort in id order.
     */
    static void addTopic(int id, String name) throws Exception {
        Site.sql("INSERT INTO newsletter_topic (topic_id, topic_name, sort_order) VALUES (?, ?, ?)", id, name, id);
    }

    @Test
    void listsCacheAQueryUntilUpdatedOrTimedOut() throws Exception {
        Lists lists = (Lists) Site.context.getServletContext().getAttribute("lists");
        String query = "SELECT topic_id, topic_name FROM newsletter_topic WHERE topic_id BETWEEN 100 AND 199 ORDER BY topic_id";
        addTopic(101, "Alpha");
        // The second argument puts an entry with an empty key and that label ahead of the rows,
        // giving keys ["", 101] and values ["Choose one", "Alpha"].
        OrderedTable table = lists.get(query, "Choose one");
        assertEquals("[, 101]", table.orderedKeys().toString());
        assertEquals("[Choose one, Alpha]", table.orderedValues().toString());

        addTopic(102, "Beta");
        // Beta is in the table, but the result cached for this query by the call above is reused,
        // without the prompt, so only Alpha shows.
        assertEquals("[Alpha]", lists.get(query).orderedValues().toString());
        // After update, the next get reads the table again and finds Beta.
        lists.update(query);
        assertEquals("[Alpha, Beta]", lists.get(query).orderedValues().toString());

        addTopic(103, "Gamma");
        long timeout = lists.cacheTimeout;
        // With the timeout lowered to 50 and a 100 ms sleep, the cached entry counts as expired,
        // so get re-reads and finds Gamma; the finally restores the shared Lists object's timeout
        // for other tests.
        lists.cacheTimeout = 50;
        Thread.sleep(100);
        try {
            assertEquals("[Alpha, Beta, Gamma]", lists.get(query).orderedValues().toString());
        } finally {
            lists.cacheTimeout = timeout;
        }
    }

    @Test
    void queryCacheKeepsAGridListUntilUpdatedOrTimedOut() throws Exception {
        QueryCache cache = (QueryCache) Site.context.getServletContext().getAttribute("queryCache");
        String query = "SELECT topic_id, topic_name FROM newsletter_topic WHERE topic_id BETWEEN 200 AND 299 ORDER BY topic_id";
        addTopic(201, "One");
        GridList grid = cache.get(query);
        assertEquals("topic_id, topic_name\n201, One\n", grid.toString());

        addTopic(202, "Two");
        // Two was inserted, but the cached grid still has one row.
        assertEquals(1, cache.get(query).getNumRows());
        cache.update(query);
        // getItem takes a zero-based row index, so row 1 is the second row, Two.
        assertEquals("Two", cache.get(query).getItem(1, "topic_name"));

        addTopic(203, "Three");
        // Three is inserted, but the entry refreshed by update is still served: two rows.
        assertEquals(2, cache.get(query).getNumRows());
        Thread.sleep(100);
        // The second argument is a maximum age; after the 100 ms sleep the entry is older than 50,
        // so the query runs again and finds all three.
        assertEquals(3, cache.get(query, 50).getNumRows());
    }

    @Test
    void nodeCacheKeepsAValueUntilTheNodeIsModifiedAfterIt() {
        Node node = new Node();
        node.setId(4242);
        node.setModifiedDate(new Date(1000));
        NodeCache.getInstance().store(node, "rendered", "<p>cached</p>");
        assertEquals("<p>cached</p>", NodeCache.getInstance().retrieve(node, "rendered"));
        // A name that was never stored gives null, not an error.
        assertNull(NodeCache.getInstance().retrieve(node, "summary"));

        node.setModifiedDate(new Date(2000));
        // Once the node carries a later modified date than it had when stored, the value is no
        // longer returned.
        assertNull(NodeCache.getInstance().retrieve(node, "rendered"));
        // clear drops the entries by node id; with the date set back to its store-time value, the
        // null shows the entry is gone, not just outdated.
        NodeCache.getInstance().clear(4242);
        node.setModifiedDate(new Date(1000));
        assertNull(NodeCache.getInstance().retrieve(node, "rendered"));
    }
}
