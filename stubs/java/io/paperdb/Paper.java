// Stand-in for Paper (io.paperdb.Paper, not served): a small key-value store on Kryo. Each book is a directory in
// the app's files directory (the default book "io.paperdb", as the real one), each key a file "<key>.pt".
package io.paperdb;

import android.content.Context;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.objenesis.strategy.StdInstantiatorStrategy;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Paper {

    private static final String DEFAULT_BOOK = "io.paperdb";

    private static Context context;
    private static final Map<String, Book> books = new HashMap<>();
    private static final Map<Class<?>, Serializer<?>> serializers = new LinkedHashMap<>();
    private static Kryo kryo;

    private Paper() {
    }

    public static void init(Context context) {
        Paper.context = context.getApplicationContext();
    }

    public static Book book() {
        return book(DEFAULT_BOOK);
    }

    public static synchronized Book book(String name) {
        Book book = books.get(name);
        if (book == null) {
            book = new Book(new File(context.getFilesDir(), name));
            books.put(name, book);
        }
        return book;
    }

    /** Must come before the first read of a value of that class, as with the real Paper. */
    public static synchronized <T> void addSerializer(Class<T> type, Serializer<T> serializer) {
        serializers.put(type, serializer);
        kryo = null;
    }

    /**
     * One Kryo for all books; callers hold Paper.class, so it is never used by two threads at once. Classes need
     * no registration and no no-argument constructor.
     */
    static Kryo getKryo() {
        if (kryo == null) {
            kryo = new Kryo();
            kryo.setRegistrationRequired(false);
            kryo.setReferences(true);
            kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
            for (Map.Entry<Class<?>, Serializer<?>> entry : serializers.entrySet()) {
                kryo.register(entry.getKey(), entry.getValue());
            }
        }
        return kryo;
    }
}
