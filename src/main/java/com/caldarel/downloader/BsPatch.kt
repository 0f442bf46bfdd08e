/*
 * Rebuilds a new file from an old file and a BSDIFF4Z patch without holding any whole section in
 * memory. apply reads the 32-byte header and opens one ZSection per compressed block, each with
 * its own file handle positioned at that block. It then repeatedly takes a 24-byte control triple
 * from the control section, sums diff-section bytes with old-file bytes, copies extra-section
 * bytes, and streams the result through a buffered output file. ZSection inflates lazily,
 * refilling a single chunk buffer whenever a caller has consumed it.
 */
package com.caldarel.downloader

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * Pure-Kotlin bsdiff-style binary patcher for patches tagged "BSDIFF4Z".
 *
 * - Container: 32-byte header (`"BSDIFF4Z"`, 3 × int64 sign-magnitude LE:
 *   compressed ctrl block length, compressed diff block length, new file
 *   size) followed by three independent **zlib streams** — control block
 *   (32 bytes after the header), diff block, extra block (rest of the file).
 * - Control triples (int64 each): `diffCount`, `extraCount`, `seekDelta`:
 *     1. read `diffCount` bytes from old (from old pos) and the diff stream, add;
 *     2. copy `extraCount` raw bytes from the extra stream;
 *     3. advance old seek by `seekDelta` (may be negative).
 *
 * Each section is inflated in fixed-size chunks, so no section is ever
 * decompressed into memory as a whole.
 */
internal object BsPatch {

    /**
     * Compared byte-for-byte with the first eight bytes of the patch.
     */
    private val MAGIC = "BSDIFF4Z".toByteArray(Charsets.US_ASCII)

    /**
     * The message is a short tag naming which check failed, such as "magic", "ctrl" or "short".
     */
    class BadPatch(message: String) : Exception(message)

    /**
     * Sizes the output buffer, every section buffer, and the largest slice handled in one diff or
     * extra pass.
     */
    private const val CHUNK = 64 * 1024

    /**
     * Applies [patchFile] (a BSDIFF4Z patch) to [oldFile], writing the
     * result to [outFile]. Throws [BadPatch] on any format error.
     */
    fun apply(oldFile: File, patchFile: File, outFile: File) {
        RandomAccessFile(patchFile, "r").use { pf ->
            val magic = ByteArray(8).also { pf.readFully(it) }
            if (!magic.contentEquals(MAGIC)) throw BadPatch("magic")
            // A patch shorter than 32 bytes fails here or above with an EOFException from
            // readFully, not BadPatch.
            val nums = ByteArray(24).also { pf.readFully(it) }
            val ctrlLen = offtin(nums, 0)
            val diffLen = offtin(nums, 8)
            val newSize = offtin(nums, 16)
            if (ctrlLen < 0 || diffLen < 0 || newSize < 0) throw BadPatch("header")

            // Example: ctrlLen 100 and diffLen 500 give diffOff 132 and extraOff 632, so the extra
            // block is everything from byte 632 onward.
            val diffOff = 32 + ctrlLen
            val extraOff = diffOff + diffLen
            val extraLen = pf.length() - extraOff
            // This goes negative when the header's compressed lengths reach past the end of the
            // patch file.
            if (extraLen < 0) throw BadPatch("header")

            // The three compressed blocks follow each other directly, at the
            // offsets given by the header's compressed lengths.
            val ctrl = ZSection(patchFile, 32, ctrlLen)
            val diff = ZSection(patchFile, diffOff, diffLen)
            val extra = ZSection(patchFile, extraOff, extraLen)
            // The finally releases all three section file handles even when a BadPatch is thrown
            // in the middle of the loop.
            try {
                RandomAccessFile(oldFile, "r").use { old ->
                    val oldSize = old.length()
                    BufferedOutputStream(FileOutputStream(outFile), CHUNK).use { out ->
                        var oldPos = 0L
                        var newPos = 0L
                        val ctrlBuf = ByteArray(24)
                        val diffBuf = ByteArray(CHUNK)
                        val extraBuf = ByteArray(CHUNK)
                        val oldBuf = ByteArray(CHUNK)
                        // The control stream must supply triples until newSize bytes have been
                        // accounted for, otherwise readFully throws "short".
                        while (newPos < newSize) {
                            ctrl.readFully(ctrlBuf, 0, 24)
                            val diffCount = offtin(ctrlBuf, 0)
                            val extraCount = offtin(ctrlBuf, 8)
                            val oldDelta = offtin(ctrlBuf, 16)
                            // Only the counts must be non-negative; oldDelta may move the old
                            // position backward, even below zero.
                            if (diffCount < 0 || extraCount < 0) throw BadPatch("ctrl")

                            // bsdiff add: new[i] = old[oldPos+i] + diffBlock[i]
                            var remaining = diffCount
                            // diffCount - remaining is how many bytes this triple has written, so
                            // output is clipped at newSize: with newSize 1000, newPos 900 and
                            // diffCount 300, only 100 bytes are read and written.
                            while (remaining > 0 && newPos + (diffCount - remaining) < newSize) {
                                val n = minOf(CHUNK.toLong(), remaining, newSize - newPos - (diffCount - remaining)).toInt()
                                diff.readFully(diffBuf, 0, n)
                                // Missing old bytes (shrunk file / end of file)
                                // diff against zero — zero-fill then overlay.
                                oldBuf.fill(0, 0, n)
                                val cur = oldPos + (diffCount - remaining)
                                // Only the overlap with [0, oldSize) is read. Example: cur -10, n
                                // 50 and oldSize 1000 give start 10, curOff 0 and copy 40, filling
                                // oldBuf[10..49] while oldBuf[0..9] stays zero.
                                if (cur < oldSize && cur + n > 0) {
                                    val start = if (cur < 0) -cur else 0L
                                    val curOff = cur + start
                                    val oldAvail = oldSize - curOff
                                    val copy = minOf(n - start, oldAvail).toInt()
                                    if (copy > 0) {
                                        old.seek(curOff)
                                        old.readFully(oldBuf, start.toInt(), copy)
                                    }
                                }
                                // Byte addition wraps modulo 256 through toByte, matching bsdiff's
                                // unsigned add.
                                for (i in 0 until n) diffBuf[i] = (diffBuf[i] + oldBuf[i]).toByte()
                                out.write(diffBuf, 0, n)
                                remaining -= n
                            }

                            // Both positions advance by the full diffCount even when output was
                            // clipped at newSize.
                            oldPos += diffCount
                            newPos += diffCount

                            // Copy extra bytes verbatim.
                            remaining = extraCount
                            while (remaining > 0 && newPos + (extraCount - remaining) < newSize) {
                                val n = minOf(CHUNK.toLong(), remaining, newSize - newPos - (extraCount - remaining)).toInt()
                                extra.readFully(extraBuf, 0, n)
                                out.write(extraBuf, 0, n)
                                remaining -= n
                            }

                            newPos += extraCount
                            // The seek delta is applied only after both the diff and the extra
                            // copy for this triple.
                            oldPos += oldDelta
                        }
                    }
                }
            } finally {
                ctrl.close(); diff.close(); extra.close()
            }
        }
    }

