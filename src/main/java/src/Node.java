package src;

//The defination of Explosion Effect Node in the list
class Node 
{
  /**
   * Links are managed by NodeList; a node should sit in only one list.
   */
  protected Node prev;
  protected Node next;
  protected ExplosionEffect effect;

  public Node(ExplosionEffect eff) 
    {
    this.effect = eff;
  }
}
