/*
 * Checks AppInitializer.discoverInitializers under Robolectric with meta-data Bundles built in
 * code, where an entry whose value is "androidx.startup" names an Initializer class. One test
 * expects dependencies to be created first and each only once. The other expects an unknown class
 * or a class that depends on itself to throw InitializationException, and expects other values and
 * non-Initializer classes to be skipped. The static created list records the creation order.
 */
package app.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import errors.InitializationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
    /**
     * Static so the Initializer instances, which AppInitializer builds, can report to it; it
     * persists across tests, so a test clears it before use.
     */
    private static final List<String> created = new ArrayList<>();

    public static class A implements Initializer<String> {
        @Override
        public String create(Context context) {
            // getClass gives the subclass, so B records "B" although it inherits this method.
            created.add(getClass().getSimpleName());
            return getClass().getSimpleName();
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return List.of();
        }
    }

    public static final class B extends A {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return List.of(A.class);
        }
    }

    public static final class Cycle extends A {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return List.of(Cycle.class);
        }
    }

    @Test
    public void dependenciesAreBuiltFirstAndEachOnce() {
        created.clear();
        AppInitializer initializer = discover(bundle("androidx.startup", B.class.getName()));
        // B depends on A, so A must be created before B, and neither may be created twice.
        assertEquals(List.of("A", "B"), created);
        assertEquals("B", initializer.initialized.get(B.class));
    }

    @Test
    public void aCycleOrAnUnknownClassThrowsAndOtherEntriesAreSkipped() {
        assertThrows(InitializationException.class, () -> discover(bundle("androidx.startup", "app.init.Missing")));
        assertThrows(InitializationException.class, () -> discover(bundle("androidx.startup", Cycle.class.getName())));
        // Only the value "androidx.startup" marks an entry, so A under "other" is not built.
        assertTrue(discover(bundle("other", A.class.getName())).initialized.isEmpty());
        // String is not an Initializer, so the entry is ignored instead of failing.
        assertTrue(discover(bundle("androidx.startup", String.class.getName())).initialized.isEmpty());
    }

    private static AppInitializer discover(Bundle bundle) {
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        initializer.discoverInitializers(bundle);
        return initializer;
    }

    private static Bundle bundle(String value, String... classNames) {
        Bundle bundle = new Bundle();
        for (String className : classNames) {
            bundle.putString(className, value);
        }
        return bundle;
    }
}
