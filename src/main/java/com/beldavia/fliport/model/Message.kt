/*
 * Holds a message's thread, sender, text, file reference, time and read flag; every field has a
 * default, so a no-argument constructor exists.
 */
package com.beldavia.fliport.model

import com.google.firebase.Timestamp

data class Message(
    val id: String = "",
    val threadId: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val text: String = "",
    val fileId: String = "",
    val fileName: String = "",
    val timestamp: Timestamp = Timestamp.now(),
    val read: Boolean = false
)
