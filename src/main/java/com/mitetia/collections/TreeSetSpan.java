/*
 * Keeps Spannable items in a red-black tree ordered by ItemComparer, where each node also caches
 * its subtree's item count and summed Span(). The counts turn the tree into an indexed list for
 * get and indexOf. The span sums lay the items end to end on one integer axis for getSpanRange and
 * getItemAtSpan. add and remove change these cached values on the path to the root before or while
 * rebalancing, and RotateLeft and RotateRight re-derive them for the two nodes they move. The
 * iterator walks Parent links in order, so each mutation must keep Parent pointers in step with
 * Left and Right.
 */
package com.mitetia.collections;

import com.mitetia.util.Range;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * T is bound to Spannable because add and the ancestor updates in remove call Span() on stored
 * items to keep TotalSpan current.
 */
public class TreeSetSpan<T extends Spannable> implements Iterable<T> {

    /**
     * New nodes start Red and add repaints the root Black at its end. The fix-up loops rely on a
     * red parent never being the root.
     */
    enum NodeColor {Black, Red}

    /**
     * Count is the number of nodes in this subtree, itself included. TotalSpan is Item.Span() plus
     * both children's TotalSpan. A lone leaf whose item spans 3 holds Count 1 and TotalSpan 3; the
     * constructor leaves TotalSpan at 0 until add seeds it.
     */
    private static final class Node<TNode> {
        public Node<TNode> Left = null;
        public Node<TNode> Right = null;
        public Node<TNode> Parent = null;
        public int Count = 1;
        public int TotalSpan = 0;
        public TNode Item = null;
        public NodeColor Color = NodeColor.Red;

