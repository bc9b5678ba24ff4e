/*
 * Abstract base for on-screen elements that keeps a short bounding box, a focus flag, a text and
 * links to a parent, one child and previous and next siblings. The attach methods link both ends
 * of a relation, while the plain setters change only this widget's side. Focus travels along the
 * sibling chain: focusPrevious and focusNext find the nearest focusable sibling and hand it to
 * moveFocus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {

	short x;
	public short y;
	short width;
	public short height;

	public boolean focused = false;
	public String text = null;
	
	private Widget child = null;
	private Widget parent = null;
	private Widget next = null;
	private Widget prev = null;
	private boolean focusable = false;
	
	public void setBounds(short x, short y, short width, short height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public void setFocused(boolean b) {
		this.focused = b;
	}
	
    public final void setPrev(Widget w) {
        this.prev = w;
    }

    public final void setNext(Widget w) {
        this.next = w;
    }
    
    public final Widget getParent() {
		return this.parent;
	}

	public final void setParent(Widget parent) {
		this.parent = parent;
	}

	public final Widget getChild() {
		return child;
	}

	public final void setChild(Widget child) {
		this.child = child;
	}
	
	/**
	 * Also points the given widget's next back here; the widget that was previously linked keeps
	 * its old link to this one.
	 */
	public final void attachPrev(Widget prev) {
        this.prev = prev;
        if (prev != null) {
        	prev.next = this;
        }
    }

    public final void attachNext(Widget next) {
        this.next = next;
        if (next != null) {
        	next.prev = this;
        }
    }
    
    public final void attachChild(Widget child) {
    	this.child = child;
    	if (child != null) {
    		child.parent = this;
    	}
    }

    /**
     * Nothing changes unless this widget holds focus and the target is another, non-null,
     * focusable widget.
     */
    public final void moveFocus(Widget target) {
		// If this widget is currently focused, move focus to target
		if (this != target && focused == true && target != null && target.focusable == true) {
			this.setFocused(false);
			target.setFocused(true);
		}
    }

    public final boolean isFocusable() {
		return focusable;
	}

	public final void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	/**
	 * Both edges are inclusive, so a widget at x 10 with width 20 accepts px from 10 to 30.
	 */
	public final boolean contains(int px, int py) {
    	return (px >= x && px <= x + width) && (py >= y && py <= y + height);
    }
	
	public abstract void paint(Graphics g);

	/**
	 * Returns false, so the key counts as not handled unless a subclass overrides it.
	 */
	public boolean keyPressed(int keyCode) {
		return false;
	}

	public boolean handleAction(short action) {
		return false;
	}

	public boolean handlePointer(short x, short y) {
		return false;
	}

	public boolean handleKeyRelease(short keyCode) {
		return false;
	}

	/**
	 * Returns true on finding a focusable sibling even when moveFocus leaves focus unchanged
	 * because this widget was not focused.
	 */
	public boolean focusPrevious() {
        // Go to previous focusable widget, if any, otherwise keep this one focused
        for (Widget w = prev; w != null; w = w.prev) {
            if (w.focusable) {
                moveFocus(w);
                return true;
            }
        }

        return false;
    }

    public boolean focusNext() {
        // Go to next focusable widget, if any, otherwise keep this one focused
        for (Widget w = next; w != null; w = w.next) {
            if (w.focusable) {
                moveFocus(w);
                return true;
            }
        }

        return false;
    }
}
