/*
 * Locates a course's manifest file under a root folder when a subclass is constructed, and records
 * its full path and its folder relative to the root. The search walks the whole tree recursively
 * and collects every file whose full path contains the subclass's manifest name. It keeps the
 * shortest of those paths. Subclasses supply the name and read manifestPath afterwards to fill in
 * launchFile.
 */
package com.obvotec.agylia.agylia.Tincan.Manifest

import java.io.File
import java.util.Collections

abstract class CourseManifest(rootFolder: String) {

    var rootFolder: String = rootFolder
        protected set
    var launchFile: String? = null
        protected set

    var manifestFolder: String? = null

    protected var manifestPath: String? = null

    internal abstract fun getManifestName(): String

    /**
     * This runs before any subclass initialisation, so getManifestName must not depend on subclass
     * state.
     */
    init {
        val locatedManifest = findFileInFolder(getManifestName(), File(rootFolder))
        if (locatedManifest != null) {
            manifestPath = locatedManifest
            // Strips the root and the manifest name, e.g. root /data/c and match
            // /data/c/course/imsmanifest.xml give /course/.
            manifestFolder = locatedManifest.replace(rootFolder, "").replace(getManifestName(), "")
        }
    }

    protected fun findFileInFolder(fileToFind: String, folder: File): String? {
        val foundFiles = ArrayList<File>()
        findFilesInFolders(foundFiles, folder, fileToFind)
        // Shortest path first, so the least nested match wins
        Collections.sort(foundFiles) { o1, o2 ->
            val firstLen = o1.getPath().length
            val secondLen = o2.getPath().length
            firstLen - secondLen
        }
        return if (foundFiles.isNotEmpty()) foundFiles[0].getPath() else null
    }

    private fun findFilesInFolders(files: MutableList<File>, folder: File, fileToFind: String) {
        val children = folder.listFiles()

        for(index in children.indices){
            if (children[index].isDirectory) {
                findFilesInFolders(files, children[index], fileToFind)
            }
            else {
                if (children[index].getPath().contains(fileToFind)) {
                    files.add(children[index])
                }
            }
        }
    }
}
