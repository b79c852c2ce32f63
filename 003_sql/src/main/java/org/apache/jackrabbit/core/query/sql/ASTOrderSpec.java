/*
 * A SimpleNode subclass with no state of its own; visitors reach it through double dispatch.
 */
package org.apache.jackrabbit.core.query.sql;

/**
 * Implements the <code>OrderSpec</code> node.
 */
public class ASTOrderSpec extends SimpleNode {

    public ASTOrderSpec(int i) {
        super(i);
    }

    public ASTOrderSpec(JCRSQLParser p, int i) {
        super(p, i);
    }

    /**
     * Passing this selects the visit overload for this node type, returning its result.
     */
    public Object jjtAccept(JCRSQLParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
