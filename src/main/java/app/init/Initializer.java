package app.init;

import android.content.Context;

import java.util.List;

/**
 * A start-up component that AppInitializer builds once, after the Initializer classes it
 * depends on.
 */
public interface Initializer<T> {
    T create(Context context);

    List<Class<? extends Initializer<?>>> dependencies();
}
