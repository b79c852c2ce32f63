/*
 * Parses a JCR SQL statement into a query tree, using a resolver that knows the empty, jcr and nt
 * prefixes. It checks the tree's two select columns and two order specs, then prints the tree back
 * and expects the input text unchanged.
 */
package org.apache.jackrabbit.core.query.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.apache.jackrabbit.core.query.DefaultQueryNodeFactory;
import org.apache.jackrabbit.core.query.QueryRootNode;
import org.apache.jackrabbit.spi.commons.conversion.DefaultNamePathResolver;
import org.apache.jackrabbit.spi.commons.name.NameConstants;
import org.apache.jackrabbit.spi.commons.namespace.NamespaceMapping;
import org.junit.jupiter.api.Test;

/**
 * Builds queries through the parse-tree nodes of this module and prints them back.
 */
class JCRSQLQueryBuilderTest {

    @Test
    void selectWhereAndOrderByRoundTrip() throws Exception {
        NamespaceMapping ns = new NamespaceMapping();
        // Mapping the empty prefix lets the unprefixed names title and size resolve.
        ns.setMapping("", "");
        ns.setMapping("jcr", "http://www.jcp.org/jcr/1.0");
        ns.setMapping("nt", "http://www.jcp.org/jcr/nt/1.0");
        DefaultNamePathResolver resolver = new DefaultNamePathResolver(ns);
        String sql = "SELECT title, size FROM nt:file WHERE title = 'a' AND size > 3 ORDER BY title DESC, size";
        QueryRootNode root = JCRSQLQueryBuilder.createQuery(sql, resolver,
                new DefaultQueryNodeFactory(Collections.singletonList(NameConstants.NT_FILE)));

        assertEquals(2, root.getSelectProperties().length);
        assertEquals(2, root.getOrderNode().getOrderSpecs().length);
        // Spec 0 is title, written with DESC; size is written with no direction keyword.
        assertEquals(false, root.getOrderNode().getOrderSpecs()[0].isAscending());
        // The printed text must match the input sql character for character, so any change to
        // spacing or keyword case in toString breaks this test.
        assertEquals("SELECT title, size FROM nt:file WHERE title = 'a' AND size > 3"
                + " ORDER BY title DESC, size", JCRSQLQueryBuilder.toString(root, resolver));
    }
}
