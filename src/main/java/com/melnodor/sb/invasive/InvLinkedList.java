/*
 * Generates, at code generation time, a doubly linked list whose links are public fields of the
 * element class and whose only per-owner state is one head field. The constructor adds the link
 * fields and four link methods to the element class. The uses section then emits expressions that
 * read those fields and statements of the form owner.head = elem.NAME_op(owner.head, ...), so each
 * generated method receives the current head and its return value becomes the new head. The head
 * field from getState is not added to any class here; the caller must place it in the owner's
 * class.
 */
package com.melnodor.sb.invasive;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.expr.GenerationContext;

/**
 * Generates an invasive doubly linked list: the links live in the elements (fields
 * NAME_next and NAME_prev added to the element class), and the owner of the list holds one
 * field, the head (the state, {@link #getState()}), so no list object and no node objects are
 * made at run time.
 * <p>
 * The list ends with next == null; the head's prev points at the last element, so the last
 * element is found without a second field in the owner. An element has a previous element
 * exactly when its prev's next is itself.
 * <p>
 * Changes are made by methods generated into the element class, called on the element being
 * linked or unlinked; each returns the new head, which the generated statement stores in the
 * owner.
 */
public class InvLinkedList {
    /**
     * Prefix for every generated name: for "tasks" the names are tasks, tasks_next, tasks_prev,
     * tasks_linkLast, tasks_linkBefore, tasks_linkAfter and tasks_unlink.
     */
    private final String name;
    private final Type elementType;
    /**
     * Owner's head field; null means empty, and its prev link is the only record of the tail.
     */
    private final FieldDecl head;
    /**
     * Link fields on the element class; unlink sets both to null, so an element that has been
     * taken out holds no references into the list.
     */
    private final FieldDecl next;
    private final FieldDecl prev;

    /**
     * @param name the name of the head field (unique in the owner and the element class)
     * @param elementClass the class of the elements; the link fields and methods are added to it
     * @param modifiers the modifiers of the head field
     * @param managed whether the element class is a managed (transactional) class; its links are
     *        fields of it like any other, so they take part in its transactions
     */
    public InvLinkedList(String name, ClassDecl elementClass, int modifiers, boolean managed) {
        this.name = name;
        this.elementType = elementClass.getType();
        this.head = new FieldDecl(elementType, name, modifiers);
        this.next = elementClass.add(new FieldDecl(elementType, name + "_next", Modifier.PUBLIC));
        this.prev = elementClass.add(new FieldDecl(elementType, name + "_prev", Modifier.PUBLIC));
        // Methods are named from the list name, so an element class that belongs to several lists
        // gets one separate set for each name.
        elementClass.add(linkLast());
        elementClass.add(linkBefore());
        elementClass.add(linkAfter());
        elementClass.add(unlink());
    }

    /** The head field, to be added to the owner's class. */
    public FieldDecl getState() {
        return head;
    }

    /**
     * Declarations and call sites both build method names here, so they always agree.
     */
    private String method(String op) {
        return name + "_" + op;
    }

    private VarDecl param(String n) {
        return new VarDecl(elementType, n);
    }

    /**
     * Every link method is a public final instance method that is run on the element being moved
     * and returns the new head.
     */
    private MethodDecl newMethod(String op, VarDecl... args) {
        return new MethodDecl(method(op), Modifier.PUBLIC | Modifier.FINAL, elementType, args);
    }

    private Expr self() {
        return new com.melnodor.sb.codegen.cg.expr.This();
    }