    /** Signed 64-bit, little-endian, sign-magnitude (bit 63 = sign). */
    private fun offtin(b: ByteArray, off: Int): Long {
        // sign-magnitude: bits 0..62 = magnitude, bit 63 = sign.
        var y = b[off + 7].toLong() and 0x7F
        // Example: bytes 05 01 00 00 00 00 00 80 give magnitude 1·256+5 = 261, and the sign bit
        // makes it -261.
        for (i in 6 downTo 0) y = y * 256 + (b[off + i].toLong() and 0xFF)
        return if (b[off + 7].toInt() and 0x80 != 0) -y else y
    }

    /**
     * A counted, streaming zlib *range* decoded to a byte stream.
     * [length] is the compressed byte count of the block; the inflater is fed
     * at most that many bytes starting at [offset]. Running out of input
     * before the zlib stream ends signals a truncated patch.
     */
    private class ZSection(file: File, offset: Long, length: Long) {
        /**
         * A separate handle per section keeps each block's read position independent of the
         * others.
         */
        private val raf = RandomAccessFile(file, "r")
        private val inf = Inflater()
        private val inBuf = ByteArray(CHUNK)
        private val outBuf = ByteArray(CHUNK)

        /**
         * Counts compressed bytes still to feed, so the inflater never reads into the next block.
         */
        private var inputLeft = length
        /**
         * outPos..outLen is the unread window of outBuf; it is empty when outPos reaches outLen.
         */
        private var outPos = 0
        private var outLen = 0
        /**
         * Latches once the zlib stream has finished, so later fill calls return false immediately.
         */
        private var ended = false

        init { raf.seek(offset) }

        fun close() { raf.close(); inf.end() }

        /**
         * Returns true with fresh output, or false at a clean end of stream. It throws "truncated"
         * when input runs out before the stream finishes.
         */
        private fun fill(): Boolean {
            if (ended) return false
            while (true) {
                if (inf.needsInput()) {
                    if (inputLeft <= 0) {
                        if (inf.finished()) { ended = true; return false }
                        throw BadPatch("truncated")
                    }
                    val n = minOf(inBuf.size.toLong(), inputLeft).toInt()
                    raf.readFully(inBuf, 0, n)
                    inputLeft -= n
                    inf.setInput(inBuf, 0, n)
                }
                val n = try {
                    inf.inflate(outBuf, 0, outBuf.size)
                } catch (_: DataFormatException) {
                    throw BadPatch("inflate")
                }
                // Zero output without finishing means more input is needed, so the loop feeds
                // another chunk.
                if (n > 0) { outPos = 0; outLen = n; return true }
                if (inf.finished()) { ended = true; return false }
                // A stream that asks for a preset dictionary cannot be decoded here.
                if (inf.needsDictionary()) throw BadPatch("dictionary")
            }
        }

        /**
         * Copies across as many refills as needed and throws "short" if the stream ends before len
         * bytes are delivered.
         */
        fun readFully(dst: ByteArray, offset: Int, len: Int) {
            var off = offset
            var remaining = len
            while (remaining > 0) {
                if (outPos >= outLen && !fill()) throw BadPatch("short")
                val n = minOf(remaining, outLen - outPos)
                System.arraycopy(outBuf, outPos, dst, off, n)
                outPos += n
                off += n
                remaining -= n
            }
        }

    }
}
