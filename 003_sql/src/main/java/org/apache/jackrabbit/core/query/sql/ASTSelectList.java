/*
 * A SimpleNode subclass that adds nothing except dispatching a visitor to its type-specific
 * overload.
 */
package org.apache.jackrabbit.core.query.sql;

/**
 * Implements the <code>SelectList</code> node.
 */
public class ASTSelectList extends SimpleNode {

    public ASTSelectList(int i) {
        super(i);
    }

    public ASTSelectList(JCRSQLParser p, int i) {
        super(p, i);
    }

    /**
     * Passing this selects the visit overload for this node type; its result returns unchanged.
     */
    public Object jjtAccept(JCRSQLParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
