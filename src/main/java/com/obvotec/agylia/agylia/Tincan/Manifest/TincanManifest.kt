package com.obvotec.agylia.agylia.Tincan.Manifest

import java.io.FileInputStream

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

/**
 * launchFile comes from a launch child of an activity under activities.
 */
class TincanManifest(rootFolder: String) : CourseManifest(rootFolder) {

    companion object {
        internal val ManifestName = "tincan.xml"
    }

    /**
     * CourseManifest's init has already run, so manifestPath is located before parsing.
     */
    init {
        Parse()
    }

    override fun getManifestName(): String {
        return TincanManifest.ManifestName
    }

    private fun createDocumentBuilderFactory(): DocumentBuilderFactory {
        val factory = DocumentBuilderFactory.newInstance()
        // External entities and DTDs are switched off so only tincan.xml is read; unsupported
        // features are skipped.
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
            val filePathHolder = manifestPath!!
            val fileInputStream = FileInputStream(filePathHolder)
            val document = createDocumentBuilderFactory().newDocumentBuilder().parse(fileInputStream)
            val document_element = document.documentElement
            val documentNodeList = document_element.childNodes
            var documentNodeListLength = documentNodeList.length
            for (idIndex in 0 until documentNodeListLength) {
                val documentNode = documentNodeList.item(idIndex)
                if (documentNode.nodeName == "activities") {
                    val nodeById = documentNode.childNodes
                    var nodeByIdLength = nodeById.length

                    for (nodeIndex in 0 until nodeByIdLength) {
                        val nodeByID = documentNode.childNodes.item(nodeIndex)

                        // Only element nodes have attributes, so whitespace text between
                        // activities is skipped.
                        if (null != nodeByID.attributes) {

                            val nodeAttributeArray = nodeByID.childNodes
                            val nodeAttributeLength = nodeAttributeArray.length

                            for (answerIndex in 0 until nodeAttributeLength) {

                                val nodeAttribute = nodeByID.childNodes.item(answerIndex)

                                if (nodeAttribute.nodeName.equals("launch")) {
                                    // textContent is not trimmed here, unlike the href value in
                                    // ScormManifest.
                                    val launch = nodeAttribute.textContent
                                    if (launch != null) {
                                        launchFile = launch
                                        // This leaves only the launch loop, so a later activity
                                        // with its own launch overwrites this value.
                                        break
                                    }
                                }
                            }
                        }

                    }

                }

            }

        } catch (e: Exception) {
            // A missing or malformed manifest is logged and leaves launchFile null.
            e.printStackTrace()
        }

    }


}
