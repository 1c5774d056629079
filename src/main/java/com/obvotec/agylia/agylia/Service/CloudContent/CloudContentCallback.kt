package com.obvotec.agylia.agylia.Service.CloudContent

import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem

/**
 * An interface for a callback that returns the results found by the cloud content API manager
 */
interface CloudContentCallback {

    /**
     * Takes no arguments, so implementations get no reason or response object here, unlike the
     * found callbacks below.
     */
    fun downloadStopped()

    /**
     * Call once we find a URL for a pdcast attachment item.
     *
     * @param name name of the attachment file
     * @param url public URL this file can be obtained at
     * @param requestResponse original response
     */
    fun foundAttachmentDownloadUrl(name: String, url: String, requestResponse: ContentRequestResponse)

    /**
     * Call once we find a URL for a pdcast catalogue item.
     *
     * @param item catalogue item we wish to download
     * @param requestResponse original response
     */
    fun foundItemDownloadUrl(item: CatalogueItem, requestResponse: ContentRequestResponse)

    /**
     * Call once we find a URL for a pdcast task.
     *
     * @param attachment attachment/evidence for the given task
     * @param name name of the task evidence
     * @param url cloud link to the given task evidence
     * @param host host of the task evidence
     * @param requestResponse entire response from the content API manager
     */
    fun foundTaskEvidenceURL(attachment: Attachment, name: String, url: String, host: String, requestResponse: ContentRequestResponse)

    /**
     * @param progress percentage progress of download
     */
    fun publishProgress(progress: Int)
}
