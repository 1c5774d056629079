/*
 * Writes small manifest trees into a temporary folder, then checks the launch file and manifest
 * folder that TincanManifest and ScormManifest report when given the root path, including for a
 * tree with no manifest at all.
 */
package com.obvotec.agylia.agylia.Tincan

import com.obvotec.agylia.agylia.Tincan.Manifest.ScormManifest
import com.obvotec.agylia.agylia.Tincan.Manifest.TincanManifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class CourseManifestTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Creates any missing parent folders first, so a path such as pkg/tincan.xml lands in its own
     * subfolder of the temporary root.
     */
    private fun write(path: String, text: String) = File(folder.root, path).apply { parentFile.mkdirs(); writeText(text) }

    @Test fun tincanLaunchFileComesFromTheFirstActivityWithALaunch() {
        // Activity a has no launch element, so the launch file has to come from activity b.
        write("pkg/tincan.xml", """<tincan><activities>
            <activity id="a"><name>A</name></activity>
            <activity id="b"><launch>start/index.html</launch></activity>
            </activities></tincan>""")
        val manifest = TincanManifest(folder.root.path)
        assertEquals("start/index.html", manifest.launchFile)
        assertEquals("/pkg/", manifest.manifestFolder)
    }

    @Test fun scormLaunchFileIsTheFirstResourceHrefAndTheShallowestManifestWins() {
        write("course/imsmanifest.xml", """<manifest><resources>
            <resource identifier="r1" href=" sco/launch.html "/></resources></manifest>""")
        write("course/deeper/imsmanifest.xml", """<manifest><resources><resource href="wrong.html"/></resources></manifest>""")
        val manifest = ScormManifest(folder.root.path)
        // Spaces around the href are expected to be trimmed, and course/imsmanifest.xml wins over
        // the one in course/deeper.
        assertEquals("sco/launch.html", manifest.launchFile)
        assertEquals("/course/", manifest.manifestFolder)
    }

    @Test fun scormResourceWithoutHrefIsPassedOver() {
        write("imsmanifest.xml", """<manifest><resources><resource identifier="r0"/><resource href="sco/launch.html"/></resources></manifest>""")
        assertEquals("sco/launch.html", ScormManifest(folder.root.path).launchFile)
    }

    @Test fun aPackageWithoutManifestHasNoLaunchFile() {
        write("readme.txt", "no manifest")
        assertNull(TincanManifest(folder.root.path).launchFile)
    }
}
