package com.mitetia.collections;

import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * Red-black tree that also stores, in each node, the size of its subtree (Count). This lets
 * positional lookups (get by index, indexOf, boundingIndexOf) run in O(log n). Lookups by key cast
 * the TKey to T and pass it to the same comparator, so the comparator must accept a key in its
 * first argument.
 */
public class TreeSetDictionary<T,TKey> implements Iterable<T> {
	private final Comparator<T> ItemComparer;
	private Node<T> RootNode;
	
	@SuppressWarnings("unchecked")
	public TreeSetDictionary() {
		// Values that are not both Comparable compare as equal. Adding such a value therefore
		// replaces an existing equal item.
		ItemComparer = new Comparator<T>() {
			@Override
			public int compare(T o1, T o2) {
				if (o1 instanceof Comparable && o2 instanceof Comparable) {
					@SuppressWarnings("rawtypes")
					Comparable v1 = (Comparable)o1;
					@SuppressWarnings("rawtypes")
					Comparable v2 = (Comparable)o2;
					return v1.compareTo(v2);
				}
				return 0;
			}
		};
		RootNode = null;
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	public TreeSetDictionary(Comparator comparer) {
		ItemComparer = comparer;
		RootNode = null;
	}
	
	Node<T> rootNode() {
		return RootNode;
	}
	
	@SuppressWarnings("rawtypes")
	public Comparator comparator() {
		return ItemComparer;
	}
	
	public int size() {
		return RootNode == null ? 0 : RootNode.Count;
	}
	
	public int indexOf(T item) {
		Node<T> currNode;
		int lowerIndex, currIndex, result;
		
		// Returns -1 for a null item, for an empty tree, or when no item compares equal.
		if (item != null && RootNode != null) {
			currNode = RootNode;
			lowerIndex = 0;
			while (currNode != null) {
				// The index of a node is the number of items before its subtree plus the size of
				// its left subtree. Example: a root whose left subtree holds 3 items is at index
				// 3.
				currIndex = lowerIndex + (currNode.Left != null ? currNode.Left.Count : 0);
				result = ItemComparer.compare(item, currNode.Item);
				if (result == 0) {
					return currIndex;
				} else if (result < 0) {
					currNode = currNode.Left;
				} else {
					lowerIndex += (currNode.Left != null ? currNode.Left.Count : 0) + 1;
					currNode = currNode.Right;
				}
			}
		}
		return -1;
	}
	
	@SuppressWarnings("unchecked")
	public Range<Integer> boundingIndexOf(TKey key) { 
		Node<T> currNode, lowerFoundNode, upperFoundNode;
		int lowerIndex, currIndex, result, lowerIndexValue, upperIndexValue;
		
		if (key != null && RootNode != null) {
			lowerFoundNode = upperFoundNode = null;
			currNode = RootNode;
			lowerIndex = 0;
			lowerIndexValue = upperIndexValue = 0;
			while (currNode != null) {
				currIndex = lowerIndex + (currNode.Left != null ? currNode.Left.Count : 0);
				result = ItemComparer.compare((T)key, currNode.Item);
				if (result == 0) {
					return Range.of(currIndex,currIndex);
				}
				if (result < 0) {
					// Each left turn records a candidate upper neighbour, and each right turn a
					// candidate lower one. The last candidate recorded on each side is the
					// closest.
					upperIndexValue = currIndex;
					upperFoundNode = currNode;
					currNode = currNode.Left;
				} else {
					lowerIndexValue = currIndex;
					lowerFoundNode = currNode;
					lowerIndex += (currNode.Left != null ? currNode.Left.Count : 0) + 1;
					currNode = currNode.Right;
				}
			}
			if (lowerFoundNode != null) {
				if (upperFoundNode == null) {
					return Range.of(lowerIndexValue, Integer.MAX_VALUE);
				}
				return Range.of(lowerIndexValue, upperIndexValue);
			}
			return Range.of(Integer.MIN_VALUE, 0);
		}
		return Range.empty();
	}
	
	public T get(int index) {
		Node<T> currNode;
		int lowerIndex, currIndex;
		
		// Valid indices are 0 to size()-1. An empty tree rejects every index.
		if (RootNode == null || index < 0 || index >= RootNode.Count) {
			throw new IndexOutOfBoundsException("Index is out of range of the values in the collection.");
		}
		currNode = RootNode;
		lowerIndex = 0;
		while (currNode != null) {
			currIndex = lowerIndex + (currNode.Left != null ? currNode.Left.Count : 0);
			if (index == currIndex) {
				return currNode.Item;
			}
			if (index < currIndex) {
				currNode = currNode.Left;
			} else {
				lowerIndex += (currNode.Left != null ? currNode.Left.Count : 0) + 1;
				currNode = currNode.Right;
			}
		}
		throw new IndexOutOfBoundsException("Index is out of range of the values in the collection.");
	}
	
	public void clear() {
		RootNode = null;
	}
	
	public T first() {
		// Returns null when the tree is empty.
		Node<T> node = RootNode;
		if (node == null ) {
			return null;
		}
		while (node.Left != null) {
			node = node.Left;
		}
		return node.Item;
	}
	
	public T last() {
		Node<T> node = RootNode;
		if (node == null) {
			return null;
		}
		while (node.Right != null) {
			node = node.Right;
		}
		return node.Item;
	}
	
	@Override
	public String toString() {
		return getClass().getName() + ", count: " + size();
	}
	
	@SuppressWarnings("unchecked")
	public T get(TKey key) {
		Node<T> currNode = RootNode;
		int result;
		while (currNode != null) {
			result = ItemComparer.compare((T)key,currNode.Item);
			if (result == 0) {
				return currNode.Item;
			}
			if (result < 0) {
				currNode = currNode.Left;
			} else {
				currNode = currNode.Right;
			}
		}
		return null;		
	}
	
	@SuppressWarnings("unchecked")
	public T getNext(TKey key) {
		Node<T> currNode, nextNode; 
		Stack<Node<T>> stack;
		int compareResult;
		
		if (RootNode == null) {
			return null;
		}
		currNode = RootNode;
		stack = new Stack<Node<T>>();
		while (currNode != null) {
			compareResult = ItemComparer.compare((T)key,currNode.Item);
			if (compareResult == 0) {
				break;
			} else if (compareResult < 0) {
				stack.push(currNode);
				currNode = currNode.Left;
			} else {
				currNode = currNode.Right;
			}
		}
		
		if (currNode == null) {
			if (stack.size() == 0) {
				return null;
			}
			return stack.pop().Item;
		} else if (currNode != null) {
			// get the next node in the tree
			if (currNode.Right == null) {
				if (stack.size() > 0) {
					nextNode = stack.pop();
				} else {
					return null;
				}
			} else {
				nextNode = currNode.Right;
				while (nextNode.Left != null) {
					stack.push(nextNode);
					nextNode = nextNode.Left;
				}
			}
			return nextNode.Item;
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public T getPrevious(TKey key) {
		Node<T> currNode, previousNode; 
		Stack<Node<T>> stack;
		int compareResult;
		
		if (RootNode == null) {
			return null;
		}
		currNode = RootNode;
		stack = new Stack<Node<T>>();
		while (currNode != null) {
			compareResult = ItemComparer.compare((T)key,currNode.Item);
			if (compareResult == 0) {
				break;
			} else if (compareResult < 0) {
				currNode = currNode.Left;
			} else {
				stack.push(currNode);
				currNode = currNode.Right;
			}
		}
		
		if (currNode == null) {
			if (stack.size() == 0) {
				return null;
			}
			return stack.pop().Item;
		} else if (currNode != null) {
			// get the previous node in the tree
			if (currNode.Left == null) {
				if (stack.size() > 0) {
					previousNode = stack.pop();
				} else {
					return null;
				}
			} else {
				previousNode = currNode.Left;
				while (previousNode.Right != null) {
					stack.push(previousNode);
					previousNode = previousNode.Right;
				}
			}
			return previousNode.Item;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public T nearest(TKey key, DistanceComparer<T,TKey> distanceComparer) {
		Node<T> currNode, largerNode, smallerNode;
		Stack<Node<T>> largerStack, smallerStack;
		int compareResult;
		
		if (RootNode == null) {
			return null;
		}
		currNode = RootNode;
		largerStack = new Stack<Node<T>>();
		smallerStack = new Stack<Node<T>>();
		while (currNode != null) {
			compareResult = ItemComparer.compare((T)key,currNode.Item);
			if (compareResult == 0) {
				break;
			} else if (compareResult < 0) {
				largerStack.push(currNode);
				currNode = currNode.Left;
			} else {
				smallerStack.push(currNode);
				currNode = currNode.Right;
			}
		}
		
		if (currNode != null) {
			return currNode.Item;
		}
		smallerNode = (smallerStack.size() > 0 ? smallerStack.pop() : null);
		largerNode = (largerStack.size() > 0 ? largerStack.pop() : null);
		if (smallerNode != null) {
			if (largerNode != null) {
				if (distanceComparer.compareDistanceTo(key,smallerNode.Item,largerNode.Item) <= 0) {
					return smallerNode.Item;
				}
				return largerNode.Item;
			} 
			return smallerNode.Item;
		} else if (largerNode != null) {
			return largerNode.Item;
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public T nearestGreater(TKey key) {
		Node<T> currNode, smallerNode, largerNode;
		Stack<Node<T>> largerStack, smallerStack;
		int compareResult;
		
		if (RootNode == null) {
			return null;
		}
		currNode = RootNode;
		largerStack = new Stack<Node<T>>();
		smallerStack = new Stack<Node<T>>();
		while (currNode != null) {
			compareResult = ItemComparer.compare((T)key,currNode.Item);
			if (compareResult == 0) {
				break;
			} else if (compareResult < 0) {
				largerStack.push(currNode);
				currNode = currNode.Left;
			} else {
				smallerStack.push(currNode);
				currNode = currNode.Right;
			}
		}
		
		if (currNode != null) {
			return currNode.Item;
		}
		largerNode = (largerStack.size() > 0 ? largerStack.pop() : null);
		if (largerNode != null) {
			return largerNode.Item;
		}
		smallerNode = (smallerStack.size() > 0 ? smallerStack.pop() : null);
		if (smallerNode != null) {
			return smallerNode.Item;
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public T nearestSmaller(TKey key) {
		Node<T> currNode, smallerNode, largerNode;
		Stack<Node<T>> largerStack, smallerStack;
		int compareResult;
		
		if (RootNode == null) {
			return null;
		}
		currNode = RootNode;
		largerStack = new Stack<Node<T>>();
		smallerStack = new Stack<Node<T>>();
		while (currNode != null) {
			compareResult = ItemComparer.compare((T)key,currNode.Item);
			if (compareResult == 0) {
				break;
			} else if (compareResult < 0) {
				largerStack.push(currNode);
				currNode = currNode.Left;
			} else {
				smallerStack.push(currNode);
				currNode = currNode.Right;
			}
		}
		
		if (currNode != null) {
			return currNode.Item;
		}
		smallerNode = (smallerStack.size() > 0 ? smallerStack.pop() : null);
		if (smallerNode != null) {
			return smallerNode.Item;
		}
		largerNode = (largerStack.size() > 0 ? largerStack.pop() : null);
		if (largerNode != null) {
			return largerNode.Item;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public Iterator<T> getValuesBetween(TKey start, TKey end, RangeType rangetype) {
		return new Iterator<T>() {
			private Node<T> nextNode;
			
			{
				Node<T> currNode = RootNode;
				while (currNode != null) {
					int compareResult = ItemComparer.compare((T)start, currNode.Item);
					if (compareResult == 0) {
						break;
					} else if (compareResult < 0) {
						if (currNode.Left != null) {
							currNode = currNode.Left;
						} else if (rangetype == RangeType.Extended) {
							// Extended backs up from a node with no left child to its in-order
							// predecessor, which is the item just below start.
							if (currNode.Parent != null && currNode == currNode.Parent.Right) {
								currNode = currNode.Parent;
							} else if (currNode.Parent != null && currNode == currNode.Parent.Left) {
								// look for the nearest ancestor that holds this node in its right subtree
								Node<T> ancestorNode = currNode;
								while (ancestorNode.Parent != null && ancestorNode == ancestorNode.Parent.Left) {
									ancestorNode = ancestorNode.Parent;
								}					
								if (ancestorNode.Parent != null && ancestorNode == ancestorNode.Parent.Right) {
									currNode = ancestorNode.Parent;
								}
							}
							break;
						} else if (rangetype == RangeType.Enclosed && ItemComparer.compare((T)end, currNode.Item) < 0) {
							currNode = null;
							break;
						} else {
							break;
						}
					} else {
						if (currNode.Right != null) {
							currNode = currNode.Right;
						} else if (rangetype == RangeType.Enclosed) {
							// Enclosed moves from a node below start with no right child to its
							// in-order successor, or to null when there is none up to end.
							while (currNode.Parent != null && currNode == currNode.Parent.Right) {
								currNode = currNode.Parent;
							}					
							if (currNode.Parent != null && currNode == currNode.Parent.Left
									&& ItemComparer.compare((T)end, currNode.Parent.Item) >= 0) {
								currNode = currNode.Parent;
							} else {
								currNode = null;
							}
							break;
						} else {
							break;
						}
					}
				}
				nextNode = currNode;
			}

			@Override
			public boolean hasNext() {
				return (nextNode != null);
			}

			@Override
			public T next() {
				Node<T> currNode = nextNode;
		
				if (currNode == null) {
					throw new NoSuchElementException("There is no next item in the collection.");
				}
				
				// check for end of range break
				if (ItemComparer.compare(nextNode.Item, (T)end) < 0) {
					if (nextNode.Right == null) {
						if (nextNode.Parent != null && nextNode == nextNode.Parent.Left) {
							nextNode = nextNode.Parent;
						} else {
							while (nextNode.Parent != null && nextNode == nextNode.Parent.Right) {
								nextNode = nextNode.Parent;
							}					
							if (nextNode.Parent != null && nextNode == nextNode.Parent.Left) {
								nextNode = nextNode.Parent;
							} else {
								nextNode = null;
							}
						}
					} else {
						// descend to the smallest in the right subtree of currNode
						nextNode = nextNode.Right;
						while (nextNode.Left != null) {
							nextNode = nextNode.Left;
						}
					}
				} else {
					nextNode = null;
				}
				
				if (nextNode != null) {
					// If the next item is past end, only Extended keeps it, as the single item
					// beyond the range.
					if (ItemComparer.compare(nextNode.Item, (T)end) > 0) {
						if (rangetype == RangeType.Extended) {
							// keep nextNode
						} else {
							nextNode = null;
						}
					}
				}
				return currNode.Item;
			}

			@Override
			public void remove() {
				// removal through the iterator is not supported
			}
		};
	}
	
	/// <summary>
	/// Rotate element to the left. 
	/// </summary>
	/// <param name="node">Node which goes down to left.</param>
	private void RotateLeft(Node<T> node) {
		Node<T> pivot;
		
		// rotate element to the left
		pivot = node.Right;
		node.Right = pivot.Left;
		// update tree chunk size
		node.Count = node.Count - pivot.Count + (node.Right != null ? node.Right.Count : 0);
		// This must run after node.Count is updated, and while pivot.Left still points to the old
		// child, so the pivot takes over the whole subtree's size. Example: node 7, pivot 4,
		// pivot.Left 1 gives node 7-4+1=4 and pivot 4+4-1=7.
		pivot.Count = pivot.Count + node.Count - (pivot.Left != null ? pivot.Left.Count : 0);
		// update link from child to parent
		if (pivot.Left != null)
			pivot.Left.Parent = node;
		// update link from parent to child
		if (pivot != null)
			pivot.Parent = node.Parent;
		if (node.Parent != null) {
			if (node == node.Parent.Left)
				node.Parent.Left = pivot;
			else
				node.Parent.Right = pivot;
		} else
			RootNode = pivot;
		pivot.Left = node;
		// update link from child to parent
		if (node != null)
			node.Parent = pivot;
	}
	
	/// <summary>
	/// Rotate element in the tree. 
	/// </summary>
	/// <param name="node">Node which goes down to right.</param>
	private void RotateRight(Node<T> node) {
		Node<T> pivot;
		
		// rotate element to the right
		pivot = node.Left;
		node.Left = pivot.Right;
		// update tree chunk size
		node.Count = node.Count - pivot.Count + (node.Left != null ? node.Left.Count : 0);
		// Mirror of the left rotation. The order matters for the same reason: node.Count must
		// already be final, and pivot.Right must still be the old child.
		pivot.Count = pivot.Count + node.Count - (pivot.Right != null ? pivot.Right.Count : 0);
		// update link from child to parent
		if (pivot.Right != null)
			pivot.Right.Parent = node;
		// update link from parent to child
		if (pivot != null)
			pivot.Parent = node.Parent;
		if (node.Parent != null) {
			if (node == node.Parent.Right)
				node.Parent.Right = pivot;
			else
				node.Parent.Left = pivot;
		} else
			RootNode = pivot;
		pivot.Right = node;
		// update link from child to parent
		if (node != null)
			node.Parent = pivot;
	}
	
	/// <summary>
	/// Insert new element to tree.
	/// </summary>
	/// <param name="item">New element which is inserted to tree.</param>
	public void add(T item) {
		Node<T> currNode, uncleNode, newNode;
		
		// find place for new node
		newNode = new Node<T>(item);
		currNode = RootNode;
		if (currNode == null) {
			RootNode = newNode;
		} else {
			while (currNode != null) {
				// Counts are raised on the way down, before it is known whether the key is new.
				// The duplicate branch below undoes them.
				currNode.Count++;
				int compareValue = ItemComparer.compare(newNode.Item, currNode.Item);
				// An equal item replaces the stored one in place, and the count stays the same.
				// Each incremented ancestor is decremented again up to the root. No rebalancing is
				// needed because the shape is unchanged.
				if (compareValue == 0) {
					// update value of node without balancing
					currNode.Item = item;
					currNode.Count--;
					currNode = currNode.Parent;
					while (currNode != null) {
						currNode.Count--;
						currNode = currNode.Parent;
					}
					return;
				} else if (compareValue > 0) {
					// set item to right branch
					if (currNode.Right != null) {
						currNode = currNode.Right;
					} else {
						currNode.Right = newNode;
						newNode.Parent = currNode;
						break;
					}
				} else {
					// set item to left branch
					if (currNode.Left != null) {
						currNode = currNode.Left;
					} else {
						currNode.Left = newNode;
						newNode.Parent = currNode;
						break;
					}
				}
			}
		}
		
		// balance RB tree
		while (newNode != RootNode && newNode.Parent.Color == NodeColor.Red) {
			// The grandparent exists here because the parent is red and the root is always black.
			if (newNode.Parent == newNode.Parent.Parent.Left) {
				uncleNode = newNode.Parent.Parent.Right;
				// case 1
				if (uncleNode != null && uncleNode.Color == NodeColor.Red) {
					newNode.Parent.Color = NodeColor.Black;
					uncleNode.Color = NodeColor.Black;
					newNode.Parent.Parent.Color = NodeColor.Red;
					newNode = newNode.Parent.Parent;
				} else {
					if (newNode == newNode.Parent.Right) {
						// case 2
						newNode = newNode.Parent;
						RotateLeft(newNode);
					}
					// case 3
					newNode.Parent.Color = NodeColor.Black;
					newNode.Parent.Parent.Color = NodeColor.Red;
					RotateRight(newNode.Parent.Parent);
				}
			} else {
				uncleNode = newNode.Parent.Parent.Left;
				// case 4 - mirror case 1
				if (uncleNode != null && uncleNode.Color == NodeColor.Red) {
					newNode.Parent.Color = NodeColor.Black;
					uncleNode.Color = NodeColor.Black;
					newNode.Parent.Parent.Color = NodeColor.Red;
					newNode = newNode.Parent.Parent;
				} else {
					if (newNode == newNode.Parent.Left) {
						// case 5 - mirror case 2
						newNode = newNode.Parent;
						RotateRight(newNode);
					}
					// case 6 - mirror case 3
					newNode.Parent.Color = NodeColor.Black;
					newNode.Parent.Parent.Color = NodeColor.Red;
					RotateLeft(newNode.Parent.Parent);
				}
			}
		}
		// mark root node as black
		RootNode.Color = NodeColor.Black;
	}
	
	public boolean remove(T item) {
		Node<T> currNode, nextNode, currAncestor, childNode, siblingNode;
		int compareResult, childNodeSide;
		boolean color;
		
		currNode = RootNode;
		while (currNode != null) {
			compareResult = ItemComparer.compare(item, currNode.Item);
			if (compareResult == 0) {
				break;
			}
			if (compareResult < 0) {
				currNode = currNode.Left;
			} else {
				currNode = currNode.Right;					
			}
		}
		if (currNode == null) {
			return false;
		}
		
		// find item to remove
		if (currNode == RootNode && RootNode.Count == 1) {
			// special case to delete last node in tree
			clear();
			return true;
		} else if (currNode.Left != null && currNode.Right != null) {
			// a) If the node have two child so we find her immediate predecesor
			//    for example the rightmost node from the left subtree.
			nextNode = currNode.Left;
			while (nextNode.Right != null) {
				nextNode = nextNode.Right;
			}
			currNode.Item = nextNode.Item;  // Item
			currNode = nextNode;
		}
		
		// decrement Count
		currNode.Count--;
		currAncestor = currNode.Parent;
		while (currAncestor != null) {
			currAncestor.Count--;
			currAncestor = currAncestor.Parent;
		}

		// initialize parent and brother nodes and colors
		nextNode = currNode.Parent;
		childNode = null;
		siblingNode = null;
		childNodeSide = 0;
		
		// b) The following code is for the cases in which an internal node 
		//    has only one child.
		if (currNode.Left == null)
			childNode = currNode.Right;
		else
			childNode = currNode.Left;
		
		// find the sibling of the node
		if (currNode.Parent != null) {
			if (currNode.Parent.Left == currNode)
				siblingNode = currNode.Parent.Right;
			else
				siblingNode = currNode.Parent.Left;
		}
		
		// c) If the node is red, so this can't be the root node
		//    (root node is black) and the child node is null.
		if (currNode.Color == NodeColor.Red) {
			if (currNode.Parent != null && currNode.Parent.Left == currNode)
				currNode.Parent.Left = null;
			else if (currNode.Parent != null && currNode.Parent.Right == currNode)
				currNode.Parent.Right = null;
			return true;
		} else if (childNode != null && childNode.Color == NodeColor.Red) {
			// d) The tree this RB tree, so the node that z have only 
		    //    one child need to be BLACK. If it is not the case, the
		    //    tree violate the rule.
			if (currNode.Parent != null && currNode.Parent.Left == currNode) {
				currNode.Parent.Left = childNode;
				childNode.Parent = currNode.Parent;
			} else if ( currNode.Parent != null && currNode.Parent.Right == currNode) {
				currNode.Parent.Right = childNode;
				childNode.Parent = currNode.Parent;
			} else {
				RootNode = childNode;
				childNode.Parent = null;
			}
			childNode.Color = NodeColor.Black;
			return true;
		} else {
			// childNodeSide is 1 when the removed node was a
			// left child (or had no parent) and 0 when it was a right child. The fix-up loop uses
			// it to choose the rotation direction.
			childNodeSide = 1;
			if (currNode.Parent != null && currNode.Parent.Left == currNode) {
				currNode.Parent.Left = childNode;
			} else if (currNode.Parent != null && currNode.Parent.Right == currNode) {
				currNode.Parent.Right = childNode;
				childNodeSide = 0;
			}
		}

		// e) Here, the node to delete is BLACK, and as the 
		//    tree is RB, the node have only child need to 
		//    be RED (sometimes, it is black because it is 
		//    not an internal node but a leaf).
		while (nextNode != null) {
			// f) If the brother is RED, that mean the parent 
			//    is BLACK. So, we switch the color of the 
			//    parent and the brother and rotate around 
			//    the parent to be sure that the parent node 
			//    is BLACK and the child node is RED.
			if (siblingNode.Color == NodeColor.Red) {
				nextNode.Color = NodeColor.Red;
				siblingNode.Color = NodeColor.Black;
				if (childNodeSide != 0) {
					RotateLeft(nextNode);
					siblingNode = nextNode.Right;
				} else {
					RotateRight(nextNode);
					siblingNode = nextNode.Left;
				}
			}
			
			// g) Here, the parent is BLACK, the brother is BLACK too and
		    //    his two child is BLACK. We switch the color between this
		    //    brother and the parent and repeat the loop.
			if (nextNode.Color == NodeColor.Black && siblingNode.Color == NodeColor.Black &&
				(siblingNode.Right == null || siblingNode.Right.Color == NodeColor.Black) &&
				(siblingNode.Left == null || siblingNode.Left.Color == NodeColor.Black)) {

				// brother to be RED
				siblingNode.Color = NodeColor.Red;
				// move the pointer to repeat the loop
				currAncestor = nextNode.Parent;
				if (nextNode.Parent != null) {
					if (currAncestor.Left == nextNode)
						siblingNode = currAncestor.Right;
					else
						siblingNode = currAncestor.Left;
					// The side flag is recomputed for the parent's position, because the extra
					// black moves one level up.
					childNodeSide = (currAncestor.Left == nextNode ? 1 : 0);
				}
				nextNode = currAncestor;
				continue;
			}
			// h) Here, the parent is RED (or black), and it's two
			//    child (the brother and the newphew of z) is BLACK (or null)
		    //    We switch the color between the parent and the brother.
			if (siblingNode.Color == NodeColor.Black &&
				(siblingNode.Left == null || siblingNode.Left.Color == NodeColor.Black) &&
				(siblingNode.Right == null || siblingNode.Right.Color == NodeColor.Black)) {

				// brother to be RED
				nextNode.Color = NodeColor.Black;
				siblingNode.Color = NodeColor.Red;

				return true;
			}
			if (siblingNode.Color == NodeColor.Black && siblingNode.Left != null && 
				siblingNode.Left.Color == NodeColor.Red && 
				(siblingNode.Right == null || siblingNode.Right.Color == NodeColor.Black) && childNodeSide != 0) {

				siblingNode.Left.Color = NodeColor.Black;
				siblingNode.Color = NodeColor.Red;
				currAncestor = siblingNode.Left;
				RotateRight(siblingNode);
				siblingNode = currAncestor;
				// continue for cases below
			}
			if (siblingNode.Color == NodeColor.Black && siblingNode.Right != null && 
				siblingNode.Right.Color == NodeColor.Red && 
				(siblingNode.Left == null || siblingNode.Left.Color == NodeColor.Black) && childNodeSide == 0) {

				siblingNode.Right.Color = NodeColor.Black;
				siblingNode.Color = NodeColor.Red;
				currAncestor = siblingNode.Right;
				RotateLeft(siblingNode);
				siblingNode = currAncestor;
				// continue for cases below
			}
			// The sibling's far child is red. A rotation at the parent lets the sibling take the
			// parent's color while the parent and far nephew turn black, which ends the fix-up.
			if (siblingNode.Color == NodeColor.Black && siblingNode.Right != null && siblingNode.Right.Color == NodeColor.Red && childNodeSide != 0) {

				// first rotate and change color on parents
				RotateLeft(nextNode);
				color = (nextNode.Color == NodeColor.Red);
				nextNode.Color = siblingNode.Color;
				siblingNode.Color = (color ? NodeColor.Red : NodeColor.Black);
				// change color on child
				siblingNode.Right.Color = NodeColor.Black;
			
				// end for this case
				return true;
			}
			if (siblingNode.Color == NodeColor.Black && siblingNode.Left != null && siblingNode.Left.Color == NodeColor.Red && childNodeSide == 0) {

				// first rotate and change color on parents
				RotateRight(nextNode);
				color = (nextNode.Color == NodeColor.Red);
				nextNode.Color = siblingNode.Color;
				siblingNode.Color = (color ? NodeColor.Red : NodeColor.Black);
				// change color on child
				siblingNode.Left.Color = NodeColor.Black;
			
				// end for this case
				return true;
			}
		}

		return true;
	}

	public boolean Contains(T item) {
		Node<T> currNode;
		
		// A null item is reported as absent without calling the comparator.
		if (item != null && RootNode != null) {
			int result;
			currNode = RootNode;
			while (currNode != null) {
				result = ItemComparer.compare(item,currNode.Item);
				if (result == 0) {
					return true;
				} else if (result < 0) {
					currNode = currNode.Left;
				} else {
					currNode = currNode.Right;
				}
			}
		}
		return false;
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			// currNode is the node last returned, or null before the first call. The stack holds
			// the ancestors still to be returned, in ascending order from the top.
			private Stack<Node<T>> stack;
			private Node<T> currNode;

			{
				stack = new Stack<Node<T>>();
				currNode = RootNode;
				if (RootNode != null) {				
					while (currNode != null) {
						stack.push(currNode);
						currNode = currNode.Left;
					}
				}
			}	
			
			@Override
			public boolean hasNext() {
				if (stack.size() > 0 || (currNode != null && currNode.Right != null))
					return true;
				return false;
			}

			@Override
			public T next() {
				if (currNode == null && stack.size() == 0)
					throw new NoSuchElementException("There is no next item in the collection.");

				if (currNode == null) {
					currNode = stack.pop();
				} else if (currNode.Right != null) {
					currNode = currNode.Right;
					while (currNode.Left != null) {
						stack.push(currNode);
						currNode = currNode.Left;
					}
				} else {
					currNode = stack.pop();
				}
				return currNode.Item;
			}

			@Override
			public void remove() {
				// removal through the iterator is not supported
			}
		};
	}
	
	enum NodeColor { Black, Red };
	
	private static final class Node<TNode> {
		public Node<TNode> Left, Right, Parent;

		public int Count;
		public TNode Item;
		public NodeColor Color;

		public Node(TNode item) {
			Left = Right = Parent = null;
			// New nodes start red with a subtree size of 1; add recolors them as needed.
			Color = NodeColor.Red;
			Count = 1;
			Item = null;
			Item = item;
		}
		
		@Override
		public String toString() {
			// Example output: "(42,B,3)" for a black node whose subtree holds three items.
			return String.format(Locale.US,"(%s,%s,%d)", new Object[]{ Item, (Color == NodeColor.Red ? "R" : "B"), Count });
		}

	}
	
	public static interface DistanceComparer<T,TKey> {
		/**
		 * A result of zero or less makes nearest choose item1 over item2.
		 */
		int compareDistanceTo(TKey key, T item1, T item2);
	}
	
}