    /** this_linkLast(head): appends this; returns the new head. */
    private MethodDecl linkLast() {
        VarDecl h = param("head");
        MethodDecl m = newMethod("linkLast", h);
        // Cleared first because the appended element ends the chain in both branches.
        m.add(next.ref(self()).assign(CG.Null));
        If empty = new If();
        m.add(empty);
        // Empty list: this becomes the only element, its prev points at itself as the tail, and it
        // is returned as the head.
        Block b = empty.addCondition(h.ref().isNull());
        b.add(prev.ref(self()).assign(self()));
        b.add(new Return(self()));
        // The old tail is read through head.prev before head.prev is overwritten at the end.
        // Example with list A,B: C.linkLast(A) sets C.prev = B, B.next = C and A.prev = C, and
        // returns A.
        m.add(prev.ref(self()).assign(prev.ref(h.ref())));
        m.add(next.ref(prev.ref(h.ref())).assign(self()));
        m.add(prev.ref(h.ref()).assign(self()));
        m.add(new Return(h.ref()));
        return m;
    }

    /** this_linkBefore(head, ref): puts this before ref; returns the new head. */
    private MethodDecl linkBefore() {
        VarDecl h = param("head");
        VarDecl r = param("ref");
        MethodDecl m = newMethod("linkBefore", h, r);
        // ref must already be linked, so the list is not empty; this takes over ref's prev, which
        // for the head is the tail pointer.
        m.add(next.ref(self()).assign(r.ref()));
        m.add(prev.ref(self()).assign(prev.ref(r.ref())));
        If atHead = new If();
        m.add(atHead);
        // Inserting before the head. Example with list A,B: C.linkBefore(A, A) sets C.next = A,
        // C.prev = B and A.prev = C, and returns C, giving C,A,B.
        Block b = atHead.addCondition(Op.EQ(r.ref(), h.ref()));
        b.add(prev.ref(h.ref()).assign(self()));
        b.add(new Return(self()));
        // ref.prev still holds the old predecessor here; it must be used before the next step
        // replaces it.
        m.add(next.ref(prev.ref(r.ref())).assign(self()));
        m.add(prev.ref(r.ref()).assign(self()));
        m.add(new Return(h.ref()));
        return m;
    }

    /** this_linkAfter(head, ref): puts this after ref; returns the head. */
    private MethodDecl linkAfter() {
        VarDecl h = param("head");
        VarDecl r = param("ref");
        MethodDecl m = newMethod("linkAfter", h, r);
        // The head never changes because ref precedes this; ref must be linked.
        m.add(prev.ref(self()).assign(r.ref()));
        m.add(next.ref(self()).assign(next.ref(r.ref())));
        If atEnd = new If();
        m.add(atEnd);
        // When ref is the tail, this becomes the tail recorded in head.prev; otherwise the old
        // successor points back at this. Both branches read ref.next before it is overwritten
        // below.
        atEnd.addCondition(next.ref(r.ref()).isNull()).add(prev.ref(h.ref()).assign(self()));
        atEnd.getElseBlock().add(prev.ref(next.ref(r.ref())).assign(self()));
        m.add(next.ref(r.ref()).assign(self()));
        m.add(new Return(h.ref()));
        return m;
    }

    /** this_unlink(head): takes this out of the list; returns the new head. */
    private MethodDecl unlink() {
        VarDecl h = param("head");
        MethodDecl m = newMethod("unlink", h);
        // n and p are saved before the links are cleared, because the relinking below needs them.
        VarDecl n = m.add(new VarDecl(elementType, "n", next.ref(self())));
        VarDecl p = m.add(new VarDecl(elementType, "p", prev.ref(self())));
        m.add(next.ref(self()).assign(CG.Null));
        m.add(prev.ref(self()).assign(CG.Null));
        If atHead = new If();
        m.add(atHead);
        // Removing the head: the successor becomes the head and inherits the tail pointer p, or
        // null is returned when nothing follows. Example with list A,B: A.unlink(A) gives n = B
        // and p = B, sets B.prev = B, and returns B.
        Block b = atHead.addCondition(Op.EQ(self(), h.ref()));
        If more = new If();
        b.add(more);
        more.addCondition(Op.NOT(n.ref().isNull())).add(prev.ref(n.ref()).assign(p.ref()));
        b.add(new Return(n.ref()));
        // Not the head, so p is a real predecessor and must skip over this.
        m.add(next.ref(p.ref()).assign(n.ref()));
        If last = new If();
        m.add(last);
        // Removing the tail moves the tail pointer in head.prev back to p; otherwise the successor
        // points back to p.
        last.addCondition(n.ref().isNull()).add(prev.ref(h.ref()).assign(p.ref()));
        last.getElseBlock().add(prev.ref(n.ref()).assign(p.ref()));
        m.add(new Return(h.ref()));
        return m;
    }

