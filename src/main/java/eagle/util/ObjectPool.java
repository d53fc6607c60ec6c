/*
 * Hands out instances made by createInstance from an array used as a stack: the first pop fills
 * five slots, pop takes the slot at current, and push puts an object back into the slot just
 * freed.
 */
package eagle.util;

public abstract class ObjectPool {
	
	private int add = 5;
	private Object[] objects = null;
	private int current = 0;
	
	private void init() {
		objects = new Object[add];
		current = 0;
		for( int i=0; i<add; ++i) {
			objects[i] = createInstance();
		}
	}
	
	public abstract Object createInstance();
	
	public Object pop() {
		if( objects == null) {
			init();
		}
		// Slots below current are already null after being popped, so replacing the array loses
		// nothing; only slots from current on are filled with new instances.
		if( current >= objects.length) {
			objects = new Object[objects.length+add];
			for( int i=current; i<objects.length; ++i) {
				objects[i] = createInstance();
			}
		}
		Object ret = objects[current];
		objects[current] = null;
		++current;
		return ret;
	}
	
	public void push(Object obj) {
		--current;
		objects[current] = obj;
	}
}
