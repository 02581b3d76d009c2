/*
 * Packs a file into a self-checking coded copy and unpacks it again. copyAndCompare reads the
 * source once for its CRC32. It then writes a 12-byte header (the 4-byte mark, then that CRC as an
 * 8-byte long) followed by the deflated bytes. Finally it runs decode on the result with no
 * output, to prove the copy inflates back to the same checksum. decodeCopy runs the same decode
 * with an output file. Both use one convention: -1 means success, an ERROR_ constant means
 * failure, and the output file is deleted after a failure.
 */
package com.belrafen.quotepad.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/**
 * Writes and reads the coded copies of the backup files (.bkp). A coded copy is a 4-byte mark,
 * the CRC32 of the plain content and the deflated content, so a damaged or foreign file is told
 * apart from a good one. copyAndCompare writes a coded copy and decodeCopy turns it back into
 * the plain file: each is the inverse of the other.
 * Both return a negative number on success, otherwise an error code from 1 to 9 that the backup
 * screen shows.
 */
public class FileCompare {

    /** The source file is missing or cannot be read. */
    public static final int ERROR_SOURCE = 1;
    /** The destination file cannot be written. */
    public static final int ERROR_WRITE = 2;
    /** The coded copy just written does not read back as the source. */
    public static final int ERROR_VERIFY = 3;
    /** The file is not a coded backup file. */
    public static final int ERROR_FORMAT = 4;
    /** The coded file is damaged: cut short or its content does not match its checksum. */
    public static final int ERROR_DAMAGED = 5;

    /**
     * Written first in every coded copy; decode compares it byte for byte and answers ERROR_FORMAT
     * on any difference.
     */
    private static final byte[] MARK = {'Q', 'P', 'B', '1'};

    /**
     * Writes the coded copy of src to dst, replacing dst, then reads dst back and checks that it
     * gives src again. -1 on success, otherwise an error code (dst is then removed).
     */
    public static int copyAndCompare(File src, File dst) {
        // A null path, a directory or an unreadable file gives ERROR_SOURCE before dst is opened,
        // so an existing dst is left as it was.
        if (src == null || !src.isFile() || !src.canRead()) {
            return ERROR_SOURCE;
        }
        long crc;
        try {
            // The header needs the CRC before any data is written, so src is read here and then
            // again below for compression. If src changes between the two reads, the read-back
            // check gives ERROR_VERIFY.
            crc = checksum(src);
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR_SOURCE;
        }

        try (InputStream in = new BufferedInputStream(new FileInputStream(src));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dst)))) {
            out.write(MARK);
            // The header is 4 + 8 = 12 bytes; decode reads it back in the same order with
            // readFully and readLong.
            out.writeLong(crc);
            DeflaterOutputStream deflater = new DeflaterOutputStream(out);
            copy(in, deflater);
            // finish() pushes the last compressed block into out. The try closes only out and
            // never the deflater, so without this the tail of the data would be missing and the
            // read-back would fail.
            deflater.finish();
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written dst is removed, so no cut-short coded copy stays behind.
            dst.delete();
            return ERROR_WRITE;
        }

        // The copy is read back without writing anything, and must give the same checksum.
        int code = decode(dst, null, crc);
        // Every code decode can return, including ERROR_SOURCE when dst cannot be reopened, is
        // reported as ERROR_VERIFY.
        if (code >= 0) {
            dst.delete();
            return ERROR_VERIFY;
        }
        return -1;
    }

    /**
     * Reads the coded file src and writes its plain content to dst, replacing dst. -1 on success,
     * otherwise an error code (dst is then removed).
     */
    public static int decodeCopy(File src, File dst) {
        if (src == null || !src.isFile() || !src.canRead()) {
            return ERROR_SOURCE;
        }
        // A CRC32 value is never negative, so -1 turns off the header comparison. Only the check
        // of the inflated content against the stored CRC remains.
        int code = decode(src, dst, -1);
        // dst is deleted after any failure, even ERROR_FORMAT where nothing was written to it, so
        // a file already at that path goes too.
        if (code >= 0 && dst != null) {
            dst.delete();
        }
        return code;
    }

    /**
     * Decodes src into dst, or only checks it when dst is null. expectedCrc, when not -1, must
     * also match the checksum stored in src.
     */
    private static int decode(File src, File dst, long expectedCrc) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(src)))) {
            byte[] mark = new byte[MARK.length];
            long storedCrc;
            try {
                // A file shorter than the 12-byte header ends up here and counts as not a coded
                // file, rather than as damaged.
                in.readFully(mark);
                storedCrc = in.readLong();
            } catch (EOFException e) {
                return ERROR_FORMAT;
            }
            for (int i = 0; i < MARK.length; i++) {
                if (mark[i] != MARK[i]) return ERROR_FORMAT;
            }
            // Only the read-back in copyAndCompare passes a real CRC; a header made for other
            // content stops here before any inflating.
            if (expectedCrc != -1 && storedCrc != expectedCrc) {
                return ERROR_DAMAGED;
            }

            // CheckedInputStream sums the inflated bytes as they pass, so the CRC of the plain
            // content is known once copy has drained the stream.
            CheckedInputStream plain = new CheckedInputStream(new InflaterInputStream(in), new CRC32());
            try {
                if (dst == null) {
                    copy(plain, null);
                } else {
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dst))) {
                        copy(plain, out);
                    } catch (ZipException | EOFException e) {
                        // Inflater errors are sent on to the outer catch so they give
                        // ERROR_DAMAGED; only other failures while writing dst count as
                        // ERROR_WRITE.
                        throw e;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return ERROR_WRITE;
                    }
                }
            } catch (ZipException | EOFException e) {
                return ERROR_DAMAGED;
            }
            // Inflating to the end without an error still fails here when the content's CRC
            // differs from the one in the header.
            return plain.getChecksum().getValue() == storedCrc ? -1 : ERROR_DAMAGED;
        } catch (IOException e) {
            // Failing to open or read src outside the inflating step gives ERROR_SOURCE.
            e.printStackTrace();
            return ERROR_SOURCE;
        }
    }

    /**
     * Reads the whole file only to sum it; the CRC32 comes back as a long in the range 0 to
     * 2^32-1.
     */
    private static long checksum(File file) throws IOException {
        try (CheckedInputStream in = new CheckedInputStream(new BufferedInputStream(new FileInputStream(file)), new CRC32())) {
            copy(in, null);
            return in.getChecksum().getValue();
        }
    }

    /** Copies in to out, or only reads in through when out is null. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // With out null the bytes are still pulled through, which is what drives the wrapping
        // CheckedInputStream or inflater.
        while ((read = in.read(buffer)) != -1) {
            if (out != null) out.write(buffer, 0, read);
        }
    }
}
