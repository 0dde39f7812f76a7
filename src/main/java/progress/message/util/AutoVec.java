package progress.message.util;

import java.util.Vector;

/**
 * A Vector indexed by channel number that grows on setElementAt; slots never set read as null.
 */
public class AutoVec extends Vector {

    public synchronized Object elementAt(int index) {
	// Reading past the end gives null instead of throwing.
	return index < elementCount ? elementData[index] : null;
    }

    public synchronized void setElementAt(Object obj, int index) {
	// setSize pads the new slots with null.
	if (index >= elementCount)
	    setSize(index + 1);
	elementData[index] = obj;
    }

    /**
     * The number of slots that are not null.
     */
    public synchronized int numElements() {
	// Unlike size(), null slots are not counted.
	int n = 0;
	for (int i = 0; i < elementCount; i++)
	    if (elementData[i] != null)
		n++;
	return n;
    }
}
