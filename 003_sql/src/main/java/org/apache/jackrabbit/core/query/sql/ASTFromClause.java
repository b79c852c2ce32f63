/*
 * A SimpleNode subclass that adds nothing except dispatching a visitor to its type-specific
 * overload.
 */
package org.apache.jackrabbit.core.query.sql;

/**
 * Implements the <code>From Clause</code> node.
 */
public class ASTFromClause extends SimpleNode {

    public ASTFromClause(int i) {
        super(i);
    }

    public ASTFromClause(JCRSQLParser p, int i) {
        super(p, i);
    }

    /**
     * Passing this selects the visit overload for this node type; its result returns unchanged.
     */
    public Object jjtAccept(JCRSQLParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
