/*
 * Checks that ObjectPool keeps making new instances past five pops, and that an instance pushed
 * back is handed out by the next pop.
 */
package eagle.util;

import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.assertThat;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ObjectPoolTest {
	@Test
	public void popsBeyondFiveAndGetsPushedBack() {
		ObjectPool pool = new ObjectPool() {
			@Override
			public Object createInstance() {
				return new Object();
			}
		};
		Set<Object> popped = new HashSet<Object>();
		Object last = null;
		// Seven pops are made, and each is expected to be a distinct object, so the set ends with
		// seven.
		for (int i = 0; i < 7; i++) {
			last = pool.pop();
			assertThat(last, is(notNullValue()));
			popped.add(last);
		}
		assertThat(popped.size(), is(7));
		// The instance pushed back must be the very next one popped.
		pool.push(last);
		assertThat(pool.pop(), is(sameInstance(last)));
	}
}
