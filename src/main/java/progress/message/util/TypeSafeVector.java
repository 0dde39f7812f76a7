package progress.message.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The TypeSafeVector class implements a vector of objects of only 
 * one particular type (a specific Java class).
 */
public final class TypeSafeVector {

    /**
     * Loaded once in the constructor. Every insert, and every lookup that takes an object, is
     * checked against it.
     */
    Class elementType;
    Vector vector;

    /**
    * Creates a type safe vector.
    * @param elementClassString the name of the class for the elements of this vector.
    */
    public TypeSafeVector(String elementClassString) {
	try {

	    // Any failure to load the named class becomes an EAssertFailure, so an unknown name makes
	    // construction fail.
	    elementType = Class.forName(elementClassString);
	} catch (Exception e) {
	    throw new EAssertFailure(new StringBuffer("caught exception: ").append(e).toString(), e);
	}
	vector = new java.util.Vector();
    }

    /**
    * Creates a type safe vector.
    * @param elementClassString the name of the class for the elements of this vector.
    * @param initialCapacity the initial capacity of this Vector
    */
    public TypeSafeVector(String elementClassString, int initialCapacity) {
	try {

	    elementType = Class.forName(elementClassString);
	} catch (Exception e) {
	    throw new EAssertFailure(new StringBuffer("caught exception: ").append(e).toString(), e);
	}
	vector = new java.util.Vector(initialCapacity);
    }

    /**
    * Creates a type safe vector.
    * @param elementClassString the name of the class for the elements of this vector.
    * @param initialCapacity the initial capacity of this Vector
    * @param capacityIncrement Number of slots to grow if the size is exceeded
    */
    public TypeSafeVector(String elementClassString, int initialCapacity, int capacityIncrement) {
	try {

	    elementType = Class.forName(elementClassString);
	} catch (Exception e) {
	    throw new EAssertFailure(new StringBuffer("caught exception: ").append(e).toString(), e);
	}
	vector = new java.util.Vector(initialCapacity, capacityIncrement);
    }

    /**
    * Adds an item to the end of the vector.
    * @param obj the item to add to the vector.
    */
    public void addElement(Object obj) {
	// isInstance is false for null, so a null argument never reaches the vector.
	if (!elementType.isInstance(obj)) {
	    throw new EAssertFailure(new StringBuffer("invalid type, expected: ").append(elementType.getName()).append(", got ").append(obj.getClass().getName()).toString());
	}
	vector.addElement(obj);
    }

    /**
    * Gets the current capacity of the vector.
    */
    public int capacity() {
	return vector.capacity();
    }

    /**
    * Clones the underlying vector, returning another vector with the same content.
    * @return a Java Object which can be cast to a Vector.
    */
    public Object clone() {
	// Returns a plain Vector copy. Later additions to that copy are not type-checked.
	return vector.clone();
    }

    /**
    * Returns true if the vector contains the specified object.
    * @param obj the item to search for.
    */
    public boolean contains(Object obj) {
	// Passing the wrong type is an assertion failure rather than a false result.
	if (!elementType.isInstance(obj)) {
	    throw new EAssertFailure(new StringBuffer("invalid type, expected: ").append(elementType.getName()).append(", got ").append(obj.getClass().getName()).toString());
	}
	return vector.contains(obj);
    }

    /**
    * Copies the vector into the native array supplied.
    * @param arrayOfElementType an array of objects of elementType to copy this into
    */
    public void copyInto(Object[] arrayOfElementType) {
	// Not type-checked. The array must be large enough and of a compatible component type, or the
	// Vector copy throws.
	vector.copyInto(arrayOfElementType);
    }

    /**
    * Returns the element at the given index in the vector.
    * @param index the index of the element to retrieve.
    */
    public Object elementAt(int index) {
	// Returns Object. Callers cast to the element type.
	return vector.elementAt(index);
    }

    /**
    * Returns an enumeration of the vector.
    */
    public Enumeration elements() {
	// The enumeration reads the underlying vector directly, not a copy.
	return vector.elements();
    }

    /**
    * Increases the capacity of the vector, if necessary, to ensure that it can hold at least minCapacity elements.
    */
    public void ensureCapacity(int minCapacity) {
	vector.ensureCapacity(minCapacity);
    }

    /**
    * Returns the first component of the vector.
    */
    public Object firstElement() {
	// Throws NoSuchElementException when the vector is empty.
	return vector.firstElement();
    }

