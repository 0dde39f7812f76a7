package progress.message.zclient;

import java.util.Stack;

public class BlockedDestList
{
  private String blockedDestination;
  private Stack  nackedStack;
  private Stack  unsentStack;
  private boolean resuming; // a flag to determine if we have been in a blocked
                            // state and are "resuming" the sending of the queue
  public boolean m_forRoutingQueue;

  /**
   * Create an empty list for the specified blocked destination.
   * 
   * @param dest the specified destination
   */
  public BlockedDestList(String dest)
  {
    blockedDestination = dest;
    nackedStack = new Stack();
    unsentStack = new Stack();
  }

  /**
   * Add the specified NACKED object into the temporary nacked stack.
   * 
   * @param o the specified object
   */
  synchronized public void addNacked(Object o)
  {
    nackedStack.push(o);
  }

  /**
   * Add the specified UNSENT object into the temporary unsent stack.
   * 
   * @param o the specified object
   */
  synchronized public void addUnsent(Object o)
  {
    unsentStack.push(o);
  }

  /**
   * Return the nacked messages stack.
   * 
   * @return the nacked messages stack.
   */
  synchronized public Stack buildOrderedNackStack()
  {
    // Popping into a new stack reverses the order, so the first object added ends on top and pops
    // first. Only the nacked stack is drained.
    Stack orderedNackStack = new Stack();
    while (!nackedStack.empty())
    {
      // We note that nackedStack.pop() may throw EmptyStackException.
      // This should never happen, but if it does we let it propogate up.
      orderedNackStack.push(nackedStack.pop());
    }
    return orderedNackStack;
  }

  /**
   * Build an ordered stack of messages by placing the unsent messages
   * first, and then the nacked messages.
   * 
   * @return an ordered stack
   */
  synchronized public Stack buildOrderedStack()
  {
    // Both stacks are drained. Nacked objects end above unsent ones, so they pop first. For
    // example, addUnsent(a), addUnsent(b), addNacked(c) pops c, a, b.
    Stack orderedStack = new Stack();
    while (!unsentStack.empty())
    {
      orderedStack.push(unsentStack.pop());
    }
    // note that we don't worry about duplications: a message in both
    // the unsent stack and the nack stack is pushed twice.
    while (!nackedStack.empty())
    {
      orderedStack.push(nackedStack.pop());
    }
    return orderedStack;
  }

  /**
   * Build a stack of unsent messages.
   * 
   * @return a stack of the unsent messages
   */
  synchronized public Stack buildOrderedUnsentStack()
  {
    // Only the unsent stack is drained, and the result pops in insertion order.
    Stack orderedUnsentStack = new Stack();
    while (!unsentStack.empty())
    {
      orderedUnsentStack.push(unsentStack.pop());
    }
    return orderedUnsentStack;
  }

  /** Throw away all information in the temporary unsentStack and nackedStack.
   */
  synchronized public void emptyBlockedList()
  {
    // Leaves the destination and both flags unchanged.
    while (!unsentStack.isEmpty())
    {
      unsentStack.pop();
    }
    while (!nackedStack.isEmpty())
    {
      nackedStack.pop();
    }
  }

  /**
   * Get the blocked destination of this list.
   * 
   * @return the blocked destination of this list
   */
  public String getBlockedDestination()
  {
    return blockedDestination;
  }

  /**
   * Return the boolean indicating if the list is empty.
   * 
   * @return the boolean indicating if the list is empty
   */
  synchronized public boolean isEmpty()
  {
    if (nackedStack.isEmpty() && unsentStack.isEmpty())
    {
      return true;
    }
    return false;
  }

  public boolean isForRoutingQueue()
  {
    return m_forRoutingQueue;
  }

  /**
   * Return the boolean indicating if the list is resuming sending messages.
   * 
   * @return the boolean indicating if the list is resuming
   */
  public boolean isResuming()
  {
    return resuming;
  }

  /**
   * Once set, this flag has no way to be cleared.
   */
  public void setForRoutingQueue()
  {
    m_forRoutingQueue = true;
  }

  /**
   * Set the flag indicating if the list is resuming its activity.
   * 
   * @param res the state of the flag signal
   */
  public void setResuming(boolean res)
  {
    resuming = res;
  }
}
