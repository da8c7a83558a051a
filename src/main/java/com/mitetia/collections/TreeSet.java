/*
 * Keeps a sorted set as a red-black tree in which every node also stores the size of its own
 * subtree, so position lookups cost only the tree's height. add and remove walk down by
 * comparator, adjust the Count of each node on that path, then recolor and rotate to restore
 * red-black balance. RotateLeft and RotateRight keep every Count correct while they move subtrees.
 * indexOf, boundingIndexOf and get use those Counts to map between items and in-order positions,
 * and the iterator walks the nodes in ascending order through parent links. Items that compare as
 * equal share one node, and the later one replaces the earlier.
 */
package com.mitetia.collections;

import com.mitetia.util.Range;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;

public class TreeSet<T> implements Iterable<T> {
  enum NodeColor { Black, Red };
  
  /**
   * Tree node linked to both children and its parent; Count is the number of nodes in the subtree
   * rooted here, itself included, so a new leaf starts at 1.
   */
  private static final class Node<TNode> {
    public Node<TNode> Left = null;
    public Node<TNode> Right = null;
    public Node<TNode> Parent = null;
    public int Count = 1;
    public TNode Item = null;
    /**
     * New nodes start red so that inserting one changes no path's black count; add then only has
     * to repair red-red conflicts.
     */
    public NodeColor Color = NodeColor.Red;

  	public Node(TNode item) {
      this.Item = item;
    }
  	
  	@Override
  	public String toString() {
  		// Renders the item, a color letter and the subtree size, for example (7,B,3) for a black
  		// node heading three nodes; Locale.US fixes how the count digits are formatted.
  		return String.format(Locale.US, "(%s,%s,%d)", Item, Color == NodeColor.Red ? "R" : "B", Count);
  	}
  }
  
  /**
   * Default ordering uses natural order when both items are Comparable; any other pair compares as
   * 0, which add treats as a duplicate, so the stored item is replaced.
   */
  Comparator<T> ItemComparer = new Comparator<T>() {
		@SuppressWarnings("unchecked")
		@Override
	  public int compare(T item1, T item2) {
	  	if (item1 instanceof Comparable && item2 instanceof Comparable) {
	  		return ((Comparable<T>)item1).compareTo(item2);
	  	} else {
	  		return 0;
	  	}
	  }
  };
  
  private Node<T> RootNode = null;

  Node<T> rootNode() {
  	return RootNode;
  }
  
  public TreeSet() {  }

  /**
   * Nodes are placed by this comparator once and never re-sorted, so it has to give the same
   * answers for as long as the set is used.
   */
  public TreeSet(Comparator<T> comparer) {
    this.ItemComparer = comparer;
  }

  public Comparator<T> comparator() {
    return ItemComparer;
  }

  /**
   * The root's Count is the size of the whole tree, so this takes constant time.
   */
  public int size() {
    return RootNode == null ? 0 : RootNode.Count;
  }
  
  /**
   * Returns the in-order position of the stored item equal to item, or -1 when there is none, the
   * item is null or the set is empty.
   */
  public int indexOf(T item) {
    if (item != null && RootNode != null) {
      // index of the first item in the subtree of currentNode
      int indexOfSubtreeStart = 0;
      Node<T> currentNode = RootNode;

      while (currentNode != null) {
        // A node's position is the number of items before its subtree plus the size of its left
        // subtree; for example, a root whose left subtree holds 3 nodes sits at index 3.
        int indexOfCurrentNode = indexOfSubtreeStart + (currentNode.Left != null ? currentNode.Left.Count : 0);
        int cmp = ItemComparer.compare(item, currentNode.Item);

        if (cmp == 0)
          return indexOfCurrentNode;
        else if (cmp < 0) {
          currentNode = currentNode.Left;
        } else {
        	// Moving right skips the left subtree and the current node, so both are added to the
        	// offset of the right subtree.
        	indexOfSubtreeStart += (currentNode.Left != null ? currentNode.Left.Count : 0) + 1;
          currentNode = currentNode.Right;
        }
      }
    }

    return -1;
  }
  
