/*
 * Wraps a file upload body so that every byte handed to the HTTP connection is counted and
 * reported to a progress callback. When the entity writes itself, writeTo puts a
 * CountingOutputStream between the file data and the real stream. That stream adds each write's
 * size to a running total and calls onProgress(transferred, total). The total is the file length
 * read when the entity was built.
 */
package com.brivelor.cloud.storage.engine;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

/**
 * FileEnity with progress callback listener.
 *
 */
public class CountingFileEntity extends FileEntity {
    /**
     * Fixed when the entity is built, so a file that grows or shrinks later still reports the old
     * total.
     */
    private long file_size;
    private _HttpProgressCallback callback;

    public CountingFileEntity(File file, String contentType,
            _HttpProgressCallback callback) {
        super(file, contentType);
        this.file_size = file.length();
        this.callback = callback;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Each writeTo call builds a new counter starting at 0, so repeating the entity restarts
        // progress from zero.
        super.writeTo(new CountingOutputStream(outstream, file_size, callback));
    }

    /**
     * Count up the transferred size.
     */
    public static class CountingOutputStream extends FilterOutputStream {
        private final _HttpProgressCallback callback;
        private long totalsize;
        private long transferred;

        /**
         * Build the stream.
         *
         * @param out
         *            target stream
         * @param totalsize
         * @param listener
         *            progress listener
         */
        public CountingOutputStream(final OutputStream out,
                final long totalsize, final _HttpProgressCallback listener) {
            super(out);
            this.callback = listener;
            this.transferred = 0;
            this.totalsize = totalsize;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Counts only after the write returns, so a write that throws is not added to the
            // total.
            out.write(b, off, len);
            this.transferred += len;
            if (callback != null) {
                // Example: a 4096-byte file sent in two 2048-byte writes reports (2048, 4096) and
                // then (4096, 4096).
                this.callback.onProgress(this.transferred, this.totalsize);
            }
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;

            if (callback != null) {
                this.callback.onProgress(this.transferred, this.totalsize);
            }
        }
    }
}
