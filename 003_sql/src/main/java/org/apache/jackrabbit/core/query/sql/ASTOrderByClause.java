/*
 * A SimpleNode subclass with no state of its own; visitors reach it through double dispatch.
 */
package org.apache.jackrabbit.core.query.sql;

/**
 * Implements the <code>OrderByClause</code> node.
 */
public class ASTOrderByClause extends SimpleNode {

    public ASTOrderByClause(int i) {
        super(i);
    }

    public ASTOrderByClause(JCRSQLParser p, int i) {
        super(p, i);
    }

    /**
     * Passing this selects the visit overload for this node type; its result returns unchanged.
     */
    public Object jjtAccept(JCRSQLParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