  /**
   * With an equal item stored, returns a range whose two ends are its index; otherwise returns the
   * indices of the nearest smaller and nearest larger stored items, using Integer.MIN_VALUE or
   * Integer.MAX_VALUE for a side that has none. A null item or an empty set gives an empty range.
   */
  public Range<Integer> boundingIndexOf(T item) {
	  if (item != null && RootNode != null) {
	    // index of the first item in the subtree of currentNode
	    int indexOfSubtreeStart = 0;
	    Node<T> currentNode = RootNode;
	    Node<T> lastLeftNode = null;
	    Node<T> lastRightNode = null;
	    
	    int indexOfLastLeftNode = 0;
	    int indexOfLastRightNode = 0;
	
	    while (currentNode != null) {
	      int indexOfCurrentNode = indexOfSubtreeStart + (currentNode.Left != null ? currentNode.Left.Count : 0);
	      int cmp = ItemComparer.compare(item, currentNode.Item);
	      if (cmp == 0) {
	        return Range.of(indexOfCurrentNode, indexOfCurrentNode);
	      }
	      else if (cmp < 0) {
	      	// Moving left means item is smaller than this node, so this node is the closest larger
	      	// item found so far; later left moves can only find closer ones.
	      	indexOfLastRightNode = indexOfCurrentNode;
	      	lastRightNode = currentNode;
	        currentNode = currentNode.Left;
	      } else {
	      	indexOfSubtreeStart += (currentNode.Left != null ? currentNode.Left.Count : 0) + 1;
	      	// Moving right makes this node the closest smaller item found so far, with its index
	      	// computed before the offset changed.
	      	indexOfLastLeftNode = indexOfCurrentNode;
	      	lastLeftNode = currentNode;
	        currentNode = currentNode.Right;
	      }
	    }
	    
	    // With 10, 20, 30 at indices 0, 1, 2, searching 25 goes right at 20 (last left 1) and then
	    // left at 30 (last right 2), giving the range 1 to 2; searching 5 never moves right, so it
	    // ends here with upper end 0.
	    if (lastLeftNode == null) {
	    	return Range.of(Integer.MIN_VALUE, 0);
	    } else if (lastRightNode == null) {
	    	return Range.of(indexOfLastLeftNode, Integer.MAX_VALUE);
	    } else {
	    	return Range.of(indexOfLastLeftNode, indexOfLastRightNode);
	    }
	  } else {
	  	return Range.empty();
	  }
  }

  /**
   * Descends with the same offset arithmetic as indexOf, choosing a side by comparing index with
   * the current node's own position.
   */
  public T get(int index) {
    if (RootNode == null || index < 0 || index >= RootNode.Count)
      throw new IndexOutOfBoundsException("Index is out of range of the values in the collection.");

    Node<T> currentNode = RootNode;
    // index of the first item in the subtree of currentNode
    int indexOfSubtreeStart = 0;

    while (currentNode != null) {
      int indexOfCurrentNode = indexOfSubtreeStart + (currentNode.Left != null ? currentNode.Left.Count : 0);

      if (index == indexOfCurrentNode) {
        return currentNode.Item;
      } else if (index < indexOfCurrentNode) {
        currentNode = currentNode.Left;
      } else {
      	indexOfSubtreeStart += (currentNode.Left != null ? currentNode.Left.Count : 0) + 1;
        currentNode = currentNode.Right;
      }
    }

    throw new IndexOutOfBoundsException("Index is out of range of the values in the collection.");
  }

 
  /**
   * Dropping the root discards the whole tree, and size then reports 0.
   */
  public void clear() {
    RootNode = null;
  }
  
  /**
   * The smallest item is the leftmost node; an empty set yields null.
   */
  public T first() {
  	Node<T> currentNode = RootNode;
  	
  	if (RootNode == null) {
  		return null;
  	} else {
	  	while (currentNode.Left != null) {
	  		currentNode = currentNode.Left;
	  	}
	  	return currentNode.Item;
  	}
  }
  
  /**
   * The largest item is the rightmost node; an empty set yields null.
   */
  public T last() {
  	Node<T> currentNode = RootNode;
  	
  	if (RootNode == null) {
  		return null;
  	} else {
	  	while (currentNode.Right != null) {
	  		currentNode = currentNode.Right;
	  	}
	  	return currentNode.Item;
  	}
  }
  
  @Override
  public String toString() {
  	if (RootNode == null) {
  		return "<empty>";
  	} else {
  		int count = size();
  		T first = first();
  		T last = last();
  		return "count: " + count + ", first: " + first + ", last: " + last;
  	}
  }
  
