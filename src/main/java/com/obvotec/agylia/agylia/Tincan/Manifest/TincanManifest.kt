/*
 * Reads a tincan.xml manifest found by the base class and sets launchFile to the text of a launch
 * element inside an activity. Parse runs from this class's init, after the base init has filled
 * manifestPath. When no manifest was found, the null path throws inside the try and the stack
 * trace is printed. The parse walks root children named activities, then each element child, then
 * that element's children. It uses a parser with external entities and external DTD loading turned
 * off where supported.
 */
package com.obvotec.agylia.agylia.Tincan.Manifest

import java.io.FileInputStream

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

class TincanManifest(rootFolder: String) : CourseManifest(rootFolder) {

    companion object {
        /**
         * Shared with getManifestName, which the base constructor calls to search for the file.
         */
        internal val ManifestName = "tincan.xml"
    }

    init {
        Parse()
    }

    override fun getManifestName(): String {
        return TincanManifest.ManifestName
    }

    private fun createDocumentBuilderFactory(): DocumentBuilderFactory {
        val factory = DocumentBuilderFactory.newInstance()
        for (feature in listOf(
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd")) {
            try {
                factory.setFeature(feature, false)
            } catch (e: ParserConfigurationException) {
                // Feature not supported by this parser implementation
            }
        }
        factory.isExpandEntityReferences = false
        return factory
    }

    fun Parse() {
        try {
            val fileInputStream = FileInputStream(manifestPath!!)
            val document = createDocumentBuilderFactory().newDocumentBuilder().parse(fileInputStream)
            val documentElement = document.documentElement
            val documentNodeList = documentElement.childNodes
            var documentNodeListLength = documentNodeList.length
            for (documentIndex in 0 until documentNodeListLength) {
                val documentNode = documentNodeList.item(documentIndex)
                if (documentNode.nodeName == "activities") {
                    val activityNodes = documentNode.childNodes
                    var activityNodesLength = activityNodes.length

                    for (activityIndex in 0 until activityNodesLength) {
                        val activityNode = documentNode.childNodes.item(activityIndex)

                        // Only element nodes have attributes, so text and whitespace nodes between
                        // activities are skipped.
                        if (null != activityNode.attributes) {

                            val activityChildren = activityNode.childNodes
                            val activityChildrenLength = activityChildren.length

                            for (childIndex in 0 until activityChildrenLength) {

                                val childNode = activityNode.childNodes.item(childIndex)

                                if (childNode.nodeName.equals("launch")) {
                                    // textContent is taken untrimmed, so any whitespace around the
                                    // launch text stays in launchFile.
                                    val launch = childNode.textContent
                                    if (launch != null) {
                                        launchFile = launch
                                        // This ends only the search inside this activity. The
                                        // activity loop continues, so the last activity with a
                                        // launch element sets the final value.
                                        break
                                    }
                                }
                            }
                        }

                    }

                }

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
