// Stand-in for Paper's io.paperdb.Book (not served): one directory of Kryo-serialized values, one file per key.
// Every read returns a fresh copy, as the real one does.
package io.paperdb;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class Book {

    private final File dir;

    Book(File dir) {
        this.dir = dir;
    }

    private File file(String key) {
        return new File(dir, key + ".pt");
    }

    public <T> Book write(String key, T value) {
        synchronized (Paper.class) {
            dir.mkdirs();
            File tmp = new File(dir, key + ".pt.tmp");
            try (Output output = new Output(new FileOutputStream(tmp))) {
                Paper.getKryo().writeClassAndObject(output, value);
            } catch (FileNotFoundException e) {
                // Write and read failures throw IllegalStateException in this stub, whereas Paper
                // throws its own PaperDbException.
                throw new IllegalStateException("cannot write " + tmp, e);
            }
            if (!tmp.renameTo(file(key))) {
                throw new IllegalStateException("cannot write " + file(key));
            }
        }
        return this;
    }

    /** null when the key was never written. */
    public <T> T read(String key) {
        return read(key, null);
    }

    @SuppressWarnings("unchecked")
    public <T> T read(String key, T defaultValue) {
        synchronized (Paper.class) {
            File file = file(key);
            if (!file.exists()) {
                return defaultValue;
            }
            try (Input input = new Input(new FileInputStream(file))) {
                return (T) Paper.getKryo().readClassAndObject(input);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
    }

    public void delete(String key) {
        synchronized (Paper.class) {
            file(key).delete();
        }
    }

    /** Removes every key of the book. */
    public void destroy() {
        synchronized (Paper.class) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            dir.delete();
        }
    }
}