        public Node(TNode item) {
            Item = item;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "(%s,%s,%d,%d)",
                    Item,
                    Color==NodeColor.Red?"R":"B",
                    Count,
                    TotalSpan);
        }
    }

    // Default ordering uses the items' natural order when they are Comparable, otherwise treats them as equal.
    Comparator<T> ItemComparer = new Comparator<T>() {
        // Items that are not Comparable all compare as 0, so each add finds the root as a match
        // and replaces its item, and the set never grows past one item.
        @Override public int compare(T o1, T o2) {
            if (o1 instanceof Comparable && o2 instanceof Comparable) {
                return ((Comparable<T>) o1).compareTo(o2);
            } else {
                return 0;
            }
        }
    };
    /**
     * A null root is the empty state, and size, first, last, toString and the search methods each
     * test for it.
     */
    private Node<T> RootNode = null;

    //---------------------------------------
    // Constructors
    //---------------------------------------
    public TreeSetSpan() {
    }
    /**
     * Equal under this comparator means the same slot: add replaces the existing item, and remove,
     * Contains and indexOf find whichever item sits there.
     */
    public TreeSetSpan(Comparator<T> comparer) { ItemComparer = comparer; }

    Node<T> rootNode() {
        return RootNode;
    }

    public Comparator<T> comparator() {
        return ItemComparer;
    }

    //---------------------------------------
    // Public Methods
    //---------------------------------------

    /** Gets the number of items in the collection. */
    public int size() {
        // The root's Count covers the whole tree, so the size takes constant time.
        return RootNode==null ? 0 : RootNode.Count;
    }

    /** Determines the index of a specific item in the collection. */
    public int indexOf(T item) {
        if (item == null || RootNode == null) {
            return -1;
        }

        // findIndex counts the items known to sort before the current subtree. A node's own index
        // is that plus its left subtree's Count. For example, a root with 2 items on its left has
        // index 2, and stepping right raises findIndex to 3.
        int findIndex = 0;
        Node<T> node = RootNode;
        while (node != null) {
            int edgeIndex = findIndex + (node.Left != null ? node.Left.Count : 0);
            int diff = ItemComparer.compare(item, node.Item);
            if (diff == 0) {
                return edgeIndex;
            } else if (diff < 0) {
                node = node.Left;
            } else {
                findIndex += (node.Left != null ? node.Left.Count : 0) + 1;
                node = node.Right;
            }
        }
        return -1;
    }

    /** Gets the element at the specified index (zero-based). */
    public T get(int index) {
        // Valid indexes run from 0 to Count-1, so a tree of 5 items accepts 0 through 4. An empty
        // tree rejects every index.
        if ((RootNode == null) || (index < 0) || (index >= RootNode.Count)) {
            throw new IndexOutOfBoundsException("Index is out of range of the values in the collection.");
        }
        Node<T> node = RootNode;
        int findIndex = 0, edgeIndex;
        while (node != null) {
            edgeIndex = findIndex + (node.Left != null ? node.Left.Count : 0);
            if (index == edgeIndex)
                return node.Item;
            else if (index < edgeIndex)
                node = node.Left;
            else {
                findIndex += (node.Left != null ? node.Left.Count : 0) + 1;
                node = node.Right;
            }
        }

        // Reached only if the cached Counts disagree with the real shape of the tree.
        throw new IndexOutOfBoundsException("Index is out of range of the values in the collection.");
    }

    /** Removes all items from the collection. */
    public void Clear() {
        RootNode = null;
    }

    //---------------------------------------
    // Extended Public Methods
    //---------------------------------------

    public T first() {
        // first takes the leftmost node and last the rightmost, because the tree is ordered by
        // ItemComparer. Both return null on an empty tree.
        if (RootNode == null) {
            return null;
        }
        Node<T> node = RootNode;
        while (node.Left != null) {
            node = node.Left;
        }
        return node.Item;
    }
    public T last() {
        if (RootNode == null) {
            return null;
        }
        Node<T> node = RootNode;
        while (node.Right != null) {
            node = node.Right;
        }
        return node.Item;
    }

    @Override
    public String toString() {
        if (RootNode == null) {
            return "<empty>";
        }
        return PrintNode(RootNode);
    }

    //---------------------------------------
    // Private Methods
    //---------------------------------------

    private int NodeSpan(Node<T> node) {
        // Treats a missing child as a span of 0, which keeps the span arithmetic free of null
        // checks.
        return node!=null ? node.TotalSpan : 0;
    }

    private void RotateLeft(Node<T> node) {
        //   |                               |
        //   x                               y
        //  / \     Left Rotation           / \
        // T1  y   - - - - - - - >         x  T3
        //    / \                         / \  
        //   T2 T3                       T1 T2 
        Node<T> nodeY = node.Right;
        node.Right = nodeY.Left;
        node.Count += ((node.Right != null ? node.Right.Count : 0) - nodeY.Count);
        nodeY.Count += (node.Count - (nodeY.Left != null ? nodeY.Left.Count : 0));

        // Spans follow the same delta rule as the counts. x drops y's old total but keeps T2, then
        // y takes x's new total in place of T2.
        node.TotalSpan += ((node.Right != null ? node.Right.TotalSpan : 0) - nodeY.TotalSpan);
        nodeY.TotalSpan += (node.TotalSpan - (nodeY.Left != null ? nodeY.Left.TotalSpan : 0));

        if (nodeY.Left != null) {
            nodeY.Left.Parent = node;
        }
        if (nodeY != null) {
            nodeY.Parent = node.Parent;
        }
        // y takes x's place under x's former parent, or becomes the root when x had none.
        if (node.Parent != null) {
            if (node == node.Parent.Left) {
                node.Parent.Left = nodeY;
            } else {
                node.Parent.Right = nodeY;
            }
        } else {
            this.RootNode = nodeY;
        }
        nodeY.Left = node;
        if (node != null) {
            node.Parent = nodeY;
        }
    }

    private void RotateRight(Node<T> node) {
        //     |                               |
        //     x                               y
        //    / \      Right Rotation         / \
        //   y   T3    - - - - - - - >        T1   x
        //  / \                               / \
        // T1 T2                             T2 T3

        Node<T> nodeY = node.Left;
        node.Left = nodeY.Right;
        // This mirrors RotateLeft with the sides swapped. nodeY.Right still refers to T2 while
        // both counts and both spans are adjusted.
        node.Count += ((node.Left != null ? node.Left.Count : 0) - nodeY.Count);
        nodeY.Count += (node.Count - (nodeY.Right != null ? nodeY.Right.Count : 0));

        node.TotalSpan += ((node.Left != null ? node.Left.TotalSpan : 0) - nodeY.TotalSpan);
        nodeY.TotalSpan += (node.TotalSpan - (nodeY.Right != null ? nodeY.Right.TotalSpan : 0));

        if (nodeY.Right != null) {
            nodeY.Right.Parent = node;
        }
        if (nodeY != null) {
            nodeY.Parent = node.Parent;
        }
        // x's old parent is re-pointed to y, or the root moves to y.
        if (node.Parent != null) {
            if (node == node.Parent.Right) {
                node.Parent.Right = nodeY;
            } else {
                node.Parent.Left = nodeY;
            }
        } else {
            this.RootNode = nodeY;
        }
        nodeY.Right = node;
        if (node != null)
        {
            node.Parent = nodeY;
        }
    }

    private String PrintNode(Node<T> node) {
        String output = "not implemented";
        if (node.Left!=null) {
            output += PrintNode(node.Left);
        }
        if (node.Right != null) {
            output += PrintNode(node.Right);
        }
        return output;
    }

    //---------------------------------------
    // Collection<T> methods
    //---------------------------------------
    // Add
    // Remove
    // Contains

    public void add(T item) {
        Node<T> nodeX = new Node<>(item);
        // The new node's TotalSpan starts as its own item's span. A null item throws a
        // NullPointerException here.
        nodeX.TotalSpan = item.Span();
        Node<T> current = RootNode;
        if (current == null) {
            RootNode = nodeX;
        } else {
            while (current!=null) {
                // Each node passed on the way down is credited with the new item before the search
                // knows the item is new. The match branch below takes the credit back.
                current.Count++;
                current.TotalSpan += nodeX.TotalSpan;
                int diff = ItemComparer.compare(nodeX.Item, current.Item);
                if (diff == 0) {
                    // replace current item with new item and undo the count/span increments on the path
                    int rightsSpan = NodeSpan(current.Left) + NodeSpan(current.Right);
                    int adjustTotalSpan = (current.TotalSpan - nodeX.TotalSpan - rightsSpan);
                    current.Item = item;
                    current.Count--;
                    current.TotalSpan = item.Span() + rightsSpan;
                    current = current.Parent;
                    while (current != null) {
                        current.Count--;
                        current.TotalSpan -= adjustTotalSpan;
                        current = current.Parent;
                    }
                    return;
                } else if (diff > 0) {
                    if (current.Right==null) {
                        // A new node is always attached as a leaf with its Parent set, because the
                        // fix-up below climbs through Parent links.
                        current.Right = nodeX;
                        nodeX.Parent = current;
                        break;
                    }
                    current = current.Right;
                } else {
                    if (current.Left==null) {
                        current.Left = nodeX;
                        nodeX.Parent = current;
                        break;
                    }
                    current = current.Left;
                }
            }
        }
        current = nodeX;
        // A red parent is never the root, so the grandparent exists and the loop may read it. A
        // node that becomes the root ends the loop at once.
        while (current != this.RootNode && current.Parent.Color == NodeColor.Red) {
            if (current.Parent == current.Parent.Parent.Left) {
                Node<T> uncle = current.Parent.Parent.Right;
                // With a red uncle, recoloring alone fixes this level and moves the red-red check
                // two levels up.
                if (uncle != null && uncle.Color == NodeColor.Red) {
                    current.Parent.Color = NodeColor.Black;
                    uncle.Color = NodeColor.Black;
                    current.Parent.Parent.Color = NodeColor.Red;
                    current = current.Parent.Parent;
                } else {
                    // An inner grandchild is first rotated into the outer position. The
                    // grandparent rotation then makes the parent the black top of this subtree.
                    if (current == current.Parent.Right) {
                        current = current.Parent;
                        RotateLeft(current);
                    }
                    current.Parent.Color = NodeColor.Black;
                    current.Parent.Parent.Color = NodeColor.Red;
                    RotateRight(current.Parent.Parent);
                }
            } else {
                // if uncle and parent is the right child
                Node<T> uncle = current.Parent.Parent.Left;
                 if (uncle != null && uncle.Color == NodeColor.Red) {
                     current.Parent.Color = NodeColor.Black;
                     uncle.Color = NodeColor.Black;
                     current.Parent.Parent.Color = NodeColor.Red;
                     current = current.Parent.Parent;
                } else {
                    if (current == current.Parent.Left) {
                        current = current.Parent;
                        RotateRight(current);
                    }
                    current.Parent.Color = NodeColor.Black;
                    current.Parent.Parent.Color = NodeColor.Red;
                    RotateLeft(current.Parent.Parent);
                }
            }
        }
        this.RootNode.Color = NodeColor.Black;
    }

    public boolean remove(T item) {
        // find the node
        Node<T> node = this.RootNode;
        // The search stops at the first node the comparator calls equal.
        while (node != null) {
            int diff = ItemComparer.compare(item, node.Item);
            if (diff==0)
                break;
            if (diff<0) {
                node = node.Left;
            } else {
                node = node.Right;
            }
        }
        if (node == null)
            return false;

        // Removing the only item simply empties the tree.
        if (node == this.RootNode && this.RootNode.Count==1) {
            this.Clear();
            return true;
        }
        // SCENARIO C) node has 2 children
        // remove node found by switching node with highest of its Left branch
        if (node.Left!=null && node.Right!=null) {
            Node<T> highest = node.Left;
            while (highest.Right!=null) {
                highest = highest.Right;
            }
            node.Item = highest.Item;
            node = highest;
        }
        // The node being removed loses its own item from its TotalSpan first. Each ancestor is
        // then recomputed bottom-up from its item and its children. This also gives the
        // copied-into node its new item's span.
        node.TotalSpan = NodeSpan(node.Left) + NodeSpan(node.Right);
        node.Count--;
        Node<T> parent = node.Parent;
        while (parent!=null) {
            parent.Count--;
            parent.TotalSpan = parent.Item.Span() + NodeSpan(parent.Left) + NodeSpan(parent.Right);
            parent = parent.Parent;
        }

        // SCENARIO A) node is red and has no children
        // SCENARIO B) node is black and has 1 red child
        // node is a leaf, find the child if there is one
        Node<T> sibling = null;
        // After the predecessor swap the node has at most one child, so child is that child or
        // null.
        Node<T> child = (node.Left == null ? node.Right : node.Left);
        int dirNodeToSibling = 0; // 1 = parent.Left == node; 0 = parent.Right == node
        parent = node.Parent;
        if (node.Parent!=null) {
            sibling = node.Parent.Left==node ? node.Parent.Right : node.Parent.Left;
        }
        // In a valid red-black tree a red node with at most one child has none, so unlinking it
        // breaks no black count.
        if (node.Color == NodeColor.Red) {
            if (node.Parent != null && node.Parent.Left == node) {
                node.Parent.Left = null;
            } else if (node.Parent != null && node.Parent.Right == node) {
                node.Parent.Right = null;
            }
            return true;
        }
        // A black node with a red child is replaced by that child. Repainting the child black
        // restores the black count on that path.
        if (child != null && child.Color == NodeColor.Red) {
            if (node.Parent != null && node.Parent.Left == node) {
                node.Parent.Left = child;
                child.Parent = node.Parent;
            } else if (node.Parent != null && node.Parent.Right == node) {
                node.Parent.Right = child;
                child.Parent = node.Parent;
            } else { // RootNode
                this.RootNode = child;
                child.Parent = null;
            }
            child.Color = NodeColor.Black;
            return true;
        }
        // A black leaf is unlinked, leaving its side one black short. dirNodeToSibling records which
        // side that is.
        if (node.Parent != null && node.Parent.Left == node) {
            node.Parent.Left = child;
            dirNodeToSibling = 1;
        } else if (node.Parent != null && node.Parent.Right == node) {
            node.Parent.Right = child;
        }

        // Scenario F: child==null and node is black (double black node SE)
        // while node is double black and not the root...
        // node is black with Right child being leaf and no red sibling
        while (parent!=null) {
            // A red sibling is rotated above the parent, toward the deficit, so that the node's
            // new sibling is black. Rotating left when the node is a left child (dirNodeToSibling
            // 1) is what keeps the deficit on the node's side.
            if (sibling.Color == NodeColor.Red) {
                // sibling is red, so parent and nephew are black => rotate and re-color
                parent.Color = NodeColor.Red;
                sibling.Color = NodeColor.Black;
                if (dirNodeToSibling == 1) {
                    RotateLeft(parent);
                    sibling = parent.Right;
                } else {
                    RotateRight(parent);
                    sibling = parent.Left;
                }
            }
            // When parent, sibling and both nephews are black, painting the sibling red evens the
            // two sides. The deficit then moves up to the parent, and the new sibling and
            // direction are read from there.
            if (parent.Color == NodeColor.Black && sibling.Color == NodeColor.Black && (sibling.Right == null || sibling.Right.Color == NodeColor.Black) && (sibling.Left == null || sibling.Left.Color == NodeColor.Black)) {
                // Scenario F: sibling of node is black with no children of red
                // parent, sibling and nephew are black and sibling has no children, so re-color the sibling
                sibling.Color = NodeColor.Red;
                node = parent;
                parent = node.Parent;
                if (node.Parent != null) {
                    if (parent.Left == node) {
                        sibling = parent.Right;
                        dirNodeToSibling = 1;
                    } else {
                        sibling = parent.Left;
                        dirNodeToSibling = 0;
                    }
                }
            } else {
                // Reaching this branch with a black sibling and black nephews means the parent is
                // red. Swapping the colors of parent and sibling adds the missing black on the
                // node's side and ends the fix-up.
                if (sibling.Color == NodeColor.Black && (sibling.Left == null || sibling.Left.Color == NodeColor.Black) && (sibling.Right == null || sibling.Right.Color == NodeColor.Black)) {
                    // Scenario F: node is black with Right child being leaf and no red sibling
                    // re-color parent and sibling, no nephew, so done
                    parent.Color = NodeColor.Black;
                    sibling.Color = NodeColor.Red;
                    return true;
                }
                // the rest of the scerios exchange colors of sibling/parrent/nephews, possibly involving rotations...
                if (sibling.Color == NodeColor.Black && sibling.Left != null && sibling.Left.Color == NodeColor.Red && (sibling.Right == null || sibling.Right.Color == NodeColor.Black) && dirNodeToSibling != 0) {
                    Node<T> nephewLeft = sibling.Left;
                    RotateRight(sibling);
                    sibling.Color = NodeColor.Red;
                    sibling = nephewLeft;
                    sibling.Color = NodeColor.Black;
                }
                if (sibling.Color == NodeColor.Black && sibling.Right != null && sibling.Right.Color == NodeColor.Red && (sibling.Left == null || sibling.Left.Color == NodeColor.Black) && dirNodeToSibling == 0) {
                    Node<T> nephewRight = sibling.Right;
                    RotateLeft(sibling);
                    sibling.Color = NodeColor.Red;
                    sibling = nephewRight;
                    sibling.Color = NodeColor.Black;
                }
                // post-SE, sibling is black and far-nephew is red
                if (sibling.Color == NodeColor.Black && sibling.Right != null && sibling.Right.Color == NodeColor.Red && dirNodeToSibling != 0) {
                    RotateLeft(parent);
                    NodeColor parColor = parent.Color;
                    parent.Color = sibling.Color;
                    sibling.Color = parColor;
                    sibling.Right.Color = NodeColor.Black;
                    return true;
                }
                // post-SE, sibling is black and far-nephew is red
                if (sibling.Color == NodeColor.Black && sibling.Left != null && sibling.Left.Color == NodeColor.Red && dirNodeToSibling == 0) {
                    RotateRight(parent);
                    NodeColor parColor = parent.Color;
                    parent.Color = sibling.Color;
                    sibling.Color = parColor;
                    sibling.Left.Color = NodeColor.Black;
                    return true;
                }
            }
        }
        return true;
    }

    public boolean Contains(T item) {
        // A null item or an empty tree is reported as absent without consulting the comparator.
        if (item == null || RootNode == null) {
            return false;
        }

        Node<T> current = RootNode;
        while (current!=null) {
            int diff = ItemComparer.compare(item, current.Item);
            if (diff == 0) {
                break;
            } else if (diff < 0) {
                current = current.Left;
            } else {
                current = current.Right;
            }
        }
        return current!=null;
    }

    /** Returns an iterator over the items in order. */
    @Override
    public Iterator<T> iterator() {

        // The in-order successor is found through Parent links, without a stack. The walk starts
        // at the leftmost node.
        return new Iterator<T>() {
            private Node<T> nextNode = RootNode;
            { if (nextNode!=null) { while (nextNode.Left!=null) { nextNode=nextNode.Left; } } }
            @Override public boolean hasNext() { return nextNode!=null; }
            @Override public T next() {
                if (nextNode==null) { throw new NoSuchElementException("There is no next item in the collection."); }
                T item = nextNode.Item;
                // With no right subtree, the walk climbs while the node is a right child. If it
                // stops on a left child, that child's parent comes next; if it reaches the root,
                // the traversal is finished.
                if (nextNode.Right==null) {
                    if (nextNode.Parent==null || nextNode != nextNode.Parent.Left) {
                        while (nextNode.Parent!=null && nextNode == nextNode.Parent.Right) {
                            nextNode = nextNode.Parent;
                        }
                    }
                    if (nextNode.Parent==null || nextNode != nextNode.Parent.Left) {
                        nextNode = null;
                        return item;
                    } else {
                        nextNode = nextNode.Parent;
                    }
                } else {
                    // With a right subtree present, the next item is the leftmost node of that
                    // subtree.
                    nextNode = nextNode.Right;
                    while (nextNode.Left!=null) { nextNode=nextNode.Left; }
                }
                return item;
            }
            @Override public void remove() {
            }
        };
    }

    //---------------------------------------
    // Extended Public Methods
    //---------------------------------------

    public int totalSpan() {
        // Equals the sum of Span() over all items, and 0 when the tree is empty.
        return RootNode != null ? RootNode.TotalSpan : 0;
    }

    /**
     * Items occupy consecutive stretches of the span axis in sorted order. Each step right skips
     * the left subtree and the current item, which is current.TotalSpan minus the right span. For
     * example, a root with left span 7 and own span 5 places its right child's subtree from 12
     * onward. A missing item yields Range.empty().
     */
    public Range<Integer> getSpanRange(T item) {
        Node<T> current = RootNode;
        int spanStart = 0;
        while (current!=null) {
            int diff = ItemComparer.compare(item, current.Item);
            if (diff == 0) {
                spanStart += NodeSpan(current.Left);
                // The end is the start plus the item's own span, found by subtracting both
                // children's spans from the node's total.
                int spanEnd = spanStart + current.TotalSpan - NodeSpan(current.Left) - NodeSpan(current.Right);
                return new Range<>(spanStart, spanEnd);
            } else if (diff < 0) {
                current = current.Left;
            } else {
                spanStart += (current.TotalSpan - NodeSpan(current.Right));
                current = current.Right;
            }
        }
        return Range.empty();
    }

    public Range<Integer> getSpanRange(T fromItem, T toItem) {
        // Each item is located by its own descent from the root through getSpanRange(T).
        return getSpanRange(fromItem).expanded(getSpanRange(toItem));
    }

    public T getItemAtSpan(int span) {
        // Valid positions run from 0 to TotalSpan-1. A tree with total span 12 accepts 0 through
        // 11 and returns null outside that range.
        if (RootNode == null || span < 0 || span >= RootNode.TotalSpan) {
            return null;
        }

        Node<T> current = RootNode;
        int spanStart = 0, thisSpan;
        while (current!=null) {
            // thisSpan is where the current item's stretch begins. For example, a root with left
            // span 7 and own span 5 owns positions 7 to 11, and position 12 moves right with
            // spanStart 12. An item whose Span() is 0 covers no position and is passed over.
            thisSpan = spanStart + NodeSpan(current.Left);
            if (span < thisSpan) {
                current = current.Left;
            } else if (span >= thisSpan) {
                thisSpan += current.TotalSpan - NodeSpan(current.Left) - NodeSpan(current.Right);
                if (span < thisSpan) {
                    // item within current span
                    return current.Item;
                } else {
                    spanStart = thisSpan;
                    current = current.Right;
                }
            }
        }
        // this should/can never happen
        return null;
    }

}