  /**
   * Lifts the right child y into node's place and makes node y's left child, while y's old left
   * subtree moves to node's right. The caller has to pass a node that has a right child.
   */
  private void RotateLeft(Node<T> node)
  {
  	Node<T> y = node.Right;
  	node.Right = y.Left; // Set node's Right children to y's Left children
  	// Example: node has a left subtree of 2, and y has a left of 1 and a right of 4 (y.Count 6,
  	// node.Count 9). node becomes 9-6+1=4 and y becomes 6+4-1=9, the same total as before.
  	node.Count -= y.Count;
  	node.Count += (node.Right != null ? node.Right.Count : 0); // Add the Count of node's new Right child
  	y.Count += node.Count;
  	// y.Left still points to the moved subtree here, because it is only replaced by node further
  	// down.
  	y.Count -= (y.Left != null ? y.Left.Count : 0); // Subtract the Count of y's old Left child
  	if (y.Left != null) {
  		y.Left.Parent = node; // Set y's Left Parent to node
  	}
  	if (y != null) {
  		y.Parent = node.Parent;
  	}
  	// Points the old parent, or RootNode, at y so the rotated subtree stays attached to the tree.
  	if (node.Parent != null) // node was not the root
  	{
  		if (node == node.Parent.Left) { // node was left of its parent
  			node.Parent.Left = y;
  		} else { // node was right of its parent
  			node.Parent.Right = y;
  		}
  	} else {
  		RootNode = y; // Y is the new root
  	}
  	y.Left = node; // node is now Y's left child
  	if (node != null) {
  		node.Parent = y;
  	}
  }

  /**
   * Mirror of RotateLeft: lifts the left child, moves its right subtree under node, and fixes
   * Count the same way.
   */
  private void RotateRight(Node<T> node)
  {
  	Node<T> y = node.Left; // Y (left child) becomes node's parent
  	node.Left = y.Right; // Set node's Left children to Y's Right children
  	node.Count -= y.Count;
  	node.Count += (node.Left != null ? node.Left.Count : 0);
  	y.Count += node.Count;
  	y.Count -= (y.Right != null ? y.Right.Count : 0);
  	if (y.Right != null) {
  		y.Right.Parent = node; // Set Y's Right children's Parent to node
  	}
  	if (y != null) {
  		y.Parent = node.Parent; // y's new parent is the old node's old parent
  	}
  	if (node.Parent != null) // node was not the root
  	{
  		if (node == node.Parent.Right) { // node was right of its parent
  			node.Parent.Right = y;
  		} else { // node was left of its parent
  			node.Parent.Left = y;
  		}
  	} else {
  		RootNode = y; // Y is the new root
  	}
  	y.Right = node; // node is now Y's Right child
  	if (node != null) {
  		node.Parent = y;
  	}
  }
    
