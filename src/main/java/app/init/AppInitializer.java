/*
 * Discovers component initializer classes listed in a meta-data Bundle and runs each one once,
 * inside a process-wide singleton. discoverInitializers collects every bundle key whose string
 * value equals the startup marker resource and whose class implements Initializer. It then passes
 * each collected class to initializeComponent with one shared in-progress set. initializeComponent
 * builds the initializer through its no-argument constructor, resolves its dependencies
 * recursively depth-first and caches the created component in the initialized map, so later
 * requests reuse it.
 */
package app.init;

import errors.InitializationException;

import common.CoreUtils;

import com.belvotia.R;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class AppInitializer {
    public static final Object instanceLock = new Object();
    /**
     * Set only inside the lock with a second null check; volatile makes a fully built instance
     * visible to threads that skip the lock.
     */
    public static volatile AppInitializer instance;
    public final Context context;
    /**
     * Maps an initializer class to the component its create returned; an entry appears only after
     * create succeeds.
     */
    public final HashMap initialized;
    public final HashSet initializers;

    public AppInitializer(Context context) {
        // The application context is kept, so the singleton does not hold on to the caller's
        // Activity.
        this.context = context.getApplicationContext();
        this.initializers = new HashSet();
        this.initialized = new HashMap();
    }

    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    public final void discoverInitializers(Bundle bundle) {
        // Meta-data value that marks a bundle entry as an initializer class
        String startupValue = this.context.getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                // One in-progress set serves all top-level calls; it is empty between them because
                // each successful call removes its own class.
                HashSet hashSet = new HashSet();
                Iterator<String> it = bundle.keySet().iterator();
                while (it.hasNext()) {
                    String next = it.next();
                    if (startupValue.equals(bundle.getString(next, null))) {
                        // An unloadable key class throws ClassNotFoundException, which is wrapped
                        // below; loadable classes that are not Initializers are skipped.
                        Class<?> cls = Class.forName(next);
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.initializers.add(cls);
                        }
                    }
                }
                Iterator it2 = this.initializers.iterator();
                while (it2.hasNext()) {
                    initializeComponent((Class) it2.next(), hashSet);
                }
            } catch (ClassNotFoundException e) {
                throw new InitializationException(e);
            }
        }
    }

    public final Object initializeComponent(Class cls, HashSet hashSet) {
        HashMap hashMap = this.initialized;
        boolean traceEnabled = CoreUtils.isTraceEnabled();
        try {
            if (traceEnabled) {
                Trace.beginSection(CoreUtils.toSectionName(cls.getSimpleName()));
            }
            // The in-progress check comes before the cache check: a class still in the set is on
            // the current recursion path. Example: A depends on B and B on A, so A is added, B is
            // added, B asks for A and this throws, wrapped in InitializationException by B's
            // frame.
            if (hashSet.contains(cls)) {
                throw new IllegalStateException("Cannot initialize " + cls.getName() + ". Cycle detected.");
            }
            if (hashMap.containsKey(cls)) {
                return hashMap.get(cls);
            }
            hashSet.add(cls);
            try {
                Initializer initializer = (Initializer) cls.getDeclaredConstructor().newInstance();
                List dependencies = initializer.dependencies();
                if (!dependencies.isEmpty()) {
                    for (Class dependency : (List<Class>) dependencies) {
                        if (!hashMap.containsKey(dependency)) {
                            initializeComponent(dependency, hashSet);
                        }
                    }
                }
                Object component = initializer.create(this.context);
                // Removal happens only on success; after a failure the class stays in the set.
                hashSet.remove(cls);
                hashMap.put(cls, component);
                return component;
            } catch (Throwable th) {
                throw new InitializationException(th);
            }
        } finally {
            // Runs on every exit path, including the cached return and the thrown cases.
            Trace.endSection();
        }
    }
}
