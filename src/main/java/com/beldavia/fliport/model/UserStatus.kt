/*
 * Lists the three account states: active, pending or suspended.
 */
package com.beldavia.fliport.model

enum class UserStatus { ACTIVE, PENDING, SUSPENDED }