  private String PrintNode(Node<T> node) {
  	String returnString = "not implemented";
  	if (node.Left != null) {
  		returnString += PrintNode(node.Left);
  	}
  	if (node.Right != null) {
  		returnString += PrintNode(node.Right);
  	}
  	return returnString;
  }

  
  /**
   * Walks down by comparator, adding one to the Count of each node it visits on the assumption
   * that the item is new, then attaches the node as a red leaf and restores the red-black rules.
   */
  public void add(T item) {
		Node<T> nodeForItem = new Node<T>(item);
		Node<T> currentNode = RootNode;

		if (currentNode == null) {
			RootNode = nodeForItem;
		} else {
			while (true) {
				currentNode.Count++;
				int compare = ItemComparer.compare(nodeForItem.Item, currentNode.Item);

				if (compare == 0) {
					// equal item already present: replace it and undo the count increments
					currentNode.Item = item;
					// Only this node and its ancestors were incremented, so following Parent links
					// reverses exactly the increments made on the way down.
					currentNode.Count--;
					Node<T> nodeToAdjustCountFor = currentNode.Parent;
					while (nodeToAdjustCountFor != null) {
						nodeToAdjustCountFor.Count--;
						nodeToAdjustCountFor = nodeToAdjustCountFor.Parent;
					}
					return;
				} else if (compare > 0) {
					if (currentNode.Right != null) {
						currentNode = currentNode.Right;
					} else {
						currentNode.Right = nodeForItem;
						nodeForItem.Parent = currentNode;
						break;
					}
				} else {
					if (currentNode.Left != null) {
						currentNode = currentNode.Left;
					} else {
						currentNode.Left = nodeForItem;
						nodeForItem.Parent = currentNode;
						break;
					}
				}
			}
		}
		// The fix-up runs while the current node and its parent are both red, and stops once it
		// reaches the root.
		currentNode = nodeForItem;
		// Now balance the tree - properties violated:
		// - Every Node is colored red or black
		// - root is always black
		// - all leaves (nil) are black
		// - if a node is red, both of its children are black
		// - every simple path from a given node to any of its descendant leaf nodes contains the same number of black nodes
		while ((currentNode != RootNode) && (currentNode.Parent.Color == NodeColor.Red)) {
			if (currentNode.Parent == currentNode.Parent.Parent.Left) {
				Node<T> uncle = currentNode.Parent.Parent.Right;
				// With a red uncle, moving black down from the grandparent fixes this level, but
				// the grandparent turns red and may now clash with its own parent, so the loop
				// repeats from there.
				if (uncle != null && uncle.Color == NodeColor.Red) { // both uncle and node's parent are red
					currentNode.Parent.Color = NodeColor.Black;
					uncle.Color = NodeColor.Black;
					currentNode.Parent.Parent.Color = NodeColor.Red;
					currentNode = currentNode.Parent.Parent; // continue balancing from the grandparent
				} else {
					// A right child under a left-child parent is first rotated into a straight
					// line, so that a single right rotation at the grandparent can finish the
					// repair.
					if (currentNode == currentNode.Parent.Right) {
							currentNode = currentNode.Parent; // newNode used for RotateLeft below
							RotateLeft(currentNode);
					}
					currentNode.Parent.Color = NodeColor.Black;
					currentNode.Parent.Parent.Color = NodeColor.Red;
					// After this rotation the parent, now black, heads the subtree, so the loop
					// condition fails and the repair ends.
					RotateRight(currentNode.Parent.Parent);
				}
			} else {
				// Mirror of the branch above, with left and right swapped.
				Node<T> uncle = currentNode.Parent.Parent.Left;
				if (uncle != null && uncle.Color == NodeColor.Red) {
					currentNode.Parent.Color = NodeColor.Black;
					uncle.Color = NodeColor.Black;
					currentNode.Parent.Parent.Color = NodeColor.Red;
					currentNode = currentNode.Parent.Parent;
				} else {
					if (currentNode == currentNode.Parent.Left) {
						currentNode = currentNode.Parent;
						RotateRight(currentNode);
					}
					currentNode.Parent.Color = NodeColor.Black;
					currentNode.Parent.Parent.Color = NodeColor.Red;
					RotateLeft(currentNode.Parent.Parent);
				}
			}
		}
		// The root is made black last, because a red-uncle step may have turned it red.
		RootNode.Color = NodeColor.Black;
	}
  

