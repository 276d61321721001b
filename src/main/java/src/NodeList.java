/*
 * Keeps explosion effects in a doubly linked list that starts at head, adding at the tail and
 * unlinking a node by joining its neighbours.
 */
package src;

//一个实现双向链表数据结构
public class NodeList {
  protected Node head;
  protected Node cursor;
  
  //在链表的末尾增加一个个特效
  protected final void append(Node node) {
    if (head == null) {
      head = node;
      head.prev = null;
      head.next = null;
      return;
    }

    // append walks from head on every call using the shared cursor field, so its cost grows with
    // each node already in the list.
    cursor = head;
    while (cursor != null){
      if (cursor.next == null){//列表尾部
        cursor.next = node;
        node.prev = cursor;
        break;
      }  
      else {
        cursor = cursor.next;
      }
      
    }
  }
  //从链表中移除一个节点
  protected final void unlink(Node node) {
    if (node == head) {
      if (node.next == null) {
        head = null;
      } else {
        head = node.next;
        node.next.prev = null;
      }
    } else if (node.next == null) {
      node.prev.next = null;
    } else {
      node.prev.next = node.next;
       node.next.prev = node.prev;
    }
    System.out.println("Link error");
  }
  
}
