package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * The summary of a chat thread, written by each sent message. The id is the sorted participant
 * ids joined by "_".
 */
data class Thread(
    val id: String = "",
    val clientId: String = "",
    val clientName: String = "",
    val participantIds: List<String> = emptyList(),
    val lastMessage: String = "",
    val lastMessageTime: Timestamp = Timestamp.now(),
    val unreadCount: Int = 0
)