	/**
	 * Returns false when no equal item is stored; otherwise the set shrinks by one and the method
	 * returns true.
	 */
	public boolean remove(T item) {
		// check to see if the item exists
		Node<T> currentNode = RootNode;

    while (currentNode != null) {
      int cmp = ItemComparer.compare(item, currentNode.Item);

      if (cmp == 0) {
        break;
      } else if (cmp < 0) {
        currentNode = currentNode.Left;
      } else {
        currentNode = currentNode.Right;
      }
    }
    
    if (currentNode == null) {
    	return false;
    }
    // A lone root is removed by clearing the tree, since the repair below needs a parent to work
    // from.
    if (currentNode == RootNode && RootNode.Count == 1) { // capacity == 1
    	clear();
    	return true; // we're done
    }
    if (currentNode.Left != null && currentNode.Right != null) {
			// two children: take the item of the in-order predecessor and remove that node instead
			Node<T> predecessorNode = currentNode.Left;

			while (predecessorNode.Right != null)
				predecessorNode = predecessorNode.Right;

			// The predecessor is the largest item below this node, so copying it keeps the order
			// intact; it has no right child, so at most one child needs handling below.
			currentNode.Item = predecessorNode.Item;

			currentNode = predecessorNode;
		}
		// Each ancestor of the node being unlinked loses one descendant, so its Count drops by
		// one.
		currentNode.Count--;
		Node<T> pointer = currentNode.Parent;
		while (pointer != null) {
			pointer.Count--;
			pointer = pointer.Parent;
		}
		NodeColor pointerColor;
		Node<T> sibling = null; // This will contain the sibling
		Node<T> replacementNode;
		Node<T> pointerParent = currentNode.Parent;

		// The node has at most one child here, and that child, or null, takes the node's place.
		if (currentNode.Left == null) {
			replacementNode = currentNode.Right; // might be null
		} else {
			replacementNode = currentNode.Left; // might be null
		}
		// The sibling is captured before unlinking, because the double-black repair starts from
		// it.
		if (currentNode.Parent != null) {
			if (currentNode.Parent.Left == currentNode) {
				sibling = currentNode.Parent.Right;
			} else {
				sibling = currentNode.Parent.Left;
			}
		}
		// Removing a red node changes no black count, so it is only unlinked.
		if (currentNode.Color == NodeColor.Red) {
			// C-1
			if (currentNode.Parent != null && currentNode.Parent.Left == currentNode) {
				currentNode.Parent.Left = null;
			} else if (currentNode.Parent != null && currentNode.Parent.Right == currentNode) {
				currentNode.Parent.Right = null;
			} else {
			} // This should never occur
			return true;
		} else if (replacementNode != null && replacementNode.Color == NodeColor.Red) {
			// C-2 Replacement goes where currentNode was and becomes black
			if (currentNode.Parent != null && currentNode.Parent.Left == currentNode) {
				currentNode.Parent.Left = replacementNode;
				replacementNode.Parent = currentNode.Parent;
			} else if (currentNode.Parent != null && currentNode.Parent.Right == currentNode) {
				currentNode.Parent.Right = replacementNode;
				replacementNode.Parent = currentNode.Parent;
			} else {
				RootNode = replacementNode;
				replacementNode.Parent = null;
			}
			// Making the red replacement black restores the black node that its paths lost.
			replacementNode.Color = NodeColor.Black;
			return true;
		} else {
			// Records which side of pointerParent is one black node short; the rotation direction
			// in the loop depends on it.
			boolean ShouldReplacementGoLeft;
			if (currentNode.Parent != null && currentNode.Parent.Left == currentNode) {
				currentNode.Parent.Left = replacementNode;
				ShouldReplacementGoLeft = true;
			} else if (currentNode.Parent != null && currentNode.Parent.Right == currentNode) {
				{
					currentNode.Parent.Right = replacementNode;
				}
				ShouldReplacementGoLeft = false;
			} else
				ShouldReplacementGoLeft = false;
			// fix the double black going up the tree
			while (pointerParent != null) {
				// A red sibling is rotated above the parent and the two are recolored, so the
				// short side gets a black sibling and the cases below apply.
				if (sibling.Color == NodeColor.Red) {
					pointerParent.Color = NodeColor.Red;
					sibling.Color = NodeColor.Black;
          if (ShouldReplacementGoLeft) {
          	RotateLeft(pointerParent);
          	sibling = pointerParent.Right;
					} else {
						RotateRight(pointerParent);
						sibling = pointerParent.Left;
					}
				}
				// With parent, sibling and both nephews black, making the sibling red balances
				// this subtree but leaves it one black short overall, so the shortage moves up to
				// the parent and the side is worked out again.
				if (pointerParent.Color == NodeColor.Black &&
				    sibling.Color == NodeColor.Black &&
						(sibling.Right == null || sibling.Right.Color == NodeColor.Black) &&
				    (sibling.Left == null || sibling.Left.Color == NodeColor.Black)) {
					sibling.Color = NodeColor.Red;
					Node<T> tmp = pointerParent;
					pointerParent = pointerParent.Parent;
					if (pointerParent != null) {
						if (pointerParent.Left == tmp) {
							sibling = pointerParent.Right;
							ShouldReplacementGoLeft = true;
						} else {
							sibling = pointerParent.Left;
							ShouldReplacementGoLeft = false;
						}
					}
					continue;
				} else {
					// Here the parent is red: swapping parent and sibling colors puts the missing
					// black back on the short side and ends the repair.
					if (sibling.Color == NodeColor.Black
							&& (sibling.Left == null || sibling.Left.Color == NodeColor.Black)
							&& (sibling.Right == null || sibling.Right.Color == NodeColor.Black)) {
						pointerParent.Color = NodeColor.Black;
						sibling.Color = NodeColor.Red;
						break;
					}
					// Near nephew red and far nephew black: rotating the sibling turns this into
					// the far-nephew-red case handled next.
					if (sibling.Color == NodeColor.Black &&
					    sibling.Left != null && sibling.Left.Color == NodeColor.Red &&
							(sibling.Right == null || sibling.Right.Color == NodeColor.Black) &&
							ShouldReplacementGoLeft) {
						Node<T> Temp = sibling.Left;
						RotateRight(sibling);
						sibling.Color = NodeColor.Red;
						Temp.Color = NodeColor.Black;
						sibling = Temp;
					}
					if (sibling.Color == NodeColor.Black &&
							sibling.Right != null && sibling.Right.Color == NodeColor.Red &&
							(sibling.Left == null || sibling.Left.Color == NodeColor.Black) &&
							!ShouldReplacementGoLeft) {
						Node<T> tmp = sibling.Right;
						RotateLeft(sibling);
						sibling.Color = NodeColor.Red;
						tmp.Color = NodeColor.Black;
						sibling = tmp;
					}
					// Far nephew red: rotating at the parent lifts the sibling with the parent's
					// color, and making the far nephew black restores every path's black count, so
					// the loop ends.
					if (sibling.Color == NodeColor.Black && sibling.Right != null && sibling.Right.Color == NodeColor.Red && ShouldReplacementGoLeft) {
						RotateLeft(pointerParent);
						pointerColor = pointerParent.Color;
						pointerParent.Color = sibling.Color;
						sibling.Color = pointerColor;
						sibling.Right.Color = NodeColor.Black;
						break;
					}
					if (sibling.Color == NodeColor.Black && sibling.Left != null && sibling.Left.Color == NodeColor.Red && !ShouldReplacementGoLeft) {
						RotateRight(pointerParent);
						pointerColor = pointerParent.Color;
						pointerParent.Color = sibling.Color;
						sibling.Color = pointerColor;
						sibling.Left.Color = NodeColor.Black;
						break;
					}
				}
			}
		}
		return true;
	}


