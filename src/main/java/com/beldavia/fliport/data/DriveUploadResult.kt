/*
 * Pairs the id of an uploaded Drive file with its web view link.
 */
package com.beldavia.fliport.data

data class DriveUploadResult(val fileId: String, val webViewLink: String)
