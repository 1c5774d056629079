package com.obvotec.agylia.agylia.Util

import java.io.File
import java.io.IOException

object FileUtil {

    /**
     * Deletes a file, or a folder with everything in it. A missing path is left as it is.
     */
    fun deleteRecursive(f: File) {
        f.deleteRecursively()
    }

    /**
     * Returns line lineIndex (0-based) of a text file, e.g. the URL held in a .link file.
     */
    @Throws(IOException::class)
    fun readLineFromFile(lineIndex: Int, path: String): String {
        return File(path).bufferedReader().useLines { it.elementAtOrNull(lineIndex) }
            ?: throw IOException("No line $lineIndex in $path")
    }
}
