/*
 * A SimpleNode subclass whose only added behavior is routing visitors to their matching overload.
 */
package org.apache.jackrabbit.core.query.sql;

/**
 * Implements the <code>AndExpression</code> node.
 */
public class ASTAndExpression extends SimpleNode {

    public ASTAndExpression(int i) {
        super(i);
    }

    public ASTAndExpression(JCRSQLParser p, int i) {
        super(p, i);
    }

    /**
     * The static type of this selects the visit overload for this node type.
     */
    public Object jjtAccept(JCRSQLParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
