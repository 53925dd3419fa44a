/*
 * Lists the two roles a user can hold: administrator or client.
 */
package com.beldavia.fliport.model

enum class UserRole { ADMIN, CLIENT }