    /**
    * Searches for the first occurence of the specified argument, testing for equality using the equals method.
    * @param obj the item to search for.
    */
    public int indexOf(Object obj) {
	if (!elementType.isInstance(obj)) {
	    throw new EAssertFailure(new StringBuffer("invalid type, expected: ").append(elementType.getName()).append(", got ").append(obj.getClass().getName()).toString());
	}
	return vector.indexOf(obj);
    }

    /**
    * Searches for the first occurence of the specified argument, testing for equality using the equals method, beginning at the index specified.
    * @param obj the item to search for.
    * @param index the index to start the search at
    */
    public int indexOf(Object obj, int index) {
	if (!elementType.isInstance(obj)) {
	    throw new EAssertFailure(new StringBuffer("invalid type, expected: ").append(elementType.getName()).append(", got ").append(obj.getClass().getName()).toString());
	}
	return vector.indexOf(obj, index);
    }

    /**
    * Inserts the specified object as a component in the vector at the given index.
    * @param obj an object of the type of elements for this Vector
    * @param index the index to start the insert at.
    */
    public void insertElementAt(Object obj, int index) {
	if (!elementType.isInstance(obj)) {
	    throw new EAssertFailure(new StringBuffer("invalid type, expected: ").append(elementType.getName()).append(", got ").append(obj.getClass().getName()).toString());
	}
	vector.insertElementAt(obj, index);
    }

    /**
    * Tests if this vector has no components.
    */
    public boolean isEmpty() {
	return vector.isEmpty();
    }

    /**
    * Returns the last component of the vector.  Throws a java.util.NoSuchElementException if the vector empty.
    */
    public Object lastElement() {
	return vector.lastElement();
    }

    /**
    * Searches backwards for the specified object and returns the index of that object.
    * @param obj an object of the type of elements for this Vector
    */
    public int lastIndexOf(Object obj) {
	if (!elementType.isInstance(obj)) {
	    throw new EAssertFailure(new StringBuffer("invalid type, expected: ").append(elementType.getName()).append(", got ").append(obj.getClass().getName()).toString());
	}
	return vector.lastIndexOf(obj);
    }

    /**
    * Searches backwards for the specified object, starting from the specified index,and returns an index to it
    * @param obj an object of the type of elements for this Vector
    * @param index the index to start the search at.
    */
    public int lastIndexOf(Object obj, int index) {
	if (!elementType.isInstance(obj)) {
	    throw new EAssertFailure(new StringBuffer("invalid type, expected: ").append(elementType.getName()).append(", got ").append(obj.getClass().getName()).toString());
	}
	return vector.lastIndexOf(obj, index);
    }

    /**
    * Removes all components from this vector and sets its size to zero.
    */
    public void removeAllElements() {
	vector.removeAllElements();
    }

    /**
    * Removes the first (lowest-indexed) occurrence of the argument from this vector.
    * @param obj an object of the type of elements for this Vector
    */
    public boolean removeElement(Object obj) {
	if (!elementType.isInstance(obj)) {
	    throw new EAssertFailure(new StringBuffer("invalid type, expected: ").append(elementType.getName()).append(", got ").append(obj.getClass().getName()).toString());
	}
	return vector.removeElement(obj);
    }

    /**
    * Deletes the component at index
    * @param index the index of the element to delete.
    */
    public void removeElementAt(int index) {
	// Removal by index needs no type check.
	vector.removeElementAt(index);
    }

    /**
    * Sets the component at the specified index of this  vector to be the specified object.
    * @param obj an object of the type of elements for this Vector
    * @param index the index of the component to set.
    */
    public void setElementAt(Object obj, int index) {
	if (!elementType.isInstance(obj)) {
	    throw new EAssertFailure(new StringBuffer("invalid type, expected: ").append(elementType.getName()).append(", got ").append(obj.getClass().getName()).toString());
	}
	vector.setElementAt(obj, index);
    }

    /**
    * Sets the size of this vector.
    * @param size the desired size of this vector.
    */
    public void setSize(int size) {
	// Growing pads the vector with nulls without any type check, so elementAt can then return
	// null.
	vector.setSize(size);
    }

    /**
    * Returns the number of components in this vector.
    */
    public int size() {
	return vector.size();
    }

    /**
    * Converts this TypeSafeVector to a string.
    */
    public String toString() {
	return vector.toString();
    }

    /**
    * Trims the capacity of this vector to be the vector's current size.
    */
    public void trimToSize() {
	// Only the capacity changes. The contents and type checking stay the same.
	vector.trimToSize();
    }

}