	/**
	 * Comparator search that returns false for a null item or an empty set.
	 */
	public boolean Contains(T item) {
    if (item != null && RootNode != null) {
      Node<T> currentNode = RootNode;

      while (currentNode != null) {
        int cmp = ItemComparer.compare(item, currentNode.Item);

        if (cmp == 0)
          return true;
        else if (cmp < 0) {
          currentNode = currentNode.Left;
        } else {
          currentNode = currentNode.Right;
        }
      }
    }

    return false;
  }

	@Override
	public Iterator<T> iterator() {
	  // Walks in ascending order with parent links instead of a stack, starting from the leftmost
	  // node.
	  return new Iterator<T>() {		
	  	private Node<T> nextNode;
	  	
	  	{
	  		nextNode = RootNode;
	  		if (nextNode != null) {
	  			while (nextNode.Left != null)
	  				nextNode = nextNode.Left;
	  		}
	  	}
	  	
			@Override
			public boolean hasNext() {
				return nextNode != null;
			}

			@Override
			public T next() {
				if (nextNode == null)
					throw new NoSuchElementException("There is no next item in the collection.");

				T item = nextNode.Item;

	      // When there is a right subtree, the successor is that subtree's leftmost node.
	      if (nextNode.Right != null) {
	      	nextNode = nextNode.Right;
	        while (nextNode.Left != null)
	          nextNode = nextNode.Left;
	      } else if (nextNode.Parent != null && nextNode == nextNode.Parent.Left) {
	        // A left child with no right subtree is followed by its parent.
	        nextNode = nextNode.Parent;
	      } else {
	        // Otherwise the walk climbs past every ancestor that this node is a right child of;
	        // the first ancestor reached from its left side comes next, and reaching the root
	        // without one means the last item has been returned.
	        while ((nextNode.Parent != null) && (nextNode == nextNode.Parent.Right)) {
	          // if it has no children and isn't a leftchild
	          // keep going up until we find a node that is a leftchild
	          // or we hit the root and terminate
	          nextNode = nextNode.Parent;
	        }
	        if (nextNode.Parent != null && (nextNode == nextNode.Parent.Left)) {
	          nextNode = nextNode.Parent;
	        } else {
	          nextNode = null;
	        }
	      }

	      return item;
			}

			@Override
			public void remove() {
			  // removal through the iterator is not supported
			}
	  };
	}
}
