/*
 * Reads a SCORM imsmanifest.xml found by the base class and sets launchFile from the first href
 * among the children of a top-level resources element. Parsing starts from this class's init,
 * after the base init has set manifestPath. If no manifest was found, the null path throws inside
 * the try and the exception is swallowed. The XML parser is built with external entity and
 * external DTD loading turned off where the parser supports it.
 */
package com.obvotec.agylia.agylia.Tincan.Manifest

import java.io.FileInputStream

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

class ScormManifest(rootFolder: String) : CourseManifest(rootFolder) {

    init {
        Parse()
    }

    fun Parse() {
        try {
            val fileInputStream = FileInputStream(manifestPath!!)
            val document = createDocumentBuilderFactory().newDocumentBuilder().parse(fileInputStream)
            val documentElement = document.documentElement
            val documentNodeList = documentElement.childNodes
            val documentNodeListLength = documentNodeList.length
            var documentIndex = 0

            while (documentIndex < documentNodeListLength) {
                val documentNode = documentNodeList.item(documentIndex)

                // Only direct children of the root are checked, and the node name must match
                // exactly.
                if (documentNode.nodeName == "resources") {
                    val resourceNodes = documentNode.childNodes
                    val resourceCount = resourceNodes.length


                    var resourceIndex = 0
                    while (resourceIndex < resourceCount) {

                        val resourceNode = documentNode.childNodes.item(resourceIndex)

                        val namedNodeMap = resourceNode.attributes

                        // Children that are not elements, such as whitespace text, have no
                        // attributes and set the fallback index.html, which a later href
                        // overwrites. For example, a newline before <resource href=' a.html '/>
                        // gives index.html, then a.html.
                        if(namedNodeMap != null) {
                            val launch = namedNodeMap.getNamedItem("href")?.nodeValue
                            if (launch != null) {
                                launchFile = launch.trim { it <= ' ' }
                                // This leaves only the resource loop, so a later resources element
                                // could still replace the value.
                                break
                            }
                        }
                        else
                        {
                            launchFile = "index.html"
                        }


                        resourceIndex++
                    }

                }
                documentIndex++
            }

        } catch (e: Exception) {
            // A missing or unreadable manifest leaves launchFile unset
        }

    }

    override fun getManifestName(): String {
        return "imsmanifest.xml"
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
}