    // ------------------------------------------------------------------ uses

    /** Whether the list of the owner is empty. */
    public Expr isEmpty(Expr owner) {
        return head.ref(owner).isNull();
    }

    /** The first element, null when empty. */
    public Expr getFirst(Expr owner) {
        return head.ref(owner);
    }

    /** The last element, null when empty. */
    public Expr getLast(Expr owner) {
        // head.prev is read only after the null test, so an empty list yields null; the owner
        // expression appears twice in the output.
        return Op.TERNARY(head.ref(owner).isNull(), CG.Null, prev.ref(head.ref(owner)));
    }

    /** The element after elem, null at the end. */
    public Expr next(Expr elem) {
        return next.ref(elem);
    }

    /** Whether elem has an element before it. */
    public Expr hasPrevious(Expr elem) {
        // The head's prev is the tail, whose next is null, so the head yields false, even as a
        // single element whose prev is itself. elem must be linked, since an unlinked element has
        // prev null and that prev is dereferenced here.
        return Op.EQ(next.ref(prev.ref(elem)), elem);
    }

    /** The element before elem, null at the start. */
    public Expr previous(Expr elem) {
        // The test is needed because the head's prev is the tail, not a predecessor; elem appears
        // three times in the generated expression and is evaluated each time.
        return Op.TERNARY(hasPrevious(elem), prev.ref(elem), CG.Null);
    }

    public Stmt addLast(Expr owner, Expr elem) {
        // elem must not already be in this list; its old links are overwritten.
        return head.assign(owner, elem.call(method("linkLast"), head.ref(owner)));
    }

    public Stmt addBefore(Expr owner, Expr ref, Expr elem) {
        // ref must be linked in this list; when ref is the head, the stored result makes elem the
        // new head.
        return head.assign(owner, elem.call(method("linkBefore"), head.ref(owner), ref));
    }

    public Stmt addAfter(Expr owner, Expr ref, Expr elem) {
        return head.assign(owner, elem.call(method("linkAfter"), head.ref(owner), ref));
    }

    public Stmt remove(Expr owner, Expr elem) {
        return head.assign(owner, elem.call(method("unlink"), head.ref(owner)));
    }

    /** Removes the first element (the list must not be empty). */
    public Stmt removeFirst(Expr owner) {
        // The head expression is both receiver and argument, so on an empty list the generated
        // call is made on null.
        return remove(owner, head.ref(owner));
    }

    /** A text of the list of the owner, for debug messages: "[e1, e2, ...]". */
    public Expr stringExpr(Expr owner, GenerationContext genCtxt) {
        // Works at run time by reflection, so it needs only the head and the name of the next
        // field.
        return CG.staticCall(InvLinkedList.class, "listString", head.ref(owner), CG.literal(name + "_next"));
    }

    /** The elements from head, following the link field of the given name; for debug messages. */
    public static String listString(Object head, String nextField) {
        StringBuilder sb = new StringBuilder("[");
        try {
            for (Object e = head; e != null;) {
                // Only the first element, the head itself, is printed without a separator before
                // it.
                if (e != head)
                    sb.append(", ");
                sb.append(e);
                // getField finds only public fields, and the link fields are public. On failure
                // the walk stops, the message follows the text built so far, and the result is
                // still closed with ].
                Field f = e.getClass().getField(nextField);
                e = f.get(e);
            }
        } catch (ReflectiveOperationException ex) {
            sb.append(" ?").append(ex.getMessage());
        }
        return sb.append(']').toString();
    }
}
