/*
 * Request record moved between an HttpWorker's pendingRequests and completedRequests vectors.
 * enqueue and requeue each lock the target vector, refuse an object already in it, reset the
 * result fields and wake threads waiting on that vector. requeue also clears params, id
 * and path. complete marks the request done, wakes threads waiting on the request itself
 * and repaints the main screen.
 */
package unnamed;

import java.util.Hashtable;

import wit.mobileatm.core.TMB;

public final class Request {

  private final HttpWorker owner;
  public int id;
  public String path;
  public Hashtable params;
  public String resultCode;
  public byte[] response;
  public StringBuffer body; 
  public boolean finished;
  
  
  Request(HttpWorker owner, String path)
  {
    this.owner = owner;
    id = 0;
    this.path = path;
    params = new Hashtable();
    resultCode = null;
    response = null;
    body = new StringBuffer(32);
    finished = false;
  }
  
  
  public final boolean enqueue()
  {
    // The vector itself serves as the lock and wait object shared with HttpWorker.
    synchronized (this.owner.pendingRequests)
      {
        if (this.owner.pendingRequests.contains(this))
          return false;
        
        finished = false;
        resultCode = null;
        response = null;
        body.setLength(0);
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
        
        path = null;
        id = 0;
        resultCode = null;
        response = null;
        body.setLength(0);
        params.clear();
        finished = false;
        
        this.owner.completedRequests.addElement(this);
        this.owner.completedRequests.notifyAll();
      }

    return true;
  }
  
  
  final synchronized void complete()
  {
    this.finished = true;
    notifyAll();
    TMB.getInstance().getMainScreen().repaint();
  }
}
