/*
 * Stores values under lowercased string keys in an AVL tree, so lookups ignore case and values can
 * be listed in key order. put goes through the recursive insert, which rebalances with single or
 * double rotations on the way back up. get walks the tree in a loop, and both enumerations copy
 * values into a Vector by in-order traversal. The size counter is kept in step by put and insert
 * together and only sets those vectors' capacity.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Mapa ordenado por chave. Implementação AVL
 */
public final class SortedMap
{
   /**
    * Keys are stored lowercased, so lookups ignore case.
    */
   private int size;


   /**
    * Raiz da árvore
    */
   private ListNode root;

   public SortedMap()
   {
      this.root = null;
   }


   /**
    * Armazena um elemento
    */
   public final void put(String key, Object value)
   {
      // Counted before insert runs, and insert takes the count back when the key already exists;
      // in that case the stored value stays and the new one is dropped.
      this.size ++;
      root = insert(key.toLowerCase(), value, root);
   }


   /**
    * Obtém um objeto pela chave
    */
   public final Object get(String key)
   {
      String lowerKey = key.toLowerCase();
      ListNode node = findNode(lowerKey, this.root);
      if(node == null) 
      {
         return null;
      }
      else
      {
         return node.value;
      }
   }


   private boolean isEmpty()
   {
      if(this.root == null)
      {
         return true;
      } else{
         return false;
      }
   }


   /**
    * Enumera elementos em ordem crescente da chave
    */
   public final Enumeration elements()
   {
      Vector vector = new Vector(this.size);
      if(!isEmpty()) 
      {
         addAscending(this.root, vector);
      }
      // Values come in ascending String.compareTo order of the lowercased keys, and an empty map
      // gives an empty enumeration.
      return vector.elements();
   }


   /**
    * Enumera elementos em ordem descrescente da chave
    */
   public final Enumeration elementsDescending()
   {
      Vector vector = new Vector(this.size);
      if(!isEmpty()) 
      {
         addDescending(this.root, vector);
      }
      return vector.elements();
   }


   /**
    * Varre a árvore e armazena seus valores em ordem crescente da chave
    */
   private void addAscending(ListNode nodeA, Vector vector)
   {
      if(nodeA == null) 
      {
         return;
      }
      else
      {
         addAscending(nodeA.left, vector);
         vector.addElement(nodeA.value);
         addAscending(nodeA.right, vector);
         return;
      }
   }


   /**
    * Varre a árvore e armazena seus valores em ordem decrescente da chave
    */
   private void addDescending(ListNode nodeA, Vector vector)
   {
      if(nodeA == null) 
      {
         return;
      }
      else
      {
         addDescending(nodeA.right, vector);
         vector.addElement(nodeA.value);
         addDescending(nodeA.left, vector);
         return;
      }
   }


   /**
    * Localiza uma chave na árvore
    */
   private ListNode findNode(String key, ListNode nodeA)
   {
      for(ListNode nodeB = nodeA; ; )
      {
         if(nodeB == null)
         {
            return null;
         }

         // Smaller keys go left, equal keys match and larger keys go right; reaching a null child
         // means the key is absent.
         if (key.compareTo(nodeB.key) < 0)
         {
            nodeB = nodeB.left;
         }
         else if(key.compareTo(nodeB.key) <= 0)
         {
            return nodeB;
         }
         else
         {
            nodeB = nodeB.right;
         }
      }
   }


   private ListNode insert(String key, Object value, ListNode nodeA)
   {
      if(nodeA == null)
      {
         nodeA = new ListNode(key, value, null, null);
      }
      else if(key.compareTo(nodeA.key) < 0)
      {
         nodeA.left = insert(key, value, nodeA.left);
         // Heights count a leaf as 0 and a missing child as -1, so a difference of 2 marks this
         // node as unbalanced.
         if(heightOf(nodeA.left) - heightOf(nodeA.right) == 2)
         {
            if(key.compareTo(nodeA.left.key) < 0)
            {
               nodeA = rotateRight(nodeA);
            }
            else
            {
               // The key landed in the left child's right subtree, so that child is rotated left
               // and then this node right. Example: inserting c, a, b leaves c with left child a
               // and a's right child b; the heights 1 and -1 differ by 2, b is greater than a, and
               // the two rotations make b the root over a and c.
               ListNode pivot = nodeA;
               nodeA.left = rotateLeft(pivot.left);
               nodeA = rotateRight(pivot);
            }
         }
      }
      else if(key.compareTo(nodeA.key) > 0)
      {
         nodeA.right = insert(key, value, nodeA.right);
         if(heightOf(nodeA.right) - heightOf(nodeA.left) == 2)
         {
            if(key.compareTo(nodeA.right.key) > 0)
            {
               nodeA = rotateLeft(nodeA);
            }
            else
            {
               ListNode pivot = nodeA;
               nodeA.right = rotateRight(pivot.right);
               nodeA = rotateLeft(pivot);
            }
         }
      }
      else
      {
         // Duplicate key: nothing is stored, and the count added by put is undone.
         this.size--;
      }
      nodeA.height =
         max(heightOf(nodeA.left), heightOf(nodeA.right)) +
                1;
      return nodeA;
   }


   private static int heightOf(ListNode nodeA)
   {
      if(nodeA == null) 
      {
         return -1;
      }
      else
      {
         return nodeA.height;
      }
   }


   private static int max(int a, int b)
   {
      if(a > b) 
      {
         return a;
      }
      else
      {
         return b;
      }
   }


   /**
    * The left child becomes the subtree root. The old root's height is recomputed first because
    * the pivot's new height depends on it as its right child.
    */
   private static ListNode rotateRight(ListNode nodeA)
   {
      ListNode pivot = nodeA.left;
      nodeA.left = pivot.right;
      pivot.right = nodeA;
      nodeA.height =
         max(heightOf(nodeA.left), heightOf(nodeA.right)) +
                1;
      pivot.height = max(heightOf(pivot.left), nodeA.height) + 1;
      return pivot;
   }


   private static ListNode rotateLeft(ListNode nodeA)
   {
      ListNode pivot = nodeA.right;
      nodeA.right = pivot.left;
      pivot.left = nodeA;
      nodeA.height =
         max(heightOf(nodeA.left), heightOf(nodeA.right)) +
                1;
      pivot.height = max(heightOf(pivot.right), nodeA.height) + 1;
      return pivot;
   }

}
