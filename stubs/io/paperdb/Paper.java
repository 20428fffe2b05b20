package io.paperdb;

import android.content.Context;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Replacement for the Paper key-value store, which no reachable registry serves. Only the members
 * the app calls: each key is one file under the app's files directory, its value written with Kryo.
 */
public class Paper {
    private static File dir;

    public static void init(Context context) {
        dir = new File(context.getFilesDir(), "io.paperdb");
        dir.mkdirs();
    }

    public static Book book() {
        return new Book(dir);
    }

    public static class Book {
        private final File dir;

        Book(File dir) {
            this.dir = dir;
        }

        /** The value stored under the key, or null when nothing is stored. */
        @SuppressWarnings("unchecked")
        public <T> T read(String key) {
            File file = new File(dir, key);
            if (!file.exists()) {
                return null;
            }
            try (Input input = new Input(new FileInputStream(file))) {
                return (T) kryo().readClassAndObject(input);
            } catch (IOException e) {
                throw new RuntimeException("Cannot read " + key, e);
            }
        }

        public <T> void write(String key, T value) {
            try (Output output = new Output(new FileOutputStream(new File(dir, key)))) {
                kryo().writeClassAndObject(output, value);
            } catch (IOException e) {
                throw new RuntimeException("Cannot write " + key, e);
            }
        }

        private static Kryo kryo() {
            Kryo kryo = new Kryo();
            kryo.setRegistrationRequired(false);
            return kryo;
        }
    }
}
