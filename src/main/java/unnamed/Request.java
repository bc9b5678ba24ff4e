/*
 * Request record moved between an HttpWorker's pendingRequests and completedRequests vectors.
 * enqueue and requeue each lock the target vector, refuse an object already in it, reset the
 * result fields and wake threads waiting on that vector. requeue also clears attributes, status
 * and errorMessage. complete marks the request done, wakes threads waiting on the request itself
 * and repaints the main screen.
 */
package unnamed;

import java.util.Hashtable;

import wit.mobileatm.core.TMB;

public final class Request {

  private final HttpWorker owner;
  public int status;
  public String errorMessage;
  public Hashtable attributes;
  public String url;
  public byte[] response;
  public StringBuffer output; 
  public boolean completed;
  
  
  private Request(HttpWorker owner)
  {
    this.owner = owner;
    status = 0;
    errorMessage = null;
    attributes = new Hashtable();
    url = null;
    response = null;
    output = new StringBuffer(32);
    completed = false;
  }
  
  
  public final boolean enqueue()
  {
    // The vector itself serves as the lock and wait object shared with HttpWorker.
    synchronized (this.owner.pendingRequests)
      {
        if (this.owner.pendingRequests.contains(this))
          return false;
        
        completed = false;
        url = null;
        response = null;
        output.setLength(0);
        this.owner.pendingRequests.addElement(this);
        this.owner.pendingRequests.notifyAll();
      }
    
    return true;
  }
  
  
  public final boolean requeue()
  {
    synchronized (this.owner.completedRequests)
      {
        if (this.owner.completedRequests.contains(this))
          return false;
        
        errorMessage = null;
        status = 0;
        url = null;
        response = null;
        output.setLength(0);
        attributes.clear();
        completed = false;
        
        this.owner.completedRequests.addElement(this);
        this.owner.completedRequests.notifyAll();
      }

    return true;
  }
  
  
  final synchronized void complete()
  {
    this.completed = true;
    notifyAll();
    TMB.getInstance().getMainScreen().repaint();
  }
}
