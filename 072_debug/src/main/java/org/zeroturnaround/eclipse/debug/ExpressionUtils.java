package org.zeroturnaround.eclipse.debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.Type;

/**
 * Rewrites an expression typed in a frame of a reloaded method, where the instance is the
 * parameter "that" instead of "this": this becomes that, unqualified fields and methods of the
 * instance get "that.", and super becomes that cast to the superclass.
 */
public final class ExpressionUtils {

  private ExpressionUtils() {
  }

  private static final class Edit {
    final int start;
    final int length;
    final String text;

    Edit(int start, int length, String text) {
      this.start = start;
      this.length = length;
      this.text = text;
    }
  }

  /**
   * @throws IllegalArgumentException when the text is not a Java expression
   */
  public static String fixExpression(String expression, final Set localNames, final Set fields, final Set methods,
      final String superTypeName) {
    ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
    parser.setKind(ASTParser.K_EXPRESSION);
    parser.setSource(expression.toCharArray());
    ASTNode node = parser.createAST(null);
    if (!(node instanceof Expression) || (node.getFlags() & ASTNode.MALFORMED) != 0) {
      throw new IllegalArgumentException("Not an expression: " + expression);
    }
    final String thatAsSuper = "((" + superTypeName + ")that)";
    final List<Edit> edits = new ArrayList<Edit>();
    node.accept(new ASTVisitor() {
      public boolean visit(ThisExpression e) {
        String text = e.getQualifier() == null ? "that" : "((" + e.getQualifier().getFullyQualifiedName() + ")that)";
        edits.add(new Edit(e.getStartPosition(), e.getLength(), text));
        return false;
      }

      public boolean visit(SuperFieldAccess e) {
        if (e.getQualifier() == null) {
          edits.add(new Edit(e.getStartPosition(), e.getName().getStartPosition() - e.getStartPosition(), thatAsSuper + "."));
        }
        return false;
      }

      public boolean visit(SuperMethodInvocation e) {
        if (e.getQualifier() == null) {
          edits.add(new Edit(e.getStartPosition(), e.getName().getStartPosition() - e.getStartPosition(), thatAsSuper + "."));
        }
        return true;
      }

      public boolean visit(MethodInvocation e) {
        String name = e.getName().getIdentifier();
        if (e.getExpression() == null && methods.contains(name)) {
          edits.add(new Edit(e.getName().getStartPosition(), 0, "that."));
        }
        return true;
      }

      public boolean visit(SimpleName n) {
        ASTNode parent = n.getParent();
        if (parent instanceof QualifiedName && ((QualifiedName) parent).getName() == n) return false;
        if (parent instanceof FieldAccess && ((FieldAccess) parent).getName() == n) return false;
        if (parent instanceof MethodInvocation && ((MethodInvocation) parent).getName() == n) return false;
        if (parent instanceof SuperFieldAccess || parent instanceof SuperMethodInvocation) return false;
        if (parent instanceof Type) return false;
        String name = n.getIdentifier();
        if (!localNames.contains(name) && fields.contains(name)) {
          edits.add(new Edit(n.getStartPosition(), 0, "that."));
        }
        return false;
      }
    });
    Collections.sort(edits, (a, b) -> Integer.compare(b.start, a.start));
    StringBuilder sb = new StringBuilder(expression);
    for (Edit edit : edits) {
      sb.replace(edit.start, edit.start + edit.length, edit.text);
    }
    return sb.toString();
  }
}
