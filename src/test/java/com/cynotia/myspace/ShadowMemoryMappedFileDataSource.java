/*
 * Replaces the memory-mapped data source used in APK signature checks. Its constructor records the
 * descriptor and the window, and size answers from that window. feedIntoDataDigester copies a byte
 * range of the window into a heap buffer with positional channel reads, then passes it to the
 * digester's consume method by reflection.
 */
package com.cynotia.myspace;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix for Robolectric on JDK 17: Android's APK signature check reads the archive through
 * memory-mapped DirectByteBuffers, which the JVM does not give it. This reads the same bytes
 * through a FileChannel, so the real signature verification runs.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    /**
     * Window into the file: it starts at position and spans size bytes; offsets passed to the
     * digest method are relative to position.
     */
    private FileDescriptor descriptor;
    private long position;
    private long size;

    @Implementation
    protected void __constructor__(FileDescriptor descriptor, long position, long size) {
        this.descriptor = descriptor;
        this.position = position;
        this.size = size;
    }

    @Implementation
    protected long size() {
        return size;
    }

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
        throws IOException, ReflectiveOperationException {
        // A heap buffer of exactly the requested length; the loop below fills it fully before it
        // is handed on.
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // The channel is not closed: that would close the descriptor the parser still uses.
        FileChannel channel = new FileInputStream(descriptor).getChannel();
        // A positional read may return fewer bytes, so it repeats at the next file offset; for
        // example, with position 100 and offset 20, after 4096 bytes the next read starts at 4216.
        // A negative count means the file ended first.
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + offset + buffer.position()) < 0) throw new IOException("Short APK");
        }
        // Flip so consume sees the bytes from zero up to what was read.
        buffer.flip();
        // The class is looked up through the digester's own loader, without initializing it, so it
        // matches the class the digester implements; setAccessible allows the call whatever its
        // access.
        Method consume = Class.forName("android.util.apk.DataDigester", false, digester.getClass().getClassLoader())
            .getDeclaredMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        try {
            consume.invoke(digester, buffer);
        } catch (InvocationTargetException error) {
            // Unwraps the digester's IOException so callers see the exception the method declares.
            if (error.getCause() instanceof IOException) throw (IOException) error.getCause();
            throw error;
        }
    }
}
