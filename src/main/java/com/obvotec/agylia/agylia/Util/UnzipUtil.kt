/*
 * Unpacks a zip archive onto disk entry by entry and refuses any entry whose resolved path falls
 * outside the target folder. The single method streams the entries in archive order. It creates
 * directories as needed and copies each file through one shared 8 KB buffer.
 */
package com.obvotec.agylia.agylia.Util

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

object UnzipUtil {

    /**
     * Extracts zipFile into targetDirectory. An entry whose path leaves the target, such as
     * "../x", stops the extraction with an IOException, as does any read or write failure.
     */
    @Throws(IOException::class)
    fun unzip(zipFile: String, targetDirectory: String) {
        // Made canonical so that the prefix test below compares two resolved paths, because entry
        // paths are also canonical; a target given with ".." or through a link would otherwise
        // never match.
        val targetDir = File(targetDirectory).canonicalFile
        ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zis ->
            val buffer = ByteArray(8192)
            var ze = zis.nextEntry
            while (ze != null) {
                val file = File(targetDir, ze.name)
                val canonicalPath = file.canonicalPath
                // The separator is appended so that a sibling folder such as "out2" does not pass
                // for a target "out"; an entry that resolves to the target itself is let through.
                if (canonicalPath != targetDir.path &&
                        !canonicalPath.startsWith(targetDir.path + File.separator))
                    throw IOException("Zip entry outside of target directory: " + ze.name)
                // Parents are created for file entries too, because an archive need not list a
                // directory before the files inside it.
                val dir = if (ze.isDirectory) file else file.parentFile
                if (!dir.isDirectory && !dir.mkdirs())
                    throw FileNotFoundException("Failed to ensure directory: " + dir.absolutePath)
                if (!ze.isDirectory) {
                    FileOutputStream(file).use { fout ->
                        var count = zis.read(buffer)
                        while (count != -1) {
                            fout.write(buffer, 0, count)
                            count = zis.read(buffer)
                        }
                    }
                }
                ze = zis.nextEntry
            }
        }
    }
}
